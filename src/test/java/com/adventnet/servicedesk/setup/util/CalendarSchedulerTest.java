/*
 * Checks CalendarScheduler in two cases. First, scheduling the distributed scan twice leaves a
 * single periodic schedule with the second interval, the export-import task and the given start
 * time. Second, a schedule naming an unknown workflow template is not created. Results are read
 * over a RelationalAPI connection by value, which returns the first column of the first row.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class CalendarSchedulerTest
{
	@Test
	public void distributedScanScheduleRunsExportImportTaskFromItsStart() throws Exception
	{
		SDTestServer.start();
		long now = System.currentTimeMillis();
		// Drops the milliseconds and adds one day, so the start lies ahead and compares equal to
		// the stored timestamp. For example, now = 1000000123 gives 1000000000 + 86400000 =
		// 1086400000.
		Timestamp start = new Timestamp(now - now % 1000 + 86400000L);
		Hashtable<String, Object> hash = new Hashtable<>();
		hash.put("schedule_name", "RemoteDataProcessorSchedule");
		hash.put("schedule_interval", Long.valueOf(72));
		hash.put("START_DATE", start);
		CalendarScheduler.handleDistributedScanScheduling(hash);
		// The second call reuses the same name with 48, and the query below expects only that
		// interval.
		hash.put("schedule_interval", Long.valueOf(48));
		CalendarScheduler.handleDistributedScanScheduling(hash);
		String instance = " FROM Schedule s JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID JOIN Task_Input ti ON ti.SCHEDULE_ID = s.SCHEDULE_ID"
			+ " JOIN TaskEngine_Task t ON t.TASK_ID = ti.TASK_ID WHERE s.SCHEDULE_NAME = 'RemoteDataProcessorSchedule'";
		// Interval, unit, task name, thread pool and admin status are joined into one string so
		// that one query checks them all.
		assertEquals("48 Hours ExportImportTask Asset 3", value("SELECT p.TIME_PERIOD || ' ' || p.UNIT_OF_TIME || ' ' || t.TASK_NAME || ' ' || ti.THREAD_POOL || ' ' || ti.ADMIN_STATUS" + instance));
		assertEquals(start, value("SELECT ti.SCHEDULE_TIME" + instance));
		// RETURNING 1 gives the DELETE a result set, so it can run through value, which uses
		// executeQuery.
		value("DELETE FROM Schedule WHERE SCHEDULE_NAME = 'RemoteDataProcessorSchedule' RETURNING 1");

		Properties prop = new Properties();
		prop.setProperty("scheduleName", "TestUnknownSchedule");
		prop.setProperty("workflowName", "NoSuchTemplate");
		prop.setProperty("scheduleType", "Hourly");
		prop.setProperty("startDate", String.valueOf(System.currentTimeMillis()));
		prop.setProperty("timePeriod", "24");
		// The empty result of addSchedule, together with the count below, shows that nothing was
		// created for the unknown template.
		assertTrue(new CalendarScheduler().addSchedule(prop).isEmpty());
		assertEquals(Long.valueOf(0), value("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = 'TestUnknownSchedule'"));
	}

	private static Object value(String sql) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery())
		{
			// The result of next is not checked, so a query with no rows fails on getObject
			// instead of returning null.
			rs.next();
			return rs.getObject(1);
		}
	}
}
