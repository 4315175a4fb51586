/*
 * Validates asset replenishment records. A site ID of -1 is treated as no site. On UPDATE, the
 * site, product and asset module may not change. A given product must belong to the given asset
 * module. On ADD, an existing record with the same site, product and asset module is rejected with
 * error 4008.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetReplenishmentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssetReplenishmentValidator extends DefaultEntityValidator {

    public AssetReplenishmentValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        AssetReplenishmentBean presentBean = (AssetReplenishmentBean) newBean;
        // Clearing a site of -1 before calling the base method means base processing sees no site
        // at all.
        if (presentBean.getSite()!=null &&
                presentBean.getSite().has("id")&&
                presentBean.getSite().optLong("id")==-1) {
            presentBean.setSite(null);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {

        AssetReplenishmentBean presentBean = (AssetReplenishmentBean) currentBean;

        boolean isValid = super.validate(diff, presentBean, req);
        // When base validation fails, its result is returned at once and none of the checks below
        // run.
        if (!isValid) return isValid;

        // On UPDATE, any change to site, product or asset_module throws 4001, so these three
        // fields stay fixed once a record exists.
        if (req.operation.equals(EntityOperation.UPDATE) && (diff.containsKey("site")|| diff.containsKey("product") ||diff.containsKey("asset_module"))) {
            throw new SDPAPIException("ae.replenishment.update.product", 4001);
        }

        // JSONObject.NULL stands for an explicit null product and is treated the same as a missing
        // one.
        if (presentBean.getProduct() != null && !presentBean.getProduct().equals(JSONObject.NULL)) {
            Long productId = presentBean.getProduct().getLong("id");
            Long prodTypeId = presentBean.getAssetModule().getLong("id");

            ComponentDOUtil componentDOUtil = ComponentDOUtil.getInstance();
            // The product's component type ID must equal the asset module ID. The error message
            // names both the product and the module's display name.
            if (prodTypeId == null || !prodTypeId.equals(componentDOUtil.getComponentTypeID(productId))) {
                throw new SDPAPIException("asset.product.invalid",
                        new String[]{componentDOUtil.getComponentName(productId), AssetModuleEntityUtil.getInstance().getDisplayName(prodTypeId)},
                        4001, "product");
            }
        }

        // Duplicate check for ADD. Product and site stay null when they are absent or explicitly
        // null.
        if (req.operation.equals(EntityOperation.ADD)) {
            Long prodTypeId = presentBean.getAssetModule().getLong("id");
            Long productId = null;
            Long siteId = null;
            if (presentBean.getProduct() != null && !presentBean.getProduct().equals(JSONObject.NULL)) {
                productId = presentBean.getProduct().getLong("id");
            }
            if (presentBean.getSite() != null && !presentBean.getSite().equals(JSONObject.NULL)) {
                siteId = presentBean.getSite().getLong("id");
                // A site ID of -1 is treated as no site here too, matching validateAndPreProcess.
                if (siteId == -1) {
                    siteId = null;
                }
            }
            // The site, product and asset module conditions are combined with AND, so only an
            // exact match on all three counts as a duplicate.
            Criteria cri = new Criteria(Column.getColumn("AssetReplenishments","SITEID"),siteId,QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments","PRODUCTID"),productId,QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments","PRODUCTTYPEID"),prodTypeId,QueryConstants.EQUAL));

            DataObject dObj = DataAccessUtil.getInstance().get("AssetReplenishments", cri);
            // Any matching row rejects the ADD with 4008, reported against the product field.
            if (dObj != null && dObj.containsTable("AssetReplenishments")) {
                throw new SDPAPIException(4008, "product");
            }
        }

        return isValid;
    }
}
