package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;
import org.junit.Test;

/** The site/IP mapping import servlet: the first step reads the columns of an uploaded sheet. */
public class AssetSiteIPMappingImportTest
{
	private static JSONObject upload(String fileName, byte[] content) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(SDTestServer.start() + "/servlet/AssetSiteIPMappingImportServlet?method=getHeaders").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void headersOfTheUploadedSheetAndWrongFileType() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("Sites", 0);
		sheet.addCell(new Label(0, 0, "Site"));
		sheet.addCell(new Label(1, 0, "IPAddress"));
		sheet.addCell(new Label(2, 0, "Notes"));
		sheet.addCell(new Label(0, 1, "Chennai"));
		sheet.addCell(new Label(1, 1, "10.1.1.0-10.1.1.255"));
		book.write();
		book.close();

		JSONObject headers = upload("sites.xls", xls.toByteArray());
		assertEquals(headers.toString(), "Success", headers.getString("status"));
		assertEquals("site", headers.getJSONArray("rows").getJSONObject(0).getString("auto_select_for"));
		assertEquals("ipaddress", headers.getJSONArray("rows").getJSONObject(1).getString("auto_select_for"));
		assertTrue(headers.toString(), headers.getJSONArray("rows").getJSONObject(2).getString("name").equals("Notes (col:3)"));

		assertTrue(upload("sites.csv", "Site,IPAddress".getBytes(StandardCharsets.UTF_8)).getString("status").contains("invalid file type"));
	}
}
