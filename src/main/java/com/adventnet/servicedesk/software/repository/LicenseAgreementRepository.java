/*
 * Reads and writes software license agreements, their links to individual licenses, the users to
 * notify before expiry, and purchase data. Reads build one LEFT-joined select rooted at
 * LicenseAgreement, so an agreement row comes back even when it has no licenses, vendor or
 * notification list. Under restricted access, licenses from sites the user cannot access are then
 * removed in memory. addLicenseAgreement and updateLicenseAgreement share one pipeline inside a
 * transaction: updateBasicDetails fills the agreement row from the form, updateNotification
 * rebuilds the notify rows, and addLicensesToAgreement appends link rows. A single add or update
 * call then persists the whole DataObject. Status ids are looked up by name in AgreementStatus
 * whenever they are needed.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class LicenseAgreementRepository  extends Repository  {
    private static java.util.logging.Logger logger = Logger.getLogger(LicenseAgreementRepository.class.getName());

    @Tables(
            read = {
                "LicenseAgreement",
                "AgreementStatus",
                "SDOrganization",
                "SoftwareManufacturer",
                "ResourceCost",
                "SoftwareList",
                "SoftwareLicenseTypes",
                "SoftwareLicenseOptions",
                "SoftwareLicenses",
                "Resources",
                "ComponentDefinitionSoftware",
                "EscalateToN"
            },
            modify = {},
            ignoreReadCheck = true
           )
    public DataObject getLicenseAgreementDetails(Long agreementId) throws Exception{
        return getLicenseAgreementDetails(agreementId, false);
    }

    /**
     * Returns one DataObject holding the agreement with its status, vendor, manufacturer, custom
     * fields and notified users. Through the agreement's license links it also holds each license
     * with its asset record, software, cost, license type and option. An unknown id yields no
     * LicenseAgreement row.
     */
    @Tables(
            read = {
                "LicenseAgreement",
                "AgreementStatus",
                "SDOrganization",
                "SoftwareManufacturer",
                "ResourceCost",
                "SoftwareList",
                "SoftwareLicenseTypes",
                "SoftwareLicenseOptions",
                "SoftwareLicenses",
                "Resources",
                "ComponentDefinitionSoftware",
                "EscalateToN"
            },
            modify = {}
           )
    public DataObject getLicenseAgreementDetails(Long agreementId, boolean fetchAllocationDetails) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement","*"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields","*"));
        sql.addSelectColumn(Column.getColumn("AgreementStatus","*"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition","NAME"));
        sql.addSelectColumn(Column.getColumn("VendorDefinition","VENDORID"));
        sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","*"));
        sql.addSelectColumn(Column.getColumn("ResourceCost","*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","DISPLAYNAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("Resources","ACQUISITIONDATE"));
        sql.addSelectColumn(Column.getColumn("Resources","EXPIRYDATE"));
        sql.addSelectColumn(Column.getColumn("Resources","SITEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
        sql.addSelectColumn(Column.getColumn("EscalateToN","*"));
        // The SoftwareInfo columns here and the matching join below are only added together, when
        // allocation data is requested; updateLicenseAgreement asks for it.
        if(fetchAllocationDetails){
            sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
            sql.addSelectColumn(Column.getColumn("SoftwareInfo","LICENSEID"));
        }
        String[] agreementColumnId = {"AGREEMENTID"};
        // Every join is LEFT, so an agreement without licenses, status, vendor or notify list
        // still returns its own row.
        Join lassociation = new Join("LicenseAgreement", "LAAssociation",agreementColumnId,agreementColumnId,Join.LEFT_JOIN);
        sql.addJoin(lassociation);
        String[] resourceId = {"RESOURCEID"};
        String[] licenseId = {"LICENSEID"};
        // LAAssociation.LICENSEID is matched to SoftwareLicenses.RESOURCEID, because a license is
        // identified by its resource id throughout this class.
        Join softwareLicense = new Join("LAAssociation", "SoftwareLicenses",licenseId,resourceId,Join.LEFT_JOIN);
        sql.addJoin(softwareLicense);
        Join additionalField = new Join("LicenseAgreement", "LicenseAgreement_Fields",agreementColumnId,agreementColumnId,Join.LEFT_JOIN);
        sql.addJoin(additionalField);
        String[] statusId = {"STATUSID"};
        Join status = new Join("LicenseAgreement", "AgreementStatus",statusId,statusId,Join.LEFT_JOIN);
        sql.addJoin(status);
        String[] manufacturerId = {"SWMANUFACTURERID"};
        Join manufacturer = new Join("LicenseAgreement", "SoftwareManufacturer",manufacturerId,manufacturerId,Join.LEFT_JOIN);
        sql.addJoin(manufacturer);
        String[] vendorId = {"VENDORID"};
        String[] vendorIDs = {"VENDORID"};
        Join organization = new Join("LicenseAgreement", "VendorDefinition",vendorId,vendorIDs,Join.LEFT_JOIN);
        sql.addJoin(organization);
        Join resources = new Join("SoftwareLicenses", "Resources",resourceId,resourceId,Join.LEFT_JOIN);
        sql.addJoin(resources);
        String[] componentId = {"COMPONENTID"};
        // The software name is reached through the license's Resources row, then its component
        // definition, then SoftwareList.
        Join component = new Join("Resources", "ComponentDefinitionSoftware",componentId,componentId,Join.LEFT_JOIN);
        sql.addJoin(component);
        String[] softwareId = {"SOFTWAREID"};
        Join softwareList = new Join("ComponentDefinitionSoftware", "SoftwareList",softwareId,softwareId,Join.LEFT_JOIN);
        sql.addJoin(softwareList);
        Join resourceCost = new Join("Resources", "ResourceCost",resourceId,resourceId,Join.LEFT_JOIN);
        sql.addJoin(resourceCost);
        String[] typeId = {"LICENSETYPEID"};
        Join licenseTypes = new Join("SoftwareLicenses", "SoftwareLicenseTypes",typeId,typeId,Join.LEFT_JOIN);
        sql.addJoin(licenseTypes);
        String[] optionId = {"LICENSEOPTIONID"};
        Join licenseOption = new Join("SoftwareLicenses", "SoftwareLicenseOptions",optionId,optionId,Join.LEFT_JOIN);
        sql.addJoin(licenseOption);
        String[] escalationId = {"ESCALATETOID"};
        String[] notifytoid = {"NOTIFYTOID"};
        // Matches the agreement's NOTIFYTOID to EscalateToN.ESCALATETOID, bringing in one row per
        // user to notify; updateNotification later deletes and rebuilds these rows.
        Join escalation = new Join("LicenseAgreement", "EscalateToN",notifytoid,escalationId,Join.LEFT_JOIN);
        sql.addJoin(escalation);
        if(fetchAllocationDetails){
            // Matches SoftwareInfo.LICENSEID to the license's RESOURCEID, giving one row per
            // allocation of that license.
            Join softwareInfo = new Join("SoftwareLicenses", "SoftwareInfo",resourceId,licenseId,Join.LEFT_JOIN);
            sql.addJoin(softwareInfo);
        }

        Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"),agreementId,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject result = getDataObject(sql);
        
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // Drop licenses that belong to sites the user cannot access
            Criteria criteria = new Criteria (new Column("Resources", "SITEID"),null,QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(new Column("Resources", "SITEID"), ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet().toArray(),QueryConstants.NOT_IN));
            Iterator iterator = result.getRows("Resources", criteria);
            ArrayList<Long> licensesToBeDeleted =new ArrayList<Long>();
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                licensesToBeDeleted.add(row.getLong("RESOURCEID"));
            }
            // Removes only the SoftwareLicenses rows from the returned DataObject; their Resources
            // and LAAssociation rows stay in it.
            Criteria deleteCriteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licensesToBeDeleted.toArray(), QueryConstants.IN);
            result.deleteRows("SoftwareLicenses", deleteCriteria);
        }
        return result;
    }
    
    /**
     * Returns the resource ids of non-disposed licenses whose software belongs to the given
     * manufacturer and that are not linked to any agreement of that manufacturer. It returns null,
     * not an empty list, when the query yields no SoftwareLicenses table.
     */
    @Tables(
            read = {
                "LAAssociation",
                "SoftwareLicenses"
            },
            modify = {}
    )
    public List getLicensesWithoutAgreement(Long softwareManufacturerId) throws Exception{
        List licenses = null;
        // This inner query runs on its own through getAssociatedLicenseIds, and its ids are passed
        // as a NOT_IN value list rather than as a subquery.
        SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("LAAssociation"));
        innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LICENSEID"));
        innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LAASSOCIATIONID"));
        String[] agreementId = {"AGREEMENTID"};
        Join agreementJoin = new Join("LAAssociation", "LicenseAgreement",agreementId,agreementId,Join.LEFT_JOIN);
        innerQuery.addJoin(agreementJoin);
        Criteria criteria = new Criteria(Column.getColumn("LicenseAgreement", "SWMANUFACTURERID"),softwareManufacturerId,QueryConstants.EQUAL);
        innerQuery.setCriteria(criteria);
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] licenseType = {"LICENSETYPEID"};
        Join licenseTypeJoin = new Join("SoftwareLicenses", "SoftwareLicenseTypes",licenseType,licenseType,Join.LEFT_JOIN);
        sql.addJoin(licenseTypeJoin);
        String[] resourceIds = {"RESOURCEID"};
        Join resourceJoin = new Join("SoftwareLicenses", "Resources",resourceIds,resourceIds,Join.LEFT_JOIN);
        sql.addJoin(resourceJoin);
        String[] componentId = {"COMPONENTID"};
        Join componentJoin = new Join("Resources", "ComponentDefinitionSoftware",componentId,componentId,Join.LEFT_JOIN);
        sql.addJoin(componentJoin);
        String[] softwareId = {"SOFTWAREID"};
        Join swList = new Join("ComponentDefinitionSoftware", "SoftwareList",softwareId,softwareId,Join.LEFT_JOIN);
        sql.addJoin(swList);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        // The Disposed status id is looked up by name on every call.
        criteria= new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId,QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), getAssociatedLicenseIds(innerQuery).toArray(), QueryConstants.NOT_IN);
        // For MSP installations the site restriction goes into the query. For restricted non-MSP
        // users it is instead checked per license in the loop below.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            criteria = criteria.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
        }
        sql.setCriteria(criteria);
        // Called after setCriteria, so it receives the query with its complete criteria.
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        DataObject dObject = getDataObject(sql);
        if(dObject.containsTable("SoftwareLicenses")){
        	licenses = new ArrayList<Long>();
            Row row = null;
            // The access flags and user id are read once, before the loop, rather than once per
            // row.
            Boolean isRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess(); 
            Boolean isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Iterator it = dObject.getRows("SoftwareLicenses");
            while(it.hasNext()){
                row = (Row)it.next();
                Long licenseId = (Long) row.get("RESOURCEID");
                boolean isUserAllowed= true;
                // Example: a restricted non-MSP user gets only the licenses AssetUtil allows; an
                // unrestricted user or an MSP user keeps every row the query returned.
                if(!isMSP && isRestricted){
                	isUserAllowed=	AssetUtil.getInstance().isUserAllowed(userId ,licenseId);
                }
				if(isUserAllowed) {
					licenses.add(licenseId);
				}
            }
        }
        return licenses;
    }
    
    /**
     * Runs the given query and collects the LICENSEID of each LAAssociation row in row order.
     * Duplicates are kept, and an empty list is returned when no row matches.
     */
    @Tables(
            read = {
                "LAAssociation",
                "SoftwareLicenses"
            },
            modify = {},
            ignoreReadCheck=true
    )
    private List<Long> getAssociatedLicenseIds(SelectQuery sql) throws Exception{
        List<Long> list = new ArrayList<Long>();
        DataObject dObject = getDataObject(sql);
        if(dObject.containsTable("LAAssociation")){
            Row row = null;
            Iterator it = dObject.getRows("LAAssociation");
            while(it.hasNext()){
                row = (Row)it.next();
                list.add((Long) row.get("LICENSEID"));
            }
        }
        return list;
    }
    
    /**
     * Loads only the id and the two date columns of one agreement. addLicenseToAgreements uses it
     * as an existence check.
     */
    @Tables(
            read = "LicenseAgreement",
            modify = {}
    )
    private DataObject getAgreementBasicDetails(Long agreementId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement","AGREEMENTID"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement","ACQUISITIONDATE"));
        sql.addSelectColumn(Column.getColumn("LicenseAgreement","EXPIRYDATE"));
        sql.setCriteria(new Criteria(Column.getColumn("LicenseAgreement","AGREEMENTID"),agreementId,QueryConstants.EQUAL));
        
        return getDataObject(sql);
    }
    
    /**
     * Links the given licenses to an existing agreement. It does nothing when the agreement is not
     * found or when none of the ids is found in Resources.
     */
    @Tables(
      read = {
          "LicenseAgreement",
          "Resources"
      },
      modify = {
          "Resources",
          "LAAssociation"
      }
    )
    public void addLicenseToAgreements(Long agreementId, Long[] licenseIds) throws Exception{
        DataObject dObject = getAgreementBasicDetails(agreementId);
        if(dObject.containsTable("LicenseAgreement")){
            dObject.getFirstRow("LicenseAgreement");
            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
            sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            // The block below runs when at least one id matches a Resources row. It then links
            // every id in licenseIds and does not skip ids that are already linked.
            sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"),licenseIds,QueryConstants.IN));
            DataObject licensesDO = getDataObject(sql);
            if(licensesDO.containsTable("Resources")){
                // The agreement lookup is replaced by a fresh empty DataObject, so only the new
                // LAAssociation rows are passed to add.
                dObject = createNewEmptyDataObject();
                for(Long licenseId:licenseIds) {
                    Row agreementAssociation = new Row("LAAssociation");
                    agreementAssociation.set("AGREEMENTID",agreementId);
                    agreementAssociation.set("LICENSEID",licenseId);
                    dObject.addRow(agreementAssociation);
                }
                add(dObject);
            }
        }
    }
    
    /**
     * Deletes every agreement whose id is in the array with one criteria-based delete, without
     * loading the agreements first.
     */
    @Tables(
            read = {},
            modify="LicenseAgreement"
            )
     public void deleteLicenseAgreements(Long[] agreementIds) throws Exception {
         delete(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementIds, QueryConstants.IN));
     }

     /**
      * Rewrites an existing agreement from the form inside one transaction. The basic fields,
      * custom fields and notify rows change in the loaded DataObject, and the license links are
      * replaced. Any exception rolls the transaction back and is rethrown.
      */
     @Tables(
             read = {},
             modify = {
                        "LicenseAgreement",
                        "EscalateToN",
                        "EscalateToMediator",
                        "LAAssociation"}
     )
     public DataObject updateLicenseAgreement(LicenseAgreementForm formObj) throws Exception{
         Long agreementId = formObj.getAgreementId();
         DataObject dObject=null;
         try
         {
             // Loaded before the transaction starts, with the allocation columns. Under restricted
             // access, some license rows have already been removed from it.
             dObject = getLicenseAgreementDetails(agreementId, true);
             // Begin transaction
             beginTransaction();
             Row agreementRow = dObject.getFirstRow("LicenseAgreement");
             // Fills the loaded row in place from the form. This can throw for an inactive vendor
             // before anything is written.
             agreementRow = updateBasicDetails(formObj, agreementRow);            
             dObject.updateRow(agreementRow);
             // The same call in addLicenseAgreement passes true as the sixth argument. The class
             // argument is the form's grandparent class, not the form's own class.
             CommonAssetUtil.getInstance().addAdditionalFields ("LicenseAgreement_Fields", "AGREEMENTID", formObj, agreementRow.get("AGREEMENTID"), dObject, false, formObj.getClass().getSuperclass().getSuperclass());
             dObject = updateNotification(formObj, dObject, agreementRow);      
             
            // All existing links are deleted directly, not through dObject, and then rebuilt only
            // from getSearchedLicenseId. A null searched list therefore leaves the agreement with
            // no linked licenses.
            removeAgreementLicenses(agreementId);
            
             if(formObj.getSearchedLicenseId() != null){
                 dObject = addLicensesToAgreement(formObj, dObject, agreementRow);
             }               
             // One update call writes the agreement row, custom fields, notify rows and new links
             // held in dObject.
             dObject = update(dObject);
             // End transaction
             commitTransaction();
         }catch(Exception exe){
             // Transaction has to be roll backed.
             rollbackTransaction();
             // The original exception is rethrown after rollback, so the caller sees the real
             // cause.
             throw exe;
         }
         return dObject;
     }

     /**
      * Copies form fields onto the given row and returns that same row. Both add and update use
      * it, so the row may be new or already stored.
      */
     @Tables(
             read = {},
             modify = {}
     )
     private Row updateBasicDetails(LicenseAgreementForm formObj, Row agreementRow) throws Exception{
        agreementRow.set("AGREEMENTNUMBER", formObj.getAgreementNumber());
        agreementRow.set("AUTHORIZATIONNUMBER", formObj.getAuthorizationNumber());
        agreementRow.set("SWMANUFACTURERID", formObj.getSoftwareManufacturer());
        // CREATEDBY is overwritten with the current user on every save, updates included.
        agreementRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
        agreementRow.set("DESCRIPTION", formObj.getDescription());
        agreementRow.set("TERMS", formObj.getTerms());
        // A vendor id that is null or not positive clears VENDORID.
        if (formObj.getVendorID() != null && formObj.getVendorID()>0) {
            Long oldVendor = null;
            if(formObj.getAgreementId() != null){
                // Reads the stored vendor so the code can tell whether the form changes it.
                DataObject beforeAgreementDO = getLicenseAgreementDetails(formObj.getAgreementId(), false);
                 if(beforeAgreementDO.containsTable("VendorDefinition")){
                    Row beforeUpdateAgreement = beforeAgreementDO.getFirstRow("VendorDefinition");
                    oldVendor = beforeUpdateAgreement.getLong("VENDORID");
                }
            }
           // The inactive-vendor check runs only for a new agreement or a changed vendor. Example:
           // with stored vendor 7, a form with 7 skips the check even if vendor 7 has since been
           // deleted; a form with 9 throws if vendor 9 is deleted.
           if((formObj.getAgreementId() == null) || !formObj.getVendorID().equals(oldVendor)){
                 if(VendorUtil.getInstance().isDeletedVendor(formObj.getVendorID())){
                    throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.admin.vendor.inactive"));
                }
            }
            agreementRow.set("VENDORID", formObj.getVendorID());
        }else{
            agreementRow.set("VENDORID",null);
        }

        // A missing purchase date is stored as 0, whereas a missing expiry date below is stored as
        // null.
        if(formObj.getPurchaseDate()!=null) {
            agreementRow.set("ACQUISITIONDATE", new Long(DateTime.dateInLong(formObj.getPurchaseDate(), "yyyy-MM-dd")));
        }else{
            agreementRow.set("ACQUISITIONDATE",Long.valueOf(0));
        }

        Long dateLongValue = new Long(System.currentTimeMillis());
        String expiryDate = formObj.getExpiryDate();
        // Expiry is parsed as the end of that day (23:59:59), so the agreement stays Active
        // through its last day, including later hours of that same day.
        if((expiryDate != null) && !(expiryDate.equals(""))) {
            dateLongValue = new Long(DateTime.dateInLong(expiryDate+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
            agreementRow.set("EXPIRYDATE", dateLongValue);
            if (dateLongValue < System.currentTimeMillis()) {
                agreementRow.set("STATUSID", getAgreementStatusId("Expired"));
            }
            else {
                agreementRow.set("STATUSID", getAgreementStatusId("Active"));
                // Only a future expiry resets ISESCALATED and NOTIFICATIONID, so a renewed
                // agreement can be notified again. An Expired status keeps its previous escalation
                // values.
                agreementRow.set("ISESCALATED", Boolean.FALSE);
                agreementRow.set("NOTIFICATIONID", null);
            }
        }
        else {
            // No expiry means an Active agreement with a null EXPIRYDATE, and the escalation
            // fields are left as they were.
            agreementRow.set("EXPIRYDATE", null);
            agreementRow.set("STATUSID", getAgreementStatusId("Active"));
        }
        agreementRow = updatePurchaseDetails(formObj,agreementRow);
        return agreementRow;
     }

     /**
      * Sets the purchase-order and invoice fields. Both dates are read as yyyy-MM-dd, and a null
      * or empty string stores null.
      */
     @Tables(
             read = {},
             modify = {}
     )
     private Row updatePurchaseDetails(LicenseAgreementForm formObj, Row agreementRow) throws Exception {
         agreementRow.set("POCUSTOMID", formObj.getPoNumber());
         agreementRow.set("PONAME", formObj.getPoName());
         agreementRow.set("PODESCRIPTION", formObj.getPoDesc());
         String purchaseDate = formObj.getPoDate();
         if((purchaseDate != null) && !(purchaseDate.equals("")) ){
            agreementRow.set("PURCHASEDATE", new Long(DateTime.dateInLong(purchaseDate, "yyyy-MM-dd")));
         }
         else {
            agreementRow.set("PURCHASEDATE", null);
        }
         agreementRow.set("INVOICENUMBER", formObj.getInvoiceNumber());
         String invoiceDate = formObj.getInvoiceDate();
         if((invoiceDate != null) && !(invoiceDate.equals("")) ){
            agreementRow.set("INVOICEDATE", new Long(DateTime.dateInLong(invoiceDate, "yyyy-MM-dd")));
        }
         else {
             agreementRow.set("INVOICEDATE", null);
         }
         agreementRow.set("TOTALPRICE", formObj.getTotalAmount());
         
         return agreementRow;
     }

     /**
      * Rebuilds the notify list in dObject and points the agreement row at it. The existing notify
      * rows are always removed; new ones are added only under the conditions checked below.
      */
     @Tables(
             read = {},
             modify = {}
     )
     private DataObject updateNotification(LicenseAgreementForm formObj, DataObject dObject, Row agreementRow) throws Exception {
         Long dateLongValue = Long.valueOf(0);
         String expiryDate = formObj.getExpiryDate();
         if((expiryDate != null) && !(expiryDate.equals(""))) {
            dateLongValue = new Long(DateTime.dateInLong(expiryDate+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
         }
         boolean addNotification = true;
         // dateLongValue stays 0 when no expiry is given, and 0 counts as not expired.
         if (dateLongValue != 0 && dateLongValue < System.currentTimeMillis()) {
            addNotification = false;
         }

         // Existing notify rows are collected first and deleted afterwards, so dObject is not
         // changed while its iterator is open.
         if(dObject.containsTable("EscalateToN")) {
            List<Row> escalatedRows = new ArrayList<>(dObject.size("EscalateToN"));
             Row escalateRow = null;
             Iterator it = dObject.getRows("EscalateToN");
             while(it.hasNext()){
                escalateRow = (Row)it.next();
                escalatedRows.add(escalateRow);
            }
            for(Row escalateRow1:escalatedRows) {
                dObject.deleteRow(escalateRow1);
            }
        }
         // The notify list is rebuilt only when the agreement is not expired, at least one user is
         // chosen and notifyBefore is positive. Otherwise NOTIFYBEFORE and NOTIFYTOID keep their
         // old values. Example: with three users and notifyBefore 30, one EscalateToMediator row
         // and three EscalateToN rows are added.
         if(addNotification && (formObj.getNotifyUsersList() != null) && (formObj.getNotifyUsersList().length >0) && (formObj.getNotifyBefore() > 0)) {
             agreementRow.set("NOTIFYBEFORE", formObj.getNotifyBefore());
             Row escalateToMediator = new Row("EscalateToMediator");
             dObject.addRow(escalateToMediator);

             Long[] notifyToUsers = formObj.getNotifyUsersList();
             for(int i=0; i<notifyToUsers.length; i++){
                Row escton = new Row("EscalateToN");
                // The mediator row's ESCALATETOID, read after the row is added to dObject, links
                // each user row and the agreement's NOTIFYTOID to that mediator row.
                escton.set("ESCALATETOID",escalateToMediator.get("ESCALATETOID"));
                escton.set("USERID",notifyToUsers[i]);
                dObject.addRow(escton);
             }

            agreementRow.set("NOTIFYTOID", escalateToMediator.get("ESCALATETOID"));
        }
        // Records the agreement row's changes in dObject whether or not a notify list was built.
        dObject.updateRow(agreementRow);
        return dObject;
    }

    /**
     * Appends one LAAssociation row per searched license id to dObject without writing anything;
     * the caller persists the rows with add or update. The caller must ensure getSearchedLicenseId
     * is not null.
     */
    @Tables(
            read = {},
            modify = {}
    )
    private DataObject addLicensesToAgreement(LicenseAgreementForm formObj, DataObject dObject, Row agreementRow) throws Exception {
         for(Long licenseId:formObj.getSearchedLicenseId()) {     
            Row agreementAssociation = new Row("LAAssociation");
            agreementAssociation.set("AGREEMENTID",agreementRow.get("AGREEMENTID"));
            agreementAssociation.set("LICENSEID",licenseId);
            dObject.addRow(agreementAssociation);
        
        }
        return dObject;
     }
    
    
    @Tables(
            read = {},
            modify = {
                        "Resources"
                        }
    )
    private void updateLicenseDateFields(LicenseAgreementForm formObj) throws Exception {
        // Copies the agreement's acquisition and expiry dates to the searched licenses that have no expiry date yet
        Long acquisitionDate = null;
        // Each date is first read as a plain millisecond number and, only if that parse fails, as
        // yyyy-MM-dd; expiry again gets 23:59:59 appended. A blank value stays null.
        if(formObj.getPurchaseDate() != null && !formObj.getPurchaseDate().trim().equals("")){
            try{
                acquisitionDate = new Long (formObj.getPurchaseDate());
            }catch(Exception ex){
                acquisitionDate  = new Long (DateTime.dateInLong(formObj.getPurchaseDate(), "yyyy-MM-dd"));
            }
        }
        Long expiryDate = null;
        if(formObj.getExpiryDate() != null && !formObj.getExpiryDate().trim().equals("")){
            try{
                expiryDate = new Long (formObj.getExpiryDate());
            }catch(Exception ex){
                expiryDate  = new Long (DateTime.dateInLong(formObj.getExpiryDate()+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
            }
        }
        // This update runs at once as its own statement, between the caller's beginTransaction and
        // commitTransaction, unlike the link rows that go through dObject.
        UpdateQuery updateQuery = new UpdateQueryImpl("Resources");
        updateQuery.setUpdateColumn("ACQUISITIONDATE", acquisitionDate);
        updateQuery.setUpdateColumn("EXPIRYDATE", expiryDate);
        Criteria licenseCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),formObj.getSearchedLicenseId(),QueryConstants.IN);
        // Only licenses whose expiry is null or not positive are updated. Example: a license with
        // expiry 0 takes the agreement's dates, while a license with a set expiry keeps both of
        // its own dates.
        Criteria additionalCriteria = new Criteria(Column.getColumn("Resources","EXPIRYDATE"),null,QueryConstants.EQUAL);
        additionalCriteria = additionalCriteria.or(Column.getColumn("Resources","EXPIRYDATE"),Long.valueOf(0L),QueryConstants.LESS_EQUAL);
        licenseCriteria = licenseCriteria.and(additionalCriteria);
        updateQuery.setCriteria(licenseCriteria);
        update(updateQuery);
    }
     
     /**
      * Looks up a status id by name on each call and returns null when no status has that name;
      * callers then store that null in STATUSID.
      */
     @Tables(
            read="AgreementStatus",
            modify = {}
     )
    public Long getAgreementStatusId(String statusName) throws Exception{
         Long statusId = null;

         SelectQuery sql = new SelectQueryImpl(Table.getTable("AgreementStatus"));
         sql.addSelectColumn(Column.getColumn("AgreementStatus","STATUSID"));
         sql.setCriteria(new Criteria(Column.getColumn("AgreementStatus","STATUSNAME"),statusName,QueryConstants.EQUAL, false));

         DataObject dObject = getDataObject(sql);
         if(dObject.containsTable("AgreementStatus")){
            Row row = dObject.getFirstRow("AgreementStatus");
            statusId = (Long)row.get("STATUSID");
        }
        return statusId;
    }
    
    /**
     * Deletes every license link of one agreement in a single criteria delete.
     */
    @Tables(read = {}, modify = "LAAssociation")
    public void removeAgreementLicenses(Long agreementId) throws Exception{
        Criteria criteria = new Criteria(new Column("LAAssociation", "AGREEMENTID"), agreementId, QueryConstants.EQUAL);
        delete(criteria);
    }

     /**
      * Creates an agreement in one transaction. A new row is filled by updateBasicDetails, and
      * custom fields and notify rows are added to a fresh DataObject. Searched licenses are linked
      * and their dates written, then a single add persists the DataObject. Any exception rolls the
      * transaction back and is rethrown.
      */
     @Tables(
             read = {},
             modify = {
                        "LicenseAgreement",
                        "EscalateToN",
                        "EscalateToMediator",
                        "LAAssociation"
                       }
     )
     public DataObject addLicenseAgreement(LicenseAgreementForm formObj) throws Exception {

         DataObject dObject = createNewEmptyDataObject();
         try
         {  
             beginTransaction();

             Row agreementRow = new Row("LicenseAgreement");
             agreementRow = updateBasicDetails(formObj, agreementRow);
             dObject.addRow(agreementRow);
             CommonAssetUtil.getInstance().addAdditionalFields ("LicenseAgreement_Fields", "AGREEMENTID", formObj, agreementRow.get("AGREEMENTID"), dObject, true, formObj.getClass().getSuperclass().getSuperclass());
             dObject = updateNotification(formObj, dObject, agreementRow);

             if(formObj.getSearchedLicenseId() !=null && formObj.getSearchedLicenseId().length >= 0) {                 
                 dObject = addLicensesToAgreement(formObj, dObject, agreementRow);
                 // Updates Resources directly before the agreement itself is persisted by the add
                 // call below.
                 updateLicenseDateFields(formObj);
             }
             // The DataObject returned by add replaces the local one and is what the caller
             // receives.
             dObject = add(dObject);
             // End transaction
             commitTransaction();
         }catch(Exception exe){
             // Transaction has to be roll backed.
             rollbackTransaction();
             throw exe;
         }
         return dObject;
     }

}
