/*
 * Exercises the relationship map export over HTTP. exportQuery writes a small PNG under the
 * attachment path's media folder, registers it in FileInfo and MediaDetails, and builds a request
 * whose datauri is a base64 SVG linking to that media id. The PNG and PDF answers then show
 * whether the image reached the output, and each test deletes its folder afterwards.
 */
package com.adventnet.servicedesk.cmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CI relationship map's export (/RelationshipMapD3.do?operation=export): the drawn map, with a CI's image from media, as PNG and as PDF. */
public class RelationshipMapExportTest
{
	@BeforeClass
	public static void signIn() throws Exception
	{
		SDTestServer.start();
		// A JVM-wide cookie manager is set before the form login so the session cookie it answers
		// with can be kept; a successful login answers with the 302 redirect.
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
	}

	@Test
	public void mapIsExportedAsPngAndPdf() throws Exception
	{
		File icon = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "mediaFiles/mapexport/server.png");
		String query = exportQuery(icon, "ci_type", true);
		try
		{
			String[] png = SDTestServer.request("GET", query + "&exportType=png", null, null);
			assertEquals(png[1], "200", png[0]);
			// A PNG starts with one signature byte followed by the letters PNG, so characters 1 to
			// 3 are compared; IHDR is the header chunk every PNG carries.
			assertTrue(png[1], png[1].substring(1, 4).equals("PNG") && png[1].contains("IHDR"));
			String[] pdf = SDTestServer.request("GET", query + "&exportType=PDF", null, null);
			assertEquals(pdf[1], "200", pdf[0]);
			// /Image in the PDF shows that an image object was embedded, not only the drawn
			// circle.
			assertTrue(pdf[1], pdf[1].startsWith("%PDF") && pdf[1].contains("/Image"));
		}
		finally
		{
			FileUtils.deleteQuietly(icon.getParentFile());
		}
	}

	/** An image link that names media other than a CI type's icon (here a user's upload) gives no export. */
	@Test
	public void mediaThatIsNoCITypeIconIsNotExported() throws Exception
	{
		File upload = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "mediaFiles/mapexportuser/screen.png");
		String query = exportQuery(upload, "user", false);
		try
		{
			String[] png = SDTestServer.request("GET", query + "&exportType=png", null, null);
			// No IHDR means no PNG came back at all.
			assertFalse(png[1], png[1].contains("IHDR"));
		}
		finally
		{
			FileUtils.deleteQuietly(upload.getParentFile());
		}
	}

	/** The export of a new CI's map, drawn with one image: a new PNG at image, stored as media of the module. */
	private static String exportQuery(File image, String module, boolean associated) throws Exception
	{
		Long ci = CoreDB.insert("INSERT INTO CI (CINAME) VALUES (?) RETURNING CIID", "export " + image.getName());
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", image);
		// PATH is stored relative, one level above mediaFiles, with the folder and file names of
		// the image just written.
		Long fileId = CoreDB.insert("INSERT INTO FileInfo (PATH, NAME) VALUES (?, ?) RETURNING FILEID", "../mediaFiles/" + image.getParentFile().getName() + "/" + image.getName(), image.getName());
		Long mediaId = CoreDB.insert("INSERT INTO MediaDetails (FILEID, MODULE, ADDEDBY, ADDEDON, IS_ENTITY_ASSOCIATED) VALUES (?, ?, 1, 0, ?) RETURNING MEDIAID", fileId, module, associated);
		// The image element is 16 by 16 like the written file, and the map's 300 by 200 matches
		// the imageWidth and imageHeight sent with it.
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"300\" height=\"200\"><circle cx=\"150\" cy=\"120\" r=\"40\" fill=\"red\"/>"
			+ "<image x=\"10\" y=\"80\" width=\"16\" height=\"16\" xlink:href=\"/api/v3/ci_types/1/images/" + mediaId + "\"/></svg>";
		return "/RelationshipMapD3.do?operation=export&ciId=" + ci + "&imageWidth=300&imageHeight=200&exportFileName=Servers&datauri="
			+ URLEncoder.encode(Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)), "UTF-8");
	}
}
