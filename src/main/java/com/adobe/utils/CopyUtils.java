package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File moves, copies and deletes for the hotfix backup. A source that is not there
 * is skipped; missing parent folders of a destination are made.
 */
public class CopyUtils
{
	public static void copyFile(String srcPath, String destPath, InstallerProxy installerProxy)
		throws IOException
	{
		File src = new File(srcPath);
		if (src.exists())
		{
			FileUtils.copyFile(src, new File(destPath));
		}
	}

	public static void moveFileToNewFilePath(String srcPath, String destPath, InstallerProxy installerProxy)
		throws IOException
	{
		File src = new File(srcPath);
		if (src.exists())
		{
			// Throws when destPath already exists; nothing is overwritten.
			FileUtils.moveFile(src, new File(destPath));
		}
	}

	/**
	 * Moves the whole folder tree to destFolderPath, merging into it when it exists.
	 */
	public static void moveFilesToFolder(String srcFolderPath, String destFolderPath, InstallerProxy installerProxy)
		throws IOException
	{
		File srcFolder = new File(srcFolderPath);
		if (srcFolder.isDirectory())
		{
			// Copy and then delete, so that files already in the destination stay. If the copy
			// throws, the source is left whole.
			FileUtils.copyDirectory(srcFolder, new File(destFolderPath));
			FileUtils.deleteDirectory(srcFolder);
		}
	}

	public static void deleteFile(String path, InstallerProxy installerProxy)
		throws IOException
	{
		File file = new File(path);
		if (file.exists())
		{
			FileUtils.forceDelete(file);
		}
	}

	public static void deleteDir(String path, InstallerProxy installerProxy)
		throws IOException
	{
		// A folder that is not there is not an error.
		FileUtils.deleteDirectory(new File(path));
	}
}
