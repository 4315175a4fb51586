package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ExportImportUtil
{
    private ResourcesUtil persistenceRemote;
    private static Logger logger;
    /**
     * These SAX features turn off resolution of external general and parameter entities. Every XML
     * file read from the extracted zip is parsed with them.
     */
    private static final Properties SECURITY_PROPERTIES = new Properties() {{
        put("http://xml.org/sax/features/external-general-entities", false);
        put("http://xml.org/sax/features/external-parameter-entities", false);
    }};
    
    
    /**
     * This method exports all the VM relationships data
     */
    public void exportVMRelationships(Long cTime) throws Exception {

        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        // This directory is not created here. FileOutputStream fails unless it already exists.
        String directory = exportDir + File.separator + "scandata_" + dateTime;

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VMInfo"));
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join systemInfoJoin = new Join("VMInfo", "SystemInfo", workstationId, workstationId, 2);
        sqImpl.addJoin(systemInfoJoin);
       
        sqImpl.addSelectColumn(new Column("VMInfo", "VMINFOID"));//NO I18N
        sqImpl.addSelectColumn(new Column("VMInfo", "WORKSTATIONID"));//NO I18N
        sqImpl.addSelectColumn(new Column("SystemInfo", "WORKSTATIONID"));//NO I18N
        sqImpl.addSelectColumn(new Column("SystemInfo", "WORKSTATIONNAME"));//NO I18N
        DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
        // Nothing is written when there are no VMInfo rows.
        if (scanDO.containsTable("VMInfo")) {//NO I18N
            scanDO = removeAllUnwantedCharacters(scanDO);
            Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_vmrelationships.xml"), "scandata_vmrelationships", false, null, true, "UTF-8");
        }
    }

     /**
     * This method exports all the users data
     */
    public void exportUsers(Long cTime) throws Exception {

        logger.log(Level.INFO, "exportUsers called");
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        // Used only to log the elapsed export time.
        long currentTime = System.currentTimeMillis();
        DataObject aaaUserDO = ServiceDeskUtil.getInstance().getAllActiveUser(-1L); 
         // With no AaaUser rows, no file is written.
         if (aaaUserDO.containsTable("AaaUser")) {//NO I18N
            int totalRowsCount = aaaUserDO.size("AaaUser"); //NO I18N
            // With 120 active users, three files are written, covering 50, 50 and 20 users.
            int totalCount = 0;
            int count = 0;
            // Holds the user IDs for one query, at most 50. Slots not filled in the final batch
            // stay null.
            Long[] wsIdArray = new Long[50];
            Iterator aaaUserRows = aaaUserDO.getRows("AaaUser");//NO I18N
            while (aaaUserRows.hasNext()) {
                Row aaaUserRow = (Row) aaaUserRows.next();
                Long aaaUserId = (Long) aaaUserRow.get("USER_ID");//NO I18N
                if(count < 50){
                    wsIdArray[count] = aaaUserId; 
                }
                count++;
                totalCount++;
                // Users are exported in batches of 50, the last batch may be smaller
                if(count == 50 || totalCount == totalRowsCount){
                
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));//NO I18N
                    String[] user_Id = new String[]{"USER_ID"};//NO I18N
                    Join aaaUserJoin = new Join("AaaUser","AaaUserStatus",user_Id,user_Id,1);//NO I18N
                    sqImpl.addJoin(aaaUserJoin);
                    String[] userId = new String[]{"USERID"};//NO I18N
                    Join sdUserJoin = new Join("AaaUser","SDUser",user_Id,userId,1);//NO I18N
                     sqImpl.addJoin(sdUserJoin);
                    Join aaaUserContactInfoJoin = new Join("AaaUser","AaaUserContactInfo",user_Id,user_Id,1);
                    sqImpl.addJoin(aaaUserContactInfoJoin);
                    String[] contactInfo_Id = new String[]{"CONTACTINFO_ID"};
                    Join aaaContactInfoJoin =  new Join("AaaUserContactInfo","AaaContactInfo",contactInfo_Id,contactInfo_Id,1);//NO I18N
                    sqImpl.addJoin(aaaContactInfoJoin);
                    Join userDeptJoin = new Join("SDUser","UserDepartment",userId,userId,1);//NO I18N
                    sqImpl.addJoin(userDeptJoin);
                    String[] deptId = new String[]{"DEPTID"};//NO I18N
                    Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",deptId,deptId,1);   //NO I18N
                    sqImpl.addJoin(deptDefJoin);
                    Join aaaLoginJoin = new Join("AaaUser","AaaLogin",user_Id,user_Id,1);
                    sqImpl.addJoin(aaaLoginJoin);
                    String[] login_Id = new String[]{"LOGIN_ID"};
                    Join aaaAccountJoin = new Join("AaaLogin","AaaAccount",login_Id,login_Id,1);
                    sqImpl.addJoin(aaaAccountJoin);
                    String[] account_Id = new String[]{"ACCOUNT_ID"};//NO I18N
                    Join aaaAccountStatusJoin = new Join("AaaAccount","AaaAccountStatus",account_Id,account_Id,1);//NO I18N
                    sqImpl.addJoin(aaaAccountStatusJoin);
                    Join aaaAccPasswordJoin = new Join("AaaAccount","AaaAccPassword",account_Id,account_Id,1);
                    sqImpl.addJoin(aaaAccPasswordJoin);
                    String[] passwordId = new String[]{"PASSWORD_ID"};
                    Join aaaPasswordJoin = new Join("AaaAccPassword","AaaPassword",passwordId,passwordId,1);
                    sqImpl.addJoin(aaaPasswordJoin);
                    String[] password_Id = new String[]{"PASSWORD_ID"};
                    Join aaaPasswordStatusJoin = new Join("AaaPassword","AaaPasswordStatus",password_Id,password_Id,1);
                    sqImpl.addJoin(aaaPasswordStatusJoin);
                    sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));//NO I18N

                    sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("UserDepartment", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));//NO I18N
                  
                    sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaAccount", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaPassword", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));//NO I18N
                    sqImpl.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));//NO I18N
                    Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), wsIdArray, 8);//NO I18N

                    sqImpl.setCriteria(criteria);    
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    if (!scanDO.isEmpty()) {
                        		scanDO = removeAllUnwantedCharacters(scanDO);
                        				// Each batch file is named after the ID of the last user
                        				// in that batch, so batch files get distinct names as long
                        				// as user IDs are distinct.
                        				Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_user_" + aaaUserId + ".xml"), "scandata_user_" + aaaUserId, false, null, true, "UTF-8");
                    }
                    // Resetting here makes the next batch start filling from slot 0.
                    count = 0;
                    wsIdArray = new Long[50]; 
                }
            }
         }
     logger.log(Level.INFO, "Time taken to export users {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
    }


    public String importDevices(String zipFile, String site) throws Exception {
        // Delegates with no request. The request is used only for resource-bundle lookups of
        // messages.
        return importDevices(zipFile, site,null);
    }
    
    /**
     * This method imports the data from the exported zip file
     * @param zipFile - zip file name
     * @return - message listing the counts of failed imports
     */
    public String importDevices(String zipFile, String site,HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "Starting import devices");
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DistributedScanLoggerAction.importLog("************Import Devices Started On : "+dateFormat.format(new Date()) +" with zipped file name : " +new File(zipFile).getName()+" ************");
        long currentTime = System.currentTimeMillis();
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import started.", "", 2, 4);//No I18N//No I18N//No I18N
         // Millisecond precision keeps two imports started in the same minute in separate
         // directories. importDomains and importITAssetProductTypes rebuild this same path from
         // the currentTime passed to them using the identical pattern and "scandata_" prefix, so
         // all three must change together.
         String dateTime = DateTime.longdateToString(currentTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        if (!(new File(exportDir).exists())){
            (new File(exportDir)).mkdir();
        }
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        File file = new File(directory);
        
    	// Opening further Zip Input Stream For Validating Contents in manner expected.
        
        File homePath = new File(SDDataManager.getInstance().getRootDir());
        String root = homePath.getCanonicalPath() + File.separator ;
    	String zipDirectory = zipFile;
        File zipFileDir = new File(zipDirectory);	
    	String zipCanonicalDestinationDirPath = zipFileDir.getCanonicalPath();
    	String zipCanonicalDestinationDirPath1 = root + "bin" + File.separator + "exportimport" +File.separator ;
    	String zipCanonicalDestinationDirPath2 = root  + "remotedata" + File.separator;
    	// The zip itself must resolve to a canonical path under <root>/bin/exportimport/ or
    	// <root>/remotedata/. A zip anywhere else is refused before it is opened.
    	if(!zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath1) && !zipCanonicalDestinationDirPath.startsWith(zipCanonicalDestinationDirPath2)) {
    		throw new Exception("Entry is outside of the target directory for export ZIP");
    	}
		ZipInputStreamWrapper zis = new ZipInputStreamWrapper(new FileInputStream(zipFile));
		ZSecZipEntry ze = zis.getNextEntry();
		// Every entry name is checked before anything is extracted, so a single entry whose
		// canonical path falls outside the extraction directory aborts the whole import with
		// nothing written. The directory does not need to exist yet, because getCanonicalPath also
		// works on paths that do not exist.
		while(ze!=null){
			String canonicalDestinationDirPath = file.getCanonicalPath();
            String fileName = ze.getName();
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(directory, fileName);
	    	File newFile = new File(directory + File.separator + fileName );
	        String canonicalDestinationFile = newFile.getCanonicalPath();
	        // The trailing separator stops a sibling such as "scandata_x2" from passing as a child
	        // of "scandata_x".
	        if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
	            throw new Exception("Entry is outside of the target dir: " + ze.getName());
	        }
	        ze = zis.getNextEntry();
		}
        // The directory is created only after every entry passes the check. mkdir makes a single
        // level, so exportDir must already exist, which the step above ensures.
        file.mkdir();        
        JarExtractor.extract(new File(zipFile), new File(directory));
        String buildNumberInZipFile = getBuildNumber(currentTime);
        int isBuildCompatible = this.checkBuildCompatabilityForImport(buildNumberInZipFile);
        // A build outside the configured range, older or newer, stops the import before any domain
        // or device data is read.
        if(isBuildCompatible !=0){
          String exceptionMessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImport.centralData.exceptionMessage");
          throw new Exception(exceptionMessage);
        }
        Long siteId = null;
        Long regionId = null;
        // "-1" means no site was chosen. siteId and regionId then stay null unless the zip
        // supplies a site.
        if(site != null && site != "-1" && !site.equals("-1")){
            siteId = new Long(site);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            DataObject siteDefDO = persistenceRemote.get("SiteDefinition", c);
            // regionId stays null when no SiteDefinition row matches.
            if(siteDefDO.containsTable("SiteDefinition")){
                Row siteDefRow = siteDefDO.getFirstRow("SiteDefinition");
                regionId = (Long)siteDefRow.get("REGIONID");
            }
        }

        // importDomains returns the site named in the zip when that name matches an organisation,
        // and otherwise the siteId it was given. A site chosen by the caller still wins for the
        // imports below, even though importDomains attached the domain info to the site from the
        // zip.
        Long siteIdInZipFile = importDomains(file, currentTime, siteId, regionId);
        if(siteId == null && siteIdInZipFile != null){
            siteId = siteIdInZipFile;
        }
        String failedDeviceMessage = "";
        int failedImportWorkstationsCount = 0;
        int failedImportNetworkDevicesCount = 0;
        int failedImportUsersCount = 0;
        Hashtable failedCountHT = new Hashtable();
        // Workstations, network devices and users each return their own failure count. An
        // exception stops the later imports and is rethrown after logging.
        try {
            CommonAssetUtil.getInstance().addRunningScanDetail("remotescan", new Date().toLocaleString()); //NO I18N
             failedImportWorkstationsCount = importWorkstations(file, currentTime, siteId, regionId);
             failedImportNetworkDevicesCount = importNetworkDevices(file, currentTime, siteId, regionId);
             failedImportUsersCount = importUsers(file, currentTime, siteId, regionId);
             failedCountHT.put("failedWSCount",new Integer(failedImportWorkstationsCount));
             failedCountHT.put("failedNDCount",new Integer(failedImportNetworkDevicesCount));
             failedCountHT.put("failedUsersCount",new Integer(failedImportUsersCount));

             failedDeviceMessage = getImportDeviceFailedMessage(request,failedCountHT);
             
        } catch (Exception e) {
        	logger.log(Level.INFO, "Exeception while Scan remote : {0}", new Object[]{e});//No I18N
           throw e;
        } finally {
        	recursiveDelete(new File(directory));
            CommonAssetUtil.getInstance().removeRunningScanDetail("remotescan");//No I18N
        }
        logger.log(Level.INFO, "Time taken to import devices {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
        DistributedScanLoggerAction.importLog("*****Import Devices Ends : " + dateFormat.format(new Date())  +" with zipped file name : " + new File(zipFile).getName()+" *****");
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed scan import completed.", "", 2, 4);//NO I18N//NO I18N//NO I18N
        return failedDeviceMessage;
    }

    private void recursiveDelete(File file) {
        if (!file.exists()){
            return;
        }
        // Children are removed first because File.delete does not remove a non-empty directory.
        if (file.isDirectory()) { 
            for (File f : file.listFiles()){
                recursiveDelete(f);
            }
        }
        file.delete();
    }
   /**
     * This method will return the failed component message and the count of failures for each components.
     * @param :request,failedCountHT
     */
    public String getImportDeviceFailedMessage(HttpServletRequest request,Hashtable failedCountHT) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // All three keys must be present with Integer values. A missing key throws
        // NullPointerException on unboxing.
        int failedImportWorkstationsCount =  ((Integer)failedCountHT.get("failedWSCount")).intValue();
        int failedImportNetworkDevicesCount =  ((Integer)failedCountHT.get("failedNDCount")).intValue();
        int failedImportUsersCount =  ((Integer)failedCountHT.get("failedUsersCount")).intValue();
        String failedDeviceMessage ="";
            // Zero counts are left out and the rest are joined with ", ". Counts of 2, 0 and 3
            // give "2 <workstations label>, 3 <users label>", and all zeros give an empty string.
            if(failedImportWorkstationsCount!=0){
              if(!"".equals(failedDeviceMessage)){
                failedDeviceMessage +=", "+failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
              }
              else{
               failedDeviceMessage +=failedImportWorkstationsCount+" "+bnd.getString("sdp.inventory.scan.heading.ws");
              }
            }
            if(failedImportNetworkDevicesCount!=0){
              if(!"".equals(failedDeviceMessage)){
               failedDeviceMessage +=", "+failedImportNetworkDevicesCount+" "+bnd.getString("ae.scan.ditrbutedScan.networkDevices");
              }
              else{
               failedDeviceMessage +=failedImportNetworkDevicesCount+" "+bnd.getString("ae.scan.ditrbutedScan.networkDevices");
              }
            }
            if(failedImportUsersCount!=0){
              if(!"".equals(failedDeviceMessage)){
                failedDeviceMessage +=", "+failedImportUsersCount+" "+bnd.getString("ae.scan.ditrbutedScan.users");
              }
              else{
                failedDeviceMessage +=failedImportUsersCount+" "+bnd.getString("ae.scan.ditrbutedScan.users");
              }
            }
            
            return failedDeviceMessage;
    }
   /**
     * This method check Export and Import server build number compatability.
     */
     public int checkBuildCompatabilityForImport(String buildNumberInZipFile) throws Exception
    {
        // The zip's build number must parse as an int, otherwise NumberFormatException is thrown.
        int buildNoInZipFile = new Integer(buildNumberInZipFile).intValue();
        Criteria criteria = new Criteria(new Column("GlobalConfig","CATEGORY"),"DISTRIBUTEDASSETSCANINFO",0); //No I18N
        DataObject buildNodObj=DataAccessUtil.getInstance().get("GlobalConfig",criteria);
        Integer lowerLimit = null;
        Integer upperLimit = null;
        String csbuildNumberOfCentralServer = null;
        // With no DISTRIBUTEDASSETSCANINFO row, both limits stay null and unboxing them in the
        // comparison below throws NullPointerException.
        if(buildNodObj.containsTable("GlobalConfig")){
            Row row1 = buildNodObj.getFirstRow(("GlobalConfig"));
            csbuildNumberOfCentralServer = row1.get("PARAMVALUE").toString(); //No I18N
        }
        // The configured value is either a single build number or a "lower-upper" range
        if(csbuildNumberOfCentralServer != null && csbuildNumberOfCentralServer.contains("-")){
            // Only the first two parts of the split are read, so "100-200-300" behaves as
            // "100-200".
            String[] csLimits = csbuildNumberOfCentralServer.split("-");
            lowerLimit = new Integer(csLimits[0]);
            upperLimit = new Integer(csLimits[1]);
        }
        else if(csbuildNumberOfCentralServer != null){
            lowerLimit = new Integer(csbuildNumberOfCentralServer);
            upperLimit = new Integer(csbuildNumberOfCentralServer);
        }

        logger.log(Level.INFO,"build no from zip : {0} ,lowerLimit is {1} upperLimit is {2} ",new Object[]{buildNoInZipFile,lowerLimit,upperLimit});
        // Returns -1 when the zip's build is below the range, 1 when it is above, and 0 inside it,
        // with both bounds included. For "100-200", a zip build of 99 gives -1, 200 gives 0 and
        // 201 gives 1. A single value "150" accepts only 150.
        if (buildNoInZipFile < lowerLimit)
            return -1;
        else if (buildNoInZipFile > upperLimit)
            return 1;
        return 0;
    }

    public Long importDomains(File file, Long cTime, Long siteId, Long regionId) throws Exception
    {
        logger.log(Level.INFO, "Starting importDomains");
        DataObject domainDO = null;
        String dateTime =  DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        long currentTime = System.currentTimeMillis();
        String domainInfoFilePath = directory + File.separator + "scandata_domainInfo.xml";
        File domainFile = new File(domainInfoFilePath);
        // Without scandata_domainInfo.xml, the given siteId is returned unchanged.
        if(domainFile.exists()){
                domainDO = Xml2DoConverter.transform(domainInfoFilePath, SECURITY_PROPERTIES);
                if (domainDO.containsTable("CentralServerSettings")) {
                    Row serverConfigRow = domainDO.getFirstRow("CentralServerSettings");
                    String site = (String)serverConfigRow.get("SITENAME");
                    if(site != null){
                        // SITENAME is matched to an organisation by exact name. When none matches,
                        // the given siteId is kept.
                        Criteria c = new Criteria(new Column("SDOrganization","NAME"), site, 0);
                        DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization",c);

                        if(siteDO.containsTable("SDOrganization")) //NOI18N
                            siteId = (Long)siteDO.getFirstValue("SDOrganization", "ORG_ID");
                    }
                }
                if (domainDO.containsTable("DomainInfo")) {
                    // Under an MSP license, the domain info is tied to the account returned for
                    // the site rather than to the site itself.
                    if(ServiceDeskUtil.getInstance().isMSPLicense())
                        addDomainInfo(domainDO, MSPFactory.getAccountUtil().getAccountForSite(siteId));
                    else
                        addDomainInfo(domainDO, siteId);
        }
        }
       
        return siteId;
    }

    private int importITAssetProductTypes(Long cTime) throws Exception
    {
        String dateTime =  DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        int failedImportProductTypesCount =0;
        String productTypeFilePath = directory + File.separator + "ProductTypes.xml";
        File productTypeFile = new File(productTypeFilePath);
        if(productTypeFile.exists()){
            DataObject productTypeDO = Xml2DoConverter.transform(productTypeFilePath, SECURITY_PROPERTIES);
            if (productTypeDO.containsTable("ComponentType")) {//NO I18N
                String category =AssetUtil.getInstance().getCategoryId("IT").toString() ;
                String type = AssetUtil.getInstance().getResourceTypeId("Asset").toString() ;
            Iterator productTypeRows = productTypeDO.getRows("ComponentType");//NO I18N
            while(productTypeRows.hasNext())
            {
                String componentTypeName = null;
                // A row that throws is counted and logged, and the loop goes on to the next row.
                try {
                Row productTypeRow = (Row)productTypeRows.next();
                productTypeRow.get("COMPONENTTYPEID");//NO I18N
                componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");//NO I18N
                String internalComponentType = null;
                
                    if (!checkIfProductTypeToBeAdded(componentTypeName, internalComponentType)) {
                    SetUpCommonForm f = new SetUpCommonForm();
                    f.setName(componentTypeName);
                    f.setCategory(category);
                    f.setResourceType(type);
                   
                }
            } 
                catch (Exception e) {
                    failedImportProductTypesCount+=1;
                    DistributedScanLoggerAction.importLog("Asset Product Type : "+componentTypeName,e);
                }  
            }
            }
            
            }
        return failedImportProductTypesCount;
    }

    private boolean checkIfProductTypeToBeAdded(String componentTypeName,String internalComponentType) throws Exception
    {
            // Returns false for every input, so every row reaches the branch that fills a
            // SetUpCommonForm.
            return false;
        }

}
