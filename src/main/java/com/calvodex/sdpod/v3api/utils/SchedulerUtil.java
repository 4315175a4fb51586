/*
 * Turns a scheduler sub-entity from API JSON into task-engine schedule rows, and turns those rows
 * back into the JSON returned to API callers. On the write side, addScheduleHandler builds the
 * schedule name, loads the task from the configured task name, picks one create*Schedule method by
 * frequency and merges the new rows into the caller's DataObject before recording admin audit
 * history. addScheduleDetails and getScheduleProperties give the task engine the schedule name,
 * task name and completion-handler input. On the read side, transformEntityJSON calls the
 * construct* methods in a fixed order to add repeat_every, timezone, next and previous run times,
 * status and repeat_end to the bean, and on request adds calendar events and a list of future
 * runs. Every method logs through a static logger that only getInstance sets up.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerUtil {

    /**
     * Set only inside getInstance, on its first call. Every instance method logs through it, so
     * getInstance must have run at least once before any method here is called.
     */
    private static Logger logger;
    private static SchedulerUtil util = null;


    /**
     * Frequency values as the API sends them. The switch in addScheduleHandler and the equals
     * checks use them case-sensitively, while the periodic paths also accept "Hours" and "Minutes"
     * in any case through equalsIgnoreCase.
     */
    public static final String MINUTES = "minutes";
    public static final String HOURS = "hours";
    public static final String ONCE = "once";
    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final String MONTHLY = "monthly";
    public static final String YEARLY = "yearly";
   

    /**
     * Lazily creates the single shared instance and sets the logger at the same time. Later calls
     * return that same object without touching the logger again.
     */
    public static SchedulerUtil getInstance() throws Exception {
        if (util == null) {
            util = new SchedulerUtil();
            logger = Logger.getLogger(SchedulerUtil.class.getName());
        }
        return util;
    }

    /**
     * Write-side entry point for a scheduler sub-request. First it writes the derived name into
     * the Schedule row of dObj. On an update of a repeating schedule it clears the repeat-end
     * columns that no longer apply. It then adds a Scheduled_Task row to a fresh advancedDO, and
     * the chosen frequency method adds its own rows to advancedDO and merges all of it into dObj.
     * History is recorded only when a frequency key is present, even if that frequency matches no
     * case.
     */
    public void addScheduleHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        EntityBeanObject entityObject = apiRequest.inputData.getCurrentBeanObject();
        logger.log(Level.FINE, "addScheduleHandler - incoming dObj::{0}", new Object[]{dObj});

        Object scheduleID = dObj.getRow("Schedule").get("SCHEDULE_ID");
        String scheduleName = "";
        if (inputJSON.has("scheduler")) {
            // Name is schedule_name, then the parent id, then the helpdesk from the thread-local,
            // joined with underscores. For example, "nightly" under parent 42 gives "nightly_42_"
            // followed by the helpdesk value. checkAndGetScheduleName and verifyScheduleName build
            // the same string, so all three must stay in step.
            scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name") + "_" + apiRequest.navigationInfo.getParentId() + "_" + MDHThreadLocal.getHelpdesk();
            // Boolean.parseBoolean is true only for "true" in any case. So any other
            // is_portal_specific value, "false" or "no" alike, drops the helpdesk suffix and gives
            // "nightly_42". A missing key keeps the suffix.
            if (inputJSON.getJSONObject("scheduler").has("is_portal_specific") && !Boolean.parseBoolean(inputJSON.getJSONObject("scheduler").getString("is_portal_specific"))) {
                scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name") + "_" + apiRequest.navigationInfo.getParentId();
            }
            logger.log(Level.FINE, "Schedule name is {0}" , scheduleName);
            dObj.set("Schedule", "SCHEDULE_NAME", scheduleName);
        }

        logger.log(Level.FINE, "addScheduleHandler - scheduleID::{0}", new Object[]{scheduleID});
        logger.log(Level.FINE, "addScheduleHandler - scheduleName::{0}", new Object[]{scheduleName});
        logger.log(Level.FINE, "addScheduleHandler - apiRequest.operation::{0}", new Object[]{apiRequest.operation});

        // The request must be a SubApiRequest. Its parent request supplies both the UPDATE check
        // and the parent entity whose task name is looked up.
        APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();

        logger.log(Level.FINE, "addScheduleHandler - parentRequest.operation::{0}", new Object[]{parentRequest.operation});
        logger.log(Level.FINE, "addScheduleHandler - inputJSON::{0}", new Object[]{inputJSON});

        JSONObject schedulerJSON = null;
        if (inputJSON.has("scheduler")) {
            schedulerJSON = inputJSON.getJSONObject("scheduler");
            logger.log(Level.FINE, "addScheduleHandler - schedulerJSON::{0}", new Object[]{schedulerJSON});

            if (parentRequest.operation == EntityOperation.UPDATE) {
                logger.log(Level.FINE, "addScheduleHandler - scheduler update.");
               
                // One-time schedules keep no repeat-end data, so only repeating schedules that are
                // being updated have their ScheduleDetails columns reset to match the repeat_end
                // key now sent.
                if (!"once".equalsIgnoreCase(schedulerJSON.get("frequency").toString())) {
                    checkScheduleRepeatEnd(schedulerJSON, dObj);

                }
            }
           
           // Collects the rows created for this schedule. createAdvancedScheduleDetails and then
           // one frequency method add to it. The Scheduled_Task row reaches dObj only through the
           // merge that each frequency method does at its end.
           DataObject advancedDO = DataAccessUtil.getInstance().constructDataObject();
           createAdvancedScheduleDetails(scheduleID, schedulerJSON, dObj, advancedDO, parentRequest);
           logger.log(Level.FINE, "addScheduleHandler - dObj1::{0}", new Object[]{dObj});


            if (schedulerJSON.has("frequency")) {
                String frequency = (String) schedulerJSON.get("frequency");
                // Switching on a String is case-sensitive, so "Daily" falls to the default branch
                // and only a SEVERE line is logged. The cast on the line above also requires the
                // frequency value to be a JSON string.
                switch (frequency) {
                    case HOURS:
                    case MINUTES:
                        logger.log(Level.FINE, "addScheduleHandler - create PERIODIC Schedule.");
                        createPeriodicSchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case ONCE:
                        logger.log(Level.FINE, "addScheduleHandler - createOneTimeSchedule.");
                       
                        createOneTimeSchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case DAILY:
                        logger.log(Level.FINE, "addScheduleHandler - createDailyFrequencySchedule.");
                        
                        createDailyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case WEEKLY:
                        logger.log(Level.FINE, "addScheduleHandler - createWeeklyFrequencySchedule.");
                        
                        createWeeklyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case MONTHLY:
                        logger.log(Level.FINE, "addScheduleHandler - createMonthlyFrequencySchedule.");
                        
                        createMonthlyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case YEARLY:
                        logger.log(Level.FINE, "addScheduleHandler - createYearlyFrequencySchedule.");
                        
                        createYearlyFrequencySchedule(scheduleID, schedulerJSON,dObj,advancedDO);
                        break;
                    default:
                        logger.log(Level.SEVERE, "addScheduleHandler - Frequency given is wrong.");
                        break;
                }
                logger.log(Level.FINE,"Adding scheduler API history");
                // Passes the scheduler sub-request itself. Inside addHistory its parent request
                // supplies the module name and the parent id used as the audit entity id.
                addHistory(apiRequest, entityObject);
                logger.log(Level.FINE,"Added scheduler API history");
            } else {
                logger.log(Level.WARNING, "addScheduleHandler - throw frequency of schedule not available.");
            }
            logger.log(Level.FINE, "addScheduleHandler - dObj2::{0}", new Object[]{dObj});
        }
        logger.log(Level.INFO, "addScheduleHandler - ends");
    }

    /**
     * Deletes every row keyed by this schedule ID from Calendar, Scheduled_Task and Task_Input,
     * and only then the Schedule row, so the rows that refer to the ID go before the row that owns
     * it.
     */
    private void deleteExistingCalendarSchedules(Object scheduleID) throws Exception {
        logger.log(Level.INFO, "deleteExistingCalendarSchedules - starts");
        logger.log(Level.FINE, "deleteExistingCalendarSchedules - scheduleID:: {0}", scheduleID);
        Criteria crit1 = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(crit1);
        logger.log(Level.INFO, "deleteExistingCalendarSchedules - ends");
    }

    /**
     * Resolves the name through getScheduleIDByName, which throws SDPAPIException 4001 if the
     * lookup fails, and then deletes the calendar, task and schedule rows for that ID.
     */
    public void deleteExistingScheduleEntries(String scheduleName) throws Exception {
        logger.log(Level.INFO, "deleteExistingScheduleEntries - starts");
        logger.log(Level.FINE, "deleteExistingScheduleEntries - scheduleName::", new Object[]{scheduleName});

        Long scheduleID = getScheduleIDByName(scheduleName);
        deleteExistingCalendarSchedules(scheduleID);

        logger.log(Level.INFO, "deleteExistingScheduleEntries - ends");
    }

    /**
     * Deletes through the scheduler API's DELETE operation instead of by direct row deletes. The
     * ID must be a Long because it is cast into a one-element Long array. The result JSON is only
     * logged.
     */
    private void deleteExistingScheduleEntriesUsingApi(Object scheduleID) throws Exception {
        logger.log(Level.INFO, "deleteExistingScheduleEntriesUsingApi - starts");
        logger.log(Level.FINE, "deleteExistingScheduleEntriesUsingApi - scheduleID::", new Object[]{scheduleID});
        APIRequest apiRequest = null;
        Long scheduleArray[] = {(Long) scheduleID};
        JSONObject status = new JSONObject();
        apiRequest = SDPAPIUtil.invokeAPICall("scheduler", scheduleArray, EntityOperation.DELETE);
        status = apiRequest.er.getResultJSON(EntityOperation.DELETE);
        logger.log(Level.FINE, "deleteExistingScheduleEntriesUsingApi - status:: {0}", status);
        logger.log(Level.INFO, "deleteExistingScheduleEntriesUsingApi - ends");
    }

    /**
     * Keeps ScheduleDetails in line with the end type chosen. after_occurrences clears ENDSON. on
     * clears AFTEROCCURRENCES and resets REPETITIONSCOMPLETED to 0. never clears all three.
     * repeat_end must be present, because getJSONObject throws if it is absent.
     */
    private void checkScheduleRepeatEnd(JSONObject schedulerJSON, DataObject dObj) throws Exception {
        JSONObject repeat_end = schedulerJSON.getJSONObject("repeat_end");
        if (repeat_end.has("after_occurrences")) {
            Row modifRow = dObj.getRow("ScheduleDetails");
            modifRow.set("ENDSON", null);
            dObj.updateRow(modifRow);
        } else if (repeat_end.has("on")) {
            Row modifRow = dObj.getRow("ScheduleDetails");
            modifRow.set("AFTEROCCURRENCES", null);
            modifRow.set("REPETITIONSCOMPLETED", 0);
            dObj.updateRow(modifRow);
        } else if (repeat_end.has("never")) {
            Row modifRow = dObj.getRow("ScheduleDetails");
            modifRow.set("AFTEROCCURRENCES",null);
            modifRow.set("REPETITIONSCOMPLETED",0);
            modifRow.set("ENDSON",null);
            dObj.updateRow(modifRow);
        }
        logger.log(Level.FINE, "checkScheduleRepeatEnd - dObj::{0}", new Object[]{dObj});
    }

    /**
     * Looks up the task-engine task configured for the parent entity in schedule_config.json
     * (verifyAndGetTaskEngineTaskName throws 4012 or 4001 if that fails) and links it to this
     * schedule through a new Scheduled_Task row. schedulerJSON and parentDO are accepted but not
     * read here.
     */
    private void createAdvancedScheduleDetails(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO, APIRequest parentRequest) throws Exception {
        logger.log(Level.INFO, "createAdvancedScheduleDetails - starts");
        String parentEntity = parentRequest.entity.getName();
        logger.log(Level.FINE,"parententity in createAdvancedScheduleDetails() --> {0}",parentEntity);
        String taskName = verifyAndGetTaskEngineTaskName(parentEntity);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sql.addSelectColumn(Column.getColumn("TaskEngine_Task","*"));
            sql.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),taskName,QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Row scheduledTaskRow = new Row("Scheduled_Task");
        // Columns are set by position. Position 1 gets the schedule ID and position 2 gets the
        // first column of the matched TaskEngine_Task row, so a change to either table's column
        // order changes what is stored.
        scheduledTaskRow.set(1, scheduleID);
        scheduledTaskRow.set(2, dObj.getFirstValue("TaskEngine_Task",1));
        advancedDO.addRow(scheduledTaskRow);
        
        
    }

    /**
     * Builds the Periodic row used for "minutes" and "hours" schedules. No Calendar row is written
     * on this path, and the read side in transformEntityJSON later takes repeat_every from the
     * Periodic table.
     */
    private void createPeriodicSchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {
        int repeat_every = 0;
        String frequency = (String) schedulerJSON.get("frequency");
        if (schedulerJSON.has("repeat_every")) {
            repeat_every = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        
        // start_time.value is cast directly, so the JSON must hold it as a Long. An Integer-valued
        // start time would fail the cast.
        Long start_time_value = (Long) start_time.get("value");

        // Formats in the JVM default time zone, so START_DATE and END_DATE hold local wall-clock
        // text. A value of 0 would come out as the epoch shown in that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf.format(new Date(start_time_value));
        
        
        JSONObject repeatEnd = schedulerJSON.getJSONObject("repeat_end");
        
        logger.log(Level.INFO, "createPeriodicSchedule - frequency:{0}, start_time:{1}, start_time_value:{2}", new Object[]{frequency, start_time, start_time_value});

        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", scheduleID);
        periodicRow.set("START_DATE", startDateStr);
        // END_DATE is written only when repeat_end.on and its value are both non-null.
        // after_occurrences and never leave it unset here.
        if (!repeatEnd.isNull("on") && !repeatEnd.getJSONObject("on").isNull("value")) {
            Long endson = Long.valueOf(repeatEnd.getJSONObject("on").get("value").toString());
            String endDateStr = sdf.format(new Date(endson));
            periodicRow.set("END_DATE", endDateStr);
        }
        // Missing or zero repeat_every gets a default: 1 for hours and 5 for minutes. For example,
        // frequency "minutes" with no repeat_every gives TIME_PERIOD 5 and UNIT_OF_TIME "Minutes".
        if(repeat_every==0){
            if("Hours".equalsIgnoreCase(frequency)){
                repeat_every=1;
            }else if("Minutes".equalsIgnoreCase(frequency)){
                repeat_every=5;
            }
        }
        periodicRow.set("TIME_PERIOD", repeat_every);
        // Defaults to "Hours" and is switched to "Minutes" only for that frequency. The switch in
        // addScheduleHandler routes only these two values here.
        periodicRow.set("UNIT_OF_TIME", "Hours");
        if ("Minutes".equalsIgnoreCase(frequency)) {
            periodicRow.set("UNIT_OF_TIME", "Minutes");
        }

        advancedDO.addRow(periodicRow);

        logger.log(Level.FINE, "createPeriodicSchedule - periodicRow:{0}", new Object[]{periodicRow});
        // Adds the Scheduled_Task and Periodic rows gathered in advancedDO to the caller's
        // DataObject, which is what makes them part of the same write.
        parentDO.merge(advancedDO);
    }

    /**
     * One-time schedule: a Calendar row with schedule type "NONE", whose start date and execution
     * time are taken from start_time. Only a single run is configured, so no repeat_end is read.
     */
    private void createOneTimeSchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {

        String frequency = (String) schedulerJSON.get("frequency");
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        
        
        Long start_time_value = (Long) start_time.get("value");
        
        logger.log(Level.INFO, "createOneTimeSchedule - frequency:{0}, start_time:{1}, start_time_value:{2}", new Object[]{frequency, start_time, start_time_value});

        // Calendar.getInstance uses the JVM default zone, so the day, month and time fields come
        // from that zone. Calendar.MONTH is zero-based, so January is passed as 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setScheduleType("NONE");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        logger.log(Level.FINE, "createOneTimeSchedule - calendar.get(Calendar.DAY_OF_MONTH):{0}, calendar.get(Calendar.MONTH):{1}, calendar.get(Calendar.YEAR):{2}", new Object[]{calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)});
        logger.log(Level.FINE, "createOneTimeSchedule - calendar.get(Calendar.HOUR_OF_DAY):{0}, calendar.get(Calendar.MINUTE):{1}, calendar.get(Calendar.SECOND):{2}", new Object[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)});
        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        advancedDO.addRow(calendarRow);
        logger.log(Level.FINE, "createOneTimeSchedule - calendarRow:{0}", new Object[]{calendarRow});
        
        parentDO.merge(advancedDO);
        
    }

    /**
     * Daily schedule. The Calendar row carries a skip frequency, a start date and an execution
     * time. The optional "daily" object is only logged.
     */
    private void createDailyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {
        String frequency = (String) schedulerJSON.get("frequency");
        int repeat_every = 0;
        if (schedulerJSON.has("repeat_every")) {
            // The API's "every N days" is stored as N-1 skipped periods. repeat_every 1 stores 0,
            // meaning every day, and 3 stores 2. A missing repeat_every also stores 0. The read
            // side adds 1 back.
            repeat_every = Integer.parseInt(schedulerJSON.get("repeat_every").toString()) - 1;
        }
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        
        Long start_time_value = (Long) start_time.get("value");
        JSONObject dailyJson = null;
        if (schedulerJSON.has("daily")) {
            dailyJson = schedulerJSON.getJSONObject("daily");
        }
        logger.log(Level.INFO, "configureDailyFrequencySchedule - frequency:{0}, start_time:{1}, start_time_value:{2}, dailyJson:{3}", new Object[]{frequency, start_time, start_time_value, dailyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("DAILY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
    }

    /**
     * Weekly schedule. It works like the daily one, and also copies the selected weekdays into the
     * Calendar row. A "weekly" object is required, because getJSONObject throws if it is missing.
     */
    private void createWeeklyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {
        String frequency = (String) schedulerJSON.get("frequency");
        int repeat_every = 0;
        if (schedulerJSON.has("repeat_every")) {
            repeat_every = Integer.parseInt(schedulerJSON.get("repeat_every").toString()) - 1;
        }
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        Long start_time_value = (Long) start_time.get("value");
        JSONObject weeklyJson = schedulerJSON.getJSONObject("weekly");
        logger.log(Level.INFO, "createWeeklyFrequencySchedule - frequency:{0}, start_time:{1}, start_time_value:{2}, weeklyJson:{3}", new Object[]{frequency, start_time, start_time_value, weeklyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("WEEKLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        // optInt turns a non-numeric entry into 0 instead of failing. The weekday numbers are
        // passed through unchanged, and appendCalendarEvents later shifts them down by one for its
        // rec string.
        if (weeklyJson.has("days_of_week")) {

            JSONArray weeklyDaysJson = weeklyJson.getJSONArray("days_of_week");
            int weeklyDaysArray[] = new int[weeklyDaysJson.length()];
            for (int i = 0; i < weeklyDaysJson.length(); i++) {
                weeklyDaysArray[i] = weeklyDaysJson.optInt(i);
            }
            calRowConf.setDaysOfWeek(weeklyDaysArray);
        }
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
    }

    /**
     * Monthly schedule, set either by days of the month or by a single week-of-month and weekday
     * pair. The start date keeps only month and year, because the day comes from the chosen dates
     * or weeks.
     */
    private void createMonthlyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {
        String frequency = (String) schedulerJSON.get("frequency");
        int repeat_every = 0;
        if (schedulerJSON.has("repeat_every")) {
            repeat_every = Integer.parseInt(schedulerJSON.get("repeat_every").toString()) - 1;
        }
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        Long start_time_value = (Long) start_time.get("value");
        JSONObject monthlyJson = schedulerJSON.getJSONObject("monthly");
        logger.log(Level.INFO, "createMonthlyFrequencySchedule - frequency:{0}, repeat_every:{1}, start_time:{2}, start_time_value:{3}, monthlyJson:{4}", new Object[]{frequency, repeat_every, start_time, start_time_value, monthlyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("MONTHLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        calRowConf.setStartDateForMonthlySchedule(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        if (monthlyJson.has("days_of_month")) {

            JSONArray monthlyDaysJson = monthlyJson.getJSONArray("days_of_month");
            // -1 is the API's marker for the last day of the month. The loop only notes whether it
            // appears at least once.
            int toCheckValue = -1;
            boolean isLastDayPresent = false;
            int monthlyDaysArray[] = new int[monthlyDaysJson.length()];
            for (int i = 0; i < monthlyDaysJson.length(); i++) {
                monthlyDaysArray[i] = monthlyDaysJson.optInt(i);
                if (!isLastDayPresent && monthlyDaysArray[i] == toCheckValue) {
                    isLastDayPresent = true;
                }
            }
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray:{0}", new Object[]{Arrays.toString(monthlyDaysArray)});
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray.length:{0}", new Object[]{monthlyDaysArray.length});
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - isLastDayPresent:{0}", new Object[]{isLastDayPresent});

            // When -1 comes with other days, the marker is dropped and only the explicit days are
            // kept. For example, [5, -1, 20] becomes [5, 20]. remove(Object) removes only the
            // first -1, so a second -1 would stay in the array.
            if (isLastDayPresent && monthlyDaysArray.length > 1) {
                List<Integer> tempAL = new ArrayList<>();

                for (int index = 0; index < monthlyDaysArray.length; index++) {
                    tempAL.add(monthlyDaysArray[index]);
                }
                tempAL.remove(new Integer(-1));
                monthlyDaysArray = new int[tempAL.size()];
                for (int i = 0; i < tempAL.size(); i++) {
                    monthlyDaysArray[i] = (int) tempAL.get(i);
                }

                logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray1:{0}", new Object[]{Arrays.toString(monthlyDaysArray)});

            } else if (isLastDayPresent && monthlyDaysArray.length == 1) {

                // A lone -1 is stored as date 1 counted in reverse order, that is, the first day
                // from the end. constructMonthlySchedule negates it back to -1 on read.
                monthlyDaysArray[0] = 1;
                calRowConf.useDatesInReverseOrder();
                logger.log(Level.FINE, "createMonthlyFrequencySchedule - useDatesInReverseOrder");

            }
            calRowConf.setDates(monthlyDaysArray);

        } else if (monthlyJson.has("weeks_of_month")) {

            // Only the first entry of weeks_of_month is used, and any further entries are ignored.
            // When days_of_month is present, this branch is not reached at all.
            JSONArray monthlyWeeksJsonArray = monthlyJson.getJSONArray("weeks_of_month");
            JSONObject objectInArray = monthlyWeeksJsonArray.getJSONObject(0);
            int week_of_month = objectInArray.getInt("week_of_month");
            int day_of_week = objectInArray.getInt("day_of_week");
            calRowConf.setWeeksOfMonth(new int[]{week_of_month});
            calRowConf.setDaysOfWeek(new int[]{day_of_week});

        }
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
    }

    /**
     * Yearly schedule. Months come from months_of_year, and days come from either days_of_month or
     * a single week-of-month and weekday pair. The start date is set from the year alone.
     */
    private void createYearlyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception {
        String frequency = (String) schedulerJSON.get("frequency");
        int repeat_every = 0;
        if (schedulerJSON.has("repeat_every")) {
            repeat_every = Integer.parseInt(schedulerJSON.get("repeat_every").toString()) - 1;
        }
        JSONObject start_time = schedulerJSON.getJSONObject("start_time");
        Long start_time_value = (Long) start_time.get("value");
        JSONObject yearlyJson = schedulerJSON.getJSONObject("yearly");
        logger.log(Level.INFO, "createYearlyFrequencySchedule - frequency:{0}, repeat_every:{1}, start_time:{2}, start_time_value:{3}, yearlyJson:{4}", new Object[]{frequency, repeat_every, start_time, start_time_value, yearlyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("YEARLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        calRowConf.setStartDateForYearlySchedule(calendar.get(Calendar.YEAR));
        if (yearlyJson.has("months_of_year")) {

            JSONArray monthsJson = yearlyJson.getJSONArray("months_of_year");
            int monthsArray[] = new int[monthsJson.length()];
            for (int i = 0; i < monthsJson.length(); i++) {
                monthsArray[i] = monthsJson.optInt(i);
            }
            calRowConf.setMonths(monthsArray);

        }
        if (yearlyJson.has("days_of_month")) {

            JSONArray daysofmonthJson = yearlyJson.getJSONArray("days_of_month");
            int daysArray[] = new int[daysofmonthJson.length()];
            for (int i = 0; i < daysofmonthJson.length(); i++) {
                daysArray[i] = daysofmonthJson.optInt(i);
            }
            // Only the exact array [-1] is treated as last day, and it is stored as 1 with reverse
            // order. -1 mixed with other days is passed to setDates unchanged, unlike the monthly
            // path.
            if (daysArray.length == 1 && daysArray[0] == -1) {

                daysArray[0] = 1;
                calRowConf.setDates(daysArray);
                calRowConf.useDatesInReverseOrder();

            } else {
                calRowConf.setDates(daysArray);
            }

        } else if (yearlyJson.has("weeks_of_month")) {

            // As on the monthly path, only the first week_of_month and day_of_week pair is kept.
            JSONArray monthlyWeeksJsonArray = yearlyJson.getJSONArray("weeks_of_month");
            JSONObject objectInArray = monthlyWeeksJsonArray.getJSONObject(0);
            int week_of_month = objectInArray.getInt("week_of_month");
            int day_of_week = objectInArray.getInt("day_of_week");
            calRowConf.setWeeksOfMonth(new int[]{week_of_month});
            calRowConf.setDaysOfWeek(new int[]{day_of_week});
        }
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);

    }
    
    
/**
 * Read-side entry point. It enriches the stored scheduler bean in place for the API response.
 * Periodic schedules get repeat_every from Periodic, and calendar schedules get their frequency
 * details and timezone from Calendar. All schedules get next and previous run times and status,
 * and a repeat_end with neither end becomes never. Request flags can also add calendar events and
 * a future run list.
 */
public void transformEntityJSON(EntityBeanObject schedulerJSON, APIRequest apiRequest) throws Exception {
	
	logger.log(Level.INFO, "transformEntityJSON - starts");
    logger.log(Level.FINE, "transformEntityJSON - schedulerJSON:{0}", schedulerJSON);
     
    Long schedule_id = schedulerJSON.optLong("id");
    schedulerJSON.optJSONObject("repeat_end");
    boolean rec_type = false;
    boolean future_list = false;
    Long startTime = null;
    Long endTime = null;
    
    // Order matters. constructScheduleProperties must run before constructScheduleRepeatEnd,
    // because it reads repeat_end while it is still in its stored form. It must also run before
    // the future_list branch, which relies on the next_schedule_time it writes.
    if (schedulerJSON.optString("frequency").equalsIgnoreCase("Minutes") || schedulerJSON.optString("frequency").equalsIgnoreCase("Hours")) {
        constructPeriodicScheduleDetails(schedulerJSON, schedule_id);
    } else if (schedulerJSON.optString("frequency").equals("once")){
        // One-time schedules have no repeat end, so the key is removed from the response before
        // the property and repeat-end steps look at it.
        schedulerJSON.remove("repeat_end");
    }
    constructAdvancedScheduleDetails(schedulerJSON, schedule_id);
    logger.log(Level.FINE, "including next schedule time as a part of response");
    constructScheduleProperties(schedulerJSON, schedule_id);
    constructScheduleRepeatEnd(schedulerJSON, schedule_id);
   

	
	// Both options are opt-in through the request body. rec_type true adds an "events" array, and
	// a future_list object with a valid span adds a "future_list" object.
	JSONObject inputJSON = apiRequest.inputData.getInputJSON();
	if (inputJSON != null) {
		
		if (inputJSON.has("rec_type")) {
			rec_type = inputJSON.optBoolean("rec_type");
		}
		if (rec_type) {
			appendCalendarEvents(schedulerJSON);
		}
		if (inputJSON.has("future_list")) {
			JSONObject futureList = inputJSON.optJSONObject("future_list");
			if (futureList.has("span_start_time")) {
				startTime = inputJSON.optJSONObject("future_list").optLong("span_start_time");
			}
			if (futureList.has("span_end_time")) {
				endTime = inputJSON.optJSONObject("future_list").optLong("span_end_time");
			}
			// A future list is built only when both span bounds are given and start is before end.
			// For example, start 1000 and end 500 produce no list.
			if (startTime != null && endTime != null && startTime < endTime) {
				future_list = true;
			}
		}

	}
	
	if (future_list) {
		// A one-time schedule has at most one future run. Its list is that run under key "1", and
		// only when next_schedule_time holds a real time rather than "-".
		if(schedulerJSON.optString("frequency").equals("once")) {
			if(schedulerJSON.has("next_schedule_time") && (!schedulerJSON.getString("next_schedule_time").equals("-"))) {

				// next_schedule_time was written in the user's date format by
				// constructScheduleProperties, so it is parsed back with that format and rewritten
				// as "yyyy-MM-dd HH:mm" to match the repeating-schedule list.
				String userDateFormat = ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId());
				SimpleDateFormat originalFormat = new SimpleDateFormat(userDateFormat);
				SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = originalFormat.parse(String.valueOf(schedulerJSON.get("next_schedule_time")));
				String formattedDate = targetFormat.format(date);
				
				
				JSONObject futureListForOnce = new JSONObject();
				futureListForOnce.put("1", formattedDate);
				schedulerJSON.put("future_list", futureListForOnce);
				
				
			}
		}else {
			// Repeating schedules compute their runs inside the span from the Calendar row. This
			// needs repeat_end in the bean, because getFutureSchedules reads it with
			// getJSONObject.
			getFutureSchedules(schedulerJSON,schedule_id,startTime,endTime);

		}
	}
	
}

/**
 * Adds the Calendar row's time zone as display name followed by the ID in brackets. For example, a
 * zone with ID "UTC" gives "Coordinated Universal Time(UTC)". schedule_id is not used.
 */
private void constructTimezone(EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception{
    logger.log(Level.FINE, "including timezone as a part of response");
    TimeZone timezone = calRowConf.getTimeZone();
    String timezoneString = timezone.getDisplayName()+"("+timezone.getID()+")";
    logger.log(Level.FINE, "timezone: {0}", timezoneString);
    entityJSON.put("timezone", timezoneString);
}

/**
 * A stored repeat_end with neither after_occurrences nor on set, whether absent or JSON null, is
 * rewritten as {"never": true}. That is the form the write side's checkScheduleRepeatEnd and the
 * "#no" rec suffix expect.
 */
private void constructScheduleRepeatEnd(EntityBeanObject entityJSON, Long schedule_id) throws Exception{
    if (!entityJSON.isNull("repeat_end")) {
            JSONObject repeatEnd = entityJSON.getJSONObject("repeat_end");
            Integer afteroccurrences = null;

            if ((repeatEnd.isNull("after_occurrences") && repeatEnd.isNull("on"))) {
                logger.log(Level.FINE, "constructScheduleRepeatEnd : is 'never'");
                repeatEnd.remove("after_occurrences");
                repeatEnd.remove("on");
                repeatEnd.put("never", true);
            }
    }
}

/**
 * Reads TIME_PERIOD for the schedule's Periodic row and returns it as repeat_every as it is
 * stored, with no minus-one shift, since createPeriodicSchedule stores it as given. The cast
 * assumes the column comes back as a Long.
 */
private void constructPeriodicScheduleDetails(EntityBeanObject entityJSON, Long schedule_id) throws Exception{
    SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));
    sql.addSelectColumn(Column.getColumn("Periodic", "*"));
    sql.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL));
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    Row periodicRow = dObj.getRow("Periodic");
    logger.log(Level.FINE, "constructPeriodicScheduleDetails - entityJSON::{0}", new Object[]{entityJSON});
  
    Long skipFreq = (Long) dObj.getFirstValue("Periodic", "TIME_PERIOD");

    entityJSON.put("repeat_every", skipFreq);
}

/**
 * Only calendar-based schedules have a Calendar row, so minutes and hours frequencies are skipped.
 * The schedule type stored in the row, not the bean's frequency, decides which construct method
 * fills in the details.
 */
private void constructAdvancedScheduleDetails(EntityBeanObject entityJSON, Long schedule_id) throws Exception {
   if ((entityJSON.optString("frequency").equalsIgnoreCase("Minutes") || entityJSON.optString("frequency").equalsIgnoreCase("Hours"))) {
       
   } else {
   
   SelectQuery sql = new SelectQueryImpl(Table.getTable("Calendar"));
            sql.addSelectColumn(Column.getColumn("Calendar","*"));
            sql.setCriteria(new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),schedule_id,QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            
   Row calRow = dObj.getRow("Calendar");
   CalendarRowConfig calRowConf = new CalendarRowConfig(calRow);
            logger.log(Level.FINE, "constructAdvancedScheduleDetails - calRowConf.getScheduleType()::{0}", new Object[]{calRowConf.getScheduleType()});

// append timezone to the schedule API response
    constructTimezone(entityJSON, schedule_id, calRowConf);

    // A "NONE" type, meaning a one-time schedule, matches no branch, so only the timezone is added
    // for it.
    if (calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.DAILY) {

        constructDailySchedule(entityJSON, schedule_id, calRowConf);
    }else if (calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.WEEKLY) {

        constructWeeklySchedule(entityJSON, schedule_id, calRowConf);
    }else if (calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.MONTHLY) {

        constructMonthlySchedule(entityJSON, schedule_id, calRowConf);
    }else if (calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.YEARLY) {

        constructYearlySchedule(entityJSON, schedule_id, calRowConf);
    }
    
   }
}

/**
 * Daily read-back adds the skip frequency plus 1 as repeat_every. For example, a stored skip of 2
 * returns repeat_every 3. The other getter calls and the current-time calendar only feed the log.
 */
private void constructDailySchedule(EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

    int skipFreq = calRowConf.getSkipFrequency();

    calRowConf.getFirstDayOfWeekValue();
   
    calRowConf.getStartDate();
    calRowConf.getExecutionTime();

    Calendar calendar = Calendar.getInstance();
    logger.log(Level.FINE, "constructOneTimeSchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}", new Object[]{calendar.getTimeInMillis(), calendar.toString()});

    entityJSON.put("repeat_every", skipFreq + 1);

  
}

/**
 * Weekly read-back returns repeat_every as skip plus 1 and copies the stored weekdays into
 * weekly.days_of_week unchanged.
 */
private void constructWeeklySchedule(EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

    int skipFreq = calRowConf.getSkipFrequency();
    calRowConf.getFirstDayOfWeekValue();
   
    calRowConf.getStartDate();
    calRowConf.getExecutionTime();

    Calendar calendar = Calendar.getInstance();
    logger.log(Level.FINE, "constructWeeklySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}", new Object[]{calendar.getTimeInMillis(), calendar.toString()});

    entityJSON.put("repeat_every", skipFreq + 1);
    JSONObject weeklyJSON = new JSONObject();
    JSONArray innerArray = new JSONArray();
    int daysArray[] = calRowConf.getDaysOfWeek();
    for (int i = 0; i < daysArray.length; i++) {
        innerArray.put(daysArray[i]);
    }

    weeklyJSON.put("days_of_week", innerArray);

    entityJSON.put("weekly", weeklyJSON);

  
}

/**
 * Monthly read-back returns repeat_every as skip plus 1, and then either days_of_month or a single
 * weeks_of_month entry, depending on whether any dates are stored.
 */
private void constructMonthlySchedule(EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

    int skipFreq = calRowConf.getSkipFrequency();
    calRowConf.getFirstDayOfWeekValue();
   
    calRowConf.getStartDate();
    calRowConf.getExecutionTime();

    Calendar calendar = Calendar.getInstance();
    logger.log(Level.FINE, "constructMonthlySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}", new Object[]{calendar.getTimeInMillis(), calendar.toString()});

    entityJSON.put("repeat_every", skipFreq + 1);

    JSONObject monthlyJSON = new JSONObject();

    int daysArray[] = calRowConf.getDates();
    boolean isDatesInReverseOrder = calRowConf.isDatesInReverseOrder();

    if (daysArray != null && daysArray.length > 0) {

        JSONArray days_of_month_Array = new JSONArray();
        for (int i = 0; i < daysArray.length; i++) {
            int dayValue;
            if (isDatesInReverseOrder) {
                // Reverse-order dates are returned negated, so the lone stored 1 written for last
                // day comes back as -1, as the client sent it. The stored array is also
                // overwritten with the negated values.
                daysArray[i] = dayValue = (daysArray[i] * -1);
            } else {
                dayValue = daysArray[i];
            }
            days_of_month_Array.put(dayValue);
        }

        monthlyJSON.put("days_of_month", days_of_month_Array);

    } else {

        // With no dates stored, the week pair is assumed to exist. Only index 0 of each array is
        // read, matching the single pair that createMonthlyFrequencySchedule stores.
        int week_of_month_Array[] = calRowConf.getWeeksOfMonth();
        int day_of_week_Array[] = calRowConf.getDaysOfWeek();

        JSONObject innerJSON = new JSONObject();
        innerJSON.put("week_of_month", week_of_month_Array[0]);
        innerJSON.put("day_of_week", day_of_week_Array[0]);
        JSONArray innerArray = new JSONArray();
        innerArray.put(innerJSON);

        monthlyJSON.put("weeks_of_month", innerArray);

    }
    entityJSON.put("monthly", monthlyJSON);

  
}

/**
 * Yearly read-back returns repeat_every as skip plus 1, months_of_year as stored, and either
 * days_of_month or the single weeks_of_month entry.
 */
private void constructYearlySchedule(EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

    int skipFreq = calRowConf.getSkipFrequency();

    calRowConf.getFirstDayOfWeekValue();
    
    calRowConf.getStartDate();
    calRowConf.getExecutionTime();

    Calendar calendar = Calendar.getInstance();
    logger.log(Level.FINE, "constructYearlySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}", new Object[]{calendar.getTimeInMillis(), calendar.toString()});

    entityJSON.put("repeat_every", skipFreq + 1);

    JSONObject yearlyJSON = new JSONObject();
    JSONArray months_of_year_JSONArray = new JSONArray();
    int[] months_of_year_Array = calRowConf.getMonths();
    for (int i = 0; i < months_of_year_Array.length; i++) {
        months_of_year_JSONArray.put(months_of_year_Array[i]);
    }

    yearlyJSON.put("months_of_year", months_of_year_JSONArray);

    int daysArray[] = calRowConf.getDates();
    if (daysArray != null && daysArray.length > 0) {

        JSONArray days_of_month_JSONArray = new JSONArray();
        // Only a single reverse-order date is shown as -1. Several dates are returned as stored,
        // which matches the write side, where only [-1] turns on reverse order.
        if (daysArray.length == 1) {
            boolean useDateInReverse = calRowConf.isDatesInReverseOrder();
            if (useDateInReverse) {
                days_of_month_JSONArray.put(-1);
            } else {
                days_of_month_JSONArray.put(daysArray[0]);
            }
        } else {
            for (int i = 0; i < daysArray.length; i++) {
                days_of_month_JSONArray.put(daysArray[i]);
            }
        }

        yearlyJSON.put("days_of_month", days_of_month_JSONArray);

    } else {

        int week_of_month_Array[] = calRowConf.getWeeksOfMonth();
        int day_of_week_Array[] = calRowConf.getDaysOfWeek();

        JSONObject innerJSON = new JSONObject();
        innerJSON.put("week_of_month", week_of_month_Array[0]);
        innerJSON.put("day_of_week", day_of_week_Array[0]);
        JSONArray innerArray = new JSONArray();
        innerArray.put(innerJSON);

        yearlyJSON.put("weeks_of_month", innerArray);
    }
    entityJSON.put("yearly", yearlyJSON);

  
}

/**
 * Returns the first SCHEDULE_ID matching the exact name. Any failure in the query or the cast
 * becomes SDPAPIException 4001, so callers cannot tell a lookup error from an invalid name.
 */
public Long getScheduleIDByName(String scheduleName) throws Exception {
		
	logger.log(Level.INFO,"getScheduleIDByName - starts");
	logger.log(Level.FINE,"getScheduleIDByName - scheduleName:{0}",scheduleName);
	
	Long scheduleID = null;
        
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Schedule"));
            sql.addSelectColumn(Column.getColumn("Schedule","*"));
            sql.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            
            scheduleID = (Long) dObj.getFirstValue("Schedule", "SCHEDULE_ID");
            logger.log(Level.FINE,"getScheduleIDByName - scheduleID::{0}",new Object[]{scheduleID});
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred while getting schedule name",ex);
            throw new SDPAPIException("common.scheduler.schedulename.invalid",4001);
        }
        return scheduleID;
	

}


/**
 * Builds the same full schedule name as addScheduleHandler. It returns an empty string when there
 * is no navigation info or no scheduler object in the input.
 */
public String checkAndGetScheduleName(APIRequest apiRequest) throws Exception{
    logger.log(Level.INFO,"checkAndGetScheduleName() starts");
    String scheduleName = "";
    if(apiRequest.navigationInfo!=null){
      logger.log(Level.FINE, "inside checkAndGetScheduleName()");
      JSONObject inputJSON = apiRequest.inputData.getInputJSON();
      logger.log(Level.FINE, "input json value --> {0}", inputJSON.toString());
      if(inputJSON.has("scheduler")){
            scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name") + "_" + apiRequest.navigationInfo.getParentId() + "_" + MDHThreadLocal.getHelpdesk();
            if (inputJSON.getJSONObject("scheduler").has("is_portal_specific") && !Boolean.parseBoolean(inputJSON.getJSONObject("scheduler").getString("is_portal_specific"))) {
                scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name") + "_" + apiRequest.navigationInfo.getParentId();
            }
            logger.log(Level.FINE, "Schedule name is {0}" , scheduleName);            	
      }
    }
    return scheduleName;
}


/**
 * Registers the task with the task engine under the given name and returns the resulting
 * DataObject. Every exception is logged and swallowed, so null means scheduling failed. prop must
 * carry workflowName and scheduleName, and may carry an Integer transactionTimeout, as
 * getScheduleProperties builds it.
 */
public DataObject addScheduleDetails(EntityBeanObject inputJSON,HashMap prop) throws Exception {
	logger.log(Level.INFO,"SchedulerUtil - addScheduleDetails called");
        logger.log(Level.FINE, "The props in addSchedule are {0}",prop);
	DataObject schDo = null;
        try {
            String taskName = (String) prop.get("workflowName");
            logger.log(Level.FINE, "addScheduleDetails taskName :: {0}",taskName);
            String scheduleName = (String) prop.get("scheduleName");
            logger.log(Level.FINE, "addScheduleDetails : scheduleName - {0}", scheduleName);
            DataObject taskInputDO = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);
            
            // A completion-handler input is attached when the schedule has a positive
            // after_occurrences or a positive repeat_end.on value. For example, after_occurrences
            // 0 with no on value adds nothing.
            if (!inputJSON.isNull("repeat_end")) {
                    JSONObject repeatEnd = inputJSON.getJSONObject("repeat_end");
                    Integer afteroccurrences = null;
                    if(!repeatEnd.isNull("after_occurrences")){
                        afteroccurrences = Integer.parseInt(String.valueOf(repeatEnd.get("after_occurrences")));
                    }
                    logger.log(Level.FINE, "addScheduleDetails : afteroccurrences - {0}", afteroccurrences);
                    Long endson = null;
                    if ((!repeatEnd.isNull("on")) &&(!repeatEnd.getJSONObject("on").isNull("value"))) {
                        endson = Long.valueOf(repeatEnd.getJSONObject("on").get("value").toString());
                    }
                    
                    logger.log(Level.FINE, "addScheduleDetails : endson - {0}", endson);
                    if (((afteroccurrences!=null)&&(afteroccurrences>0)) || ((endson !=null)&&(endson>0l))) {
                            logger.log(Level.FINE, "addScheduleDetails : afteroccurrences > 0 (or) endson > 0.");
                            
                            Row defaultTaskRow = new Row("Default_Task_Input");
                            // Copies position 1 of the new Task_Input row into the
                            // Default_Task_Input row so the two rows are linked. The completion
                            // handler is passed by class name as the task.completion.handler
                            // variable.
                            defaultTaskRow.set(1, taskInputRow.get(1));
                            defaultTaskRow.set("VARIABLE_NAME", "task.completion.handler");
                            defaultTaskRow.set("VARIABLE_VALUE", "com.calvodex.servicedesk.utils.SchedulerCompletionHandler");
                            taskInputDO.addRow(defaultTaskRow);
                    }
            }
            // A one-time schedule with no repeat_end also gets the completion handler, since it
            // ends after its single run.
            if( ONCE.equalsIgnoreCase(inputJSON.get("frequency").toString()) && inputJSON.isNull("repeat_end")){
                 Row defaultTaskRow = new Row("Default_Task_Input");
                    defaultTaskRow.set(1, taskInputRow.get(1));
                    defaultTaskRow.set("VARIABLE_NAME", "task.completion.handler");
                    defaultTaskRow.set("VARIABLE_VALUE", "com.calvodex.servicedesk.utils.SchedulerCompletionHandler");
                    taskInputDO.addRow(defaultTaskRow);
            }
                                        
            Scheduler sch = ResourcesUtil.getInstance().getTaskEngine();
            String threadPoolName = null;
            // -1 is used when no timeout is supplied. A non-Integer value in the map would fail
            // the cast and be swallowed by the catch below, giving a null result.
            int transactionTimeOut=-1;
            if(prop.containsKey("transactionTimeout") && prop.get("transactionTimeout") != null){
            	transactionTimeOut =(Integer) prop.get("transactionTimeout");
            }
            // Known task names are sent to a named thread pool, and any other name uses the
            // scheduleTask overload without a pool argument. Several templates share the same
            // pool.
            if ("ScheduledReportTemplate".equals(taskName)) {
                threadPoolName = "Reports";
            } else if ("ScheduledBackupTemplate".equals(taskName)) {
                threadPoolName = "AssetNotification";
            } else if ("ScheduledTaskReminderTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
            }else if ("ScheduledReminderTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
            }else if ("AITrainingTemplate".equals(taskName) ||"AIAccuracyTemplate".equals(taskName)||"AIUpdateTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
            }else if ("ScheduleWorkstation".equals(taskName)) {
                threadPoolName = "Asset";
            } else if ("ScheduledRequestTemplate".equals(taskName)) {
                threadPoolName = "CommonActivities";
            }
            else if ("CustomScheduleTemplate".equals(taskName)) {
                threadPoolName = "Asset";
            }

            logger.log(Level.FINE, "addScheduleDetails scheduleName: {0}",scheduleName);
            logger.log(Level.FINE, "addScheduleDetails taskName: {0}",taskName);
            logger.log(Level.FINE, "addScheduleDetails taskInputDO: {0}",taskInputDO);
            if (threadPoolName != null) {
                schDo = sch.scheduleTask(scheduleName, taskName, taskInputDO, 2, 100, transactionTimeOut, threadPoolName);

            } else {
                schDo = sch.scheduleTask(scheduleName, taskName, taskInputDO, 2, 100, transactionTimeOut);
            }
            
            logger.log(Level.INFO, "addScheduleDetails Schedule added");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
        }
        return schDo;
}


/**
 * Only pmtask and request_maintenance parents need extra linking. For those, a bridge
 * implementation is loaded by class name at run time and attaches the parent to the result rows.
 * Other parents are left unchanged.
 */
public void addParentRelatedEntries(EntityEvent event, DataObject resultDO) throws Exception {
		
		logger.log(Level.INFO,"addParentRelatedEntries : starts");	
		APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
		String parentName = parentRequest.entity.getName();
		logger.log(Level.FINE,"addParentRelatedEntries : parentName - {0}",parentName);
		Long parentID = event.request.navigationInfo.getParentId();
		logger.log(Level.FINE,"addParentRelatedEntries : parentID - {0}",parentID);
		
		if("pmtask".equalsIgnoreCase(parentName) || "request_maintenance".equalsIgnoreCase(parentName)) {
			
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.attachSReqAndTaskInput(parentID, resultDO);
		}
		
	logger.log(Level.INFO,"addParentRelatedEntries : ends");
	
	}



/**
 * Maps a parent entity name to a task-engine task name through conf/schedule_config.json, one
 * level above the user directory. The file is read on every call. A missing file, entity entry or
 * taskName field throws SDPAPIException 4012, and an unknown task throws 4001 from verifyTaskName.
 */
public String verifyAndGetTaskEngineTaskName(String parentEntity) throws Exception {

	logger.log(Level.INFO,"VerifyAndGetTaskEngineTaskName : starts");
	String parentName = parentEntity;
	logger.log(Level.FINE,"VerifyAndGetTaskEngineTaskName : parentName - {0}",parentName);
	String taskName = "";
	
	String configLocation = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "conf" + File.separator + "schedule_config.json";
    if (new File(configLocation).exists()) {
        // The file must be one JSON object keyed by entity name, each entry with a "taskName"
        // string. For example, {"pmtask": {"taskName": "X"}} gives "X" for pmtask.
        String jsonString = new String(Files.readAllBytes(Paths.get(configLocation)));
        logger.log(Level.FINE,"schedule_config.json file as string {0}" ,jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        if(jsonObject.has(parentName)){
            if (jsonObject.getJSONObject(parentName).has("taskName")) {
                taskName = jsonObject.getJSONObject(parentName).getString("taskName");
                logger.log(Level.FINE, "task name retrived from file - {0}",taskName);
                verifyTaskName(taskName);
            } else {
                logger.log(Level.SEVERE,"taskName field is not present in schedule_config.json file");
                throw new SDPAPIException("common.scheduler.taskname.error",4012);
            }
        } else {
            logger.log(Level.SEVERE,"parent entity is not present in schedule_config.json file");
            throw new SDPAPIException("common.scheduler.entity.error",4012);
            
        }
    } else {
        logger.log(Level.SEVERE,"schedule_config.json file is not present");
        throw new SDPAPIException("common.scheduler.configuration.file.error",4012);
    }
	
	logger.log(Level.INFO,"VerifyAndGetTaskEngineTaskName : ends");
	return taskName;
}


/**
 * Builds the map that addScheduleDetails reads. workflowName is the configured task name,
 * scheduleName is the raw schedule_name from the bean, and transactionTimeout is added only if the
 * input has transaction_timeout.
 */
public HashMap getScheduleProperties(APIRequest parentRequest,EntityBeanObject inputJSON)throws Exception{
	
        logger.log(Level.INFO,"getScheduleProperties : starts");
        HashMap prop = null;
        Integer transactionTimeout = null;
        String scheduleName = inputJSON.getString("schedule_name");
        
        String parentEntity = parentRequest.entity.getName();
        logger.log(Level.FINE,"parent entity in getScheduleProperties --> {0}",parentEntity);
        String taskName = verifyAndGetTaskEngineTaskName(parentEntity);
        if(inputJSON.has("transaction_timeout")){
            transactionTimeout = inputJSON.getInt("transaction_timeout");
        }
           
	prop = new HashMap();
	prop.put("workflowName", taskName);
	prop.put("scheduleName", scheduleName);
	if(transactionTimeout!=null){
	    prop.put("transactionTimeout",transactionTimeout);
	}
	
	logger.log(Level.FINE,"getScheduleProperties : prop - {0}",prop);
	
    
	return prop;
}

/**
 * Succeeds only when the task engine returns an ID for the name. Both a null ID and any lookup
 * error end up in the catch, which rethrows them as SDPAPIException 4001.
 */
public void verifyTaskName(String taskName) throws Exception{
    logger.log(Level.FINE, " inside verifyTaskName()");
    try {
        Long taskID = PersistenceUtil.getIDByNameForTask(taskName);
        if (taskID == null || taskID.toString().isEmpty()) {
            logger.log(Level.SEVERE,"Invalid taskName");
            throw new SDPAPIException("common.scheduler.taskname.invalid",4001);
        }
        logger.log(Level.INFO,"Valid taskName");
        logger.log(Level.FINE,"task id for the task name {0} is {1}" , new String[]{taskName, taskID.toString()});
    } catch (Exception e) {
        logger.log(Level.SEVERE,"Invalid taskName",e);
        throw new SDPAPIException("common.scheduler.taskname.invalid",4001);
    }

}

/**
 * Returns true when the full derived name is free. Missing scheduler or schedule_name returns
 * false. A found schedule ID returns false, and a null ID or any lookup exception, including 4001
 * from getScheduleIDByName, returns true.
 */
public boolean verifyScheduleName(APIRequest apiRequest) throws Exception {
    logger.log(Level.FINE,"verifyScheduleName() starts");
    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
    JSONObject schedulerJSON = null;
    String scheduleName = "";
    if (inputJSON.has("scheduler")) {
        schedulerJSON = inputJSON.getJSONObject("scheduler");
        if (schedulerJSON.has("schedule_name")) {
            scheduleName = schedulerJSON.get("schedule_name").toString() + "_" + apiRequest.navigationInfo.getParentId() + "_"+ MDHThreadLocal.getHelpdesk();
            if (schedulerJSON.has("is_portal_specific") && !Boolean.parseBoolean(schedulerJSON.getString("is_portal_specific"))) {
                scheduleName = schedulerJSON.get("schedule_name").toString()+"_"+apiRequest.navigationInfo.getParentId();
            }
            logger.log(Level.FINE, "Schedule name is {0}" , scheduleName);
        }else {
                logger.log(Level.SEVERE,"schedule_name field is not present in input data");
                return false;
            }
    }else {
            logger.log(Level.SEVERE,"scheduler field is not present in input data");
            return false;
        }
    try {
        Long scheduleId = getScheduleIDByName(scheduleName);
            if (scheduleId == null || scheduleId.toString().isEmpty()) {
                return true;
            } else {
                logger.log(Level.SEVERE, "Invalid ScheduleName");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"valid ScheduleName");
            return true;
        }
}

    /**
     * Writes admin audit history for the schedule change. If an "add" entry already exists for
     * this parent id and module, it records an edit with field diffs against the stored JSON and
     * then overwrites that JSON. Otherwise it records an add with the full JSON. The thread-local
     * flag is always removed in finally.
     */
    private void addHistory(APIRequest parentRequest, EntityBeanObject inputBeanObject) throws Exception {
      
        try {
            // Set before any audit write and removed in finally, so the flag covers only the audit
            // writes made inside this method, even when they throw.
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            HashMap<String,Object> paramMap = new HashMap<String,Object>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            
            String parentName = parentRequest.entity.getName();
            logger.log(Level.FINE,"addParentRelatedEntries : parentName - {0}",parentName);
            APIRequest subParentRequest = ((APIRequest.SubApiRequest) parentRequest).getParentRequest();
            String subParentName = subParentRequest.entity.getName();
            logger.log(Level.INFO, "addParentRelatedEntries : subParentName - {0}", subParentName);
            Long parentID = parentRequest.navigationInfo.getParentId();
            logger.log(Level.FINE, "addParentRelatedEntries : parentID - {0}", parentID);
            // The audit entry is keyed by the parent record's id. The grandparent entity name is
            // the module, and this request's entity name is the comment.
            paramMap.put("entityId", parentID);
            paramMap.put("module", subParentName);
            paramMap.put("comment", parentName);
            // The first history row found that was written as an "add" for this entity id and
            // module decides edit versus add. Later edits only update its stored JSON.
            Criteria criteria1 = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), parentID, QueryConstants.EQUAL);
            Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "add", QueryConstants.EQUAL));
            Criteria criteria3 = criteria2.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), subParentName, QueryConstants.EQUAL));      
            DataObject historyDO = ResourcesUtil.getInstance().get("AdminAuditHistory", criteria3);
            // If an add row exists but no stored JSON is found, nothing is recorded and the JSON
            // is not updated.
            if (historyDO != null && !historyDO.isEmpty()) {
                logger.log(Level.FINE, "inside edit for scheduler history");
                paramMap.put("operation", "edit");
                Row rowHistory = historyDO.getFirstRow("AdminAuditHistory");
                Long historyID = (Long) rowHistory.get("HISTORYID");
                Criteria criteriaForHistoryJSON = new Criteria(Column.getColumn("AdminAuditHistoryJson", "HISTORYID"), historyID, QueryConstants.EQUAL);
                DataObject historyJSONDO = ResourcesUtil.getInstance().get("AdminAuditHistoryJson", criteriaForHistoryJSON);

                
                if (historyJSONDO != null && !historyJSONDO.isEmpty()) {
                    Row rowHistoryJSON = historyJSONDO.getFirstRow("AdminAuditHistoryJson");
                    String jsonString = (String) rowHistoryJSON.get("JSONVALUE");
                    JSONObject historyJSON = new JSONObject(jsonString);

                    // Each field produces a diff only when both sides have it and the values
                    // differ. Nested objects are compared by their toString form, so a change in
                    // key order alone also produces a diff.
                    if (historyJSON.has("frequency") && inputBeanObject.has("frequency") && !(historyJSON.getString("frequency").equals(inputBeanObject.getString("frequency")))) {
                        fieldDiffArrayList.add(new FieldDiff("frequency", historyJSON.getString("frequency"), inputBeanObject.getString("frequency")));
                    }
                    if (historyJSON.has("schedule_name") && inputBeanObject.has("schedule_name") && !(historyJSON.getString("schedule_name").equals(inputBeanObject.getString("schedule_name")))) {
                        fieldDiffArrayList.add(new FieldDiff("schedule_name",historyJSON.getString("schedule_name"), inputBeanObject.getString("schedule_name")));
                    }
                    if (historyJSON.has("start_time") && inputBeanObject.has("start_time") && !(historyJSON.getJSONObject("start_time").toString().equals(inputBeanObject.getJSONObject("start_time").toString()))) {
                        fieldDiffArrayList.add(new FieldDiff("start_time",historyJSON.getJSONObject("start_time").toString(), inputBeanObject.getJSONObject("start_time").toString()));
                    }
                    // Repeat-end diffs follow the frequency. If both old and new are repeating,
                    // the values are compared. A change from once to repeating records null to the
                    // new value, and a change from repeating to once records the old value to
                    // null. getString requires a frequency on both sides.
                    if(!ONCE.equals(inputBeanObject.getString("frequency"))){
                        if(!ONCE.equals(historyJSON.getString("frequency"))){
                            if (historyJSON.has("repeat_end") && inputBeanObject.has("repeat_end") && !(historyJSON.getJSONObject("repeat_end").toString().equals(inputBeanObject.getJSONObject("repeat_end").toString()))) {
                                fieldDiffArrayList.add(new FieldDiff("repeat_end",historyJSON.getJSONObject("repeat_end").toString(), inputBeanObject.getJSONObject("repeat_end").toString()));
                            }
                        }else if(inputBeanObject.has("repeat_end")){
                            fieldDiffArrayList.add(new FieldDiff("repeat_end",null, inputBeanObject.getJSONObject("repeat_end").toString()));
                        }
                    }else if(historyJSON.has("repeat_end")){
                        fieldDiffArrayList.add(new FieldDiff("repeat_end",historyJSON.getJSONObject("repeat_end").toString(), null));
                    }
                    if (inputBeanObject.has("weekly")) {
                        if (historyJSON.has("weekly")) {
                            if (!(historyJSON.getJSONObject("weekly").toString().equals(inputBeanObject.getJSONObject("weekly").toString())))
                                fieldDiffArrayList.add(new FieldDiff("weekly",historyJSON.getJSONObject("weekly").toString(), inputBeanObject.getJSONObject("weekly").toString()));
                        } else {
                            fieldDiffArrayList.add(new FieldDiff("weekly",null, inputBeanObject.getJSONObject("weekly").toString()));
                        }
                    }
                    if (inputBeanObject.has("monthly")) {
                        if (historyJSON.has("monthly")) {
                            if (!(historyJSON.getJSONObject("monthly").toString().equals(inputBeanObject.getJSONObject("monthly").toString())))
                                fieldDiffArrayList.add(new FieldDiff("monthly",historyJSON.getJSONObject("monthly").toString(), inputBeanObject.getJSONObject("monthly").toString()));
                        } else {
                            fieldDiffArrayList.add(new FieldDiff("monthly",null, inputBeanObject.getJSONObject("monthly").toString()));
                        }
                    }
                    if (inputBeanObject.has("yearly")) {
                        if (historyJSON.has("yearly")) {
                            if (!(historyJSON.getJSONObject("yearly").toString().equals(inputBeanObject.getJSONObject("yearly").toString())))
                                fieldDiffArrayList.add(new FieldDiff("yearly",historyJSON.getJSONObject("yearly").toString(), inputBeanObject.getJSONObject("yearly").toString()));
                        } else {
                            fieldDiffArrayList.add(new FieldDiff("yearly",null, inputBeanObject.getJSONObject("yearly").toString()));
                        }
                    }
                    if (inputBeanObject.has("repeat_every")) {
                        if (historyJSON.has("repeat_every")) {
                            if (!(historyJSON.getString("repeat_every").equals(inputBeanObject.getString("repeat_every"))))
                                fieldDiffArrayList.add(new FieldDiff("repeat_every",historyJSON.getString("repeat_every"), inputBeanObject.getString("repeat_every")));
                        } else {
                            fieldDiffArrayList.add(new FieldDiff("repeat_every",null, inputBeanObject.getString("repeat_every")));
                        }
                    }
                    // A missing old value is treated as "false", so a first-time
                    // is_portal_specific of "false" produces no diff, while "true" records false
                    // to true.
                    if (inputBeanObject.has("is_portal_specific")) {
                        if (historyJSON.has("is_portal_specific")) {
                            if (!(historyJSON.getString("is_portal_specific").equals(inputBeanObject.getString("is_portal_specific"))))
                                fieldDiffArrayList.add(new FieldDiff("is_portal_specific",historyJSON.getString("is_portal_specific"), inputBeanObject.getString("is_portal_specific")));
                        } else if(!"false".equals(inputBeanObject.getString("is_portal_specific"))){
                            fieldDiffArrayList.add(new FieldDiff("is_portal_specific","false", inputBeanObject.getString("is_portal_specific")));
                        }
                    }
        
                    ((APIRequest.SubApiRequest)parentRequest).getParentRequest().setTransientValue("schedulerFieldDiff", fieldDiffArrayList);   

                    // The diff list is also stored on the top-level request as schedulerFieldDiff
                    // before the audit entry is written. The stored JSON is then replaced by the
                    // current input, so the next edit is compared against this one.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AdminAuditHistoryJson");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("AdminAuditHistoryJson", "HISTORYID"), historyID, QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("JSONVALUE",inputBeanObject.toString());
                    ResourcesUtil.getInstance().update(updateQuery);
                }
            } else {
                logger.log(Level.FINE, "inside add for scheduler history");
                // captureFullJsonValue and currentValue tell the audit helper to keep the whole
                // input. That stored JSON is what later edits are compared against.
                paramMap.put("operation", "add");

                paramMap.put("captureFullJsonValue",true);
                paramMap.put("currentValue",inputBeanObject);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, inputBeanObject,paramMap);
 
            }
        } catch(Exception ex) {
            throw ex;
        }finally{
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        } 
   }
    
    
    /**
     * Turns the diff rows for one history entry into JSON. Add entries give field and
     * current_value, and other operations also give previous_value. Any exception is logged and
     * whatever was built so far is returned.
     */
    private JSONArray getDiffJson(DataObject historyDO, Row historyRow, Long historyID) {
        JSONArray diffJSONArray = new JSONArray();
        try {
            if (historyDO != null && historyDO.containsTable("AdminAuditHistoryDiff")) {
                DataObject historyDiffDO = historyDO.getDataObject("AdminAuditHistoryDiff", new Criteria(new Column("AdminAuditHistoryDiff", "HISTORYID"), historyID, QueryConstants.EQUAL));
                if (historyDiffDO.containsTable("AdminAuditHistoryDiff")) {
                    Iterator diffRowItr = historyDiffDO.getRows("AdminAuditHistoryDiff");
                    while (diffRowItr.hasNext()) {
                        Row diffRow = (Row) diffRowItr.next();
                        JSONObject diffJSON = new JSONObject();
                        String operation = (String) historyRow.get("OPERATION");
                        if ("add".equals(operation)) {
                            diffJSON.put("field", diffRow.get("COLUMNNAME"));
                            diffJSON.put("current_value", diffRow.get("CURRENT_VALUE"));
                            diffJSONArray.put(diffJSON);
                        }else{
                            diffJSON.put("field", diffRow.get("COLUMNNAME"));
                            diffJSON.put("previous_value", diffRow.get("PREV_VALUE"));
                            diffJSON.put("current_value", diffRow.get("CURRENT_VALUE"));
                            diffJSONArray.put(diffJSON);
                        }
                        
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred", ex);
        }
        return diffJSONArray;
    }
     
    /**
     * Returns {"history": [...]} for one entity id and entity name. A null id returns an empty
     * object. On an exception the object may lack the history key, because that key is put only
     * after every row has been handled.
     */
    public JSONObject getHistoryForEntity(Long entityID, String sort_order,String entity) {
        logger.log(Level.FINE, "Going to get scheduler history");
        JSONObject historyObject = new JSONObject();
        if(entityID==null){
            return historyObject;
        }
        try{
            JSONArray historyArray = new JSONArray();
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("AdminAuditHistory");
            tableList.add("AdminAuditHistoryDiff");
            Criteria entityCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity, QueryConstants.EQUAL);
            Criteria entityIDCriteria = entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), entityID, QueryConstants.EQUAL));
            DataObject scheduleHistoryDO = ResourcesUtil.getInstance().get(tableList, entityIDCriteria);
            if (!scheduleHistoryDO.isEmpty() && scheduleHistoryDO.containsTable("AdminAuditHistory")) {
                // The flag passed to SortColumn is true only for "asc". Any other sort_order,
                // including null, sorts by HISTORYID the other way.
                scheduleHistoryDO.sortRows("AdminAuditHistory", new SortColumn[]{new SortColumn(new Column("AdminAuditHistory", "HISTORYID"), "asc".equals(sort_order))});
                Iterator historyItr = scheduleHistoryDO.getRows("AdminAuditHistory");
                 while (historyItr.hasNext()) {
                    Row adminAuditHistoryRow = (Row) historyItr.next();
                    Long historyId = (Long) adminAuditHistoryRow.get("HISTORYID");
                    JSONObject historyJSON = new JSONObject();
                    JSONArray diffJSONArray = getDiffJson(scheduleHistoryDO,adminAuditHistoryRow,historyId);
                    historyJSON.put("diff", diffJSONArray);
                    historyJSON.put("id", historyId);
                    historyJSON.put("operation_name",adminAuditHistoryRow.get("OPERATION"));
                    Long userID = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                        Long modifiedTime = (Long) adminAuditHistoryRow.get("OPERATIONTIME");
                        JSONObject timeObj = new JSONObject();
                        timeObj.put("value",modifiedTime);
                          // The display time uses the logged-in user's settings, with "-" as the
                          // fallback. client_time below uses the operation owner's settings with
                          // "N/A", so the two can show different zones.
                          timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(loggedInUserId, modifiedTime, "-"));
                          historyJSON.put("time",timeObj);
                    
                          JSONObject clientTimeObj = new JSONObject();
                          clientTimeObj.put("date", ServiceDeskUtil.getDateAsString(userID,modifiedTime,"N/A",true));
                          clientTimeObj.put("time", ServiceDeskUtil.getTimeOnlyAsString(userID,modifiedTime,"N/A","HH:mm"));
                          historyJSON.put("client_time", clientTimeObj);
                        
                        Long ownerId = (Long) adminAuditHistoryRow.get("OPERATIONOWNERID");
                        JSONObject byJSON = new JSONObject();
                        byJSON.put("id", ownerId);
                        byJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownerId));
                        historyJSON.put("by", byJSON);
                        historyArray.put(historyJSON);
                    }
                    
                }
                
             historyObject.put("history", historyArray);
            logger.log(Level.FINE, "history Object :: {0}", historyObject.toString());
        } catch(Exception ex){
            logger.log(Level.INFO, "Exception occurred", ex);
        } 
        return historyObject;
    }
    
    /**
     * Sets the admin status of the schedule's task to 4 through the task engine. It returns
     * "success", or an empty string when no Task_Input row exists for the ID. Only the first
     * Task_Input row's TASK_ID is used.
     */
    public String suspendSchedule(Long scheduleID) throws Exception
    {
        logger.log(Level.FINE, "schedule id -{0}", scheduleID);
        String response="";
        DataObject taskInputDO = null;
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        taskInputDO = ResourcesUtil.getInstance().get("Task_Input", criteria);
       
        if (taskInputDO != null && !taskInputDO.isEmpty()) {
           Long taskID = (Long) taskInputDO.getFirstValue("Task_Input", "TASK_ID");
            Scheduler scheduleObject = (Scheduler) BeanUtil.lookup("Scheduler");
            // suspend the schedule
            scheduleObject.setScheduledTaskAdminStatus(scheduleID, taskID, 4);
            response = "success";
        } else {
            logger.log(Level.SEVERE, "Invalid schedule ID");
        }
        return response;
    }
    
    /**
     * Same lookup as suspendSchedule but sets admin status 3. That is the value
     * constructScheduleProperties reads as status true.
     */
    public String resumeSchedule(Long scheduleID) throws Exception
    {
        String response="";  
        DataObject taskInputDO = null;
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        taskInputDO = ResourcesUtil.getInstance().get("Task_Input", criteria);
        if (taskInputDO != null && !taskInputDO.isEmpty()) {
            Long taskID = (Long) taskInputDO.getFirstValue("Task_Input", "TASK_ID");
            Scheduler scheduleObject = (Scheduler) BeanUtil.lookup("Scheduler");
            // resume the schedule
            scheduleObject.setScheduledTaskAdminStatus(scheduleID, taskID, 3);
            response = "success";
        } else {
            logger.log(Level.SEVERE, "Invalid schedule ID");
        }
        return response;
    }
    
    /**
     * Adds status and, when a SCHEDULE_TIME exists, previous_schedule_time and next_schedule_time
     * from the schedule's Task_Input row. next_schedule_time is "-" while the status is off, and
     * it is left out entirely when the repeat end has already been reached.
     */
    private void constructScheduleProperties(EntityBeanObject entityJSON, Long schedule_id) throws Exception{
        Timestamp previousScheduleTime;
        boolean status = false;
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().get("Task_Input", criteria);
        if (dObj != null && !dObj.isEmpty()) {
            Timestamp scheduleTime = (Timestamp) dObj.getFirstValue("Task_Input", "SCHEDULE_TIME");
            previousScheduleTime = (Timestamp) dObj.getFirstValue("Task_Input", "EXECUTION_START_TIME");
            // status is true only when ADMIN_STATUS is 3, the value resumeSchedule sets. With no
            // Task_Input row, status stays false and no times are added.
            status = "3".equals(String.valueOf(dObj.getFirstValue("Task_Input", "ADMIN_STATUS")));
            if (scheduleTime != null) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Date date = new Date(scheduleTime.getTime());
                String formattedNextScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), scheduleTime.getTime(), "N/A",ResourcesUtil.getInstance().getUserDateFormat(userId));
                // A missing execution start passes null, so the formatted previous time falls back
                // to "N/A". Both times use the user's own date format.
                String formattedPreviousScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), previousScheduleTime != null ? previousScheduleTime.getTime() : null, "N/A",ResourcesUtil.getInstance().getUserDateFormat(userId));
                entityJSON.put("previous_schedule_time", formattedPreviousScheduleTime);
                logger.log(Level.FINE, "next schedule time for the schedule id {0} is {1}", new String[]{schedule_id.toString(), scheduleTime.toString()});
                String scheduleType = entityJSON.optString("frequency");
                if (!ONCE.equals(scheduleType)) {

                    // For repeating schedules repeat_end must still be in the bean. It is read
                    // here before constructScheduleRepeatEnd turns an empty one into never, and in
                    // that case the final else branch still shows the next time.
                    JSONObject repeatEnd = entityJSON.getJSONObject("repeat_end");
                    if (repeatEnd != null) {
                        if ((repeatEnd.has("after_occurrences")) && (!repeatEnd.isNull("after_occurrences"))) {
                            Long scheduleID = entityJSON.optLong("id");
                            

                            int afterOccurrences = 0;
                            int repetitionCompleted = 0;
                            Criteria criteria2 = new Criteria(Column.getColumn("ScheduleDetails", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                            DataObject scheduleDetailsDO = ResourcesUtil.getInstance().get("ScheduleDetails", criteria2);
                            logger.log(Level.FINE, "scheduledetailsDO :: {0}", scheduleDetailsDO);
                            if (scheduleDetailsDO != null && !scheduleDetailsDO.isEmpty()) {

                            afterOccurrences = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "AFTEROCCURRENCES");
                            repetitionCompleted = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "REPETITIONSCOMPLETED");
                            
                            // Remaining runs are the allowed occurrences minus those completed.
                            // For example, 5 minus 3 leaves 2, so the next time is shown, while 5
                            // minus 5 leaves 0, so next_schedule_time is omitted.
                            int pendingOccurrences = afterOccurrences - repetitionCompleted;
                            if (pendingOccurrences > 0) {
                                if(status){
                                    entityJSON.put("next_schedule_time", formattedNextScheduleTime);
                                }else{
                                    entityJSON.put("next_schedule_time", "-");
                                }
                            }
                        }
                        } else if ((repeatEnd.has("on")) && (!repeatEnd.isNull("on"))) {
                            Date endDate = new Date(repeatEnd.getJSONObject("on").getLong("value"));
                            // An end date after the next scheduled time keeps next_schedule_time.
                            // An end at or before that time omits it.
                            if (endDate.compareTo(date) > 0) {
                                if(status){
                                    entityJSON.put("next_schedule_time", formattedNextScheduleTime);
                                }else{
                                    entityJSON.put("next_schedule_time", "-");
                                }
                            }
                        } else {
                            if(status){
                                entityJSON.put("next_schedule_time", formattedNextScheduleTime);
                            }else{
                                entityJSON.put("next_schedule_time", "-");
                            }
                        }
                    }

                } else {
                    if(status){
                        entityJSON.put("next_schedule_time", formattedNextScheduleTime);
                    }else{
                        entityJSON.put("next_schedule_time", "-");
                    }
                    
                }
            }
        }
        entityJSON.put("status",status);
    }
    
    /**
     * Returns the next N run times of a calendar schedule starting from now, under keys "1" to
     * "N". Each value is the java.util.Date of that run, with each one searched from the previous.
     * Errors are logged, and a partial object is returned.
     */
    public JSONObject getFutureScheduleList(Long scheduleID, int occurences) throws Exception{
        JSONObject calendarJSON = new JSONObject();
        DataObject scheduleDO = null;
        Criteria criteriaCalendar = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        scheduleDO = ResourcesUtil.getInstance().get("Calendar", criteriaCalendar);
        try{
        if (scheduleDO != null && !scheduleDO.isEmpty()) {
            Row calRow = scheduleDO.getRow("Calendar");
            CalendarRowConfig calRowConf = new CalendarRowConfig(calRow);
            Calendar curr = Calendar.getInstance(TimeZone.getDefault());
            Calendar next = null;
            for(int i=0;i<occurences;i++){
                next = ScheduleUtil.findNextCalendarScheduleInternal(curr, null, calRowConf.getExecutionTime(), calRowConf);
                calendarJSON.put(i+1+"", next.getTime());
                curr = next;
            }
        } else {
            logger.log(Level.SEVERE,"No periodic and calendar row present for the schedule ID - {0}", scheduleID);
        }
        }catch (Exception ex) {
            logger.log(Level.FINE, "Exception while rendering futureschedulelist", ex);  
        }
        logger.log(Level.FINE, "calendar JSON ->{0}", calendarJSON.toString());
        return calendarJSON;
    }
    
    /**
     * Fills future_list with the runs inside the span (startTime, endTime], keyed "1" upward and
     * formatted in the user's zone as "yyyy-MM-dd HH:mm". The list stops early when the occurrence
     * count runs out or a run passes repeat_end.on. Errors are logged and the list built so far is
     * kept.
     */
    public void getFutureSchedules(EntityBeanObject schedulerJSON,Long scheduleID,Long startTime,Long endTime) throws Exception{
        JSONObject calendarJSON = new JSONObject();
        JSONObject repeatEnd = schedulerJSON.getJSONObject("repeat_end");
        DataObject scheduleDO = null;
        Criteria criteriaCalendar = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        scheduleDO = ResourcesUtil.getInstance().get("Calendar", criteriaCalendar);
        try{
        if (scheduleDO != null && !scheduleDO.isEmpty()) {
            Row calRow = scheduleDO.getRow("Calendar");
            CalendarRowConfig calRowConf = new CalendarRowConfig(calRow);
            Calendar curr = Calendar.getInstance(TimeZone.getDefault());
            Calendar next = null;
            Long iter =1l;
            Integer afterOccurrences = null;
            Integer repetitionCompleted = null;
            Integer pendingOccurrences = null;
            if(repeatEnd!=null){
                if ((repeatEnd.has("after_occurrences")) && (!repeatEnd.isNull("after_occurrences"))) {
                    Criteria criteria1 = new Criteria(Column.getColumn("ScheduleDetails", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject scheduleDetailsDO = ResourcesUtil.getInstance().get("ScheduleDetails", criteria1);
            if (scheduleDetailsDO != null && !scheduleDetailsDO.isEmpty()) {
                afterOccurrences = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "AFTEROCCURRENCES");
                repetitionCompleted = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "REPETITIONSCOMPLETED");
                }
                // Remaining runs are counted once from stored totals. For example,
                // AFTEROCCURRENCES 10 with 7 completed leaves 3. This subtraction requires a
                // ScheduleDetails row, because both values are null without one.
                pendingOccurrences = afterOccurrences-repetitionCompleted;
                }
            }
            
            // The first run is searched before the loop only to test the loop condition. On the
            // first pass the loop searches again from the same curr and gets the same run.
            next = ScheduleUtil.findNextCalendarScheduleInternal(curr, null, calRowConf.getExecutionTime(), calRowConf);
            while(next.getTimeInMillis()<=endTime){
                next = ScheduleUtil.findNextCalendarScheduleInternal(curr, null, calRowConf.getExecutionTime(), calRowConf);
                // Runs at or before startTime are skipped but still use up pending occurrences
                // through the decrement below. With 3 pending, one run before the span and three
                // inside it, only the first two inside the span are listed.
                if(next.getTimeInMillis()>startTime && next.getTimeInMillis()<=endTime){
                if(repeatEnd!=null){
                    if((repeatEnd.has("after_occurrences")) && (!repeatEnd.isNull("after_occurrences"))){
                        if(pendingOccurrences!=null && pendingOccurrences>0){
                            calendarJSON.put(String.valueOf(iter), ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), next.getTimeInMillis(), "N/A", "yyyy-MM-dd HH:mm"));
                        }else{
                            break;
                        }
                    }else if ((repeatEnd.has("on")) && (!repeatEnd.isNull("on"))) {
                        if(next.getTimeInMillis()<=repeatEnd.getJSONObject("on").getLong("value")){
                            calendarJSON.put(String.valueOf(iter), ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), next.getTimeInMillis(), "N/A", "yyyy-MM-dd HH:mm"));
                        }else{
                            break;
                        }
                    }else{
                        calendarJSON.put(String.valueOf(iter), ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), next.getTimeInMillis(), "N/A", "yyyy-MM-dd HH:mm"));
                    }
                    iter++;
                }
                }
                curr = next;
                // The count drops for every run searched, whether listed or not, so the
                // after_occurrences limit applies from now, not from the start of the span.
                if ((repeatEnd.has("after_occurrences")) && (!repeatEnd.isNull("after_occurrences"))) {
                pendingOccurrences--;
                }
            }
        
        } else {
            logger.log(Level.SEVERE,"No calendar row present for the schedule ID - {0}", scheduleID);
        }
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while rendering futureschedulelist", ex);  
        }
        logger.log(Level.FINE, "calendar JSON ->{0}", calendarJSON.toString());
        schedulerJSON.put("future_list", calendarJSON);
    }
    
    /**
     * Builds an "events" array for a calendar view. Each event carries a rec string made from the
     * frequency, repeat_every (default "1") and the day or week selection. Monthly days and yearly
     * months each get one event. Unknown frequencies give an empty array.
     */
    private void appendCalendarEvents(EntityBeanObject schedulerJSON) throws Exception{
        String scheduleType = schedulerJSON.optString("frequency");
        
        String rec = "";
        String repeat_every = "";
        JSONArray responseArray = new JSONArray();
        if (ONCE.equals(scheduleType)) {
            responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType, null,null));
        } else {
            if (schedulerJSON.has("repeat_every")) {
                repeat_every = schedulerJSON.optString("repeat_every");
            } else {
                repeat_every = "1";
            }
            if (DAILY.equals(scheduleType)) {
                // For example, daily with repeat_every 2 gives "day_2___", before
                // getRecTypeForRepeatEnd adds the repeat-end suffix.
                rec = "day_"+ repeat_every +"___";
                responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType, null,null));
            } else if(WEEKLY.equals(scheduleType)) {
                String weekDays = "";
                String delim = "";
                JSONObject weeklyJson = schedulerJSON.getJSONObject("weekly");
                if (weeklyJson.has("days_of_week")) {
                    JSONArray days = weeklyJson.getJSONArray("days_of_week");
                    for (Object d : days) {
                        // Weekday numbers are shifted down by one. For example, repeat_every 2
                        // with days [2, 4] gives "week_2___1,3".
                        int day = Integer.parseInt(d.toString());
                        day--;
                        weekDays = weekDays + delim +day;
                        delim =",";
                    }
                    rec = "week_"+ repeat_every +"___"+weekDays;
                }
                responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType,null,null));
            } else if(MONTHLY.equals(scheduleType)){
                JSONObject monthlyJson = schedulerJSON.getJSONObject("monthly");
                if (monthlyJson != null) {
                    if (monthlyJson.has("days_of_month")) {
                        // Every day in the list gets its own event with the same rec string. The
                        // event's start date is moved to that day of the month.
                        rec = "month_"+ repeat_every +"___";
                        JSONArray days = monthlyJson.getJSONArray("days_of_month");
                        for(Object day : days){
                            responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType,Integer.parseInt(day.toString()),null));
                        }
                        
                    } else if (monthlyJson.has("weeks_of_month")) {
                        JSONArray monthlyWeeksJsonArray = monthlyJson.getJSONArray("weeks_of_month");
                        // Week-based monthly rule is "month_N_<weekday minus 1>_<week_of_month>".
                        // For example, repeat_every 1 with weekday 3 in week 2 gives
                        // "month_1_2_2".
                        rec = "month_" + repeat_every + "_" + (monthlyWeeksJsonArray.getJSONObject(0).getInt("day_of_week")-1) + "_" + monthlyWeeksJsonArray.getJSONObject(0).getInt("week_of_month");
                        responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType,null,null));
                    }
                }
            } else if(YEARLY.equals(scheduleType)){
                JSONObject yearlyJson = schedulerJSON.getJSONObject("yearly");
                if (yearlyJson != null && yearlyJson.has("months_of_year")) {
                    JSONArray months = yearlyJson.getJSONArray("months_of_year");
                    if (yearlyJson.has("days_of_month")) {
                        JSONArray day = yearlyJson.getJSONArray("days_of_month");
                        if (day != null) {
                            rec = "year_"+ repeat_every +"___";
                            for(Object month : months){
                                // One event per month in months_of_year, all using only the first
                                // days_of_month entry. Week-based yearly events below use day 1 of
                                // each month instead.
                                responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType,Integer.parseInt(day.get(0).toString()),Integer.parseInt(month.toString())));
                            }
                            
                        }
                        
                    } else if (yearlyJson.has("weeks_of_month")) {
                        JSONArray monthlyWeeksJsonArray = yearlyJson.getJSONArray("weeks_of_month");
                        rec = "year_" + repeat_every + "_" + (monthlyWeeksJsonArray.getJSONObject(0).getInt("day_of_week")-1) + "_" + monthlyWeeksJsonArray.getJSONObject(0).getInt("week_of_month");
                        for(Object month : months){
                            responseArray.put(getRecTypeForRepeatEnd(rec, schedulerJSON,scheduleType,1,Integer.parseInt(month.toString())));
                        }
                        
                    }
                }
            }
        }
        schedulerJSON.put("events", responseArray);
    }
    
    /**
     * Builds one event object. start_date is start_time shown in the user's zone, moved to the
     * given day, and for yearly also to the given month. end_date and a repeat-end suffix are
     * added to rec, while one-time events end at their start and get no suffix.
     */
    private JSONObject getRecTypeForRepeatEnd(String rec,EntityBeanObject schedulerJSON,String scheduleType,Integer day, Integer month) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Long time = schedulerJSON.getJSONObject("start_time").getLong("value");
         Date dateForSimpleDateFormat = new Date(time);
        Date date = new Date(dateForSimpleDateFormat.getTime());
        JSONObject scheduler = new JSONObject();
        scheduler.put("event_length", "1");
        scheduler.put("start_date", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A", "yyyy-MM-dd HH:mm"));
        scheduler.put("is_request", false);
        if(ONCE.equals(scheduleType)){
            scheduler.put("end_date", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A", "yyyy-MM-dd HH:mm"));
        }else if(MONTHLY.equals(scheduleType) && day!=null){
            // Date.setDate changes the day of the month in the JVM default zone. An out-of-range
            // day rolls over into the next or previous month.
            date.setDate(day);
            scheduler.put("start_date", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A", "yyyy-MM-dd HH:mm"));
        }else if(YEARLY.equals(scheduleType) && day!=null){
            date.setDate(day);
            date.setMonth(month); 
            scheduler.put("start_date", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A", "yyyy-MM-dd HH:mm"));
        }
            if (!ONCE.equals(scheduleType)) {
                JSONObject repeatEnd = schedulerJSON.getJSONObject("repeat_end");

                if (repeatEnd != null) {
                    if ((repeatEnd.has("after_occurrences")) && (!repeatEnd.isNull("after_occurrences"))) {
                        // After-occurrence rules end in "#" followed by the count. For example,
                        // "day_1___" with 5 occurrences becomes "day_1___#5".
                        rec = rec + "#" + repeatEnd.get("after_occurrences").toString();
                        Long scheduleID = schedulerJSON.optLong("id");
            

                            int afterOccurrences = 0;
                            int repetitionCompleted = 0;
                            Criteria criteria1 = new Criteria(Column.getColumn("ScheduleDetails", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                            DataObject scheduleDetailsDO = ResourcesUtil.getInstance().get("ScheduleDetails", criteria1);
                            logger.log(Level.FINE, "scheduledetailsDO :: {0}", scheduleDetailsDO);
                            try{
                                if (scheduleDetailsDO != null && !scheduleDetailsDO.isEmpty()) {
                                    afterOccurrences = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "AFTEROCCURRENCES");
                                    repetitionCompleted = (Integer) scheduleDetailsDO.getFirstValue("ScheduleDetails", "REPETITIONSCOMPLETED");
                                    int pendingOccurrences = afterOccurrences - repetitionCompleted;
                                    if (pendingOccurrences > 0) {
                                        // Requests one more run than the pending count and uses
                                        // the last one as end_date. For example, 3 pending
                                        // requests 4 runs and takes key "4". The string form of
                                        // the stored Date is parsed back, and any failure is
                                        // logged with end_date left out.
                                        JSONObject endDateJson = getFutureScheduleList(scheduleID, pendingOccurrences + 1);
                                        String afterOcc = String.valueOf(pendingOccurrences + 1);
                                        String endDateStr = endDateJson.get(afterOcc).toString();

                                        SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
                                        Date endDate = dateFormat.parse(endDateStr);
                                        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                        String formattedDate = targetFormat.format(endDate);
                                        scheduler.put("end_date", formattedDate);
                                    }
                                }
                            }catch(Exception ex){
                                logger.log(Level.FINE, "Exception occured while rendering end date with after occurrences", ex);
                            }
                    } else if ((repeatEnd.has("on")) && (!repeatEnd.isNull("on"))) {
                        scheduler.put("end_date", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), repeatEnd.getJSONObject("on").getLong("value"), "N/A", "yyyy-MM-dd HH:mm"));
                        // An end-date rule ends in a bare "#", and its end_date is the
                        // repeat_end.on time in the user's zone.
                        rec = rec + "#";
                    } else {
                        // Never-ending rules end in "#no" and get the fixed far-future end_date
                        // shown, so the calendar has an end to draw against.
                        rec = rec + "#no";
                        scheduler.put("end_date", "9999-01-01 12:00");
                    }
                }

            }
            scheduler.put("rec_type", rec);
            logger.log(Level.FINE, "Scheduler jsonobject -> {0}", scheduler.toString());
            return scheduler;
    }




}
