/* Stand-in for the maker's update installer (com.adventnet.tools.update.installer.JarCompressor):
   zips a directory's files (paths relative to the directory) into an archive with java.util.zip. */
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarCompressor
{
	public static void compress(File dir, File zipFile) throws IOException
	{
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			add(zos, dir, "", zipFile.getCanonicalFile());
		}
	}

	private static void add(ZipOutputStream zos, File dir, String prefix, File skip) throws IOException
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.getCanonicalFile().equals(skip))
			{
				continue;
			}
			if (f.isDirectory())
			{
				add(zos, f, prefix + f.getName() + "/", skip);
			}
			else
			{
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
