/*
 * Adjusts site entities in two directions: incoming blank descriptions are stored as an empty
 * string, and outgoing JSON loses role_associations and timezone on asset builds. When sites are
 * listed under a support_group parent, a site whose referred site differs from itself gains a
 * parent object naming that referred site.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class SiteEntityTransformer extends EntityTransformer {

    public SiteEntityTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public Object getValueToStore(Field field, Object jsonValue) throws Exception
    {
        if("description".equals(field.getName())) {
            // Null, JSON null and whitespace-only text such as "  " are all stored as "".
            if(jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")) {
                return "";
            }
        }
        // Every other field, and any non-blank description, uses the base conversion.
        return super.getValueToStore(field, jsonValue);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            entityJSON.remove("role_associations");
            entityJSON.remove("timezone");
        }

        if(navInfo != null && navInfo.getParentEntity().getName().equals("support_group")){
            Long siteID = entityJSON.getId();
            Long referredSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(entityJSON.getId(),4);
            // Objects.equals also treats two null ids as equal, so a site that refers to itself
            // gets no parent entry.
            if(!Objects.equals(siteID,referredSiteID)){
                JSONObject jsonObject = new JSONObject();
                // With no referred site, parent becomes id "-1" and the localized default-setting
                // label instead of a site name.
                jsonObject.put("id",referredSiteID==null?"-1":referredSiteID);
                jsonObject.put("name",referredSiteID==null?SDResourceBundle.getI18nMsg("sdp.common.defaultsetting"):ServiceDeskUtil.getInstance().getSiteName(referredSiteID));
                entityJSON.put("parent",jsonObject);
            }
        }
    }
}
