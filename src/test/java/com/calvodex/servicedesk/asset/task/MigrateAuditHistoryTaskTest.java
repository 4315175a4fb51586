/*
 * Seeds one asset with a linked CI and a CI history entry, runs the audit-history migration task
 * by name through the task engine and checks the results in the database. The AssetMigration row
 * ties resource, CI and helpdesk together; the status setting starts at Created so a Completed
 * read afterwards comes from this run. The task removes the CIID column of Resources, so the
 * finally block adds it back and evicts the cached table metadata for other tests sharing the
 * database and process.
 */
package com.calvodex.servicedesk.asset.task;

import static com.adventnet.taskengine.TaskEngineTest.runByName;
import static com.adventnet.taskengine.TaskEngineTest.sql;
import static com.adventnet.taskengine.TaskEngineTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.taskengine.TaskEngineTest;

import org.junit.BeforeClass;
import org.junit.Test;

/** The audit-history migration, run by its task name: an asset's CI history becomes asset history. */
public class MigrateAuditHistoryTaskTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		TaskEngineTest.startProgram();
	}

	@Test
	public void ciHistoryMovesIntoAssetHistoryAndTheRunCompletes() throws Exception
	{
		// The smallest IT helpdesk id; value returns it as a string, parsed wherever a number is
		// needed.
		String helpdesk = value("SELECT MIN(ID) FROM HelpDeskDetails WHERE TYPE = 'IT'");
		Long resource = Long.valueOf(value("INSERT INTO Resources (RESOURCENAME) VALUES ('migrated pc') RETURNING RESOURCEID"));
		Long ci = Long.valueOf(value("INSERT INTO CI (CINAME, HELPDESKID) VALUES ('migrated pc', ?) RETURNING CIID", Long.valueOf(helpdesk)));
		Long history = Long.valueOf(value("INSERT INTO CIHistory (CIID, OPERATIONTIME, EDITMODE) VALUES (?, 1600000000000, 'sdp.history.manual') RETURNING HISTORYID", ci));
		// One detail row for the CI addition; its ADDITIONALINFO becomes the asset-name value
		// checked below.
		sql("INSERT INTO CIHistoryDetails (HISTORYID, TABLENAME, ATTRIBUTE, OPERATION, ADDITIONALINFO) VALUES (?, 'CI', 'added', 1, 'migrated pc')", history);
		sql("INSERT INTO AssetMigration (RESOURCEID, CIID, HELPDESKID) VALUES (?, ?, ?)", resource, ci, Long.valueOf(helpdesk));
		// Upserted so the row holds Created whether or not an earlier run left one.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ASSET', 'AuditHistoryMigrationTaskStatus', 'Created')"
			+ " ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE");
		try
		{
			runByName("MigrateAuditHistoryTask", null);
			assertEquals("Completed", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ASSET' AND PARAMETER = 'AuditHistoryMigrationTaskStatus'"));
			// PostgreSQL renders a boolean read as text as t.
			assertEquals("t", value("SELECT IS_CIHISTORY_MIGRATED FROM AssetMigration WHERE RESOURCEID = ?", resource));
			// Joins the history to its diff and concatenates operation, column and value, so one
			// string checks all three.
			assertEquals("add Asset Name migrated pc", value("SELECT h.OPERATION || ' ' || d.COLUMNNAME || ' ' || d.CURRENT_VALUE FROM AssetHistory h"
				+ " JOIN AssetHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.RESOURCEID = ?", resource));
			// The CI's history is kept for the CMDB, and the asset no longer needs its CI link.
			assertEquals("add", value("SELECT OPERATION FROM CMDBModuleHistory WHERE CIID = ?", ci));
			// information_schema stores unquoted names in lower case, hence resources and ciid;
			// null means the column is gone.
			assertNull(value("SELECT 1 FROM information_schema.columns WHERE table_name = 'resources' AND column_name = 'ciid'"));
		}
		finally
		{
			// IF NOT EXISTS keeps this from failing when the column is still present.
			sql("ALTER TABLE Resources ADD COLUMN IF NOT EXISTS CIID BIGINT");
			// Evicting the cached entry makes the next use of Resources read the table's
			// description again.
			MetaDataUtil.removeFromCache("Resources");
		}
	}
}
