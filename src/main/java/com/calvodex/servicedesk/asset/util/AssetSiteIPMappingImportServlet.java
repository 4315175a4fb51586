/*
 * Handles a two-step spreadsheet import that maps sites to IP addresses. Under an MSP license,
 * each site is also tied to its account. The servlet also serves downloads of a sample sheet and
 * of a per-import error sheet. A POST with method getHeaders saves the uploaded .xls under a
 * per-user folder and returns its header row. A later POST with method importFile reads that saved
 * file using the column indexes the client picked, sorts rows into adds or updates against
 * existing mappings, and sends them to the bulk API in batches of 100. Failed rows go into an
 * error workbook that a GET with method getErrorLog returns; the saved upload is the only state
 * shared between calls, so getHeaders must run first for the same logged-in user.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state besides the logger, so each request works only with local variables and
 * files on disk.
 */
public class AssetSiteIPMappingImportServlet extends HttpServlet {

	private Logger logger = Logger.getLogger(AssetSiteIPMappingImportServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO,"Entered Asset Site IPaddress Mapping Import - do GET");
		// Dispatches on the method parameter; an unknown or missing value is only logged, and no
		// response body is written.
		String method = request.getParameter("method");
		try {
			if ("getErrorLog".equals(method)) {
				getErrorLog(request, response);
			} else if ("getSampleXLS".equals(method)) {
				getSampleXLS(request, response);
			} else {
				logger.log(Level.SEVERE,"Unknown Method: Asset Site IPaddress Mapping Import - do GET");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured: Asset Site IPaddress Mapping Import - do GET");
		}

	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO,"Entered Asset Site IPaddress Mapping Import - do POST");
		// Same dispatch pattern as doGet, covering the upload step and the import step.
		String method = request.getParameter("method");
		try {
			if ("getHeaders".equals(method)) {
				getHeaders(request, response);
			} else if ("importFile".equals(method)) {
				importFile(request, response);
			} else {
				logger.log(Level.SEVERE,"Unknown Method: Asset Site IPaddress Mapping Import - do POST");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured: Asset Site IPaddress Mapping Import - do POST");
		}

	}
	/**
	 * Saves the first uploaded file and answers with JSON holding status, file and rows; all three
	 * are written even on failure, with rows left empty and file possibly null.
	 */
	public void getHeaders(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS Headers Getter...");
		String fileName = null;
		String filePath = null;
		String status = null;
		File xlsFile = null;
		FileInputStream getFin = null;
		// Lower-case header names the client may preselect for each field; account is added only
		// under an MSP license, matching the extra column importFile then requires.
		List<String> autoSelect = new ArrayList<>();
		if (ServiceDeskUtil.isMSPLicense()) {
			autoSelect.add("account");	
		}
		autoSelect.add("site");
		autoSelect.add("ipaddress");
		JSONObject returnValue = new JSONObject();
		JSONArray rowArr = new JSONArray();
		res.setContentType("text/JSON");
		PrintWriter out = res.getWriter();
		try {
			// The multipart attribute carries the uploaded items; without it there is no file to
			// read, and only a failure status is returned.
			if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
				// Only the first uploaded item is used; any others are ignored.
				UploadedFileItem uploadedFileItem = fileList.get(0);
				// A non-null exception on the item marks an upload that was rejected for size or
				// type, so the file itself is never touched.
				if (uploadedFileItem.getException() != null) {
					logger.log(Level.SEVERE,"Failed due to largefilesize or restricted file extention/contenttype");
					status = "Failed due to largefilesize or restricted file extention/contenttype";
				} else {
					// Directory traversal characters are stripped before the name is used to build
					// a path on disk.
					fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(uploadedFileItem.getFileName());
					// Only names ending in .xls pass, compared without case; everything else gets
					// the invalid file type status.
					if(fileName.toLowerCase().endsWith(".xls")) {						
						//Saving to a Temp Location Start
						filePath = new StringBuffer().append(".").append(File.separator)
						.append("Attachments").append(File.separator).append(ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()).append(File.separator).append("SiteIPImport").append(File.separator).toString();
						new File(filePath).mkdirs();
						AttachmentUtil.getInstance();
						// The name returned here is the one the file is saved under and sent back
						// as file, so the client must pass this value, not its own file name, to
						// importFile.
						fileName = AttachmentUtil.checkAndUpdateFileName(filePath, fileName);
						try {
							FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
							XLSParser xlsParser =new XLSParser();
							// filePath already ends with a separator, so plain concatenation
							// points at the same file copyFile just wrote.
							xlsFile = new File(filePath + fileName);
							getFin = new FileInputStream(xlsFile);
							Sheet xls = xlsParser.getSheet(getFin);
							// Headers come from the first row of the sheet; their positions become
							// the column indexes importFile later reads with.
							Vector xlsHeaders = xlsParser.getHeaders(xls);
							SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(req), fileName, xlsFile.length(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Scan : AutoSite Allocation Parse Headers", SDPAPIUtil.getClientIP(req),true);
							// Each header becomes an entry whose id is its zero-based index; for
							// example, a header Site in the second column gives id 1, name "Site
							// (col:2)" and auto_select_for "site".
							for (int i = 0; i < xlsHeaders.size(); i++) {
								JSONObject row = new JSONObject();
								row.put("id", i);
								String colName = xlsHeaders.get(i).toString();
								row.put("name", colName + " (col:"+(i+1)+")");
								if(autoSelect.contains(colName.toLowerCase())) {
									row.put("auto_select_for", colName.toLowerCase());
								}
								rowArr.put(row);
							}
							logger.log(Level.SEVERE, "successfully processed the file");
							status = "Success";
						} catch (Exception e) {
							e.printStackTrace();
							logger.log(Level.SEVERE,"Failed to read the file");
							status = "Failed to read the file";
						}finally {
							if(getFin != null) {
								getFin.close();
							}
						}
					}else {
						logger.log(Level.SEVERE,"Failed due to invalid file type -- upload xls only");
						status = "Failed due to invalid file type -- upload xls only";
					}
				}
			} else {
				logger.log(Level.SEVERE,"Failed -- not a MULTIPART_FORM_REQUEST");
				status = "Failed -- not a MULTIPART_FORM_REQUEST";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to process the file");
			status = "Failed to process the file";
		}

		returnValue.put("status", status);
		returnValue.put("file", fileName);
		returnValue.put("rows", rowArr);
		out.print(returnValue);
		out.close();
	}
	/**
	 * Runs the import for a file saved by getHeaders and writes one JSON summary with status,
	 * total, processed, success, error, errorLog and import; every early exit writes the same
	 * shape with import set to Failed.
	 */
	public void importFile(HttpServletRequest req, HttpServletResponse res) throws Exception{
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS import...");
		res.setContentType("text/JSON");
		PrintWriter out = res.getWriter();
		// Existing mappings are keyed by site name, or by account.site under MSP, and compared
		// without case, so a sheet value acme.london matches a stored Acme.London.
		Map<String,Long> map = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
		Boolean validXLSFile = false;
		// totalCount holds the sheet's row count including the header row, which is why every
		// summary reports totalCount-1 as total.
		int totalCount = 0;
		int successCount = 0;
		int errorCount = 0;
		String logFilePath = null; 
		String logFileName = null;
		File logFile = null;
		JSONObject json = null;
		String fileVal2 = null;
		int siteVal = 0;
		int accVal = 0;
		int ipVal = 0;
		String filePath = null;
		String fileVal = null;
		String status = null;
		
		//Input JSON and column mapping validation
		try {
			// The value parameter is a JSON object with the saved file name and the zero-based
			// column index chosen for each field, for example
			// {"file":"a.xls","site":0,"ipaddress":1}.
			if(req.getParameterMap().containsKey("value")) {
				json = new JSONObject(req.getParameter("value"));
				// The account index is required only under an MSP license; without one, accVal
				// stays 0 and is never read.
				if(json.has("file") & json.has("site") & json.has("ipaddress") && (!ServiceDeskUtil.isMSPLicense() || json.has("account"))) {
					// The name is sanitized again here because it now comes from client JSON, not
					// from the upload.
					fileVal2 = SecurityUtil.getInstance().removeDirectoryTraversalChars(json.get("file").toString());
					siteVal = Integer.parseInt(json.get("site").toString());
					ipVal = Integer.parseInt(json.get("ipaddress").toString());
					if(ServiceDeskUtil.isMSPLicense()) {
						accVal = Integer.parseInt(json.get("account").toString());
					}	
					//Saved to the HardCoded Location during the getHeaders Stage 					
					filePath = new StringBuffer().append(".").append(File.separator)
							.append("Attachments").append(File.separator).append(ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()).append(File.separator).append("SiteIPImport").append(File.separator).toString();
					fileVal = new StringBuffer().append(filePath).append(fileVal2).toString();
					// When the file is missing, validation ends with a failure status and
					// validXLSFile stays false, so the whole import block is skipped and only the
					// summary is written.
					if (new File(fileVal).exists()) {
						if(fileVal.toLowerCase().endsWith(".xls")) {
							validXLSFile = true;
						}else {
							logger.log(Level.SEVERE,"Invalid File type");
							status = "Failed due to Invalid File type";
						}
					}else {
						logger.log(Level.SEVERE,"The file from attachment got removed from storage after getting headers due to timeout");
						status = "Failed because File from attachment got removed from storage after getting headers due to timeout";
					}  
				}else {
					logger.log(Level.SEVERE,"File Name/Column names not passed in JSON");
					status = "Failed because File name/Column names not passed in JSON";
				}
			}else {
				logger.log(Level.SEVERE,"Input JSON not passed");
				status = "Failed because Input JSON not passed in JSON";
			}
		}catch(Exception e2) {
			logger.log(Level.SEVERE,"Exception while processing the Input JSON",e2);
			status = "Failed to process the Input JSON";
			JSONObject row = new JSONObject();
			row.put("status", status);
			row.put("total", totalCount-1);
			row.put("processed", successCount + errorCount);
			row.put("success", successCount);
			row.put("error", errorCount);
			row.put("errorLog", logFileName);
			row.put("import", "Failed");
			out.print(row.toString());
			out.close();
			return;
		}
		
		//XLS Processing Start
		if(validXLSFile) {
			try {
				// Loads every mapping of the current helpdesk together with its site name through
				// an inner join on SITEID to ORG_ID; mappings with no matching organization row
				// are left out.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
				Join sitenamejoin = new Join("SiteIPMapping","SDOrganization",new String[] {"SITEID"},new String[] {"ORG_ID"},Join.INNER_JOIN);
				sql.addJoin(sitenamejoin);
				sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));	
				sql.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));	
				// Under MSP, the site is further joined through AccountSiteMapping to its account
				// so the key can carry the account name; sites without an account mapping drop out
				// of the inner joins.
				if (ServiceDeskUtil.isMSPLicense()) {
					Join accSiteMapping = new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
					sql.addJoin(accSiteMapping);
					Join accountJoin = new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN);
					sql.addJoin(accountJoin);
					sql.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
					sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
				}
				sql.setCriteria(new Criteria(Column.getColumn("SiteIPMapping", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if(dob.containsTable("SDOrganization")) {
					// Iterates the site rows and, for each, looks up the mapping row with the same
					// SITEID to get the mapping ID that an update will target.
					Iterator iter = dob.getRows("SDOrganization");
					while(iter.hasNext()) {
						Row r = (Row) iter.next();
						String alreadySites = (String) r.get("NAME");
						String alreadySiteId = ((Long) r.get("ORG_ID")).toString();
						Criteria c=new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), alreadySiteId,QueryConstants.EQUAL);
						Row r2  = dob.getRow("SiteIPMapping", c);
						Long alreadySiteIpId = (Long) r2.get("ID");
						if (ServiceDeskUtil.isMSPLicense()) {
							// The account row is reached by following the joined rows from the
							// site through AccountSiteMapping; the key becomes account.site, e.g.
							// Acme.London, the same form built from sheet rows below.
							Row accSiteRow = dob.getRow("AccountSiteMapping", r);
							Row accountRow = dob.getRow("AccountDefinition", accSiteRow);
							String accName = accountRow.getString("ORG_NAME");
							alreadySites = accName + "." + alreadySites;
						}
						// If two sites produce the same key, the later ID replaces the earlier
						// one.
						map.put(alreadySites, alreadySiteIpId);
					}
				}
				
			}catch(Exception e3) {
				logger.log(Level.SEVERE,"Exception while obtaining already assigned Site-IP Address mappings", e3);
				status = "Failed to obtain already assigned Site-IP Address mapping";
				JSONObject row = new JSONObject();
				row.put("status", status);
				row.put("total", totalCount-1);
				row.put("processed", successCount + errorCount);
				row.put("success", successCount);
				row.put("error", errorCount);
				row.put("errorLog", logFileName);
				row.put("import", "Failed");
				out.print(row.toString());
				out.close();
				return;
			}
			File xlsFile = null;
			Sheet xls = null;
			File xl = null;
			// Collects rows for the error workbook; the first entry is the header, so failure rows
			// land from sheet row 1 on, with columns lined up under head.
			List<List> listOfLists = new ArrayList<List>();
			JSONArray addJSONArray = new JSONArray();
			JSONArray updateJSONArray = new JSONArray();
			// Parallel to updateJSONArray by index; the update payload holds only id and
			// ipaddress, so this array keeps the names needed to describe a failed update in the
			// log.
			JSONArray localUpdateJSONArray = new JSONArray();
			int r;
			List<String> head = new ArrayList<> ();
			if (ServiceDeskUtil.isMSPLicense()) {
				head.add("account");
			}
			head.add("site");
			head.add("ipaddress");
			head.add("reason");
			listOfLists.add(head);
			FileInputStream getFin = null;
			try {
				XLSParser xlsParser =new XLSParser();
				xlsFile = new File(fileVal);
				getFin = new FileInputStream(xlsFile);
				SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(req), fileVal2, xlsFile.length(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Scan : AutoSite Allocation Import XLS", SDPAPIUtil.getClientIP(req),true);
				xls = xlsParser.getSheet(getFin);
				totalCount = xls.getRows();
				// Row 0 is the header, so data starts at 1; a sheet with only a header never
				// enters the loop, and totalCount stays 1.
				for (r = 1; r < totalCount; r++) {
					String curSite = null;
					String ip = null;
					String curAcc = null;
					String currentvalue = null;
					JSONObject siteip = new JSONObject();
					try {
						// A short row or an unreadable cell throws here; the finally block still
						// queues the row with the unread values left null, so it still takes part
						// in a batch and in the counts.
						ArrayList row = xlsParser.getRowFromSheet(xls, r);
						curSite = row.get(siteVal).toString();
						ip=row.get(ipVal).toString();
						currentvalue = curSite;
						if (ServiceDeskUtil.isMSPLicense()) {
							curAcc = row.get(accVal).toString();
							currentvalue = curAcc + "." + curSite;
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE,"Exception at a line: {0} {1}",new Object[] {r, e});
					}finally {
						// In org.json, putting a null value removes the key, so a row whose IP
						// could not be read is sent without ipaddress.
						siteip.put("ipaddress", ip);
						// A row counts as an update only when its key matches an existing mapping;
						// every other row is queued as an add, including one whose key could not
						// be read.
						if(map!=null && currentvalue != null && map.containsKey(currentvalue)) {
							siteip.put("id", map.get(currentvalue));	
							updateJSONArray.put(siteip);
							JSONObject updateSite = new JSONObject();
							updateSite.put("ipaddress", ip);
							JSONObject site = new JSONObject();
							site.put("name", curSite);
							// accumulate on an absent key stores the value as is, so site becomes
							// a plain {"name": ...} object.
							updateSite.accumulate("site", site);	
							if (ServiceDeskUtil.isMSPLicense()) {
								JSONObject accountObj = new JSONObject();
								accountObj.put("name", curAcc);
								updateSite.accumulate("account", accountObj);
							}
							localUpdateJSONArray.put(updateSite);					
						}else {
							JSONObject site = new JSONObject();
							site.put("name", curSite);
							siteip.accumulate("site", site);
							if (ServiceDeskUtil.isMSPLicense()) {
								JSONObject accountObj = new JSONObject();
								accountObj.put("name", curAcc);
								siteip.accumulate("account", accountObj);
							}
							addJSONArray.put(siteip);
						}
					}
					//if 100 entries are collected or the file ends
					if(addJSONArray.length()==100 || ((r==totalCount-1) && addJSONArray.length()!=0)) {
						List<List> output = bulkAdd(addJSONArray);
						listOfLists.addAll(output);
						// Each returned row stands for one failed item, so the rest of the batch
						// is counted as successes.
						successCount += addJSONArray.length() - output.size();
						errorCount += output.size();
						addJSONArray = new JSONArray();
					}
					if(updateJSONArray.length()==100 || ((r==totalCount-1) && updateJSONArray.length()!=0)) {
						// Both arrays are replaced together so their indexes stay aligned for the
						// next batch.
						List<List> output = bulkUpdate(updateJSONArray, localUpdateJSONArray);
						listOfLists.addAll(output);
						successCount += updateJSONArray.length() - output.size();
						errorCount += output.size();
						updateJSONArray = new JSONArray();
						localUpdateJSONArray = new JSONArray();
					}					
				}	
			}catch (Exception ex) {
				// A failure while reading the sheet stops the import and reports the counts so
				// far; this code does not undo batches that were already sent.
				logger.log(Level.SEVERE,"Exception while obtaining saved xls file", ex);
				status = "Failed to obtain Saved XLS File";
				JSONObject row = new JSONObject();
				row.put("status", status);
				row.put("total", totalCount-1);
				row.put("processed", successCount + errorCount);
				row.put("success", successCount);
				row.put("error", errorCount);
				row.put("errorLog", logFileName);
				row.put("import", "Failed");
				out.print(row.toString());
				out.close();
				return;
			}finally {
				if(getFin != null) {
					getFin.close();
				}
				try {
					File deleteFile = new File(fileVal);
					deleteFile.delete();					
				} catch (Exception wierd) {
					logger.log(Level.SEVERE,"Exception while deleting saved SiteIPMapping import file", wierd);
				}
			}
			// The error workbook is written only when at least one row failed.
			if(errorCount > 0) {
				//Log file generation start
				try {
					// A separate per-user folder, SiteIPImportLog, which getErrorLog reads from;
					// the adjusted name is what the client must send back as fileName.
					logFilePath = new StringBuffer().append(".").append(File.separator)
							.append("Attachments").append(File.separator).append(ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()).append(File.separator).append("SiteIPImportLog").append(File.separator).toString();
					logFileName = "siteIPErrorLog.xls";
					new File(logFilePath).mkdirs();
					AttachmentUtil.getInstance();
					logFileName = AttachmentUtil.checkAndUpdateFileName(logFilePath, logFileName);
					logFile = new File(logFilePath, logFileName);
					logFile.createNewFile();
					List list = new ArrayList();
					xl = new File(logFilePath + logFileName);  
					WritableWorkbook workbook =Workbook.createWorkbook(xl); 
					workbook.createSheet("Failed List", 0);
					WritableSheet failedSheet = workbook.getSheet(0);	    
					// Each list in listOfLists becomes one sheet row and each element one cell;
					// Label takes the column first, then the row.
					for( int j = 0; j < listOfLists.size(); j++ ){		
						list = listOfLists.get(j);
						for( int i = 0; i < list.size(); i++ ){
							Label label = new Label(i,j, StringUtil.getInstance().replaceVulnarableChar(list.get(i).toString()));
							failedSheet.addCell(label);
						}
					}	  
					workbook.write();
					workbook.close();
					status = "Successfully Imported";
				}catch(Exception e1) {
					logger.log(Level.SEVERE,"Error while writing log into xls ImportLog file", e1);
					status = "Successfully Imported but xls Import Log file not generated";
					// The name is cleared so the client is not offered a log that was never
					// written.
					logFileName = null;
				}
			}else {
				status = "All the Given valid entries Successfully Imported so xls Import Log file not required";
			}
			//Log file generation end
		}
		JSONObject row = new JSONObject();
		row.put("status", status);
		row.put("total", totalCount-1);
		row.put("processed", successCount + errorCount);
		row.put("success", successCount);
		row.put("error", errorCount);
		row.put("errorLog", logFileName);
		// import is Success when the successes equal the data rows, Failed when there are no data
		// rows or the errors equal them, and Partial otherwise; for example, 10 data rows
		// (totalCount 11) with 7 successes and 3 errors give Partial.
		if((totalCount > 1) && (errorCount != totalCount-1)) {
			if (successCount == totalCount-1) {
				row.put("import", "Success");
			} else{
				row.put("import", "Partial");
			}
		} else {
			row.put("import", "Failed"); 
		}
		out.print(row.toString());
		out.close();
	}
	
	/**
	 * Sends one batch to the bulk add API for site_ip_mapping inside a transaction and returns one
	 * log row per failed item, in the column order of head: account under MSP, then site,
	 * ipaddress and reason.
	 */
	public List<List> bulkAdd(JSONArray addJSONArray) throws Exception {
		List<List> output = new ArrayList<List>();
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
			@Override
			public void execute() throws Exception {
				List<List> localListOfLists = new ArrayList<>();
				// The user is taken from the thread-local context, not from the request.
				APIRequest addRequest = SDPAPIUtil.invokeBulkAddAPI("site_ip_mapping", null, addJSONArray, MDHThreadLocal.getUserId(), true, true, true, false, null, false,false);
				JSONArray addResponse = addRequest.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status");
				// Results are matched to items by position, so the response must hold one status
				// per item; any other length throws out of execute instead of guessing which item
				// failed.
				if (addResponse.length() == addJSONArray.length()) {
					for(int i=0;i<addResponse.length();i++) {
						JSONObject temp = addResponse.getJSONObject(i);
						// A response entry with no status at all also counts as a failure.
						if(!temp.has("status") || !temp.getString("status").equals("success")) {
							try
							{
								List<String> failedRow = new ArrayList<>();
								if (!addJSONArray.isNull(i)) {
									JSONObject failed = addJSONArray.getJSONObject(i);
									if (ServiceDeskUtil.isMSPLicense()) {
										if (failed.has("account") && failed.getJSONObject("account").has("name")) {
											failedRow.add(failed.getJSONObject("account").getString("name"));
										} else {
											failedRow.add("-");
										}
									}
									if (failed.has("site") && failed.getJSONObject("site").has("name")) {
										failedRow.add(failed.getJSONObject("site").getString("name"));
									} else {
										failedRow.add("-");
									}
									if (failed.has("ipaddress")) {
										failedRow.add(failed.getString("ipaddress"));
									} else {
										failedRow.add("-");
									}
									// The reason comes from the first message only: field and
									// message joined by a dash, e.g. "ipaddress - Invalid value",
									// or the field followed by "- Invalid", or the message alone,
									// and otherwise "-".
									if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field") + " - " + temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else if(temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field") + " - Invalid");
									} else if(temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else {
										failedRow.add("-");
									}
								} else {
									failedRow.add("-");
									failedRow.add("-");
									failedRow.add("-");
								}
								localListOfLists.add(failedRow);	
								if(temp.has("messages")) {
									// This exception is caught just below and only logged, so one
									// failed item neither stops the loop nor leaves execute.
									throw new Exception((temp.getJSONArray("messages")).get(0).toString());
								}else {
									throw new Exception("Failed to add Site IP mapping");
								}
							}
							catch(Exception e) 
							{
								logger.log(Level.SEVERE,"Failed to add Site IP mapping");
								e.printStackTrace();
							}
						}
					}
					// Failure rows are copied to output only after the whole response has been
					// read.
					output.addAll(localListOfLists);
				} else {
					logger.log(Level.SEVERE,"Failed during Add Site IP mapping import");
					throw new Exception("Failed during Add Site IP mapping import");
				}
			}
		}, new SDTxHandler.ErrorHandler() {
			@Override
			public void handle(Exception e) {
				// Builds a failure row for every item in the batch, with "-" as the reason, so the
				// whole batch adds to errorCount and nothing to successCount.
				List<List> localListOfLists = new ArrayList<>();
				for(int i=0;i<addJSONArray.length();i++) {
					List<String> failedRow = new ArrayList<>();
					if(!addJSONArray.isNull(i)) {
						JSONObject failed = addJSONArray.getJSONObject(i);
						if (ServiceDeskUtil.isMSPLicense()) {
							if (failed.has("account") && failed.getJSONObject("account").has("name")) {
								failedRow.add(failed.getJSONObject("account").getString("name"));
							} else {
								failedRow.add("-");
							}
						}
						if (failed.has("site") && failed.getJSONObject("site").has("name")) {
								failedRow.add(failed.getJSONObject("site").getString("name"));
						} else {
								failedRow.add("-");
						}
						if (failed.has("ipaddress")) {
								failedRow.add(failed.getString("ipaddress"));
						} else {
								failedRow.add("-");
						}
						failedRow.add("-");						
					}else {
						failedRow.add("-");
						failedRow.add("-");
						failedRow.add("-");
					}
					localListOfLists.add(failedRow);
				}
				output.addAll(localListOfLists);
			}
		});
		return output;
	}
	
	/**
	 * Works like bulkAdd but calls the update API; failure rows take their names from
	 * localUpdateJSONArray, which must match updateJSONArray index for index, because update items
	 * carry only id and ipaddress.
	 */
	public List<List> bulkUpdate(JSONArray updateJSONArray, JSONArray localUpdateJSONArray) throws Exception {
		List<List> output = new ArrayList<List>();
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
			@Override
			public void execute() throws Exception {
				List<List> localListOfLists = new ArrayList<>();
				APIRequest updateRequest = SDPAPIUtil.invokeBulkUpdateAPI("site_ip_mapping", null, updateJSONArray, MDHThreadLocal.getUserId(), true, true, true, false, null,false,false);
				JSONArray updateResponse = updateRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status");
				// As in bulkAdd, statuses are matched to items by position, so a length mismatch
				// throws instead of guessing.
				if (updateResponse.length() == updateJSONArray.length()) {
					for(int i=0;i<updateResponse.length();i++) {
						JSONObject temp = updateResponse.getJSONObject(i);
						if(!temp.has("status") || !temp.getString("status").equals("success")) {
							try
							{
								List<String> failedRow = new ArrayList<>();
								if (!localUpdateJSONArray.isNull(i)) {
									JSONObject failed = localUpdateJSONArray.getJSONObject(i);
									if (ServiceDeskUtil.isMSPLicense()) {
										if (failed.has("account")  && failed.getJSONObject("account").has("name")) {
											failedRow.add(failed.getJSONObject("account").getString("name"));
										} else {
											failedRow.add("-");
										}
									}
									if (failed.has("site") && failed.getJSONObject("site").has("name")) {
										failedRow.add(failed.getJSONObject("site").getString("name"));
									} else {
										failedRow.add("-");
									}
									if (failed.has("ipaddress")) {
										failedRow.add(failed.getString("ipaddress"));
									} else {
										failedRow.add("-");
									}
									if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field") + " - " + temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else if(temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field") + " - Invalid");
									} else if(temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else {
										failedRow.add("-");
									}
								} else {
									failedRow.add("-");
									failedRow.add("-");
									failedRow.add("-");
								}
								localListOfLists.add(failedRow);
								// Caught right below and only logged, so the loop goes on to the
								// next status.
								if(temp.has("messages")) {
									throw new Exception((temp.getJSONArray("messages")).get(0).toString());
								}else {
									throw new Exception("Failed to Update Site IP mapping");
								}
							}
							catch(Exception e) 
							{
								logger.log(Level.SEVERE,"Failed to Update Site IP mapping");
								e.printStackTrace();
							}
						}
					}
					output.addAll(localListOfLists);
				} else {
					logger.log(Level.SEVERE,"Failed during update Site IP mapping import");
					throw new Exception("Failed during update Site IP mapping import");
				}
			}
		}, new SDTxHandler.ErrorHandler() {
			@Override
			public void handle(Exception e) {
				List<List> localListOfLists = new ArrayList<>();
				// Walks the local array, which has the same length as the update batch, so every
				// item in the batch is reported as failed.
				for(int i=0;i<localUpdateJSONArray.length();i++) {
					List<String> failedRow = new ArrayList<>();
					if(!localUpdateJSONArray.isNull(i)) {
						JSONObject failed = localUpdateJSONArray.getJSONObject(i);
						if (ServiceDeskUtil.isMSPLicense()) {
							if (failed.has("account") && failed.getJSONObject("account").has("name")) {
								failedRow.add(failed.getJSONObject("account").getString("name"));
							} else {
								failedRow.add("-");
							}
						}
						if (failed.has("site") && failed.getJSONObject("site").has("name")) {
								failedRow.add(failed.getJSONObject("site").getString("name"));
						} else {
								failedRow.add("-");
						}
						if (failed.has("ipaddress")) {
								failedRow.add(failed.getString("ipaddress"));
						} else {
								failedRow.add("-");
						}
						failedRow.add("-");						
					}else {
						failedRow.add("-");
						failedRow.add("-");
						failedRow.add("-");
					}
					localListOfLists.add(failedRow);
				}
				output.addAll(localListOfLists);
			}
		});
		return output;
	}
	
	/**
	 * Sends the bundled sample sheet from the asset/sample folder under the server root as an
	 * attachment download.
	 */
	public void getSampleXLS(HttpServletRequest req, HttpServletResponse res) throws Exception{
		logger.log(Level.INFO,"Entered Site IP Address mapping Sample XLS downloader...");
		InputStream is=null;
		try {
			String sep = File.separator;
			String basePath = SDDataManager.getInstance().getRootDir()+ sep;
			String sampleFilePath=basePath+sep+"asset"+sep+"sample"+sep+"sample_site_ip_address.xls";
			File file=new File(sampleFilePath);
			is=new FileInputStream(file);
			// The buffer is sized from the file length and filled in a loop, because one read may
			// return fewer bytes; a -1 from read ends the loop early.
			byte[] bytes=new byte[(int) file.length()];
			int offset = 0;
			int numRead=0;
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset))>= 0) {
				offset += numRead;
			}
			// A short read means the file ended before the buffer was full; in that case nothing
			// is sent and the response stays empty.
			if (offset < bytes.length) {
				logger.log(Level.SEVERE,"File is too large to process");
			}else {
				is.close();
				res.setContentLength(bytes.length);    	 
				res.setHeader("Content-disposition" ,"attachment; filename=sample_site_ip_address.xls");    	 
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi = res.getOutputStream();  
				outi.write(bytes);    
				outi.close();        		 
			}
			// The access is logged after the download attempt, even when no bytes were sent.
			SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(req), "sample_site_ip_address.xls", file.length(), sampleFilePath, ServiceDeskUtil.getInstance().getUserId(), "Scan : AutoSite Allocation Sample XLS", SDPAPIUtil.getClientIP(req),false);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception: while downloading SIteIP sample file");
			e.printStackTrace();
		}finally {
			if(is!=null) {
				is.close();
			}
		}
	}
	
	/**
	 * Returns an error workbook written by importFile, looked up by name inside the caller's own
	 * SiteIPImportLog folder.
	 */
	public void getErrorLog(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS ErrorLog downloader...");
		InputStream is = null;	
		try {
			String errorFileName = null;	
			String errorFilePath = null;
			// Without a fileName parameter the method returns early and writes no response body.
			if(req.getParameterMap().containsKey("fileName")) {
				errorFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(req.getParameter("fileName").toString());	
			}else {
				logger.log(Level.SEVERE,"Error: Logfile Name not received...");
				return;
			}
			errorFilePath = new StringBuffer().append(".").append(File.separator)
			.append("Attachments").append(File.separator).append(ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()).append(File.separator).append("SiteIPImportLog").append(File.separator).toString();
			// The sanitized name is resolved against the folder built from the logged-in user's
			// ID, the same path importFile wrote to.
			File file = new File(errorFilePath, errorFileName);		
			is=new FileInputStream(file);
			byte[] bytes=new byte[(int) file.length()];
			int offset = 0;
			int numRead=0;
			// Same fill loop as getSampleXLS: it reads until the buffer is full or read returns
			// -1.
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset))>= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				logger.log(Level.SEVERE,"File is too large to process");
			}else {
				is.close();
				res.setContentLength(bytes.length);    	 
				// The download keeps the stored, possibly adjusted, file name.
				res.setHeader("Content-disposition" ,"attachment; filename=" + errorFileName);    	 
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi = res.getOutputStream();  
				outi.write(bytes);    
				outi.close();        		 
			}				
			SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(req), errorFileName, file.length(), errorFilePath, ServiceDeskUtil.getInstance().getUserId(), "Scan : AutoSite Allocation Download Error XLS", SDPAPIUtil.getClientIP(req),false);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception: while downloading SIteIP Import ErrorLog file");
			e.printStackTrace();
		}finally {
			if(is!=null) {
				is.close();
			}	
		}
	}	
}
