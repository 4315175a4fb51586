/*
 * Drives FileHandler and the impl_plan handler with requests built in the test, against rows that
 * each test seeds with HandlerTestSupport.sql. Each test checks both the answer and the rows left
 * behind. setUp must run first, because it starts HandlerTestSupport and resolves the plans entity
 * that list and the plan tests call. The file tests build their requests in fileCall, since a file
 * call carries a query parameter and possibly an uploaded file. Each plan test inserts its own
 * ImplementationPlan row, and global settings changed along the way are set back afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.code;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files through FileHandler (download by token, upload to a folder of the server) and the
 * implementation plan through ImplPlanHandler.
 */
public class FileAndPlanTest
{
	/**
	 * Resolved once in setUp and used by list and every plan test as the entity the calls are made
	 * against.
	 */
	private static Entity plans;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// start runs before the entity lookup and before any test's sql or handler call, all of
		// which rely on it.
		HandlerTestSupport.start();
		plans = Entity.getByName("impl_plan");
	}

	/**
	 * Builds a request with exactly one query parameter and at most one uploaded file, and handles
	 * it with a new FileHandler. It returns the request so the caller can read its result or
	 * error. entityId and convenienceOperationName are set after getInstance; they pick the record
	 * and the download or upload operation. A null file leaves the file list null rather than
	 * empty.
	 */
	private static APIRequest fileCall(EntityOperation op, Long id, String operation, String param, String value, UploadedFileItem file) throws Exception
	{
		Entity files = Entity.getByName("file");
		InputData input = new InputData(new JSONObject(), files, id);
		Map<String, String[]> params = new HashMap<>();
		params.put(param, new String[] {value});
		input.setParams(params);
		input.setFileList(file == null ? null : Collections.singletonList(file));
		APIRequest request = APIRequest.getInstance(input, null, false, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = operation;
		new FileHandler(files).handleAPICall(request);
		return request;
	}

	@Test
	public void aFileIsDownloadedWithItsKeyUntilItExpires() throws Exception
	{
		// A real temp file, so the path stored in FileInfo points to something on disk.
		File stored = File.createTempFile("report", ".txt");
		long fileInfo = sql("INSERT INTO FileInfo (PATH, NAME) VALUES (?, 'report.txt') RETURNING FILEID", stored.getAbsolutePath());
		// The record starts with EXPIRY_TIME -1, the state under which the download below
		// succeeds.
		long id = sql("INSERT INTO MiscellaneousFiles (FILEID, MODULE, EXPIRY_TIME) VALUES (?, 'monthly_report', -1) RETURNING ID", fileInfo);
		// The key is made for the same record id with the default token expiry, and the same key
		// is reused for both downloads.
		String key = FileInfoUtil.getFileToken("file_monthly_report", id, 1L, FileInfoUtil.getDefaultExpiryTimeForFileToken());
		APIRequest download = fileCall(EntityOperation.GET, id, "download", "key", key, null);
		// A successful download leaves a FileResponse in result.er carrying the stored file's
		// path.
		assertEquals(stored.getAbsolutePath(), ((FileResponse) download.result.er).getFilePath());

		// Only the record's EXPIRY_TIME changes while the key stays the same, so the 4007 that
		// follows comes from the record.
		sql("UPDATE MiscellaneousFiles SET EXPIRY_TIME = 1 WHERE ID = ?", id);
		assertEquals(4007, code(fileCall(EntityOperation.GET, id, "download", "key", key, null), EntityOperation.GET));
	}

	@Test
	public void anUploadGoesToTheFolderOfItsPurpose() throws Exception
	{
		File home = Files.createTempDirectory("server-home").toFile();
		File upload = File.createTempFile("upload", ".log");
		// The constructor is reached by reflection and made accessible so an item can wrap a local
		// temp file with a name, size 0, a content type and no security exception.
		Constructor<UploadedFileItem> item = UploadedFileItem.class.getDeclaredConstructor(String.class, File.class, long.class, String.class, IAMSecurityException.class);
		item.setAccessible(true);
		// The previous server.home is kept so the finally block can restore it, or clear it when
		// there was none, leaving the property as it was for later tests.
		String before = System.getProperty("server.home");
		System.setProperty("server.home", home.getAbsolutePath());
		try
		{
			APIRequest uploaded = fileCall(EntityOperation.ADD, null, "upload", "for", "REPORTANISSUE", item.newInstance("issue.log", upload, 0L, "text/plain", null));
			// Purpose REPORTANISSUE puts the file under bin/Attachments/Support/1 in server.home.
			// The content_url is that path relative to the home, and the file must exist there.
			assertEquals("bin/Attachments/Support/1/issue.log", result(uploaded, EntityOperation.ADD).getJSONObject("file").getString("content_url"));
			assertTrue(new File(home, "bin/Attachments/Support/1/issue.log").isFile());
			// A purpose the handler does not know is refused with 4001.
			assertEquals(4001, code(fileCall(EntityOperation.ADD, null, "upload", "for", "NO_SUCH_PURPOSE", item.newInstance("x.log", upload, 0L, "text/plain", null)), EntityOperation.ADD));
		}
		finally
		{
			if (before == null)
			{
				System.clearProperty("server.home");
			}
			else
			{
				System.setProperty("server.home", before);
			}
		}
	}

	/**
	 * Reads a GET convenience operation on a plan and returns its array. build_plan answers under
	 * impl_plan, and the other operations used here answer under impl_slide.
	 */
	private static JSONArray list(long plan, String operation) throws Exception
	{
		return result(call(plans, EntityOperation.GET, plan, operation, null), EntityOperation.GET).getJSONArray(operation.equals("build_plan") ? "impl_plan" : "impl_slide");
	}

	@Test
	public void aPlanIsBuiltFromTheAnswersAndFollowsTheSettings() throws Exception
	{
		// The plan names three modules, yet the questions returned cover only Users and Assets.
		long plan = sql("INSERT INTO ImplementationPlan (MODULES, STATUS) VALUES ('[\"Users\",\"Assets\",\"Requests\"]', 'new') RETURNING ID");
		JSONObject questions = list(plan, "get_questions").getJSONObject(0);
		assertEquals(2, questions.length());
		assertTrue(questions.has("Users") && questions.has("Assets"));

		// With answers for Users and Assets, building gives three entries and moves STATUS from
		// new to ongoing.
		sql("INSERT INTO ImplementationPlan_answers (PLANID, MODULE, ANSWER) VALUES (?, 'Users', '[\"ad\"]'), (?, 'Assets', '[\"import\"]')", plan, plan);
		assertEquals(3, list(plan, "build_plan").length());
		assertEquals(1, sql("SELECT COUNT(*) FROM ImplementationPlan WHERE ID = ? AND STATUS = 'ongoing'", plan));

		// A slide of a module this program lacks is dropped with the module; a slide whose setting
		// has a value is configured, a last directory import time of 0 being none.
		sql("INSERT INTO ImplementationPlan_slides (PLANID, SLIDE_CODE, MODULE, SLIDE, ORDER_ID) VALUES (?, 'requests_slide', 'Requests', '{}', 9)", plan);
		// Counts the configured adimport slides of this plan; the count is read before and after
		// the global setting changes.
		String configured = "SELECT COUNT(*) FROM ImplementationPlan_slides WHERE PLANID = ? AND SLIDE_CODE = 'adimport' AND IS_CONFIGURED";
		list(plan, "get_slides");
		assertEquals(0, sql(configured, plan));
		// LAST_IMPORTED_AT 1 makes adimport configured on the next get_slides, and it goes back to
		// 0 right after that read.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_IMPORTED_AT", "ActiveDirectory", "1");
		JSONArray slides = list(plan, "get_slides");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_IMPORTED_AT", "ActiveDirectory", "0");
		// Three slides remain once requests_slide is dropped, and Requests is removed from the
		// plan's MODULES.
		assertEquals(3, slides.length());
		assertEquals(1, sql(configured, plan));
		assertEquals(0, sql("SELECT COUNT(*) FROM ImplementationPlan WHERE ID = ? AND MODULES LIKE '%Requests%'", plan));

		// Marking mailserver and assetimport configured, each with is_plan_finished true, leaves
		// the plan completed.
		for (String code : new String[] {"mailserver", "assetimport"})
		{
			JSONObject mark = new JSONObject().put("impl_mark_as_configured", new JSONObject().put("slide_code", code).put("is_plan_finished", true));
			call(plans, EntityOperation.UPDATE, plan, "mark_as_configured", mark);
		}
		assertEquals(1, sql("SELECT COUNT(*) FROM ImplementationPlan WHERE ID = ? AND STATUS = 'completed'", plan));

		// delete_slides removes every slide row of the plan.
		call(plans, EntityOperation.DELETE, plan, "delete_slides", null);
		assertEquals(0, sql("SELECT COUNT(*) FROM ImplementationPlan_slides WHERE PLANID = ?", plan));
	}

	/** A slide that cannot be marked configured, the input naming no slide, is answered as a failure. */
	@Test
	public void markingASlideConfiguredWithoutItsCodeIsAFailure() throws Exception
	{
		long plan = sql("INSERT INTO ImplementationPlan (MODULES, STATUS) VALUES ('[\"Users\"]', 'new') RETURNING ID");
		JSONObject mark = new JSONObject().put("impl_mark_as_configured", new JSONObject().put("is_plan_finished", true));
		// The failure is reported in response_status of the UPDATE result rather than thrown.
		JSONObject status = result(call(plans, EntityOperation.UPDATE, plan, "mark_as_configured", mark), EntityOperation.UPDATE).getJSONObject("response_status");
		assertEquals(status.toString(), "failed", status.getString("status"));
	}

	@Test
	public void withSampleEntriesThePlanOnlyShows() throws Exception
	{
		long plan = sql("INSERT INTO ImplementationPlan (MODULES, STATUS) VALUES ('[\"Users\"]', 'new') RETURNING ID");
		// With SAMPLE_ENTRIES true, get_questions is refused with 4020 while
		// get_sample_entries_data still answers. The finally block sets the value back to false.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "true");
		try
		{
			JSONObject refused = result(call(plans, EntityOperation.GET, plan, "get_questions", null), EntityOperation.GET);
			assertEquals(4020, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
			JSONObject sample = result(call(plans, EntityOperation.GET, plan, "get_sample_entries_data", null), EntityOperation.GET).getJSONObject("get_sample_entries_data");
			assertTrue(sample.getBoolean("is_data_populated"));
		}
		finally
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "false");
		}
	}
}
