/*
 * Validates and pre-processes configuration-item beans whose linked entity and linked instance
 * together must name a real record, and derives the item's site from that record. validate runs
 * first on each request: it refuses the "cmdb" entity, checks the link pair through
 * validateLinkedInstance when needed, and then hands off to the parent. validateLinkedInstance
 * uses getRefField to map the linked module onto one of this entity's reference fields.
 * validateAndPreProcess rewrites an asset link, fills the site on create through fillSiteDetails
 * and getSiteId, and enforces a site for site-restricted users before calling the parent. In both
 * lookups the module name picks the case, and any other "asset"-category module falls through to
 * the default branch.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

public class CIValidator extends DynamicEntityValidator {

    public CIValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Requests addressed to the entity named "cmdb" are refused with error 4007 before any
        // field is inspected.
        if ("cmdb".equals(apiRequest.entity.getName())) {
            throw new SDPAPIException(4007);
        }

        Ci bean = (Ci) currentBean;
        // On update the link check runs only when the diff touches either link field. With no diff
        // it runs only when both link objects are present, so a create with only one side set
        // skips it here.
        if ((diff != null && (diff.containsKey("linked_entity") || diff.containsKey("linked_instance"))) || diff == null && bean.getLinkedEntity() != null && bean.getLinkedInstance() != null) {
            validateLinkedInstance(diff, currentBean, apiRequest);
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Ci ciBean = (Ci) newBean;

        // The site is cleared before the site-access check further down. A -1 site from a
        // site-restricted user therefore fails with 4001 on "site" unless fillSiteDetails supplies
        // one.
        if(ciBean.getSite() != null && ciBean.getSite().has("id") && ciBean.getSite().optLong("id") == -1) {  // If site ID is -1 then site should be -none-.
            ciBean.setSiteID(null);
        }

        Long linkedEntityId = null;
        if (ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id")) {
            linkedEntityId = ciBean.getLinkedEntity().optLong("id");
            Long assetEntityId = CustomModuleUtil.getEntityID("asset_asset");
            // When the link points at the generic asset entity, linked_entity is replaced with a
            // "module" object whose id AssetDOUtil.getEntityID returns for the linked asset. Later
            // steps then work with that module, and a null lookup is rejected as a bad
            // linked_instance.
            if (linkedEntityId.equals(assetEntityId)) {
                Long assetID = ciBean.getLinkedInstance().optLong("id");
                Long productTypeID = AssetDOUtil.getInstance().getEntityID(assetID);
                if (productTypeID == null) {
                    throw new SDPAPIException(4001, "linked_instance");
                }
                EntityBeanObject tempBean = EntityBeanUtil.getTempObject(Entity.getByName("module"), productTypeID);
                ciBean.put("linked_entity", tempBean);
            }
        }

        // Runs only on create with both links set. A site found from the linked record overwrites
        // any site given in the input.
        if (oldBean == null && newBean != null && !newBean.isNull("linked_instance") && !newBean.isNull("linked_entity")) {
            fillSiteDetails(newBean);
        }

        // Users holding "Restrict site access" but not "Resources not in any site" must end with a
        // site. The check follows the fill step, so a derived site satisfies it.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            if (ciBean.getSiteID() == null) {
                throw new SDPAPIException(4001, "site");
            }
        }

        // The parent runs last, so it sees the rewritten linked_entity and the derived site.
        super.validateAndPreProcess(oldBean, newBean);
    }

    private void validateLinkedInstance(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        Ci ciBean = (Ci) currentBean;

        Long instanceId = null;
        Long entityId = null;

        // A missing object, a missing id key and an id of 0 all count as absent.
        if (ciBean.getLinkedInstance() != null && ciBean.getLinkedInstance().has("id") && ciBean.getLinkedInstance().optLong("id") != 0) {
            instanceId = ciBean.getLinkedInstance().optLong("id");
        }
        if (ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id") && ciBean.getLinkedEntity().optLong("id") != 0) {
            entityId = ciBean.getLinkedEntity().optLong("id");
        }

        // If both ids are absent there is nothing to check. If only one is set, error 4012 names
        // the missing field; for example, linked_entity {id:5} with linked_instance {} fails on
        // "linked_instance".
        if (instanceId == null && entityId == null) {
            return;
        } else if (instanceId == null) {
            throw new SDPAPIException(4012, "linked_instance");
        } else if (entityId == null) {
            throw new SDPAPIException(4012, "linked_entity");
        }

        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);
        Field refField = getRefField(moduleDetail);
        // The instance is wrapped as a bean of the linked module's entity and checked against the
        // allowed values of the matching reference field. A null id means the record is not an
        // allowed value.
        EntityBeanObject linkedInstance = EntityBeanObject.getNewBeanObject(Entity.getByName(moduleDetail.getName()), ciBean.getLinkedInstance());
        Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, refField, null, linkedInstance, null);
        if (id == null) {
            throw new SDPAPIException(4001, "linked_instance");
        }
    }

    private void fillSiteDetails(EntityBeanObject newBean) throws Exception {
        Ci ciBean = (Ci) newBean;
        Long linkedEntityId = ciBean.getLinkedEntity().optLong("id");
        Long linkedInstanceId = ciBean.getLinkedInstance().getLong("id");
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(linkedEntityId);
        Long siteId = getSiteId(moduleDetail, linkedInstanceId);
        // When no site is found, the bean keeps whatever site the input carried.
        if (siteId != null) {
            newBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", siteId));
        }
    }

    @Override
    protected boolean doLayoutFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // The flag counts as false when the transient value is absent. When it is true, layout
        // validation is skipped and reported as passed.
        Boolean canSkipLayoutValidation = apiRequest.getTransientValue("skip_layout_validation") != null ? (boolean) apiRequest.getTransientValue("skip_layout_validation") : false;
        if (canSkipLayoutValidation) {
            return true;
        }
        return super.doLayoutFieldValidation(diff, apiRequest, currentBean);
    }

    /**
     * Maps the linked module's name onto the reference field of this entity that holds such
     * records. Any other module in the "asset" category uses "assets", and every other module is
     * rejected as an invalid linked_entity.
     */
    protected Field getRefField(SDModuleDetail moduleDetail) throws Exception {
        Field refField = null;
        switch (moduleDetail.getName()) {
            case "asset_sub_switch_port":
                refField = EntityFields.getFieldByName(entity, "switch");
                break;
            case "user":
                refField = EntityFields.getFieldByName(entity, "user");
                break;
            case "support_group":
                refField = EntityFields.getFieldByName(entity, "groups");
                break;
            case "department":
                refField = EntityFields.getFieldByName(entity, "department");
                break;
            case "service_category":
                refField = EntityFields.getFieldByName(entity, "service_category");
                break;
            case "software_installation":
                refField = EntityFields.getFieldByName(entity, "software_installations");
                break;
            default:
                if ("asset".equals(moduleDetail.getCategoryName())) {
                    refField = EntityFields.getFieldByName(entity, "assets");
                } else {
                    throw new SDPAPIException(4001, "linked_entity");
                }
        }
        return refField;
    }

    /**
     * Returns null for switch ports and service categories. User sites come via the user's
     * department, and a user with no department gets null. Software installations resolve through
     * their workstation, and other asset-category records read their own site. Any other module is
     * rejected with 4001 on linked_instance.
     */
    protected Long getSiteId(SDModuleDetail moduleDetail, Long linkedInstanceId) throws Exception {
        Long siteId = null;

        switch (moduleDetail.getName()) {
            case "asset_sub_switch_port":  // No break
            case "service_category":
                break;
            case "user":
                Long departmentId = UserAPIUtil.getInstance().getDeptIDForUser(linkedInstanceId);
                if (departmentId != null) {
                    siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(departmentId);
                }
                break;
            case "support_group":
                // The bridge class is loaded by name, and a new instance is created on each call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                siteId = sdpBridge.getSiteIDForQueueID(linkedInstanceId);
                break;
            case "department":
                siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(linkedInstanceId);
                break;
            case "software_installation":
                Long workStationId = CMDBApiUtil.getInstance().getWorkstationIdForInstallation(linkedInstanceId);
                if (workStationId != null) {
                    siteId = AssetDOUtil.getInstance().getSiteId(workStationId);
                }
                break;
            default:
                if ("asset".equals(moduleDetail.getCategoryName())) {
                    siteId = AssetDOUtil.getInstance().getSiteId(linkedInstanceId);
                } else {
                    throw new SDPAPIException(4001, "linked_instance");
                }
        }
        return siteId;
    }
}
