/*
 * Runs one scheduled custom job as a task-engine Task. executeTask reads the schedule ID from the
 * task input and loads the linked custom-schedule record through getCustomInfo. It then either
 * runs a custom function or starts an executor script as an external process. Tokens of the form
 * $REPORTID:<id> in the arguments become report ID objects for functions, or exported JSON file
 * paths for scripts. Each outcome is recorded by addCustomDescription, and the helpdesk held in
 * MDHThreadLocal is switched to the schedule's portal for the run and restored in the finally
 * block.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSchedule implements Task {

	private Logger logger = Logger.getLogger(CustomSchedule.class.getName());

	public void executeTask(TaskContext context)
	{

		try {
			// If the remote-server check throws, the exception is only printed and the job still
			// runs.
			if (ServiceDeskUtil.getInstance().isRemoteServer()) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Long scheduleID = null;
		// Saved so the finally block can put back the caller's helpdesk after it is switched
		// below.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try
		{
			// Under that licence the job runs only when the AutomationBundle module is enabled;
			// otherwise it returns without recording anything.
			if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
				return;
			}
			DataObject customScheduleDO = context.getTaskInputDO();
			scheduleID = (Long) customScheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID");
			String scheduleName = (String)customScheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");

			JSONObject customInfoObj = getCustomInfo(scheduleID);
			String executorType = customInfoObj.getString("execution_type");
			String fileName = customInfoObj.optString("file_name");
			JSONObject customFuncObj = customInfoObj.optJSONObject("custom_function");
			String arguments = "";
			// arguments stays "" when the key is missing or JSON null, so the later split and
			// concatenation always get a string.
			if(customInfoObj.has("arguments") && !customInfoObj.isNull("arguments")) {
				arguments = customInfoObj.getString("arguments");
			}

			Long customScheduleId = customInfoObj.getLong("id");
			// The helpdesk is switched before any further API call, so the result update goes to
			// the portal that owns this custom schedule.
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(customScheduleId);
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			if("custom_function".equals(executorType) && customFuncObj != null) { // No I18N

				Long function_id = customFuncObj.getLong("id");
				String executionMesg="";
				// optString gives "" for a missing is_active, so a missing flag is treated as
				// disabled.
				boolean isActive = customFuncObj.optString("is_active").equals("true");
				if(!isActive){
					executionMesg = "Custom scheduled function with name "+customFuncObj.optString("name")+" is disabled";
					addCustomDescription(customScheduleId,executionMesg,2 ,scheduleName);
					return;
				}
				try {
					JSONObject paramDetailsJson = new JSONObject();
					// Only the $REPORTID tokens from arguments reach the function, as reportObj,
					// an array of {"id": n} objects.
					JSONArray reportArray = getReportArrayForDelugeScriptFromExecutor(arguments);
					paramDetailsJson.put("reportObj", reportArray);
					JSONObject apiResponse = CustomFunctionUtil.executeScript(function_id, paramDetailsJson);
					logger.log(Level.FINE,"Execution of Custom Schedule Deluge script dreResponse::::::::::::{0}", new Object[] { apiResponse }); // No I18N
					String result = apiResponse.getString("result");
					if("success".equals(result)) { // No I18N
						// An object output contributes its message field, and any other output is
						// used in its string form. A result other than success or failed still
						// records an empty message.
						if (apiResponse.get("output") instanceof JSONObject) {
							executionMesg = apiResponse.getJSONObject("output").getString("message");
						} else {
							executionMesg = apiResponse.get("output").toString();
						}
					}
					else if("failed".equals(result)) { // No I18N
						executionMesg = apiResponse.getString("errorMessage"); // No I18N
					}
					addCustomDescription(customScheduleId,executionMesg,2 ,scheduleName);
				
				} catch (Exception e) {
					// Failures here are only printed, so no result is written for this run.
					e.printStackTrace();
				}
			}
			else if("script".equals(executorType) && !fileName.isEmpty()) {
				String executor_file = fileName;
				/*
				 * Checks if the specific file exist in the directory or not */
				CommonUtil commonUtil = CommonUtil.getInstance();
				// A missing executor file is recorded as a type 1 result and ends the run.
				if(!commonUtil.isExecutorFileExist(executor_file)){
					addCustomDescription(customScheduleId,executor_file+" Not available in sdp_home/integration/custom_scripts/executor_files directory",1,scheduleName);
					return;
				}
				if(fileName == null){
					addCustomDescription(customScheduleId,"Error in format of executor" ,1,scheduleName);
					return;
				}
				Process proc = null;
				String output = "";
				try{
					String executorContent = commonUtil.getExecutorFileContent(executor_file)+" "+arguments;
					// \P{Print} strips every non-printable character, newlines included, so a line
					// break in the file content joins the two lines without a space.
					String executor = RegExUtils.replaceAll(executorContent.trim(), "\\P{Print}", "");
					// A null return from the report expansion makes the trim below throw, and the
					// catch at the end of this block records the exception message.
					executor = reportToJSONConverterScript(executor);

					String base_path = SDDataManager.getInstance().getRootDir() +"integration" + File.separator + "custom_scripts";
					logger.log(Level.FINE,"executor:::::::::{0} ", new Object[]{executor});
					File dir = new File(base_path);

					executor = executor.trim();

					String module = "Custom Schedule {"+" "+executor+" "+"}";
					SecurityUtil.logRemoteCommand(module,executor);

					// The command is split on single spaces, so every space-separated token
					// becomes a separate argument, and the process runs inside custom_scripts.
					ProcessBuilder builder = new ProcessBuilder(executor.split(" "));
					builder.directory(dir);

					long currennt_time = System.currentTimeMillis();

					Date dt = new Date(currennt_time);
					SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
					String date = sd.format(dt);

					// Output and error files go in one folder per day, named dd-MM-yyyy. Each file
					// name is built from the executor file name and the start time in
					// milliseconds, so runs don't overwrite each other.
					String outputPath = base_path+File.separator+"output"+File.separator+date;

					File directory = new File(outputPath);
					if (!directory.exists()) {
						directory.mkdirs();
					}

					String output_filename = executor_file+"_"+currennt_time+"_output.txt";
					String error_filename= executor_file+"_"+currennt_time+"_error.txt";

					builder.redirectOutput(new File(outputPath,output_filename));
					builder.redirectError(new File(outputPath,error_filename));

					Process p = builder.start();
					// Blocks the task thread until the script exits, so both redirect files are
					// complete before they are read.
					p.waitFor();

					String content = commonUtil.readFile(outputPath+File.separator+output_filename);
					// Stdout is preferred. If it is empty, a non-empty error file is reported only
					// by name and location, not by its text.
					if(content == null || "".equals(content.trim())){
						content = commonUtil.readFile(outputPath+File.separator+error_filename);

						if(content != null && !"".equals(content.trim())){
							content = "Exception while executing the script, Refer "+error_filename+" present under "+outputPath+" for more info";
						}
					}else{
						try{
							// Stdout that parses as JSON and has a message key is reduced to that
							// message. Any other stdout is kept as-is, and a parse failure is only
							// logged.
							JSONObject contentObj = new JSONObject(content);
							if(contentObj.has("message")){
								content = contentObj.getString("message");
							}
						}catch(JSONException jsone){
							logger.log(Level.SEVERE, "JSONException while converting output String to JSONObject");
						}
					}
					if("".equals(content)) {
						content = "Succesfully Executed";
					}
					addCustomDescription(customScheduleId,content ,2,scheduleName);
				}
				catch(Exception ex){
					// Any failure while building or running the command is recorded as a type 1
					// result with the exception text.
					addCustomDescription(customScheduleId,ex.getMessage(),1,scheduleName);
				}
			}	
			
			//Clean Directory custom_schedule_report	
			File reportFileDir = new File(SDDataManager.getInstance().getRootDir() +"integration" 
					+ File.separator + "custom_schedule_reports");                              
			// Removes the exported report files after every run that reaches this point. The early
			// returns above skip it, and if the directory is missing the exception is only logged
			// by the outer catch.
			FileUtils.cleanDirectory(reportFileDir);
		}
		catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to Call Custom Schedule::", e.getMessage());
		}
		finally {
			// Runs on every path, including the early returns, so the thread never keeps the
			// schedule's helpdesk.
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
			logger.log(Level.INFO,"WorkEngine's Default Transaction resumes.");
		}
	}
	public void stopTask() {
		logger.log(Level.INFO,"CustomSchedule ---> stopTask() called ... ");

	}

	/**
	 * Writes a system log entry using the caller's messageType (this class passes 2 for completed
	 * runs and 1 for failures), then stores the same message in the custom_schedule result field
	 * through the update API. Exceptions propagate to the caller.
	 */
	private void addCustomDescription(Long customScheduleID,String message,int messageType,String scheduleName) throws Exception{
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", 
				"Schedule : "+scheduleName+" executed, Result: "+message, "", messageType, 4);
		// Update the result in custom_schedule
		JSONObject inputData = new JSONObject()
				.put("result", message);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("custom_schedule", customScheduleID, null, inputData, null, true, true, false, false,null, false, false);
		apiRequest.er.getResultJSON(EntityOperation.UPDATE);
	}

	/**
	 * Looks up the first Custom_Schedule_Mapping row for the schedule and fetches that record with
	 * the GET API. With no mapping row the ID passed is null, and a response without
	 * custom_schedule makes getJSONObject throw.
	 */
	private JSONObject getCustomInfo(Long scheduleID) throws Exception{

		SelectQueryImpl sql = new SelectQueryImpl(new Table("Custom_Schedule_Mapping"));
		sql.addSelectColumn(Column.getColumn("Custom_Schedule_Mapping", "CUSTOM_SCHEDULE_ID"));
		sql.addSelectColumn(Column.getColumn("Custom_Schedule_Mapping", "SCHEDULE_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("Custom_Schedule_Mapping", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		DataObject mappingDO = ResourcesUtil.getInstance().get(sql);
		Row row = mappingDO.getFirstRow("Custom_Schedule_Mapping");

		Long customScheduleID = null;
		if(row != null) {
			customScheduleID = row.getLong("CUSTOM_SCHEDULE_ID");
		}
		APIRequest apiRequest =  SDPAPIUtil.invokeGetAPI("custom_schedule", customScheduleID, null, null, true, true, false,null);
		JSONObject respObj= apiRequest.er.getResultJSON(EntityOperation.GET);

		return respObj.getJSONObject("custom_schedule");

	}

	@SuppressWarnings("unused")
	private HashMap reportToJSONConverterClass(String executor) throws Exception {
		String reportParamName = "$REPORTID:";
		executor = executor.trim();
		String[] buildExecutorString = executor.split("\\s+");

		HashMap additionalProps = new HashMap();
		int jsonCnt = 1;
		for(int i=0; i < buildExecutorString.length; i++) {
			try {
				if (buildExecutorString[i].contains(reportParamName)){
					// The ID is the text after the first colon, so "$REPORTID:42" yields 42. Text
					// after it that is not a number makes parseLong throw.
					String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":") + 1, buildExecutorString[i].length());
					Long reportId = Long.parseLong(reportIdStr);
					ByteArrayOutputStream byteArrayOutputStream = ReportUtil.getInstance().exportToCSV(reportId);
					String fpath = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_schedule_reports";
					if (!(new File(fpath).isDirectory())) {	( new File(fpath)).mkdir();
					}
					// The file name includes the current helpdesk, so portals sharing the report
					// directory don't overwrite each other's exports.
					String csvFilePath = fpath +File.separator+reportId+"_"+MDHThreadLocal.getHelpdesk()+"_csh"+".csv";  // No I18N
					ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, csvFilePath);
					logger.log(Level.FINE, "Printing the csvFilePath ::{0}", new Object[]{csvFilePath} );  // No I18N

					String output_file_path = ReportUtil.getInstance().csvToJSONConverter(csvFilePath,reportId);
					additionalProps.put("json_file_path_"+jsonCnt,output_file_path);   // No I18N
					jsonCnt++;
				}
				else {
					if(i != 0){
						additionalProps.put(buildExecutorString[i],buildExecutorString[i]); 
					}
					else{
						additionalProps.put("class",buildExecutorString[0]);   // No I18N
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Problem with executor string ");  // No I18N
				return null;
			}
		}
		return additionalProps;
	}

	/**
	 * Rebuilds the command token by token, joined by single spaces, with each report token
	 * replaced by the path of its exported JSON file. Returns null if any export or conversion
	 * fails.
	 */
	private String reportToJSONConverterScript(String executor) throws Exception {
		String modifiedExecutor = "";
		String reportParamName = "$REPORTID:";
		executor = executor.trim();
		String[] buildExecutorString = executor.split("\\s+");
		ReportUtil reportUtil = ReportUtil.getInstance();

		for(int i=0; i < buildExecutorString.length; i++) {
			if(buildExecutorString[i].contains(reportParamName)){
				try {
					String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":") + 1, buildExecutorString[i].length());
					Long reportId = Long.parseLong(reportIdStr);

					// A report that fails this check is dropped from the command entirely, not
					// passed on as literal text.
					if(!reportUtil.isValidCustomQueryReport(reportId)) {
						continue;
					}
					ByteArrayOutputStream byteArrayOutputStream = reportUtil.exportToCSV(reportId);
					String fpath = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_schedule_reports";
					if (!(new File(fpath).isDirectory())) {
						( new File(fpath)).mkdir();
					}
					String csvFilePath = fpath + File.separator + reportId+"_"+MDHThreadLocal.getHelpdesk() + "_csh"+".csv";  // No I18N
					reportUtil.writeStreamToFile(byteArrayOutputStream, csvFilePath);

					logger.log(Level.FINE,"Printing the csvFilePath:::::{0}", new Object[]{csvFilePath}); // No I18N
					if(csvFilePath != null) {
						String output_file_path = reportUtil.csvToJSONConverter(csvFilePath, reportId);
						// Backslashes become forward slashes, so the path survives as a single
						// token when the caller splits the command.
						output_file_path = output_file_path.replace("\\", "/"); // No I18N
						if(System.getProperty("os.name").indexOf("Windows") != -1){   // On Windows the file path is wrapped in quotes
							output_file_path = "\""+output_file_path+"\"";
						}
						// This always adds a leading space, so a report token in first position
						// leaves a leading space that the caller's trim removes.
						modifiedExecutor = modifiedExecutor +" "+output_file_path;
					} else {
						return null;
					}
				} catch(Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, "Problem with executor string ");    // No I18N
					return null;
				}
			} else {
				// For example, "run.sh $REPORTID:7 -v" becomes "run.sh <json path> -v".
				modifiedExecutor = modifiedExecutor+(modifiedExecutor.equals("")?buildExecutorString[i]:" "+buildExecutorString[i]);
			}
		}
		return modifiedExecutor;
	}

	/**
	 * Collects {"id": n} for each report token. Unlike the script path, a bad ID is only logged
	 * and skipped, and empty arguments give an empty array because splitting "" yields a single
	 * empty token.
	 */
	private JSONArray getReportArrayForDelugeScriptFromExecutor(String report_arguments) throws Exception {
		JSONArray reportArray = new JSONArray(); 
		String reportParamName = "$REPORTID:";
		report_arguments = report_arguments.trim();
		String[] buildExecutorString = report_arguments.split("\\s+");
		for(int i=0; i < buildExecutorString.length; i++){
			if (buildExecutorString[i].contains(reportParamName)){
				try {
					JSONObject reportObj = new JSONObject();
					String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":") + 1, buildExecutorString[i].length());
					reportObj.put("id",Long.parseLong(reportIdStr));
					reportArray.put(reportObj);
				} catch(Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, "Problem with executor string ");
				}
			}
		}
		return reportArray;
	}
}
