package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil
{
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    public static final Integer MANAGERROLE_OWN_REQUEST = 0;
    
    /**
     * True when at least one purchase approver row names this user.
     */
    private boolean isPurchaseApprover (Long approver) throws Exception {
        boolean isApprover =  false ;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
        sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
        Criteria cri = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), approver, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if(dObj.containsTable("POApproverDetails") && !dObj.isEmpty()){
            isApprover = true;
        }
        return isApprover;
    }
   
   /**
    * Returns organization id to name for non-deleted sites, in name order; the LinkedHashMap keeps
    * that order. A null site_id returns every such site.
    */
   public HashMap populateSite(String site_id) throws Exception{
     HashMap hash=new LinkedHashMap();
      try{
        SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("SiteDefinition"));                    
        String [] base1={"SITEID"};
        String [] refer1={"ORG_ID"};
        // Site ids equal organization ids, so the inner join keeps only sites that have an
        // organization row.
        Join join1 = new Join("SiteDefinition" ,"SDOrganization",base1,refer1,Join.INNER_JOIN);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SDOrganization","*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"),true));              
        Criteria c=new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),new Boolean(false),QueryConstants.EQUAL);
        if(site_id!=null)
        c=c.and(Column.getColumn("SiteDefinition","SITEID"),site_id,QueryConstants.EQUAL);
        sql.setCriteria(c);              
        DataObject d01=DataAccessUtil.getInstance().get(sql);
        if(d01.containsTable("SDOrganization"))     
        {
          Iterator rows=d01.getRows("SDOrganization");
          while(rows.hasNext())
          {
            Row row=(Row)rows.next();
            hash.put(row.get("ORG_ID"),row.get("NAME"));
          }
        }
        return hash;
      }
      catch(Exception e){
        e.printStackTrace();
        throw e;
      }
      
    }
   
   public ArrayList populateDepartment() throws Exception
    {
      return populateDepartment(false);
    }
   
     /**
      * Returns CommonListForm entries (name, id as a string) for non-deleted departments, sorted
      * by "department, site" name.
      */
     public ArrayList populateDepartment(Boolean siteBased) throws Exception
    {
    	
         List tableNames = new ArrayList();
         tableNames.add("DepartmentDefinition");
         tableNames.add("SDOrganization");
         tableNames.add("SiteDefinition");
         DataObject dO1=null;
        
        logger.entering("UserAction","populateDepartment");
        
        Table tb=Table.getTable("DepartmentDefinition");
        SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
       	String baseTableColumns1[] = {"SITEID"};
		Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1,
				Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
       	String baseTableColumns2[] = {"SITEID"};
       	String baseTableColumns3[] = {"ORG_ID"};
		Join join2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3,
				Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
        Criteria c1=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
        // For technicians the site filter applies only with restricted request access; an
        // unrestricted technician sees departments of every site. siteBased is unboxed here, so it
        // must not be null.
        if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && siteBased){
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
        		Long loggedUserId =ServiceDeskUtil.getInstance().getUserId();
        		Object[] sites = ServiceDeskUtil.getInstance().getSites(loggedUserId,"Admin").toArray();
        		Criteria c2 =null;
        		if(sites != null) {
        			c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites,QueryConstants.IN);
        		}
        		// Holders of this role also see departments with no site, added as an OR so they
        		// are not excluded by the site list.
        		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
        			if(c2 != null) {
        				c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
        			}
        			else {
        				c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL);
        			}
        		}
        		c1=c1.and(c2);
            }
        }
        else if(siteBased){
        	Long loggedUserId =ServiceDeskUtil.getInstance().getUserId();
    		Long site = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserId);
    		// A site of -1 selects only departments with no site.
    		if(new Long("-1").equals(site)) {
    			c1=c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
    		}
    		else {
    			c1=c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),site,QueryConstants.EQUAL));
    		}
        }
        sqImpl.setCriteria(c1);
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));       
                      
        dO1=DataAccessUtil.getInstance().get(sqImpl);      
        			 	 
        ArrayList deptIDNames=new ArrayList();
        
        Iterator deptNames=dO1.getRows("DepartmentDefinition");
        Hashtable deptHash=new Hashtable();
        while(deptNames.hasNext())
        {
        	Row row=(Row)deptNames.next();
        	Long deptID=(Long)row.get("DEPTID");
        	String deptName=(String)row.get("DEPTNAME");
        	Long deptLoc=(Long)row.get("SITEID");
        	// A department's SITEID is looked up as an SDOrganization ORG_ID, matching the
        	// SiteDefinition SITEID to ORG_ID join above.
        	Row siteDefRow=new Row("SDOrganization");
        	siteDefRow.set("ORG_ID",deptLoc);
        	siteDefRow=dO1.findRow(siteDefRow);
        	// The site name is appended only when that organization row was fetched, e.g.
        	// "Finance" in site "Site A" becomes "Finance, Site A"; a department without a site
        	// keeps its bare name.
        	if(siteDefRow!=null)
        	{
        		String siteName=(String)siteDefRow.get("NAME");
        		deptName=deptName+", "+siteName;
        	}
        	deptHash.put(deptID,deptName) ;
        }
        Enumeration enum1=deptHash.keys();
        // Departments are re-keyed by display name so the list comes out in the order
        // AlphabeticSortImpl gives; names that comparator treats as equal share one entry and keep
        // only one id.
        TreeMap tm=new TreeMap(new AlphabeticSortImpl());
        while(enum1.hasMoreElements())
        {
        	Object temp=enum1.nextElement();
        	String str=(String)deptHash.get(temp);
        	tm.put(str,temp.toString());
        }
        // The key set and values of a TreeMap iterate in the same key order, so walking both
        // iterators together keeps each name paired with its own id.
        Set set=tm.keySet();
        Collection col=tm.values();
        Iterator it=set.iterator();
        Iterator it2=col.iterator();
        while(it.hasNext())
        {
        	Object temp=it.next();
        	String str=(String)it2.next();
        	CommonListForm f=new CommonListForm();
        	f.setName(temp.toString());
        	f.setId(str);
        	deptIDNames.add(f);
        }
        
        logger.exiting("UserAction","populateDepartment",deptNames);
        return deptIDNames;
    }
   
   /**
    * The count comes from the license for the helpdesk bound to the current thread.
    */
   public int getTechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil","getTechnicianCount");

        
        int techCount = MDHLicense.getInstance().getTechnicianCount(MDHThreadLocal.getHelpdesk());   

        logger.log(Level.FINE, "UserAdminUtil : getTechnicianCount : {0}", new Long(techCount));
        logger.exiting("UserAdminUtil","getTechnicianCount",new Long(techCount));

        return techCount;
    }
    
   /**
     * Method to reset the form elements values to null
     * @param f : Requester Def Form
     */

    public void setFormValuesNull(RequesterDefForm f){
        f.setFullName(null);
        f.setFirstName(null);
        f.setMiddleName(null);
        f.setLastName(null);
        f.setEmployeeID(null);
        f.setDescription(null);
        f.setTitle(null);
        f.setEmail(null);
        f.setEmailList(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null);
        f.setJobTitle(null);
        f.setReportingTo(null);
        f.setReportingToid(null);        
        f.setSmsID(null);
        f.setTimeZone(null);
        f.setLanguage(null);
        f.setUserName(null);        
        f.setUserPwd(null);
        f.setConfirmUserPwd(null);
        f.setUserID(null);
        f.setMailAccessDetails(null);
        f.setDivToShow(null);
        f.setCost("0");
        f.setManagerRole(MANAGERROLE_OWN_REQUEST);

        f.setUdfName1(null);
        f.setUdfName2(null);
        f.setUdfName3(null);
        f.setUdfName4(null);
        f.setUdfName5(null);
        f.setUdfName6(null);
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);

        f.setIsVipUser(false);

    }
    
    /**
     * The extra user criteria keep the result within the users of the current helpdesk context.
     */
    public DataObject getUserDO(Long userID) throws Exception{
            Criteria cri = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,QueryConstants.EQUAL);
            cri= cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
            sq.setCriteria(cri);
            DataObject userDO = DataAccessUtil.getInstance().get(sq);
            return userDO;
    }
    
    /**
     * Writes the form's user name and domain onto the existing AaaLogin row; nothing is written
     * when the user has no login row.
     */
    private void resetLoginName(RequesterDefForm form) throws Exception
    {
        String userName=form.getUserName();
        String domainName=form.getUserDomain();
        // A blank, "None" or "-" domain is stored as "-"; any other domain is trimmed and stored
        // in upper case.
        if(domainName!=null && !("".equals(domainName.trim())) && !("None".equals(domainName)) && !("-".equals(domainName)))
        {
            domainName=domainName.trim();
            addDomainName(domainName);
        }
        else
        {
            domainName="-";
        }
        
        String userID=form.getUserID();
        Row r_login = new Row ("AaaLogin");
        r_login.set("USER_ID",userID);
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID, QueryConstants.EQUAL);
        DataObject loginState = DataAccessUtil.getInstance().get("AaaLogin",criteria); 
        if (!loginState.isEmpty()) {
            Row reset = loginState.getRow("AaaLogin");    
            reset.set("NAME",userName);
            reset.set("DOMAINNAME",domainName.toUpperCase());
            loginState.updateRow(reset);    
            DataObject dofind = ResourcesUtil.getInstance().update(loginState);
            Row testRow = dofind.getRow("AaaLogin");
            String originalValue  = (String) testRow.getOriginalValue("NAME"); 
        }
    }

     public Long getUserId(String emailId) throws Exception{
      return UserAdminUtil.getInstance().getUserId(emailId,null);
    }

     /**
      * When several users match, only the first AaaUser row's id is returned; null when none
      * match.
      */
     public Long getUserId(String emailId,Long accID) throws Exception
      {
        Long userId = null;
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId,null, accID);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if(dObj.containsTable("AaaUser")){
          Row aaaUserRow = (Row)dObj.getFirstRow("AaaUser");
          userId = (Long)aaaUserRow.get("USER_ID");
        }
        return userId;
     }
     
     public DataObject getAllPortalUserDO(String emailId) throws Exception
     {
       return getAllPortalUserDO(emailId,false);
     }
     
      /**
       * Reads across all helpdesks through getAllHelpdeskData rather than the current one.
       */
      public DataObject getAllPortalUserDO(String emailId,Boolean isPasswordResetlink) throws Exception
      {
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId,null, null,isPasswordResetlink);
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
       
        return dObj;
      }

 
 public Long getActiveUserId(String emailId,String userFirstName) throws Exception{
   return getActiveUserId(emailId,userFirstName,null);
 }


public Long getActiveUserId(String emailId, String userFirstName,Long accId) throws Exception
 {
   Long userId = null;
   SelectQueryImpl userSQImpl = getUserSelectQuery(emailId, userFirstName,null);
   DataObject dObj = DataAccessUtil.getInstance().get(userSQImpl);
   if(dObj.containsTable("AaaUser")){
     Row aaaUserRow = (Row)dObj.getFirstRow("AaaUser");
     userId = (Long)aaaUserRow.get("USER_ID");
   }
   return userId;
 }

    protected SelectQueryImpl getUserSelectQuery(String emailId,String userFirstName,Long accID) throws Exception {
        return getUserSelectQuery(emailId,userFirstName, accID,false);
    }

 /**
  * Builds the query for users whose portal status is ACTIVE, optionally narrowed by email and
  * first name. A null email or first name adds no filter for that field. isPasswordResetlink is
  * unboxed and must not be null.
  */
 protected SelectQueryImpl getUserSelectQuery(String emailId, String userFirstName,Long accID,Boolean isPasswordResetlink) throws Exception {
    SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
    String baseTableColumns1[] = {"USER_ID"};
    String referencedTableColumns1[] = {"USER_ID"};
    Join userSQjoin = new Join("AaaUser","AaaUserContactInfo",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
    userSQImpl.addJoin(userSQjoin);

    String baseTableColumns2[] = {"CONTACTINFO_ID"};
    String referencedTableColumns2[] = {"CONTACTINFO_ID"};
    Join userContactSQjoin = new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
    userSQImpl.addJoin(userContactSQjoin);

    String baseTableColumns4[] = {"USERID"};
    Join sduserJoin = new Join("AaaUser","SDUser",baseTableColumns1,baseTableColumns4,Join.LEFT_JOIN);
    userSQImpl.addJoin(sduserJoin);

    

    // SDUser and PortalUsers are left joined, so users without those rows stay in the result until
    // the criteria filter them.
    Join reqEmailSQjoin = new Join("SDUser","RequesterEMailIDs",baseTableColumns4,baseTableColumns4,Join.LEFT_JOIN);
    userSQImpl.addJoin(reqEmailSQjoin);
    userSQImpl.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
    // Only portal users whose status matches ACTIVE
    Criteria userCriteria= new Criteria(new Column("PortalUsers","STATUS"), "ACTIVE", QueryConstants.LIKE,false);
    if(emailId!=null){
      // An email matches either the contact email or any of the requester's extra email addresses.
      Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),emailId,QueryConstants.EQUAL,false);
      emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),emailId,QueryConstants.EQUAL,false));
      userCriteria= userCriteria.and(emailCriteria);
    }
    if(userFirstName!=null){
      userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),userFirstName,QueryConstants.EQUAL,false));
    }
    // Password-reset lookups skip the per-helpdesk user criteria so the user is found regardless
    // of helpdesk.
    if(!isPasswordResetlink){
     userCriteria = userCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
    }
    userSQImpl.setCriteria(userCriteria);
    userSQImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
    userSQImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        userSQImpl.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
    return userSQImpl;
  }

  /**
   * Chain runs login, account, authorized role, then both implied and direct roles; all joins are
   * left joins so a login without roles still yields a row.
   */
  private SelectQueryImpl getUserSiteMappingSelectQuery() throws Exception{

    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
    String baseTableColumns1[] = {"LOGIN_ID"};
    String referencedTableColumns1[] = {"LOGIN_ID"};
    Join join1 = new Join("AaaLogin","AaaAccount",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
    sqImpl.addJoin(join1);

    String baseTableColumns2[] = {"ACCOUNT_ID"};
    String referencedTableColumns2[] = {"ACCOUNT_ID"};
    Join join2 = new Join("AaaAccount","SDAuthorizedRole",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
    sqImpl.addJoin(join2);
    String baseTableColumns3[] = {"ROLE_ID"};
    String referencedTableColumns3[] = {"ROLE_ID"};
    Join join3 = new Join("SDAuthorizedRole","AaaImpliedRole",baseTableColumns3,referencedTableColumns3,Join.LEFT_JOIN);
    sqImpl.addJoin(join3);

    String baseTableColumns4[] = {"IMPLIEDROLE_ID"};
    String referencedTableColumns4[] = {"ROLE_ID"};
    Join join4 = new Join("AaaImpliedRole","AaaRole",baseTableColumns4,referencedTableColumns4,Join.LEFT_JOIN);
    sqImpl.addJoin(join4);

    String baseTableColumns5[] = {"ROLE_ID"};
    String referencedTableColumns5[] = {"ROLE_ID"};
    // AaaRole is joined a second time under the alias AAAROLE1 so the directly assigned role can
    // be told apart from the implied role joined above.
    Join join5 = new Join("SDAuthorizedRole","AaaRole",baseTableColumns5,referencedTableColumns5,"SDAuthorizedRole","AAAROLE1",Join.LEFT_JOIN);
    sqImpl.addJoin(join5);

    return sqImpl;
  }

/**
 * Matches users whose landline or mobile equals the extension; inner joins drop users without
 * contact info.
 */
public DataObject getUserDOForExtension(String extension) throws Exception{
  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
  String baseTableColumns1[] = {"USER_ID"};
  String referencedTableColumns1[] = {"USER_ID"};
  Join join1 = new Join("AaaUser","AaaUserContactInfo",baseTableColumns1,referencedTableColumns1,Join.INNER_JOIN);
  sqImpl.addJoin(join1);

  String baseTableColumns2[] = {"CONTACTINFO_ID"};
  String referencedTableColumns2[] = {"CONTACTINFO_ID"};
  Join join2 = new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns2,referencedTableColumns2,Join.INNER_JOIN);
  sqImpl.addJoin(join2);
  Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"),extension,QueryConstants.EQUAL);
  Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo","MOBILE"),extension,QueryConstants.EQUAL);
  sqImpl.setCriteria(cc1.or(cc2));
  sqImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
  DataObject requesterDO = DataAccessUtil.getInstance().get(sqImpl);
  return requesterDO;
}
 /*
   *@return The IDs of active users who are enabled for telephony
   */
public HashSet gettelephonyEnabledTech() throws Exception{
  
  HashSet<Long> techList = new HashSet<>();
  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
  Criteria cri1 = new Criteria(Column.getColumn("SDUser","STATUS"),("ACTIVE"),QueryConstants.EQUAL);
  cri1 = cri1.and(new Criteria(Column.getColumn("SDUser","ENABLETELEPHONY"),true,QueryConstants.EQUAL));
  sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
  sqImpl.addSelectColumn(Column.getColumn("SDUser","ENABLETELEPHONY"));
  sqImpl.setCriteria(cri1);

  DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
  if(!teleTechDO.isEmpty()){
    Iterator itr = teleTechDO.getRows("SDUser");
    while(itr.hasNext()){
      Row row = (Row)itr.next();
      techList.add((Long)(row.get("USERID")));
    }
  }
  return techList;
}

}
