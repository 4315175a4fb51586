package com.calvodex.servicedesk.usermerge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which may return a subclass; the protected and public no-op
 * methods below are the points such a subclass can fill in for MSP or SCP setups.
 */
public class UserMergeUtil {

    /**
     * Shared by all instances; most failures are logged here and then turned into a false, null or
     * failure-map result rather than thrown.
     */
    private static Logger logger = Logger.getLogger(UserMergeUtil.class.getName());

    /**
     * Cached result of getInstance; it is set on the first call and reused afterwards.
     */
    private static UserMergeUtil umUtil = null;
    /**
     * Bridge to service-desk-only cleanup and exclusion rules, loaded by reflection in the static
     * block. It stays null in asset builds and when the reflective load fails. Every use below
     * sits behind an isAssetBuild check.
     */
    private static AeSdpBridgeInterface userMergeServicedeskUtil = null;

    /**
     * Values of UserMergeDetails.STATUS. canAllowMerge lets a new merge start only when the newest
     * row holds Completed, or when there is no row at all.
     */
    public static final String USERMERGESTATUS_STARTED = "Started";
    public static final String USERMERGESTATUS_PARTIAL = "Partial";
    public static final String USERMERGESTATUS_COMPLETED = "Completed";

    /**
     * Outcome values stored under MERGE_STATUS_STRING in result maps, and the mode argument that
     * getCSVUtilObject and addEntryToAttachment use to choose the success or failure CSV.
     */
    public static final String MERGE_SUCCESS = "success";
    public static final String MERGE_FAILURE = "failure";

    /**
     * Keys of the result map built by mergeUsers. MERGE_FAILURE_MESSAGE is also the extra CSV
     * column that the failure file adds for each child row.
     */
    public static final String MERGE_STATUS_STRING = "status";
    public static final String MERGE_FAILURE_MESSAGE = "errorMsg";

    public static final String MODULENAME = "user-merge";
    /**
     * Keys inside the MERGEDATA JSON column. selected_users holds the pairs still to process as
     * [parentId, childId] arrays. The success and failure lists collect processed pairs, and
     * initiator_view records which UI started the merge.
     */
    private static final String MERGEDATA_SELECTED_USERS = "selected_users";
    private static final String MERGEDATA_INITIATOR_VIEW = "initiator_view";
    private static final String MERGEDATA_SELECTED_DOMAINS = "selected_domains";
    private static final String MERGEDATA_SUCCESS_LIST = "success_users_list";
    private static final String MERGEDATA_FAILURE_LIST = "failure_users_list";
    private static final String USERMERGE_SCHEDULE = "UserMergeSchedule";
    private static final String USERMERGE_TEMPLATE = "UserMergeTemplate";

    /**
     * The {mergeid} placeholder is replaced in getCSVUtilObject, so merge 42 writes
     * userMerge_42_success and userMerge_42_failure.
     */
    private static final String CSV_BASEFILENAME_SUCCESS = "userMerge_{mergeid}_success";
    private static final String CSV_BASEFILENAME_FAILURE = "userMerge_{mergeid}_failure";
    /**
     * Parallel arrays: the CSV column at index i reads key CSV_KEYS[i] from each row map and
     * prints CSV_HEADERS[i] as its title. The keys match those produced by constructUserDataJSON,
     * plus the isParent label added by getUserPropertiesHashMap.
     */
    private static final String[] CSV_KEYS = new String[]{"userId", "firstName", "middleName", "lastName", "loginName", "loginId", "primaryEmail", "domainName", "department", "isParent"};
    private static final String[] CSV_HEADERS = new String[]{"User Id", "Name", "Middle Name", "Last Name", "Login Name", "Login Id", "Email ID", "Domain", "Department", "Parent / Child"};

    /**
     * Column types stored in dependency map entries. getRelatedTables picks one type for each
     * related column, and updateDependentTables uses the type to choose how the child's rows are
     * moved.
     */
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL = "SINGLE_COLUMN_GENERAL";
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_PK = "SINGLE_COLUMN_PK";
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_UK = "SINGLE_COLUMN_UK";
    private static final String DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK = "MULTIPLE_COLUMN_PK";
    private static final String DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK = "MULTIPLE_COLUMN_UK";
    /**
     * Keys of each dependency entry HashMap. COMBINEDKEYCOLUMNS is present only for composite keys
     * and lists the other key columns, without the user column itself.
     */
    private static final String DEPENDENCY_MAP_KEY_TABLENAME = "TABLENAME";
    private static final String DEPENDENCY_MAP_KEY_COLUMNNAME = "COLUMNNAME";
    private static final String DEPENDENCY_MAP_KEY_COLUMNTYPE = "COLUMNTYPE";
    private static final String DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS = "COMBINEDKEYCOLUMNS";

    /**
     * Read by position in getMergeDetailsAsJSON, so the order of these names must match the order
     * of the puts there.
     */
    private static final String[] MERGEDETAILSJSON_KEYS = new String[]{"mergeId", "errorLogId", "initiator", "initiationTime"};
    /**
     * Assigned in the first static block. That block runs before the block that calls
     * populateUIRenderer, so the path is already set when it is read.
     */
    private static final String USERMERGEUIJSON_FILEPATH;
    
    static {
	// A failure here is only logged. It leaves the bridge null, and the later isAssetBuild guards
	// do not check for that.
	try {
	    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
		// The implementation class is loaded by name, so asset builds need not contain the
		// service-desk classes at compile time.
		userMergeServicedeskUtil = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to initialize static members : {0}", e.getMessage());
	}
	// The renderer JSON is read from the configuration directory returned by SDDataManager.
	USERMERGEUIJSON_FILEPATH = SDDataManager.getInstance().getConfDir()+"userMergeRenderer.json";
    }
    
    /**
     * Merge rules for user attributes. COPY fills the parent only when the parent's value is
     * empty. COMPARE keeps whichever of the two values wins in compareAndRetrieveValue. Each
     * attribute's rule is assigned in the static maps below.
     */
    public static final String COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE = "COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE";
    public static final String COMPARE_AND_RETAIN_HIGHER_VALUE = "COMPARE_AND_RETAIN_HIGHER_VALUE"; 
    
    /**
     * Per-pair working state, replaced by getCIIDPairs at the start of each pair. parentCIID and
     * childCIID are read index by index as matching pairs. portalID lists helpdesks where both
     * users are active, childPortalID lists every helpdesk of the child, and
     * newlyAddedParentPortalID lists helpdesks where the parent was just added.
     */
    private ArrayList<Long> parentCIID = new ArrayList<Long>();
    private ArrayList<Long> childCIID = new ArrayList<Long>();
    private ArrayList<Long> portalID = new ArrayList<Long>();
    private ArrayList<Long> childPortalID = new ArrayList<Long>();
    private ArrayList<Long> newlyAddedParentPortalID = new ArrayList<Long>();
    /**
     * Names of the form attribute.subfield that have already been decided for custom-field
     * objects. compareAndUpdateFinalJson fills it so a sub-field is not decided twice.
     * handleUserApiAttributes resets it and restores it between portals.
     */
    private ArrayList<String> commonAdditionFields = new ArrayList<String>();

    /**
     * The index of each entry is the numeric criteria value sent back by the UI: 0 groups by login
     * name and 1 groups by email. The labels come from the matching resource keys in
     * OPTIONSLISTKEYS.
     */
    private static final String[] OPTIONSLIST = new String[]{"Login Name","Email ID"};
    private static final String[] OPTIONSLISTKEYS = new String[]{"sdp.admin.user.loginname","sdp.admin.usermerge.display.emailid"};

    private static final int OPTIONS_LOGINNAME = 0;
    private static final int OPTIONS_EMAILID = 1;

    /**
     * The position of each key is the index stored in USERDATA_KEYMAPPING and the slot in the
     * header and max-length arrays, so all four must stay in the same order.
     */
    private static final String[] USERDATA_KEYS = new String[] { "loginName", "firstName", "middleName", "lastName","loginId","primaryEmail","domainName","department","userId" };
    /**
     * Filled by populateUIRenderer from cache, from file, or from built-in defaults. The two
     * arrays are kept the same length.
     */
    private static Integer[] userData_ColumnMaxLen = null;
    private static String[] userData_Headers = null;
    /**
     * Maps the string form of a Column such as AaaLogin.NAME to its index in USERDATA_KEYS.
     */
    private static final Map<String, Integer> USERDATA_KEYMAPPING;
    /**
     * Attribute name to merge rule. ORGUSER_JSON applies to the org-level user and USER_JSON to
     * the helpdesk-level user. USER_DATATYPE names the type that compareAndRetrieveValue compares.
     */
    private static final Map<String, String> USER_JSON ;
    private static final Map<String, String> ORGUSER_JSON ;
    private static final Map<String, String> USER_DATATYPE;
    
    /**
     * Tries the cache first, then the configuration file, then hard-coded defaults. Any failure
     * along the way sets setDefaultVal, so after this method both arrays hold either the full JSON
     * values or the full defaults.
     */
    private static void populateUIRenderer() {
	JSONObject uiJson = null;
	boolean setDefaultVal = false;
	try {
	    uiJson = (JSONObject) CacheUtil.getFromCache("USERMERGE_UIRENDERERJSON");
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from cache. Going to read from file.");
	}
	if(uiJson == null) {
	    logger.log(Level.INFO, "UI renderer values unavailable in cache. Going to read from configuration file.");
	    try {
		uiJson = CommonUtil.getInstance().readJSONFile(USERMERGEUIJSON_FILEPATH);
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from configuration file : {0}", e.getMessage());
		setDefaultVal = true;
	    }
	    try {
		// Stores whatever the file read returned, so later calls that find it in the cache skip
		// the file.
		CacheUtil.addToCache("USERMERGE_UIRENDERERJSON", uiJson, null);
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while caching UI renderer values : {0}", e.getMessage());
	    }
	}
	if(uiJson != null) {
	    try {
		JSONArray uiHeaders = (JSONArray) uiJson.get("userdata_headers");
		JSONArray uiColumnLen = (JSONArray) uiJson.get("userdata_columnmaxlen");
		// An empty header list counts as an error, which sends control to the catch block and the
		// defaults.
		if(uiHeaders.length() > 0) {
		    userData_Headers = new String[uiHeaders.length()];
		    userData_ColumnMaxLen = new Integer[uiHeaders.length()];
		    // Pre-filled with -1. If the length array is shorter than the header array, get(i)
		    // throws, and the catch replaces both arrays with the defaults.
		    Arrays.fill(userData_ColumnMaxLen, -1);
		    for(int i=0;i<uiHeaders.length();i++) {
			userData_Headers[i] = (String) uiHeaders.get(i);
			userData_ColumnMaxLen[i] = (Integer) uiColumnLen.get(i);
		    }
		}
		else {
		    throw new Exception("Empty list values obtained for headers.");
		}
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from JSON : {0}", e.getMessage());
		logger.log(Level.SEVERE, "",e);
		setDefaultVal=true;
	    }
	}
	if(setDefaultVal) {
	    logger.log(Level.INFO, "Setting default values for UI renderer. : {0}", setDefaultVal);
	    // Nine default header keys in USERDATA_KEYS order, each paired by position with the
	    // lengths on the next line.
	    userData_Headers = new String[]{"sdp.admin.user.loginname","sdp.admin.requesterDef.name","sdp.admin.requesterDef.middleName","sdp.admin.requesterDef.lastName","sdp.admin.usermerge.display.loginid","sdp.admin.usermerge.display.emailid","sdp.admin.user.domainname","sdp.admin.requesterDef.deptName","sdp.admin.requesterDef.userID"};
	    userData_ColumnMaxLen = new Integer[]{22,40,22,22,-1,32,22,22,-1};
	}
    }
    
    static {
	// The maps are created before populateUIRenderer runs and before any entries are added;
	// everything in this block runs once, at class load.
	USERDATA_KEYMAPPING = new HashMap<String, Integer>();
	USER_JSON = new HashMap<String,String>() ;
	ORGUSER_JSON =  new HashMap<String,String>();
	USER_DATATYPE = new HashMap<String, String>();
	populateUIRenderer();
	// Keys are built with Column.getColumn(...).toString(), the same form that
	// getUserDataObjectKey receives, so row columns resolve to JSON keys. For example
	// DepartmentDefinition.DEPTNAME maps to index 7, which is "department".
	USERDATA_KEYMAPPING.put(Column.getColumn("AaaLogin", "NAME").toString(), OPTIONS_LOGINNAME);
	USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "FIRSTNAME").toString(), OPTIONS_LOGINNAME+1);
	USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "MIDDLENAME").toString(), OPTIONS_LOGINNAME+2);
	USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "LASTNAME").toString(), OPTIONS_LOGINNAME+3);
	USERDATA_KEYMAPPING.put(Column.getColumn("AaaLogin", "LOGIN_ID").toString(), OPTIONS_LOGINNAME+4);
	USERDATA_KEYMAPPING.put(Column.getColumn("AaaContactInfo", "EMAILID").toString(), OPTIONS_LOGINNAME+5);
	USERDATA_KEYMAPPING.put(Column.getColumn("DomainInfo", "DOMAINNAME").toString(), OPTIONS_LOGINNAME+6);
	USERDATA_KEYMAPPING.put(Column.getColumn("DepartmentDefinition", "DEPTNAME").toString(), OPTIONS_LOGINNAME+7);
	USERDATA_KEYMAPPING.put(Column.getColumn("AaaUser", "USER_ID").toString(), 8);
	// Org-level rules: custom fields, phone and mobile are copied only when the parent's value is
	// empty, and the VIP flag keeps the higher value, so true wins.
	ORGUSER_JSON.put("user_udf_fields" , COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	ORGUSER_JSON.put("phone", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	ORGUSER_JSON.put("mobile", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	ORGUSER_JSON.put("is_vipuser",COMPARE_AND_RETAIN_HIGHER_VALUE);
	// Helpdesk-level rules. Approver flags, the approval limit, the hourly cost and the view scope
	// keep the higher value. Custom fields, CI fields and project roles are copied only into empty
	// parent values.
	USER_JSON.put("user_udf_fields", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	USER_JSON.put("ci_user_fields", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	USER_JSON.put("project_roles", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
	USER_JSON.put("service_request_approver",COMPARE_AND_RETAIN_HIGHER_VALUE);
	USER_JSON.put("purchase_approval_limit",COMPARE_AND_RETAIN_HIGHER_VALUE);
	USER_JSON.put("purchase_approver",COMPARE_AND_RETAIN_HIGHER_VALUE);
	USER_JSON.put("cost_per_hour",COMPARE_AND_RETAIN_HIGHER_VALUE);
	USER_JSON.put("requester_allowed_to_view",COMPARE_AND_RETAIN_HIGHER_VALUE);
	// Chooses the comparison in compareAndRetrieveValue, matched case-insensitively. An attribute
	// missing from this map, such as a custom sub-field, gets no value written when both sides
	// hold values.
	USER_DATATYPE.put("is_vipuser","Boolean");
	USER_DATATYPE.put("service_request_approver","Boolean");
	USER_DATATYPE.put("purchase_approver","Boolean");
	USER_DATATYPE.put("purchase_approval_limit","Double");
	USER_DATATYPE.put("cost_per_hour","Double");
	USER_DATATYPE.put("requester_allowed_to_view","Long");
    }

    /**
     * The first call asks ServiceDeskUtil for the class registered as USERMERGE_UTIL, which can be
     * a subclass. If that fails or returns null, it falls back to this class. The result is kept
     * in umUtil.
     */
    public static UserMergeUtil getInstance() {
        if (umUtil == null) {
            try {
                umUtil = (UserMergeUtil) ServiceDeskUtil.getUtilClassInstance("USERMERGE_UTIL", null);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE,  "Unable to instantiate class for UserMergeUtil:", e);
            }
            if(umUtil == null) {
                umUtil = new UserMergeUtil();
            }
        }
        return umUtil;
    }

    /**
     * Returns true when the newest UserMergeDetails row has status Completed, or when there is no
     * row, because getLastMergeStatus defaults to Completed.
     */
    public boolean canAllowMerge() throws Exception {
        String status = getLastMergeStatus();
        if(status != null && status.equals(USERMERGESTATUS_COMPLETED)) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to Completed so that a system with no merge history allows a first merge.
     */
    private String getLastMergeStatus() throws Exception {
	String status = USERMERGESTATUS_COMPLETED;
	Row r = getLastMergeRow();
	if(r != null) {
	    status = (String) r.get("STATUS");
	}
	return status;
    }

    /**
     * Reads the newest merge row from the common cache, which is tied to the UserMergeDetails
     * table. On a miss it reloads from the database and caches the result.
     */
    private Row getLastMergeRow() throws Exception {
	String userMergeCacheName = "USERMERGE_DETAILS";
        ArrayList cacheDependentTables=new ArrayList();
        cacheDependentTables.add("UserMergeDetails");
	Row r = ((SDPCacheRepositoryImpl)CacheManager.getCacheRepository()).getFromCommonCache(userMergeCacheName,cacheDependentTables,true);
	if(r==null){
	    r = updateUserMergeCache();
	}
	return r;
    }
    
    /**
     * Reloads the newest row and stores it in both the local and the common cache. When no row
     * exists nothing is cached and null is returned, so the next lookup queries again.
     */
    private Row updateUserMergeCache() throws Exception {
	Row r = getLastRowUserMergeDetails();
	if(r!=null){
	    String cacheName = "USERMERGE_DETAILS";
	    ArrayList cacheDependentTables=new ArrayList();
	    cacheDependentTables.add("UserMergeDetails");
	    CacheUtil.addToCache(cacheName,r,cacheDependentTables);
	    ((SDPCacheRepositoryImpl)CacheManager.getCacheRepository()).addToCommonCache(cacheName,r,cacheDependentTables);
	}
	return r;
    }
    
    /**
     * Sorting by INITIATION_TIME descending and limiting the range to one row returns the most
     * recently started merge. Errors are logged and give null, the same result as having no rows.
     */
    public Row getLastRowUserMergeDetails() {
	Row row = null;
	SelectQuery sq = getUserMergeDetailsSQWithSort(false);
	sq.setRange(new Range(1, 1));
	try {
	    DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
	    if (!dObject.isEmpty()) {
		row = dObject.getFirstRow("UserMergeDetails");
	    }
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "DataAccessException : {0}", e);
	}
	return row;
    }

    /**
     * Returns null when no merge has been recorded, because getMergeDetailsAsJSON returns null for
     * a null row. Returns an empty object when reading fails.
     */
    public JSONObject getLastMergeAsJSON() {
	JSONObject lastMerge = new JSONObject();
	try {
	    lastMerge = getMergeDetailsAsJSON(getLastMergeRow());
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to fetch last merge details : {0}", e.getMessage());
	}
	logger.log(Level.FINE, "prevMerge : {0}",lastMerge);
	return lastMerge;
    }

    /**
     * Converts the initiator id to a user name and formats the time for the current user. A
     * missing ERRORLOGID becomes a null value. If a conversion throws, the keys filled so far are
     * still returned.
     */
    private JSONObject getMergeDetailsAsJSON(Row r) {
	if (r != null) {
	    JSONObject mergeDetailsJSON = new JSONObject();
	    try {
		String mergeId = ((Long)r.get("MERGEID")).toString();
		String initiatedBy = ServiceDeskUtil.getInstance().getUserName((Long)r.get("INITIATOR"));
		String initiationTime  = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)r.get("INITIATION_TIME"),"-");
		String errorLogId = (r.get("ERRORLOGID") != null ? ((Long) r.get("ERRORLOGID")).toString() : null);
		mergeDetailsJSON.put(MERGEDETAILSJSON_KEYS[0], mergeId);
		mergeDetailsJSON.put(MERGEDETAILSJSON_KEYS[1], errorLogId);
		mergeDetailsJSON.put(MERGEDETAILSJSON_KEYS[2], initiatedBy);
		mergeDetailsJSON.put(MERGEDETAILSJSON_KEYS[3], initiationTime);
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while converting usermergedetails row object to readable string : {0}", e.getMessage());
		e.printStackTrace();
	    }
	    return mergeDetailsJSON;
	}
	return null;
    }

    /**
     * Method that determines if the last merge is still incomplete and has to be continued
     */
    public boolean continueLastMerge() throws Exception {
	return !canAllowMerge();
    }

    /**
     * Builds the filter panel data: localized option labels, whose index is the criteria value,
     * and domain names followed by the localized "none" entry.
     */
    public JSONObject getFilters(SDResourceBundle bnd) throws Exception {
	JSONObject filterObject = new JSONObject();
	JSONObject tempObj = getOptions(bnd);
	JSONArray tempList = (JSONArray)tempObj.get("options");
	filterObject.put("options", tempList);
	tempObj = getDomains(bnd);
	tempList = (JSONArray)tempObj.get("domains");
	filterObject.put("domains", tempList);
	return filterObject;
    }

    /**
     * Used to determine if the user is opening the merge work flow diagram for 
     * the first time.
     * 
     * Checks the cache USERMERGE_FILTERVISITORIDS to see if the user is in the list. 
     * If user is in the list, then don't show work flow diagram, else show work flow diagram.
     * 
     * If cache value is empty, add the user ID to the cache. Return true.
     * 
     * If cache value is not empty, and the user ID is not in the cache value, add the user ID to the cache. Return true.
     * 
     * If cache value is not empty, and the user ID is in the cache value, return false.
     * 
     * @return boolean value that determines if the work flow diagram should be displayed or not.
     */
    public boolean showMergeWorkflowDiagramOnFilterLoad() {
	try {
	    Long userId = ServiceDeskUtil.getInstance().getUserId();
	    ArrayList userList = (ArrayList)CacheUtil.getFromCache("USERMERGE_FILTERVISITORIDS");
	    if (userList == null) {
		userList = new ArrayList();
		userList.add(userId);
		CacheUtil.addToCache("USERMERGE_FILTERVISITORIDS", userList, null);
		return true;
	    }
	    else {
		if(!userList.contains(userId)) {
		    userList.add(userId);
		    return true;
		}
		else {
		    return false;
		}
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to check and update filter first visit information. : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "",e);
	    return false;
	}
    }
    
    /**
     * Labels are added in OPTIONSLIST order, so list position 0 or 1 is the criteria value that
     * checkFilterOptions later accepts.
     */
    private JSONObject getOptions(SDResourceBundle bnd) throws Exception {
		
	JSONObject filterOptionList = new JSONObject();
	ArrayList  tempList = new ArrayList();
	for(int i=0;i<OPTIONSLIST.length;i++) {
	    tempList.add(bnd.getString(OPTIONSLISTKEYS[i]));
	}
	filterOptionList.put("options", tempList);
	return filterOptionList;
    }

    /**
     * Takes the keys of the TreeMap, which come out sorted, and drops null keys. It then appends
     * the localized "none" label as the choice for users without a domain.
     */
    private JSONObject getDomains(SDResourceBundle bnd) throws Exception {
	JSONObject filterDomainList = new JSONObject();
	ArrayList  domainList = new ArrayList();
	
	String val = null;
	TreeMap tm  =  AssetUtil.getInstance().getAllDomainForLogin(false);
	Set set = tm.keySet();
	Iterator it = set.iterator();
	while(it.hasNext()){
	    val = (String)it.next();
	    if(val!=null){
		domainList.add(val);
	    }
	}
	// Other methods here compare against the literal "None" to detect the no-domain choice.
	domainList.add(bnd.getString("common.none"));
	filterDomainList.put("domains", domainList);
	return filterDomainList;
    }
    
    /**
     * JSONObject:
     *	{
     *		'criteria': String,
     *		'domainOptions' : 	{
     *				'domain1' : String,
     *				'domain2' : String
     *			 	}
     *	}
     */
    public boolean checkFilterOptions(JSONObject filterObject) {

	Boolean domain1IsPublic = true;
	Boolean domain2IsPublic = true;

	// check criteria value
	try {
	    // criteria arrives as a string; a non-numeric value or a non-string type is caught and
	    // rejected.
	    int criteria = Integer.parseInt((String)filterObject.get("criteria"));
	    // Only 0 (login name) and 1 (email) are valid, matching the length of OPTIONSLIST.
	    if(criteria<0 || criteria>=OPTIONSLIST.length) {
		return false;
	    }
	}
	catch(Exception e) {
	    return false;
	}	

	// check domain values
	try {
	    JSONObject domainObject = (JSONObject)filterObject.get("domainOptions");
	    String domain1 = (String)domainObject.get("domain1");
	    String domain2 = (String)domainObject.get("domain2");

	    // values should not be null
	    if(domain1 == null || domain2 == null) {
		return false;
	    }

	    // if both domains are same, return fail.
	    if(domain1 != null && domain2 != null && domain1.equals(domain2)) {
		return false;
	    }

	    DataObject domain_1;
	    DataObject domain_2;

	    // check for domains -> public/private for domain1
	    if(!"None".equals(domain1)) {
		domain_1 = ScanUtil.getInstance().getDomainInfo(domain1);
		if(domain_1 == null) {
		    return false;
		}
		else {
		    domain1IsPublic = ((Boolean)domain_1.getFirstValue("DomainInfo","ISPUBLIC")).booleanValue();
		}
	    }

	    // check for domains -> public/private for domain2
	    if(!"None".equals(domain2)) {
		domain_2 = ScanUtil.getInstance().getDomainInfo(domain2);
		if(domain_2 == null) {
		    return false;
		}
		else {
		    domain2IsPublic = ((Boolean)domain_2.getFirstValue("DomainInfo","ISPUBLIC")).booleanValue();
		}
	    }
	}
	catch(Exception e) {
	    return false;
	}

	// all checks passed. Parameters are valid.
	filterObject.put("domain1IsPublic",domain1IsPublic);
	filterObject.put("domain2IsPublic",domain2IsPublic);
	return true;
    }

    /**
     * With false, the newest rows come first, which getLastRowUserMergeDetails depends on.
     */
    private SelectQuery getUserMergeDetailsSQWithSort(boolean isAscending) {
	SortColumn sc = new SortColumn(Column.getColumn("UserMergeDetails", "INITIATION_TIME"), isAscending);
	return getUserMergeDetailsSQ(null, sc);
    }
    
    /**
     * Selects every UserMergeDetails column; criteria and sort are added only when given.
     */
    private SelectQuery getUserMergeDetailsSQ(Criteria c, SortColumn sc) {
	SelectQuery sq = new SelectQueryImpl(Table.getTable("UserMergeDetails"));
	sq.addSelectColumn(Column.getColumn("UserMergeDetails", "*"));
	if(c != null) {
	    sq.setCriteria(c);
	}
	if(sc != null) {
	    sq.addSortColumn(sc);
	}
	
	return sq;
    }
    
    public SelectQuery getUserMergeDetailsSQWithCriteria(Criteria c) {
	return getUserMergeDetailsSQ(c, null);
    }
    
    /**
     * Builds the list-view base query once and caches the template. Callers always get a clone
     * with crit ANDed in, so their changes never reach the cached template. Returns null when crit
     * is null or when building fails.
     */
    public SelectQuery getUserMergeListViewQuery(Criteria crit) throws Exception {
	if(crit == null) {
	    return null;
	}
      SelectQuery sql = null, sql2 = null;
      try{
        sql = (SelectQuery) CacheUtil.getFromCache("USERMERGE_LISTVIEW_QUERY");
            if (sql == null) {
              sql2 = new SelectQueryImpl(Table.getTable("AaaUser"));
              // Left joins keep users who lack a domain, department, login or contact row; their
              // missing columns come back null.
              Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
            // Only ACTIVE SDUser rows appear. Caller criteria are added to this one with AND.
            Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
              sql2.setCriteria(cr);

              sql2.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
              sql2.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
              sql2.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
              sql2.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
              sql2.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
              sql2.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
              sql2.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
              sql2.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
              sql2.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
	      // The MSP or SCP hook runs before caching, so its changes become part of the cached
	      // template.
	      if(ServiceDeskUtil.isMSPOrSCP())
		{
		  modifyUserMergeListViewQuery(sql2);
		}
              CacheUtil.addToCache("USERMERGE_LISTVIEW_QUERY", sql2, null);
              // The clone is returned rather than sql2, because sql2 is the cached template.
              sql = (SelectQuery)sql2.clone();
          }
          else {
            sql = (SelectQuery)sql.clone();
          }

        sql.setCriteria(sql.getCriteria().and(crit));
        return sql;
      }
      catch(Exception e){
	logger.log(Level.SEVERE,"Exception which generating base query : {0}",e);
      }
      return null;
    }

    /**
     * No-op here; a subclass may add joins or columns to the list-view template.
     */
    public void modifyUserMergeListViewQuery(SelectQuery sql) throws Exception {
      //to be overridden in the extended classes
    }
    
    /**
     * Adds a LIKE filter on login name or email for the search text. For example "jo" becomes
     * "*jo*", which matches "john" and "major". Any other criteria value leaves crit null.
     * Exceptions are logged and the query is returned as it was.
     */
    public SelectQuery setCustomCriteria(SelectQuery sq, JSONObject selFilter, String searchValue) {
	try {
	    int groupByClause = Integer.parseInt((String)selFilter.get("criteria"));
	    Criteria criteria = sq.getCriteria();
	    int compare = QueryConstants.LIKE;
	    String value = "*" + searchValue + "*";
	    Criteria crit = null;
	    
	    if (groupByClause == OPTIONS_LOGINNAME) {
		crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), value, compare, false);
	    } else if (groupByClause == OPTIONS_EMAILID) {
		crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), value, compare, false);
	    }
	    if (criteria != null) {
		criteria = criteria.and(crit);
	    } else {
		criteria = crit;
	    }
	    sq.setCriteria(criteria);
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to set custom sort : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "", e);
	}
	return sq;
    }
    
    /**
     * Existing sort columns are removed from the front, and then the chosen column is added in the
     * requested direction. Domain is added as an ascending secondary sort when includeDomainSort
     * is set. Unknown criteria values add no sort.
     */
    public SelectQuery setCustomSort(SelectQuery sq, JSONObject selFilter, boolean isAscending, boolean includeDomainSort) {
	try {
	    int groupByChoice = Integer.parseInt((String)selFilter.get("criteria"));
	    List sortColumns = sq.getSortColumns();
	    for(int i=0;i<sortColumns.size();i++) {
		sq.removeSortColumn(0);
	    }
	    switch (groupByChoice) {
		case OPTIONS_LOGINNAME : {
		    sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), isAscending));
		    if (includeDomainSort) {
			sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		    }
		    break;
		}
		    
		case OPTIONS_EMAILID : {
		    sq.addSortColumn(new SortColumn(Column.getColumn("AaaContactInfo", "EMAILID"), isAscending));
		    if (includeDomainSort) {
			sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		    }
		    break;
		}
		
		default : logger.log(Level.INFO, "Incorrect filter value. Hence not applying custom sort.");
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to set custom sort : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "", e);
	}
	return sq;
    }
    
    /**
     * Two real domains give DOMAIN_ID IN (id1, id2). If one side is "None", the result is
     * DOMAIN_ID null OR DOMAIN_ID equal to the other domain's id. For example ("None", "Sales")
     * matches users with no domain and users in Sales. Returns null if a lookup throws.
     */
    private Criteria getDomainIdCriteria(String domain1, String domain2) {
	Criteria cr = null;
	try {
	    if(!"None".equals(domain1) && !"None".equals(domain2)) {
		Long[] domainList = new Long[2];
		domainList[0] = getDomainId(domain1);
		domainList[1] = getDomainId(domain2);
		cr = new Criteria(Column.getColumn("SDUser","DOMAIN_ID"),domainList,QueryConstants.IN);
	    }
	    else {
		String domain = ("None".equals(domain1) ? domain2 : domain1);
		cr = new Criteria(Column.getColumn("SDUser","DOMAIN_ID"),null,QueryConstants.EQUAL);
		cr = cr.or(new Criteria(Column.getColumn("SDUser","DOMAIN_ID"),getDomainId(domain),QueryConstants.EQUAL));		
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to fetch domainCriteria : {0}",e.getMessage());
	    logger.log(Level.SEVERE, "",e);
	}
	return cr;
    }

    /**
     * Restricts the base list-view query to the two chosen domains and then adds the default sort
     * for the chosen grouping.
     */
    public SelectQuery getUserMergeListViewQueryForMergeView(JSONObject selFilter) throws Exception {
	JSONObject domainChoice = (JSONObject)selFilter.get("domainOptions");
	Criteria cr = getDomainIdCriteria((String)domainChoice.get("domain1"),(String)domainChoice.get("domain2"));
	SelectQuery sq = getUserMergeListViewQuery(cr);
	sq.setRange(new Range(1,0));
	return setDefaultSort(sq, selFilter);
    }
    
    /**
     * Adds sort columns without removing existing ones: login name or email ascending, then domain
     * name ascending. This puts the two users that share a value next to each other.
     */
    private SelectQuery setDefaultSort(SelectQuery sq,JSONObject selFilter) throws Exception {
	int groupByChoice = Integer.parseInt((String)selFilter.get("criteria"));
	SortColumn sc = null;
	switch (groupByChoice) {
	    case OPTIONS_LOGINNAME : {
		sc = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
		sq.addSortColumn(sc);
		sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		break;
	    }
		
	    case OPTIONS_EMAILID : {
		sc = new SortColumn(Column.getColumn("AaaContactInfo", "EMAILID"), true);
		sq.addSortColumn(sc);
		sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		break;
	    }

	    default : {
		logger.log(Level.INFO, "Incorrect filter value. Hence not applying any sort.");
	    }
	}
	return sq;
    }
    
    /**
     * Builds a query that returns each login name or email shared by exactly two active users in
     * the chosen domains, excluding technicians and org admins. The cached templates hold only
     * joins, selection and status filters. The domain criteria, and for email the group-by, depend
     * on the selected domains, so they are added to a clone on every call. Returns null on any
     * failure, including an unknown criteria value.
     */
    public SelectQuery getUserMergeListViewDuplicateQuery(JSONObject selFilter) {
      try{
        int groupByChoice = Integer.parseInt((String)selFilter.get("criteria"));
	JSONObject domainChoice = (JSONObject)selFilter.get("domainOptions");
	String domain1 = (String)domainChoice.get("domain1");
	String domain2 = (String)domainChoice.get("domain2");
	// When either side is "None", one of the two users is expected to have a null DOMAIN_ID.
	boolean isNullDomainSelected = (domain1.equals("None") || domain2.equals("None"));
        SelectQuery sql = null, sql2 = null;
	Criteria domainCr;
        Join join;
        List groupByList = new ArrayList(1);
        switch (groupByChoice) {
          case 0:
            sql = (SelectQuery)CacheUtil.getFromCache("USERMERGE_DUPLICATE_QUERY_LOGINNAME");

            if (sql == null) {
              sql2 = new SelectQueryImpl(Table.getTable("AaaLogin"));
              join = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              sql2.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
              Column c = (new Column("AaaLogin", "NAME")).count();
              groupByList.add(Column.getColumn("AaaLogin", "NAME"));
              // The criteria passed to GroupByClause act as a HAVING condition. Only login names
              // that occur exactly twice are kept.
              GroupByClause gbc = new GroupByClause(groupByList, new Criteria(c, Integer.valueOf(2), QueryConstants.EQUAL));
              sql2.setGroupByClause(gbc);
	      Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
              sql2.setCriteria(cr);
              CacheUtil.addToCache("USERMERGE_DUPLICATE_QUERY_LOGINNAME", sql2, null);
              sql = (SelectQuery)sql2.clone();
            }
            else {
              sql = (SelectQuery)sql.clone();
            }
	    domainCr = getDomainIdCriteria(domain1, domain2);
	    if(domainCr != null) {
		sql.setCriteria(sql.getCriteria().and(domainCr));
	    }
            break;
          case 1:
            sql = (SelectQuery)CacheUtil.getFromCache("USERMERGE_DUPLICATE_QUERY_EMAIL");
            if (sql == null) {
              sql2 = new SelectQueryImpl(Table.getTable("AaaUser"));
              join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
              sql2.addJoin(join);
              sql2.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
              Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
              // Both blank and null emails are excluded, so users without an address are never
              // grouped together.
              Criteria c2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.NOT_EQUAL);
              c2 = c2.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL));
              cr = cr.and(c2);
              sql2.setCriteria(cr);
              CacheUtil.addToCache("USERMERGE_DUPLICATE_QUERY_EMAIL", sql2, null);
              sql = (SelectQuery)sql2.clone();
            }
            else {
              sql = (SelectQuery)sql.clone();
            }

            // COUNT(DOMAIN_ID) skips nulls. With "None" selected, the two rows must have one null
            // and one non-null domain, so the count is 1. With two real domains, COUNT(DISTINCT
            // DOMAIN_ID) must be 2, so one user comes from each domain. For example, two users
            // sharing an address who are both in Sales give a distinct count of 1 and are dropped.
            int groupByDomainCount = (isNullDomainSelected ? 1 : 2);
            Column c = (new Column("AaaContactInfo", "EMAILID")).count();
            Criteria gbCr = new Criteria(c, Integer.valueOf(2), QueryConstants.EQUAL);
            c = (isNullDomainSelected ? new Column("SDUser", "DOMAIN_ID").count() : new Column("SDUser", "DOMAIN_ID").distinct().count());
            gbCr = gbCr.and(new Criteria(c, Integer.valueOf(groupByDomainCount), QueryConstants.EQUAL));
            groupByList.add(Column.getColumn("AaaContactInfo", "EMAILID"));
            GroupByClause gbc = new GroupByClause(groupByList, gbCr);
            sql.setGroupByClause(gbc);

	    domainCr = getDomainIdCriteria(domain1, domain2);
	    if(domainCr != null) {
		sql.setCriteria(sql.getCriteria().and(domainCr));
	    }
            break;
          default:
            throw new Exception("Incorrect filter choice");
        }
	  // Added last so every duplicate count ignores technicians and org admins.
	  sql.setCriteria(sql.getCriteria().and(getExcludeTechnicianCriteria()));	
	  sql.setRange(new Range(1, 0));
        return sql;
      }
      catch(Exception e){
	logger.log(Level.SEVERE,"Exception while constructing secondary query : {0}",e);
      }
      return null;
    }

    /**
     * Works on a copy of the static header array, so the suffixes never accumulate across calls.
     * The grouping column's header gets "_Filter1" and the domain header gets "_Filter2". With the
     * default headers and criteria "1", index 5 becomes
     * "sdp.admin.usermerge.display.emailid_Filter1" and index 6 gets "_Filter2". A null filter
     * leaves every header unchanged.
     */
    public ArrayList getUserMergeListViewHeaders(JSONObject selFilter) throws Exception {
	ArrayList selColumnsList = new ArrayList();
	String[] userMergeHeaders = Arrays.copyOf(userData_Headers, userData_Headers.length);
	int groupByChoice = (selFilter != null ? Integer.parseInt((String)selFilter.get("criteria")) : -1);
	int index = -1;
	if(groupByChoice == 0) {
	    // The index comes from USERDATA_KEYMAPPING, so the header order must follow USERDATA_KEYS.
	    index = USERDATA_KEYMAPPING.get(Column.getColumn("AaaLogin", "NAME").toString());
	    userMergeHeaders[index] = userMergeHeaders[index]+"_Filter1";
	}
	else if(groupByChoice == 1) {
	    index = USERDATA_KEYMAPPING.get(Column.getColumn("AaaContactInfo", "EMAILID").toString());
	    userMergeHeaders[index] = userMergeHeaders[index]+"_Filter1";
	}
	if (selFilter != null) {
	    index = USERDATA_KEYMAPPING.get(Column.getColumn("DomainInfo", "DOMAINNAME").toString());
	    userMergeHeaders[index] = userMergeHeaders[index]+"_Filter2";
	}
	selColumnsList.addAll(Arrays.asList(userMergeHeaders));
	return selColumnsList;
    }
    
    /**
     * Returns a new list each call, so callers may remove entries without affecting the static
     * array.
     */
    public ArrayList getUserMergeListViewKeys() throws Exception {
	ArrayList keyList = new ArrayList();
	keyList.addAll(Arrays.asList(USERDATA_KEYS));
	return keyList;
    }
    
    /**
     * Copies the max-length values into a new list in header order, so callers can change it
     * freely.
     */
    public ArrayList getUserMergeColumnLenList() throws Exception {
	ArrayList lenList = new ArrayList();
	lenList.addAll(Arrays.asList(userData_ColumnMaxLen));
	return lenList;
    }
    
    public JSONObject populateHeadersAndKeys(JSONObject userData, HttpServletRequest request) throws Exception {
	return populateHeadersAndKeys(userData, request, null);
    }
    
    /**
     * Adds a uiData object holding parallel header, key and length lists to userData and returns
     * the same object. When either argument is null, userData is returned unchanged.
     */
    private JSONObject populateHeadersAndKeys(JSONObject userData, HttpServletRequest request, JSONObject selFilter) throws Exception {
	if(userData != null && request != null) {
	    JSONObject uiData = new JSONObject();
	    ArrayList headerList = getUserMergeListViewHeaders(selFilter);
	    ArrayList keyList = getUserMergeListViewKeys();
	    ArrayList columnLenList = getUserMergeColumnLenList();
	    // With CMDB disabled, any ciId column is removed at the same index from all three lists,
	    // so headers, keys and lengths stay aligned.
	    if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
		if (keyList.contains("ciId")) {
		    int index = keyList.indexOf("ciId");
		    keyList.remove(index);
		    headerList.remove(index);
		    columnLenList.remove(index);
		}
	    }
	    
	    if(ServiceDeskUtil.isMSPOrSCP())
	    {
	      // No-op in this class; a subclass may add or drop columns here, and it must edit all
	      // three lists together.
	      modifyHeadersAndKeysList(headerList, keyList, columnLenList);
	    }

	    uiData.put("userMergeHeaders", headerList);
	    uiData.put("userMergeKeys", keyList);
	    uiData.put("userMergeLenList", columnLenList);
	    userData.put("uiData", uiData);
	    return userData;
	}
	return userData;
    }

    protected void modifyHeadersAndKeysList(ArrayList headerList, ArrayList keyList, ArrayList columnLenList) throws Exception
    {
      //to be overridden in the extended classes.
    }
    
    /**
     * The model's first column holds the duplicate values found by the duplicate query. Those
     * values become an IN filter on the full list-view query, and the resulting rows are read two
     * at a time as one [user, user] pair each. When the model is null or empty, userData is set to
     * an empty string. The pairing depends on the query ordering rows so that the two users
     * sharing a value are adjacent, as setDefaultSort does.
     */
    public JSONObject constructListViewObject(SelectQuery query, CVTableModelImpl model, JSONObject selFilter, HttpServletRequest request) throws Exception {
	JSONObject listViewData = new JSONObject();
	int groupByChoice = ((selFilter != null) ? Integer.parseInt((String)selFilter.get("criteria")) : -1);
	ArrayList<String> criteriaVal = new ArrayList<String>(1);
	int i = -1;
	if(model!=null)
	{
	  for(i=0;i<model.getRowCount();i++)
	  {
	    String val = (String)model.getValueAt(i,0);
	    criteriaVal.add(val);
	  }
	}
	// After the loop, i equals the row count; it stays -1 when the model is null. So only a model
	// with at least one value gets past this check.
	if(i>0) {
	    if (model != null) {
		String[] criteriaVals = criteriaVal.toArray(new String[criteriaVal.size()]);
		Criteria c = query.getCriteria();
		if(groupByChoice == OPTIONS_LOGINNAME) {
		    c = c.and(new Criteria(Column.getColumn("AaaLogin","NAME"),criteriaVals,QueryConstants.IN));
		}
		else if(groupByChoice == OPTIONS_EMAILID) {
		    // The email IN filter takes the same extra false argument as the search criteria,
		    // unlike the login-name IN filter above.
		    c = c.and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),criteriaVals,QueryConstants.IN,false));
		}
          // Technicians and org admins are excluded here as well, so every returned row belongs to
          // a user that the duplicate query also counted.
          query.setCriteria(c.and(getExcludeTechnicianCriteria()));

		JSONArray userData = new JSONArray();
		model = (CVTableModelImpl)  SelectQueryUtil.getInstance().getTableModel(query);
		if(model != null) {
		    i=0;
		    while(i<model.getRowCount()) { // two values are always chained together in each row set
			JSONArray currentData = new JSONArray();
			JSONObject userData1 = constructUserDataJSON(model.getRow(i++));
			JSONObject userData2 = constructUserDataJSON(model.getRow(i++));
			currentData.put(userData1);
			currentData.put(userData2);
			userData.put(currentData);
		    }
		    listViewData.put("userData", userData);
		}
	    }
	}
	else {
	    listViewData.put("userData", "");
	}
	listViewData = populateHeadersAndKeys(listViewData, request, selFilter);
	return listViewData;
    }

    /**
     * Builds the user filter shared by the duplicate and existence queries. It uses SDUser.USERID
     * NOT IN a subquery over PortalUsers joined to PortalTechnicians, combined with NOT IN the org
     * admin ids from MDHSettings.
     */
    private Criteria getExcludeTechnicianCriteria() throws Exception{
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        Column columnObj = Column.getColumn("PortalUsers", "USERID").distinct();
        columnObj.setTableAlias("PortalUsers");
        columnObj.setColumnName("ID");
        subQuery.addJoin(new Join("PortalUsers","PortalTechnicians",new String[] { "ID" }, new String[]{ "ID" },Join.INNER_JOIN));
        subQuery.addSelectColumn(columnObj);
        DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);
        Criteria exclude_technicianCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), subColumn, QueryConstants.NOT_IN);
        exclude_technicianCriteria = exclude_technicianCriteria.and(new Criteria(Column.getColumn("SDUser", "USERID"), MDHSettings.getInstance().getAllOrganizationAdmins().toArray(new Long[0]), QueryConstants.NOT_IN));
	return exclude_technicianCriteria;
    }
    
    /**
     * The overloads default encodeValues and isGDPRCompliance to false.
     */
    private JSONObject constructUserDataJSON(HashMap rowValues) throws Exception {
	return constructUserDataJSON(rowValues, false);
    }

    private JSONObject constructUserDataJSON(HashMap rowValues, boolean encodeValues) throws Exception {
	return constructUserDataJSON(rowValues, encodeValues, false);
    }

    /**
     * Walks one result row keyed by Column and writes only the recognised table and column pairs,
     * through populateUserDataObject. Tables are matched by alias, which equals the table name in
     * the queries built here. With isGDPRCompliance, every value except the user id is replaced by
     * "-"; the login id is set to null, which checkNull also turns into "-". Other columns reach
     * the subclass hook only on MSP or SCP.
     */
    private JSONObject constructUserDataJSON(HashMap rowValues, boolean encodeValues, boolean isGDPRCompliance) throws Exception {
	JSONObject uDataObj = new JSONObject();
	Iterator it = rowValues.keySet().iterator();
	String[] permittedDataTypes = new String[]{"String","Long"};
	while(it.hasNext()) {
	    Column key = (Column)it.next();
	    String tableName = key.getTableAlias();
	    String columnName = key.getColumnName();
	    Object value = rowValues.get(key);
	    if(tableName.equals("AaaUser")) {
		if(columnName.equals("USER_ID")) {
		    // The user id is written without the null check, because it is the key the rest of the
		    // merge flow reads back.
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[1],false,encodeValues);
		}
	    }
	    else if(tableName.equals("SDUser")) {
		if(columnName.equals("FIRSTNAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
		else if(columnName.equals("MIDDLENAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
		else if(columnName.equals("LASTNAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
	    }
	    else if(tableName.equals("AaaLogin")) {
		if(columnName.equals("LOGIN_ID")) {
		    if(isGDPRCompliance) {
			value=null;
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[1],true,encodeValues);
		}
		else if(columnName.equals("NAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true, encodeValues);
		}
	    }
	    else if(tableName.equals("DepartmentDefinition")) {
		if(columnName.equals("DEPTNAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
	    }
	    else if(tableName.equals("AaaContactInfo")) {
		if(columnName.equals("EMAILID")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
	    }
	    else if(tableName.equals("DomainInfo")) {
		if(columnName.equals("DOMAINNAME")) {
		    if(isGDPRCompliance) {
			value="-";
		    }
		    populateUserDataObject(key.toString(),value,uDataObj,permittedDataTypes[0],true,encodeValues);
		}
	    }
        else if(ServiceDeskUtil.isMSPOrSCP())
        {
          // A subclass may map its own columns into userData here, using the same encoding and
          // GDPR flags.
          this.userDataFieldConstruction(uDataObj, key, rowValues, encodeValues, isGDPRCompliance);
        }
	}
	return uDataObj;
    }

    /**
     * For String values, a null or empty value with checkNull becomes "-", and otherwise the value
     * is HTML-encoded when encodeValues is set. Long values are written as strings, so every value
     * in userData is a String, which convertJSONToHashMap relies on.
     */
    protected void populateUserDataObject(String tableColumn, Object value, JSONObject userData, String dataType, boolean checkNull, boolean encodeValues) throws Exception {
	String key = getUserDataObjectKey(tableColumn);
	if("String".equals(dataType)) {
	    if (checkNull && (value == null || ((String)value).equals(""))) {
		userData.put(key, "-");
	    }
	    else if(encodeValues) {
		userData.put(key, XSSEncoder.getInstance().encodeHTML((String)value));
	    }
	    else {
		userData.put(key, (String)value);
	    }
	}
	else if("Long".equals(dataType)) {
	    if (checkNull && value == null) {
		userData.put(key, "-");
	    }
	    else if(encodeValues) {
		userData.put(key, XSSEncoder.getInstance().encodeHTML(((Long)value).toString()));
	    }
	    else {
		userData.put(key, ((Long)value).toString());
	    }
	}
    }

    /**
     * Example: "AaaContactInfo.EMAILID" maps to index 5, which is "primaryEmail". The tableColumn
     * string must match the toString form used to build USERDATA_KEYMAPPING.
     */
    protected String getUserDataObjectKey(String tableColumn) throws Exception {
	return USERDATA_KEYS[USERDATA_KEYMAPPING.get(tableColumn)];
    }

    protected void userDataFieldConstruction(JSONObject userData, Column columnKey, HashMap rowValues, boolean encodeValues, boolean isGDPRCompliance) throws Exception {
      //to be overridden in the extended classes
    }

    /**
     * This method converts the JSONObject as a HashMap object
     * with string values.
     *
     * @param json JSONObject with key and values as string value.
     * @return HashMap object with string values for both key and values
     * @throws Exception 
     */

    public HashMap convertJSONToHashMap(JSONObject json) throws Exception {
	HashMap hashmap = new HashMap();
	Iterator it = json.keys();
	while(it.hasNext()) {
	    String key = (String) it.next();
	    String value = (String) json.get(key);
	    hashmap.put(key, value);
	}
	return hashmap;
    }
    
    /**
     * These overloads parse string ids and choose whether a domain must match. The domain variants
     * pass isDomainAvailable true even when domainId is null, and the DB path then requires
     * DOMAIN_ID to equal null.
     */
    private boolean userExists(Long userId, DataObject userDataObject, Boolean isParent) throws Exception {
	return userExists(userId, false, null, userDataObject, isParent);
    }
    private boolean userExists(String userId, DataObject userDataObject, Boolean isParent) throws Exception {
	return userExists(Long.parseLong(userId), false, null, userDataObject, isParent);
    }
    private boolean userExists(Long userId, Long domainId, DataObject userDataObject, Boolean isParent) throws Exception {
	return userExists(userId, true, domainId, userDataObject, isParent);
    }
    private boolean userExists(String userId, Long domainId, DataObject userDataObject, Boolean isParent) throws Exception {
	return userExists(Long.parseLong(userId), true, domainId, userDataObject, isParent);
    }
    /**
     * With no DataObject, it queries SDUser directly. A parent must be ACTIVE; in MSP builds a
     * child must instead have status UNKNOWN. With a DataObject, it filters the preloaded rows,
     * and only the MSP child case adds a status condition, because the loader already restricted
     * statuses. Either way, a user who is a portal technician in any helpdesk is reported as
     * absent. Query errors are logged and return false.
     */
    private boolean userExists(Long userId, boolean isDomainAvailable, Long domainId, DataObject userDataObject, Boolean isParent) throws Exception {
	if (userDataObject == null) {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
	    Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	    // isParent is unboxed here, so callers must pass a non-null Boolean.
	    if(!isParent && ServiceDeskUtil.getInstance().isMSPBuild()) {
		cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "UNKNOWN", QueryConstants.EQUAL);
	    }
	    cr = cr.and(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
	    if (isDomainAvailable) {
		cr = cr.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
	    }
	    sq.setCriteria(cr);
	    sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	    try {
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		if (dObject.isEmpty() || (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))) {
		    return false;
		} else {
		    return true;
		}
	    } catch (Exception e) {
		logger.log(Level.SEVERE, "DataAccessException : {0}", e);
	    }
	} else {
	    Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL);
	    if (isDomainAvailable) {
		userCriteria = userCriteria.and(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
	    }

	    Criteria cr = null;
	    if(!isParent && ServiceDeskUtil.getInstance().isMSPBuild()) {
		cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "UNKNOWN", QueryConstants.EQUAL);
	    }
	    // When cr is null, the AND leaves userCriteria as the only condition, so parents are
	    // matched by id and domain alone.
	    Row userRow = userDataObject.getRow("SDUser", userCriteria.and(cr));
	    if (userRow != null && !(MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))) {
		return true;
	    } else {
		return false;
	    }
	}
	return false;
    }

    /**
     * Loads in one query every user that could be needed to check the 1-to-1 pairs: ids from each
     * {parentid, childid} object plus the two domains, where null stands for "no domain". Returns
     * null for a null or empty array.
     */
    public DataObject getUserExistenceDataObject(JSONArray selData, Long parentDomain, Long childDomain, int filterChoice) throws Exception {
	if(selData != null && selData.length() != 0) {
	    ArrayList userIdList = new ArrayList();
	    for(int i=0;i<selData.length();i++) {
		JSONObject uData = (JSONObject) selData.get(i);
		userIdList.add(((Number)uData.get("parentid")).longValue());
		userIdList.add(((Number)uData.get("childid")).longValue());
	    }
	    ArrayList domainList = new ArrayList();
	    domainList.add(parentDomain);
	    domainList.add(childDomain);
	    return getUserExistenceDataObjectGenerator(userIdList, domainList, filterChoice);
	}
	else {
	    logger.log(Level.SEVERE, "NULL or empty parameters provided to generate user existence data. Hence, unable to provide the user data.");
	}
	return null;
    }

	/**
	 * Accepts either nested [[parent, child], ...] pairs or a flat [id, ...] array, and loads
	 * those ids with no domain or value filter.
	 */
	public DataObject getUserExistenceDataObject(JSONArray userIds, boolean isNested) throws Exception {
		if (userIds != null && userIds.length() >= 0) {
			ArrayList userIdList = new ArrayList();
			if (isNested) {
				for (int i = 0; i < userIds.length(); i++) {
					JSONArray currentUserPair = (JSONArray) userIds.get(i);
					userIdList.add(((Number) currentUserPair.get(0)).longValue());
					userIdList.add(((Number) currentUserPair.get(1)).longValue());
				}
			} else {
				for (int i = 0; i < userIds.length(); i++) {
					userIdList.add(((Number) userIds.get(i)).longValue());
				}
			}
			return getUserExistenceDataObjectGenerator(userIdList);
		} else {
			logger.log(Level.SEVERE,
					"NULL or empty parameters provided to generate user existence data. Hence, unable to provide the user data.");
		}
		return null;
	}
    
    private DataObject getUserExistenceDataObjectGenerator(ArrayList userIdList) throws Exception {
	return getUserExistenceDataObjectGenerator(userIdList, null, -1);
    }

    /**
     * Loads AaaUser rows joined to SDUser with status ACTIVE (or also UNKNOWN in MSP builds),
     * excluding technicians and org admins. Without domains it restricts to the given ids. With
     * domains it restricts to those domains and then, for login name or email, to every user
     * sharing a value with one of the ids. That brings in third users who share the value, so
     * canMergeUserPair can count how many users hold it.
     */
    private DataObject getUserExistenceDataObjectGenerator(ArrayList userIdList, ArrayList domainList, int filterChoice) throws Exception {
	if(userIdList == null) {
	    logger.log(Level.SEVERE, "No userid list provided to generate user existence data. Hence returning.");
	    return null;
	}
	SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
	Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
	sq.addJoin(join);
	sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
	Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	if(ServiceDeskUtil.getInstance().isMSPBuild()) {
	    cr = cr.or(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNKNOWN", QueryConstants.EQUAL));
	}
	cr = getExcludeTechnicianCriteria().and(cr);
	if(domainList == null) {
	    cr = cr.and(new Criteria(Column.getColumn("SDUser", "USERID"), userIdList.toArray(new Long[0]), QueryConstants.IN));
	}
	else if(domainList.size() > 0) {
	    sq.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
	    ArrayList nonNullDomainList = new ArrayList(domainList);
	    // Null is removed from the IN list and added back as a separate DOMAIN_ID equal-null test
	    // OR'ed in. For example [5, null] becomes DOMAIN_ID IN (5) OR DOMAIN_ID = null.
	    nonNullDomainList.removeAll(Collections.singleton(null));
	    Criteria domainCr = null;
	    if(!nonNullDomainList.isEmpty()) {
		domainCr = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), nonNullDomainList.toArray(new Long[0]), QueryConstants.IN);
	    }
	    if(domainList.contains(null)) {
		Criteria nullDomainCr = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), null, QueryConstants.EQUAL);
		domainCr = (domainCr == null ? nullDomainCr : domainCr.or(nullDomainCr));
	    }
	    cr = cr.and(domainCr);

	    if (filterChoice == OPTIONS_LOGINNAME) {
		join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		
		// The subquery collects the login names of the given ids, and the outer query keeps every
		// user in the domains holding one of those names.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaLogin")); 
		subQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME").distinct());
		subQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userIdList.toArray(new Long[0]), QueryConstants.IN)); 
		
		DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery); 
		cr = cr.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), subColumn, QueryConstants.IN));
	    }
	    else if (filterChoice == OPTIONS_EMAILID) {
		join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sq.addJoin(join);
		join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));		
		
		// It reuses the contact-info join built just above, so the subquery can read the email of
		// each given id.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));	
        subQuery.addJoin(join);
		subQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID").distinct()); 		
		subQuery.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),userIdList.toArray(new Long[0]), QueryConstants.IN)); 
		
		DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery); 
		cr = cr.and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), subColumn,QueryConstants.IN,false));
	    }
	}
	sq.setCriteria(cr);
	DataObject dObject = DataAccessUtil.getInstance().get(sq);
	return dObject;
    }
    
    /**
     * Finds the login or contact rows of both users in the preloaded DataObject. The pair passes
     * only if the values match: login names exactly, emails ignoring case. Exactly two rows in the
     * DataObject must also carry that value. For example, if "jdoe" is the login of users 10, 11
     * and 12, three rows match and the pair is rejected. A null DataObject or an unknown filter
     * choice returns false.
     */
    private boolean canMergeUserPair(DataObject userDataObject, Long parentId, Long childId, int filterChoice) throws Exception {
	if(userDataObject == null) {
	    logger.log(Level.SEVERE, "NULL parameter passed to check for user pair equivalence. Hence, unable to check the same.");
	    return false;
	}
	Criteria parentCr = new Criteria(Column.getColumn("SDUser", "USERID"), parentId, QueryConstants.EQUAL);
	Criteria childCr = new Criteria(Column.getColumn("SDUser", "USERID"), childId, QueryConstants.EQUAL);
	if(ServiceDeskUtil.getInstance().isMSPBuild()) {
	    parentCr.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
	    childCr.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNKNOWN", QueryConstants.EQUAL));
	}
	Row parentRow = null, childRow = null;
	if (filterChoice == OPTIONS_LOGINNAME) {
	    Join join = new Join("SDUser", "AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
	    parentRow = userDataObject.getRow("AaaLogin", parentCr, join);
	    childRow = userDataObject.getRow("AaaLogin", childCr, join);
	    if (parentRow != null && childRow != null) {
		String parentLoginName = (String) parentRow.get("NAME");
		String childLoginName = (String) childRow.get("NAME");
		if (parentLoginName != null && childLoginName != null && parentLoginName.equals(childLoginName)) {

		    Criteria commonCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), parentLoginName, QueryConstants.EQUAL);

		    Iterator rowIterator = userDataObject.getRows("AaaLogin", commonCriteria);
		    return rowCountMatchesRequiredCount(rowIterator, 2);
		}
	    } else {
		logger.log(Level.WARNING, "User equivalence check failed for user pair (parent, child) : ({0}, {1}) and filter : loginname", new Object[]{parentId, childId});
	    }
	} else if (filterChoice == OPTIONS_EMAILID) {
	    Join join = new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
	    parentRow = userDataObject.getRow("AaaUserContactInfo", parentCr, join);
	    childRow = userDataObject.getRow("AaaUserContactInfo", childCr, join);
	    if(parentRow != null && childRow != null) {
		// Email lives in AaaContactInfo, so the user rows are first mapped to their CONTACTINFO_ID
		// and then the contact rows are read.
		Long parentContactInfoId = (Long) parentRow.get("CONTACTINFO_ID");
		Long childContactInfoId = (Long) childRow.get("CONTACTINFO_ID");
		parentCr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), parentContactInfoId, QueryConstants.EQUAL);
		childCr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), childContactInfoId, QueryConstants.EQUAL);
		parentRow = userDataObject.getRow("AaaContactInfo", parentCr);
		childRow = userDataObject.getRow("AaaContactInfo", childCr);
		if(parentRow != null && childRow != null) {		    
		    String parentEmail = (String) parentRow.get("EMAILID");
		    String childEmail = (String) childRow.get("EMAILID");
		    if(parentEmail != null && childEmail != null && parentEmail.equalsIgnoreCase(childEmail)) {
			
			Criteria commonCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), parentEmail, QueryConstants.EQUAL,false);
			
			Iterator rowIterator = userDataObject.getRows("AaaContactInfo", commonCriteria);
			return rowCountMatchesRequiredCount(rowIterator, 2);
		    }
		}
	    }
	    else {
		logger.log(Level.WARNING, "User equivalence check failed for user pair (parent, child) : ({0}, {1}) and filter : emailid", new Object[]{parentId, childId});
	    }
	}
	else {
	    logger.log(Level.WARNING, "No filter choice provided. User equivalence check failed for user pair (parent, child) : ({0}, {1})", new Object[]{parentId, childId});
	}
	return false;
    }
    
    /**
     * Consumes the iterator to count it; a null iterator counts as no match.
     */
    private boolean rowCountMatchesRequiredCount(Iterator rows, int requiredCount) {
	if(rows != null) {
	    int rowCounter = 0;
	    while(rows.hasNext()) {
		rowCounter++;
		rows.next();
	    }
	    if(rowCounter == requiredCount) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns -1 for a null name, an unknown domain, a domain with no row, or a lookup error, so
     * callers get -1 rather than an exception.
     */
    public long getDomainId(String domainName) {
	if (domainName == null) {
	    return -1;
	}
	try {
	    DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainName);
	    if (dObject == null) {
		return -1;
	    }
	    Iterator iter = dObject.getRows("DomainInfo");
	    if (!iter.hasNext()) {
		return -1;
	    }
	    Row row = (Row) iter.next();
	    long domainId = (Long) row.get("DOMAINID");
	    return domainId;
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "getDomainId : {0}", e);
	}
	return -1;
    }

    /**
     * Formats [[1,2],[3,4]] as "(1, 2), (3, 4)". An element that is not a two-item array makes the
     * whole result an empty string.
     */
    public String getJSONArrayUserPairListAsString(JSONArray userList) {
	StringBuffer userListStr = new StringBuffer();
	try {
	    for(int i=0;i<userList.length();i++) {
		JSONArray userPair = (JSONArray) userList.get(i);
		userListStr.append("(").append(userPair.get(0)).append(", ").append(userPair.get(1)).append(")");
		if(i < userList.length()-1) {
		    userListStr.append(", ");
		}
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while converting user pair list to string : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "",e);
	    userListStr = new StringBuffer();
	}
	return userListStr.toString();
    }
    
    /**
     * The four-argument form includes primary and unique key columns and orders the result
     * bottom-up, from the deepest dependants first.
     */
    public LinkedHashMap getRelatedTables(String baseTable,String colName, HashMap excludeColumnAndDependants, HashMap excludeColumns) throws Exception {
	return getRelatedTables(baseTable, colName, excludeColumnAndDependants, excludeColumns, false, false);
    }
    
    /**
     * This method gets all the tables that has any kind of relation with a given table and the column.
     * @param baseTable Table to find dependent tables.
     * @param colName Column of that table.
     * @param excludeColumnAndDependants HashMap containing Columns and its Dependents to be excluded.
     * @param excludeColumns HashMap containing Columns and tables to be excluded.
     * @param isTopDown Order based on current level
     * @param skip_UK_PK_columns skips the unique key and primary key columns
     * @return LinkedHashMap with column id as key and the dependent table, column and column type as value.
     * @throws Exception 
     */
     public LinkedHashMap getRelatedTables(String baseTable,String colName, HashMap excludeColumnAndDependants, HashMap excludeColumns, boolean skip_UK_PK_columns, boolean isTopDown) throws Exception {
	if(baseTable != null && colName != null) {
	    ArrayList columnID = new ArrayList();
	    ArrayList tempID = new ArrayList();
	    LinkedHashMap dependencyMap = new LinkedHashMap();
	    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ColumnDetails"));
	    Join join = new Join("ColumnDetails","TableDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},Join.LEFT_JOIN);
	    sqImpl.addJoin(join);
	    Criteria cr = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), new String[] {baseTable}, QueryConstants.IN);
	    cr = cr.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), new String[] {colName}, QueryConstants.IN));
	    sqImpl.setCriteria(cr);
	    sqImpl.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
	    DataObject idDO = DataAccessUtil.getInstance().get(sqImpl);
	    if(idDO.containsTable("ColumnDetails")){
		Row row = idDO.getFirstRow("ColumnDetails");
		Long id = (Long) row.get("COLUMN_ID");
		// A null or non-positive id means the base column is not in the schema metadata, so there
		// is nothing to walk.
		if(id == null || id <= 0) {
		    logger.log(Level.SEVERE, "No Id found for given Table : {0} and Column : {1}", new Object[]{baseTable, colName});
		    return null;
		}
		// Adding the parentTable Column Id to tempList before finding it's child Tables.
		tempID.add(id);
	    }
	    
	    // ArrayList to skip ColumnID's if any on excludeColumnAndDependants HashMap.
	    ArrayList skipIds = new ArrayList();
	    if(excludeColumnAndDependants != null && !excludeColumnAndDependants.isEmpty()){
		Set keySet 		= excludeColumnAndDependants.keySet();
		Iterator it 		= keySet.iterator();
		while(it.hasNext()){
		    String tName 	= (String) it.next();
		    ArrayList colList 	= (ArrayList) excludeColumnAndDependants.get(tName);
		    for(int i=0;i<colList.size();i++){
			String cName 	= (String) colList.get(i);
			sqImpl = new SelectQueryImpl(Table.getTable("ColumnDetails"));
			join = new Join("ColumnDetails","TableDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},Join.LEFT_JOIN);
			sqImpl.addJoin(join);
			sqImpl.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
			// The base column itself is never turned into a skip id, even if the caller listed it.
			if(baseTable.equals(tName) && colName.equals(cName)){
			    continue;
			}
			cr = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), new String[] {tName}, QueryConstants.IN);
			cr = cr.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), new String[] {cName}, QueryConstants.IN));
			sqImpl.setCriteria(cr);
			idDO = DataAccessUtil.getInstance().get(sqImpl);
			if(idDO.containsTable("ColumnDetails")){
			    Row row = idDO.getFirstRow("ColumnDetails");
			    Long id = (Long) row.get("COLUMN_ID");
			    // Any exclusion entry missing from the metadata aborts the whole lookup with null,
			    // not just that entry.
			    if(id == null || id <= 0) {
				logger.log(Level.SEVERE, "No Id found for given Table : {0} and Column : {1}", new Object[]{baseTable, colName});
				return null;
			    }
			    // Adding the child column Id to skipIds to be skipped from our relatedTables.
			    skipIds.add(id);
			}
		    }
		}
	    }
	    
	    boolean exitLoop = false;
	    do {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("FKDefinition"));
		Join join1 = new Join("FKDefinition","FKColumnDefinition",new String[]{"FK_CONSTRAINT_ID"},new String[]{"FK_CONSTRAINT_ID"},Join.LEFT_JOIN);
		sq.addJoin(join1);
		Criteria cr2 = new Criteria(Column.getColumn("FKColumnDefinition","FK_REF_COL_ID"),tempID.toArray(new Long[0]),QueryConstants.IN);
		sq.setCriteria(cr2);
		sq.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
		DataObject fkidDO = DataAccessUtil.getInstance().get(sq);
		// tempID becomes the next frontier. It is cleared after the query and refilled with only
		// unseen, non-skipped ids. The columnID check also stops reference cycles from looping.
		tempID.clear();
		if(fkidDO.containsTable("FKColumnDefinition")){
		    Iterator rows = fkidDO.getRows("FKColumnDefinition");
		    while(rows.hasNext()){
			Row row = (Row) rows.next();
			Long id = (Long) row.get("FK_LOCAL_COL_ID");
			if(id!= null && id > 0 && !columnID.contains(id) && !skipIds.contains(id)) {
			    columnID.add(id);
			    tempID.add(id);
			}
		    }
		}
		else {
		    // The walk ends when a round's FK query returns no rows.
		    exitLoop = true;
		}
	    }
	    while (!exitLoop);
	    // Subquery of the table ids that own the collected columns. It is used to load every
	    // column of those tables together with their PK and UK definitions, which are needed to
	    // classify composite keys.
	    SelectQuery derivedSq = new SelectQueryImpl(Table.getTable("TableDetails"));
	    Join derivedJoin = new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.LEFT_JOIN);
	    derivedSq.addJoin(derivedJoin);
	    derivedSq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
	    Criteria derivedCriteria = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), columnID.toArray(new Long[0]), QueryConstants.IN);
	    derivedSq.setCriteria(derivedCriteria);
	    Column tableIdList = new DerivedColumn("TableIdList", derivedSq);
	    
	    SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ColumnDetails"));
	    // Reuses the ColumnDetails to TableDetails join from above; getRow below passes the same
	    // join to reach a column's table row.
	    sq1.addJoin(join);
	    
	    sq1.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
	    sq1.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
	    sq1.addSelectColumn(Column.getColumn("ColumnDetails", "TABLE_ID"));
	    sq1.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
	    sq1.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_NAME"));
	    cr = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableIdList, QueryConstants.IN);
	    sq1.addJoin(new Join("ColumnDetails","PKDefinition",new String[]{"COLUMN_ID"},new String[]{"PK_COLUMN_ID"},Join.LEFT_JOIN));
            sq1.addJoin(new Join("ColumnDetails","UniqueKeyDefinition",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN));        
	    
	    sq1.addSelectColumn(Column.getColumn("PKDefinition", "PK_COLUMN_ID"));
	    sq1.addSelectColumn(Column.getColumn("PKDefinition", "PK_ID"));
	    sq1.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"));
	    sq1.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "UNIQUE_CONS_ID"));
	    
	    sq1.setCriteria(cr);
	    sq1.setRange(new Range(1, 0));
	    SortColumn sc = new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), isTopDown);
	    sq1.addSortColumn(sc);
	    DataObject metaDataObject = DataAccessUtil.getInstance().get(sq1);
	    if(metaDataObject == null){
		return null;
	    }
	    
	    // columnID is in discovery order, nearest references first. For example, base A.x, then
	    // B.y referencing A.x, then C.z referencing B.y gives [B.y, C.z]. Without isTopDown it is
	    // reversed to [C.z, B.y], so deeper dependants are updated first.
	    if(!isTopDown) {
		columnID = reverseArrayList(columnID);
	    }
	    
	    for(int i=0;i<columnID.size();i++){
		Long currentColumnId = (Long) columnID.get(i);
		Criteria columnIdCriteria = new Criteria(Column.getColumn("ColumnDetails","COLUMN_ID"), currentColumnId, QueryConstants.EQUAL);
		Row tableDetailsRow = metaDataObject.getRow("TableDetails",columnIdCriteria,join);
		Row columnDetailsRow = metaDataObject.getRow("ColumnDetails",columnIdCriteria);
		String tableName = (String)tableDetailsRow.get("TABLE_NAME");
		String columnName = (String) columnDetailsRow.get("COLUMN_NAME");
		if(canAddToRelatedTableList(excludeColumns, tableName, columnName)) {
		    // Finds the PK the column belongs to, then every column of that PK. A column outside
		    // any PK gets a null PK_ID, no rows, and falls through to the unique-key checks.
		    Long pkId = (Long) metaDataObject.getValue("PKDefinition", "PK_ID",new Criteria(Column.getColumn("PKDefinition", "PK_COLUMN_ID"), currentColumnId, QueryConstants.EQUAL));
		    Iterator pkIterator = metaDataObject.getRows("PKDefinition", new Criteria(Column.getColumn("PKDefinition", "PK_ID"),pkId,QueryConstants.EQUAL));
		    ArrayList pkColumns = new ArrayList();
		    while(pkIterator.hasNext()) {
			Row currentRow = (Row) pkIterator.next();
			Long currentVal = (Long) currentRow.get("PK_COLUMN_ID");
			pkColumns.add(currentVal);
		    }
		    // A one-column PK or UK becomes SINGLE_*; these are moved only when the parent has no
		    // rows of its own. With skip_UK_PK_columns, key columns are left out entirely instead
		    // of being downgraded to GENERAL.
		    if(pkColumns.size() == 1) {
			if(!skip_UK_PK_columns) {
			    dependencyMap.put(currentColumnId,constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_PK));
			}
		    }
		    else if(pkColumns.size() > 0) {
			if(!skip_UK_PK_columns) {
			    // The combined-key list holds the other key column names. For a PK of (USERID,
			    // ROLEID) on column USERID it is [ROLEID], which the multiple-column handlers
			    // compare between parent and child rows.
			    ArrayList tempList = new ArrayList();
			    Iterator tempIterator = metaDataObject.getRows("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"),pkColumns.toArray(new Long[0]),QueryConstants.IN));
			    while(tempIterator.hasNext()) {
				Row tempRow = (Row) tempIterator.next();
				String tempVal = (String)tempRow.get("COLUMN_NAME");
				if(!tempVal.equals(columnName)) {
				    tempList.add(tempVal);
				}
			    }
			    dependencyMap.put(currentColumnId,constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK,tempList));
			}
		    }
		    else {
			Long ukId = (Long) metaDataObject.getValue("UniqueKeyDefinition", "UNIQUE_CONS_ID",new Criteria(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"), currentColumnId, QueryConstants.EQUAL));
			Iterator ukIterator = metaDataObject.getRows("UniqueKeyDefinition", new Criteria(Column.getColumn("UniqueKeyDefinition", "UNIQUE_CONS_ID"),ukId,QueryConstants.EQUAL));
			ArrayList ukColumns = new ArrayList();
			while(ukIterator.hasNext()) {
			    Row currentRow = (Row) ukIterator.next();
			    Long currentVal = (Long) currentRow.get("COLUMN_ID");
			    ukColumns.add(currentVal);
			}
			if(ukColumns.size() == 1) {
			    if(!skip_UK_PK_columns) {
				dependencyMap.put(currentColumnId,constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_UK));
			    }
			}
			else if(ukColumns.size() > 0) {
			    if(!skip_UK_PK_columns) {
				ArrayList tempList = new ArrayList();
				Iterator tempIterator = metaDataObject.getRows("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"),ukColumns.toArray(new Long[0]),QueryConstants.IN));
				while(tempIterator.hasNext()) {
				    Row tempRow = (Row) tempIterator.next();
				    String tempVal = (String)tempRow.get("COLUMN_NAME");
				    if(!tempVal.equals(columnName)) {
					tempList.add(tempVal);
				    }
				}
				dependencyMap.put(currentColumnId,constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK,tempList));
			    }
			}
			else {
			    // Columns in no PK or UK are GENERAL, and all the child's rows in them are moved
			    // to the parent.
			    dependencyMap.put(currentColumnId,constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL));
			}
		    }
		}
	    }
	    logger.log(Level.FINE, "Final Map of related columns for given parentTable ({0}) and parentColumn ({1}) : {2}", new Object[]{baseTable,colName,dependencyMap});
	    return dependencyMap;
	}
	logger.log(Level.SEVERE, "Invalid entries passed as parameters. Table : {0}, Column : {1}", new Object[]{baseTable,colName});
	return null;
    }
    
    private HashMap constructDependencyMapEntry(String tableName, String columnName, String columnType) {
	return constructDependencyMapEntry(tableName, columnName, columnType, null);
    }

    /**
     * Returns null if any name is an empty string. The combined-key list is stored only when it
     * has entries.
     */
    private HashMap constructDependencyMapEntry(String tableName, String columnName, String columnType, ArrayList combinedKeyColumnsList) {
	if(!"".equals(tableName) && !"".equals(columnName) && !"".equals(columnType)) {
	    HashMap entryMap = new HashMap();
	    entryMap.put(DEPENDENCY_MAP_KEY_TABLENAME, tableName);
	    entryMap.put(DEPENDENCY_MAP_KEY_COLUMNNAME, columnName);
	    entryMap.put(DEPENDENCY_MAP_KEY_COLUMNTYPE, columnType);
	    if(combinedKeyColumnsList != null && combinedKeyColumnsList.size() > 0) {
		entryMap.put(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS, combinedKeyColumnsList);
	    }
	    return entryMap;
	}
	return null;
    }
    
    /**
     * Returns a new list in reverse order; a null or empty list is returned as given.
     */
    private ArrayList reverseArrayList(ArrayList customList) throws Exception {
	if(customList == null || customList.size() == 0) {
	    return customList;
	}
	ArrayList reverseList = new ArrayList();
	for(int i=customList.size()-1;i>=0;i--) {
	    reverseList.add(customList.get(i));
	}
	return reverseList;
    }
    
    /**
     * Drops a column only when its table is in the map and the column is in that table's list; a
     * null or empty map keeps everything.
     */
    private boolean canAddToRelatedTableList(HashMap skipMap, String tableName, String columnName) {
	if (skipMap == null || skipMap.isEmpty()) {
	    return true;
	}
	if (skipMap.containsKey(tableName)) {
	    ArrayList columnList = (ArrayList)skipMap.get(tableName);
	    if (columnList.contains(columnName)) {
		return false;
	    }
	}
	return true;
    }
    
    /**
     * Adds explicitly named table and column pairs as GENERAL entries keyed by column id,
     * resolving the ids with one metadata query. An id already in the map keeps its LinkedHashMap
     * position, but its entry is replaced by the GENERAL one. Unknown tables or columns are logged
     * and skipped.
     */
    private LinkedHashMap appendTableColumns(LinkedHashMap tableColumnMapping, HashMap tableColumnsToAdd) throws Exception {
	if (tableColumnMapping == null) {
	    tableColumnMapping = new LinkedHashMap();
	}
        if (tableColumnsToAdd == null || tableColumnsToAdd.isEmpty()) {
	    return tableColumnMapping;
	}
        Iterator it = tableColumnsToAdd.keySet().iterator();
        ArrayList tableList = new ArrayList();
        while(it.hasNext()) {
            String tableName = (String)it.next();
	    tableList.add(tableName);
        }
	SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnDetails"));
	sql.addJoin(new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"},Join.INNER_JOIN));
        Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableList.toArray(new String[0]), QueryConstants.IN);
	sql.setCriteria(c);
	sql.addSelectColumn(Column.getColumn("TableDetails", "*"));
	sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
	sql.setRange(new Range(1,0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
	if (dob == null || dob.isEmpty()) {
	    logger.log(Level.INFO, "DataObject is empty in addTableColumnToHashMap()");
	}
        else {
            it = tableColumnsToAdd.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry currentEntry = (Map.Entry)it.next();
                String tableName = (String)currentEntry.getKey();
                ArrayList currentValue = (ArrayList)currentEntry.getValue();
                for(int i=0;i<currentValue.size();i++) {
                    String columnName = (String)currentValue.get(i);
                     c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
                     Row r = dob.getRow("TableDetails", c);
                     if (r != null) {
                         Long tableId = (Long) r.get("TABLE_ID");
                         c = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
                         c = c.and(new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableId, QueryConstants.EQUAL));
                         r = dob.getRow("ColumnDetails", c);
                         if (r != null) {
                             Long columnId = (Long) r.get("COLUMN_ID");
                             tableColumnMapping.put(columnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL));
                         }
                         else {
                             logger.log(Level.SEVERE, "No row found for given tableName : {0} and columnName : {1}", new Object[]{tableName, columnName});
                         }
                     }
                     else {
                         logger.log(Level.SEVERE, "No row found for given tableName : {0}", new Object[]{tableName});
                     }
                }
            }
        }
	return tableColumnMapping;
    }
    
    /**
     * This method contains the actual user merge logic.
     * First, it checks for the presence of user in the system.
     * Next, it checks for user table dependents before proceeding with the actual merge.
     * Post such checks, it should update the tables for the given parent and child id,
     * as per the obtained dependency map.
     * Post updation, it should handle the special cases associated with user table.
     * Finally, it deletes the child user.
     *
	 * @param mergeId
     * @param mergeData Represents the mergeData attribute present in UserMergeDetails table
     * @param csvWriteSuccess CSVWriteUtil object associated with success file
     * @param csvWriteFailure CSVWriteUtil object associated with failure file
     * @return HashMap object that holds the status of the user merge and a message string.
     */
    public HashMap mergeUsers(Long mergeId,JSONObject mergeData,CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) {
	// Processes the stored pairs in order, one user transaction per pair. A failed pair is rolled
	// back and recorded, and the loop continues. The overall result is success when the loop
	// completes; per-pair outcomes are kept only in MERGEDATA and the CSV files. Setup failures
	// produce a failure map with the message.
	HashMap mergeResultMap = new HashMap();
	String mergeStatus;
	HashMap parentProperties, childProperties;
	// The first processed pair, whether it succeeds or fails, moves the row's status to Partial;
	// later updates write only MERGEDATA.
	boolean markPartial = true;
	try {
	    LinkedHashMap dependencyMap = new LinkedHashMap();
	    // AaaUser dependencies are inserted before CI dependencies, and updateDependentTables
	    // walks the map in insertion order.
	    LinkedHashMap aaauserRelatedTableColumns = getTableColumnForUserMerge("AaaUser", "USER_ID");
	    dependencyMap.put("AaaUser", aaauserRelatedTableColumns);
	    LinkedHashMap ciRelatedTableColumns = getTableColumnForUserMerge("CI", "CIID");
	    dependencyMap.put("CI", ciRelatedTableColumns);
	    
	    JSONArray selValues = getSelectedValuesIfExists(mergeData);
	    if(aaauserRelatedTableColumns != null && ciRelatedTableColumns != null) {
		String initiator_view = null;
		if(mergeData.has(MERGEDATA_INITIATOR_VIEW)) {
		    initiator_view = (String)mergeData.get(MERGEDATA_INITIATOR_VIEW);
		}
		// Attribute and custom-field merging happens only for merges started from the 1-to-1 merge
		// list view; user-list merges move references and emails only.
		boolean canMergeAttributeValues = ("mergeList".equals(initiator_view));
		// One query preloads all users in the remaining pairs for the existence checks below.
		DataObject userExistenceDataObject = getUserExistenceDataObject(selValues, true);
		for(int i=0;i<selValues.length();i++) {
		    JSONArray val = (JSONArray) selValues.get(i);
		    Long parentId = ((Number)val.get(0)).longValue();
		    Long childId = ((Number)val.get(1)).longValue();
		    if (userExists(parentId.toString(), userExistenceDataObject, true) && userExists(childId.toString(), userExistenceDataObject, false)) {
			logger.log(Level.INFO,"************** U M T - S T A R T S *************");
			logger.log(Level.INFO,"**************    {0}/{1}  *************",new Object[]{i + 1, selValues.length()});
			logger.log(Level.INFO,"To merge Parent, child : {0}, {1}", new Object[] {parentId,childId});
			boolean isGDPRCompliance=PIIUtil.getInstance().getGDPRStatus_System();
			// Both users' display data is captured before any change, because the child is deleted
			// during the merge. GDPR masking is applied only to the child's copy.
			parentProperties = getUserPropertiesHashMap(parentId,true,false);
			childProperties = getUserPropertiesHashMap(childId,false,isGDPRCompliance);
			mergeStatus = MERGE_FAILURE;
			String mergeMsg = "";
			try {
			    // getCIIDPairs rebuilds the per-pair portal and CI lists and may add the parent to
			    // the child's helpdesks. It runs before begin() is called.
			    getCIIDPairs(parentId,childId);
			    preprocessorForUserMerge(parentId,childId);
			    ResourcesUtil.getInstance().getUserTransaction().begin();
			    HashMap mergeResult = updateTablesForMerge(parentId, childId, dependencyMap,  canMergeAttributeValues);
			    // updateTablesForMerge catches its own errors and reports failure in the map.
			    // Throwing here sends control to the rollback.
			    if (MERGE_FAILURE.equals((String)mergeResult.get(MERGE_STATUS_STRING))) {
				mergeMsg = (String)mergeResult.get("message");
				throw new Exception(mergeMsg);
			    }
			    logger.log(Level.INFO, "Merge Result HashMap for (Parent, child) <=> ({0}, {1}) is : {2}",new Object[]{parentId,childId,mergeResult});
			    // updateMergeData removes this pair and everything before it from selected_users
			    // and appends it to the success list. Because this runs inside the transaction, a
			    // later failure rolls back the progress record together with the data.
			    mergeData = updateMergeData(mergeData,selValues,i ,MERGE_SUCCESS);
			    if(markPartial) {
				updateUserMergeDetails(mergeId ,USERMERGESTATUS_PARTIAL, mergeData);
				markPartial = false;
			    }
			    else {
				updateUserMergeDetails(mergeId,mergeData);
			    }
			    ResourcesUtil.getInstance().getUserTransaction().commit();
			    mergeStatus = MERGE_SUCCESS;
			}
			catch (Exception e) {
			    // After rollback, the failure is recorded through a new update outside the
			    // transaction, so the pair is not retried when the merge resumes.
			    ResourcesUtil.getInstance().getUserTransaction().rollback();
			    mergeData = updateMergeData(mergeData, selValues, i ,MERGE_FAILURE);
			    if(markPartial) {
				updateUserMergeDetails(mergeId ,USERMERGESTATUS_PARTIAL, mergeData);
				markPartial = false;
			    }
			    else {
				updateUserMergeDetails(mergeId,mergeData);
			    }
			    
			} finally {
			    // Post-processing runs only after a commit. Both outcomes write a CSV row built
			    // from the properties captured before the merge.
			    if(mergeStatus.equals(MERGE_SUCCESS)) {
				postprocessorForUserMerge(parentId, childId);
			    }
			    addEntryToAttachment(parentProperties, childProperties, mergeStatus, mergeMsg, csvWriteSuccess, csvWriteFailure);
			}
			logger.log(Level.INFO,"************** U M T - E N D S  *************");
		    } else {
			// Pairs failing the existence check never start a transaction. They get a CSV row with
			// ids only, and MERGEDATA is not updated for them.
			String erMsg = "User Ids not present in the system";
			addEntryToAttachmentHandler(parentId, childId, MERGE_FAILURE, erMsg, csvWriteSuccess, csvWriteFailure);
		    }
		}
		// Set whenever the pair loop finishes, even if every pair failed.
		mergeResultMap.put(MERGE_STATUS_STRING, MERGE_SUCCESS);
	    }
	    else {
		mergeResultMap.put(MERGE_STATUS_STRING, MERGE_FAILURE);
		logger.log(Level.SEVERE, "No tables found when trying to get list of tables to update.");
		mergeResultMap.put(MERGE_FAILURE_MESSAGE, "No tables found when trying to get list of tables to update.");
	    }
	}
	catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in mergeUsers method : {0}", e.getMessage());
	    logger.log(Level.SEVERE,"",e);
	    mergeResultMap.put(MERGE_STATUS_STRING, MERGE_FAILURE);
	    mergeResultMap.put(MERGE_FAILURE_MESSAGE, e.getMessage());
	}
	return mergeResultMap;
    }
    
    /**
     * Here, the actual tables for a given parent and child id is updated, along with the CI updation logic.
     * 1st step - aaauser relations are updated
     * 2nd step - ci relations are updated
     * 3rd step - any special case handling is done
     * finally, the child user is deleted.
     * @param parentId Parent User Id
     * @param childId Child User Id
     * @param dependencyMap Dependency Map associated with user table, which should contain dependency information
     * @param canMergeAttributeValues boolean value that determines if the merge attribute values have to be considered as part of the merge action.
     * @return HashMap object containing mergeStatus and merge message.
     * @throws Exception 
     */
    private HashMap updateTablesForMerge(Long parentId, Long childId, LinkedHashMap dependencyMap, boolean canMergeAttributeValues) throws Exception {
	HashMap mergeResult = new HashMap();
	String entityName = null;
	Boolean isMDH = MDHSettings.getInstance().isMDHSetup();
	try {
	    updateDependentTables(parentId, childId, dependencyMap);
	    handleUserApiAttributes(parentId, childId, canMergeAttributeValues);
	    handleSpecialCasesForUserMerge(parentId, childId);
	    entityName = isMDH ? "orguser" : "user";
	    // For each helpdesk where getCIIDPairs added the parent, deleteUserDetails1 is called for
	    // the parent under that helpdesk with the org-admin flag. The thread locals are reset
	    // after each call.
	    for (int i = 0; i < newlyAddedParentPortalID.size(); i++) {
		try{
		    MDHThreadLocal.setHelpdeskId(newlyAddedParentPortalID.get(i));
		    MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
		    UserAPIUtil.getInstance().deleteUserDetails1(parentId, "SDUser", 1L, false);
		}finally{
		    MDHThreadLocal.setHelpdeskId(null);
		    MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
		}
	    }
	    
	    updateAssetStatesOfInactiveParent(parentId);
	    logger.log(Level.INFO, "Delete User call initiated for the UserId - {0} (childId));", String.valueOf(childId));
	    try{
		MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
		// The DELETE carries the isMergeOperation transient flag, set in getJSONObjectForEntity. A
		// non-success response throws and fails the pair.
		checkApiResponse(getJSONObjectForEntity(entityName, childId, EntityOperation.DELETE, null).getJSONObject("response_status"));
	    }
	    finally{
		MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
	    }
	    deleteOrphanEntriesForRequester(childId);
	    mergeResult.put(MERGE_STATUS_STRING, MERGE_SUCCESS);
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to update tables for merge. Will rollback current transaction.", e);
	    logger.log(Level.SEVERE,"",e);
	    mergeResult.put(MERGE_STATUS_STRING, MERGE_FAILURE);
	    mergeResult.put("message", e.getMessage());
	}
	return mergeResult;
    }
    
    /**
     * Moves child references for each column in the dependency map. Columns under the CI base use
     * each matching parentCIID and childCIID pair; all other columns use the user ids. The column
     * type picks the strategy. GENERAL moves every child row. A single PK or UK moves child rows
     * only if the parent has none. Composite keys move only the child rows that do not clash with
     * a parent row.
     */
    private void updateDependentTables(Long parentId, Long childId, LinkedHashMap dependencyMap) throws Exception {
	if(dependencyMap != null && !dependencyMap.isEmpty()) {

	    Iterator dependencyItr = dependencyMap.entrySet().iterator();
	    while(dependencyItr.hasNext()) {
		Map.Entry dependencyEntry = (Map.Entry) dependencyItr.next();
		String baseTable = (String) dependencyEntry.getKey();
		LinkedHashMap dependencyMapForTable = (LinkedHashMap)dependencyEntry.getValue();
		// An empty map is only logged; its loop then has nothing to do.
		if(dependencyMapForTable == null || dependencyMapForTable.isEmpty()) {
		    logger.log(Level.WARNING, "Empty dependency map provided for {0} table update operation. Hence, no action is performed.", baseTable);
		}
		Iterator dependencyMapItr = dependencyMapForTable.entrySet().iterator();
		while (dependencyMapItr.hasNext()) {
		    Map.Entry mapEntry = (Map.Entry) dependencyMapItr.next();
		    HashMap tableColumnEntry = (HashMap) mapEntry.getValue();
		    String tableName = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_TABLENAME);
		    String columnName = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COLUMNNAME);
		    String columnType = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COLUMNTYPE);
		    if (baseTable.equals("CI")) {
			for (int i = 0; i < parentCIID.size(); i++) {
			    if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL)) {
				updateTables_SingleColumn(tableName, columnName, parentCIID.get(i), childCIID.get(i), false);
			    } else if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_PK)) {
				updateTables_SingleColumn(tableName, columnName, parentCIID.get(i), childCIID.get(i), true);
			    } else if (columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK)) {
				ArrayList commonColumnList = (ArrayList) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS);
				updateTables_MultipleColumns(tableName, columnName, parentCIID.get(i), childCIID.get(i), commonColumnList);
			    }
			}
		    } else {
			if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL)) {
			    updateTables_SingleColumn(tableName, columnName, parentId, childId, false);
			} else if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_PK)) {
			    updateTables_SingleColumn(tableName, columnName, parentId, childId, true);
			} else if (columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK)) {
			    ArrayList commonColumnList = (ArrayList) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS);
			    updateTables_MultipleColumns(tableName, columnName, parentId, childId, commonColumnList);
			}
		    }
		}
	    }
	    return;
	}
	logger.log(Level.WARNING, "Empty dependency map provided for update operation. Hence, no action is performed.");
    }
    
    /**
     * Rebuilds every per-pair list from the PortalUsers rows of both users. For each helpdesk the
     * child belongs to, the id is recorded in childPortalID. If the parent is missing from that
     * helpdesk, the parent is added there under that helpdesk's context and the id is recorded in
     * newlyAddedParentPortalID. If both are ACTIVE there, the id goes into portalID for the
     * per-helpdesk attribute merge.
     */
    private void getCIIDPairs(Long parentId, Long childId) throws Exception {
	parentCIID = new ArrayList<Long>();
	childCIID =  new ArrayList<Long>();
	portalID = new ArrayList<Long>();
	childPortalID = new ArrayList<Long>();
	newlyAddedParentPortalID = new ArrayList<Long>();
	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
	sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
	sql.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
	sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
	sql.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
	Criteria cr = new Criteria(Column.getColumn("PortalUsers", "USERID"), new Long[]{parentId, childId}, QueryConstants.IN);
	sql.setCriteria(cr);
	DataObject portalUsers = DataAccessUtil.getInstance().get(sql);
	Iterator itr = portalUsers.getRows("PortalUsers", new Criteria(Column.getColumn("PortalUsers","USERID"), childId, QueryConstants.EQUAL));
	while(itr.hasNext()) {
	    Row childRow = (Row)itr.next();
	    childPortalID.add(Long.parseLong(childRow.get("HELPDESKID").toString()));
	    Criteria cr1 = new Criteria(Column.getColumn("PortalUsers", "USERID"), parentId, QueryConstants.EQUAL);
	    cr1 = cr1.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), childRow.get("HELPDESKID"), QueryConstants.EQUAL));
	    Row parentRow = portalUsers.getRow("PortalUsers", cr1);
	    // parent is not part of this portal yet, so add it there
	    if(parentRow == null) {
		try{
		    Long helpdeskid = Long.parseLong(childRow.get("HELPDESKID").toString());
		    MDHThreadLocal.setHelpdeskId(helpdeskid);
		    MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
		    ResourcesUtil.getInstance().getPersistenceLite().add(UserAPIUtil.getInstance().addUserCIDetails(parentId, helpdeskid));
		    newlyAddedParentPortalID.add(helpdeskid);
		}finally{
		    MDHThreadLocal.setHelpdeskId(null);
		    MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
		}
	    }
	    else if(parentRow.get("STATUS").equals("ACTIVE") && childRow.get("STATUS").equals("ACTIVE")) {
		portalID.add(Long.parseLong(parentRow.get("HELPDESKID").toString()));
	    }
	}
    }

    private void preprocessorForUserMerge(Long parentId,Long childId) throws Exception {
    }
    
    /**
     * Deletes the ApprovalDetails rows whose APPROVERID is the removed user. On non-asset builds
     * the bridge then removes its own orphan rows. The table-to-column map allows more tables to
     * be added in order.
     */
    private void deleteOrphanEntriesForRequester(Long userId) throws Exception{
      LinkedHashMap toDeleteMap = new LinkedHashMap();
      toDeleteMap.put("ApprovalDetails","APPROVERID");
      Iterator itr = toDeleteMap.keySet().iterator();

      while(itr.hasNext())
      {
        String tableName = (String)itr.next();
        String columnName = (String)toDeleteMap.get(tableName);
        Criteria delCriteria = new Criteria(Column.getColumn(tableName, columnName), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
      }
      if(!ServiceDeskUtil.getInstance().isAssetBuild())
      {
        userMergeServicedeskUtil.deleteOrphanEntriesForRequester(userId);
      }
    }
    
    /**
     * Reads both users through the API: orguser on multi-helpdesk setups, user otherwise. It then
     * builds one update for the parent from the email rules and, for merge-list runs, the
     * attribute rules. On multi-helpdesk setups the helpdesk-level attributes are merged again in
     * each helpdesk in portalID. Every API update must report success or the pair fails. The
     * helpdesk and org-admin thread locals are cleared on exit.
     */
    private void handleUserApiAttributes(Long parentId, Long childId, boolean canMergeAttributeValues) throws Exception {
	    Boolean isMDH = MDHSettings.getInstance().isMDHSetup();
	    ArrayList<String> tempCommonAdditionFields = null;
	    try {
	      JSONObject updateJson = new JSONObject();
	      String parentEmailid = null;
	      String childEmailid = null;
	      JSONArray parentEmailids = null;
	      JSONArray childEmailids = null;
	      String entityName = null;

	      JSONObject parentJSON = null;
	      JSONObject childJSON = null;

	      if (!isMDH) {
		entityName = new String("user");
	      } else {
		entityName = new String("orguser");
	      }
	      parentJSON = getJSONObjectForEntity(entityName, parentId, EntityOperation.GET).getJSONObject(entityName);
	      childJSON = getJSONObjectForEntity(entityName, childId, EntityOperation.GET).getJSONObject(entityName);

	      if (parentJSON == null || childJSON == null) {
		throw new Exception("Failed to Get ORG USER JSON");
	      }

	      // Emails are merged only when the child has a non-blank primary email.
	      if (childJSON.has("email_id")) {
		childEmailid = (String) getAbsoluteValue(childJSON.get("email_id"));
		if (childEmailid != null) {
		  if (parentJSON.has("email_id")) {
		    parentEmailid = (String) getAbsoluteValue(parentJSON.get("email_id"));
		  }
		  if (parentJSON.has("secondary_emailids")) {
		    parentEmailids = parentJSON.getJSONArray("secondary_emailids");
		  }
		  if (childJSON.has("secondary_emailids")) {
		    childEmailids = childJSON.getJSONArray("secondary_emailids");
		  }
		  handleEmailFields(updateJson, parentEmailid, parentEmailids, childEmailid, childEmailids);
		}
	      }
	      if (canMergeAttributeValues) {
		// The decided-fields list starts empty for each pair. The org-level and (when not
		// multi-helpdesk) helpdesk-level rules share it.
		commonAdditionFields = new ArrayList<String>();
		updateAttributesInJson(ORGUSER_JSON, updateJson, parentJSON, childJSON);
		if (!isMDH) {
		  updateAttributesInJson(USER_JSON, updateJson, parentJSON, childJSON);
		}
		// A snapshot of the decided fields after the org-level pass; it is restored after each
		// helpdesk so every helpdesk starts from the same state.
		tempCommonAdditionFields = (ArrayList<String>)commonAdditionFields.clone();
	      }

	      if (updateJson.length() != 0) {
		logger.log(Level.INFO, "Merging User Common Attributes for the given pair");
		checkApiResponse(getJSONObjectForEntity(entityName, parentId, EntityOperation.UPDATE, updateJson).getJSONObject("response_status"));
	      }

	      if (canMergeAttributeValues && isMDH) {
		for (int i = 0; i < portalID.size(); i++) {
		  MDHThreadLocal.setHelpdeskId(portalID.get(i));
		  MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
		  updateJson = new JSONObject();
		  // Inside a helpdesk context, the helpdesk-level "user" entity is read for both users,
		  // and only USER_JSON rules are applied.
		  parentJSON = getJSONObjectForEntity("user", parentId, EntityOperation.GET).getJSONObject("user");
		  childJSON = getJSONObjectForEntity("user", childId, EntityOperation.GET).getJSONObject("user");
		  if (parentJSON == null || childJSON == null) {
		    throw new Exception("Failed to Get USER JSON");
		  }
		  updateAttributesInJson(USER_JSON, updateJson, parentJSON, childJSON);
		  if (updateJson.length() != 0) {
		    logger.log(Level.INFO, "Merging Portal Specific Attributes for the given pair");
		    checkApiResponse(getJSONObjectForEntity("user", parentId, EntityOperation.UPDATE, updateJson).getJSONObject("response_status"));
		  }
		  commonAdditionFields = (ArrayList<String>)tempCommonAdditionFields.clone();
		}
	      }

	      if(ServiceDeskUtil.isSCPLicense())
	      {
		// On SCP licenses a further parent update is sent with the isUserMerge transient flag. Its
		// body is whatever updateJson holds at this point, either the org-level update or the last
		// helpdesk's.
		HashMap transientObject = new HashMap();
		transientObject.put("isUserMerge", true);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user",parentId,EntityOperation.UPDATE,updateJson,null,true,transientObject);
		checkApiResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status"));
	      }
	      
	    } catch (Exception e) {
	      throw e;
	    } finally {
	      MDHThreadLocal.setHelpdeskId(null);
	      MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
	    }
	}
    
    private JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName) throws Exception{
	return getJSONObjectForEntity(entityName, entityID, operationName, null);
    }

    /**
     * Only DELETE calls get a transient map, carrying isMergeOperation=true; other operations pass
     * null. The result JSON of the operation is returned.
     */
    private JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData) throws Exception{
	HashMap<String, String> transientMap = null;
	if(operationName.equals(EntityOperation.DELETE)){
	    transientMap = new HashMap<String, String>();
	    transientMap.put("isMergeOperation", "true");
	}
	APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, null, null, null, false, false, false, null, false, transientMap, false);
	return apiRequest.er.getResultJSON(operationName);
    }
    /**
     * For each rule attribute not already set in updateJson, a value is computed only when the
     * child has a non-blank value and the parent JSON has the key at all. A parent key holding
     * null or blank counts as empty; a missing parent key skips the attribute.
     */
    private void updateAttributesInJson(Map<String, String> userJSON, JSONObject updateJson, JSONObject parentJSON, JSONObject childJSON) throws Exception {
	Iterator itr = userJSON.keySet().iterator();
	while (itr.hasNext()) {
	  String key = (String) itr.next();
	  if (!updateJson.has(key)) {
	    Object child = null;
	    if (childJSON.has(key)) {
	      child = getAbsoluteValue(childJSON.get(key));
	      if (child != null) {
		if (parentJSON.has(key)) {
		  compareAndUpdateFinalJson(updateJson, getAbsoluteValue(parentJSON.get(key)), child, userJSON.get(key), key);
		}
	      }
	    }
	  }
	}
	
    }

   /**
    * Success means status equals "success". Otherwise the first API message becomes the exception
    * text, or a generic message when there are none.
    */
   private void checkApiResponse(JSONObject response) throws Exception{
      
      if(response.has("status") && response.getString("status").equals("success")){
	  return;
      }
      
      if(response.has("messages")){
	  throw new Exception(response.getJSONArray("messages").get(0).toString());
      }
      
      throw new Exception("Failed during Attribute merge / delete user");
      
    }
    
   /**
    * If the parent has no primary email, the child's primary becomes the parent's, and only the
    * child's secondaries are listed. Otherwise the list is the parent's secondaries, then the
    * child's primary, then the child's secondaries. Entries equal to the final primary (ignoring
    * case) are dropped. Example: parent a@x with b@x, child c@x with A@x gives secondary_emailids
    * [b@x, c@x], since A@x matches a@x.
    */
   private void handleEmailFields(JSONObject updateJson, String parentPrimary, JSONArray parentSecondary, String childPrimary,JSONArray childSecondary)throws Exception{
      String childEmailValue = null;
      ArrayList secondaryEmailList = new ArrayList();
      if(parentPrimary == null){
	updateJson.put("email_id", childPrimary);
	parentPrimary = childPrimary;
      }else{
	if(parentSecondary!=null){
	  for(int i=0;i<parentSecondary.length();i++){
	    secondaryEmailList.add(parentSecondary.getString(i));
	  }
	}
	secondaryEmailList.add(childPrimary);
      }
      if(childSecondary !=null){
	for(int i=0;i<childSecondary.length();i++){
	    secondaryEmailList.add(childSecondary.getString(i));
	  }
      }
    
      for(int i=0;i<secondaryEmailList.size();i++){
	  childEmailValue = (String)secondaryEmailList.get(i);
	  if(!parentPrimary.equalsIgnoreCase(childEmailValue)){
	    // org.json append creates the array on first use, so the key exists only when at least one
	    // address remains.
	    updateJson.append("secondary_emailids",childEmailValue);
	  }
      }
      // The primary is sent along with any secondary list, so the update carries both fields
      // together.
      if(updateJson.has("secondary_emailids") && !updateJson.has("email_id")){
	updateJson.put("email_id", parentPrimary);
      }
    }
    
    private void compareAndUpdateFinalJson(JSONObject updateJson, Object parentAttribute, Object childAttribute, String useCase, String attribute)throws Exception{
	compareAndUpdateFinalJson(updateJson, parentAttribute, childAttribute, useCase, attribute, false);
    }

    /**
     * Attributes ending in "_fields" are objects of sub-fields. Each parent sub-key not yet in
     * commonAdditionFields (stored as "attribute.sub") is compared with the child's value through
     * one recursive call with isRecursive set. The results are grouped under the attribute. Only
     * the parent's keys are visited, so an empty or null parent object adds nothing. For plain
     * values, see the leaf rules below.
     */
    private void compareAndUpdateFinalJson(JSONObject updateJson, Object parentAttribute, Object childAttribute, String useCase, String attribute, boolean isRecursive)throws Exception{

      if (attribute.endsWith("_fields") && !isRecursive) {

	if (parentAttribute != null && ((JSONObject) parentAttribute).length() != 0) {

	  JSONObject additionalFields = new JSONObject();
	  JSONArray keys = ((JSONObject) parentAttribute).names();
	  for (int i = 0; i < keys.length(); i++) {
	    String internalAttribute = keys.getString(i);
	    String tempInternalAttribute = attribute+"."+internalAttribute;
	    if(commonAdditionFields.size() == 0 || !commonAdditionFields.contains(tempInternalAttribute)){
	      commonAdditionFields.add(tempInternalAttribute);
	      if (((JSONObject) childAttribute).has(internalAttribute)) {
		
		  compareAndUpdateFinalJson(additionalFields, getAbsoluteValue(((JSONObject) parentAttribute).get(internalAttribute)), getAbsoluteValue(((JSONObject) childAttribute).get(internalAttribute)), useCase, internalAttribute, true);
	      }
	    }
	  }
	  if (additionalFields.length() != 0) {
	    updateJson.put(attribute, additionalFields);
	  }
	}
      } else{
	
	// When both values are present, only COMPARE_AND_RETAIN_HIGHER_VALUE can change the parent.
	// Under the copy rule the parent keeps its value. Example: cost_per_hour 10 against 25
	// compares as Double and writes 25.
	if (parentAttribute != null && childAttribute != null) {

	  if (COMPARE_AND_RETAIN_HIGHER_VALUE.equals(useCase)) {

	    Object result = compareAndRetrieveValue(parentAttribute, childAttribute, USER_DATATYPE.get(attribute));

	    if (result != null) {
	      updateJson.put(attribute, result);
	    }
	  }
	} else if (childAttribute != null && (COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE.equals(useCase) || COMPARE_AND_RETAIN_HIGHER_VALUE.equals(useCase))) {
	  if (attribute.equals("project_roles")) {
	    // A project role is sent as {"id": ...} only, built from the child's role object.
	    childAttribute = new JSONObject().put("id", ((JSONObject) childAttribute).get("id"));
	  }
	  updateJson.put(attribute, childAttribute);
	}
      }
    }
    
    /**
     * Turns JSONObject.NULL, the literal text "null" and blank strings into null, so they count as
     * "no value". JSONArray values are kept even when empty.
     */
    private Object getAbsoluteValue(Object value) throws Exception {
	if(value!= null && !(value instanceof JSONArray) && (value.toString().equals("null") || value.toString().trim().equals(""))){
	    value = null;
	}
	return value;
    }
    
    /**
     * After the FK-driven updates, this runs the cases the dependency map leaves out. CI
     * relationships are handled per CI pair. The bridge rules run on non-asset builds.
     * ResourceOwner rows, which getExcludeColumns hides from the map, are moved wholesale to the
     * parent.
     */
    private void handleSpecialCasesForUserMerge(Long parentId,Long childId) throws Exception {
	logger.log(Level.INFO, "Special Case Handling begins for (parent, child) : ({0}, {1})", new Object[]{parentId,childId});

	/*handle CI merge actions*/
	for(int i=0;i<parentCIID.size();i++) {
	    handleCiRelationshipsMerge(parentId,parentCIID.get(i),childId,childCIID.get(i));
	}

	if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
	    userMergeServicedeskUtil.handleSpecialCasesForUserMerge(parentId, childId, childPortalID);
	}
	updateTables_SingleColumn("ResourceOwner", "USERID", parentId, childId, false);
	logger.log(Level.INFO, "Special Case Handling ends for (parent, child) : ({0}, {1})", new Object[]{parentId,childId});
    }
    
    private void handleCiRelationshipsMerge(Long parentId, Long parentCiId, Long childId, Long childCiId) throws Exception {
	swapAssetOwnershipHandler(parentId, parentCiId, childId, childCiId);
    }
    
    /**
     * Returns all Asset CIIDs owned by the specified user ID
     * @param userId SDUser.USERID
     * @return ArrayList object that contains asset CIIDs owned by given user id
     * @throws Exception 
     */
    public ArrayList getAssetCiidsOwnedByUser(Long userId) throws Exception {
	// Returns null, not an empty list, when the user owns no resources. The value in column 0 of
	// each row is read as the CIID.
	ArrayList assetCiidList = null;
	SelectQuery assetCiidQuery = new SelectQueryImpl(Table.getTable("Resources"));
	Join assetCiidJoin = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
	assetCiidQuery.addJoin(assetCiidJoin);
	assetCiidQuery.setCriteria(new Criteria(Column.getColumn("ResourceOwner","USERID"), userId, QueryConstants.EQUAL));
	assetCiidQuery.setRange(new Range(1, 0));
	CVTableModelImpl assetModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(assetCiidQuery);
	if(assetModel != null && assetModel.getRowCount()>0) {
	    assetCiidList = new ArrayList();
	    for(int i=0;i<assetModel.getRowCount();i++) {
		Long currentCiid = (Long) assetModel.getValueAt(i, 0);
		assetCiidList.add(currentCiid);
	    }
	}
	return assetCiidList;
    }
    
    /**
     * Looks up the child's owned asset ids and returns early, with a log, when there are none.
     */
    private void swapAssetOwnershipHandler(Long parentId, Long parentCiId, Long childId, Long childCiId) throws Exception {
	ArrayList assetCiidsList = getAssetCiidsOwnedByUser(childId);
	if(assetCiidsList == null || assetCiidsList.size() == 0) {
	    logger.log(Level.INFO, "No assets owned by child user {0}.", childId);
	    return;
	}
	Long[] assetCiidsOwnedByChildUser = (Long[]) assetCiidsList.toArray(new Long[0]);
	logger.log(Level.INFO, "Asset Ownership transfer from user {0} to user {1} completed.",new Object[]{childId,parentId});
    }
    
    private void swapAssetOwnership(String assetColumnName, String userColumnName, Long parentId, Long childId, Long[] assetCiidsOwnedByChildUser) throws Exception {
    }
    
    /**
     * Runs the list-view query for a single user and takes the first row. It converts the row to a
     * string map through constructUserDataJSON and tags it "Parent" or "Child" for the CSV "Parent
     * / Child" column. Returns null when no table model is produced.
     */
    private HashMap getUserPropertiesHashMap(Long userId, boolean isParent, boolean isGDPRCompliance) throws Exception {
	Criteria cr = new Criteria(Column.getColumn("SDUser", "USERID"), new Long[] {userId}, QueryConstants.IN);
	SelectQuery sq = getUserMergeListViewQuery(cr);
	sq.setRange(new Range(1, 1));
	CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
	if(model != null) {
	    HashMap dataMap = convertJSONToHashMap(constructUserDataJSON(model.getRow(0L),false, isGDPRCompliance));
	    if(isParent) {
		dataMap.put("isParent", "Parent");
	    }
	    else {
		dataMap.put("isParent", "Child");
	    }
	    return dataMap;
	}
	return null;
    }
    
    /**
     * Columns whose whole FK subtree is left out of the walk. PortalUsers.USERID is left out for
     * both bases; portal membership is read separately by getCIIDPairs. For the AaaUser base,
     * framework-owned per-user ADS and IDS tables are left out too, so none of their dependants
     * are moved.
     */
    private HashMap getExcludeColumnAndDependants(String baseTable) {
	HashMap excludeColumnAndDependants=new HashMap();
	ArrayList<String> tempList;
	tempList=new ArrayList<String>();
	tempList.add("USERID");
	excludeColumnAndDependants.put("PortalUsers", tempList);
	if(!"".equals(baseTable) && baseTable.equals("AaaUser"))
	{
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSBusinessHours", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSExportPasswords", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSPersonalizeSettings", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSPromotionAudit", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSSearchHistory", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSTFAEnrollment", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSUsersVsRunQueryOperations", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSUserVsLocale", tempList);
		tempList=new ArrayList<String>();
		tempList.add("USER_ID");
		excludeColumnAndDependants.put("ADSUserVsNotification", tempList);
		excludeColumnAndDependants.put("IDSAuthnFwUserEnrollment",new ArrayList<String>(Arrays.asList("USER_ID")));
		excludeColumnAndDependants.put("IDSFwState",new ArrayList<String>(Arrays.asList("USER_ID")));
	}
	return excludeColumnAndDependants;
    }

    /**
     * Columns dropped from the result while the walk still goes past them. There are none for CI.
     * For AaaUser these include SDUser, login, contact and department links, which the merge keeps
     * per user or handles elsewhere, such as ResourceOwner in handleSpecialCasesForUserMerge. The
     * bridge can add more on non-asset builds.
     */
    private HashMap getExcludeColumns(String baseTable) throws Exception{
	    HashMap excludeColumns=new HashMap();
	    if("".equals(baseTable) || !baseTable.equals("AaaUser"))
	    {
		    if(baseTable.equals("CI"))
		    {
			
		    }
	    }
	    else if(baseTable.equals("AaaUser"))
	    {
		    ArrayList<String> tempList=new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("SDUser", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USER_ID");
		    excludeColumns.put("AaaUserStatus", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USER_ID");
		    excludeColumns.put("AaaLogin", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("RememberMeDetails", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USER_ID");
		    excludeColumns.put("AaaUserContactInfo", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("UserDepartment", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("RequesterEMailIDs", tempList);
		    tempList = new ArrayList<String>();
		    tempList.add("APPROVER");
		    excludeColumns.put("POApproverDetails", tempList);
		    tempList=new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("ResourceOwner", tempList);
		    tempList=new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("PortalTechnicians", tempList);
		    tempList=new ArrayList<String>();
		    tempList.add("INSTANCE_ID");
		    excludeColumns.put("UserAdditionalFields", tempList);
		    tempList=new ArrayList<String>();
		    tempList.add("USERID");
		    excludeColumns.put("UserDeptHistory", tempList);

		    if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			excludeColumns.putAll(userMergeServicedeskUtil.getExcludeColumns(baseTable));
		    }
	    }
	    return excludeColumns;
    }
    
    /**
     * Columns added to the AaaUser dependency map as GENERAL entries next to the FK-derived ones:
     * SDUser.REPORTINGTO and POHistory.OPERATIONOWNERID, plus any from the bridge.
     */
    private HashMap getAppendColumns(String baseTable) throws Exception {
	HashMap appendColumns = new HashMap();
	ArrayList<String> tempList = new ArrayList<String>();
	if(!"".equals(baseTable) && baseTable.equals("AaaUser")) {
	    tempList.add("REPORTINGTO");
	    appendColumns.put("SDUser", tempList);
	    tempList = new ArrayList<String>();
	    tempList.add("OPERATIONOWNERID");
	    appendColumns.put("POHistory", tempList);
	    if(!ServiceDeskUtil.getInstance().isAssetBuild()) {appendColumns.putAll(userMergeServicedeskUtil.getAppendColumns(baseTable));
	    }
	}
	return appendColumns;
    }
    
    /**
     * This method gives the LinkedHashMap of columns related to the given base table and column,
     * keyed by column id, with the table name, column name and column type of each related column as value.
     * 
     * @param parentTableName
     * @param parentColumnName
     * @return LinkedHashMap with column ids as keys and dependency entries as values.
     * @throws Exception Throws exception if there is any.
     */
    private LinkedHashMap getTableColumnForUserMerge(String parentTableName, String parentColumnName) throws Exception{
	
	// Builds the dependency map for one base column. The two exclusion maps are applied by
	// getRelatedTables, using the bottom-up order with key columns included, and the extra columns
	// are added afterwards.
	HashMap excludeColumnAndDependants = getExcludeColumnAndDependants(parentTableName);
	HashMap excludeColumns = getExcludeColumns(parentTableName);
	HashMap appendColumns = getAppendColumns(parentTableName);
	LinkedHashMap relatedTablesMap = getRelatedTables(parentTableName, parentColumnName, excludeColumnAndDependants,excludeColumns);
	relatedTablesMap = appendTableColumns(relatedTablesMap, appendColumns);
	logger.log(Level.INFO,"Dependency map for tableName: {0}, columnName : {1} >> {2}",new Object[]{parentTableName,parentColumnName,relatedTablesMap});
	return relatedTablesMap;
    }
    
    /**
     * Returns null both when the key is missing and when the array is empty, so callers get one
     * "nothing to do" value.
     */
    public JSONArray getSelectedValuesIfExists(JSONObject mergeData) throws Exception{
	if(mergeData.has(MERGEDATA_SELECTED_USERS)) {
	    JSONArray selValues = (JSONArray) mergeData.get(MERGEDATA_SELECTED_USERS);
	    if(selValues.length()>0) {
		return selValues;
	    }
	}
	return null;
    }
    
    /**
     * Fetches list-view data for the given ids with HTML-encoded values. Returns null when no rows
     * match.
     */
    public JSONObject getUserMergeListViewObjectForRequesterListView(Long[] useridList) throws Exception {
	Criteria cr = new Criteria(Column.getColumn("SDUser", "USERID"), useridList, QueryConstants.IN);
	SelectQuery sq = getUserMergeListViewQuery(cr);
	sq.setRange(new Range(1, 0));
	return constructListViewObjectForRequesterListView(sq);
    }
    
    private JSONObject constructListViewObjectForRequesterListView(SelectQuery q) throws Exception {
	JSONObject listViewData = new JSONObject();
	JSONArray userData = new JSONArray();
	CVTableModelImpl model = (CVTableModelImpl)  SelectQueryUtil.getInstance().getTableModel(q);
	    if(model != null && model.getRowCount()>0) {
		JSONObject currentData;
		int i=0;
		while(i<model.getRowCount()) {
		    currentData = constructUserDataJSON(model.getRow(i++),true);
		    userData.put(currentData);
		}
		listViewData.put("userData", userData);
		return listViewData;
	    }
	return null;
    }
    
    /**
     * Loads all rows of both users. For each child row it builds an equality test on every
     * combined-key column and moves the row to the parent only if the parent has no row with the
     * same values. Example: with key (USERID, GROUPID, ROLEID), child rows (G1,R1) and (G2,R1),
     * and a parent row (G1,R1), only (G2,R1) moves. The DataObject is saved only when at least one
     * row changed.
     */
    public void handleCombinedUniqueKeyColumnMerge_SizeN(String tableName, String userIdColumn, ArrayList commonColumn, Long parentId, Long childId) throws Exception{
	Long[] userIds = new Long[]{parentId,childId};
	Criteria parentIdCriteria = new Criteria(Column.getColumn(tableName,userIdColumn),parentId,QueryConstants.EQUAL);
	Criteria childIdCriteria = new Criteria(Column.getColumn(tableName,userIdColumn),childId,QueryConstants.EQUAL);

	SelectQuery sQuery=new SelectQueryImpl(Table.getTable(tableName));
	sQuery.addSelectColumn(Column.getColumn(tableName,"*"));
	sQuery.setCriteria(new Criteria(Column.getColumn(tableName,userIdColumn),userIds,QueryConstants.IN));
        DataObject parentChildObject = DataAccessUtil.getInstance().get(sQuery);
        boolean canContinue = false;
	
	if(parentChildObject != null){
	    Row childRow = parentChildObject.getRow(tableName,childIdCriteria);
            if(childRow!=null){
		canContinue = true;
	    }
        }
	if(!canContinue)
        {
            logger.log(Level.FINE, "No rows associated with userId : {0} in table : {1}", new Object[]{childId,tableName});
            return;
        }

	Iterator itr = parentChildObject.getRows(tableName, childIdCriteria);
	boolean isUpdated = false;

	while(itr.hasNext()){
	    Criteria checkCriteria = null;
	    Row childRow = (Row)itr.next();
	    for(Object columnNameObj : commonColumn){
		String columnName = (String)columnNameObj;
		Object currentVal = childRow.get(columnName);
		if(checkCriteria == null){
		    checkCriteria = new Criteria(Column.getColumn(tableName, columnName), currentVal, QueryConstants.EQUAL);
		}else{
		    checkCriteria = checkCriteria.and(new Criteria(Column.getColumn(tableName, columnName), currentVal,QueryConstants.EQUAL));
		}
	    }
	    Row parentRow = parentChildObject.getRow(tableName, checkCriteria.and(parentIdCriteria));
	    if(parentRow == null){
		childRow.set(userIdColumn, parentId);
		parentChildObject.updateRow(childRow);
		if(isUpdated==false){
		    isUpdated = true;
		}
	    }
	}

	if(isUpdated){

	    ResourcesUtil.getInstance().getPersistenceLite().update(parentChildObject);

	    logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName,userIdColumn});
	}

    }

    public void handleCombinedUniqueKeyColumnMerge_Size2(String tableName,String userIdColumn,String commonColumn,Long parentId,Long childId) throws Exception{
	handleCombinedUniqueKeyColumnMerge_Size2(tableName,userIdColumn,commonColumn,parentId,childId,null);
    }
    /**
     * Groups both users' rows by the common column and keeps values held by exactly one of them.
     * It then reassigns the child's rows with those values, using USERID equal to the child so
     * values held only by the parent are untouched. Example: child groups {1,2}, parent {2,3}
     * gives [1,3], and only the child's row for group 1 moves. The value is cast to Long.
     */
    private void handleCombinedUniqueKeyColumnMerge_Size2(String tableName,String userIdColumn,String commonColumn,Long parentId,Long childId,Criteria additionalCriteria) throws Exception{
	Long[] userIds = new Long[]{parentId,childId};
	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	sq.addSelectColumn(Column.getColumn(tableName, commonColumn));
	Criteria cr = new Criteria(Column.getColumn(tableName, userIdColumn), userIds, QueryConstants.IN);
	sq.setCriteria(cr);
	Column countColumn = new Column(tableName, userIdColumn).count();
	ArrayList groupByList = new ArrayList(1);
	groupByList.add(Column.getColumn(tableName, commonColumn));
	GroupByClause innerGbc = new GroupByClause(groupByList, new Criteria(countColumn,Integer.valueOf(1),QueryConstants.EQUAL));
	sq.setGroupByClause(innerGbc);
	sq.setRange(new Range(1, 0));
	CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
	if(model!=null && model.getRowCount() > 0) {

	    ArrayList updateList = new ArrayList();
	    UpdateQuery uq = new UpdateQueryImpl(tableName);
	    uq.setUpdateColumn(userIdColumn, parentId);
	    for(int i=0;i<model.getRowCount();i++) {
		Long id = (Long) model.getValueAt(i, 0);
		updateList.add(id);
		// update in batches of 999 values
		if(updateList.size() == 999) {
		    Criteria c = new Criteria(Column.getColumn(tableName,userIdColumn), childId, QueryConstants.EQUAL);
		    c = c.and(new Criteria(Column.getColumn(tableName, commonColumn), updateList.toArray(new Long[0]), QueryConstants.IN));
		    if(additionalCriteria!=null){
			c = c.and(additionalCriteria);
		    }
		    uq.setCriteria(c);
		    ResourcesUtil.getInstance().getPersistenceLite().update(uq);
		    updateList = new ArrayList();
		}
	    }
	    if(updateList.size() > 0) {
		Criteria c = new Criteria(Column.getColumn(tableName,userIdColumn), childId, QueryConstants.EQUAL);
		    c = c.and(new Criteria(Column.getColumn(tableName, commonColumn), updateList.toArray(new Long[0]), QueryConstants.IN));
		    if(additionalCriteria!=null){
			c = c.and(additionalCriteria);
		    }
		    uq.setCriteria(c);
		ResourcesUtil.getInstance().getPersistenceLite().update(uq);
		logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName,userIdColumn});
	    }
	}
    }

    /**
     * With updateChildOnlyIfParentHasNoEntry false, every child row in the column is set to the
     * parent id. With true, nothing moves if the parent already has any row there, which avoids a
     * duplicate key on single-column keys. Errors are logged with the table and column and then
     * rethrown, so the pair fails.
     */
    private void updateTables_SingleColumn(String tableName, String columnName, Long parentId, Long childId, boolean updateChildOnlyIfParentHasNoEntry) throws Exception {
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	    sq.addSelectColumn(Column.getColumn(tableName, "*"));
	    Criteria parentIdCriteria = new Criteria(Column.getColumn(tableName, columnName), parentId, QueryConstants.EQUAL);
	    Criteria childIdCriteria = new Criteria(Column.getColumn(tableName, columnName), childId, QueryConstants.EQUAL);
	    if(updateChildOnlyIfParentHasNoEntry) {
		sq.setCriteria(parentIdCriteria.or(childIdCriteria));
	    }
	    else {
		sq.setCriteria(childIdCriteria);
	    }
	    DataObject dObject = DataAccessUtil.getInstance().get(sq);
	    if(!dObject.isEmpty()) {
		if(updateChildOnlyIfParentHasNoEntry) {
		    Row parentRow = dObject.getRow(tableName,parentIdCriteria);
		    if(parentRow!=null) {
			    logger.log(Level.INFO, "Parent user with id {0} contains entries for table : {1}. Hence, update is not feasible.", new Object[]{parentId, tableName});
			    return;
		    }
		}
		Iterator rows = dObject.getRows(tableName, childIdCriteria);
		while(rows.hasNext()) {
		    Row r = (Row) rows.next();
		    r.set(columnName, parentId);
		    dObject.updateRow(r);
		}
		ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
		logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName,columnName});
	    }
	    else {
		logger.log(Level.FINE, "No DataObject found for the given child id : {0}, table : {1}, column : {2}", new Object[]{childId,tableName,columnName});
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception occurred while merging parent and child ids ({0}, {1}) with id type as -> {2} : {3}", new Object[]{parentId,childId,tableName.concat(".").concat(columnName),e.getMessage()});
	    throw e;
	}
    }

    /**
     * The combined-key list excludes the user column itself, so one entry means a two-column key,
     * handled in SQL with grouping. Larger keys are compared row by row in memory.
     */
    private void updateTables_MultipleColumns(String tableName, String columnName, Long parentId,Long childId, ArrayList commonColumnList)  throws Exception {
	try {
	    if(commonColumnList.size() == 1) {
		handleCombinedUniqueKeyColumnMerge_Size2(tableName, columnName, (String)commonColumnList.get(0), parentId, childId);
	    }
	    else {
		handleCombinedUniqueKeyColumnMerge_SizeN(tableName, columnName, commonColumnList, parentId, childId);
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while trying to update tables (multiple column) for {0} : {1}", new Object[]{tableName.concat(".").concat(columnName),e.getMessage()});
	    logger.log(Level.SEVERE, "",e);
	    throw e;
	}
    }

    /**
     * Returns the value to write to the parent, or null to leave the parent as it is. Boolean is
     * an OR, so true is written only when the parent is false and the child true. Long keeps the
     * maximum and writes it only if the child's value is higher. Double treats -1 as a winning
     * value, so parent 500.0 with child -1.0 writes -1.0, and parent -1.0 with child 300.0 writes
     * nothing. An unknown type with both values set writes nothing.
     */
    private Object compareAndRetrieveValue(Object parentValue, Object childValue, String dataType) throws Exception {
	Object val = null;
	if(parentValue == null && childValue == null) {
	    val = parentValue;
	}
	else if(parentValue == null && childValue != null) {
	    val = childValue;
	}
	else if("boolean".equalsIgnoreCase(dataType)) {
	    boolean val1 = (Boolean)parentValue;
	    boolean val2 = (Boolean)childValue;
	    if(val1 != val2) {
		boolean result = (val1 || val2);
		val = (result != val1 ? Boolean.valueOf(result) : null);
	    }
	}
	else if("long".equalsIgnoreCase(dataType)) {
	    long val1 = Long.valueOf(parentValue.toString());
	    long val2 = Long.valueOf(childValue.toString());
	    if(val1 != val2) {
		long result = (val1 > val2) ? val1 : val2;
		val = (result != val1 ? Long.valueOf(result) : null);
	    }
	}
	else if("double".equalsIgnoreCase(dataType)) {
	    double val1 = Double.valueOf(parentValue.toString());
	    double val2 = Double.valueOf(childValue.toString());
	    if(val1 != val2) {
		// -1 on either side is retained as -1
		double result = (val1 != -1.0 && val2 != -1.0) ? (val1 > val2 ? val1 : val2) : -1.0;
		val = (result != val1 ? Double.valueOf(result) : null);
	    }
	}
	return val;
    }
    
    /**
     * This method does the sanitization of user data passed before persisting it into database.
     * 
     * There are two types of user data input. 
     *	1 - Single user with multiple users
     *	2 - One to One mapping 
     * 
     * 1 - Here, initially we have to check if all the users are present in the system, and exiting users can only be pushed into the table.
     * 2 - For one to one mapping data, we have to search for users, then apply the filter criteria before putting it into the table.
     * 
     * And finally, this method adds 3 value pairs to the passed JSONObject. 
     *	-> Initiator view. 
     *	-> Array list of successfully merged users. 
     *	-> Array list of failure merged users. 
     * 
     * @param userData Passed user data into JSONObject format which is to be sanitized.
     * @param module Should be one of the values among listView or mergeView. Can't be null/empty/invalid values.
     * @return true if everything went fine till persisting data into database, false otherwise.
     * @throws Exception 
     */
    public boolean sanitizeAndPersistUserData(JSONObject userData,String module) throws Exception {
	JSONObject sanitizedUserData = null;
	String initiator_view = null;
	if(module == null || "".equals(module)) {
	    logger.log(Level.SEVERE, "Module name is empty. Hence, not sanitizing the submitted data.");
	    return false;
	}
	else if("listView".equals(module)) {
	    try {
		sanitizedUserData = sanitize1toNMapping(userData);
		initiator_view = "requesterList";
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while sanitizing 1toN userData : {0}", e.getMessage());
		logger.log(Level.SEVERE, "",e);
		return false;
	    }
	}
	else if("mergeView".equals(module)) {
	    try {
		sanitizedUserData = sanitize1to1Mapping(userData);
		initiator_view = "mergeList";
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while sanitizing 1to1 userData : {0}", e.getMessage());
		logger.log(Level.SEVERE, "",e);
		return false;
	    }
	}
	else {
	    logger.log(Level.SEVERE, "Module name is incorrect -> {0}. Hence, not sanitizing the submitted data.", module);
	    return false;
	}
	try {
	    if(sanitizedUserData != null) {
		sanitizedUserData.put(MERGEDATA_INITIATOR_VIEW, initiator_view);
		sanitizedUserData.put(MERGEDATA_SUCCESS_LIST, new JSONArray());
		sanitizedUserData.put(MERGEDATA_FAILURE_LIST, new JSONArray());
		Row row = new Row("UserMergeDetails");
		row.set("STATUS", USERMERGESTATUS_STARTED);
		row.set("INITIATOR", ServiceDeskUtil.getInstance().getUserId());
		row.set("INITIATION_TIME",new Date().getTime());
		row.set("ERRORLOGID", null);
		row.set("MERGEDATA", sanitizedUserData.toString());
		DataObject dob = new WritableDataObject();
		dob.addRow(row);
		ResourcesUtil.getInstance().getUserTransaction().begin();
		MDHSettings.getInstance().addAllHelpdeskData(dob);
		// MERGEID is read from the row after addAllHelpdeskData has added it, so the audit entry
		// refers to the stored merge.
		long mergeId=dob.getRow("UserMergeDetails").getLong("MERGEID");
		String mergeData=dob.getRow("UserMergeDetails").getString("MERGEDATA");
		ArrayList<FieldDiff> fieldDiffArrayList=new ArrayList<>();
		HashMap<String,Object> paramMap=new HashMap<>();
		paramMap.put("entityId",mergeId);
		paramMap.put("module","user_merge");
		paramMap.put("operation","edit");
		paramMap.put("previousValue","");
		paramMap.put("currentValue",mergeData);
		paramMap.put("isCommonData",true);
		// Only selected_users gets a field diff in the audit history; the other MERGEDATA keys
		// appear only in the paramMap's current value.
		for (String key : sanitizedUserData.keySet()) {
		    if(key.equals("selected_users")) {
		    	String val = sanitizedUserData.get(key).toString();
		    	fieldDiffArrayList.add(new FieldDiff(key, "", val));
		    }
		}
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
		ResourcesUtil.getInstance().getUserTransaction().commit();
		updateUserMergeCache();
		enableUserMergeSchedule(false);
		return true;
	    }
	    else {
		logger.log(Level.SEVERE, "No users obtained after sanitization. Original selected users : {0}", userData);
		return false;
	    }
	}
	catch(Exception e) {		
	    logger.log(Level.SEVERE, "Exception while persisting user merge data in database : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "",e);
	    ResourcesUtil.getInstance().getUserTransaction().rollback();
	    updateUserMergeCache();
	}
	return false;
    }
    
    /**
     * JSONObject sent by UI for 1 to 1 mapping :
     * 	userData = {
     *		criteria : 0/ 1,
     *		domains: {
     *		    parent : String,
     *		    child : String
     *		},
     *		selected_users : [ {parentid : Long, childid : Long}, {parentid : Long, childid : Long}, ....]
     *	}
     * domainName will be null if it is None. Or else, some actual value will be obtained.
     * 
     * @param userData JSONObject which has 1 to 1 mapping of nodes
     * @return JSONObject containing sanitized user data.
     * @throws Exception Throws exception if any of the parameters are null/empty
     */
    private JSONObject sanitize1to1Mapping(JSONObject userData) throws Exception {
	JSONObject domainObject;
	String parentDomain = null;
	String childDomain = null;
	JSONObject sanitizedUserData = new JSONObject();
	try {
	    int filterChoice = userData.getInt("criteria");
	    domainObject = (JSONObject) userData.get("domains");
	    sanitizedUserData.put("selected_domains", domainObject);
	    parentDomain = XSSEncoder.getInstance().decodeHTML((String)domainObject.get("parent"));
	    childDomain = XSSEncoder.getInstance().decodeHTML((String)domainObject.get("child"));
	    if(parentDomain == null || "".equals(parentDomain) || childDomain == null || "".equals(childDomain)) {
		throw new Exception("Domain is empty");
	    }
	    else if(parentDomain.equalsIgnoreCase(childDomain)) {
		throw new Exception("Parent and child domain values are same.");
	    }
	    else {
		if("None".equals(parentDomain)) {
		    parentDomain = null;
		}
		if("None".equals(childDomain)) {
		    childDomain = null;
		}
		// getDomainId returns -1 for an unknown name, which then matches no user.
		Long parentDomainId = (parentDomain != null?getDomainId(parentDomain):null);
		Long childDomainId = (childDomain != null?getDomainId(childDomain):null);
		JSONArray selData = (JSONArray)userData.get(MERGEDATA_SELECTED_USERS);
		if(selData.length() < 1) {
		    throw new Exception("Selected value array is empty.");
		}
		DataObject userExistenceDataObject = getUserExistenceDataObject(selData,parentDomainId,childDomainId,filterChoice);
		JSONArray selValues = new JSONArray();
		for(int i=0;i<selData.length();i++) {
		    try {
			JSONObject uData = (JSONObject) selData.get(i);
			Long parentId = ((Number)uData.get("parentid")).longValue();
			Long childId = ((Number)uData.get("childid")).longValue();
			if(!parentId.equals(childId) && userExists(parentId, parentDomainId, userExistenceDataObject, true) && userExists(childId, childDomainId, userExistenceDataObject, false) && canMergeUserPair(userExistenceDataObject, parentId, childId, filterChoice)) {
			    JSONArray selVal = new JSONArray();
			    // Kept pairs change form from {parentid, childid} objects to [parentId, childId]
			    // arrays, the shape that mergeUsers reads.
			    selVal.put(parentId);
			    selVal.put(childId);
			    selValues.put(selVal);
			}
		    }
		    catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while sanitizing user pairs in 1to1 mapping.");
			logger.log(Level.SEVERE, "",e);
		    }
		}
		if(selValues.length() > 0) {
		    sanitizedUserData.put(MERGEDATA_SELECTED_USERS, selValues);
		    return sanitizedUserData;
		}
		else {
		    return null;
		}
	    }
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "",e);
	    throw new Exception("Exception while fetching domains from JSON.");
	}
    }
    
    /**
     * JSONObject sent by UI for 1 to N mapping :
     *	userData = {
     *		parentid: Long,
     *		childids: [ Long, id3, ...]
     *	}
     * @param userData JSONObject which contains information about 1 to N mapping of nodes.
     * @return JSONObject containing sanitized data.
     * @throws Exception 
     */
    private JSONObject sanitize1toNMapping(JSONObject userData) throws Exception {
	JSONObject sanitizedUserData = new JSONObject();
	try {
	    sanitizedUserData.put("selected_domains", new JSONObject());
	    Long parentId = ((Number)userData.get("parentid")).longValue();

	    if(parentId == 0) {
		throw new Exception("Parent User ID not specified.");
	    }
	    JSONArray childIds = (JSONArray)userData.get("childids");
	    if(childIds == null || childIds.length() < 1) {
		throw new Exception("Child User IDs not specified");
	    }
	    JSONArray selValues = new JSONArray();
	    JSONArray userIdList = childIds;
	    // userIdList is the same array as childIds, so the parent id is appended to the caller's
	    // array. One existence query then covers every id. For example childids [11,12] with
	    // parent 10 becomes [11,12,10], and the loop below reads indexes 0 and 1.
	    userIdList.put(parentId);
	    DataObject userExistenceDataObject = getUserExistenceDataObject(userIdList,false);
	    if(userExists(parentId,userExistenceDataObject,true)) {
		// the last entry is the parent id appended above
		for(int i=0;i<childIds.length() - 1;i++) {
		    Long childId = ((Number)childIds.get(i)).longValue();
		    if(!parentId.equals(childId) && userExists(childId,userExistenceDataObject,false)) {
			JSONArray selVal = new JSONArray();
			selVal.put(parentId);
			selVal.put(childId);
			selValues.put(selVal);
		    }
		}
		if(selValues.length() > 0) {
		    sanitizedUserData.put(MERGEDATA_SELECTED_USERS, selValues);
		    return sanitizedUserData;
		}
	    }
	    return null;
	}
	catch(Exception e) {
	    throw e;
	}
    }
    
    /**
     * Sets only MERGEDATA; a null mergeData writes null.
     */
    public void updateUserMergeDetails(Long mergeId, JSONObject mergeData) throws Exception {
	updateUserMergeDetails(mergeId, null, mergeData, true, null );
    }
    
    /**
     * Sets only STATUS.
     */
    public void updateUserMergeDetails(Long mergeId, String status) throws Exception {
	updateUserMergeDetails(mergeId, status, null, false, null);
    }
    
    /**
     * Sets STATUS and ERRORLOGID, leaving MERGEDATA unchanged.
     */
    public void updateUserMergeDetails(Long mergeId, String status, Long errorLogId) throws Exception {
	updateUserMergeDetails(mergeId, status, null, false, errorLogId);
    }
    
    /**
     * Sets STATUS and MERGEDATA together, as mergeUsers does for the first pair.
     */
    public void updateUserMergeDetails(Long mergeId, String status, JSONObject mergeData) throws Exception {
	updateUserMergeDetails(mergeId, status, mergeData, true, null);
    }
    
    /**
     * This updates the User Merge Details Row based on the Given parameters.
     * if updateMergeData is true, then merge data is set to the Row. Irrespective if it's null or not.
     * for other parameters, if it is null, then there is no updation.
     * @param mergeId Merge Id for which the table has to be updated.
     * @param status Status string content  for updation, can be one of the 3 given values
     * @param mergeData mergeData
     * @param updateMergeData boolean value that determines if mergeData has to be updated in the table
     * @param errorLogId ErrorLog Id attribute value
     * @throws Exception 
     */
    private void updateUserMergeDetails(Long mergeId, String status, JSONObject mergeData, boolean updateMergeData, Long errorLogId) throws Exception {
	Criteria c = new Criteria(Column.getColumn("UserMergeDetails", "MERGEID"), mergeId, QueryConstants.EQUAL);
	SelectQuery sq = getUserMergeDetailsSQWithCriteria(c);
	DataObject dObject = DataAccessUtil.getInstance().get(sq);
	if(!dObject.isEmpty()) {
	    Row r = dObject.getRow("UserMergeDetails");
	    if(status != null) {
		r.set("STATUS", status);
	    }
	    if(updateMergeData) {
		r.set("MERGEDATA", (mergeData != null ? mergeData.toString() : mergeData));
	    }
	    if(errorLogId != null) {
		r.set("ERRORLOGID", errorLogId);
	    }
	    dObject.updateRow(r);
	    ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
	    updateUserMergeCache();
	}
	else {
	    logger.log(Level.INFO, "Empty DataObject found for the given mergeid : {0}",mergeId);
	}
    }

    /**
     * selValues is the full pair list captured when the merge started, so index counts from its
     * start. selected_users becomes the pairs after index and is removed when none remain. The
     * current pair is appended to the success or failure list. Example: [[1,2],[3,4],[5,6]] at
     * index 0 with success gives selected_users [[3,4],[5,6]] and success [[1,2]].
     */
    private JSONObject updateMergeData(JSONObject mergeData, JSONArray selValues, int index, String status) throws Exception{
	JSONArray newSelValues = new JSONArray();
	for(int i=index+1;i<selValues.length();i++) {
	    newSelValues.put(selValues.get(i));
	}
	if(mergeData.has(MERGEDATA_SELECTED_USERS)) {
	    mergeData.remove(MERGEDATA_SELECTED_USERS);
	}
	if(newSelValues.length() > 0) {
	    mergeData.put(MERGEDATA_SELECTED_USERS,newSelValues);
	}
	JSONArray toUpdate = new JSONArray();
	JSONArray curValue = (JSONArray)selValues.get(index);
	if(MERGE_SUCCESS.equals(status)) {
	    if(mergeData.has(MERGEDATA_SUCCESS_LIST)) {
		toUpdate = (JSONArray)mergeData.get(MERGEDATA_SUCCESS_LIST);
		mergeData.remove(MERGEDATA_SUCCESS_LIST);
	    }
	    toUpdate.put(curValue);
	    mergeData.put(MERGEDATA_SUCCESS_LIST, toUpdate);
	}
	else if(MERGE_FAILURE.equals(status)) {
	    if(mergeData.has(MERGEDATA_FAILURE_LIST)) {
		toUpdate = (JSONArray)mergeData.get(MERGEDATA_FAILURE_LIST);
		mergeData.remove(MERGEDATA_FAILURE_LIST);
	    }
	    toUpdate.put(curValue);
	    mergeData.put(MERGEDATA_FAILURE_LIST, toUpdate);
	}
	
	return mergeData;
    }
    
    /**
     * This decides if UserMergeSchedule has to be initiated, and adds it to the schedule.
     */
    public void enableUserMergeSchedule() throws Exception {
	enableUserMergeSchedule(true);
    }

    /**
     * This decides if UserMergeSchedule has to be initiated, and adds it to the schedule.
     *
     * @param checkIncompleteMergeExists Decides if completion status likely to be incomplete.
     * 
     * If it is TRUE, then the schedule is initiated only when the last merge is not completed.
     * 
     * If it is FALSE, then it initiates schedule irrespective of the last merge status.
     */
    public void enableUserMergeSchedule(boolean checkIncompleteMergeExists) throws Exception {
	if(checkIncompleteMergeExists) {
	    if(continueLastMerge()) {
		logger.log(Level.INFO, "Previous incomplete merge available. Hence, adding incomplete merge as schedule task");
		initiateUserMergeSchedule();
	    }
	    else {
		logger.log(Level.INFO, "No merge data available. Hence, not adding schedule task.");
	    }
	}
	else {
	    logger.log(Level.INFO, "New merge data available. Adding to schedule task.");
	    initiateUserMergeSchedule();
	}
    }
    
    /**
     * Hands the task class configured for UserMergeTemplate to the task engine for asynchronous
     * execution, passing the remaining arguments through as given.
     */
    public void initiateUserMergeSchedule() throws Exception {
	ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
	Scheduler schedulerObj = resourcesUtil.getTaskEngine();
	schedulerObj.executeAsynchronously(resourcesUtil.getTaskClassName(USERMERGE_TEMPLATE), 10L, null, null, new Integer(-1), null, "AssetNotification");
    }

    /**
     * Builds the system-log text as lines ending in ";\n". The status is Failure when there are no
     * successes, some failures and no pairs left; otherwise Partial when any failure exists,
     * Success when only successes exist, and Undefined otherwise. Example: success [[1,2]] with
     * failure [[3,4]] gives Partial. The time uses Date.toString, not the user's format. Returns
     * an empty string if reading the row fails.
     */
    private String getMergeDetailsAsString(Row r) {
	StringBuffer mergeDetails = new StringBuffer();
	String endLineStr = ";\n";
	try {
	    String mergeId = ((Long)r.get("MERGEID")).toString();
	    String initiatedBy = ServiceDeskUtil.getInstance().getUserName((Long)r.get("INITIATOR"));
	    String initiationTime  = new Date(((Long)r.get("INITIATION_TIME"))).toString();
	    JSONObject mergeData = new JSONObject((String) r.get("MERGEDATA"));
	    String initiator_view = "";
	    JSONArray success_list = null;
	    JSONArray failure_list = null;
	    String statusString = "";
	    if (mergeData.has(MERGEDATA_INITIATOR_VIEW)) {
		initiator_view = (String)mergeData.get(MERGEDATA_INITIATOR_VIEW);
	    }
	    if(mergeData.has(MERGEDATA_SUCCESS_LIST)) {
		success_list = (JSONArray) mergeData.get(MERGEDATA_SUCCESS_LIST);
	    }
	    if(mergeData.has(MERGEDATA_FAILURE_LIST)) {
		failure_list = (JSONArray) mergeData.get(MERGEDATA_FAILURE_LIST);
	    }
	    mergeDetails.append("Merge Id : ").append(mergeId).append(endLineStr);
	    if(success_list != null && success_list.length() == 0 && failure_list != null && failure_list.length() > 0 && !mergeData.has("selected_users")) {
		statusString = "Failure";
	    }
	    else if(failure_list != null && failure_list.length() > 0) {
		statusString = "Partial";
	    }
	    else if(success_list != null && success_list.length() > 0) {
		    statusString = "Success";
	    }
	    else {
		statusString = "Undefined";
	    }
	    mergeDetails.append("Status : ").append(statusString).append(endLineStr); 
	    mergeDetails.append("Initiated By : ").append(initiatedBy).append(endLineStr);
	    mergeDetails.append("Initiation Time : ").append(initiationTime).append(endLineStr);
	    mergeDetails.append("Initiator View : ");
	    if("mergeList".equals(initiator_view)) {
		mergeDetails.append("Merge List View").append(endLineStr);
		if (mergeData.has(MERGEDATA_SELECTED_DOMAINS)) {
		    JSONObject selDomains = (JSONObject) mergeData.get(MERGEDATA_SELECTED_DOMAINS);
		    String parentDomain = "";
		    String childDomain = "";
		    if(selDomains != null) {
			parentDomain = (String) selDomains.get("parent");
			childDomain = (String) selDomains.get("child");
		    }
		    mergeDetails.append("Selected Domains (parent, child) : ").append(selDomains != null ? "("+parentDomain+", "+childDomain+")" : "Undefined").append(endLineStr);
		}
	    }
	    else if("requesterList".equals(initiator_view)) {
		mergeDetails.append("User List View").append(endLineStr);            
	    }
	    if(success_list != null && success_list.length() > 0) {
		mergeDetails.append("Successfully merged users Id list (parent, child) : ").append(getJSONArrayUserPairListAsString(success_list)).append(endLineStr);
	    }
	    if(failure_list != null && failure_list.length() > 0) {
		mergeDetails.append("Failed to merge users Id list (parent, child) : ").append(getJSONArrayUserPairListAsString(failure_list)).append(endLineStr);
	    }
	    mergeDetails.append("Please refer to the attached files to view the details of the users.");
	}
	catch(Exception e) {
	    logger.log(Level.SEVERE, "Exception while converting usermergedetails row object to readable string : {0}", e.getMessage());
	    logger.log(Level.SEVERE, "",e);
	    mergeDetails = new StringBuffer();
	}
	return mergeDetails.toString();
    }
    
    /**
     * Appends the error message when the result map reports failure. Returns the system log id, or
     * null if writing the log failed.
     */
    public Long populateSystemLog(HashMap mergeResultMap, Row r) throws Exception {
	    String message = getMergeDetailsAsString(r);
	    String status = (String)mergeResultMap.get(MERGE_STATUS_STRING);
	    if(MERGE_FAILURE.equals(status)) {
		String errorMsg = (String) mergeResultMap.get(MERGE_FAILURE_MESSAGE);
		message = message + "\nError Message : "+errorMsg;
	    }
	    Long errorLogId = null;
	    try {
		errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "UserMerge", message, "UserMerge", 2, 4, 1L);
	    }
	    catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while trying to populate System Log : ", e);
	    }
	    return errorLogId;
    }

    /**
     * Used when a pair never got its full user data because a user did not exist; the CSV row then
     * carries only the user id and the Parent or Child label.
     */
    private void addEntryToAttachmentHandler(Long parentId, Long childId, String status, String message, CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) throws Exception {
	HashMap parentMap = new HashMap();
	HashMap childMap = new HashMap();
	parentMap.put(CSV_KEYS[0], parentId.toString());
	parentMap.put("isParent", "Parent");
	childMap.put(CSV_KEYS[0], childId.toString());
	childMap.put("isParent", "Child");
	addEntryToAttachment(parentMap, childMap, status, message, csvWriteSuccess, csvWriteFailure);
    }

    /**
     * Any status other than success goes to the failure writer, so both writers must be
     * initialized.
     */
    private void addEntryToAttachment(HashMap parentProperties, HashMap childProperties, String status, String message, CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) throws Exception {
	ArrayList attachmentData = constructAttachmentData(parentProperties, childProperties, status, message);
	if(MERGE_SUCCESS.equals(status)) {
	    csvWriteSuccess.write(attachmentData);
	}
	else {
	    csvWriteFailure.write(attachmentData);
	}
    }

    /**
     * On failure the message is put into the child's map under errorMsg, the extra column of the
     * failure CSV. This changes the map that was passed in.
     */
    private ArrayList constructAttachmentData(HashMap parentProperties, HashMap childProperties, String status, String message) {
	ArrayList attachmentData = new ArrayList();
	if(MERGE_FAILURE.equals(status)) {
	    childProperties.put(MERGE_FAILURE_MESSAGE, message);
	}
	attachmentData.add(parentProperties);
	attachmentData.add(childProperties);
	return attachmentData;
    }

    /**
     * The success file uses the ten standard columns. The failure file adds errorMsg with the
     * header "Error Message". Example: merge 42 in failure mode writes userMerge_42_failure. A
     * mode that matches neither leaves the writer uninitialized.
     */
    public CSVWriteUtil getCSVUtilObject(Long mergeId, String mode, boolean isMergePartial) throws Exception {
	ArrayList csvKeys = new ArrayList(Arrays.asList(CSV_KEYS));
	ArrayList csvHeaders = new ArrayList(Arrays.asList(CSV_HEADERS));
	CSVWriteUtil csvObject;
	if(isMergePartial) {
	     csvObject = new CSVWriteUtil(true);
	}
	else {
	    csvObject = new CSVWriteUtil();
	}
	if(MERGE_SUCCESS.equals(mode)) {
	    csvObject.initializeObject(CSV_BASEFILENAME_SUCCESS.replace("{mergeid}", mergeId.toString()), "SystemLog", csvHeaders, csvKeys);
	}
	else if(MERGE_FAILURE.equals(mode)) {
	    csvKeys.add(MERGE_FAILURE_MESSAGE);
	    csvHeaders.add("Error Message");
	    csvObject.initializeObject(CSV_BASEFILENAME_FAILURE.replace("{mergeid}", mergeId.toString()), "SystemLog", csvHeaders, csvKeys);
	}
	return csvObject;
    }

    /**
     * Runs only after a committed pair; on non-asset builds the bridge reloads its chat cache for
     * the parent.
     */
    private void postprocessorForUserMerge(Long parentId, Long childId) throws Exception {
	if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
	    userMergeServicedeskUtil.reloadChatCacheOnUsermerge(parentId);
	}
    }

    /**
     * Goes through every helpdesk, sets it as the current thread's helpdesk, and removes the
     * parent's asset ownership wherever the parent is not an active user. The caller's helpdesk id
     * is restored in the finally block, even on error.
     */
    private void updateAssetStatesOfInactiveParent(Long parentId) throws Exception {
	Long currentPortalId = MDHThreadLocal.getHelpdesk();
	try{
	    DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
	    Iterator i = helpDeskDO.getRows("HelpDeskDetails");
	    while(i.hasNext()){
		Row row = (Row) i.next();
		Long helpDeskID = (Long) row.get("ID");
		MDHThreadLocal.setHelpdeskId(helpDeskID);
		if(!AssetApiUtil.getInstance().isActiveUser(parentId)){
		    AssetApiUtil.getInstance().deAssignOwnership(parentId, helpDeskID, false);
		}
	    }
	}catch(Exception e){
	    e.printStackTrace();
	    throw e;
	}finally{
	    MDHThreadLocal.setHelpdeskId(currentPortalId);
	}
    }
}
