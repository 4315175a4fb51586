package com.calvodex.servicedesk.v3api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/** Stored media paths resolve only to files under the media roots. */
public class InlineImageUtilTest
{
	@Test
	public void mediaPathResolvesUnderTheStoreAndAPathOutOfItIsRefused() throws Exception
	{
		// Called by name: the class joins the build when the pom's exclude list is next recomputed.
		Method getAbsolutePath = Class.forName("com.calvodex.servicedesk.v3api.utils.InlineImageUtil").getMethod("getAbsolutePath", String.class);
		String store = ServiceDeskUtil.getInstance().getAttachmentPath();
		File inside = new File(store, "mediaFiles/pathtest/in.png");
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
			assertEquals("Unsolicited media path detected", e.getCause().getMessage());
		}
		finally
		{
			outside.delete();
			inside.delete();
			inside.getParentFile().delete();
		}
	}
}
