package com.adventnet.servicedesk.asset;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class  OUHandler
{

		Hashtable parentIndexTable = new Hashtable();
		ArrayList nullParentList = new ArrayList();
    
        private Logger logger = Logger.getLogger(OUHandler.class.getName());
    
        private static final ThreadLocal<HashMap<String, String>> OUSYNCRESULT = new ThreadLocal<>();
        

	public ArrayList processOUInfo(String serverName, String domainName, String uName, String userPassword, String objectType, boolean isRefresh,boolean isFullSync) throws Exception {
            ArrayList resultList; 
            try
             {
                resultList = processOUInsideTrx(serverName, domainName, uName, userPassword, objectType, isRefresh,isFullSync);
            }
            finally
            {
                removeOusyncresult();
            }
            return resultList;
	}
        
        public ArrayList processOUInsideTrx(String serverName, String domainName, String uName, String userPassword, String objectType, boolean isRefresh,boolean isFullSync) throws Exception {

		ArrayList ouList = new ArrayList();
		ArrayList domainOUsfromDB = new ArrayList();
		ArrayList domainOUsfromAD = new ArrayList();
		boolean isOUFromAD = false;
		DataObject domainDO = ScanUtil.getInstance().getDomainInfo(domainName);
		Long domainId = null;
		Row domainRow = domainDO.getFirstRow("DomainInfo");
		domainId = (Long)domainRow.get("DOMAINID");

		if(!isRefresh){
			DataObject ousDO = getOUsDO(domainName,null);
			if(ousDO!=null && !ousDO.isEmpty()){
				logger.log(Level.INFO, "It is not first import, going to show the ous which was already exist in DB.");
				domainOUsfromDB = constructOUList(ousDO,objectType);
			}
			if(domainOUsfromDB==null || domainOUsfromDB.isEmpty()) {
                isFullSync = true;
                Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
                String defaultNamingContext = (String)domainProp.get("DEFAULT_NAMING_CONTEXT");
                DataObject rootDO = DataAccessUtil.getInstance().constructDataObject();
                Row rootRow = new Row("ADOrganizationalUnits");
                rootRow.set("OUNAME", domainName);
                rootRow.set("ADSPATH",defaultNamingContext);
                rootRow.set("DOMAINID",domainId);
                rootRow.set("DISTINGUISHED_NAME",defaultNamingContext);
                rootRow.set("OBJECT_GUID","-");
                rootDO.addRow(rootRow);
                DataAccessUtil.getInstance().add(rootDO);
                enableSync(domainProp,"organizationalUnit");
				ADSyncHandler.synchronizeData(domainProp, new String[] { "organizationalUnit" }, false,true);
				isOUFromAD = true;
			}
		}
		else {
            Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
            if( !ADSyncUtil.isSyncConfigured(( Long )domainProp.get("DOMAIN_ID"),new String[] { "organizationalUnit" })){
                enableSync(domainProp,"organizationalUnit");
            }
			ADSyncHandler.synchronizeData(domainProp, new String[] { "organizationalUnit" }, false,isFullSync);
			isOUFromAD = true;
		}

		if(isOUFromAD) {
                        String syncFailureMsg = getOusyncresult()==null?null:getOusyncresult().get("FAILURE");
			if(syncFailureMsg!= null){
                            throw new Exception(syncFailureMsg);
                        }
                    
			if(isFullSync){
                ouList = populateOURelationship(domainId, domainName, objectType);
            } else {
				DataObject ousDO = getOUsDO(domainName,null);
				ouList = constructOUList(ousDO,objectType);
            }
		}
		else {
			ouList = domainOUsfromDB;
		}
		return ouList;
	}

	private ArrayList populateOURelationship(Long domainId,String domainName,String objectType) throws Exception
	{
		ArrayList resList = new ArrayList();
		Properties ouProp = null;

		DataObject ousDO = getOUsDO(domainName, null);

		// Collect all distinguishedNames and old OU ids
		// so as to set the parent id during final stage

		Hashtable hash = new Hashtable();

		String distinguishedName = null;
		String ouName = null;
		Long ouId = null;
		Long parentId = null;
		Row row = null;
        boolean isUserType = false;
        if(objectType.equalsIgnoreCase("user")){
            isUserType = true;
        }
        Boolean isNodeImported = Boolean.FALSE;

		ArrayList deleteOUsIds = new ArrayList();
		Iterator itr = ousDO.getRows("ADOrganizationalUnits");
		while(itr.hasNext())
		{
			ouProp = new Properties();
			row = (Row)itr.next();
			distinguishedName =  (String)row.get("DISTINGUISHED_NAME");
			ouId = (Long)row.get("OUID");
			if(ouId!=null && distinguishedName!= null){
				hash.put(distinguishedName.toLowerCase(), ouId);
			}
			deleteOUsIds.add(ouId);
		}

		// Deleting old relations
		AssetUtil.getInstance().splitDeleteQuery("ADOUsRelationInfo", "OUID", deleteOUsIds.toArray(), 8, false);
		// Set the parent OU ids 
		if(!ousDO.isEmpty() && domainId!=null)
		{
			DataObject relDO = ResourcesUtil.getInstance().constructDataObject();
			Iterator itrObj = ousDO.getRows("ADOrganizationalUnits");
			Row relRow = null;
			while(itrObj.hasNext())
			{
				ouProp = new Properties();
				row = (Row)itrObj.next();
				ouId = (Long)row.get("OUID");
				ouName = (String)row.get("OUNAME");
				distinguishedName =  (String)row.get("DISTINGUISHED_NAME");
				ouProp.setProperty("ouId", ouId+"");
                ouProp.setProperty("name", ouName);
                ouProp.setProperty("distinguishedName", distinguishedName);

				String parentPath = getParentString(distinguishedName);
				if(parentPath!=null)
				{
					parentId =(Long)hash.get(parentPath.toLowerCase()) ;
					//Add to ADOUsRelationInfo only if value is not null and parentId is not equal to currentId
					if(parentId!=null && parentId!=ouId)
					{
						relRow = new Row("ADOUsRelationInfo");
						relRow.set("OUID", row.get("OUID"));
						relRow.set("PARENTOUID", parentId);
						relDO.addRow(relRow);
						ouProp.setProperty("parentId", parentId+"");
					}
				}
                if(isUserType){
                    isNodeImported = (Boolean)row.get("ISUSERSIMPORTED");
                }
                else{
                    isNodeImported = (Boolean)row.get("ISCOMPUTERSIMPORTED");
                }
                ouProp.setProperty("isNodeImported", isNodeImported+"");
				resList.add(ouProp);
			}
			if(relDO!=null && !relDO.isEmpty())
			{
				relDO=ResourcesUtil.getInstance().add(relDO);
			}
		}
		return resList;
	}
	public DataObject getOUsDO(String domainName,Criteria cr) throws Exception{

		String tableName1 = "ADOrganizationalUnits";
		String tableName2 = "DomainInfo";
		String tableName3 = "ADOUsRelationInfo";

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		sq.addSelectColumn(Column.getColumn(tableName1,"*"));
		sq.addSelectColumn(Column.getColumn(tableName2,"DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName2,"DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName3,"OUID"));
		sq.addSelectColumn(Column.getColumn(tableName3,"PARENTOUID"));
		String[] baseColumn = {"DOMAINID"};
		String[] refColumn = {"DOMAINID"};
		Join j = new Join(tableName1, tableName2, baseColumn, refColumn, Join.LEFT_JOIN);
		sq.addJoin(j);
		String[] baseColumn1 = {"OUID"};
		String[] refColumn1 = {"OUID"};
		j = new Join(tableName1, tableName3, baseColumn1, refColumn1, Join.LEFT_JOIN);
		sq.addJoin(j);
		Criteria c = new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),domainName,QueryConstants.EQUAL,false);
		Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), Integer.valueOf(0), QueryConstants.EQUAL, false);
		crit = crit.or(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), domainName, QueryConstants.EQUAL, false));
		c = c.and(crit);
		if(cr!=null){
			c = c.and(cr);
		}
			sq.setCriteria(c);
		sq.addSortColumn(new SortColumn(Column.getColumn("ADOrganizationalUnits","OUID"), true)); 	//Should be order by asc
		DataObject domainOUDO = DataAccessUtil.getInstance().get(sq);
		return domainOUDO;
	}

	public ArrayList constructOUList(DataObject ousDO, String objectType) throws Exception{
		ArrayList alObj = new ArrayList();
		if(ousDO!=null){

			// Map each OU id to its parent OU id
			Iterator itr = ousDO.getRows("ADOUsRelationInfo");
			Hashtable hash = new Hashtable();
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				Long ouId = (Long)row.get("OUID");
				Long parentId = (Long)row.get("PARENTOUID");
				if(ouId!=null && parentId!=null) {
					hash.put(ouId, parentId);
				}
			}

			Iterator itrObj = ousDO.getRows("ADOrganizationalUnits");
			Criteria c=null;
			while(itrObj.hasNext()) {
				int i =0;
				Properties propObj = new Properties();
				Row rowObj = (Row)itrObj.next();
				String ouName = (String)rowObj.get("OUNAME");
				propObj.setProperty("name", ouName);
				Long ouId = (Long)rowObj.get("OUID");
                                propObj.setProperty("distinguishedName", (String)rowObj.get("DISTINGUISHED_NAME"));
				propObj.setProperty("ouId", ouId.toString());
				Long parentId = (java.lang.Long)hash.get(ouId);
                    if(parentId!=null) {
                        propObj.setProperty("parentId", parentId.toString());
				}
                boolean isNodeImported = false;
                if(objectType.equalsIgnoreCase("user")){
                    isNodeImported = (Boolean)rowObj.get("ISUSERSIMPORTED");
                }
                else if(objectType.equalsIgnoreCase("computer")){
                    isNodeImported = (Boolean)rowObj.get("ISCOMPUTERSIMPORTED");
                }
                propObj.setProperty("isNodeImported", isNodeImported+"");
				alObj.add(propObj);
			}
		}
		return alObj;
	}

	public DataObject getOUInfo(String adsPath) throws Exception {

		String tableName1 = "ADOrganizationalUnits";
		String tableName2 = "DomainInfo";

		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
		sq.addSelectColumn(Column.getColumn(tableName1, "OUID"));
		sq.addSelectColumn(Column.getColumn(tableName1, "OUNAME"));
		sq.addSelectColumn(Column.getColumn(tableName1, "ADSPATH"));
		sq.addSelectColumn(Column.getColumn(tableName1, "ISUSERSIMPORTED"));
		sq.addSelectColumn(Column.getColumn(tableName1, "ISCOMPUTERSIMPORTED"));
		sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINID"));

		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINNAME"));

		String[] baseColumns = { "DOMAINID" };
		String[] referenceColumns = { "DOMAINID" };
		Join j1 = new Join(tableName1, tableName2, baseColumns, referenceColumns, Join.LEFT_JOIN);
		sq.addJoin(j1);

		Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "ADSPATH"), adsPath,QueryConstants.LIKE,false);
		sq.setCriteria(c);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);

		return dObject;
	}
	private String getLDAPString(String adsPath){
		boolean iterate = true;
		String ldapString = null;
		while(iterate)	{
			int lastIndex = adsPath.lastIndexOf('/');
			char charAtPrevPos = adsPath.charAt( lastIndex-1 );
			if(charAtPrevPos =='\\')
			{
				// Escaped '/', cut it off and look again
				adsPath = adsPath.substring( 0, lastIndex-1 );
				iterate = true;
			}
			else{
				iterate = false;
				ldapString =  adsPath.substring(0, lastIndex+1);
			}
		}
		return ldapString;
	}

	public String getParentString(String adsPath)
	{		
		/*
		 * Returns the part after the first unescaped ','.
		 * A ',' preceded by '\' is escaped, so scanning continues past it.
		 */
		int firstIndex = adsPath.indexOf(',');
		String parentPath = adsPath.substring(firstIndex+1);

		
		if(firstIndex>0)
		{
			char charAtPrevPos = adsPath.charAt(firstIndex-1);
			while(charAtPrevPos == '\\' )
			{
				firstIndex = parentPath.indexOf(',');
				if(firstIndex!=0){
					charAtPrevPos = parentPath.charAt(firstIndex-1);
				}
				else{
					charAtPrevPos = '\u0000';  //to make the loop break
				}
				parentPath = parentPath.substring(firstIndex+1);
			}			
		}
		return parentPath;
	}
	private String getParent(String adsPath){
		String ldapString = getLDAPString(adsPath);
		String parentPath = getParentString( adsPath );	
		String parent = ldapString+parentPath;
		return parent;
	}

	public String[] getADComputers(String serverName,String domainName,String uName,String userPassword,String[] selectedOUs) throws Exception
	{
		String[] resultComputersList = new String[0];
		
		ArrayList<String> computersToScan = new ArrayList<String>();

		int exceptionCount = 0;
		Object[] finalOUList = getFinalOUsList(selectedOUs, false, serverName);
		for(int i=0;i<finalOUList.length;i++){
			String node = (String)finalOUList[i];
			String []ou = node.split("/");
			try{
                    Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
                     String distinguishedDefaultName = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
					String distinguishedName = ou[ou.length-1];
					if(!distinguishedName.equals(distinguishedDefaultName)){
                                                ArrayList<String> attributeList = new ArrayList<String>();
                                                attributeList.add("objectGUID");
                                                attributeList.add("sAMAccountName");
                                                attributeList.add("cn");
                                                attributeList.add("distinguishedName");
                                                
                                                String searchString = "(objectCategory=Computer)";
                                                
                                                
                                                ArrayList tempCompAttributeList = ADSNativeHandler.getObjectsWithOutListener(domainDetails, distinguishedName, attributeList, searchString, true);

                                                for (int j = 0; j < tempCompAttributeList.size(); j++) {
                                                    Properties prop = (Properties) tempCompAttributeList.get(j);
                                                    computersToScan.add((String) ((ArrayList) prop.get("cn")).get(0));
                                                }
                                        }
			}
			catch(Exception ouException){ 
				logger.log(Level.SEVERE, "Exception while fetching Computers List for OU : {0} {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(node, SecurityUtil.MASKING_TYPE.SUFFIX),ouException});
				exceptionCount++;
				if(exceptionCount == finalOUList.length){ 
					logger.log(Level.INFO, "Value of exceptionCount : {0}\nValue of finalOUList.length : {1}\nThrowing Exception",new Object[]{exceptionCount,finalOUList.length});
					throw ouException; 
				}
			}
		}
		if(!computersToScan.isEmpty()){
            resultComputersList = computersToScan.toArray(new String[computersToScan.size()]);
		}
                markSelectedOUs(selectedOUs,domainName,"computer");
		return resultComputersList;
	}
    public void markSelectedOUs(String[] selectedOUs, String domainName,String objectType) throws Exception 
    {
        Long domainId = 	(Long)DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL),"DOMAINID");
        boolean isSharedDomain = false;
        boolean isMSP=ServiceDeskUtil.getInstance().isMSPLicense();
        if(isMSP){
               isSharedDomain=MSPFactory.getMSPAssetUtil().isSharedDomain(domainId);
        }
        
        if(selectedOUs.length>0 && domainId!=null)
        {
            if(isMSP && isSharedDomain){
               MSPFactory.getMSPAssetUtil().unSelectOusOfAccount(domainId, objectType);
            }
            else{
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADOrganizationalUnits");
                if(objectType.equalsIgnoreCase("user")){
                    updateQuery.setUpdateColumn("ISUSERSIMPORTED", new Boolean(false));
                }
                else if (objectType.equalsIgnoreCase("computer")){
                    updateQuery.setUpdateColumn("ISCOMPUTERSIMPORTED", new Boolean(false));
                }
                Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL);
                updateQuery.setCriteria(c);
                ResourcesUtil.getInstance().update(updateQuery);
                
            }

            markOUs(domainId,selectedOUs,objectType,true);
        }
        else{
            logger.log(Level.INFO,"selectedOUs.length :{0} :: domainId :{1}",new Object[]{selectedOUs.length,domainId});
        }
    }
                
    public void markOUs(Long domainId,String[] selectedOUs,String objectType,boolean selectBoolean) throws Exception{

            // Update the OUs in batches of ousLimit
            long[] selectedOUsArray = new long[selectedOUs.length];
            int select=0;
            int ousCount=selectedOUs.length;
            int ousCountRemains=ousCount;
            int ousLimit=10000;
            int batchIndex=0;
            while(ousCountRemains>0)
            {
                int countToUpdate = (ousCountRemains>ousLimit)?ousLimit:ousCountRemains;
                ousCountRemains-=countToUpdate;
                long[] ouArray = new long[countToUpdate];
                int i=0;
                int beginIndex=(ousLimit*(batchIndex));
                batchIndex++;
                for(i=0;i<countToUpdate;i++){
                    ouArray[i] = Long.parseLong(selectedOUs[i+beginIndex]);
                    selectedOUsArray[select++]=ouArray[i];
                }
        
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADOrganizationalUnits");
                if(objectType.equalsIgnoreCase("user")){
                    updateQuery.setUpdateColumn("ISUSERSIMPORTED", selectBoolean);
                }
                else if(objectType.equalsIgnoreCase("computer")){
                    updateQuery.setUpdateColumn("ISCOMPUTERSIMPORTED", selectBoolean);
                }
                Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ouArray, QueryConstants.IN);

                updateQuery.setCriteria(c);
                ResourcesUtil.getInstance().update(updateQuery);
                if(ServiceDeskUtil.getInstance().isMSPLicense() && selectBoolean){
                boolean isSharedDomain=MSPFactory.getMSPAssetUtil().isSharedDomain(domainId);
                    if(isSharedDomain)
                    {
                        MSPFactory.getMSPAssetUtil().markSelectedSharedOus(domainId,ouArray,objectType);
                    }
                }
                
            }
            
        }

	/**
	 * Returns the ADS paths of the selected OUs, prefixed with the LDAP server when not for users.
	 */
	private Object[] getFinalOUsList(String[] selectedOUs,boolean isUser,String serverName) throws Exception
	{
		ArrayList resultArrayList = new ArrayList();
		if(selectedOUs.length>0){
			long[] ouArray = new long[selectedOUs.length];
			for(int i=0;i<selectedOUs.length;i++){
				ouArray[i] = Long.parseLong(selectedOUs[i]);
			}

			String tableName1 = "ADOrganizationalUnits";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
			sq.addSelectColumn(Column.getColumn(tableName1,"OUID"));
			sq.addSelectColumn(Column.getColumn(tableName1,"ADSPATH"));
			Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ouArray, QueryConstants.IN);		 
			sq.setCriteria(c);
			DataObject dObject = DataAccessUtil.getInstance().get(sq);

			if(!dObject.isEmpty()){
				Iterator it = dObject.get("ADOrganizationalUnits", "ADSPATH");
				ArrayList tempAL = new ArrayList();
				while(it.hasNext()){
					String adsPath = (String)it.next();
					if(!isUser){
						adsPath = "LDAP://"+serverName+"/"+adsPath;
					}
					resultArrayList.add(adsPath);
				}
			}
		}
		Object[] finalOUList = resultArrayList.toArray();
		return finalOUList;
	}

	//Concatenates two arrays
	private String[] contcatArray(String[] arrayA,String []arrayB)
	{
		String[] resultArray = new String[arrayA.length+arrayB.length];
		System.arraycopy(arrayA, 0, resultArray, 0, arrayA.length);
		System.arraycopy(arrayB, 0, resultArray, arrayA.length, arrayB.length);
		return resultArray;
	}

	public String[] getComputersForRediscovery(Long domainID) throws Exception{
		String[] resultWss = null;
		String domainName = "";
		String domainController = "";
		String domainLoginName = "";
		String password = "";
		DataObject domainDO = ScanUtil.getInstance().getDomainInfo(domainID);
		if(domainDO.containsTable("DomainInfo")) {
			domainName = (String)domainDO.getFirstRow("DomainInfo").get("DOMAINNAME");
		}

		if(domainDO.containsTable("SDActiveDirectoryInfo")) {
			Row row = domainDO.getFirstRow("SDActiveDirectoryInfo");
			domainController = (String)row.get("SERVER_NAME");
		}
		if(domainDO.containsTable("DomainLoginInfo")) {
			Row row = domainDO.getFirstRow("DomainLoginInfo");
			domainLoginName = (String)row.get("DOMAINLOGINNAME");
			if(domainDO.containsTable("PasswordInfo")) {
				row = domainDO.getFirstRow("PasswordInfo");
				password = (String)row.get("DOMAINPASSWORD");
			}
		}

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits","OUID"));
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits","ADSPATH"));
		Criteria domainCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"),domainID,QueryConstants.EQUAL);
		Criteria importedCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISCOMPUTERSIMPORTED"),Boolean.valueOf(true),QueryConstants.EQUAL);
		domainCriteria = domainCriteria.and(importedCriteria);
		sq.setCriteria(domainCriteria);
		DataObject ouDO = DataAccessUtil.getInstance().get(sq);
		if(!ouDO.isEmpty()){
			Iterator ouIterator = ouDO.get("ADOrganizationalUnits","OUID");
			ArrayList ouArrayList = new ArrayList();
			while(ouIterator.hasNext()){
				String ouIdStr = ouIterator.next().toString();
				ouArrayList.add(ouIdStr);
			}
			Object[] ouObj = ouArrayList.toArray();
			String []ouArray = new String [ouObj.length];
			for(int i=0;i<ouObj.length;i++){
				ouArray[i] = (String)ouObj[i];
			}
			resultWss =  getADComputers(domainController, domainName, domainLoginName, password, ouArray);
		}
		else{
                    Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
                    String distinguishedName = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
                    ArrayList<String> attributeList = new ArrayList<String>();
                    attributeList.add("objectGUID");
                    attributeList.add("sAMAccountName");
                    attributeList.add("cn");
                    String searchString = "(objectCategory=Computer)";
                    ArrayList computersListArray = ADSNativeHandler.getObjectsWithOutListener(domainDetails, distinguishedName, attributeList, searchString);
                    ArrayList<String> computersOnlyList= new ArrayList<String>();
                    for (int j = 0; j < computersListArray.size(); j++){
                        String cnName = (String) ((ArrayList)((Properties)computersListArray.get(j)).get("cn")).get(0);
                        computersOnlyList.add(cnName);
                    }
                    if(!computersOnlyList.isEmpty())
                        resultWss = computersOnlyList.toArray(new String[computersOnlyList.size()]);
		}
		return resultWss;
	}

	public TreeNode getOUsASTreeNode(ArrayList ouList) throws Exception{
		int i=0;
		int size = 0;
		Properties prop = null;
		Hashtable tnHash = new Hashtable();
		TreeNode rootTN = null;
		String rootId = null;

		if(ouList!=null){
			size = ouList.size();
		}
		for(i=0;i<size;i++){
			prop = (Properties)ouList.get(i);
			String ouId = prop.getProperty("ouId");
			if(i==0){
				rootId = ouId;
			}
			String ouName = prop.getProperty("name");
			TreeNode tnObj = new TreeNode(ouName,Integer.parseInt(ouId));
			tnHash.put(ouId, tnObj);
		}
		for(i=0;i<size;i++){
			prop = (Properties)ouList.get(i);
			String ouId = prop.getProperty("ouId");
			String parentId = prop.getProperty("parentId");
			if(parentId!=null){
				TreeNode parentTN = (TreeNode)tnHash.get(parentId);
				TreeNode childTN = (TreeNode)tnHash.get(ouId);
				parentTN.addChild(childTN);
			}
		}
		if(rootId!=null){
			rootTN = (TreeNode)tnHash.get(rootId);
		}
		return rootTN;
	}

	public void enableSync(Properties domainProp,String objectType) throws Exception{
		Properties ouFWObject = ADSyncUtil.getObjectSettings(null, objectType, null) ;
            String searchString = (String)ouFWObject.get("SEARCH_STRING");
            ADSyncUtil.enableSync((Long) domainProp.get("DOMAIN_ID"), objectType, (String) domainProp.get("DEFAULT_NAMING_CONTEXT"), searchString, null, false);
			}

    public static void setOusyncresult(HashMap<String, String> ousyncresult) {
        OUHandler.OUSYNCRESULT.set(ousyncresult);
    }

    public static HashMap<String, String> getOusyncresult() {
        return OUSYNCRESULT.get();
    }

    public static void removeOusyncresult() {
        OUHandler.OUSYNCRESULT.remove();
    }
}
