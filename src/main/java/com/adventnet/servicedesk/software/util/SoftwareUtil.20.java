package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

	public DataObject getUsersList()  throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},1));
		sql.addJoin(new Join("PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},1));
		Join sdu=new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},1);
		sql.addJoin(sdu);
		Join aau=new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},1);
		sql.addJoin(aau);
		Join contact=new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},2);
		sql.addJoin(contact);
		Criteria cri=new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",0);
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"), null,1);
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"), "",1);
		sql.setCriteria(cri);
		// The result holds USER_ID and FIRST_NAME, sorted by first name.
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(sql);
	}

	public Map getUserSites() throws Exception {
		Map userSites = null;
		// Restricted users see only their own sites; everyone else gets all active sites.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		}else{
			userSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		}
		return userSites;
	}

	public Long getAllocatedLicenseId(Long softwareId,Long workstationId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId,0);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,0);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		// Only the first matching row is read; if several rows match the workstation and software,
		// the licence returned depends on row order.
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			Row softwareRow = dObject.getFirstRow("SoftwareInfo");
			return (Long) softwareRow.get("LICENSEID");
		}
		// Null when no row matches.
		return null;
	}

	public List<Long> getComplianceCalculatedSoftwareIds() throws Exception{
		return getComplianceCalculatedSoftwareIds(null);
	}

	public List<Long> getComplianceCalculatedSoftwareIds(Long[] softwareIds) throws Exception{
		List<Long> calculatedIds = new ArrayList<Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
		sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		// A null array means no filter, so every software in SWComplianceDetails is returned.
		if(softwareIds != null){
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds, 8));
		}
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SWComplianceDetails")){
			Iterator it = dObject.getRows("SWComplianceDetails");
			while(it.hasNext()){
				Row swRow = (Row)it.next();
				calculatedIds.add((Long) swRow.get("SOFTWAREID"));
			}
		}
		// An empty list when no rows exist.
		return calculatedIds;
	}

	private int getComponentSoftwareInstalledCount(Long softwareId,Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] wsId =	{"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo","SystemInfo",wsId,wsId,1);
		sql.addJoin(sysinfo);
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo","Resources",wsId,resId,1);
		sql.addJoin(res);
		// Both aggregates are renamed back to the plain column and table names so the result rows
		// map onto SoftwareInfo and the containsTable check below can find them.
		Column pkColumn = Column.getColumn("SoftwareInfo","SOFTWAREINFOID").maximum();
		pkColumn.setColumnAlias("SOFTWAREINFOID");
		pkColumn.setColumnName("SOFTWAREINFOID");
		pkColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(pkColumn);
		Column countColumn = Column.getColumn("SoftwareInfo","WORKSTATIONID").distinct().count();
		countColumn.setColumnName("WORKSTATIONID");
		countColumn.setColumnAlias("WORKSTATIONID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,0);
		// Rows are filtered on resource state against the disposed and expired state list.
		ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), expiredAndDisposedStates.toArray(),9);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE,0);
		sql.setCriteria(criteria);
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			Row softwareRow = dObject.getFirstRow("SoftwareInfo");
			// Read by position, so the order in which the two aggregate columns are added must not
			// change.
			return (Integer) softwareRow.get(2);
		}
		// No matching installation gives 0.
		return 0;
	}

	public Object getWorkstationSite(Long wsId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));

		if(wsId != null)
		{
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
			sqImpl.setCriteria(cri);
		}
		sqImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
		sqImpl.addSelectColumn(new Column("Resources","SITEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);

		return dObj.getFirstValue("Resources","SITEID");
	}

	public DataObject getSoftwareDetails(Long[] softwareIds) throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
		sql.addJoin(swInfoJoin);

		Join swSuiteJoin = new Join("SoftwareList", "SuiteScanRule", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
		sql.addJoin(swSuiteJoin);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));

		// A null array loads every software together with its SoftwareInfo and SuiteScanRule rows.
		if(softwareIds != null){
			Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, 8);
			sql.setCriteria(criteria);
		}

		return DataAccessUtil.getInstance().get(sql);
	}

	public boolean validationSoftwaresReconcile(Long parentSwId, Long childSwId) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Null or identical ids return false, while every later rule throws with a localized
		// message.
		if(parentSwId == null || childSwId == null){
			return false;
		}
		//Should be different softwares
		if(parentSwId.equals(childSwId)){
			logger.log(Level.SEVERE, "Validation failed for the given softwares, parent software and child software both are same {0} {1}", new Object[]{parentSwId,childSwId});
			return false;
		}
		//Manufacturer has to be same
		DataObject swDo = getSoftwareDetails(new Long[]{parentSwId, childSwId});
		Row parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));
		Row childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), childSwId, 0));
		if(parentSwListRow != null && childSwListRow != null){
			if(!parentSwListRow.get("SWMANUFACTURERID").equals(childSwListRow.get("SWMANUFACTURERID"))){
				throw new Exception(bnd.getString("sdp.software.reconcile.manufacturernotsame.error.message"));
			}
		}
		else{
			throw new Exception(bnd.getString("sdp.software.reconcile.deleted.error.message"));
		}
		//Cannot reconcile suite and non-suite softwares
		if(swDo.containsTable("SuiteScanRule")){
			throw new Exception(bnd.getString("sdp.software.reconcile.suitenonsuite.error.message"));
		}
		//Check for upgradeTo and downgradeTo
		DataObject upDownDo = getUpgradedToFromSoftwares(parentSwId);
		Criteria upDoCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"), childSwId, 0);
		upDoCri = upDoCri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), childSwId, 0));
		Iterator it = upDownDo.getRows("UpgradeLicenses", upDoCri);
		if(it.hasNext()){
			throw new Exception(bnd.getString("sdp.software.reconcile.upgradedlicencesfound.error.message"));
		}
		upDownDo = getDowngradedToFromSoftwares(parentSwId);
		Criteria downDoCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), childSwId, 0);
		downDoCri = downDoCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), childSwId, 0));
		it = upDownDo.getRows("DowngradeLicenses", downDoCri);
		if(it.hasNext()){
			throw new Exception(bnd.getString("sdp.software.reconcile.downgradedlicencesfound.error.message"));
		}
		return true;
	}

	public boolean softwaresReconcile(Long parentSwId, Long childSwId) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Validation runs before the transaction starts, so a rejected pair never opens one; a
		// false result is turned into a thrown, localized error.
		if(!getInstance().validationSoftwaresReconcile(parentSwId, childSwId)){
			logger.log(Level.SEVERE, "Validation failed for the given softwares {0} {1}", new Object[]{parentSwId,childSwId});
			throw new Exception(bnd.getString("sdp.software.reconcile.error.message"));
		}
		try{
			// The timeout is set before begin() because it only applies to transactions started
			// afterwards on this thread; the finally block puts it back to 300 even on failure.
			ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(3600);
			ResourcesUtil.getInstance().getUserTransaction().begin();
			String parentSwName, childSwName;
			parentSwName = getSoftwareName(parentSwId);
			childSwName = getSoftwareName(childSwId);
			logger.log(Level.INFO, "Software Reconcile : Parent Software : {0}, Child Software : {1}", new Object[]{parentSwName, childSwName});
			Long managedTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");
			DataObject swDo = getSoftwareDetails(new Long[]{parentSwId, childSwId});
			Row parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));
			Row childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), childSwId, 0));
			// The child's CAL and upgrade/downgrade rows move only when the child is Managed; the
			// parent is promoted to Managed first so those rows land on a Managed software.
			if(childSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){
				if(!parentSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){
					SoftwareAPIUtil.getInstance().updateSoftwareType(managedTypeId, new Long[]{parentSwId});
					logger.log(Level.INFO, "Software Reconcile :{0} is changed to Managed type", new Object[]{parentSwName});
				}
				updateComponentDefinitionSoftware(parentSwId, childSwId);
				updateSoftwareId(parentSwId, childSwId, "CALUsageInfo", "SOFTWAREID");
				updateSoftwareId(parentSwId, childSwId, "CALUsageInfo", "CLIENTSOFTWAREID");
				updateSoftwareId(parentSwId, childSwId, "UpgradeLicenses", "UPGRADEDFROM");
				updateSoftwareId(parentSwId, childSwId, "UpgradeLicenses", "UPGRADEDTO");
				updateSoftwareId(parentSwId, childSwId, "DowngradeLicenses", "DOWNGRADEDFROM");
				updateSoftwareId(parentSwId, childSwId, "DowngradeLicenses", "DOWNGRADEDTO");
			}
			// The parent keeps its own metering config when it has one; the child's mapping moves
			// only when the parent has none.
			if(SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(parentSwId) == null && SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(childSwId) != null){
				updateSoftwareId(parentSwId, childSwId, "MeteringConfigToSWMapping", "SOFTWAREID");
			}
			updateSuiteInstallation(parentSwId, childSwId);
			updateSoftwareAttachments(parentSwId, childSwId);
			updateSoftwareId(parentSwId, childSwId, "HotFixSoftwareInfo", "SOFTWAREID", "HOTFIXID");
			updateSoftwareId(parentSwId, childSwId, "AgreementProducts", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SwInfoHistory", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SWMeter", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "SWMeterHistory", "SOFTWAREID");
			updateSoftwareId(parentSwId, childSwId, "ReconciledSW", "SOFTWAREID");
			// Every reference is moved to the parent before the child is deleted below, so this
			// block must stay ahead of deleteSoftwares.
			updateSoftwareInfo(parentSwId, childSwId);
			// New rows are collected here and written in a single add at the end, inside the same
			// transaction.
			DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
			// The child's name is read while the child still exists; a ReconciledSW row mapping
			// that name to the parent is added only if none exists for the name yet.
			if(getReconciledSwId(getSoftwareName(childSwId))==null){
				Row reconciledSWRow = new Row("ReconciledSW");
				reconciledSWRow.set("SOFTWARENAME", getSoftwareName(childSwId));
				reconciledSWRow.set("SOFTWAREID", parentSwId);
				reconciledSWRow.set("HELPDESKID", parentSwListRow.getLong("HELPDESKID"));
				dObject1.addRow(reconciledSWRow);
			}
			ArrayList<Long> swIds = new ArrayList<Long>();
			swIds.add(childSwId);
			try {
				SoftwareAPIUtil.getInstance().deleteSoftwares(swIds.toArray(new Long[swIds.size()]), true);
			} catch (DataAccessException dae) {
				dae.printStackTrace();
				throw new Exception(bnd.getString("sdp.software.reconcile.request.associated.software.error"));
			}
			// The parent is queued for compliance recalculation at most once.
			if (!isSoftwareInPendingList(parentSwId)) {
				Row pendinglist = new Row("CompliancePendingList");
				pendinglist.set("SOFTWAREID", parentSwId);
				dObject1.addRow(pendinglist);
			}
			if(!dObject1.isEmpty()) {
				ResourcesUtil.getInstance().add(dObject1);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch(Exception e){
			// Any failure, including the rethrown ones above, rolls back the whole merge before
			// the original exception is rethrown.
			AssetUtil.rollback();
			e.printStackTrace();
			throw e;
		}
		finally {
			ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
		}
		return true;
	}

	/**
	 * The primitive parameter means a null Long argument fails on unboxing.
	 */
	public boolean isSoftwareInPendingList(long parentSwId) throws Exception {
		Criteria c= new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), Long.valueOf(parentSwId), 0);
		DataObject dObj = ResourcesUtil.getInstance().get("CompliancePendingList", c);
		if(dObj.containsTable("CompliancePendingList")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
