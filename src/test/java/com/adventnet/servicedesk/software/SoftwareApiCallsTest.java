/*
 * Calls the software jobs and the v3 API entity handlers directly in the test's own thread,
 * instead of over HTTP, and checks their effects with plain JDBC queries. Writes are refused
 * unless MDHThreadLocal's org-admin flag is set, so most tests set it just before the call under
 * test, and an @After method clears it again. behindTheCheck and operation build the same
 * APIRequest that an in-process API call builds and hand it to the entity's handler. The private
 * helpers seed software, workstations, installations, attachments and makers. Every helper opens
 * its own connection, so each write is committed before the server-side code reads it.
 */
package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.software.action.SoftwareHomeAction;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The software jobs that write through the v3 API in-process: the suite scan rule of the compliance
 * run (it adds the suite's installation on each workstation where enough of its members are
 * installed) and the software reconcile that moves the attachments of a software. The licence
 * stand-in refuses every write of an expired portal; the tests go behind that refusal as the
 * product's own org-admin operations do.
 */
public class SoftwareApiCallsTest
{
	/**
	 * Counter appended to every generated name, so that names stay unique across all tests in one
	 * run.
	 */
	private static int names;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		// The in-process API reads the user and helpdesk from these thread-locals; they are set
		// once for the class.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	@After
	public void licenceRefusesAgain()
	{
		// Clears the flag so that a test which sets it cannot carry it into the next one.
		// refusedWritesGiveTheApiMessage never sets the flag and depends on this reset.
		MDHThreadLocal.setOrgAdminOperation(false);
	}

	@Test
	public void suiteScanRuleAddsTheSuiteWhereItsMembersAreInstalled() throws Exception
	{
		long suite = software();
		long word = software();
		long excel = software();
		// Word and excel become members of the suite, and the rule value of 2 means both must be
		// present.
		sql("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?), (?, ?)", suite, word, suite, excel);
		sql("INSERT INTO SuiteScanRule (SOFTWAREID, RULEVALUE) VALUES (?, 2)", suite);
		long both = workstation();
		long one = workstation();
		// Workstation both has the two members and workstation one has only word, so only both
		// meets the rule.
		install(word, both);
		install(excel, both);
		install(word, one);
		MDHThreadLocal.setOrgAdminOperation(true);
		new CalculateCompliance().calculate(new Long[] { suite, word, excel });
		// The suite's installations must sit on exactly one workstation, both.
		assertEquals(String.valueOf(both), value("SELECT string_agg(WORKSTATIONID::text, ',') FROM SoftwareInfo WHERE SOFTWAREID = ?", suite));
		// The member installations on both are marked as part of the suite installation; bool_and
		// is true only if every one of them is.
		assertEquals("true", value("SELECT bool_and(ISSUITEINSTALLATION)::text FROM SoftwareInfo WHERE WORKSTATIONID = ? AND SOFTWAREID <> ?", both, suite));
		// The lone word installation on one stays an ordinary installation.
		assertEquals("false", value("SELECT ISSUITEINSTALLATION::text FROM SoftwareInfo WHERE WORKSTATIONID = ?", one));
	}

	@Test
	public void reconcileMovesTheChildsAttachmentsToTheParent() throws Exception
	{
		long parent = software();
		long child = software();
		// Reconcile needs both software to share a manufacturer.
		sameMaker(parent, child);
		long own = attachment(parent);
		long moved = attachment(child);
		MDHThreadLocal.setOrgAdminOperation(true);
		assertTrue(SoftwareUtil.getInstance().softwaresReconcile(parent, child));
		// Both attachments, the parent's own and the child's, must end up on the parent;
		// string_agg gives "parent,parent".
		assertEquals(parent + "," + parent, value("SELECT string_agg(SOFTWAREID::text, ',') FROM SoftwareAttachments WHERE ATTACHMENTID IN (?, ?)", own, moved));
		// The child row is gone, so the lookup yields no row and value returns null.
		assertNull(value("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", child));
	}

	/** The software kept and the one merged into it may hold 50 attachments together: 45 and 6 are refused. */
	@Test
	public void reconcileRefusesMoreThanFiftyAttachments() throws Exception
	{
		long parent = software();
		long child = software();
		sameMaker(parent, child);
		for (int i = 0; i < 51; i++)
		{
			// The first 45 attachments go to the parent and the last 6 to the child; 45 + 6 = 51,
			// one over the limit.
			attachment(i < 45 ? parent : child);
		}
		MDHThreadLocal.setOrgAdminOperation(true);
		try
		{
			SoftwareUtil.getInstance().softwaresReconcile(parent, child);
			fail("refused");
		}
		catch (Exception e)
		{
			// The refusal carries the limit message from the resource bundle for helpdesk 1.
			assertEquals(new SDResourceBundle(1L).getString("sdp.software.attachment.limit"), e.getMessage());
		}
		// Nothing moved: the child still holds its 6 attachments.
		assertEquals("6", value("SELECT COUNT(*) FROM SoftwareAttachments WHERE SOFTWAREID = ?", child));
	}

	/** A refused write reaches the caller as the API's message, for one record and for a bulk operation of one id. */
	@Test
	public void refusedWritesGiveTheApiMessage() throws Exception
	{
		long sw = software();
		long ws = workstation();
		// Pass 0 writes one record and pass 1 runs a bulk operation on one id; both must fail the
		// same way.
		for (int i = 0; i < 2; i++)
		{
			try
			{
				if (i == 0)
				{
					SoftwareAPIUtil.getInstance().addSoftwareInstallations(sw, new Long[] { ws });
				}
				else
				{
					SoftwareAPIUtil.getInstance().calculateSoftwareCompliance(new Long[] { sw });
				}
				fail("refused");
			}
			catch (Exception e)
			{
				// The refusal must come through as an API error, not as a JSON parse failure of
				// the refused answer.
				assertFalse(e.toString(), e instanceof JSONException);
				// The expected text is built from an SDPAPIException with the same key and code,
				// so it matches whatever that exception produces.
				assertEquals(new SDPAPIException("sdp.api.retiredportal", 4002).getMessage(), e.getMessage());
			}
		}
	}

	/**
	 * The software add page sends a software, or a suite with its components and scan rule; adding
	 * components to a suite and removing them send the whole new list. Behind the licence check.
	 */
	@Test
	public void softwareAndSuiteAddedAndTheSuitesComponentsReplaced() throws Exception
	{
		long word = software();
		long excel = software();
		long access = software();
		String type = value("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed'");
		// The plain software carries a type, a category created here, manufacturer 1, a version
		// and a description.
		JSONObject plain = new JSONObject().put("name", "Api added tool").put("product_version", "2.1").put("type", new JSONObject().put("id", type))
			.put("category", new JSONObject().put("id", value("INSERT INTO SoftwareCategory (SOFTWARECATEGORY) VALUES (?) RETURNING SOFTWARECATEGORYID", "Api calls category " + ++names))).put("manufacturer", new JSONObject().put("id", 1L)).put("description", "from the add page");
		// An add on one record returns the new record's id.
		long sw = behindTheCheck("software", EntityOperation.ADD, null, null, plain);
		assertEquals("Api added tool 2.1 from the add page", value("SELECT SOFTWARENAME || ' ' || PRODUCTVERSION || ' ' || DESCRIPTION FROM SoftwareList WHERE SOFTWAREID = ? AND SOFTWARETYPEID = ?", sw, Long.parseLong(type)));

		// plain is renamed in place and then copied through toString, so the suite fields added
		// next stay out of plain.
		JSONObject suiteInput = new JSONObject(plain.put("name", "Api added suite").toString()).put("rule_value", 2L)
			.put("suite_components", new JSONArray().put(new JSONObject().put("id", word)).put(new JSONObject().put("id", excel)));
		long suite = behindTheCheck("software_suite", EntityOperation.ADD, null, null, suiteInput);
		assertEquals("Api added suite", value("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", suite));
		// components lists the members ordered by id.
		assertEquals(word + "," + excel, components(suite));
		assertEquals("2", value("SELECT RULEVALUE FROM SuiteScanRule WHERE SOFTWAREID = ?", suite));

		// The update sends excel once and access twice. Since the result has each once, the list
		// replaces the old members and repeated ids collapse: word is dropped.
		behindTheCheck("software_suite", EntityOperation.UPDATE, suite, null, new JSONObject().put("suite_components", new JSONArray().put(new JSONObject().put("id", excel)).put(new JSONObject().put("id", access)).put(new JSONObject().put("id", access))));
		assertEquals(excel + "," + access, components(suite));
		// Sent to plain software sw through the suite entity, this update gives sw a scan rule of
		// 1 and word as its only member.
		behindTheCheck("software_suite", EntityOperation.UPDATE, sw, null, new JSONObject().put("rule_value", 1L).put("suite_components", new JSONArray().put(new JSONObject().put("id", word))));
		// The join on SuiteSoftwares checks the rule and the member together; the expected string
		// is "1 <word's id>".
		assertEquals("1 " + word, value("SELECT r.RULEVALUE || ' ' || s.SOFTWAREID FROM SuiteScanRule r JOIN SuiteSoftwares s ON s.SUITESOFTWAREID = r.SOFTWAREID WHERE r.SOFTWAREID = ?", sw));
	}

	/** The manufacturer, category and type pages change several software at once through one bulk update each. Behind the licence check. */
	@Test
	public void bulkChangesOfManufacturerCategoryAndType() throws Exception
	{
		long first = software();
		long second = software();
		Long[] both = { first, second };
		String maker = value("INSERT INTO SoftwareManufacturer (NAME) VALUES (?) RETURNING SWMANUFACTURERID", "Api calls maker " + ++names);
		String category = value("INSERT INTO SoftwareCategory (SOFTWARECATEGORY) VALUES (?) RETURNING SOFTWARECATEGORYID", "Api calls category " + ++names);
		// Any type other than 'Managed', so that the type change is visible.
		String type = value("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE <> 'Managed' ORDER BY 1 LIMIT 1");
		// Each call passes no single id and both ids as the bulk list, so one update covers both
		// software.
		behindTheCheck("software", EntityOperation.UPDATE, null, both, new JSONObject().put("manufacturer", new JSONObject().put("id", Long.parseLong(maker))));
		behindTheCheck("software", EntityOperation.UPDATE, null, both, new JSONObject().put("category", new JSONObject().put("id", Long.parseLong(category))));
		behindTheCheck("software", EntityOperation.UPDATE, null, both, new JSONObject().put("type", new JSONObject().put("id", Long.parseLong(type))));
		// Counts the software that carry all three new values at once; 2 means both took every
		// change.
		assertEquals("2", value("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWAREID IN (?, ?) AND SWMANUFACTURERID = ? AND SOFTWARECATEGORYID = ? AND SOFTWARETYPEID = ?",
			first, second, Long.parseLong(maker), Long.parseLong(category), Long.parseLong(type)));
	}

	/**
	 * The software pages' bulk operations, each served by the software handler behind the licence
	 * check: a reconcile is validated (both software answered; software of two makers refused with
	 * the reason) and done, and compliance calculated for the given software.
	 */
	@Test
	public void reconcileAndComplianceOperationsOfTheSoftwarePages() throws Exception
	{
		long parent = software();
		long child = software();
		long other = software();
		sameMaker(parent, child);
		Long[] pair = { parent, child };
		// A successful validation answers its data: the two software in the order they were sent.
		JSONObject answer = (JSONObject) operation("_validate_reconcile", pair, true);
		assertEquals(parent + " " + child, answer.getJSONArray("softwares").getJSONObject(0).get("id") + " " + answer.getJSONArray("softwares").getJSONObject(1).get("id"));
		// Software of different makers fail validation, and the whole answer is returned so that
		// the reason can be read from response_status.
		JSONObject refused = (JSONObject) operation("_validate_reconcile", new Long[] { parent, other }, false);
		assertEquals(new SDResourceBundle(1L).getString("sdp.software.reconcile.manufacturernotsame.error.message"),
			refused.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message"));
		// The reconcile deletes the child through the in-process API, behind its refusal as the org-admin operations are.
		MDHThreadLocal.setOrgAdminOperation(true);
		operation("_reconcile", pair, true);
		assertNull(value("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", child));

		// Two installations of the parent, each on a new workstation, so compliance must count 2.
		install(parent, workstation());
		install(parent, workstation());
		operation("_calculate_compliance", new Long[] { parent }, true);
		assertEquals("2", value("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ?", parent));
	}

	/** The software page saves a description and a cost, and the software list deletes two software, behind the licence check. */
	@Test
	public void softwareDetailsSavedAndSoftwareDeleted() throws Exception
	{
		long sw = software();
		// The update carries only the fields to change; the cost of 12.5 reads back as "12.5" once
		// it is concatenated.
		behindTheCheck("software", EntityOperation.UPDATE, sw, null, new JSONObject().put("description", "licensed per seat").put("cost", 12.5));
		assertEquals("licensed per seat 12.5", value("SELECT DESCRIPTION || ' ' || COST FROM SoftwareList WHERE SOFTWAREID = ?", sw));
		long second = software();
		Entity entity = Entity.getByName("software");
		// A delete needs no input, only the list of ids.
		InputData data = new InputData(entity, (JSONObject) null);
		data.setEntityIDs(new Long[] { sw, second });
		APIRequest request = APIRequest.getInstance(data, null, true, EntityOperation.DELETE, false, 1L);
		entity.getHandlerInstance().handleAPICall(request);
		// On failure, the assertion message shows the handler's full answer.
		assertTrue(request.result.getResultJSON(EntityOperation.DELETE).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		assertEquals("0", value("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWAREID IN (?, ?)", sw, second));
	}

	/**
	 * The software add page's "Select a category" (id 0) is the fallback category of a fresh
	 * install, so a software added without a category gets it; a category changed from the
	 * software page says that the software was updated. Behind the licence check.
	 */
	@Test
	public void softwareOfTheDefaultCategoryAndACategoryChange() throws Exception
	{
		// Category id 0 is replaced on add by the 'Others' category, as the join below confirms.
		JSONObject input = new JSONObject().put("name", "Uncategorised tool").put("category", new JSONObject().put("id", 0L));
		long sw = behindTheCheck("software", EntityOperation.ADD, null, null, input);
		assertEquals("Others", value("SELECT c.SOFTWARECATEGORY FROM SoftwareList s JOIN SoftwareCategory c ON c.SOFTWARECATEGORYID = s.SOFTWARECATEGORYID WHERE s.SOFTWAREID = ?", sw));

		String category = value("INSERT INTO SoftwareCategory (SOFTWARECATEGORY) VALUES (?) RETURNING SOFTWARECATEGORYID", "Api calls category " + ++names);
		Map<String, String> params = new HashMap<>();
		params.put("operation", "changeCategory");
		params.put("softwareCategoryId", category);
		// The proxy answers getParameter from the map and getLocale with the default locale; every
		// other method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getLocale") ? Locale.getDefault() : null);
		StringWriter out = new StringWriter();
		// Whatever the action writes to the response is collected in out.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
			(p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
		SoftwareHomeForm form = new SoftwareHomeForm();
		form.setSoftwareId(new Long[] { sw });
		MDHThreadLocal.setOrgAdminOperation(true);
		// The action is given no mapping; it reads the software ids from the form and the category
		// from the request.
		new SoftwareHomeAction().execute(null, form, request, response);
		// The action writes its confirmation text to the response rather than forwarding.
		assertEquals(new SDResourceBundle(1L).getString("sdp.admin.setup.productyype.updatemsg"), out.toString());
		assertEquals(category, value("SELECT SOFTWARECATEGORYID FROM SoftwareList WHERE SOFTWAREID = ?", sw));
	}

	/**
	 * The licence CSV import's rows, behind the licence check: a row of a known software makes it
	 * managed and adds its licence, a row of another adds that one's, and a row of a stored key
	 * updates its licence.
	 */
	@Test
	public void licenceImportRowsStoreTheirLicences() throws Exception
	{
		String freeware = "UPDATE SoftwareList SET SOFTWARETYPEID = (SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Freeware') WHERE SOFTWAREID = ? RETURNING SOFTWARENAME";
		// Each software first gets a product through product(), then is switched to 'Freeware',
		// and the UPDATE returns its name for the CSV rows.
		String[] software = { value(freeware, product(software())), value(freeware, product(software())) };
		long volume = id("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID) VALUES ('Row Volume', 'Row Volume', 1, 2) RETURNING LICENSETYPEID");
		sql("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, 'Others')", volume);
		Map<String, String> params = new HashMap<>();
		params.put("LICENSEKEY", "Key");
		params.put("COMPONENTID", "Software");
		params.put("LICENSETYPEID", "Type");
		// params maps each licence field to the CSV header that supplies it; the request proxy
		// below serves those pairs through getParameter.
		params.put("INSTALLATIONSCOUNT", "Seats");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getLocale") ? Locale.getDefault() : null);
		SoftwareLicenseForm form = new SoftwareLicenseForm();
		MDHThreadLocal.setOrgAdminOperation(true);
		// The third row repeats ROW-KEY-1 with 7 seats, so it must update the licence from the
		// first row rather than add another.
		for (String[] row : new String[][] { { "ROW-KEY-1", software[0], "3" }, { "ROW-KEY-2", software[1], "5" }, { "ROW-KEY-1", software[0], "7" } })
		{
			HashMap<String, String> csv = new HashMap<>();
			csv.put("Key", row[0]);
			csv.put("Software", row[1]);
			csv.put("Type", "Row Volume");
			csv.put("Seats", row[2]);
			// The mapped field names are passed as the column list; each csv map links the headers
			// to this row's values.
			SoftwareUtil.getInstance().addOrUpdateLicense(csv, new ArrayList<>(params.keySet()), request, form);
		}
		// Ordered by key, the result is the first software with 7 seats, then the second with 5.
		assertEquals(software[0] + " 7," + software[1] + " 5", value("SELECT string_agg(s.SOFTWARENAME || ' ' || l.INSTALLATIONSCOUNT, ',' ORDER BY l.LICENSEKEY) FROM SoftwareLicenses l"
			+ " JOIN Resources r ON r.RESOURCEID = l.RESOURCEID JOIN ComponentDefinitionSoftware c ON c.COMPONENTID = r.COMPONENTID JOIN SoftwareList s ON s.SOFTWAREID = c.SOFTWAREID WHERE l.LICENSEKEY LIKE 'ROW-KEY-%'"));
		// DISTINCT collapses to the single type 'Managed', so both software were switched from
		// 'Freeware'.
		assertEquals("Managed", value("SELECT string_agg(DISTINCT t.SOFTWARETYPE, ',') FROM SoftwareList s JOIN SoftwareType t ON t.SOFTWARETYPEID = s.SOFTWARETYPEID WHERE s.SOFTWARENAME IN (?, ?)", software[0], software[1]));
	}

	@Test
	public void licenceImportOfANewSoftwareAddsItWithItsProduct() throws Exception
	{
		// Map.of gives an immutable map that is only read here.
		Map<String, String> params = Map.of("LICENSEKEY", "Key", "COMPONENTID", "Software", "LICENSETYPEID", "Type");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getLocale") ? Locale.getDefault() : null);
		MDHThreadLocal.setOrgAdminOperation(true);
		// The software name exists nowhere, so the import must create the software and its
		// product.
		HashMap<String, String> csv = new HashMap<>(Map.of("Key", "NEW-SW-KEY", "Software", "Api calls new software", "Type", "Individual"));
		SoftwareUtil.getInstance().addOrUpdateLicense(csv, new ArrayList<>(params.keySet()), request, new SoftwareLicenseForm());
		// The product must be a component of the type named 'Software' and be linked to the new
		// software.
		assertEquals("Api calls new software Software", value("SELECT s.SOFTWARENAME || ' ' || t.COMPONENTTYPENAME FROM SoftwareLicenses l JOIN Resources r ON r.RESOURCEID = l.RESOURCEID"
			+ " JOIN ComponentDefinition d ON d.COMPONENTID = r.COMPONENTID JOIN ComponentType t ON t.COMPONENTTYPEID = d.COMPONENTTYPEID"
			+ " JOIN ComponentDefinitionSoftware c ON c.COMPONENTID = d.COMPONENTID JOIN SoftwareList s ON s.SOFTWAREID = c.SOFTWAREID WHERE l.LICENSEKEY = 'NEW-SW-KEY'"));
	}

	/** A convenience operation on the ids as SDPAPIUtil's in-process call builds it, served behind the pre-checks; answers its data, or the whole answer of a refusal. */
	private static Object operation(String name, Long[] ids, boolean succeeds) throws Exception
	{
		Entity entity = Entity.getByName("software");
		// The single id is passed only when exactly one id is given; a bulk call gets null here
		// and carries its ids in setEntityIDs.
		InputData data = new InputData((JSONObject) null, entity, ids.length == 1 ? ids[0] : null);
		data.setEntityIDs(ids);
		APIRequest request = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE, false, 1L);
		request.entityId = ids.length == 1 ? ids[0] : null;
		// The operation name picks the convenience action, for example "_reconcile", on an UPDATE
		// request.
		request.convenienceOperationName = name;
		entity.getHandlerInstance().handleAPICall(request);
		JSONObject result = request.result.getResultJSON(EntityOperation.UPDATE);
		// Asserts success or refusal as expected and shows the full answer if that differs.
		assertEquals(result.toString(), succeeds, SDPAPIUtil.isAPICallSuccessfull(request));
		// On success the answer is the operation's data; on refusal it is the whole result JSON,
		// which holds response_status.
		return succeeds ? request.result.er.getData() : result;
	}

	/**
	 * The request that SDPAPIUtil's in-process call builds (one record, or the same input for each
	 * of ids), served by the entity's handler as the pipeline joins it, past the pre-checks where
	 * the licence refuses. Answers the id of the record of a call on one record.
	 */
	private static Long behindTheCheck(String entityName, EntityOperation op, Long id, Long[] ids, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		InputData data = new InputData(input, entity, id);
		if (ids != null)
		{
			// Bulk calls apply the same input to every listed id.
			data.setEntityIDs(ids);
		}
		APIRequest request = APIRequest.getInstance(data, null, true, op, false, 1L);
		request.entityId = id;
		entity.getHandlerInstance().handleAPICall(request);
		assertTrue(request.result.getResultJSON(op).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		Object record = request.result.er.getData();
		// A call on one record yields its id; a bulk call's data is not a JSONObject and gives
		// null, which its callers ignore.
		return record instanceof JSONObject ? ((JSONObject) record).getLong("id") : null;
	}

	private static String components(long suite) throws SQLException
	{
		// Members are ordered by id so that the comma-joined string is stable.
		return value("SELECT string_agg(SOFTWAREID::text, ',' ORDER BY SOFTWAREID) FROM SuiteSoftwares WHERE SUITESOFTWAREID = ?", suite);
	}

	private static long software() throws SQLException
	{
		// A new 'Managed' software named "Api calls test N".
		return id("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT ?, SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed' RETURNING SOFTWAREID",
			"Api calls test " + ++names);
	}

	/** The software's product, as a licence of it needs. */
	private static long product(long softwareId) throws SQLException
	{
		// The product is a ComponentDefinition row linked to the software; the software id is
		// returned so that calls can be nested.
		long component = id("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES (?) RETURNING COMPONENTID", "Api calls product " + ++names);
		sql("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", component, softwareId);
		return softwareId;
	}

	/** The reconcile takes only software of one manufacturer. */
	private static void sameMaker(long parent, long child) throws SQLException
	{
		// A new maker is created each time and given to both software.
		long maker = id("INSERT INTO SoftwareManufacturer (NAME) VALUES (?) RETURNING SWMANUFACTURERID", "Api calls maker " + ++names);
		sql("UPDATE SoftwareList SET SWMANUFACTURERID = ? WHERE SOFTWAREID IN (?, ?)", maker, parent, child);
	}

	private static long attachment(long softwareId) throws SQLException
	{
		long id = id("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTSIZE) VALUES ('notes.txt', 5) RETURNING ATTACHMENTID");
		sql("INSERT INTO SoftwareAttachments (ATTACHMENTID, SOFTWAREID) VALUES (?, ?)", id, softwareId);
		return id;
	}

	private static long workstation() throws SQLException
	{
		// The resource name and the SystemInfo name share one counter value, because names is read
		// after the increment.
		long id = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (?, 1, 2) RETURNING RESOURCEID", "apiws" + ++names);
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, "apiws" + names);
		return id;
	}

	private static void install(long softwareId, long workstationId) throws SQLException
	{
		sql("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE)", softwareId, workstationId);
	}

	private static void sql(String statement, Object... params) throws SQLException
	{
		// Each statement runs on its own connection with JDBC's default auto-commit, so the write
		// is visible to server-side code immediately.
		try (Connection con = connect(); PreparedStatement ps = prepare(con, statement, params))
		{
			ps.execute();
		}
	}

	private static long id(String statement, Object... params) throws SQLException
	{
		// Parses the first column of the statement's first row; no row gives null and makes
		// parseLong throw.
		return Long.parseLong(value(statement, params));
	}

	private static String value(String query, Object... params) throws SQLException
	{
		try (Connection con = connect(); PreparedStatement ps = prepare(con, query, params); ResultSet rs = ps.executeQuery())
		{
			// Only the first row's first column is read, as text; a query with no row yields null.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection connect() throws SQLException
	{
		// The database URL comes from the db.url system property.
		return DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin");
	}

	private static PreparedStatement prepare(Connection con, String statement, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(statement);
		for (int i = 0; i < params.length; i++)
		{
			// JDBC parameters are numbered from 1, so array index i binds placeholder i + 1.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
