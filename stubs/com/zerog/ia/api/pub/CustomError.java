/*
 * Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), the installer that loads
 * this action. Not the real InstallAnywhere: only what com.adobe.utils.Logger calls.
 */
package com.zerog.ia.api.pub;

/**
 * A message for the installer's log, which for this stand-in is standard output.
 */
public class CustomError
{
	private String description = "";
	private final StringBuilder message = new StringBuilder();

	public void setLogDescription(String description)
	{
		this.description = description;
	}

	public void appendMessage(String text)
	{
		message.append(text);
	}

	public void log()
	{
		System.out.println(description + " " + message);
	}
}
