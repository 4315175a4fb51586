/* Stand-in for the maker's security library (com.zoho.security.api.wrapper.ZipInputStreamWrapper):
   reads zip entries over java.util.zip.ZipInputStream. */
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper extends ZipInputStream
{
	public ZipInputStreamWrapper(InputStream in)
	{
		super(in);
	}

	@Override
	public ZSecZipEntry getNextEntry() throws IOException
	{
		ZipEntry ze = super.getNextEntry();
		return ze == null ? null : new ZSecZipEntry(ze);
	}
}
