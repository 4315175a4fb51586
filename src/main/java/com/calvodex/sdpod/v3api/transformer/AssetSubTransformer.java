/*
 * Gives asset sub-bean records a "name" key after the default transformation when the bean reports
 * no name and fetchName(null) does not return a valid string; then the name is set to an empty
 * string.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class AssetSubTransformer extends DefaultEntityTransformer {

	public AssetSubTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		if (entityJSON instanceof AssetSubBean){
			AssetSubBean assetSubBeanObject = (AssetSubBean) entityJSON;
			if (!assetSubBeanObject.hasName()) {
				String name = assetSubBeanObject.fetchName(null);
				if (!CommonUtil.isValidString(name)) {
					assetSubBeanObject.put("name", "");
				}
			}
		}
		
	}

}
