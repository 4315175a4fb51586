/*
 * Rewrites media records into response form with a readable size and a download URL. The
 * navigation context is built when an allowed-values-for-fields call arrives without one. For
 * updates and allowed-values calls, an image in a cache-configured field gets a cache URL and
 * processing stops. Updates also receive an image token. Otherwise the URL is built from the
 * parent entity, the field chosen by getFieldName and the media id under "/api/v3", and the parent
 * id is kept in the path only for updates.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class MediaTransformer extends EntityTransformer {
    public MediaTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A size of 0 or a missing size leaves the field as it is. A nonzero byte count is
        // replaced with the JSON form from AttachmentUtil.
        Long size = entityJSON.optLong("size");
        if (size != 0) {
            JSONObject sizeJSON = AttachmentUtil.getInstance().getAttachmentSizeJSON(size);
            entityJSON.put("size", sizeJSON);
        }
        // The code below dereferences navigationInfo, so this fallback builds it from the request
        // entity and its relationship field to this media entity.
        if (navigationInfo == null && "allowed_values_for_fields".equals(apiRequest.convenienceOperationName) ) {
            Field relField = EntityFields.getRelationshipField(apiRequest.entity, entity);
            navigationInfo = new NavigationInfo(apiRequest.entity,null,relField,null);
        }

        if (apiRequest.operation == EntityOperation.UPDATE || "allowed_values".equals(apiRequest.convenienceOperationName) || "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)) {
            Field imageField = null;
            // The field lookup runs only when the request's parent entity name has a cache
            // configuration entry. Otherwise imageField stays null and the cache branch is
            // skipped.
            if(MediaCacheConfig.MODULE_VS_CONFIG.containsKey(apiRequest.navigationInfo.getParentEntity().getName())){
                imageField = InlineImageUtil.getInstance().getFieldFromImageId(entityJSON.getId(), navigationInfo.getParentEntity(), navigationInfo.getParentId());
            }

            if(imageField != null  && InlineImageUtil.getCacheControlConfig(imageField.getEntity().getName(), imageField.getName()) !=null){
                String url = InlineImageUtil.getInstance().getCacheContentURL(navigationInfo.getParentEntity().getPath(), navigationInfo.getParentId(), entityJSON.getId());
                entityJSON.put("content-url", url);
                // Returning here leaves the cache URL as content-url and skips the image token and
                // the API path.
                return;
            }
            if(apiRequest.operation == EntityOperation.UPDATE) {
               entityJSON.put("image_token",InlineImageUtil.getInstance().getImageToken(navigationInfo.getParentEntity().getName(),navigationInfo.getParentId(),apiRequest.userId));
            }
        }
        String fieldName = getFieldName(navigationInfo,entityJSON);
        // Non-update operations pass a null parent id, so their path is built without one.
        navigationInfo =  new NavigationInfo(navigationInfo.getParentEntity(),apiRequest.operation == EntityOperation.UPDATE ? navigationInfo.getParentId() : null, navigationInfo.getParentEntity().getFieldByName(fieldName),navigationInfo.getGrandParentInfo());
        String path = SDPAPIUtil.constructPath(navigationInfo,entity,null,entityJSON.getId().toString(), "", false);
        String downloadUrl = "/api/v3" + path;
        entityJSON.put("content-url", downloadUrl);
    }

    protected String getFieldName(NavigationInfo navigationInfo, EntityBeanObject entityJSON) throws Exception {
        // A "videos" reference field maps to "images" when the media type contains "image", for
        // example "image/png", and to "videos" otherwise. Every other reference field maps to
        // "images".
        return navigationInfo.getRefField().getName().equals("videos") ? entityJSON.getString("type").contains("image")? "images"  : "videos" : "images" ;
    }
}
