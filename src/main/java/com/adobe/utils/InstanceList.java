package com.adobe.utils;

import com.zerog.ia.api.pub.InstallException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server's instances file:
 * &lt;servers&gt;&lt;server&gt;&lt;name&gt;cfusion&lt;/name&gt;&lt;directory&gt;/opt/coldfusion/cfusion&lt;/directory&gt;&lt;/server&gt;...&lt;/servers&gt;
 */
public class InstanceList
{
	/**
	 * @param serverInstXml path of the instances file
	 * @return instance name to instance root
	 * @throws InstallException when the file cannot be read or a server lacks its name or directory
	 */
	public static Map<String, String> getInst(String serverInstXml)
		throws InstallException
	{
		Map<String, String> instances = new HashMap<String, String>();
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(serverInstXml));
			// This matches server elements at any depth.
			NodeList servers = doc.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++)
			{
				Element server = (Element)servers.item(i);
				// A server with no name element gets null from item(0), so this throws, and the
				// catch below reports it.
				String name = server.getElementsByTagName("name").item(0).getTextContent().trim();
				String directory = server.getElementsByTagName("directory").item(0).getTextContent().trim();
				// A repeated name keeps the last directory. The map keeps no order.
				instances.put(name, directory);
			}
		}
		catch (Exception e)
		{
			// The cause appears only as text in the message.
			throw new InstallException("Cannot read the instances file " + serverInstXml + ": " + e);
		}
		return instances;
	}
}
