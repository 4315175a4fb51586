/*
 * Drives the software pages over HTTP through SDTestServer.request, which answers with the status
 * and the body; call asserts the 200 and hands back the body. The pages report the chosen forward
 * and request attributes as markers such as id="forward">name< and id="attr-name">value<, which
 * the tests search for, and the database is read back through CoreDB. The helpers software,
 * workstation, install and licence build the rows a page needs: a title with its product, a
 * workstation of site 2, an installation, and a licence of that product. The licence type and
 * option made in startProgram and the counter names are static, shared by all tests of the class.
 */
package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.software.action.HfWsToInstallListViewController;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The software pages that the other software tests do not reach, each through the *.do dispatcher
 * or the list-view servlet on a software title installed on two workstations.
 */
public class SoftwarePagesTest
{
	/**
	 * Message texts of the program, so the assertions compare against the same strings the pages
	 * show.
	 */
	private static final ResourceBundle RB = ResourceBundle.getBundle("ApplicationResources");
	/**
	 * Counts licences made by licence(); each new value gives a unique name and key, and after a
	 * call it holds the number of that licence's key.
	 */
	private static int names;
	/**
	 * Licence type made once in startProgram and used by the licences of all tests.
	 */
	private static Long licenseType;
	/**
	 * The option 'Others' of licenseType, needed by pages that take a licence option.
	 */
	private static Long licenseOption;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// The program must be running before the licence type and option rows can be inserted.
		SDTestServer.start();
		// The new type's TRACKBYID and INSTALLATIONTYPEID are fixed at 1 and 2.
		licenseType = CoreDB.insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID) VALUES ('Page Volume', 'Page Volume', 1, 2) RETURNING LICENSETYPEID");
		licenseOption = CoreDB.insert("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, 'Others') RETURNING LICENSEOPTIONID", licenseType);
	}

	private static String call(String method, String path, String body) throws Exception
	{
		// A body is sent form-encoded; without one no content type is given.
		String[] r = SDTestServer.request(method, path, body, body == null ? null : "application/x-www-form-urlencoded");
		// The body is the assertion message, so a failing status shows the page that came back.
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	private static String get(String path) throws Exception
	{
		return call("GET", path, null);
	}

	private static String post(String path, String body) throws Exception
	{
		return call("POST", path, body);
	}

	private static Long software(String name) throws Exception
	{
		// The type id is copied from the 'Managed' row, so the title is created as a Managed
		// software.
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT ?, SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed' RETURNING SOFTWAREID", name);
		// The product id is the software id plus 600000, so each title gets its own product;
		// licence() uses the same sum to tie a licence to it.
		CoreDB.update("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (?, ?)", 600000 + sw, name);
		CoreDB.update("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", 600000 + sw, sw);
		return sw;
	}

	/** A workstation of the base site in the given state (1 in use, 5 disposed). */
	private static Long workstation(String name, long state) throws Exception
	{
		// Every workstation is placed in site 2.
		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (?, ?, 2) RETURNING RESOURCEID", name, state);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", ws, name);
		// The SystemInfo row with the same id and name is what makes the resource a workstation to
		// the software pages.
		return ws;
	}

	private static Long install(Long sw, Long ws, Long licence) throws Exception
	{
		// A null licence leaves the installation unlicensed; suite installation is always false
		// here.
		return CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION, LICENSEID) VALUES (?, ?, FALSE, ?) RETURNING SOFTWAREINFOID", sw, ws, licence);
	}

	private static Long licence(Long sw, Long count, String status) throws Exception
	{
		// The pre-increment advances names before use, so the first licence is 'page licence 1'
		// with key PAGE-KEY-1.
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, SITEID) VALUES (?, ?, 2) RETURNING RESOURCEID", "page licence " + ++names, 600000 + sw);
		// The status id is looked up by name, so an unknown status name inserts no
		// SoftwareLicenses row.
		CoreDB.update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, INSTALLATIONSCOUNT, LICENSETYPEID, STATUSID) SELECT ?, ?, ?, ?, STATUSID"
			+ " FROM LicenseStatus WHERE STATUSNAME = ?", id, "PAGE-KEY-" + names, count, licenseType, status);
		return id;
	}

	/** The software page's summary, installation and licence tabs for a title on two workstations, one of them licensed. */
	@Test
	public void softwareHomeShowsATitleOnTwoWorkstations() throws Exception
	{
		Long sw = software("Home tool");
		// Three installations allowed, one of them used below.
		Long licence = licence(sw, 3L, "Active");
		install(sw, workstation("home-ws-1", 1), licence);
		install(sw, workstation("home-ws-2", 1), null);
		SDTestServer.signIn("administrator");
		String page = get("/SoftwareHome.do");
		// The home page without a site shows the all-sites label.
		assertTrue(page, page.contains("id=\"forward\">showHomePage<") && page.contains("id=\"attr-selectedSiteName\">" + RB.getString("sdp.reports.globalview.allsites") + "<"));
		page = get("/SoftwareHome.do?operation=showInstallationDetails&softwareId=" + sw + "&selectedSiteId=2");
		// Two installations, one with the licence and one without: 2 in total, 1 licensed, 1
		// unlicensed.
		assertTrue(page, page.contains("id=\"attr-totalInstallations\">2<") && page.contains("id=\"attr-licensed\">1<") && page.contains("id=\"attr-unlicensed\">1<"));
		// The manufacturer's licences not in use, in all sites and in the licence's site, once compliance is calculated.
		Long maker = CoreDB.insert("INSERT INTO SoftwareManufacturer (NAME) VALUES ('Home maker') RETURNING SWMANUFACTURERID");
		CoreDB.update("UPDATE SoftwareList SET SWMANUFACTURERID = ? WHERE SOFTWAREID = ?", maker, sw);
		get("/SWWorkstationListView.do?criteria=" + sw + "&calculateCompliance=true");
		// Unused licences count only after the compliance request above; 3 allowed minus the 1
		// allocated installation gives 2.
		assertEquals("<unused license='2'/>", get("/SoftwareHome.do?operation=fetchlicensecount&swManufacturer=" + maker + "&siteId=-1"));
		// The licence belongs to site 2, so that site alone also gives 2; -1 stands for all sites.
		assertEquals("<unused license='2'/>", get("/SoftwareHome.do?operation=fetchlicensecount&swManufacturer=" + maker + "&siteId=2"));
		page = get("/SoftwareHome.do?operation=showCompleteLicenseDetails&softwareId=" + sw);
		// The total licence count is the licence's 3 installations, not the 2 installed copies.
		assertTrue(page, page.contains("id=\"attr-baseSoftwareName\">Home tool<") && page.contains("id=\"attr-totalLicenseCount\">3<"));
		// The same details of one site count its licensed installations.
		page = get("/SoftwareHome.do?operation=showCompleteLicenseDetails&softwareId=" + sw + "&selectedSiteId=2");
		// Site 2 holds the one licensed installation, while the total count stays 3.
		assertTrue(page, page.contains("id=\"attr-allocateBaseSoftwareCount\">1<") && page.contains("id=\"attr-totalLicenseCount\">3<"));
		page = get("/SoftwareHome.do?operation=showSoftwareDetails&softwareId=" + sw);
		assertTrue(page, page.contains("id=\"forward\">showSoftwareDetails<") && page.contains("id=\"attr-softwareId\">" + sw + "<"));
		// An operation the page does not know ends in the AuthError forward.
		assertTrue(get("/SoftwareHome.do?operation=noSuchPage").contains("id=\"forward\">AuthError<"));
	}

	/** Allocation from the page: one licence for a title on two workstations covers one of them; an expired licence or a disposed workstation is refused. */
	@Test
	public void allocatingALicenceToTwoWorkstations() throws Exception
	{
		Long sw = software("Allocated tool");
		Long one = workstation("alloc-ws-1", 1);
		Long two = workstation("alloc-ws-2", 1);
		install(sw, one, null);
		install(sw, two, null);
		Long licence = licence(sw, 1L, "Active");
		SDTestServer.signIn("administrator");
		// The view action only opens the licence list.
		assertTrue(get("/AllocateSWLicense.do?action=view").contains("id=\"forward\">showlicenses<"));
		// Both workstations are asked for, but the licence allows a single installation.
		String result = post("/AllocateSWLicense.do", "action=allocateLicense&softwareId=" + sw + "&licenseId=" + licence + "&wsId=" + one + "&wsId=" + two);
		assertTrue(result, result.startsWith("<result><statuscode>201</statuscode>"));
		// Only one of the two installations gets the licence, the one allowed installation.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND LICENSEID = ?", sw, licence));
		// The licence's ALLOCATED counter follows the allocation: 1.
		assertEquals(1L, (long) CoreDB.longValue("SELECT ALLOCATED FROM SoftwareLicenses WHERE RESOURCEID = ?", licence));

		Long expired = licence(sw, 5L, "Expired");
		// Allocating an Expired licence ends in the AuthError forward.
		assertTrue(post("/AllocateSWLicense.do", "action=allocateLicense&softwareId=" + sw + "&licenseId=" + expired + "&wsId=" + two).contains("id=\"forward\">AuthError<"));
		Long disposed = workstation("alloc-ws-3", 5);
		install(sw, disposed, null);
		result = post("/AllocateSWLicense.do", "action=allocateLicense&softwareId=" + sw + "&licenseId=" + licence + "&wsId=" + disposed);
		// A disposed workstation is refused with status -1 even though the licence is valid.
		assertTrue(result, result.contains("<statuscode>-1</statuscode>"));
	}

	/** From the licence page: a title on two workstations gets its licences automatically, and one installation gives its licence back. */
	@Test
	public void licencePageAllocatesAutomaticallyAndTakesBack() throws Exception
	{
		Long sw = software("Auto tool");
		Long first = install(sw, workstation("auto-ws-1", 1), null);
		install(sw, workstation("auto-ws-2", 1), null);
		// Two installations allowed, matching the two installations, so automatic allocation can
		// cover both.
		Long licence = licence(sw, 2L, "Active");
		SDTestServer.signIn("administrator");
		assertEquals("success", post("/SoftwareLicense.do", "operation=autoAllocateLicense&selectedSiteId=-1&softwareId=" + sw));
		// With -1 for all sites both installations end up on the licence.
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND LICENSEID = ?", sw, licence));
		assertEquals("success", post("/SoftwareLicense.do", "operation=removeAllocatedLicence&installationIds=" + first));
		// Taking the licence back from one installation lowers ALLOCATED from 2 to 1.
		assertEquals(1L, (long) CoreDB.longValue("SELECT ALLOCATED FROM SoftwareLicenses WHERE RESOURCEID = ?", licence));
	}

	/**
	 * The manufacturer, category and type pages list the choices; the changes themselves and the
	 * association of a software to a workstation go through the v3 API, which refuses writes while
	 * the licence counts as expired, so the software stays as it was.
	 */
	@Test
	public void changePagesListTheChoicesAndRefusedChangesLeaveTheSoftware() throws Exception
	{
		// software() gives the title the Managed type, shown below as type id 1.
		Long sw = software("Changed tool");
		Long ws = workstation("change-ws", 1);
		SDTestServer.signIn("administrator");
		String page = get("/ChangeSWManufacturer.do?changeSWManu=true");
		assertTrue(page, page.contains("id=\"forward\">displaySWManufacturers<"));
		page = get("/ChangeSWCategory.do?changeSWCatg=true");
		assertTrue(page, page.contains("id=\"forward\">displaySWCategorys<"));
		page = get("/ChangeSWType.do?swId=" + sw);
		// The type page names the title and preselects its current type, 1.
		assertTrue(page, page.contains("id=\"forward\">sw_type_change<") && page.contains("id=\"attr-softwareName\">Changed tool<") && page.contains("id=\"attr-selectedSWTypeId\">1<"));

		Long manufacturer = CoreDB.longValue("SELECT SWMANUFACTURERID FROM SoftwareManufacturer WHERE NAME = 'Others'");
		page = post("/ChangeSWManufacturer.do", "changeSWManufacturer=Change&softwareIdss=" + sw + "&swManufacturer=" + manufacturer);
		// The change ends on the asset list with failure messages set.
		assertTrue(page, page.contains("id=\"forward\">assetListView<") && page.contains("id=\"attr-failureMessages\">"));
		page = post("/ChangeSWType.do", "save=Save&swId=" + sw + "&swType=3");
		// The type change stays on its page with failure messages.
		assertTrue(page, page.contains("id=\"forward\">sw_type_change<") && page.contains("id=\"attr-failureMessages\">"));
		// The refused change leaves the type at 1.
		assertEquals(1L, (long) CoreDB.longValue("SELECT SOFTWARETYPEID FROM SoftwareList WHERE SOFTWAREID = ?", sw));
		page = post("/AssociateSWToWS.do", "action=add&add=Add&selectedList=" + sw + "&wsId=" + ws);
		// The association fails with the program's own message, in brackets.
		assertTrue(page, page.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.inventory.assocSWAction.problemAdding") + "]<"));
		// No installation was written for the workstation.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws));
	}

	/** The software list pages: the console filters, the graph's filter, and a delete refused for a suite component. */
	@Test
	public void softwareListPagesAndDeleteOfASuiteComponent() throws Exception
	{
		Long suite = software("Page suite");
		Long member = software("Page suite member");
		// Makes the second title a member of the first, so deleting it is refused below.
		CoreDB.update("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?)", suite, member);
		SDTestServer.signIn("administrator");
		String page = get("/AdminConsole.do?consoleFilter=newlyDiscoveredSoftware");
		// Without a site the console filter works on all sites, -1.
		assertTrue(page, page.contains("id=\"forward\">newlyDiscoveredSoftware<") && page.contains("id=\"attr-siteId\">-1<"));
		page = get("/AdminConsole.do?consoleFilter=NA&softwareManufacturer=x");
		// A manufacturer that is not a number makes the list fail with its list message.
		assertTrue(page, page.contains("id=\"forward\">NA<") && page.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.inventory.softwareAction.listProblemMsg") + "]<"));
		page = get("/SWListViewFilterForGraph.do?manufacturer=7&complianceType=2");
		// The graph filter keeps the compliance type it was given, 2.
		assertTrue(page, page.contains("id=\"forward\">showListsoftware<") && page.contains("id=\"attr-complianceType\">2<"));
		page = get("/SWListView.do");
		assertTrue(page, page.contains("id=\"forward\">showListsoftware<"));
		page = post("/SWListView.do", "delete=Delete&checkbox=" + member);
		// Deleting the suite member fails with the delete message.
		assertTrue(page, page.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.inventory.softwareAction.deleteExceptionMsg") + "]<"));
		// The member's row is still there after the refused delete.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWAREID = ?", member));
	}

	/** A licence without a type is refused back to the form; one added from the licence page without a site, found by its key, opened for editing and deleted. */
	@Test
	public void licenceAddedFromThePageThenEditedAndDeleted() throws Exception
	{
		Long sw = software("Page licensed tool");
		SDTestServer.signIn("administrator");
		// The licence type is empty, so the add goes back to the form with the add error.
		String refused = post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=&licenseOption=" + licenseOption + "&licenseKey=PAGE-ADD-0");
		assertTrue(refused, refused.contains("id=\"forward\">newForm<") && refused.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.asset.software.license.adderror") + "]<"));
		// The refused add stored nothing under its key.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE LICENSEKEY = 'PAGE-ADD-0'"));
		post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=" + licenseType + "&licenseOption=" + licenseOption
			+ "&installationCount=2&licenseKey=PAGE-ADD-1&site=-1");
		// The add answers with a page only; the new licence is found by its unique key.
		Long licence = CoreDB.longValue("SELECT RESOURCEID FROM SoftwareLicenses WHERE LICENSEKEY = 'PAGE-ADD-1'");
		// site -1 is no site: the licence is the organisation's
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Resources r JOIN OrganizationLicenses o ON o.RESOURCEID = r.RESOURCEID WHERE r.RESOURCEID = ? AND r.SITEID IS NULL", licence));
		// The installation count from the form, 2, is stored as given for this type.
		assertEquals(2L, (long) CoreDB.longValue("SELECT INSTALLATIONSCOUNT FROM SoftwareLicenses WHERE RESOURCEID = ?", licence));
		// The check answers with the text true or false for a key already stored or not.
		assertEquals("true", get("/SoftwareLicense.do?operation=checkForDuplicateLicenseKey&licenseKey=PAGE-ADD-1"));
		assertEquals("false", get("/SoftwareLicense.do?operation=checkForDuplicateLicenseKey&licenseKey=PAGE-ADD-2"));
		String page = get("/SoftwareLicense.do?operation=edit&licenseID=" + licence);
		// The edit form is filled from the stored licence with no failure, category standard and
		// its key.
		assertTrue(page, page.contains("id=\"forward\">newForm<") && page.contains("id=\"attr-licenseCategory\">standard<") && page.contains("id=\"form-licenseKey\">PAGE-ADD-1<")
			&& !page.contains("failureMessages"));
		page = post("/SoftwareLicense.do", "operation=delete&licenseId=" + licence);
		// The delete answers with a status element.
		assertTrue(page, page.contains("<status>"));
		// The licence row is gone after the delete.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE RESOURCEID = ?", licence));
	}

	/**
	 * A fresh install's licence types: the new-licence page preselects "Individual"; a licence of a
	 * software that has no product yet stops where the product is added, at the v3 API's licence
	 * check; behind it, an Individual licence (one installation) and a Client Access License of ten
	 * are stored, and compliance counts the one as purchased and the other as CALs.
	 */
	@Test
	public void licencesOfTheSeededTypesAreAddedAndCounted() throws Exception
	{
		// Only types without a manufacturer are the program's own types, so each query finds one
		// row.
		Long individual = CoreDB.longValue("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Individual' AND SWMANUFACTURERID IS NULL");
		Long cal = CoreDB.longValue("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Client Access License' AND SWMANUFACTURERID IS NULL");
		// The 'Per Seat - Device' option of the Client Access License type, needed by the CAL add
		// below.
		Long perDevice = CoreDB.longValue("SELECT LICENSEOPTIONID FROM SoftwareLicenseOptions WHERE LICENSETYPEID = ? AND OPTIONNAME = 'Per Seat - Device'", cal);
		SDTestServer.signIn("administrator");
		String page = get("/SoftwareLicense.do?operation=new");
		assertTrue(page, page.contains("id=\"form-licenseTypeName\">Individual<") && page.contains("id=\"form-trackby\">Workstation<")
			&& page.contains("id=\"form-installationType\">Single<") && !page.contains("failureMessages"));
		// A title inserted directly has no ComponentDefinition row, unlike those made by
		// software().
		Long bare = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('Productless tool') RETURNING SOFTWAREID");
		page = post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + bare + "&licenseType=" + individual + "&licenseKey=SEED-0");
		assertTrue(page, page.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.asset.software.license.adderror") + "]<"));
		// The refused add left no product for the title.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ComponentDefinitionSoftware WHERE SOFTWAREID = ?", bare));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE LICENSEKEY = 'SEED-0'"));

		Long sw = software("Seeded types tool");
		install(sw, workstation("seed-ws-1", 1), null);
		install(sw, workstation("seed-ws-2", 1), null);
		// An Individual licence is sent with 5 installations.
		post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=" + individual + "&installationCount=5&licenseKey=SEED-1&site=2");
		post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=" + cal + "&licenseOption=" + perDevice
			+ "&calLicenseCount=10&licenseKey=SEED-2&site=2");
		// Ordered by key, SEED-1 then SEED-2: the Individual licence is stored with 1 installation
		// despite the 5 sent, the CAL licence with its 10.
		assertEquals("1 10", CoreDB.value("SELECT STRING_AGG(INSTALLATIONSCOUNT::TEXT, ' ' ORDER BY LICENSEKEY) FROM SoftwareLicenses WHERE LICENSEKEY IN ('SEED-1', 'SEED-2')"));
		get("/SWWorkstationListView.do?criteria=" + sw + "&calculateCompliance=true");
		// After the compliance request: 2 installed, 1 purchased from the Individual licence, 1
		// available, and 10 CALs from the other licence.
		assertEquals("2 1 1 10", CoreDB.value("SELECT INSTALLED || ' ' || PURCHASED || ' ' || AVAILABLE || ' ' || CALCOUNT FROM SWComplianceDetails WHERE SOFTWAREID = ?", sw));
		// The CAL summary of the title: purchased, installed and available CALs of its licence.
		page = get("/listview/CALListView?swId=" + sw + "&siteId=-1&calrequest=summary");
		// Row of SEED-2: 10 purchased, 0 installed, 10 available.
		assertTrue(page, page.contains("SEED-2</td><td><a href=\"\">10</a></td><td><a href=\"\">0</a></td><td><a href=\"\">10</a></td></tr>"));
	}

	/**
	 * Compliance follows a licence add at once, without a new calculation: an Individual licence
	 * counts one purchase, a Client Access License of ten its CALs; auto-allocation of the one
	 * licence to three installations says that the others stay unlicensed.
	 */
	@Test
	public void licenceAddUpdatesComplianceAndAutoAllocationTellsAPartialAllocation() throws Exception
	{
		Long individual = CoreDB.longValue("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Individual' AND SWMANUFACTURERID IS NULL");
		Long cal = CoreDB.longValue("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Client Access License' AND SWMANUFACTURERID IS NULL");
		Long perDevice = CoreDB.longValue("SELECT LICENSEOPTIONID FROM SoftwareLicenseOptions WHERE LICENSETYPEID = ? AND OPTIONNAME = 'Per Seat - Device'", cal);
		Long sw = software("Instant tool");
		for (int i = 1; i <= 3; i++)
		{
			install(sw, workstation("instant-ws-" + i, 1), null);
		}
		SDTestServer.signIn("administrator");
		get("/SWWorkstationListView.do?criteria=" + sw + "&calculateCompliance=true");
		// Before any licence the compliance row has 3 installed, 0 purchased, 0 CALs.
		assertEquals("3 0 0", CoreDB.value("SELECT INSTALLED || ' ' || PURCHASED || ' ' || CALCOUNT FROM SWComplianceDetails WHERE SOFTWAREID = ?", sw));
		// No installation count is sent; the Individual type gives one.
		post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=" + individual + "&licenseKey=INSTANT-1&site=2");
		post("/SoftwareLicense.do", "operation=add&licenseCategory=standard&componentID=" + sw + "&licenseType=" + cal + "&licenseOption=" + perDevice
			+ "&calLicenseCount=10&licenseKey=INSTANT-2&site=2");
		// No compliance request in between: the two adds alone raise purchased to 1 and the CAL
		// count to 10.
		assertEquals("3 1 10", CoreDB.value("SELECT INSTALLED || ' ' || PURCHASED || ' ' || CALCOUNT FROM SWComplianceDetails WHERE SOFTWAREID = ?", sw));
		// One licence for three installations leaves two unlicensed, and the answer is the
		// not-allocated message instead of success.
		assertEquals(RB.getString("sdp.swdetailspage.workstation.notallocated"), post("/SoftwareLicense.do", "operation=autoAllocateLicense&selectedSiteId=-1&softwareId=" + sw));
		// Exactly one of the three installations got a licence.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND LICENSEID IS NOT NULL", sw));
	}

	/**
	 * Licences moved to a site from the software page: a workstation's id or an unknown id is no
	 * licence and is refused, "no site" leaves the licence without one; a client access licence in
	 * use is not deleted.
	 */
	@Test
	public void licencesMovedToASiteAndACALInUseKept() throws Exception
	{
		Long sw = software("Site moved tool");
		Long ws = workstation("site-ws", 1);
		Long licence = licence(sw, 1L, "Active");
		SDTestServer.signIn("administrator");
		// A workstation's id is not a licence, so the move is refused.
		assertEquals("failed", post("/SoftwareHome.do", "operation=allocateLicenseToSite&siteId=2&alllicenses=" + ws));
		// An id offset by 100000 from the workstation is expected to match no row at all, and is
		// refused too.
		assertEquals("failed", post("/SoftwareHome.do", "operation=allocateLicenseToSite&siteId=2&alllicenses=" + (ws + 100000)));
		// The refused moves left the workstation in site 2.
		assertEquals(2L, (long) CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", ws));
		// Site -2 stands for no site.
		post("/SoftwareHome.do", "operation=allocateLicenseToSite&siteId=-2&alllicenses=" + licence);
		// The licence is now without a site.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCEID = ? AND SITEID IS NULL", licence));
		CoreDB.update("INSERT INTO CALUsageInfo (LICENSEID, WORKSTATIONID, SOFTWAREID) VALUES (?, ?, ?)", licence, ws, sw);
		// A CALUsageInfo row makes the licence in use, and the delete answers with the allocated
		// message.
		assertEquals(RB.getString("sdp.software.license.delete.allocated"), post("/SoftwareHome.do", "operation=removeSoftwareLicenses&alllicenses=" + licence));
		// The licence in use is still stored.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE RESOURCEID = ?", licence));
	}

	/**
	 * Downgrade rights of a single-installation licence share its one installation, and an update
	 * that adds a third right keeps the two the licence has, used or not.
	 */
	@Test
	public void downgradeRightsShareTheBaseCountAndStayOnUpdate() throws Exception
	{
		Long individual = CoreDB.longValue("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Individual' AND SWMANUFACTURERID IS NULL");
		Long current = software("Down 2024");
		Long older = software("Down 2019");
		// The installations are of the older title, the one the first downgrade right names.
		for (int i = 1; i <= 3; i++)
		{
			install(older, workstation("down-ws-" + i, 1), null);
		}
		SDTestServer.signIn("administrator");
		String licence = "operation=add&licenseCategory=standard&componentID=" + current + "&licenseType=" + individual + "&licenseKey=DOWN-1&site=2";
		// Rights are numbered fields software_n and licenseKey_n; two rights are added with the
		// base licence.
		post("/SoftwareLicense.do", licence + "&software_1=" + older + "&licenseKey_1=DOWN-19&software_2=" + software("Down 2016") + "&licenseKey_2=DOWN-16");
		// The base and both rights are each stored with 1 installation, as the Individual type
		// gives.
		assertEquals("DOWN-1:1 DOWN-16:1 DOWN-19:1", CoreDB.value("SELECT STRING_AGG(LICENSEKEY || ':' || INSTALLATIONSCOUNT, ' ' ORDER BY LICENSEKEY) FROM SoftwareLicenses WHERE LICENSEKEY LIKE 'DOWN-%'"));
		post("/SoftwareLicense.do", "operation=autoAllocateLicense&selectedSiteId=-1&softwareId=" + older);
		// Three installations of the older title, but the shared single installation licenses only
		// one.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND LICENSEID IS NOT NULL", older));

		Long base = CoreDB.longValue("SELECT RESOURCEID FROM SoftwareLicenses WHERE LICENSEKEY = 'DOWN-1'");
		// The add fields are reused with the operation changed to update and the base licence's id
		// added.
		StringBuilder update = new StringBuilder(licence.replace("operation=add", "operation=update&licenseID=" + base));
		int row = 0;
		// Rebuilds the stored rights as numbered fields, with each right's software and licence
		// id, so the update keeps them.
		for (Object[] right : CoreDB.rows("SELECT DOWNGRADEDTO, DOWNGRADEDLICENSEID FROM DowngradeLicenses WHERE BASELICENSEID = ?", base))
		{
			// licenseId_n names the right's existing licence; its key is sent as KEPT-n.
			update.append("&software_").append(++row).append('=').append(right[0]).append("&licenseId_").append(row).append('=').append(right[1]).append("&licenseKey_").append(row).append("=KEPT-").append(row);
		}
		// After the two kept rights comes number 3, so the new right's index follows the count of
		// stored ones; licenseId_3=-1 marks it as new.
		post("/SoftwareLicense.do", update + "&software_3=" + software("Down 2013") + "&licenseKey_3=DOWN-13&licenseId_3=-1");
		// Three rights, each joined to a stored licence: the two kept plus the new one.
		assertEquals(3L, (long) CoreDB.longValue("SELECT COUNT(*) FROM DowngradeLicenses d JOIN SoftwareLicenses l ON l.RESOURCEID = d.DOWNGRADEDLICENSEID WHERE d.BASELICENSEID = ?", base));
	}

	/**
	 * An upgrade licence added from the page leaves the licence it upgrades in place, active and
	 * allocated, and the upgrade view of that base lists it; an upgrade that does not name the
	 * software it upgrades is refused.
	 */
	@Test
	public void upgradeLicenceLeavesItsBaseThatListsIt() throws Exception
	{
		Long older = software("Upgrade 2019");
		// The base licence is Active and allocated to the installation made next.
		Long base = licence(older, 1L, "Active");
		Long installation = install(older, workstation("upgrade-ws", 1), base);
		SDTestServer.signIn("administrator");
		String upgrade = "operation=add&licenseCategory=upgrade&componentID=" + software("Upgrade 2024") + "&licenseType=" + licenseType + "&licenseOption=" + licenseOption
			+ "&installationCount=1&alreadyPurchasedLicense=" + base;
		String page = post("/SoftwareLicense.do", upgrade + "&licenseKey=UP-0");
		// Without licensedSoftware the upgrade is refused with the add error.
		assertTrue(page, page.contains("id=\"attr-failureMessages\">[" + RB.getString("sdp.asset.software.license.adderror") + "]<"));
		post("/SoftwareLicense.do", upgrade + "&licensedSoftware=" + older + "&licenseKey=UP-1");
		// Only UP-1 is stored; the refused UP-0 left no row.
		assertEquals("UP-1", CoreDB.value("SELECT STRING_AGG(LICENSEKEY, ' ') FROM SoftwareLicenses WHERE LICENSEKEY LIKE 'UP-%'"));
		// The base is still Active and its installation still uses it.
		assertEquals("Active " + base, CoreDB.value("SELECT s.STATUSNAME || ' ' || i.LICENSEID FROM SoftwareLicenses sl JOIN LicenseStatus s ON s.STATUSID = sl.STATUSID"
			+ " JOIN SoftwareInfo i ON i.SOFTWAREINFOID = ? WHERE sl.RESOURCEID = ?", installation, base));
		page = get("/listview/UpgradeDowngradeListView?softwareLicenseId=" + base);
		// The upgrade view of the base shows the upgrading title and its key.
		assertTrue(page, page.contains("<tr><td>Upgrade 2024</td><td>UP-1</td>"));
	}

	/** A software category or a licence option of a type is added once; the same name again is refused. */
	@Test
	public void categoryAndLicenceOptionNamesAreRefusedTwice() throws Exception
	{
		SDTestServer.signIn("administrator");
		// The first add is not checked; only the second has to be refused.
		post("/AddSoftwareInfo.do", "module=addswcategory&swcategory=Page+category");
		// The same category name again answers with the exists message.
		assertEquals(RB.getString("sdp.admin.assetmgt.swcategoryexists"), post("/AddSoftwareInfo.do", "module=addswcategory&swcategory=Page+category"));
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareCategory WHERE SOFTWARECATEGORY = 'Page category'"));
		assertTrue(post("/SoftwareLicense.do", "operation=addlicenseoption&swmanufacturer=1&licenseType=" + licenseType + "&optionName=Per+Page").contains("<status>200</status>"));
		assertTrue(post("/SoftwareLicense.do", "operation=addlicenseoption&swmanufacturer=1&licenseType=" + licenseType + "&optionName=Per+Page").contains("is already added"));
		// The option name exists once for the type after two adds.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenseOptions WHERE LICENSETYPEID = ? AND OPTIONNAME = 'Per Page'", licenseType));
	}

	/** A fresh install's software product type is one that a purchase request knows as software. */
	@Test
	public void purchaseRequestKnowsTheSoftwareProductType() throws Exception
	{
		SDTestServer.signIn("administrator");
		Long software = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Software'");
		// The answer is the text true for the Software product type.
		assertEquals("true", get("/PurchaseRequest.do?task=isSoftwareType&productTypeId=" + software));
	}

	/**
	 * A manufacturer's agreements by expiry (one expired, one ending in five days) on the software
	 * home; a licence added to one of them from its page, its edit page, and both deleted.
	 */
	@Test
	public void agreementsOfAManufacturerCountedTakeALicenceAndAreDeleted() throws Exception
	{
		Long maker = CoreDB.insert("INSERT INTO SoftwareManufacturer (NAME) VALUES ('Agreement maker') RETURNING SWMANUFACTURERID");
		long day = 24L * 60 * 60 * 1000;
		// Expired one day ago.
		Long expired = CoreDB.insert("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, SWMANUFACTURERID, EXPIRYDATE) VALUES ('LA-PG-1', ?, ?) RETURNING AGREEMENTID", maker, System.currentTimeMillis() - day);
		// Ends in five days.
		Long ending = CoreDB.insert("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, SWMANUFACTURERID, EXPIRYDATE) VALUES ('LA-PG-2', ?, ?) RETURNING AGREEMENTID", maker, System.currentTimeMillis() + 5 * day);
		SDTestServer.signIn("administrator");
		// 1 expired; the one ending in five days falls within both 7 and 30 days, so both counts
		// are 1.
		assertEquals("<expiry expired='1' expirein7='1' expirein30='1'/>", get("/SoftwareHome.do?operation=agreementexpiryinfo&swManufacturer=" + maker));

		Long licence = licence(software("Agreed tool"), 1L, "Active");
		// Adding licences to an agreement answers with the agreement's id.
		assertEquals(String.valueOf(ending), post("/LicenseAgreement.do", "operation=addtoagreement&agreementId=" + ending + "&licenseIds=" + licence));
		assertEquals(ending, CoreDB.longValue("SELECT AGREEMENTID FROM LAAssociation WHERE LICENSEID = ?", licence));
		String page = get("/LicenseAgreement.do?operation=editagreement&agreementId=" + ending);
		assertTrue(page, page.contains("id=\"forward\">editagreement<") && page.contains("id=\"form-agreementNumber\">LA-PG-2<"));
		// Both agreements are deleted in one post by repeating agreementId.
		post("/LicenseAgreement.do", "operation=deleteLA&agreementId=" + expired + "&agreementId=" + ending);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM LicenseAgreement WHERE SWMANUFACTURERID = ?", maker));
		// Deleting the agreement also removed the licence's association.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM LAAssociation WHERE LICENSEID = ?", licence));
	}

	/** The licence list deletes the selected licences and answers with the result; a disposed licence in the selection stops it. */
	@Test
	public void licenceListDeletesTheSelectedLicences() throws Exception
	{
		Long sw = software("Listed licence tool");
		Long first = licence(sw, 1L, "Active");
		Long second = licence(sw, 1L, "Active");
		Long disposed = licence(sw, 1L, "Disposed");
		SDTestServer.signIn("administrator");
		// A Disposed licence among the selected ones ends in the AuthError forward.
		assertTrue(post("/SoftwareLicenseListView.do", "action=delete&checkbox=" + first + "&checkbox=" + disposed).contains("id=\"forward\">AuthError<"));
		String result = post("/SoftwareLicenseListView.do", "action=delete&checkbox=" + first + "&checkbox=" + second);
		// The result element carries the program's success code.
		assertTrue(result, result.startsWith("<result code='" + SoftwareConstants.SUCCESS + "'>"));
		// Both selected licences are gone.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE RESOURCEID IN (?, ?)", first, second));
	}

	/** One licence's page names the workstation its installation is on; a bad id shows the failure. */
	@Test
	public void licencePageShowsTheLicence() throws Exception
	{
		Long sw = software("Viewed tool");
		Long licence = licence(sw, 2L, "Active");
		install(sw, workstation("view-ws", 1), licence);
		SDTestServer.signIn("administrator");
		String page = get("/ViewSWLicense.do?resourceId=" + licence);
		// names still holds this licence's number, since no licence was made after it, so the key
		// is PAGE-KEY- plus that number.
		assertTrue(page, page.contains("id=\"forward\">displayLicenseDetails<") && page.contains("PAGE-KEY-" + names));
		page = get("/ViewSWLicense.do?resourceId=none");
		// An id that is not a number keeps the same forward and shows failure messages.
		assertTrue(page, page.contains("id=\"forward\">displayLicenseDetails<") && page.contains("id=\"attr-failureMessages\">"));
	}

	/** The page of a server CAL licence names the workstation of the installation it is tied to. */
	@Test
	public void calLicencePageNamesTheWorkstationOfItsInstallation() throws Exception
	{
		Long sw = software("Server CAL tool");
		Long licence = licence(sw, 1L, "Active");
		Long installation = install(sw, workstation("licence-ws", 1), licence);
		// The licence becomes a CAL licence with 5 CALs.
		CoreDB.update("INSERT INTO ClientAccessLicense (LICENSEID, NOOFCAL) VALUES (?, 5)", licence);
		// The ServerCALInfo row ties the licence to the installation, whose workstation the page
		// names.
		CoreDB.update("INSERT INTO ServerCALInfo (LICENSEID, SOFTWAREINFOID) VALUES (?, ?)", licence, installation);
		SDTestServer.signIn("administrator");
		String page = get("/ViewSWLicense.do?resourceId=" + licence);
		assertTrue(page, page.contains("id=\"attr-wsName\">licence-ws<"));
	}

	/**
	 * Workstations with the hotfix's software that lack the hotfix: both while none has it, then only
	 * the other one. No page of the program names the hotfix yet, so the list's controller is called
	 * as a page that includes it would: with the hotfix in a request attribute.
	 */
	@Test
	public void hotfixListShowsTheWorkstationsWithoutIt() throws Exception
	{
		Long sw = software("Hotfixed tool");
		Long one = workstation("hf-ws-1", 1);
		install(sw, one, null);
		install(sw, workstation("hf-ws-2", 1), null);
		// Hotfix ids are the software id plus 700000, one per title.
		Long hotfix = 700000 + sw;
		CoreDB.update("INSERT INTO HotFixSoftwareInfo (HOTFIXID, SOFTWAREID) VALUES (?, ?)", hotfix, sw);
		// No workstation has the hotfix yet, so both installations are listed, sorted by name.
		assertEquals("[hf-ws-1, hf-ws-2]", hotfixWorkstations(hotfix).toString());
		CoreDB.update("INSERT INTO SystemHotFixInfo (WORKSTATIONID, HOTFIXID) VALUES (?, ?)", one, hotfix);
		// Once hf-ws-1 has the hotfix only hf-ws-2 is left.
		assertEquals("[hf-ws-2]", hotfixWorkstations(hotfix).toString());
		SDTestServer.signIn("administrator");
		// The list view page itself also shows the workstation still lacking the hotfix.
		assertTrue(get("/listview/HfWsToInstallListView").contains("hf-ws-2</a></td>"));
	}

	private static List<String> hotfixWorkstations(Long hotfix) throws Exception
	{
		// One map holds both the request attributes and the session attributes, the latter under a
		// 'session.' prefix so the two cannot collide.
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("hotfixId", hotfix);
		// getAttribute and setAttribute of the session go to the map; every other session method
		// returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
			(p, m, a) -> m.getName().equals("getAttribute") ? attributes.get("session." + a[0]) : m.getName().equals("setAttribute") ? attributes.put("session." + a[0], a[1]) : null);
		// The request gives back the session and its attributes; other methods return null, so a
		// method with a primitive return type would throw NullPointerException when called.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getAttribute") ? attributes.get(a[0]) : null);
		// The controller builds the list's query from a view context that carries the fake
		// request, so the hotfix id reaches it as a request attribute.
		SelectQuery query = new HfWsToInstallListViewController().fetchAndCacheSelectQuery(ViewContext.getViewContext("HfWsToInstallListView", "HfWsToInstallListView", request));
		List<String> names = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, con))
		{
			while (ds.next())
			{
				// The query's Workstation column holds the workstation name.
				names.add(ds.getString("Workstation"));
			}
		}
		// Sorted so the comparison with the expected list does not depend on the query's row
		// order.
		Collections.sort(names);
		return names;
	}

	/** The installations of a title, licensed or not, leaving out a disposed workstation, with their usage. */
	@Test
	public void installationListFiltersByLicence() throws Exception
	{
		Long sw = software("Installed tool");
		Long licence = licence(sw, 2L, "Active");
		Long used = install(sw, workstation("inst-ws-1", 1), licence);
		install(sw, workstation("inst-ws-2", 1), null);
		// Usage rows of the licensed installation: 12 runs and a run time stored as the text '3
		// h'.
		CoreDB.update("INSERT INTO SWUsageInfo (SOFTWAREINFOID, OVERALLRUNCOUNT, OVERALLRUNTIME) VALUES (?, 12, '3 h')", used);
		// The third workstation is disposed, state 5.
		install(sw, workstation("inst-ws-3", 5), null);
		SDTestServer.signIn("administrator");
		String page = get("/listview/softwareInstallations?softwareId=" + sw);
		// The disposed workstation's installation is not listed.
		assertTrue(page, page.contains("inst-ws-1") && page.contains("inst-ws-2") && !page.contains("inst-ws-3"));
		// The run count and run time of a metered installation link to its usage.
		assertTrue(page, page.contains("id='runcountinstallation' data-infoid=" + used + " ") && page.contains("&nbsp;&nbsp;12</a>") && page.contains("&nbsp;&nbsp;3 h</a>"));
		page = get("/listview/softwareInstallations?softwareId=" + sw + "&filterBy=unlicensed");
		// The unlicensed filter drops the installation that holds the licence.
		assertTrue(page, !page.contains("inst-ws-1") && page.contains("inst-ws-2"));
	}
}
