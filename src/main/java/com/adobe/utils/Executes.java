/*
 * Starts the command through sh -c, with the child sharing this process's standard streams, and
 * waits for it only when asked.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.IOException;

/**
 * Runs a command line through the system shell.
 */
public class Executes
{
	public static void exec(String command, boolean waitFor, InstallerProxy installerProxy)
		throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder("sh", "-c", command).inheritIO().start();
		if (waitFor)
		{
			process.waitFor();
		}
	}
}
