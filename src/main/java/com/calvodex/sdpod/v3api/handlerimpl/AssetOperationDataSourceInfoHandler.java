/*
 * Gives asset operation data source records a display name when they have none, both for
 * partial-data lists and for single fetches. After the parent handler returns data, an empty name
 * is built from the middleware protocol's display name, the middleware's display name and, for
 * delta sources, a localized delta label in parentheses. Both overloads repeat the same steps.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetOperationDataSourceInfoBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import org.json.JSONArray;

public class AssetOperationDataSourceInfoHandler extends AssetHistoryFieldHandler{

	
	public AssetOperationDataSourceInfoHandler(Entity entity) {
		super(entity);
	}
	
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray partialData = super.getPartialData(valArr, fieldName);
		// Only beans of this type are renamed; other items in the array pass through untouched.
		for (Object partialObject : partialData) {
		      if (partialObject instanceof AssetOperationDataSourceInfoBean) {
		    	  AssetOperationDataSourceInfoBean bean = (AssetOperationDataSourceInfoBean) partialObject;
		    	  if(CommonUtil.isInValidString(bean.fetchName(null))) {
		    		  String middlewareName = bean.fetchMiddleware(null).fetchDisplayName(null);
		    		  String protocolName = bean.fetchMiddlewareProtocol(null).fetchDisplayName(null);
		    		  Boolean isDelta = bean.fetchIsDelta(false);
		    		  // The delta part is left null for non-delta sources, so only the protocol
		    		  // and middleware names are passed to the join.
		    		  String deltaString = isDelta ? CommonUtil.getString(" ", "(", ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.operation.middleware.delta"), ")") : null;
		    		  // The name is composed with CommonUtil.getString using " " as the first
		    		  // argument, in the order protocol, middleware, delta label.
		    		  String name = CommonUtil.getString(" ", protocolName, middlewareName, deltaString);
		    		  bean.setName(name);
		    	  }
		    	  
		      }
		}
		return partialData;
	}
	
	public EntityBeanObject getPartialData(Long id) throws Exception {
		Object partialData = super.getPartialData(id);
		// Non-bean results skip the renaming and are cast as they are on return.
		if(partialData instanceof EntityBeanObject) {
			AssetOperationDataSourceInfoBean bean = (AssetOperationDataSourceInfoBean) partialData;
			if(CommonUtil.isInValidString(bean.fetchName(null))) {
	  		  String middlewareName = bean.fetchMiddleware(null).fetchDisplayName(null);
	  		  String protocolName = bean.fetchMiddlewareProtocol(null).fetchDisplayName(null);
	  		  Boolean isDelta = bean.fetchIsDelta(false);
	  		  String deltaString = isDelta ? CommonUtil.getString(" ", "(", ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.operation.middleware.delta"), ")") : null;
	  		  String name = CommonUtil.getString(" ", protocolName, middlewareName, deltaString);
	  		  bean.setName(name);
	    	  }
		}
		return (EntityBeanObject) partialData;
	}

}
