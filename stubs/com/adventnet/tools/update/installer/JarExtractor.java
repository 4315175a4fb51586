/* Stand-in for the maker's update installer (com.adventnet.tools.update.installer.JarExtractor):
   extracts an archive into a directory with java.util.zip, refusing entries that leave it. */
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarExtractor
{
	public static void extract(File zip, File dir) throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		try (ZipFile zf = new ZipFile(zip))
		{
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements())
			{
				ZipEntry ze = en.nextElement();
				File out = new File(dir, ze.getName());
				if (!out.getCanonicalPath().startsWith(base))
				{
					throw new IOException("Entry is outside of the target dir: " + ze.getName());
				}
				if (ze.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(ze))
				{
					Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
