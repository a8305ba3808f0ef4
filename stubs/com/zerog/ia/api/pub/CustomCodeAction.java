/*
 * Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), the installer that loads
 * this action. Not the real InstallAnywhere: only what com.adobe.utils.Logger calls.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
	/**
	 * The shared proxy: the installer sets it before it calls install.
	 */
	public static InstallerProxy installerProxy;

	public abstract void install(InstallerProxy proxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
