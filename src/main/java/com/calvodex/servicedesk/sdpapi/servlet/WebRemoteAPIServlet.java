/*
 * Handles web remote-control requests for a workstation: it authenticates a technician key or
 * mobile auth token, checks the remote-control role and the technician's access to the workstation
 * and work order, and then either replays a recorded session or starts a live session. A failed
 * access check forwards to an error page and returns, while a failed authentication is answered
 * through SDPAPIUtil's error response with a numeric code. When a live session is started, an RDS
 * summary record is written in every outcome, and a work order note may be linked to it. On
 * success, connection parameters go into the session under RDPMap before forwarding to the connect
 * page.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.SessionTrackerUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no per-request fields, so concurrent requests share only the static logger.
 */
public class WebRemoteAPIServlet extends HttpServlet{
	private static final Logger LOGGER = Logger.getLogger(WebRemoteAPIServlet.class.getName());
	/**
	 * Delegates to doPost so GET and POST are handled the same way, with parameters read from the
	 * query string or the form body.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException 
	{
		doPost(request, response);
	}
	public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException 
	{
		// The response format is fixed to json and passed to every error response below.
		String format = "json";
		SDResourceBundle bnd=null;
		// The client name is taken from the first non-null of the APICLIENT header, the
		// requestFrom header and the requestFrom parameter; it is later passed to authentication
		// and decides whether a mobile auth token is used.
		String apiClient = request.getHeader("APICLIENT");
		if (apiClient == null) {
			apiClient = request.getHeader("requestFrom");
			if (apiClient == null) {
				apiClient = request.getParameter("requestFrom");
			}
		}
		// Defaults to WEBREMOTE when absent; the same name is sent to authentication and echoed in
		// error responses.
		String operationName = request.getParameter("OPERATION_NAME");
		if(operationName == null){
			operationName = "WEBREMOTE";
		}		
		try {
			// The header takes precedence over the parameter, and surrounding whitespace is
			// trimmed before lookup.
			String technician_key=request.getHeader("TECHNICIAN_KEY");
			if(technician_key == null){
				technician_key=request.getParameter("TECHNICIAN_KEY");
			}
			if(technician_key != null){
				technician_key= technician_key.trim();
			}	
			
			// For the two mobile client names, an AUTHTOKEN header or parameter replaces the
			// technician key; when neither is present the technician key read above is kept.
			if (apiClient != null && (apiClient.equals("sdp_mobile") || apiClient.equals("sdpmobilenative"))) {
				String authToken = request.getHeader("AUTHTOKEN");
				if (authToken == null) {
					authToken = request.getParameter("AUTHTOKEN");
				}
				if (authToken != null) {
					technician_key = authToken;
				}
			}
			
			// Three distinct error codes come out of this chain: 3005 for no key at all, 3007 for
			// a key that matches nothing, and 3001 when the key matches but no technician ID (-1)
			// can be derived.
			if(technician_key != null){
				DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(technician_key, apiClient, operationName);
				if(keyDO != null && !keyDO.isEmpty()){
					Long technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);				
					if(technicianID != -1 ){
						Credential credObj = SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
						bnd = new SDResourceBundle(request);
						// Both the RemoteDesktop module and the AERemoteControl role are required;
						// this forward sets no ErrorMsg attribute, unlike the later ones.
						if(!ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") || ! credObj.getRoles().contains("AERemoteControl")){
							request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
							return;
						}					

						// The workstation comes either from a numeric wsId parameter or from a
						// wsname lookup; a name that resolves to no ID ends here with the
						// invalid-workstation message. A non-numeric wsId makes Long.parseLong
						// throw, which the outer catch turns into a 3001 error response.
						String wsIdStr= request.getParameter("wsId");
						Long wsId = null;
						String wsName = null;
						if(wsIdStr == null) {
							wsName = request.getParameter("wsname");
							wsId = AssetUtil.getInstance().getWorkstationId(wsName);
							if(wsId != null){
								wsIdStr = wsId.toString();
							}else{
								String ErrorMsg = bnd.getString("sdp.webremote.invalid.wsid");
								request.setAttribute("ErrorMsg", ErrorMsg);
								request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
								return;
							}
						}
						if(wsIdStr != null){
						wsId= Long.parseLong(wsIdStr);
						// Under restricted access the current user must be allowed to view this
						// specific asset before any remote action is offered.
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
							boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
							if(!isUserAllowedToViewAsset)
							{
								String ErrorMsg = bnd.getString("sdp.webremote.userprivilege");
								request.setAttribute("technicianAllowed","false");
								request.setAttribute("ErrorMsg", ErrorMsg);
								request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
								return;
							}
						}
						// Check the wsId is valid
						wsName = AssetUtil.getInstance().getWorkstationName(Long.parseLong(wsIdStr));
						// wsName is replaced by the stored name, so it is non-null from here on
						// and is the name used in the audit log messages later.
						if(wsName == null){
							String ErrorMsg = bnd.getString("sdp.webremote.invalid.wsid");
							request.setAttribute("ErrorMsg", ErrorMsg);
							request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
							return;
						}
						}					
							String woId = request.getParameter("woId");
						Long workOrderID = null;
						// The work order checks run only on a service desk build and only when
						// woId is given; the bridge class is loaded by reflection, and both the
						// user's permission on the work order and the workstation's association
						// with it must pass.
						if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && woId!=null){
								workOrderID= Long.parseLong(woId);
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								if(!sdpBridge.checkUserAccessPersmission(workOrderID)){
									String ErrorMsg = bnd.getString("sdp.webremote.userprivilege");
									request.setAttribute("ErrorMsg", ErrorMsg);
									request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
									return;
								}
								// Linear scan of the work order's assets: with assets {12, 40} and
								// wsId 40 the flag is set and the loop stops; with wsId 41 the
								// request ends with the not-associated message.
								Long[] assetids = sdpBridge.getAssociatedASSETIDs(workOrderID);
								boolean associatedStatus= false;
								for(int index=0;index<assetids.length;index++)
								{
									if(assetids[index].equals(wsId)){
										associatedStatus= true;
										break;
									}
								}
								if(!associatedStatus){
									String ErrorMsg = bnd.getString("sdp.webremote.notassociated");
									request.setAttribute("ErrorMsg", ErrorMsg);
									request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
									return;
								}
							}
						request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
						String actionStr = request.getParameter("action");
						String protocol = request.getParameter("protocol");
						// Defaults to rdp; the protocol is stored in the session map and later
						// decides whether the connect page is forwarded to.
						if(protocol == null){
							protocol = "rdp";
						}
						// Built for both actions; isHTTPSMode is "true" only when the stored SSL
						// flag is exactly the string "true", otherwise "false".
						HashMap<String, String> respMap = new HashMap<String, String>();
						respMap.put("gatewayPort", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
						if(WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isSSLEnabled).equals("true")){
							respMap.put("isHTTPSMode", "true");
						}
						else{
							respMap.put("isHTTPSMode", "false");
						}
						// The player action requires the audit ID to name a recording with a file
						// name on this workstation; a missing or non-numeric auditid makes
						// parseLong throw and falls to the outer catch.
						if("player".equals(actionStr)){
							String auditId = request.getParameter("auditid");
							if(!isValidAuditId(Long.parseLong(auditId), wsId)) {
								LOGGER.log(Level.INFO, "*** invalid audit id {0}", auditId);
								String ErrorMsg = bnd.getString("sdp.webremote.invalid.auditid");
								request.setAttribute("ErrorMsg", ErrorMsg);
								request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
								return;
							}
							String fileName = getFileName(Long.parseLong(auditId));
							// The stored file name is resolved under the webremoterecordedfiles
							// folder of the server root, so a record whose file was removed from
							// disk still fails the existence check below.
							fileName = SDDataManager.getInstance().getRootDir()+File.separator+"webremoterecordedfiles"+File.separator+fileName;
							File recFile = new File(fileName);
							if(!recFile.exists()) {
								LOGGER.log(Level.INFO, "*** recorder file is missing {0}", auditId);
								String ErrorMsg = bnd.getString("sdp.remotecontrol.recordedFailNotFound");
								request.setAttribute("ErrorMsg", ErrorMsg);
								request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
								return;
							}
							LOGGER.log(Level.INFO, "*** player invoked. auditId {0}", auditId);
							respMap.put("auditId", auditId);
							respMap.put("protocol", protocol);
							// The map goes into the HTTP session rather than the request, so the
							// player page and any follow-up request in the same session read the
							// same RDPMap.
							request.getSession().setAttribute("RDPMap", respMap);
							request.getRequestDispatcher("/jsp/Player.jsp").forward(request, response);
							return;
						}
						else if("webremote".equals(actionStr)){
							String userComment= request.getParameter("usercomment");
							if(userComment == null || userComment.trim().isEmpty() ){
								ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.webremotelogin.usercomment.alert"), false);
								request.getRequestDispatcher("/jsp/RemoteLogin.jsp").forward(request, response);
								return;
							}
								// These values are captured before the try so the finally block
								// can record the attempt whatever happens inside it.
								Long rdsId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
								String clientIP = request.getRemoteAddr();
								Long startTime = System.currentTimeMillis();
								Properties rdsSummaryProps = new Properties();
								Long userId = ServiceDeskUtil.getInstance().getUserId();
								String msg = "-";
								LOGGER.log(Level.INFO, "Web Remote Starts");
								boolean status = true; 
								try {
									// Only the literal value "false" blocks the session; a null or
									// any other stored value lets it proceed.
									String isWRrunning = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isWebRemoteRunning);
									LOGGER.log(Level.INFO, "Web Remote control server running status {0}", isWRrunning);
									if(isWRrunning != null && isWRrunning.equals("false")){
										status = false;
										msg = bnd.getString("sdp.remotecontrol.webremotenotrunning");
										ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.webremotenotrunning");
										ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NOT_RUNNING"));
										throw ae;
									}
									// Each of the three checks here throws a ServiceDeskException
									// carrying a mapped error code, and the catch below sets
									// status to false for all of them.
									Properties rdsProp = DiscoveryUtil.getInstance().getRdsCredential(Long.parseLong(wsIdStr));
									if(rdsProp == null || rdsProp.isEmpty()){
										status = false;
										msg = bnd.getString("sdp.remotecontrol.nocredential");
										ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.nocredential");
										ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NO_CREDENTIALS"));
										throw ae;
									}
									// Credentials that exist but lack a username or password are
									// treated as a separate error from having no credentials at
									// all.
									if(rdsProp != null && !rdsProp.isEmpty() && (rdsProp.getProperty("USERNAME") == null || rdsProp.getProperty("USERNAME").isEmpty() || rdsProp.getProperty("PASSWORD") == null || rdsProp.getProperty("PASSWORD").isEmpty())){
										msg = bnd.getString("sdp.remotecontrol.credential.empty");
										ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.credential.empty");
										ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_CREDENTIALS_EMPTY"));
										throw ae;
									}
									String loginUser = ServiceDeskUtil.getInstance().getLoginName();
									LOGGER.log(Level.INFO, "User permission for web remote control status {0}", status);
									
									if(!status){
										msg = bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
										ServiceDeskUtil.getInstance().populateErrorLog("RemoteControl", "The technician "+loginUser+" tried to connect the workstation "+wsName+". But the connection was Failed.", "-");
										ServiceDeskUtil.addFailureMessage(request, msg, false);
										request.setAttribute("ErrorStr", msg);
									}else{
										ServiceDeskUtil.getInstance().populateErrorLog("RemoteControl", "The technician " + ServiceDeskUtil.getInstance().getLoginName()+ " successfully RemoteControl the workstation " + wsName, "-");
									}
								}catch (ServiceDeskException sde) {
									// An error code of -1 means no mapped code, so msg keeps the
									// text set before the throw; otherwise msg is replaced by the
									// message looked up from the code.
									status = false;
									sde.printStackTrace();
									int errorcode = sde.getErrorCode();
									if(errorcode != -1){
										String error = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(errorcode));
										msg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error);
										LOGGER.log(Level.SEVERE, ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error));
										request.setAttribute("ErrorStr", error);
									}
									ServiceDeskUtil.addFailureMessage(request, msg, false);
								} catch (Exception e) {
									// Any other failure, such as a lookup error, is reported with
									// the generic failure text and the ER_DISCOVERY_FAILURE error
									// string.
									status = false;
									e.printStackTrace();
									msg = bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
									ServiceDeskUtil.addFailureMessage(request, msg, false);
									request.setAttribute("ErrorStr", "ER_DISCOVERY_FAILURE");  
								}finally {
									// Runs on success and on every caught failure, so each attempt
									// gets an RDS summary; msg stays "-" when nothing went wrong.
									rdsSummaryProps.put("userId", userId.toString());
									rdsSummaryProps.put("rdsId", rdsId.toString());
									rdsSummaryProps.put("STARTTIME", String.valueOf(startTime));
									rdsSummaryProps.put("wsIdStr", wsIdStr);
									rdsSummaryProps.put("errorStr", msg);
									rdsSummaryProps.put("clientIP", clientIP);
									rdsSummaryProps.put("userComment", userComment);									
									DataObject rdsObj = ScanUtil.getInstance().addRDSSummary(rdsSummaryProps, status);
									LOGGER.log(Level.INFO, "Web Remote control : RDSSummary added {0}", rdsObj);

									// The new summary ID becomes the auditId in the session map,
									// which is the same ID the player action later accepts.
									if(rdsObj != null && rdsObj.containsTable("RdsSummary")){
										Row rdsRow = rdsObj.getFirstRow("RdsSummary");
										Long summaryId = (Long)rdsRow.get("SUMMARYID");
										respMap.put("auditId", summaryId.toString());
										// A note is added only for a non-empty woId that is not
										// the literal text "null" on a service desk build; lines
										// are joined with <br/>, and a failure also records the
										// message.
										if(woId!=null && !woId.equals("") && !woId.equals("null")){
										workOrderID= Long.parseLong(woId);
											if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && workOrderID != null){
												String notes = bnd.getString("sdp.remotecontrol.history.takenby", new String[]{ServiceDeskUtil.getInstance().getUserName(userId)}) +"<br/>";
												notes = notes + bnd.getString("sdp.remotecontrol.history.mode") +" : "+ WebRemoteUtil.getInstance().getRDSMethod(rdsId) +"<br/>";
												if(status){
													notes = notes + bnd.getString("sdp.inventory.remote.history.status")+" : "+ bnd.getString("sdp.inventory.remote.history.success") +"<br/>";
												}else{
													notes = notes + bnd.getString("sdp.inventory.remote.history.status")+ " : " +bnd.getString("sdp.inventory.remote.history.failed")+" - "+msg+"<br/>";
												}
												notes = notes + bnd.getString("sdp.inventory.remote.history.usercomment")+" : "+ userComment;
												// The note is created first because its ID is what
												// links it to the summary in the next call.
												Long notesId = addWorkOrderNotes(workOrderID, notes);
												LOGGER.log(Level.INFO, "Web Remote control : notes added {0}", notesId);
												addNotesToRDSsummary(summaryId,notesId);
												}
											}	
										}
									}
								// On success a fresh RDPIDENTIFIER is generated per request; only
								// the rdp protocol forwards to the connect page, and any other
								// protocol returns without rendering a page.
								if(status){
									respMap.put("RDPIDENTIFIER", SessionTrackerUtil.generateUniqueRDPConnectKey());			
									respMap.put("wsId", wsIdStr);
									respMap.put("protocol", protocol);
									respMap.put("woId", woId);
									respMap.put("userId", Long.toString(userId));
									request.getSession().setAttribute("RDPMap", respMap);
									if("rdp".equals(protocol)){
										request.getRequestDispatcher("/jsp/RDPConnect.jsp").forward(request, response);
										return;
									}
								}else{
									LOGGER.log(Level.INFO, "Web Remote control : Forward to webremotelogin page due exception occured.");
									request.getRequestDispatcher("/jsp/RemoteLogin.jsp").forward(request, response);
									return;
								}	
							return;	
						}
						// An action other than player or webremote, including none, returns
						// without writing any response body.
						return;	
					}else{
						SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Unable to get the technician information. Operation not performed.", operationName, response, format, 3001,technicianID);
					}	
				}else{
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Authentication failed for input key. Operation not performed.", operationName, response, format, 3007,null);
				}
			}else{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "AUTHTOKEN not found in the request", operationName, response, format, 3005,null);
			}
		}catch (Exception e) {
			e.printStackTrace();
			try {
				LOGGER.log(Level.SEVERE, "Exception occurred when processing request.",e);				
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when processing request - "+e.getMessage(), operationName, response, format, 3001,null);
			}
			catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception occurred when processing request.",exp);
				exp.printStackTrace();
		}
		}	  
  }
	/**
	 * Joins the recording table to RdsSummary on SUMMARYID and returns true only for a row that
	 * has the given record ID, a non-null FILENAME and the given workstation; a recording of
	 * workstation 7 asked for with wsId 8 yields false.
	 */
	private Boolean isValidAuditId(Long auditId, Long wsId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, QueryConstants.EQUAL);c = c.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"), null, QueryConstants.NOT_EQUAL));
		// The recording must be of a session on the workstation checked above
		c = c.and(new Criteria(Column.getColumn("RdsSummary", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RDPSessionRecordInfo"));
		sq.addJoin(new Join("RDPSessionRecordInfo", "RdsSummary", new String[] {"SUMMARYID"}, new String[] {"SUMMARYID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));
		sq.setCriteria(c);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// With null criteria this fetches any row from the result, so a non-null row means at
		// least one match was found.
		Row row = dObj.getRow("RDPSessionRecordInfo", (Criteria) null);
		if(row != null && dObj.containsTable("RDPSessionRecordInfo")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Reads the FILENAME column for the record ID; it is called only after isValidAuditId, which
	 * already required a non-null file name.
	 */
	private String getFileName(Long auditId) throws Exception 
	{
		Criteria c = new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, QueryConstants.EQUAL);
		String fileName = (String) DBUtilities.getInstance().getResultObject("RDPSessionRecordInfo", c, "FILENAME");
		return fileName;
	}
	
	/**
	 * Loads the bridge by reflection and adds the note as the system user; the returned note ID is
	 * then linked to the RDS summary.
	 */
	private Long addWorkOrderNotes(Long workOrderID, String notes) throws Exception{
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		Long notesId = sdpBridge.addWorkOrderNotes(workOrderID,notes,ServiceDeskUtil.getInstance().getSystemUser(),"true",null,false);
		return notesId;
	}
	
	/**
	 * Inserts one link row between the note and the summary; failures are logged and swallowed so
	 * they cannot stop the session from starting.
	 */
	private void addNotesToRDSsummary(Long auditId, Long notesId) throws Exception{
		try{
			DataObject workOrderNotesToRDSSummaryDO = ResourcesUtil.getInstance().constructDataObject();
			Row workOrderNotesToRDSSummaryRow = new Row("WorkOrderNotesToRDSSummary");
			workOrderNotesToRDSSummaryRow.set("NOTESID", notesId);
			workOrderNotesToRDSSummaryRow.set("SUMMARYID", auditId);
			workOrderNotesToRDSSummaryDO.addRow(workOrderNotesToRDSSummaryRow);
			ResourcesUtil.getInstance().add(workOrderNotesToRDSSummaryDO);
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Error while adding notes for RDS summary");
			e.printStackTrace();
		}
	}
}
