/*
 * Adjusts CI records after the default transformation. Unless the request comes from data sync, a
 * numeric linked instance id is expanded into partial data from the linked module, and requester
 * users outside system API calls lose restricted keys. Requests whose path starts with "cis" are
 * then cut down to a legacy shape in which "module" becomes "ci_type". Expansion runs before
 * conversion, so the product id that the conversion reads from linked_instance is present.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class  CITransformer extends DefaultEntityTransformer {

	public CITransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();

		if (!DataSyncUtil.getInstance().isReqFromDataSync(req)) {
			updateLinkedInstanceData(entityJSON);
			// The requester filter casts to Ci, so this path expects the bean to be a Ci instance.
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
				CMDBApiUtil.getInstance().removeRestrictedKeysForRequester((Ci) entityJSON);
			}
		}
		if(("cis").equals(req.firstTokenInPath)){
			convertNewToOldFormat(entityJSON);
		}
	}

	private void updateLinkedInstanceData (EntityBeanObject entityBeanObject) throws Exception {
		// optLong gives 0 for a missing or non-numeric value, so only a nonzero id is expanded,
		// and a value that is already an object is left alone.
		if(entityBeanObject.has("linked_instance") && entityBeanObject.optLong("linked_instance") != 0) {

			Long instanceId = entityBeanObject.optLong("linked_instance");
			Long entityId;
			// The linked module comes from the record's own linked_entity object when present.
			// Otherwise it is looked up by this CI's id and its module id.
			if(entityBeanObject.optJSONObject("linked_entity") != null) {
				entityId = entityBeanObject.optJSONObject("linked_entity").optLong("id");
			}
			else {
				JSONObject linkedInstanceData = DataSyncUtil.getInstance().getLinkedInstanceData(entityBeanObject.getId(),((DynamicEntity) (Object) entity).getModuleId());
				entityId = linkedInstanceData.optLong("linked_entity");
			}
			SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);
			JSONObject entityInstanceJSON = getRefEntityPartialData(Entity.getByName(moduleDetail.getName()),instanceId);

			// When no partial data comes back, linked_instance keeps its bare id and no view flag
			// is added.
			if(entityInstanceJSON == null) {
				return;
			}

			Boolean canViewLinkedInstance = CMDBApiUtil.getInstance().canViewAssociatedInstance(entityInstanceJSON, entityId);
			entityInstanceJSON.put("can_view_associated_instance", canViewLinkedInstance);
			entityBeanObject.put("linked_instance", entityInstanceJSON);
		}
	}

	private void convertNewToOldFormat(EntityBeanObject entityJson){

		// toMap returns a separate map, so keys can be removed from the JSON while its key set is
		// iterated.
		for (String key : entityJson.toMap().keySet() ){
			// Only site, name, id, description, module and linked_instance survive; every other
			// key is removed.
			if (!"site".equals(key) && !"name".equals(key) && !"id".equals(key) && !"description".equals(key) && !"module".equals(key) && !"linked_instance".equals(key) ) {
				entityJson.remove(key);
			} else{
				// ci_type copies the module's id and uses display_name for both name and
				// internal_name. mapped_to_product is null unless the linked instance carries a
				// product with an id. For example, a product id of 7 gives {"id":7}, and then
				// linked_instance itself is removed.
				if ("module".equals(key)){
					JSONObject module = entityJson.getJSONObject("module");
					JSONObject citype = new JSONObject();
					citype.put("id",module.get("id"));
					citype.put("name",module.get("display_name"));
					citype.put("internal_name",module.get("display_name"));
					citype.put("mapped_to_product",JSONObject.NULL);


					entityJson.remove(key);
					if (entityJson.has("linked_instance") && !entityJson.isNull("linked_instance")){
						JSONObject linkedInstance = new JSONObject();
						linkedInstance = entityJson.optJSONObject("linked_instance");
						if (linkedInstance != null && linkedInstance.has("product") && !linkedInstance.isNull("product")&& linkedInstance.getJSONObject("product").has("id")){
							citype.put("mapped_to_product",new JSONObject().put("id", linkedInstance.getJSONObject("product").getLong("id")));
							entityJson.remove("linked_instance");
						}
					}
					entityJson.put("ci_type", citype);
				}
			}
		}
	}
}
