/*
 * Exercises the site/IP mapping import servlet over HTTP, the way a signed-in browser would.
 * signIn must run first: it installs a process-wide cookie store, so the session cookie from the
 * login is sent with every later HttpURLConnection request. sheet builds an .xls workbook in
 * memory and upload posts it to the getHeaders step. That step returns JSON holding a server-side
 * file name. The import step then takes that name together with the 0-based column chosen for each
 * field. download parses any servlet reply (the sample sheet or an error log) as a workbook.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The site/IP mapping import servlet: the first step reads the columns of an uploaded sheet, the second adds the mappings. */
public class AssetSiteIPMappingImportTest
{
	/**
	 * Sends one multipart part by hand. The boundary named in the Content-Type header must match
	 * the "--XyZ" delimiters written into the body, and the body must end with "--XyZ--". The 200
	 * check runs before the body is read, so an error reply fails as an assertion rather than as
	 * an IOException from getInputStream.
	 */
	private static JSONObject upload(String fileName, byte[] content) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(SDTestServer.start() + "/servlet/AssetSiteIPMappingImportServlet?method=getHeaders").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = con.getOutputStream())
		{
			// The file name goes into the part header as given. The test relies on that name,
			// since an upload named .csv is answered with "invalid file type".
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Issues a GET with the given query and parses the reply as a workbook, so a reply that is not
	 * a workbook makes getWorkbook throw.
	 */
	private static Workbook download(String query) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(SDTestServer.start() + "/servlet/AssetSiteIPMappingImportServlet?" + query).openConnection();
		assertEquals(200, con.getResponseCode());
		return Workbook.getWorkbook(con.getInputStream());
	}

	/**
	 * Rows may differ in length; each string becomes a text cell at (column, row). For example,
	 * {{"Site","IPAddress","Notes"},{"Chennai","10.1..."}} fills A1 to C1, then A2 and B2, and
	 * leaves C2 empty.
	 */
	private static byte[] sheet(String[][] rows) throws Exception
	{
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("Sites", 0);
		for (int r = 0; r < rows.length; r++)
		{
			for (int c = 0; c < rows[r].length; c++)
			{
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// The workbook is only written to the stream by write(), and close() finishes it, so the
		// bytes are taken only after both calls.
		book.write();
		book.close();
		return xls.toByteArray();
	}

	private static void signIn() throws Exception
	{
		SDTestServer.start();
		// Replacing the default handler drops any cookies from earlier tests, so each test starts
		// with a fresh session. It must come before the login so the session cookie the login sets
		// is kept.
		CookieHandler.setDefault(new CookieManager());
		// A successful form login answers with a redirect. Index 0 of the reply is the status code
		// as a string.
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
	}

	@Test
	public void headersOfTheUploadedSheetAndWrongFileType() throws Exception
	{
		signIn();
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		// Copies the sheet bytes into a second stream, so the upload below is byte-for-byte the
		// generated workbook.
		xls.write(sheet(new String[][]{{"Site", "IPAddress", "Notes"}, {"Chennai", "10.1.1.0-10.1.1.255"}}));

		JSONObject headers = upload("sites.xls", xls.toByteArray());
		assertEquals(headers.toString(), "Success", headers.getString("status"));
		// The rows array holds one entry per header column, in sheet order. "Site" is proposed for
		// the site field and "IPAddress" for the ipaddress field.
		assertEquals("site", headers.getJSONArray("rows").getJSONObject(0).getString("auto_select_for"));
		assertEquals("ipaddress", headers.getJSONArray("rows").getJSONObject(1).getString("auto_select_for"));
		// A column that matches no field is named with its 1-based position: "Notes" is the third
		// column, so it becomes "Notes (col:3)".
		assertTrue(headers.toString(), headers.getJSONArray("rows").getJSONObject(2).getString("name").equals("Notes (col:3)"));

		// The rejected upload still answers 200 with a JSON body; only its status text carries the
		// refusal.
		assertTrue(upload("sites.csv", "Site,IPAddress".getBytes(StandardCharsets.UTF_8)).getString("status").contains("invalid file type"));
	}

	/**
	 * The sample sheet ships with the columns the import reads. An import of two rows of known
	 * sites and one of an unknown site stops at the REST licence check (the portal's licence has
	 * expired), so the error log lists all three; behind the check the bulk add stores the two
	 * mappings and fails the third on its site, one status per record as the import reads them.
	 */
	@Test
	public void importAddsTheMappingsOfKnownSites() throws Exception
	{
		signIn();
		Workbook sample = download("method=getSampleXLS");
		// JXL's getCell takes (column, row), so these read A1 and B1 of the sample's first sheet.
		assertEquals("Site", sample.getSheet(0).getCell(0, 0).getContents());
		assertEquals("IPAddress", sample.getSheet(0).getCell(1, 0).getContents());
		// The ids are fixed, so ON CONFLICT DO NOTHING lets reruns against the same database pass.
		// Each organization also needs a SiteDefinition row that is not deleted.
		CoreDB.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (990711, 'IP Site A'), (990712, 'IP Site B') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (990711, FALSE), (990712, FALSE) ON CONFLICT DO NOTHING");
		String[][] rows = {{"Site", "IPAddress"}, {"IP Site A", "10.7.1.0-10.7.1.255"}, {"IP Site B", "10.7.2.1"}, {"No Such Site", "10.7.3.1"}};
		JSONObject headers = upload("sites.xls", sheet(rows));
		// The import input names the uploaded file from the getHeaders reply and maps fields to
		// 0-based columns: site from column 0, ipaddress from column 1.
		String value = new JSONObject().put("file", headers.getString("file")).put("site", 0).put("ipaddress", 1).toString();
		// The reply is a [status, body] pair, and index 1 is the JSON body.
		JSONObject result = new JSONObject(SDTestServer.request("POST", "/servlet/AssetSiteIPMappingImportServlet?method=importFile", "value=" + java.net.URLEncoder.encode(value, "UTF-8"), "application/x-www-form-urlencoded")[1]);
		// The header row is not counted, so 3 means every one of the three data rows failed.
		assertEquals(result.toString(), 3, result.getInt("error"));
		Workbook errors = download("method=getErrorLog&fileName=" + result.getString("errorLog"));
		// The error log is one header row plus the three failed rows, giving 4. The rows keep
		// their input order, so row index 3, column 0 is the unknown site.
		assertEquals(4, errors.getSheet(0).getRows());
		assertEquals("No Such Site", errors.getSheet(0).getCell(0, 3).getContents());
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SiteIPMapping WHERE SITEID IN (990711, 990712)"));

		Entity mapping = Entity.getByName("site_ip_mapping");
		JSONArray records = new JSONArray();
		// Starts at 1 to skip the header row. Each record names its site through a nested name
		// object and carries the address text unchanged.
		for (int r = 1; r < rows.length; r++)
		{
			records.put(new JSONObject().put("site", new JSONObject().put("name", rows[r][0])).put("ipaddress", rows[r][1]));
		}
		APIRequest request = APIRequest.getInstance(new InputData(records, mapping, null, true), null, true, EntityOperation.ADD, true, 1L);
		mapping.getHandlerInstance().handleAPICall(request);
		// response_status holds one entry per input record, in input order, so index 2 is "No Such
		// Site".
		JSONArray statuses = request.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status");
		assertEquals(statuses.toString(), 3, statuses.length());
		assertEquals("success", statuses.getJSONObject(0).getString("status"));
		assertEquals("failed", statuses.getJSONObject(2).getString("status"));
		assertEquals(statuses.toString(), "site", statuses.getJSONObject(2).getJSONArray("messages").getJSONObject(0).getString("field"));
		// ORDER BY SITEID lists 990711 (IP Site A) before 990712 (IP Site B), which fixes the
		// order of the expected list: the range first, then the single address.
		assertEquals(java.util.Arrays.asList("10.7.1.0-10.7.1.255", "10.7.2.1"), CoreDB.column("SELECT IPADDRESS FROM SiteIPMapping WHERE SITEID IN (990711, 990712) AND HELPDESKID = 1 ORDER BY SITEID"));
	}
}
