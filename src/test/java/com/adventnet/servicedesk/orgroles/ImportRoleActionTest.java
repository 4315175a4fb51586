/*
 * Exercises the role import end to end against a started test server. A signed-in session is set
 * up once, and each test builds a workbook in memory with jxl and posts it as a multipart upload
 * to step 2. Step 2's page is checked for the sheet's headers and its per-sheet row counts. Step 3
 * is then posted in the same session, so the rows uploaded before are imported, and the database
 * and the failed-rows download are checked. A file that is not a workbook sends the import back to
 * step 1.
 */
package com.adventnet.servicedesk.orgroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import org.junit.BeforeClass;
import org.junit.Test;

/** The role import (/ImportRole.do): the uploaded sheet's headers and row counts (step 2), its rows' users made role holders (step 3). */
public class ImportRoleActionTest
{
	/**
	 * Server root returned by SDTestServer.start; upload prefixes it to the path it opens
	 * directly.
	 */
	private static String base;

	@BeforeClass
	public static void signIn() throws Exception
	{
		base = SDTestServer.start();
		// Installed before the sign-in so the session cookie from the login response is stored and
		// sent on later HttpURLConnection requests, including the raw connection in upload. Step 3
		// relies on that session still holding the sheet uploaded in step 2.
		CookieHandler.setDefault(new CookieManager());
		String[] res = SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
		// The login must answer with a redirect; res[0] is the status and res[1] the page, which
		// becomes the failure message.
		assertEquals(res[1], "302", res[0]);
	}

	/**
	 * Each inner array is one sheet row and each string a text cell at its column and row index,
	 * so empty strings still become cells. A second, empty sheet is always added so that step 2
	 * reports a zero count for it.
	 */
	private static byte[] workbook(String[][] rows) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(out);
		WritableSheet sheet = workbook.createSheet("Roles", 0);
		for (int r = 0; r < rows.length; r++)
		{
			for (int c = 0; c < rows[r].length; c++)
			{
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		workbook.createSheet("Empty", 1);
		workbook.write();
		workbook.close();
		return out.toByteArray();
	}

	private static String upload(byte[] file) throws Exception
	{
		String boundary = "----sdtest" + System.nanoTime();
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/ImportRole.do?operation=step2").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream os = con.getOutputStream())
		{
			// Hand-built multipart body: the part named chooseXLS carries the file, and the
			// boundary, unique per call through nanoTime, ends with its trailing two dashes.
			os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"chooseXLS\"; filename=\"roles.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(file);
			os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void uploadedSheetShowsItsHeadersAndTheRowsOfEachSheet() throws Exception
	{
		// The blank header column is dropped from the header list, and the all-blank third row is
		// not counted, which leaves CEO and CTO as the two data rows.
		String page = upload(workbook(new String[][] { { "Role", "", "E-Mail" }, { "CEO", "", "ceo@example.org" }, { "", "", "" }, { "CTO", "", "" } }));
		assertTrue(page, page.contains("[Role, E-Mail]"));
		// data rows with a value: two on the first sheet, none on the second
		assertTrue(page, page.contains("1=2,2=0,"));
	}

	@Test
	public void importedRowsMakeTheirUsersHoldersAndTheFailedOnesAreListed() throws Exception
	{
		// Clears roles left by an earlier run, so each imported name is created afresh.
		CoreDB.update("DELETE FROM OrgRoles WHERE NAME LIKE 'imp %'");
		// The second row is the sample's help text and must not be imported. The scope follows the
		// filled columns: no site gives an ORG role, Site / Department alone gives a site role,
		// and adding Department Site gives a department role.
		upload(workbook(new String[][] { { "Role Name", "E-mail", "Site / Department", "Department Site" },
			{ "Name of the role (mandatory)", "E-mail address of the user who holds the role (mandatory)", "", "" }, { "imp CEO", "administrator@localhost", "", "" },
			{ "imp Site Incharge", "administrator@localhost", "Base Site", "" }, { "imp Dept Head", "administrator@localhost", "Administration", "Base Site" },
			{ "imp Nobody", "nobody@nowhere.example", "", "" } }));
		// step3 sends no file; it imports what the step 2 upload above left in the session.
		String[] page = SDTestServer.request("POST", "/ImportRole.do", "operation=step3&sheetcount=-1", "application/x-www-form-urlencoded");
		assertTrue(page[1], page[1].contains("id=\"forward\">step3<"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT m.USERID FROM OrganizationRoleToUserMapping m JOIN OrgRoles r ON r.ORGROLEID = m.ORGROLEID WHERE r.NAME = 'imp CEO' AND r.ASSOCIATEDENTITY = 'ORG'"));
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT m.SITEID FROM SiteRoleToUserMapping m JOIN OrgRoles r ON r.ORGROLEID = m.ORGROLEID WHERE r.NAME = 'imp Site Incharge' AND m.USERID = 1"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT m.DEPTID FROM DeptRoleToUserMapping m JOIN OrgRoles r ON r.ORGROLEID = m.ORGROLEID WHERE r.NAME = 'imp Dept Head' AND m.USERID = 1"));
		// the row whose user is unknown is in the failed rows' download, the sample's help row is no row
		String failed = SDTestServer.request("GET", "/ImportRole.do?operation=failedRolesListWithErrors", null, null)[1];
		assertTrue(failed, failed.contains("imp Nobody,nobody@nowhere.example") && !failed.contains("imp CEO") && !failed.contains("(mandatory),"));
	}

	@Test
	public void aFileThatIsNotAWorkbookGoesBackToStepOne() throws Exception
	{
		String page = upload("name,mail\nCEO,ceo@example.org\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(page, page.contains("step1"));
	}
}
