/*
 * Checks two guards of InlineImageUtil. getAbsolutePath, reached by reflection, must map a stored
 * ../mediaFiles path to the file under the attachment store and reject a path that climbs out with
 * ../. isValidImage must reject a PNG whose header declares too many pixels. Both tests delete
 * their files in finally blocks.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

/** Stored media paths resolve only to files under the media roots; an image past the pixel limit is refused. */
public class InlineImageUtilTest
{
	@Test
	public void mediaPathResolvesUnderTheStoreAndAPathOutOfItIsRefused() throws Exception
	{
		// Called by name: the class joins the build when the pom's exclude list is next recomputed.
		Method getAbsolutePath = Class.forName("com.calvodex.servicedesk.v3api.utils.InlineImageUtil").getMethod("getAbsolutePath", String.class);
		String store = ServiceDeskUtil.getInstance().getAttachmentPath();
		File inside = new File(store, "mediaFiles/pathtest/in.png");
		// outside.txt lies in the store but outside mediaFiles, so resolving it must fail even
		// though the file exists.
		File outside = new File(store, "outside.txt");
		inside.getParentFile().mkdirs();
		inside.createNewFile();
		outside.createNewFile();
		try
		{
			assertEquals(inside.getPath(), new File((String) getAbsolutePath.invoke(null, "../mediaFiles/pathtest/in.png")).getPath());
			getAbsolutePath.invoke(null, "../mediaFiles/../outside.txt");
			fail("a path out of the media roots was resolved");
		}
		catch (InvocationTargetException e)
		{
			// Reflection wraps the thrown exception, so the message is read from the cause.
			assertEquals("Unsolicited media path detected", e.getCause().getMessage());
		}
		finally
		{
			outside.delete();
			inside.delete();
			inside.getParentFile().delete();
		}
	}

	/** A PNG of 50000 x 50000 pixels (2,500,000,000, more than an int holds) is over the seeded limit of 25,000,000. */
	@Test
	public void anImageOverThePixelLimitIsInvalid() throws Exception
	{
		SDTestServer.start();
		// The IHDR chunk's type and data: width and height of 50000 each, bit depth 8, then zero
		// bytes for colour type, compression, filter and interlace; 4 + 13 = 17 bytes.
		byte[] header = ByteBuffer.allocate(17).put("IHDR".getBytes()).putInt(50000).putInt(50000).put(new byte[] {8, 0, 0, 0, 0}).array();
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type as well as its data, which is why the buffer starts
		// with IHDR.
		crc.update(header);
		File png = File.createTempFile("wide", ".png");
		// An 8-byte signature, the length 13, the 17 bytes above and a 4-byte CRC make 33 bytes.
		// There is no pixel data, so the refusal has to come from the header alone.
		Files.write(png.toPath(), ByteBuffer.allocate(33).put(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}).putInt(13).put(header).putInt((int) crc.getValue()).array());
		try
		{
			assertFalse(InlineImageUtil.isValidImage(png));
		}
		finally
		{
			png.delete();
		}
	}
}
