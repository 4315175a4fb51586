/*
 * Reads the auto-assign settings on each run and asks ComputerMetricAPIUtil for the computers not
 * scanned within the configured number of days. It then either deletes them through
 * AssetUtil.deleteAssets, or moves each one that is not yet disposed to the Disposed state through
 * AssetUtil.handleState. It logs the ids it handled, and any failure after the settings check is
 * wrapped in TaskExecutionException.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.ComputerMetricAPIUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Scheduled task AutoAssignTemplate, put on AutoAssignSchedule by the scan settings when
 * "auto-assign to state" is turned on (AESettingsAction): the computers with no successful scan
 * for the setting's NUMBER_OF_DAYS are moved to the Disposed state, or deleted when
 * IS_DELETE_ENABLED is true (settings of category AutoAssign).
 */
public class AutoAssignTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AutoAssignTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
		// The switch is compared with "true" exactly, so a missing setting (default "false") or
		// any other text ends the run without work.
		if (!"true".equals(settings.getGlobalConfigValue("AUTO_ASSIGN_TO_STATE", "AutoAssign", "false")))
		{
			return;
		}
		// The day count stays text as stored, defaulting to 30, and goes unchanged into the metric
		// query, the history comment and the log.
		String days = settings.getGlobalConfigValue("NUMBER_OF_DAYS", "AutoAssign", "30");
		try
		{
			List<Long> unscanned = ComputerMetricAPIUtil.getInstance().getResourceIds("asset_computer", new JSONObject().put("name", AssetConstant.COMPUTER_UNSCANNED).put("days", days));
			// With nothing unscanned, the run returns before reading the delete setting or
			// logging.
			if (unscanned.isEmpty())
			{
				return;
			}
			if ("true".equals(settings.getGlobalConfigValue("IS_DELETE_ENABLED", "AutoAssign", "false")))
			{
				AssetUtil.getInstance().deleteAssets(unscanned);
			}
			else
			{
				Long disposed = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
				// computers already disposed stay as they are
				unscanned.removeAll(CoreDB.<Long>column("SELECT RESOURCEID FROM Resources WHERE RESOURCESTATEID = ?", disposed));
				// Each move runs with no acting user, keeps the current owner, and records a
				// comment naming the day count, for example "Not scanned for 30 days".
				for (Long resourceId : unscanned)
				{
					AssetUtil.getInstance().handleState(resourceId, disposed, null, false, "Not scanned for " + days + " days");
				}
			}
			// In the dispose branch, the logged list no longer holds the computers that were
			// already disposed.
			LOGGER.log(Level.INFO, "Computers not scanned for {0} days moved: {1}", new Object[] {days, unscanned});
		}
		catch (Exception e)
		{
			throw new TaskExecutionException("Auto-assign of unscanned computers failed", e);
		}
	}

	@Override
	public void stopTask()
	{
		// a run is one short pass
	}
}
