package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class to handle Operations for Role Entities which includes both Organization Roles and Support Group Roles
 */
public class RoleEntityHandler extends PartialDataHandler {

    public RoleEntityHandler(Entity entity) {
        super(entity);
    }


    /**
     * Join conditions for Roles where roleID is directly not present in the entity and the criteria can be handled based on the roleID
     *
     * @param crit             - Already generated base criteria
     * @param referringEntity  -  Entity for which allowed values being fetched
     * @param referringField   - Refer field
     * @param referringEntityId - Entity's current id
     * @param thisEntityData    - Input json
     * @param currentValueInDB - In case of update call, this will be the DB data
     * @param joins            - join conditions
     * @param apiRequest       - incoming API request
     * @return Criteria for the allowedValues corresponding to the given entity
     * @throws Exception -throwing
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The joins go into the caller's list rather than a query, so later inner queries can
        // reach AaaRoleToCategory and SDRoles. A null crit yields the role criteria alone.
        joins.add(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        joins.add(new Join("AaaRole", "SDRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));

        if (crit != null) {
            crit = crit.and(getAllRolesCriteria());
        } else {
            crit = getAllRolesCriteria();
        }
        return crit;
    }

    /**
     * Overridden to restrict the query to the roles that may get assigned
     *
     * @param query      - Select Query
     * @param apiRequest - incoming API Request
     * @throws Exception - throwing
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The role criteria replace any criteria already on the query instead of merging with
        // them. A failure to build them surfaces as error 4004 carrying the cause's message.
        query.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaRole", "SDRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        try {
            query.setCriteria(getAllRolesCriteria());
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004, e.getMessage());
        }
    }

    /**
     * Method to list all the roles which may get assigned
     *
     * @return -The expected Criteria where roleID has to be within
     * @throws Exception - sql exception etc
     */
    protected Criteria getAllRolesCriteria() throws Exception{
        // Conditions are ANDed in order, so each one narrows the role set. The one exception is
        // the OR for the DC and MDMP roles.
        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, QueryConstants.EQUAL);
        criteria = criteria.and(serviceIDCrit);

        // While a help desk is being created or updated, the SDChangeManager and SDAdmin
        // conditions are skipped.
        Boolean isHelpDeskCreation = MDHSettings.getInstance().isHelpDeskCreationInProcess();
        Boolean isHelpDeckUpdation = MDHSettings.getInstance().isHelpDeskUpdateInProcess();

        if (ServiceDeskUtil.getInstance().isAssetBuild() || ServiceDeskUtil.isMSPOrSCP()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.NOT_EQUAL));
            if (AssetUtil.isRemote) {
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "AERemoteControl", QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDReport", QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "ReportConfigAdmin", QueryConstants.NOT_EQUAL));
            }
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && !isHelpDeskCreation && !isHelpDeckUpdation) {
            Criteria itilCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", QueryConstants.NOT_EQUAL);
            criteria = criteria.and(itilCrit);
        }

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || AssetUtil.isRemote) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDCMDBAdmin", QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDCMDBManager", QueryConstants.NOT_EQUAL));
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !isHelpDeskCreation && !isHelpDeckUpdation ) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.NOT_EQUAL));
        }
        if (!ServiceDeskUtil.getInstance().isSiteEnabled() || !MDHSettings.getInstance().isITHelpdesk()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDSiteAdmin", QueryConstants.NOT_EQUAL));
        }

        Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), "SDApprovePO",
                QueryConstants.NOT_LIKE);
        criteria = criteria.and(sdAppRoleCrit);
        if (MDHSettings.getInstance().isITHelpdesk()) {
            Criteria conCri = new Criteria(Column.getColumn("AaaRole", "NAME"), "DCAdmin", QueryConstants.EQUAL);
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "DCGuest", QueryConstants.EQUAL));
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "MDMPAdmin", QueryConstants.EQUAL));
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "MDMPGuest", QueryConstants.EQUAL));
            // This ORs against everything built so far. DCAdmin, DCGuest, MDMPAdmin and MDMPGuest
            // therefore match even when the earlier conditions fail, including the service id.
            // Only the conditions added after this point apply to them too.
            criteria = criteria.or(conCri);
        }
        if (ServiceDeskUtil.isSCPLicense()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "HelpdeskConfig", QueryConstants.NOT_EQUAL));
        }
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isModuleEnabled("Space")) {
            Criteria spaceCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), new String[]{"SDSpaceAdmin", "SDSpaceManager"}, QueryConstants.NOT_IN);
            criteria = criteria.and(spaceCrit);
        }
        return criteria;
    }

    /**
     * modifies the query to get all the history records for a role entity
     * @param query -Select query for the field defination history
     * @throws Exception thrown
     *
     */
    protected void modifyQueryForGetHistoryRecord(SelectQuery query) throws Exception {
        // Unlike applyScopingRulesForSelectQuery, this merges with the query's existing criteria.
        // It limits history to the mandatory roles by name.
        query.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaRole", "SDRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDRoles","*"));
        query.addSelectColumn(Column.getColumn("AaaRoleToCategory","*"));

        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Criteria cri = new Criteria(Column.getColumn("AaaRoleToCategory", "CATEGORY_ID"), null, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ServiceDeskUtil.getInstance().getMandatoryRoles().toArray(), QueryConstants.NOT_IN));
        query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),cri));
    }
    
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // Permission history is shown as added or removed. A removal, such as previous "X" with
        // current null, is rewritten as previous null and current "X" so the removed value shows
        // in the current slot. Diffs with both values set keep the inherited label.
        histDiff = super.transformHistoryDiffJson(histDiff);
        if (isHistoryDiffBelongsToGivenField(histDiff, "permissions")) { // NO I18N
            JSONObject fieldJsonObject = histDiff.getJSONObject("field"); // NO I18N

            boolean prevValue = histDiff.has("previous_value") && !histDiff.isNull("previous_value");
            boolean currValue = histDiff.has("current_value") && !histDiff.isNull("current_value");
            boolean associateOperation = !prevValue && currValue;
            boolean dissociateOperation = prevValue && !currValue;

            if(associateOperation) {
                fieldJsonObject.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("admp.permissions.added"));
            }
            if(dissociateOperation) {
                fieldJsonObject.put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("admp.permissions.removed"));
                String prevValueStr = histDiff.getString("previous_value");
                histDiff.put("previous_value", (String)null);
                histDiff.put("current_value", prevValueStr);
            }
        }
        return histDiff;
    }

    /**
     * Returns true only when histDiff has a non-null field object whose name equals fieldName
     * exactly.
     */
    private boolean isHistoryDiffBelongsToGivenField(JSONObject histDiff, String fieldName) {
        boolean isHistDiffForGivenField = false;
        if(histDiff.has("field") && !histDiff.isNull("field")) { // NO I18N
            JSONObject fieldJsonObject = histDiff.getJSONObject("field"); // NO I18N
            if(fieldJsonObject.has("name") && !fieldJsonObject.isNull("name") && fieldJsonObject.getString("name").equals(fieldName)) { // NO I18N
                isHistDiffForGivenField = true;
            }
        }
        return isHistDiffForGivenField;
    }

}
