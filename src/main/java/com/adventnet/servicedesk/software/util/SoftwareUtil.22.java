package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareUtil extends Repository {
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    /**
     * Read by OSReconcile with lower-cased new OS names as keys and old OS names as values.
     */
    private Properties swNameMapping = new Properties();

    public Long getReconciledSwId(String softwareName) throws Exception {
        SelectQuery reconciledQuery = new SelectQueryImpl(Table.getTable("ReconciledSW"));
        reconciledQuery.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
        reconciledQuery.setCriteria(new Criteria(Column.getColumn("ReconciledSW", "SOFTWARENAME"), softwareName, 0, false));

        DataObject dObject = DataAccessUtil.getInstance().get(reconciledQuery);
        if (dObject.containsTable("ReconciledSW")) {
            Long swId = dObject.getFirstRow("ReconciledSW").getLong("SOFTWAREID");
            return swId;
        }
        // Returns the id of the first matching row, or null when none matches.
        return null;
    }

    /**
     * Method to fetch the software name mapped in ReconciledSW table along with the original software name
     * @param softwareNames
     * @return the software map with software name in ReconciledSW table as the key and the original software name as the value
     * @throws Exception
     */
    public HashMap<String, String> getReconciledSoftwareMap(ArrayList<String> softwareNames) throws Exception{
        SelectQuery reconciledQuery = new SelectQueryImpl(Table.getTable("ReconciledSW"));
        reconciledQuery.addSelectColumn(Column.getColumn("ReconciledSW", "*"));
        reconciledQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID", "NewSoftwareIDAlias"));
        reconciledQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","NewSoftwareNameAlias"));
        String[] reconSwID = {"SOFTWAREID"};
        String[] softlSwID = {"SOFTWAREID"};
        Join join = new Join("ReconciledSW", "SoftwareList", reconSwID, softlSwID, 1);
        reconciledQuery.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("ReconciledSW","SOFTWARENAME"),softwareNames.toArray(),8,false);
        reconciledQuery.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(reconciledQuery);
        HashMap<String, String>softwareMap = new HashMap<>();

        if (dObject.containsTable("ReconciledSW") && dObject.containsTable("SoftwareList")) {
            Iterator it = dObject.getRows("ReconciledSW",cri,join);

            while(it.hasNext()){
                Row reconcileRow = (Row)it.next();
                Long reconciledSoftwareId = reconcileRow.getLong("SOFTWAREID");
                String reconciledSwName = reconcileRow.getString("SOFTWARENAME");

                Row softwareListRow = dObject.getRow("SoftwareList",new Criteria(Column.getColumn("SoftwareList","SOFTWAREID","NewSoftwareIdAlias"),reconciledSoftwareId,0));
                String softwareName = softwareListRow.getString("SOFTWARENAME");

                softwareMap.put(reconciledSwName, softwareName);
            }
            return softwareMap;
        }
        // Returns null rather than an empty map when nothing matched. Keys are ReconciledSW names,
        // and values are the SoftwareList names sharing the same SOFTWAREID.
        return null;
    }

    /**
     * Compares new OsInfo and old OsInfo Of the given workstationId to check the difference of softwareName
     * If the names differ only in vendor, edition or architecture words (or are mapped to each other), the software by old OsName will be reconciled with the software by new OsName.
     * @param oldDo
     * @param newDo
     * @param wsId
     * @throws Exception
     */
    public void OSReconcile(DataObject oldDo, DataObject newDo, Long wsId) throws Exception {
        // Nothing happens unless both DataObjects hold an OsInfo row for wsId and the names differ
        // ignoring case. Both rows are expected to carry OSNAME.
        if (wsId != null) {
            Criteria osinfoCriteria = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), wsId, 0);
            Row oldOsInfoRow = oldDo.getRow("OsInfo", osinfoCriteria);
            Row newOsInfoRow = newDo.getRow("OsInfo", osinfoCriteria);
            if (oldOsInfoRow != null && newOsInfoRow != null) {
                String oldOsName = oldOsInfoRow.getString("OSNAME").trim();
                String newOsName = newOsInfoRow.getString("OSNAME").trim();
                String modifiedOldOsName = null;
                String modifiedNewOsName = null;
                if (!oldOsName.equalsIgnoreCase(newOsName)) {
                    Boolean equal = false;

                    modifiedOldOsName = oldOsName.replaceAll("(?i)"+Pattern.quote("®"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(R)"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("microsoft"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("(64-bit)"),"").trim();
                    modifiedOldOsName = modifiedOldOsName.replaceAll("\\s{2,}"," ");                              /*To remove the multiple spaces from a String*/
                    
                    modifiedNewOsName = newOsName.replaceAll("(?i)"+Pattern.quote("microsoft"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("edition"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("(x64)"),"").trim();
                    modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("x64"),"").trim();

                    modifiedNewOsName = modifiedNewOsName.replaceAll("\\s{2,}"," ");                              /*after removing these words there's chance of having more spaces in the string*/

                    if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
                        equal = true;
                    } else {
                        // Only one side is rewritten, and only when the other side already holds
                        // "pro". Old "Windows 10 Pro" and new "Windows 10 Professional" become
                        // "Windows 10 Pro" and "Windows 10 pro", which match ignoring case.
                        if((modifiedNewOsName.toLowerCase()).contains("professional") && (modifiedOldOsName.toLowerCase()).contains("pro")) {
                            modifiedNewOsName = modifiedNewOsName.replaceAll("(?i)"+Pattern.quote("professional"),"pro").trim();
                        } else if((modifiedOldOsName.toLowerCase()).contains("professional") && (modifiedNewOsName.toLowerCase()).contains("pro")) {
                            modifiedOldOsName = modifiedOldOsName.replaceAll("(?i)"+Pattern.quote("professional"),"pro").trim();
                        }

                        if(modifiedOldOsName.equalsIgnoreCase(modifiedNewOsName)) {
                            equal = true;
                        }
                    }

                    // The mapping lookup uses the raw, untrimmed-of-words names. The key is the
                    // lower-cased new name, and its value is compared to the old name ignoring
                    // case. A mapping hit counts as a match even when the word stripping above
                    // failed.
                    if(swNameMapping.containsKey(newOsName.toLowerCase()) && ((String) swNameMapping.get(newOsName.toLowerCase())).equalsIgnoreCase(oldOsName)) {
                        equal = true;
                    }

                    if(equal) {
                        // Reconciliation runs only when both names resolve to software ids. The
                        // new id goes first and the old id second, the same order as added then
                        // deleted in SwReconcileForSimilarName. A failure is logged and not
                        // rethrown, so the caller carries on.
                        Long newSwId = getSoftwareId(newOsName);
                        Long oldSwId = getSoftwareId(oldOsName);
                        if(newSwId != null && oldSwId != null) {
                            try {
                                softwaresReconcile(newSwId, oldSwId);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE,"Exception on auto-reconcile");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * To bulk Reconcile the software which differs with their name only at end and edition name like x64, edition
     * For Ex: Consider these two softwares with this data: Microsoft Office Professional 2013 - en-us and Microsoft Office Professional 2013 (x64) - en-us
     * These can be reconciled as they have similar name; if one exists in inventory and the other one as a removed software, these programs are auto reconciled
     * @param addedSw
     * @param deletedSw
     */
    public void SwReconcileForSimilarName(Vector addedSw, Vector deletedSw) throws Exception {
        HashMap<String,Long> deletedSwMap = SoftwareUtil.getInstance().getSoftwareListAsMap(deletedSw); 		                                /* Map with software name of deleted Software as key and its Software id as value to fetch software easily */
        for(int i=0;i<addedSw.size();i++) {
            // The try sits inside the loop, so one failing software is logged and the rest are
            // still processed.
            try {
                Row sw = (Row)addedSw.get(i);
                Long addedSwId = sw.getLong("SOFTWAREID");
				String addedSwName = getSoftwareName(addedSwId);
				String modifiedSwName = addedSwName;
				// The stages are cumulative, and the first stage whose result is an exact key in
				// deletedSwMap wins, so each added software is reconciled at most once. Only the
				// added name is normalised; deleted names are matched as stored, case-sensitively.
				// This step removes a bracketed "[... edition]" suffix, e.g. "Foo 9 [Enterprise
				// Edition]" becomes "Foo 9".
				modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("[")+"[\\w\\s]+"+Pattern.quote(" edition]"),"").trim();		/*to remove the words like [enterprise edition] from software name string , made another variable other than addedSwname as we need to reconcile it with the swid of that corresponding name*/
				if(deletedSwMap.containsKey(modifiedSwName)) {                                                                              /* Checking whether the added software's modified name is present as a key */
				    softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));                                                        /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name */
				} else {
					// "Microsoft Office Professional 2013 (x64) - en-us" becomes "Microsoft Office
					// Professional 2013  - en-us". The next line collapses the double space,
					// giving "Microsoft Office Professional 2013 - en-us".
					modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(x64)"),"").trim();			                        /* Remove (x64) from the name */
					modifiedSwName = modifiedSwName.replaceAll("\\s{2,}"," ");	                                                            /* after removing (x64) there's chance of having more spaces in the string*/
					if(deletedSwMap.containsKey(modifiedSwName)) {			                                                                /* Checking whether the added software's modified name is present as a key */
						softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));	                                                /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name   */
					} else {
					    modifiedSwName = modifiedSwName.replaceAll("(?i)"+Pattern.quote("(64-bit)"),"").trim();		                    /* Remove (64-bit) from the name */
						modifiedSwName = modifiedSwName.replaceAll("\\s{2,}"," ");	                                                        /* after removing (64-bit) there's chance of having more spaces in the string*/
						if(deletedSwMap.containsKey(modifiedSwName)) {                                                                      /* Checking whether the added software's modified name is present as a key */
						    softwaresReconcile(addedSwId, deletedSwMap.get(modifiedSwName));                                                /* So the added software with modified name will be auto reconciled with software id of deleted which have the same name   */
						}
					}
				}
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception on auto-reconcile");
                e.printStackTrace();
            }

        }
    }

    /**
     * To make the map with the software name as the key and the softwareId as the value of the corresponding software
     * @param swInfo
     */
    public HashMap getSoftwareListAsMap(Vector swInfo) throws Exception {

        HashMap<String,Long> swList = new HashMap<String,Long>();
        for (int i = 0;i < swInfo.size();i++) {
            Row row = (Row)swInfo.get(i);
			Long swId = row.getLong("SOFTWAREID");
			String swName = getSoftwareName(swId);
            // For a repeated name, the first software id is kept. Keys are exact-case names.
            if(!(swList.containsKey(swName))) {
				swList.put(swName,swId);
            }
        }
        return swList;
    }

    private boolean isBothProductUnderSamePoOrPr(Long parentComponentId, Long childComponentId, String tableName, String columnName, String commonColumnName) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria c = new Criteria(Column.getColumn(tableName,columnName), new Long[]{parentComponentId,childComponentId}, 8);
        sql.setCriteria(c);
        DataObject dObj =  DataAccessUtil.getInstance().get(sql);

        Criteria parentSwCriteria = new Criteria(Column.getColumn(tableName, columnName), parentComponentId, 0);
        Criteria childSwCriteria = new Criteria(Column.getColumn(tableName, columnName), childComponentId, 0);

        Iterator childSwRows = dObj.getRows(tableName, childSwCriteria);
        while (childSwRows.hasNext()) {
            Row childSwRow = (Row) childSwRows.next();
            // Both ids are fetched in one query and then checked in memory. The result is true
            // when some row of the child shares its commonColumnName value with a row of the
            // parent. It is false when the child has no rows.
            Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName), 0));
            if (dObj.getRows(tableName,parentSwCriteria1).hasNext()) {
                return true;
            }
        }
        return false;
    }

    public void handleSoftwareInlineImages(String[] imagesArr, Long softwareId) throws Exception {
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && imagesArr != null && imagesArr.length != 0) {                  /* Only handled in ServiceDesk builds */
            JSONObject inputData = new JSONObject();
            JSONArray imageIds = new JSONArray();
            for(int i=0; i<imagesArr.length; i++) {
                JSONObject imageObj = new JSONObject();
                // Empty ids are skipped, but "primary" is tied to index 0, so if the first entry
                // is empty no image is marked primary. An array of only empty strings still sends
                // an empty "software_image" array.
                if(!(imagesArr[i].isEmpty())) {
                    imageObj.put("id", imagesArr[i]);
                    if(i == 0) {
                        imageObj.put("primary", true);
                    }
                    imageIds.put(imageObj);
                }
            }
            inputData.put("software_image", imageIds);
            SDPAPIUtil.invokeUpdateAPI("software",softwareId, null,inputData, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * This method checks whether any of the given software licenses is disposed
     * @param licenseIds
     * @return true if any of the given licenses is in Disposed status otherwise false
     * @throws Exception
     */
    public boolean isLicenseDisposed(Long [] licenseIds) throws Exception {
        if(licenseIds != null && licenseIds.length != 0) {
            return getLicenseStatus(licenseIds, "Disposed");
        }
        return false;
    }

    /**
     * This method checks whether the given software license is disposed
     * @param licenseId
     * @return true if the license is in Disposed status otherwise false
     * @throws Exception
     */
    public boolean isLicenseDisposed(Long licenseId) throws Exception{
    // A null id is treated as not disposed; otherwise this delegates to the array form.
    if (licenseId != null) {
            Long[] licenseIds = {licenseId};
            return isLicenseDisposed(licenseIds);
        }
        return false;
    }


    /**
     * This method checks whether the  given software license is expired or not.
     * @param licenseId
     * @return true if software license is expired otherwise false
     * @throws Exception
     */
    public boolean isLicenseExpired(Long licenseId) throws Exception{
        if (licenseId != null) {
            Long[] licenseIds = {licenseId};
            return getLicenseStatus(licenseIds, "Expired");
        }
        return false;
    }

    /**
     * Checks whether any of the given software licenses has the given status
     * @param licenseIds
     * @param status
     * @return true if at least one of the licenses has the given status, false otherwise or on null/empty input
     * @throws Exception
     */
    private boolean getLicenseStatus(Long[] licenseIds, String status) throws Exception {
        if(licenseIds == null || licenseIds.length==0 || status==null){
            return false;
        }

        // True when at least one of the given licenses has the status; an unknown status id
        // matches nothing.
        Criteria criteria = new Criteria(new Column("SoftwareLicenses","RESOURCEID"), licenseIds, 8).and(new Criteria(new Column("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId(status), 0));
        DataObject dataObject = DataAccessUtil.getInstance().get("SoftwareLicenses", criteria);
        return !dataObject.isEmpty();
    }

    public ArrayList getFinalProgramsInfoAsList(Hashtable swResult, Properties osProp) throws Exception {
        ArrayList softwareFinalInformation = null;
        ArrayList softwareInformation = (java.util.ArrayList) swResult.get("InstalledProgramsList");
        Hashtable officeKeyTable = (java.util.Hashtable) swResult.get("MicrosoftOfficeKeys");
        java.util.Properties windowsKeyProp = (java.util.Properties) swResult.get("WindowsKey");
        ArrayList oracleList = (java.util.ArrayList) swResult.get("OracleKey");
        if (windowsKeyProp != null) {
            String prodIDProp = "ProductID";
            String prodKeyProp = "ProductKey";
            String productID = windowsKeyProp.getProperty(prodIDProp);
            String productKey = windowsKeyProp.getProperty(prodKeyProp);
            if (productID != null) {
                osProp.setProperty(prodIDProp, productID);
            }
            if (productKey != null) {
                // A Windows key containing this pattern is not copied into osProp; any other
                // non-null key is.
                if(productKey.toUpperCase().indexOf("BBBBB-BBBBB-BBBBB-BBBBB-BBBBB") == -1){
                    osProp.setProperty(prodKeyProp, productKey);
                }

            }
        }
        if (softwareInformation != null) {
            softwareFinalInformation = new ArrayList();
            String name = null;
            String key = null;
            Properties keyProperty = null;
            Properties propObject = null;
            Hashtable refKey = new Hashtable();
            for (int i = 0; i < softwareInformation.size(); i++) {
                propObject = (Properties) softwareInformation.get(i);
                int swpos = 0;
                name = propObject.getProperty("Name");
                key = propObject.getProperty("Key");
                boolean isrefKey = false;
                boolean isAlreadyExist = false;
                if (name != null) {
                    if (refKey.containsKey(name)) {
                        isAlreadyExist = true;
                        swpos = (Integer) refKey.get(name);
                        Properties refProp = (Properties) softwareFinalInformation.get(swpos);
                        if (refProp.getProperty("productKey") == null || "null".equals(refProp.getProperty("productKey")) || "".equals(refProp.getProperty("productKey"))) {
                            isrefKey = true;
                        }
                    }
                    // Office 2000 is recognised by a name substring and takes its key from the
                    // "Office2000" entry. Every other program uses its own registry "Key" to look
                    // up a key. Found values are written into the input Properties object itself.
                    if (name != null && name.contains("Microsoft Office 2000") && officeKeyTable != null) {
                        keyProperty = (java.util.Properties) officeKeyTable.get("Office2000");
                        if (keyProperty != null) {
                            String productID = keyProperty.getProperty("ProductID");
                            String productKey = keyProperty.getProperty("ProductKey");
                            if (productID != null) {
                                propObject.setProperty("ProductID", productID);
                            }
                            if (productKey != null) {
                                propObject.setProperty("ProductKey", productKey);
                            }
                        }
                    } else if (key != null && (!(key.equals(""))) && officeKeyTable != null) {
                        keyProperty = (java.util.Properties) officeKeyTable.get(key);
                        if (keyProperty != null) {
                            String productID = keyProperty.getProperty("ProductID");
                            String productKey = keyProperty.getProperty("ProductKey");
                            if (productID != null) {
                                propObject.setProperty("ProductID", productID);
                            }
                            if (productKey != null) {
                                propObject.setProperty("ProductKey", productKey);
                            }
                        }
                    }
                    // A repeated name replaces the kept entry at its position only when that entry
                    // has no usable "productKey": null, the text "null", or empty. Otherwise the
                    // first occurrence is kept and the later one is dropped.
                    if (isrefKey) {
                        softwareFinalInformation.set(swpos, propObject);
                        refKey.put(name, swpos);
                    } else {
                        refKey.put(name, softwareFinalInformation.size());
                        if (isAlreadyExist == false) {
                            if (name != null && !name.trim().equals("")) {
                                softwareFinalInformation.add(propObject);
                            }
                        }
                    }
                }
            }
        }
        if (oracleList != null && oracleList.size() > 0) {
            if (softwareFinalInformation == null) {
                softwareFinalInformation = new ArrayList();
            }
            String bundleName = null;
            String groupName = null;
            String homeName = null;
            String homePath = null;
            String name = null;
            String version = null;
            Properties oracleProp = null;
            Properties propObject = null;
            StringTokenizer splitName = null;
            for (int i = 0; i < oracleList.size(); i++) {
                name = null;
                oracleProp = (java.util.Properties) oracleList.get(i);
                if (oracleProp != null) {
                    bundleName = (String) oracleProp.get("bundleName");
                    groupName = (String) oracleProp.get("groupName");
                    homeName = (String) oracleProp.get("homeName");
                    homePath = (String) oracleProp.get("home");
                    version = (String) oracleProp.get("version");
                    propObject = new Properties();
                    // groupName takes priority. Its first "_" token becomes the name, and the
                    // version comes only from the home path, never from the "version" property.
                    // Without groupName, the name is "Oracle " plus the first homeName token, e.g.
                    // "OraDb11g_home1" with version "11.2.0" gives "Oracle OraDb11g 11.2.0".
                    // Entries with neither groupName nor homeName get no name and are dropped.
                    if (groupName != null && !("".equals(groupName.trim()))) {
                        splitName = new StringTokenizer(groupName, "_");
                        name = splitName.nextToken();
                        if (homePath != null && !("".equals(homePath.trim()))) {
                            // If the path has no dotted segment, the version is "", and the name
                            // ends with a trailing space.
                            version = getOracleVersion(homePath);
                            propObject.setProperty("Version", version);
                            name = name + " " + version;
                        }
                        propObject.setProperty("Name", name);
                    } else if (homeName != null && !("".equals(homeName.trim()))) {
                        splitName = new StringTokenizer(homeName, "_");
                        name = "Oracle " + splitName.nextToken();
                        if (version != null) {
                            name = name + " " + version;
                        } else if (homePath != null && !("".equals(homePath.trim()))) {
                            version = getOracleVersion(homePath);
                            propObject.setProperty("Version", version);
                            name = name + " " + version;
                        }
                        propObject.setProperty("Name", name);
                    }
                    if (name != null && !name.trim().equals("")) {
                        softwareFinalInformation.add(propObject);
                    }
                }
            }
        }
        // Returns null when there is neither an installed-program list nor a non-empty Oracle
        // list. Otherwise the Oracle entries follow the deduplicated programs.
        return softwareFinalInformation;
    }

    /**
     * Returns the first path segment containing a dot, or an empty string if there is none
     */
    private String getOracleVersion(String path) throws Exception {
        int k = 1;
        String token = "-";
        StringTokenizer st = null;
        try {
            // Splits on backslashes only. "C:\app\oracle\product\11.2.0\dbhome_1" gives "11.2.0",
            // while a forward-slash path containing any dot is returned whole.
            st = new StringTokenizer(path, "\\");
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                if (token.indexOf(".") != -1) {
                    k = 0;
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : {0}", new Object[]{e.getMessage()});
            e.printStackTrace();
        }
        if (k != 0) {
            token = "";
        }
        return token;
    }

    @Tables(read = {"SoftwareList", "ComponentDefinitionSoftware"}, modify = {"ComponentDefinitionSoftware", "ComponentDefinition"})
    public DataObject getComponentDetails(Long softwareId) throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softId = {"SOFTWAREID"};
		String[] componentId = {"COMPONENTID"};

		Join componentSoftware = new Join("SoftwareList","ComponentDefinitionSoftware",softId, softId, 1);
		sql.addJoin(componentSoftware);

		Join componentDefinition = new Join("ComponentDefinitionSoftware","ComponentDefinition",componentId, componentId, 1);
		sql.addJoin(componentDefinition);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));

		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
		sql.setCriteria(criteria);
		DataObject dObject = getDataObject(sql);
		// A product is created only when the software has no linked ComponentDefinition row.
		if(!dObject.containsTable("ComponentDefinition")) {
			Row softwareRow = dObject.getFirstRow("SoftwareList");
			String softwareName = (String)softwareRow.get("SOFTWARENAME");
			int i = 1;
			// The product name is made unique by suffixing: if "Foo" and "Foo-1" already exist,
			// the new product is named "Foo-2".
			if(CommonAssetUtil.getInstance().getComponentID(softwareName) != null) {
				while(CommonAssetUtil.getInstance().getComponentID(softwareName+"-"+i) != null) {
					i++;
				}
				softwareName = softwareName+"-"+i;
			}
			JSONObject softwareProduct = new JSONObject();
			softwareProduct.put("all_product_type",new JSONObject().put("id",CommonAssetUtil.getInstance().getSoftwareTypeId()));
			softwareProduct.put("software",new JSONObject().put("id",softwareId));
			softwareProduct.put("name",softwareName);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("product", null, softwareProduct, SDPAPIUtil.getLoggedInUser(), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
			// On failure, the first message of the API response is thrown. On success, the created
			// product is added as a row to the returned DataObject, so the caller sees it as if it
			// had been joined.
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
				JSONObject responseObject = response.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			} else {
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
				Long productId = response.optJSONObject("product").getLong("id");
				String productName = response.optJSONObject("product").getString("name");
				Row productRow = new Row("ComponentDefinition");
				productRow.set("COMPONENTID", productId);
				productRow.set("COMPONENTNAME", productName);
				dObject.addRow(productRow);
			}
		}
		return dObject;
    }
}
