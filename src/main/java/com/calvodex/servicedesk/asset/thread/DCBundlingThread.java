/*
 * Downloads, installs, shuts down and keeps in sync a bundled DC server on a background thread,
 * picking the job from the action code given to the constructor. run switches the thread to the
 * default helpdesk, runs the chosen branch and restores the caller's helpdesk in finally. DOWNLOAD
 * checks ports and disk space, fetches an iss file and a setup exe, then starts a fresh INSTALL
 * thread. INSTALL runs the install command and later marks a timeout if the status is still
 * installing. The sync actions push technicians whose roles include one of four DC roles to DC
 * through DCBundlingUtil, or add them to a backlog table.
 */
package com.calvodex.servicedesk.asset.thread;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DCBundlingThread extends Thread {
	private static Logger logger = Logger.getLogger(DCBundlingThread.class.getName());
	/**
	 * Action codes are compared with equals against the string given to the constructor, so an
	 * unknown code runs no branch at all.
	 */
	public static final String DOWNLOAD = "0", INSTALL = "1", SHUTDOWN = "2", INITIALSYNC = "3", AGENT_DOWNLOAD = "4", SYNCBACKLOG = "5",DELETEUSERSFORROLECHANGE = "6",ADDUSERSFORROLECHANGE = "7";
	private String action;
	private String downloadUrl;
	private String issDownloadUrl;
	/**
	 * Only the two role-change actions read this list, so it must be set before start; if it is
	 * left null, their loops throw NullPointerException, which run catches and prints.
	 */
	private ArrayList<Long> userList = null;

	public DCBundlingThread(String currentAction) {
		this.action = currentAction;
	}

	public void setDownloadUrl(String url) {
		this.downloadUrl = url;
	}

	public void setIssDownloadUrl(String url) {
		this.issDownloadUrl = url;
	}
	public void setUserList(ArrayList userList) {
		this.userList = userList;
	}

	@Override
	public void run() {
		// The caller's helpdesk is saved here so the finally block can put it back, even when it
		// was null.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// All DC work runs under the default helpdesk, so the thread switches to it unless
			// that id is already set.
			if (currHelpdeskId == null || currHelpdeskId != MDHSettings.getInstance().getDefaultHelpdeskId()) {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}

			logger.log(Level.INFO, "DCBundlingThread called with action : {0}", new Object[] { this.action });
			if (DOWNLOAD.equals(this.action)) {
				boolean proceedDownload = true;
				ArrayList<Integer> requiredPorts;
				try {
					// REQUIRED_PORTS is a comma list, e.g. "8020,8383" becomes [8020, 8383]; a
					// missing value or a non-numeric entry throws, and the built-in default ports
					// are used instead.
					requiredPorts = new ArrayList<>(Arrays.stream(Stream.of(DCBundlingUtil.getInstance().getDCParameter("REQUIRED_PORTS").split(",")).mapToInt(Integer::parseInt).toArray()).boxed().collect(Collectors.toList()));
				} catch (Exception e2) {
					requiredPorts = new ArrayList<>(DCBundlingUtil.DC_DEFAULT_PORTS);
					e2.printStackTrace();
				}
				StringBuffer availablePortsString = new StringBuffer();
				StringBuffer nonAvailablePortsString = new StringBuffer();
				int index = 0;
				// Each port goes into exactly one of the two comma lists, by whether
				// PortCheckerUtil reports it free; every entry leaves a trailing comma.
				while (index < requiredPorts.size()) {
					Integer indexPort = requiredPorts.get(index);
					if(PortCheckerUtil.getInstance().checkPortAvailability(indexPort)) {
						availablePortsString.append(indexPort);
						availablePortsString.append(",");
					}
					else {
						nonAvailablePortsString.append(indexPort);
						nonAvailablePortsString.append(",");
					}
					index++;
				}
				if( nonAvailablePortsString.length() > 0) {
					logger.log(Level.SEVERE, "Could not install Desktop Central as one of the required ports as mentioned above is not open. Please free the port and try again");
					try {
		                // The blocked list is known to be non-empty here, so its trailing comma is
		                // always cut; the free list may be empty, hence the length check before
		                // trimming, e.g. "8020," becomes "8020".
		                nonAvailablePortsString.deleteCharAt(nonAvailablePortsString.length()-1);			
					DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "false");
					if( availablePortsString.length() > 0) {
						availablePortsString.deleteCharAt(availablePortsString.length()-1);
					}
					DCBundlingUtil.getInstance().setDCParameter("PORTS_AVAILABLE", availablePortsString.toString());
					DCBundlingUtil.getInstance().setDCParameter("PORTS_NOT_AVAILABLE", nonAvailablePortsString.toString());
			        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
			        }catch(Exception e) {
						e.printStackTrace();
					}
					// The disk check below still runs after a port failure, so both results are
					// recorded before the method returns.
					proceedDownload =  false;
				}
				else {
					try {
						DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "true");
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
		        File rootDir = new File(System.getProperty("user.dir"));
		        try {
		        	// Bytes are turned into whole MB by integer division, e.g. 5,368,709,120 bytes
		        	// gives 5120.
		        	Long freeSpace = rootDir.getFreeSpace()/(1024*1024);
			        logger.log(Level.INFO, "Free space in MB : {0}", new Object[]{freeSpace});
			        logger.log(Level.INFO, "required space in MB : {0}", new Object[]{new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))});
		        	// If DISK_SPACE_REQUIRED is missing or not numeric, the Long constructor
		        	// throws, the catch below only prints, and proceedDownload stays as the port
		        	// check left it.
		        	if( freeSpace < new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))) {
		        		DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "false");
						DCBundlingUtil.getInstance().setDCParameter("DISK_SPACE_FREE", freeSpace.toString());
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
		        		proceedDownload = false;
		        	}else {
		        		DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "true");
		        	}
		        }catch(Exception e) {
		            e.printStackTrace();
		            /*Exceptions from DCbundling.setParameter*/
		        }
		        // Any failed pre-check leaves the status at yet-to-download with its reason
		        // parameters set and skips every download.
		        if( false == proceedDownload ) {
		        	return;
		        }

				try {
					try {
						// The iss file goes to the root's bin folder as InstallDC.iss and is
						// updated before the setup exe is fetched, so the exe is never downloaded
						// unless the iss step succeeded.
						if (!downloadFileFromURL(issDownloadUrl, SDDataManager.getInstance().getRootDir() + File.separator + "bin", "InstallDC", "iss")) {
							throw new IOException("Unable to download the iss file");
						}
						DCBundlingUtil.getInstance().updateISSFile();
						if (!downloadFileFromURL(downloadUrl, DCBundlingUtil.DC_SETUP_FOLDER, "dc_setup", "exe")) {
							throw new IOException("Unable to download the setup file");
						}
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
					}
					catch (UnknownHostException | SocketException | FileNotFoundException e) {
						logger.log(Level.WARNING, "Unable to download the file");
						e.printStackTrace();
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
					}
					catch (IOException e) {
						logger.log(Level.SEVERE, "Unable to download the file");
						e.printStackTrace();
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
					}
					// Installation is chained only when the download block reached the downloaded
					// status; any failure above has already reset it.
					if (DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADED)) {
						DCBundlingThread installDCThread = new DCBundlingThread(DCBundlingThread.INSTALL);
						installDCThread.start();
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Unknown error has occured in the process of downloading Desktop Central.", e);
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					try {
						String currentStatus = "TIMEOUT";
						DCBundlingUtil.getInstance().setDCError(currentStatus);
					}catch(Exception e2) {
						e2.printStackTrace();
					}
				}
			}
			else if (INSTALL.equals(this.action)) {
				String installCommand = DCBundlingUtil.getInstance().getInstallCommand();
				logger.log(Level.INFO, "installCommand :: {0}", new Object[] { installCommand });
				Process proc;
				try {
					SecurityUtil.logRemoteCommand("Scan : Install DC command", installCommand);
					// Runtime.exec with a single string splits the command on whitespace, not with
					// shell quoting.
					proc = Runtime.getRuntime().exec(installCommand);
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

					BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

					logger.log(Level.INFO, "Standard Output :: ");
					StringBuilder output = new StringBuilder();
					StringBuilder errorOut = new StringBuilder();
					String s = null;
					// Standard output is read to its end before standard error is read; both are
					// logged line by line and kept for the error row.
					while ((s = stdInput.readLine()) != null) {
						logger.log(Level.INFO, s);
						output.append(s);
					}
					logger.log(Level.INFO, "Standard error:: ");
					while ((s = stdError.readLine()) != null) {
						logger.log(Level.INFO, s);
						errorOut.append(s);
					}
					// Any text on standard error is stored as an error row, but the status below
					// is still set to installing, since the process was started.
					if (errorOut.length() != 0) {
						try {
							Row errorLogRow = ServiceDeskUtil.getInstance()
									.getErrorRow("Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :" + errorOut.toString(), "Inventory","");
							DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
							errorDOB.addRow(errorLogRow);
							ResourcesUtil.getInstance().add(errorDOB);
						} catch (Exception ee) {
							logger.log(Level.SEVERE, "Exception while adding error log for DC installation :: {0}", new Object[] { ee.getMessage() });
						}
					}
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLING);
					DCBundlingUtil.getInstance().setDCParameter("STATUS", "STARTING");
				}
				catch (IOException e) {
					e.printStackTrace();
					try {
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory","Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :" + e.getMessage(),"");
					}catch(Exception e2) {
						e2.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				/* If DC isn't installed within the configured timeout (in minutes), mark the installation as timed out */
				try {
					// The timeout is in minutes, e.g. a value of 30 sleeps 1,800,000 ms; if the
					// status is still installing when the thread wakes, the install is treated as
					// timed out.
					Thread.sleep(new Integer(DCBundlingUtil.getInstance().getDCParameter("INSTALLATION_TIMEOUT_VALUE")) * 60 * 1000);
					if (DCBundlingUtil.DC_STATUS_INSTALLING.equals(DCBundlingUtil.getInstance().getDCStatus())) {
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (SHUTDOWN.equals(this.action)) {
				// Shutdown is handed entirely to DCBundlingUtil.
				DCBundlingUtil.getInstance().stopDCService();
			}
			else if (INITIALSYNC.equals(this.action)) {
				logger.log(Level.INFO, "DC integration has been achieved. Starting initial syncing process now.");
				try {
					// A failed full sync is only logged; syncITTechniciansToDC writes its own
					// error log entries.
					syncITTechniciansToDC();
				}
				catch (Exception e) {
					logger.log(Level.INFO, "Exception occured in syncing techs", (Throwable) e);
				}

			}
			else if (AGENT_DOWNLOAD.equals(this.action)) {
				try {
					// The agent download is authorised with the DC API key fetched when this
					// branch runs.
					DCBundlingUtil.getInstance().downloadAgentsFromDC(DCBundlingUtil.getDCAPIKey());
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Could not download agent from Desktop central");
					e.printStackTrace();
				}
			}
			else if (SYNCBACKLOG.equals(this.action)) {
				// The backlog sync catches its own exceptions, so no try block is needed here.
				syncITTechniciansToDCInBacklog();
			}
			else if(DELETEUSERSFORROLECHANGE.equals(this.action)) {
				try {
					logger.log(Level.INFO, "Going to invoke deleteTechniciansWithoutRole");
					this.deleteTechniciansWithoutRole();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if(ADDUSERSFORROLECHANGE.equals(this.action)) {
				try {
					logger.log(Level.INFO, "Going to invoke addTechniciansonRoleUpdate");
					this.addTechniciansonRoleUpdate();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting HelpDesk to default HelpDesk", e);
		}
		finally{
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	/**
	 * Users whose roles are known but include none of the four DC roles are sent to DC for
	 * deletion. Nothing is done unless the DC server and plugin are enabled. The id array is sized
	 * for the whole list, so slots past ind stay null when some users are kept.
	 */
	public void deleteTechniciansWithoutRole() throws Exception {
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()){
			return;
		}
		ArrayList<String> userRoles;
		RoleUtils ru = RoleUtils.getInstance();
		String[] temp = new String[userList.size()];
		int ind = 0;
		for (Long userID : userList) {
			userRoles = ru.getImpliedRolesForUserId(userID);
			// A null role list is skipped here, not treated as having no roles.
			if( (!(userRoles == null || userRoles.contains("ViewInventoryWS") || userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin") || userRoles.contains("DCGuest")))) {
				temp[ind++] = userID+"";
			}
		}
		// ind counts the filled slots, so DC is called only if at least one user qualified.
		if(ind!=0) {
			DCBundlingUtil dcb = DCBundlingUtil.getInstance();
			List userDetailsList = dcb.getSDPLoginName(temp);
			dcb.deleteUserDetails(userDetailsList, "delete");
		}
	}

	/**
	 * Users from userList who hold at least one of the four DC roles are pushed to DC, or added to
	 * the backlog if DC isn't configured. Nothing is done if the plugin is off or the license is
	 * MSP.
	 */
	public void addTechniciansonRoleUpdate() throws Exception {
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled() || ServiceDeskUtil.isMSPLicense()){
			return;
		}
		ArrayList<String> userRoles;
		RoleUtils ru = RoleUtils.getInstance();
		// The configured state is read once, so every user in this run takes the same path even if
		// it changes mid-loop.
		boolean isDCRunning = DCBundlingUtil.getInstance().isDCConfigured();
		for (Long userID : userList) {
			userRoles = ru.getImpliedRolesForUserId(userID);
			if(userRoles == null || (!( userRoles.contains("ViewInventoryWS") ||  userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin") || userRoles.contains("DCGuest"))) ) {
				continue;
			}
			if(isDCRunning) {
				Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userID);
				prop.put("sdpRole",DCBundlingUtil.getInstance().getDCroleforSDPRole(userRoles));
				// The current domain is also sent as the old domain, so the Save call sees no
				// domain change.
				prop.put("oldDomainName", (String) prop.get("userDomain"));
				DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop,null);
			}
			else {
				UserAPIUtil.getInstance().addUserToDCBacklog(userID);
			}
		}
	}
	/**
	 * Every technician holding one of the four DC roles is sent to DC with a Save call, and users
	 * that succeed are removed from the backlog table. A stop-sync reply ends the loop early. The
	 * full-sync flag is cleared only when no row failed.
	 */
	public static void syncITTechniciansToDC() throws Exception {
		if(!UEMMetaDataUtil.isUEMCompatible()) {
			ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Could not perform technician full sync since " + DCBundlingUtil.getInstance().getIntegProdName() + " is not compatible or MSP Build", "");
			return;
		}
		Iterator allTechRows = ServiceDeskUtil.getInstance().getAllTechnicianIterator();
		logger.log(Level.INFO, "Existing technicial sync started...");
		ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician full sync started.", "");
		boolean syncdisrupted = false;
		ArrayList<Long> userIdList = new ArrayList<Long>();
		while (allTechRows.hasNext()) {
			try {
				Row currRow = (Row) allTechRows.next();
				Long userId = (Long) currRow.get("USER_ID");
				String name = (String) currRow.get("FIRST_NAME");
				logger.log(Level.INFO, "user id: {0}", new Object[] { userId });
				ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
				// Technicians with no role list, or none of the four DC roles, are skipped and
				// leave no trace in the backlog.
				if (roleList == null || (!roleList.contains("ViewInventoryWS") && !roleList.contains("AERemoteControl") && !roleList.contains("DCAdmin") && !roleList.contains("DCGuest"))) {
					continue;
				}

				Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
				// roleList can't be null here, as the filter above already skipped that case;
				// DCAdmin wins over DCGuest when a user holds both.
				if (roleList != null) {
					if (roleList.contains("DCAdmin")) {
						prop.put("role", "DCAdmin");
					}
					else if (roleList.contains("DCGuest")) {
						prop.put("role", "DCGuest");
					}
					prop.put("sdpRole",DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
				}
				// There are three outcomes: FAILURE_STOPSYNC ends the loop, SUCCESS keeps the id
				// for the backlog cleanup, and FAILURE_BACKLOG is only logged.
				DCBundlingUtil.UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
				if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_STOPSYNC)) {
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory",
							"Could not complete technician full sync : Error code 2002. Integrated SDP to " + DCBundlingUtil.getInstance().getIntegProdName() + " server, sync inturrupted.", "");
					logger.log(Level.INFO, "User ID: {0} Error code 2002. Integrated SDP to DC server, sync inturrupted.", new Object[] { userId });
					syncdisrupted = true;
					break;
				}
				else if (callState.equals(DCBundlingUtil.UserCallState.SUCCESS)) {
					userIdList.add(userId);
					logger.log(Level.INFO, "User ID: {0} synced successfully", new Object[] { userId });
				}
				if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_BACKLOG)) {
					logger.log(Level.INFO, "User ID: {0} failed to sync and was backlogged.", new Object[] { userId });
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Technician sync failed for technician");
				syncdisrupted = true;
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Could not complete technician full sync. Exception : " + e.getMessage(), "");
				e.printStackTrace();
			}
		}
		// Successful ids are removed from the backlog even when the sync was disrupted, so users
		// that already synced are not left in it.
		if (userIdList.size() > 0) {
			Criteria deleteCriteria = new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userIdList.toArray(), QueryConstants.IN);
			DataAccessUtil.getInstance().delete(deleteCriteria);
		}
		// IS_FULL_SYNC_ENABLED is set to false only after a run with no stop-sync reply and no
		// per-row exception.
		if (syncdisrupted == false) {
			ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician full sync completed.", "");
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL", "false");
		}
		logger.log(Level.INFO, "Existing technicial sync completed...");
	}

	/**
	 * Every row in the backlog table is replayed against DC, by Save or delete depending on the
	 * user's current roles. Rows that succeed, and rows of users with no roles, are removed. All
	 * exceptions are caught and logged, so callers never see one.
	 */
	public static void syncITTechniciansToDCInBacklog() {
		try {
			if(!UEMMetaDataUtil.isUEMCompatible()) {
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Could not perform technician backlog sync since " + DCBundlingUtil.getInstance().getIntegProdName() + " is not compatible", "");
				return;
			}
			logger.log(Level.INFO, "Syncing backlog technicians to DC.");
			ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician backlog sync started.", "");
			SelectQuery backlog = new SelectQueryImpl(Table.getTable("SDPDCTechnicianSyncBacklog"));
			backlog.addSelectColumn(Column.getColumn("SDPDCTechnicianSyncBacklog", "*"));
			DataObject backlogDO = DataAccessUtil.getInstance().get(backlog);
			boolean syncdisrupted = false;
			// An empty backlog ends the method with neither a completion entry nor a delete.
			if (!backlogDO.isEmpty()) {
				ArrayList<Long> userIdList = new ArrayList<Long>();
				Iterator allTechRows = backlogDO.getRows("SDPDCTechnicianSyncBacklog");
				while (allTechRows.hasNext()) {
					Row currRow = (Row) allTechRows.next();
					Long userId = (Long) currRow.get("USERID");
					logger.log(Level.INFO, "user id {0}", new Object[] { userId });
					Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);

					// A user with one of the four DC roles is saved, one with roles but none of
					// those is deleted from DC, and one with no role list is dropped from the
					// backlog without any call.
					ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
					DCBundlingUtil.UserCallState callState = null;
					if (roleList != null) {
						if (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest")) {
							if (roleList.contains("DCAdmin")) {
								prop.put("role", "DCAdmin");
							}
							else if (roleList.contains("DCGuest")) {
								prop.put("role", "DCGuest");
							}
							prop.put("sdpRole",DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
						}
						else {
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", prop);
						}
					}
					else {
						userIdList.add(userId);
						logger.log(Level.INFO, "User ID: {0} no implied roles so deleted from backlog", new Object[] { userId });
						ServiceDeskUtil.getInstance().populateErrorLog("Inventory",
								"Technician backlog sync: Could not delete userID : " + userId + " from " + DCBundlingUtil.getInstance().getIntegProdName() + " since login details have been deleted.", "");
					}
					// No call was made for users without roles; they are only removed from the backlog
					if (callState == null) {
						continue;
					}
					// A stop-sync reply breaks out, and since cleanup runs only when the sync
					// wasn't disrupted, no backlog rows are removed, not even earlier successes.
					if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_STOPSYNC)) {
						syncdisrupted = true;
						break;
					}
					if (callState.equals(DCBundlingUtil.UserCallState.SUCCESS)) {
						userIdList.add(userId);
						logger.log(Level.INFO, "User ID: {0} synced successfully from backlog", new Object[] { userId });
					}
					if (callState.equals(DCBundlingUtil.UserCallState.FAILURE_BACKLOG)) {
						logger.log(Level.INFO, "User ID: {0} failed to sync and was backlogged.", new Object[] { userId });
					}
				}
				if (syncdisrupted == false) {
					if (userIdList.size() > 0) {
						// Matching rows are removed from the loaded DataObject and then written
						// back with update, so only rows read at the start of the sync can be
						// deleted.
						backlogDO.deleteRows("SDPDCTechnicianSyncBacklog", new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userIdList.toArray(), QueryConstants.IN));
						DataAccessUtil.getInstance().update(backlogDO);
					}
					ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician backlog sync completed.", "");
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to sync backlog technicians to DC");
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "Technician backlog sync failed. Exception : " + e.getMessage(), "");
			}
			catch (Exception ee) {
				logger.log(Level.INFO, "Error while adding error log : {0}", new Object[] { ee.getMessage() });
			}
			e.printStackTrace();
		}
	}

	/**
	 * Streams a URL into destDirectory/fileName.extension, returning false at once if any argument
	 * is null or empty. The file name is stripped of traversal characters and the folder is
	 * created if missing. The copy runs in 1024-byte chunks; true means the stream reached its
	 * end, false means an exception was logged.
	 */
	private static boolean downloadFileFromURL(String url, String destDirectory, String fileName, String extension) throws Exception {
		if (url != null && destDirectory != null && fileName != null && extension != null) {
			if (!"".equals(url) && !"".equals(destDirectory) && !"".equals(fileName) && !"".equals(extension)) {
				// Only non-iss downloads are held to the canonical path check below; the iss file
				// goes to the bin folder, outside the DC folder.
				boolean isIssDownload = extension.equals("iss");
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
				String installDest = destDirectory + File.separator + fileName + "." + extension;
				File destDir = new File(destDirectory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				FileOutputStream fileStream = null;
				BufferedInputStream inputStream = null;
				File fileObj = new File(installDest);
				String canoFilePath = fileObj.getCanonicalPath();
				File homePath = new File(SDDataManager.getInstance().getRootDir());
				// The allowed prefix is the canonical root plus "DC" and a separator, e.g. a root
				// of /opt/sdp gives /opt/sdp/DC/, so the setup file must resolve inside it.
				String canonicalPath = homePath.getCanonicalPath() + File.separator + "DC" + File.separator;
				File installFile = new File(canoFilePath);
				if (!isIssDownload && !canoFilePath.startsWith(canonicalPath)) {
					throw new Exception("Attempt For Path Traversal Error: untrusted canonical path occurs while silent installation with " + "downloadFileFromUrl" + " in DC");
				}
				// The file is created before writing if absent; an existing file is overwritten
				// from its start by the FileOutputStream.
				if (!installFile.exists()) {
					installFile.createNewFile();
				}
				try {
					fileStream = new FileOutputStream(installFile);
					inputStream = new BufferedInputStream(new URL(url).openStream());
					byte[] dataBuffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
						fileStream.write(dataBuffer, 0, bytesRead);
					}
					// Returning here still runs the finally block, so the streams are closed on
					// success too.
					return true;
				}
				catch (Exception e) {
					logger.log(Level.WARNING, "Exception while downling from URL : ", e);
				}
				finally {
					// Errors while closing are swallowed, so they never change the result already
					// chosen.
					try {
						fileStream.close();
						inputStream.close();
					}
					catch (Exception ex) {}
				}
				return false;
			}
		}
		return false;
	}
}
