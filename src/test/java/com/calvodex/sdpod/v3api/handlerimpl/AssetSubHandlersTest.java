/*
 * Runs the asset sub-entity handlers in process and checks what their transformers put out: loan
 * status, software installations with their history, certificate names, switch-port metadata,
 * scan-job messages, data-source names and history diffs. All calls go through the widest call
 * overload, which starts the server, sets the thread-local user and helpdesk, builds an APIRequest
 * (with navigation info when a parent path is given), runs handleAPICall and returns the result
 * JSON, or the error JSON on failure. get and list unwrap that JSON, and ids turns a list into a
 * string for membership checks. Rows are made directly with sql, often under a fresh workstation
 * from AssetSubHttpTest.WORKSTATION.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetSubHttpTest.WORKSTATION;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The operations of the asset sub-entity handlers and the output of their transformers, through
 * handleAPICall.
 */
public class AssetSubHandlersTest
{
	/**
	 * Plain operation, no parent path and no convenience operation.
	 */
	private static JSONObject call(String entityName, EntityOperation op, Long id, JSONObject input, String contextParam) throws Exception
	{
		return call(entityName, op, id, input, contextParam, null);
	}

	/**
	 * Adds a convenience operation such as "metainfo", still with no parent path.
	 */
	private static JSONObject call(String entityName, EntityOperation op, Long id, JSONObject input, String contextParam, String convenienceOp) throws Exception
	{
		return call(entityName, op, id, input, contextParam, convenienceOp, null);
	}

	/** The same under the parent record of the path (e.g. "/asset_computers/5/softwares"). */
	private static JSONObject call(String entityName, EntityOperation op, Long id, JSONObject input, String contextParam, String convenienceOp, String parentPath) throws Exception
	{
		// Starting the server and setting the thread-locals on each call lets a test begin with a
		// call, as the switch-port test does.
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		InputData data = new InputData(input, entity, id);
		data.setContextParam(contextParam);
		// Without a parent path no navigation info is passed, and the request stands alone.
		APIRequest request = APIRequest.getInstance(data, parentPath == null ? null : SDPAPIUtil.getNavigationInfo(parentPath), false, op, false, 1L);
		request.reqPath = parentPath;
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		// The result is read when the handler set one; otherwise the error JSON is returned, so a
		// failure can be inspected instead of throwing here.
		return request.result != null ? request.result.getResultJSON(request.operation) : request.er.getResultJSON(request.operation);
	}

	private static JSONObject get(String entityName, long id) throws Exception
	{
		// The record sits under its singular entity name in a GET result.
		return call(entityName, EntityOperation.GET, id, new JSONObject(), null).getJSONObject(entityName);
	}

	private static JSONArray list(String entityName, String plural, JSONObject listInfo) throws Exception
	{
		// The caller's list_info object is changed in place to ask for 100 rows.
		return call(entityName, EntityOperation.GET, null, new JSONObject().put("list_info", listInfo.put("row_count", 100)), null).getJSONArray(plural);
	}

	private static String ids(JSONArray records)
	{
		// Leading and trailing commas make a contains(",15,") check exact: records 15 and 7 give
		// ",15,7,", which ",5," does not match.
		String ids = ",";
		for (int i = 0; i < records.length(); i++)
		{
			ids += records.getJSONObject(i).getLong("id") + ",";
		}
		return ids;
	}

	@Test
	public void aLoanPastItsExtensionShowsExpiredWithItsBorrower() throws Exception
	{
		SDTestServer.start();
		// One day in milliseconds, used to place the loan times around now.
		long day = 86400000L, now = System.currentTimeMillis();
		// The loan ended 5 days ago and was extended to 3 days ago while still 'On Loan', so it is
		// past its extension.
		long overdue = sql("INSERT INTO Loan (STATUS, USERID, STARTTIME, ENDTIME, EXTENDEDTO, COMMENTS) VALUES ('On Loan', 1, ?, ?, ?, 'AssetSub') RETURNING LOANID", now - 9 * day, now - 5 * day, now - 3 * day);
		long current = sql("INSERT INTO Loan (STATUS, USERID, EXTENDEDTO, COMMENTS) VALUES ('On Loan', 1, ?, 'AssetSub') RETURNING LOANID", now + 3 * day);
		long returned = sql("INSERT INTO Loan (STATUS, EXTENDEDTO, COMMENTS) VALUES ('Returned', ?, 'AssetSub') RETURNING LOANID", now - 3 * day);
		JSONObject loan = get("asset_loan", overdue);
		assertEquals(loan.toString(), "Expired", loan.getString("status"));
		assertEquals(1, loan.getJSONObject("loaned_to").getLong("id"));
		// end_time keeps ENDTIME, not the extension.
		assertEquals(String.valueOf(now - 5 * day), loan.getJSONObject("end_time").getString("value"));
		// Extended into the future, the loan stays 'On Loan'; a returned loan stays 'Returned'
		// even with a past extension.
		assertEquals("On Loan", get("asset_loan", current).getString("status"));
		assertEquals("Returned", get("asset_loan", returned).getString("status"));
	}

	@Test
	public void installationsAreAddedWithTheAssetsActivityHiddenOnDisposedAssetsAndDeletedIntoHistory() throws Exception
	{
		SDTestServer.start();
		// A fresh workstation per run keeps counts on its RESOURCEID at the values this test
		// causes.
		long ws = sql(WORKSTATION);
		// A random suffix keeps the software name unique across runs.
		long software = sql("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('AssetSub Add ' || md5(random()::text)) RETURNING SOFTWAREID");
		// The activity row must exist so that the add can set MODIFIEDBY on it, which is checked
		// to be user 1.
		sql("INSERT INTO AssetActivityField (RESOURCEID) VALUES (?)", ws);
		JSONObject input = new JSONObject().put("software_installation", new JSONObject().put("software", new JSONObject().put("id", software)).put("workstation", new JSONObject().put("id", ws)));
		// the product installs software on a computer under its path: the install goes into the computer's history
		JSONObject added = call("software_installation", EntityOperation.ADD, null, input, null, null, "/asset_computers/" + ws + "/softwares");
		long installation = added.getJSONObject("software_installation").getLong("id");
		assertEquals(1, sql("SELECT MODIFIEDBY FROM AssetActivityField WHERE RESOURCEID = ?", ws));
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetHistoryGroup WHERE RESOURCEID = ?", ws));
		// The add is expected in the computer's history as one diff on the 'softwares' column,
		// linked through AssetSubHistoryMapping.
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetSubHistoryMapping m JOIN AssetHistoryDiff d ON d.DIFFID = m.ASSETHISTORYDIFFID"
			+ " JOIN AssetHistory h ON h.HISTORYID = d.HISTORYID WHERE h.RESOURCEID = ? AND d.COLUMNNAME = 'softwares'", ws));
		// The installation is listed when searching by its workstation.
		assertTrue(ids(list("software_installation", "software_installations", new JSONObject().put("search_criteria", new JSONObject().put("field", "workstation.id").put("condition", "is").put("value", ws)))).contains("," + installation + ","));

		// Once the workstation is disposed, its installations are expected to drop out of the same
		// search.
		sql("UPDATE Resources SET RESOURCESTATEID = (SELECT MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'Disposed') WHERE RESOURCEID = ?", ws);
		assertFalse(ids(list("software_installation", "software_installations", new JSONObject().put("search_criteria", new JSONObject().put("field", "workstation.id").put("condition", "is").put("value", ws)))).contains("," + installation + ","));

		// an edit under the computer, whose installations keep no history of their own, is saved
		JSONObject edited = call("software_installation", EntityOperation.UPDATE, installation, new JSONObject().put("software_installation", new JSONObject().put("suite_installation", true)), null, null, "/asset_computers/" + ws + "/softwares");
		// The edit under the path must still reach SoftwareInfo.
		assertEquals(edited.toString(), 1, sql("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREINFOID = ? AND ISSUITEINSTALLATION", installation));
		// The history count is taken before the delete so that the delete can be checked as adding
		// exactly one entry.
		long histories = sql("SELECT COUNT(*) FROM AssetSubHistory WHERE SUBRESOURCEID = ?", installation);
		JSONObject deleted = call("software_installation", EntityOperation.DELETE, installation, new JSONObject(), null, null, "/asset_computers/" + ws + "/softwares");
		assertEquals(deleted.toString(), "success", deleted.getJSONObject("response_status").getString("status"));
		assertEquals(0, sql("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREINFOID = ?", installation));
		// The SoftwareInfo row is gone while its history keeps one more entry.
		assertEquals(histories + 1, sql("SELECT COUNT(*) FROM AssetSubHistory WHERE SUBRESOURCEID = ?", installation));
	}

	@Test
	public void aCertificateListedWithoutItsNameShowsAnEmptyNameAndItsRenameIsInItsHistory() throws Exception
	{
		SDTestServer.start();
		// The inner sql call creates the workstation that owns the certificate.
		long certificate = sql("INSERT INTO MobileCertificatesInfo (RESOURCEID, CERTIFICATENAME, ISIDENTITY) VALUES (?, 'AssetSub Root', TRUE) RETURNING CERTIFICATEID", sql(WORKSTATION));
		// Only is_identity is requested, so the list leaves the name out and the transformer is
		// expected to give "".
		JSONArray rows = list("asset_sub_mobile_certificate", "asset_sub_mobile_certificates", new JSONObject().put("fields_required", new JSONArray().put("is_identity")));
		JSONObject row = null;
		for (int i = 0; i < rows.length(); i++)
		{
			// The loop keeps the last row whose id matches the new certificate.
			row = rows.getJSONObject(i).getLong("id") == certificate ? rows.getJSONObject(i) : row;
		}
		assertEquals(String.valueOf(row), "", row.getString("name"));
		// A get returns the full record, name included.
		assertEquals("AssetSub Root", get("asset_sub_mobile_certificate", certificate).getString("name"));
		call("asset_sub_mobile_certificate", EntityOperation.UPDATE, certificate, new JSONObject().put("asset_sub_mobile_certificate", new JSONObject().put("name", "AssetSub Renamed")), null);
		// The rename is recorded as a sub-history diff whose current value is the new name.
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetSubHistoryDiff d JOIN AssetSubHistory h ON h.HISTORYID = d.HISTORYID WHERE h.SUBRESOURCEID = ? AND d.CURRENT_VALUE = 'AssetSub Renamed'", certificate));
		assertEquals("AssetSub Renamed", get("asset_sub_mobile_certificate", certificate).getString("name"));
	}

	@Test
	public void aSwitchPortsReferenceFieldsLeaveOutTheSwitch() throws Exception
	{
		JSONObject plain = call("asset_sub_switch_port", EntityOperation.GET, null, new JSONObject(), null, "metainfo");
		// The context param udf_refer_entity_fields is expected to drop the switch field while
		// keeping the port's own fields such as port_index.
		JSONObject fields = call("asset_sub_switch_port", EntityOperation.GET, null, new JSONObject(), "udf_refer_entity_fields", "metainfo");
		assertTrue(plain.toString(), plain.getJSONObject("metainfo").getJSONObject("fields").has("switch"));
		assertFalse(fields.toString(), fields.getJSONObject("metainfo").getJSONObject("fields").has("switch"));
		assertTrue(fields.getJSONObject("metainfo").getJSONObject("fields").has("port_index"));
	}

	@Test
	public void aFailedScanJobTellsWhyAndASuccessfulOneSaysSo() throws Exception
	{
		SDTestServer.start();
		// The two jobs differ only in STATUSID; the STATUSID 3 row is expected to carry an error
		// link and the STATUSID 2 row a success message.
		long failed = sql("INSERT INTO SDPJobsInfo (RESOURCENAME, STATUSID, STARTTIME) VALUES ('assetsub-unreachable', 3, 0) RETURNING SDPJOBID");
		long done = sql("INSERT INTO SDPJobsInfo (RESOURCENAME, STATUSID, STARTTIME) VALUES ('assetsub-scanned', 2, 0) RETURNING SDPJOBID");
		JSONObject job = get("scan_job", failed);
		// The link names the troubleshooting anchor for the failed row, and no message is set
		// alongside it.
		assertEquals(job.toString(), "/asset/Inventory_TroubleShooting.jsp#ER_NO_RESPONSE_FOR_PING", job.getString("error_link"));
		assertFalse(job.has("message"));
		job = get("scan_job", done);
		assertEquals(job.toString(), "Asset Scanned Successfully", job.getString("message"));
		assertFalse(job.has("error_link"));
	}

	@Test
	public void aDataSourceWithoutANameIsNamedAfterItsProtocolAndMiddleware() throws Exception
	{
		SDTestServer.start();
		long middleware = sql("INSERT INTO Middleware (DISPLAY_NAME) VALUES ('Agent') RETURNING MIDDLEWARE_ID");
		long protocol = sql("INSERT INTO MiddlewareProtocol (DISPLAY_NAME) VALUES ('WMI') RETURNING PROTOCOL_ID");
		// A data source with its own name keeps it.
		long named = sql("INSERT INTO DataSourceInfo (NAME, MIDDLEWARE_ID, PROTOCOL_ID, IS_DELTA) VALUES ('Import', ?, ?, FALSE) RETURNING INFO_ID", middleware, protocol);
		long plain = sql("INSERT INTO DataSourceInfo (MIDDLEWARE_ID, PROTOCOL_ID, IS_DELTA) VALUES (?, ?, FALSE) RETURNING INFO_ID", middleware, protocol);
		long delta = sql("INSERT INTO DataSourceInfo (MIDDLEWARE_ID, PROTOCOL_ID, IS_DELTA) VALUES (?, ?, TRUE) RETURNING INFO_ID", middleware, protocol);
		// getPartialData is called on the handler directly, not through handleAPICall.
		AssetOperationDataSourceInfoHandler handler = (AssetOperationDataSourceInfoHandler) EntityLocator.getEntityHandler(Entity.getByName("asset_operation_data_source_info_entity"));
		assertEquals("Import", handler.getPartialData(named).getString("name"));
		// Without a name, the protocol and middleware display names are joined: "WMI" and "Agent"
		// give "WMI Agent".
		assertEquals("WMI Agent", handler.getPartialData(plain).getString("name"));
		// A delta source gets a bracketed suffix after the same name, so only the prefix is
		// checked.
		assertTrue(handler.getPartialData(delta).getString("name"), handler.getPartialData(delta).getString("name").startsWith("WMI Agent ("));
	}

	@Test
	public void anAssetFieldsChangeIsToldFromItsOldToItsNewValue() throws Exception
	{
		SDTestServer.start();
		// the module of the changed asset names the entity whose field changed
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (7420001, 'asset', 'Asset') ON CONFLICT DO NOTHING");
		long module = 7420001;
		try
		{
			// The history row points at a fresh workstation and at the inserted module 7420001.
			long history = sql("INSERT INTO AssetHistory (RESOURCEID, ENTITY_ID, OPERATION, OPERATIONTIME) VALUES (?, ?, 'edit', 0) RETURNING HISTORYID", sql(WORKSTATION), module);
			long renamed = sql("INSERT INTO AssetHistoryDiff (HISTORYID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (?, 'edit', 'name', 'old-ws', 'new-ws') RETURNING DIFFID", history);
			long added = sql("INSERT INTO AssetHistoryDiff (HISTORYID, OPERATION, COLUMNNAME, CURRENT_VALUE) VALUES (?, 'add', 'name', 'first-ws') RETURNING DIFFID", history);
			long unknown = sql("INSERT INTO AssetHistoryDiff (HISTORYID, OPERATION, COLUMNNAME) VALUES (?, 'edit', 'no_such_field') RETURNING DIFFID", history);
			String change = get("asset_history_diff", renamed).getString("change_details");
			// An edit's change shows the old value before the new one.
			assertTrue(change, change.indexOf("old-ws") >= 0 && change.indexOf("old-ws") < change.indexOf("new-ws"));
			// An add has no previous value, so only the current one is shown.
			assertEquals("first-ws", get("asset_history_diff", added).getString("change_details"));
			// A column that is no field of the entity gives an empty change.
			assertEquals("", get("asset_history_diff", unknown).getString("change_details"));
		}
		finally
		{
			// Runs even when an assertion fails, so the row does not outlive the test.
			sql("DELETE FROM EntityDefinition WHERE ENTITY_ID = 7420001");
		}
	}
}
