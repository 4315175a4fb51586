/*
 * Exercises background work started by API calls and schedules. Adding an enabled sync rule must
 * queue and finish a one-time run-through job. Custom schedules of a script or custom function
 * must run through the task engine and log their outcome to ErrorLog. runSchedule() builds each
 * schedule the way SchedulerUtil does, with its first run one second ahead, and the tests poll
 * with waitFor() until the expected rows appear. Outcomes are read from ErrorLog messages of the
 * form 'Schedule : <name> executed, Result: ', so each test first deletes earlier rows with its
 * name prefix.
 */
package com.calvodex.sdpod.v3api.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.SDStartupListener;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs the program runs by itself: a sync rule switched on runs over the existing records in
 * a one-time job, and a custom schedule runs its script through the task engine.
 */
public class ScheduledJobsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * Polls up to 150 times at 100 ms intervals, about 15 seconds, stopping early once the
	 * condition holds. The final assert checks the condition once more, so success on the last
	 * poll still passes.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void anEnabledSyncRuleRunsThroughTheRecordsInAOneTimeJob() throws Exception
	{
		// The sync rule's listener queues a job, so the scheduler must be running before the add.
		if (!JobScheduler.isJobSchedulerRunning())
		{
			// another test stopped the scheduler that the program starts: start it as the program does
			SDStartupListener.startJobScheduler();
		}
		// ON CONFLICT DO NOTHING lets reruns reuse the two categories and module definitions. The
		// source and destination modules sit in different categories.
		CoreDB.update("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (992500, 'lst_sync_a'), (992600, 'lst_sync_b') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME, CATEGORY_ID) VALUES (992501, 'lst_sync_one', 'Lst One', 992500), (992502, 'lst_sync_two', 'Lst Two', 992600) ON CONFLICT DO NOTHING");
		// Gives the last id the sequence has handed out. While is_called is false, last_value is
		// still the next value to be given, so one is subtracted: last_value 7 that has not yet
		// been called gives 6.
		Long before = CoreDB.longValue("SELECT CASE WHEN is_called THEN last_value ELSE last_value - 1 END FROM SyncRunThroughJobDetails_SEQ");
		Entity entity = Entity.getByName("sync_rule");
		JSONObject rule = new JSONObject().put("name", "Lst Sync").put("is_enabled", true)
			.put("source_module", new JSONObject().put("id", 992501L)).put("destination_module", new JSONObject().put("id", 992502L));
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("sync_rule", rule), entity, null), null, false, EntityOperation.ADD, false, 1L);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		try
		{
			assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
			// A sequence value drawn since 'before' shows that a SyncRunThroughJobDetails row was
			// made for the new rule.
			assertTrue("the listener queued a run-through", CoreDB.longValue("SELECT CASE WHEN is_called THEN last_value ELSE last_value - 1 END FROM SyncRunThroughJobDetails_SEQ") > before);
			// the job runs (its rule's source module has no records to list) and removes its tracking row
			waitFor(() -> CoreDB.longValue("SELECT COUNT(*) FROM SyncRunThroughJobDetails WHERE JOBID > ?", before) == 0
				&& CoreDB.longValue("SELECT COUNT(*) FROM JobQueue WHERE MODULE_NAME = 'DATA_SYNC_ONE_TIME_JOB'") == 0);
		}
		finally
		{
			// Deletes the rule and the module definitions; the categories stay and are reused by
			// the next run.
			CoreDB.update("DELETE FROM DataSync WHERE NAME = 'Lst Sync'");
			CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID IN (992501, 992502)");
		}
	}

	@Test
	public void aCustomScheduleRunsItsScriptAndReportsAMissingOne() throws Exception
	{
		// The script goes under the program root's integration/custom_scripts directory, where the
		// schedule with FILE_NAME lst_echo finds it, as the LstRuns result shows. mkdirs makes the
		// directory on a fresh root.
		File script = new File(SDDataManager.getInstance().getRootDir() + "integration/custom_scripts/lst_echo");
		script.getParentFile().mkdirs();
		Files.write(script.toPath(), "echo lst-ran".getBytes(StandardCharsets.UTF_8));
		// Clears earlier 'Schedule : Lst' log rows, so the count of two below comes from this run
		// only.
		CoreDB.update("DELETE FROM ErrorLog WHERE MODULE = 'Admin' AND MESSAGE LIKE 'Schedule : Lst%'");
		runSchedule("LstRuns", "lst_echo", null);
		runSchedule("LstMissing", "lst_no_such_script", null);
		// Waits until both schedules, the present script and the missing one, have logged.
		waitFor(() -> CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MODULE = 'Admin' AND MESSAGE LIKE 'Schedule : Lst%'") == 2);
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'Schedule : LstRuns executed, Result: lst-ran%'"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'Schedule : LstMissing executed, Result: lst_no_such_script Not available%'"));
		// the task of a schedule comes from conf/schedule_config.json, which names no task for other entities
		try
		{
			// Asking for the schedule properties of department must throw SDPAPIException; fail()
			// is reached only if the call returns.
			SchedulerUtil.getInstance().getScheduleProperties(parent("department"), bean(new JSONObject().put("schedule_name", "x")));
			fail();
		}
		catch (SDPAPIException expected)
		{
		}
	}

	/**
	 * A custom schedule of an active custom function runs it (the script-engine stand-in answers
	 * that it cannot), of an inactive one reports it disabled. Its update of the result stops at
	 * the API's licence check; behind the check the result is stored.
	 */
	@Test
	public void aCustomScheduleRunsItsCustomFunctionAndItsResultIsStoredBehindTheCheck() throws Exception
	{
		CoreDB.update("DELETE FROM ErrorLog WHERE MODULE = 'Admin' AND MESSAGE LIKE 'Schedule : LstFn%'");
		Long active = CoreDB.insert("INSERT INTO CustomFunction (NAME, API_NAME) VALUES ('Lst active', 'lst_active') RETURNING ID");
		// Only this second row is stored with IS_ACTIVE set to FALSE; its run must report the
		// function as disabled.
		Long inactive = CoreDB.insert("INSERT INTO CustomFunction (NAME, API_NAME, IS_ACTIVE) VALUES ('Lst inactive', 'lst_inactive', FALSE) RETURNING ID");
		Long runs = runSchedule("LstFnRuns", null, active);
		runSchedule("LstFnOff", null, inactive);
		waitFor(() -> CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MODULE = 'Admin' AND MESSAGE LIKE 'Schedule : LstFn%'") == 2);
		// The expected text carries the function's generated id: an id of 15 gives 'Custom
		// function 15 cannot run: ...'.
		String result = "Custom function " + active + " cannot run: no script engine in this program";
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Schedule : LstFnRuns executed, Result: " + result));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = 'Schedule : LstFnOff executed, Result: Custom scheduled function with name Lst inactive is disabled'"));
		// The scheduled run itself leaves RESULT empty; the API update below is what stores it.
		assertEquals(null, CoreDB.value("SELECT RESULT FROM Custom_Schedule WHERE CUSTOM_SCHEDULE_ID = ?", runs));
		Entity entity = Entity.getByName("custom_schedule");
		APIRequest update = APIRequest.getInstance(new InputData(new JSONObject().put("custom_schedule", new JSONObject().put("result", result)), entity, runs), null, false, EntityOperation.UPDATE, false, 1L);
		// The id is set on both the InputData and the request.
		update.entityId = runs;
		EntityLocator.getEntityHandler(entity).handleAPICall(update);
		assertTrue(update.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		assertEquals(result, CoreDB.value("SELECT RESULT FROM Custom_Schedule WHERE CUSTOM_SCHEDULE_ID = ?", runs));
	}

	/**
	 * A bean with no entity, holding just the given fields, as SchedulerUtil's calls take it.
	 */
	private static EntityBeanObject bean(JSONObject json)
	{
		return EntityBeanObject.getNewBeanObject(null, json);
	}

	/**
	 * An empty ADD request whose entity tells SchedulerUtil which schedule configuration to use.
	 */
	private static APIRequest parent(String entity) throws Exception
	{
		return APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName(entity), null), null, false, EntityOperation.ADD, false, 1L);
	}

	/**
	 * A custom schedule of a script (or, with a function, of a custom function), scheduled as
	 * SchedulerUtil schedules it, to run at once.
	 */
	private static Long runSchedule(String name, String file, Long function) throws Exception
	{
		// Drops any schedule and row of the same name first, so a rerun starts from a single
		// schedule.
		ResourcesUtil.getInstance().getTaskEngine().removeSchedule(name);
		CoreDB.update("DELETE FROM Custom_Schedule WHERE NAME = ?", name);
		// EXECUTION_TYPE is 'script' when no function id is passed, otherwise 'custom_function'.
		// FILE_NAME stays null for a function.
		Long id = CoreDB.insert("INSERT INTO Custom_Schedule (NAME, EXECUTION_TYPE, FILE_NAME, CUSTOM_FUNCTION_ID) VALUES (?, ?, ?, ?) RETURNING CUSTOM_SCHEDULE_ID",
			name, function == null ? "script" : "custom_function", file, function);
		// The first run is one second from now and the next is 3600 seconds later, so within the
		// test it runs once.
		ResourcesUtil.getInstance().getTaskEngine().addPeriodicSchedule(name, new java.sql.Timestamp(System.currentTimeMillis() + 1000), 3600, "Seconds");
		// Links the row to the Schedule row the task engine just made, found by the same name.
		CoreDB.update("INSERT INTO Custom_Schedule_Mapping (CUSTOM_SCHEDULE_ID, SCHEDULE_ID) SELECT ?, SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", id, name);
		HashMap prop = SchedulerUtil.getInstance().getScheduleProperties(parent("custom_schedule"), bean(new JSONObject().put("schedule_name", name)));
		// Schedule details with frequency 'hours' and a JSON null repeat_end, combined with the
		// properties read above.
		DataObject scheduled = SchedulerUtil.getInstance().addScheduleDetails(bean(new JSONObject().put("frequency", "hours").put("repeat_end", JSONObject.NULL)), prop);
		assertEquals("CustomScheduleTemplate", prop.get("workflowName"));
		assertTrue(scheduled != null);
		return id;
	}
}
