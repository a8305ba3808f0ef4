/*
 * Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), the installer that loads
 * this action. Not the real InstallAnywhere: only what com.adobe.utils.Logger calls.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installer's variables.
 */
public class InstallerProxy
{
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

	private final Map<String, Object> variables = new HashMap<String, Object>();

	/**
	 * @return the text with every $NAME$ replaced by that variable's value, "" for one never set
	 */
	public String substitute(String text)
	{
		Matcher m = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find())
		{
			Object value = variables.get(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * @param name the variable's name, with or without its dollars
	 */
	public void setVariable(String name, Object value)
	{
		variables.put(name.replace("$", ""), value);
	}

	public Object getService(Class<?> service)
	{
		return service == CustomError.class ? new CustomError() : null;
	}
}
