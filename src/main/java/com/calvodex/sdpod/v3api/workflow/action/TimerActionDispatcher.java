/*
 * A TimerExecutionDetail is set up fluently with a schedule row and the validate flag. fire then
 * reads the TimerAction row named by the schedule's TIMER_ID, evaluates its criteria against the
 * execution's bindings, and deletes the TimerSchedule row by SCHEDULE_ID when they do not match.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONObject;

/**
 * Timer actions of workflows. A timer started on a record is kept (its TimerSchedule row) only
 * while the record still matches the timer's criteria: validating it drops the schedule of a
 * record that no longer does.
 */
public class TimerActionDispatcher
{
	private TimerActionDispatcher()
	{
	}

	/** One scheduled timer of a record, and what to do with it. */
	public static class TimerExecutionDetail
	{
		private final String module;
		private Row scheduleRow;
		private boolean validateTimer;

		public TimerExecutionDetail(String module)
		{
			this.module = module;
		}

		public TimerExecutionDetail setScheduleDetails(Row scheduleRow)
		{
			this.scheduleRow = scheduleRow;
			return this;
		}

		/** Checks the record against the timer's criteria instead of starting the timer. */
		public TimerExecutionDetail setValidateTimerAsType()
		{
			validateTimer = true;
			return this;
		}

		public void fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception
		{
			// Without the validate flag or a schedule row, fire returns at once; it only
			// validates.
			if (!validateTimer || scheduleRow == null)
			{
				return;
			}
			DataObject timer = DataAccessUtil.getInstance().get("TimerAction", new Criteria(Column.getColumn("TimerAction", "TIMERID"), scheduleRow.getLong("TIMER_ID"), QueryConstants.EQUAL));
			// Null when no TimerAction row is found for the schedule's TIMER_ID.
			String criteria = timer != null && timer.containsTable("TimerAction") ? timer.getFirstRow("TimerAction").getString("CRITERIA") : null;
			// Non-empty criteria are parsed with RuleParser and evaluated on the bindings; missing
			// or empty criteria count as a match whenever the TimerAction row exists, and a
			// missing timer row also gets the schedule deleted.
			boolean matches = criteria != null && !criteria.isEmpty() ? RuleParser.getRule(new JSONObject(criteria)).eval(workFlowExecutionIO.bindings) : timer != null && timer.containsTable("TimerAction");
			if (!matches)
			{
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleRow.getLong("SCHEDULE_ID"), QueryConstants.EQUAL));
			}
		}
	}
}
