/*
 * Drives the software pages of a running test server over HTTP as a signed-in user, after seeding
 * the rows each test needs straight into the database through CoreDB. Each test calls signIn
 * before its requests, because the session carries over from whichever test ran last. The get and
 * post helpers fail the test on any status other than 200 and return the page body. Results are
 * read from elements the pages render with ids such as "forward", "attr-…" and "form-…", and then
 * cross-checked against the tables.
 */
package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Software pages reached through the *.do dispatcher and the list-view servlet by a signed-in user. */
public class SoftwareActionsTest
{
	/**
	 * Starts the server once for the whole class, so rows left by one test stay visible to the
	 * others.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	/**
	 * Sends a form-encoded POST and returns its body; r[0] holds the status and r[1] the body, and
	 * the body also serves as the failure message.
	 */
	private static String post(String path, String body) throws Exception
	{
		String[] r = SDTestServer.request("POST", path, body, "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * Same as post, for a GET with no body and no content type.
	 */
	private static String get(String path) throws Exception
	{
		String[] r = SDTestServer.request("GET", path, null, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * The licence CSV import: the file uploaded on the licence page (kept for the user, its headers
	 * offered for mapping) is imported by the name the upload answers, each row run and the failed
	 * ones listed with their reasons for download: a row of an unknown licence type, and a row of a
	 * known software whose type change goes through the v3 API, which refuses writes while the
	 * licence counts as expired. It needs its file.
	 */
	@Test
	public void licenceImportFromCsvListsEachFailedRowWithItsReason() throws Exception
	{
		// A licence type created for this test, so that the third CSV column can name a type that
		// exists.
		Long type = CoreDB.insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID) VALUES ('CSV Volume', 'CSV Volume', 1, 2) RETURNING LICENSETYPEID");
		// Gives the new type an option row named 'Others', as the import expects of a licence
		// type.
		CoreDB.update("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, 'Others')", type);
		// A software found by name, so the first row gets past the lookup and reaches the type
		// change that the API refuses.
		CoreDB.update("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('CSV Editor')");
		Long admin = CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		// Maps each licence field to the CSV header that supplies it; the same mapping is sent
		// with both imports below.
		String mapping = "&LICENSEKEY=Key&COMPONENTID=Software&SWMANUFACTURERID=Maker&LICENSETYPEID=Type";
		SDTestServer.signIn("administrator");
		// Uploads the two-row CSV as a multipart body whose boundary matches the one declared in
		// the content type. The first row names the known type and the second names a type that
		// does not exist.
		String[] r = SDTestServer.request("POST", "/SoftwareLicense.do?operation=parseCSVHeader", "--sw-part\r\nContent-Disposition: form-data; name=\"csvfile\"; filename=\"licences.csv\"\r\n"
			+ "Content-Type: text/csv\r\n\r\nKey,Software,Maker,Type\nCSV-K1,CSV Editor,CSV Corp,CSV Volume\nCSV-K2,CSV Editor,CSV Corp,No such type\n\r\n--sw-part--\r\n", "multipart/form-data; boundary=sw-part");
		// Pulls the name under which the server stored the upload out of the attr-csvfile element.
		// If that element is missing, replaceAll returns the whole page unchanged, and the isFile
		// check below fails.
		String csvfile = r[1].replaceAll("(?s).*id=\"attr-csvfile\">([^<]*)<.*", "$1");
		// the server runs in <home>/bin: the upload is kept under its Attachments
		File csv = new File(System.getProperty("server.home"), "bin/Attachments/" + admin + "/csv/" + csvfile);
		// The finally block removes the upload and the failed-row files, even when an assertion
		// fails.
		try
		{
			// The header step must return to parseCSVHeader, offer the four headers in their file
			// order, and leave the file on disk.
			assertTrue(r[1], r[1].contains("id=\"forward\">parseCSVHeader<") && r[1].contains("id=\"attr-headers\">[Key, Software, Maker, Type]<") && csv.isFile());
			String page = post("/SoftwareLicense.do", "operation=importSoftwareLicenses&csvfile=" + csvfile + mapping);
			// Both rows are counted as read; the attribute name toalRecords is kept as the page
			// spells it.
			assertTrue(page, page.contains("id=\"forward\">result<") && page.contains("id=\"attr-toalRecords\">2<"));
			assertTrue(page, page.contains("id=\"attr-successRecords\">0<") && page.contains("id=\"attr-failedRecords\">2<"));
			// Neither key is stored, because each row failed for its own reason.
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE LICENSEKEY LIKE 'CSV-K%'"));
			// The failed rows come back numbered in row order, each with its reason line above the
			// row.
			String failed = get("/SoftwareLicense.do?operation=failedlicenseslistwitherrors");
			assertTrue(failed, failed.startsWith("1) Error in API call while updating software type\n"));
			assertTrue(failed, failed.contains("2) Licence type not found\nCSV-K2,CSV Editor,CSV Corp,No such type\n"));

			// A stored-file name that was never uploaded sends the user back to the header step
			// with a not-found message.
			page = post("/SoftwareLicense.do", "operation=importSoftwareLicenses&csvfile=missing.csv" + mapping);
			assertTrue(page, page.contains("id=\"forward\">parseCSVHeader<") && page.contains("File not found error"));
		}
		finally
		{
			// The file, then its folders if nothing else is in them.
			for (File f = csv; f != null && !f.getName().equals("bin"); f = f.getParentFile())
			{
				// File.delete does not remove a directory that still has entries, so shared
				// folders survive. The loop stops at bin, or at the top of the path.
				f.delete();
			}
			// The import also writes failed-row CSVs into the working directory, named by the user
			// id; both are removed here.
			new File("failedlicenseslist_" + admin + ".csv").delete();
			new File("failedlicenseslistwitherrors_" + admin + ".csv").delete();
		}
	}

	/** An agreement added through the page gets its licence, and the agreement list shows it. */
	@Test
	public void agreementPageAddsTheAgreementWithItsLicences() throws Exception
	{
		// A licence is a Resources row plus a SoftwareLicenses row that shares its id.
		Long licence = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('page agreement licence') RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO SoftwareLicenses (RESOURCEID) VALUES (?)", licence);
		SDTestServer.signIn("administrator");
		// searchedLicenseId ties the licence to the new agreement, which the LAAssociation check
		// below looks up.
		String page = post("/LicenseAgreement.do", "operation=addagreement&agreementNumber=LA-PAGE-1&purchaseDate=2025-01-01&expiryDate=2999-01-01&searchedLicenseId=" + licence);
		Long agreement = CoreDB.longValue("SELECT AGREEMENTID FROM LicenseAgreement WHERE AGREEMENTNUMBER = 'LA-PAGE-1'");
		assertTrue(page, agreement != null);
		assertEquals(licence, CoreDB.longValue("SELECT LICENSEID FROM LAAssociation WHERE AGREEMENTID = ?", agreement));
		page = get("/LicenseAgreement.do?operation=viewagreement&agreementId=" + agreement);
		assertTrue(page, page.contains("id=\"forward\">viewagreement<"));
		assertTrue(get("/listview/LicenseAgreementListView").contains("<td>LA-PAGE-1</td>"));
	}

	/** The software list, one software's workstations (its compliance recalculated on request), its installations and licences, and an installation's key. */
	@Test
	public void softwareListsShowTheSoftwareAndItsInstallations() throws Exception
	{
		// The software takes the id of the 'Managed' type through INSERT … SELECT, so it is
		// inserted only if that type exists.
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT 'Listed tool', SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed' RETURNING SOFTWAREID");
		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('listed-ws', 1) RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'listed-ws')", ws);
		Long installation = CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE) RETURNING SOFTWAREINFOID", sw, ws);
		// The component id is derived from the software id so that each software gets its own; for
		// example, software 42 gets component 700042.
		CoreDB.update("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (?, 'Listed tool')", 700000 + sw);
		CoreDB.update("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", 700000 + sw, sw);
		// The licence resource points at the software's component, which makes the licence this
		// software's.
		Long licence = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES ('listed licence', ?) RETURNING RESOURCEID", 700000 + sw);
		CoreDB.update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, INSTALLATIONSCOUNT, LICENSETYPEID, STATUSID) SELECT ?, 'LISTED-KEY', 3,"
			+ " (SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Individual'), STATUSID FROM LicenseStatus WHERE STATUSNAME = 'Active'", licence);
		SDTestServer.signIn("administrator");
		String page = get("/SoftwareListView.do");
		assertTrue(page, page.contains("id=\"forward\">showListsoftware<"));
		// calculateCompliance=true recomputes compliance for this software, so the
		// SWComplianceDetails row read next counts its single installation.
		page = get("/SWWorkstationListView.do?criteria=" + sw + "&calculateCompliance=true");
		assertTrue(page, page.contains("id=\"forward\">showListws<") && page.contains("id=\"attr-softwareName\">Listed tool<"));
		assertEquals(1L, (long) CoreDB.longValue("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ?", sw));
		page = get("/SoftwareLicenseListView.do");
		assertTrue(page, page.contains("id=\"forward\">swLicensesListView<"));
		page = get("/listview/UnLicencedSWListView?softwareId=" + sw);
		// The unlicensed-software list shows the workstation and links to its details page by id.
		assertTrue(page, page.contains("listed-ws") && page.contains("/ViewWSDetails.do?wsId=" + ws + "&"));
		page = get("/listview/SoftwareLicenceListView?swId=" + sw);
		assertTrue(page, page.contains("LISTED-KEY"));

		// The product id and key of the installation, saved from its page.
		page = post("/SWInstallation.do", "swInstallationId=" + installation + "&saveSwIns=Save&productId=P-1&productKey=K-1");
		assertTrue(page, page.contains("id=\"forward\">EditSWInstallationDone<"));
		assertEquals("P-1 K-1", CoreDB.<String>value("SELECT PRODUCTID || ' ' || PRODUCTKEY FROM SWInstallationKeyInfo WHERE SOFTWAREINFOID = ?", installation));
		page = get("/SWInstallation.do?mode=edit&swInstallationId=" + installation);
		// Reopening the installation in edit mode shows the saved key in the form.
		assertTrue(page, page.contains("id=\"forward\">EditSWInstallation<") && page.contains("id=\"form-productKey\">K-1<"));
	}

	/**
	 * A guest may not add a licence nor import licences; an administrator's new software, sent
	 * without a suite rule, goes through the v3 API, which refuses it while the licence counts as
	 * expired, and the page says so.
	 */
	@Test
	public void permissionAndLicenceChecksRefuseChanges() throws Exception
	{
		// As guest, both the import and the add must forward to AuthError before anything is
		// written.
		SDTestServer.signIn("guest");
		String page = post("/SoftwareLicense.do", "operation=importSoftwareLicenses&csvfile=x.csv&LICENSEKEY=Key");
		assertTrue(page, page.contains("id=\"forward\">AuthError<"));
		page = post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&licenseKey=GUEST-1");
		assertTrue(page, page.contains("id=\"forward\">AuthError<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE LICENSEKEY = 'GUEST-1'"));

		SDTestServer.signIn("administrator");
		// The type id is read inline so that the software is added as 'Managed'.
		page = post("/SoftwareAdd.do", "swAdd=Add&softwareName=Refused+tool&type=" + CoreDB.longValue("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed'"));
		assertTrue(page, page.contains("id=\"forward\">show_software_list<"));
		// The refusal text is looked up in the ApplicationResources bundle by its key, so the
		// check follows whatever wording the bundle holds.
		assertTrue(page, page.contains("id=\"attr-failureMessages\">[" + java.util.ResourceBundle.getBundle("ApplicationResources").getString("sdp.api.retiredportal") + "]<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWARENAME = 'Refused tool'"));
	}
}
