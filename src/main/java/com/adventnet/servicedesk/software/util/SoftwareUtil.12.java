package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SoftwareUtil extends Repository{

    /**
     * Builds the detail map for one software. Availability falls back in order: site or compliance
     * counts, then organization-wide licenses, then downgrade licenses for the site, then for site
     * -2. A -1 count is passed on as -1 rather than as a number.
     */
    public Properties getSoftwareCount (Long SOFTWAREID, Long SITEID) throws Exception {
		SelectQuery sqImpl = getSoftwareCompleteQuery(SOFTWAREID,SITEID);
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		Properties prop = new Properties();
		prop.put("ISREMOTESERVER", CommonAssetUtil.getInstance().isRemoteServer());
		if(!dObj.containsTable("SoftwareList")){
			// The basic query's DataObject replaces the complete one, so every later containsTable
			// check, including SuiteSoftwares and SoftwareType, reads the basic result.
			sqImpl = getSoftwareBasicQuery(SOFTWAREID);
			dObj = DataAccessUtil.getInstance().get(sqImpl);
			prop.put("COMPLIANCETYPE", "Compliant");
			prop.put("INSTALLED", 0l);
			prop.put("INSTALLATIONSCOUNT", 0l);
			Long AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
			if(AVAILABLE != 0){
				if(AVAILABLE == -1){
					// Overrides the 0 set above, so an organization count of -1 also reports
					// INSTALLATIONSCOUNT as -1.
					prop.put("INSTALLATIONSCOUNT", -1l);
				}
				prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
			}else{
				Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
				// Here the retry with site -2 needs the role "Resources not in any site" and a
				// site other than -2. The compliance branches below retry without either
				// condition.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && AVAILABLE_DOWNGRADE == 0l && SITEID != -2){
					AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
				}
				if(AVAILABLE_DOWNGRADE != 0){
					if(AVAILABLE_DOWNGRADE == -1){
						prop.put("AVAILABLE_DOWNGRADE", -1l);
					}else{
						prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
					}
				}else{
					prop.put("AVAILABLE",0l);
				}
			}
		}else{
			if(dObj.containsTable("SWComplianceType")){
				Row scomp= dObj.getFirstRow("SWComplianceType");
				String compType = (String) scomp.get("COMPLIANCETYPE");
				prop.put("COMPLIANCETYPE", compType == null ? "NA" : compType);
			}
			if(dObj.containsTable("SWComplianceDetails")){
				Row swcomp = dObj.getFirstRow("SWComplianceDetails");
				prop.put("INSTALLED", swcomp.get("INSTALLED"));
				prop.put("INSTALLATIONSCOUNT", swcomp.get("PURCHASED"));
				Long AVAILABLE_DOWNGRADE = 0l;
				// AVAILABLE is unboxed for the comparison, so a null value throws
				// NullPointerException.
				if((Long) swcomp.get("AVAILABLE") != 0l){
					prop.put("AVAILABLE", swcomp.get("AVAILABLE"));
				}else{
					AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
					if(AVAILABLE_DOWNGRADE == 0){
						AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
					}
					if(AVAILABLE_DOWNGRADE != 0){
						if(AVAILABLE_DOWNGRADE == -1){
							prop.put("AVAILABLE_DOWNGRADE", -1l);
						}else{
							prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
						}
					}else{
						prop.put("AVAILABLE",0l);
					}
				}
			}else if(dObj.containsTable("SWComplianceBySite") ){
				Row swcomp = dObj.getFirstRow("SWComplianceBySite");
				Long AVAILABLE = 0l;
                // With restricted access, or for an MSP SDAdmin, counts are summed over every
                // matching SWComplianceBySite row instead of taken from the first row.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                    Map data = getSoftwareBasicCount(SOFTWAREID,SITEID);
                    prop.put("INSTALLED", data.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", data.get("TOTALSITELICENSES"));
                    AVAILABLE = (Long) data.get("AVAILABLE");
                } else {
                    prop.put("INSTALLED", swcomp.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", swcomp.get("TOTALSITELICENSES"));
                    AVAILABLE = (Long) swcomp.get("AVAILABLE");
                }
				// A zero here also covers the unlimited case, because getSoftwareBasicCount
				// returns AVAILABLE 0 whenever any row is unlimited.
				if(AVAILABLE != 0l){
					prop.put("AVAILABLE",AVAILABLE);
				}else{
					AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
					if(AVAILABLE != 0){
						if(AVAILABLE == -1){
							prop.put("INSTALLATIONSCOUNT", -1l);
						}
						prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
					}else{
						Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,SITEID);
						if(AVAILABLE_DOWNGRADE == 0){
							AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
						}
						if(AVAILABLE_DOWNGRADE != 0){
							if(AVAILABLE_DOWNGRADE == -1){
								prop.put("AVAILABLE_DOWNGRADE", -1l);
							}else{
								prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
							}
						}else{
							prop.put("AVAILABLE",0l);
						}
					}
				}
			}else{
				prop.put("INSTALLED", 0l);
				prop.put("INSTALLATIONSCOUNT", 0l);
				Long AVAILABLE = getOrganizationLicenseCount(SOFTWAREID);
				if(AVAILABLE != 0){
					if(AVAILABLE == -1){
						prop.put("INSTALLATIONSCOUNT", -1l);
					}
					prop.put("AVAILABLE_COMPANYWIDE_LICENSES",AVAILABLE);
				}else{
					Long AVAILABLE_DOWNGRADE = getDowngradeLicenseCount(SOFTWAREID, SITEID);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && AVAILABLE_DOWNGRADE == 0 && SITEID != -2){
						AVAILABLE_DOWNGRADE = getDowngradeLicenseCount (SOFTWAREID,(long) -2);
					}
					// Zero downgrade licenses is reported as AVAILABLE 0, and any other value as
					// AVAILABLE_DOWNGRADE.
					if(AVAILABLE_DOWNGRADE==0 && AVAILABLE_DOWNGRADE!=-1){
						prop.put("AVAILABLE",0l);
					}else if(AVAILABLE_DOWNGRADE == -1){
						prop.put("AVAILABLE_DOWNGRADE", -1l);
					}else{
						prop.put("AVAILABLE_DOWNGRADE", AVAILABLE_DOWNGRADE);
					}
				}
			}
		}
		prop.put("SOFTWAREID", SOFTWAREID);

		prop.put("ISSUITESOFTWARE", Boolean.FALSE);
		// Suite software lists its components. A non-suite software instead reports the suite it
		// belongs to, if getSuiteSoftwareId finds one.
		if(dObj.containsTable("SuiteSoftwares")){
			prop.put("ISSUITESOFTWARE", Boolean.TRUE);
			prop.put("SUITECOMPONENTSOFTWARES", getSuiteSoftwares(SOFTWAREID).getRows("SoftwareList"));
		} else {
			Long suiteId = getSuiteSoftwareId(SOFTWAREID);
			if(suiteId != null){
				prop.put("ISSUITEMEMBER", Boolean.TRUE);
				prop.put("SUITENAME", getSoftwareName(suiteId));
				prop.put("SUITEID", suiteId);
				prop.put("COMPONENTINSTALLEDCOUNT",getComponentSoftwareInstalledCount(SOFTWAREID,SITEID));
			}
		}
		if(dObj.containsTable("SoftwareList")){
			Row slist = dObj.getFirstRow("SoftwareList");
			prop.put("SOFTWARENAME",(String) slist.get("SOFTWARENAME"));
			if(dObj.containsTable("SoftwareManufacturer")){
			Row manufacturerRow = dObj.getFirstRow("SoftwareManufacturer");
			prop.put("SWMANUFACTURERID",(Long) manufacturerRow.get("SWMANUFACTURERID"));
			prop.put("MANUFACTURERNAME",(String) manufacturerRow.get("NAME"));
			prop.put("LOGO",(String) manufacturerRow.get("LOGO"));
			}
			String description = (String) slist.get("DESCRIPTION");
			// A missing description is shown as "-".
			if(description == null){
				description = "-";
			}
			prop.put("DESCRIPTION",description);
			// COST is left out when the ServiceCatalog module is off, and for an MSP account
			// manager.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
                prop.put("COST",CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)slist.get("COST")));
            }
		}
		if(dObj.containsTable("SoftwareType")){
			Row stype = dObj.getFirstRow("SoftwareType");
			prop.put("SOFTWARETYPEID", stype.get("SOFTWARETYPEID"));
			prop.put("SOFTWARETYPE", stype.get("SOFTWARETYPE"));
		}
		if(dObj.containsTable("SoftwareCategory")){
			Row scat = dObj.getFirstRow("SoftwareCategory");
			prop.put("SOFTWARECATEGORY", scat.get("SOFTWARECATEGORY"));
			prop.put("SOFTWARECATEGORYID", scat.get("SOFTWARECATEGORYID"));
		}
		
		prop.put("LICENCEDCOUNT", getLicensedInstallationsCount(SOFTWAREID, SITEID));

        prop.put("ISRESTRICTEDACCESS", ServiceDeskUtil.getInstance().isRestrictedAccess());
		return prop;
    }

    /**
     * Sums the SWComplianceBySite rows for the software. A negative TOTALSITELICENSES on any row
     * makes the total -1 and AVAILABLE 0. Example: rows (purchased 5, installed 3, available 2)
     * and (-1, 4, 0) give INSTALLED 7, TOTALSITELICENSES -1, AVAILABLE 0.
     */
    private Map getSoftwareBasicCount(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        // a site id of -2 selects the entries that belong to no site
        if (selectedSiteId > 0 || selectedSiteId == -2) {
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId == -2 ? null : selectedSiteId, QueryConstants.EQUAL);
        } else {
            criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Boolean isUnlimitedLicenseAvailable = Boolean.FALSE;
        Long purchased = 0l;
        Long installed = 0l;
        Long available = 0l;
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            Iterator it = dObj.getRows("SWComplianceBySite");
            while (it.hasNext()) {
                row = (Row) it.next();
                Long purchasedCount = (Long) row.get("TOTALSITELICENSES");
                installed += (Long) row.get("INSTALLED");
                if (purchasedCount < 0l) {
                    isUnlimitedLicenseAvailable = Boolean.TRUE;
                } else {
                    purchased += purchasedCount;
                }
                available += (Long) row.get("AVAILABLE");
            }
            if (isUnlimitedLicenseAvailable) {
                available = 0l;
            }
        }
        Map data = new LinkedHashMap<>();
        data.put("INSTALLED",installed);
        if (isUnlimitedLicenseAvailable) {
            data.put("TOTALSITELICENSES",-1l);
        } else {
            data.put("TOTALSITELICENSES",purchased);
        }
        data.put("AVAILABLE",available);
        return data;
    }

    /**
     * Counts SoftwareInfo rows for the software that have a LICENSEID. A positive site id keeps
     * one site, and -2 keeps rows whose resource has no SITEID. Because the join is LEFT, rows
     * with no matching resource also count under -2.
     */
    public Long getLicensedInstallationsCount(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
        // Under restricted access, -1 applies the permitted-site criteria. Null or any other
        // non-positive value adds the join but no site filter.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -1) {
                criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
            }
        } else {
            // Without restricted access, null or -1 adds no join, so all sites are counted.
            if (selectedSiteId != null && selectedSiteId > 0) {
                sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                sql.addJoin(new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
            }
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("SoftwareInfo")){
            return new Long(dObj.size("SoftwareInfo"));
        }
        return 0l;
    }

    /**
     * Returns one SOFTWAREID per licensed SoftwareInfo row of the component, so a software with
     * several licensed installations appears several times. The LICENSEID condition drops
     * components with no SoftwareInfo row despite the LEFT joins.
     */
    public ArrayList getLicensedSoftwares (Long COMPONENTID) throws Exception {
		ArrayList list = new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));

		String[] swId = {"SOFTWAREID"};
		Join sgm = new Join("ComponentDefinitionSoftware","SoftwareList",swId,swId,Join.LEFT_JOIN);
		sql.addJoin(sgm);
		Join sinf = new Join("SoftwareList","SoftwareInfo",swId,swId,Join.LEFT_JOIN);
		sql.addJoin(sinf);
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","LICENSEID"),null,QueryConstants.NOT_EQUAL);
		cri = cri.and(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),COMPONENTID,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("SoftwareInfo")){
			Iterator it = dObj.getRows("SoftwareInfo");
			while(it.hasNext()){
				Row row = (Row) it.next();
				list.add((Long) row.get("SOFTWAREID"));
			}
		}
		return list;
    }

	public Properties getCALInformation(Long softwareId, Long selectedSiteId) throws Exception {
		// Passes null as the third argument of the three-argument overload.
		return getCALInformation(softwareId, selectedSiteId, null);
	}
}
