/*
 * Runs as a task-engine job in one pass over every migration configuration, in CONFIG_ID order.
 * For each configuration it collects the CI types and narrows the configured attribute names to
 * columns present in both the ci and resources tables. It then inserts one asset per unlinked CI,
 * plus an association row linking the two. The completion flag is written only after every
 * configuration finishes; any exception stops the pass, is logged, and is rethrown as
 * TaskExecutionException.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CMDB post-migration that CMDBPostMigrationServlet configures and queues: for each saved
 * configuration (CMDBMigrationConfig), every CI of the source CI type (and of the types below it
 * when the whole hierarchy is copied) that is linked to no asset becomes an asset of the target
 * product type, with the configured attributes (CMDBConfigAttributes) that both tables hold, and is
 * linked to it (Resources.CIID and EntityInstanceAssociation). When all are done, CMDB_POST_MIGRATION_SCHEDULE_COMPLETED
 * is set.
 */
public class CMDBPostMigrationSchedule implements Task
{
	private static final Logger LOGGER = Logger.getLogger(CMDBPostMigrationSchedule.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			for (Object[] config : CoreDB.rows("SELECT CONFIG_ID, SOURCE_CITYPE_ID, COPY_WHOLE_HIERARCHY, TARGET_PRODUCT_TYPE FROM CMDBMigrationConfig ORDER BY CONFIG_ID"))
			{
				Long sourceType = ((Number) config[1]).longValue();
				Long productType = ((Number) config[3]).longValue();
				List<Long> ciTypes = new ArrayList<>();
				ciTypes.add(sourceType);
				// COPY_WHOLE_HIERARCHY must come back as Boolean true; any other value, null
				// included, copies only the source type.
				if (Boolean.TRUE.equals(config[2]))
				{
					ciTypes.addAll(CustomModuleUtil.getChildModules(sourceType));
				}
				List<String> columns = new ArrayList<>();
				for (String field : CoreDB.<String>column("SELECT FIELD_NAME FROM CMDBConfigAttributes WHERE CONFIG_ID = ?", config[0]))
				{
					String column = field.toUpperCase();
					// A column is kept only if it consists of letters, digits and underscores, is
					// not listed yet, is not one of the four columns the insert always fills, and
					// exists in both ci and resources. For example, field "serial_no" becomes
					// SERIAL_NO and is kept when both tables have it. These checks matter because
					// the names are joined into the SQL text below rather than bound as
					// parameters.
					if (column.matches("[A-Z0-9_]+") && !columns.contains(column) && !Arrays.asList("RESOURCENAME", "ENTITY_ID", "SITEID", "CIID").contains(column) && CoreDB.longValue("SELECT COUNT(DISTINCT TABLE_NAME) FROM information_schema.columns WHERE TABLE_NAME IN ('ci', 'resources') AND UPPER(COLUMN_NAME) = ?", column) == 2)
					{
						columns.add(column);
					}
				}
				// For example, columns [SERIAL_NO, MODEL] give ", SERIAL_NO, MODEL", which is
				// added to both the insert list and the select list so the values line up. No
				// columns gives an empty string.
				String copied = columns.isEmpty() ? "" : ", " + String.join(", ", columns);
				// One placeholder per CI type. NOT EXISTS skips CIs that already have an
				// association, so running the task again creates no second asset for the same CI.
				for (Object[] ci : CoreDB.rows("SELECT CIID, ENTITY_ID FROM CI WHERE ENTITY_ID IN (" + CoreDB.marks(ciTypes.size()) + ") AND NOT EXISTS (SELECT 1 FROM EntityInstanceAssociation a WHERE a.INSTANCE_ID = CI.CIID AND a.ENTITY_ID = CI.ENTITY_ID) ORDER BY CIID", ciTypes.toArray()))
				{
					// The asset is copied from the CI row by INSERT ... SELECT, with CINAME as
					// RESOURCENAME and the target product type as ENTITY_ID; RETURNING hands back
					// the new RESOURCEID.
					Long assetId = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, SITEID, CIID" + copied + ") SELECT CINAME, ?, SITEID, CIID" + copied + " FROM CI WHERE CIID = ? RETURNING RESOURCEID", productType, ci[0]);
					// This association, keyed by the CI's own type and id, is the row the NOT
					// EXISTS check above looks for.
					CoreDB.update("INSERT INTO EntityInstanceAssociation (ENTITY_ID, INSTANCE_ID, ASSOCIATED_ENTITY_ID, ASSOCIATED_INSTANCE_ID) VALUES (?, ?, ?, ?)", ci[1], ci[0], productType, assetId);
				}
			}
			// Reached only when every configuration has run without an exception.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "true");
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "CMDB post-migration failed", ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Does nothing, so a running pass is not interrupted by it.
	 */
	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
