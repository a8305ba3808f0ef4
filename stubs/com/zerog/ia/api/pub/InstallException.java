/*
 * Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), the installer that loads
 * this action. Not the real InstallAnywhere: only what com.adobe.utils.Logger calls.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
	public InstallException(String message)
	{
		super(message);
	}
}
