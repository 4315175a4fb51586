/* Stand-in for the maker's security library (com.zoho.security.validator.zip.ZSecZipEntry):
   a zip entry as read by ZipInputStreamWrapper, over java.util.zip.ZipEntry. */
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry extends ZipEntry
{
	public ZSecZipEntry(ZipEntry entry)
	{
		super(entry);
	}
}
