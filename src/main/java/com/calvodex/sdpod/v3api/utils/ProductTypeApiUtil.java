/*
 * Carries two product type operations through a shared singleton. getDependenciesCount checks that
 * the type exists as a module, then gets the counts from ProductTypeMetricsDOUtil. activate works
 * through each requested id on its own. It sets the ComponentType row active, sets the
 * EntityDefinition row of the same id active, and clears the module metadata cache. Each outcome
 * is added to apiRequest.er, so the caller must have set er. getIncludedInputFieldsCriteria turns
 * the field ids in the request data into an IN criteria on ColumnAliases.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The convenience operations shared by the product type handlers (asset, consumable, all):
 * get_dependencies_count and activate (bring a trashed type back).
 */
public class ProductTypeApiUtil
{
	private static final ProductTypeApiUtil INSTANCE = new ProductTypeApiUtil();

	public static ProductTypeApiUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * dependencies_count of the product type of the request: its assets, products and the types
	 * below it.
	 */
	public APIResult getDependenciesCount(APIRequest apiRequest) throws Exception
	{
		// Both a missing id and an id without module details are rejected with 4007, before
		// anything is counted.
		if (apiRequest.entityId == null || CustomModuleUtil.getModuleDetails(apiRequest.entityId) == null)
		{
			throw new SDPAPIException(4007);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dependencies_count");
		// The data is the JSON object built by getDependenciesCountObject, with resource_count,
		// product_count and child_count.
		er.setData(ProductTypeMetricsDOUtil.getInstance().getDependenciesCountObject(apiRequest.entityId));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/**
	 * Takes the trashed product types of the request (its id, or its ids) out of the trash; a type
	 * that is not in the trash is refused (4001). The outcome of each goes to apiRequest.er.
	 */
	public void activate(APIRequest apiRequest) throws Exception
	{
		// An id in the request path takes priority; otherwise the bulk ids of the input data are
		// used. Neither one gives null.
		Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData != null ? apiRequest.inputData.getEntityIDs() : null;
		// No ids at all, whether null or an empty array, rejects the whole request with 4012 for
		// "id" before any row is changed.
		if (ids == null || ids.length == 0)
		{
			throw new SDPAPIException(4012, "id");
		}
		for (Long id : ids)
		{
			EntityMessages em = new EntityMessages(id);
			// Boolean.TRUE.equals treats a null (no ComponentType row) the same as false, so an
			// unknown id fails with 4001 just like an active one.
			if (!Boolean.TRUE.equals(CoreDB.value("SELECT INACTIVE FROM ComponentType WHERE COMPONENTTYPEID = ?", id)))
			{
				em.addFailure(new SDPAPIException(4001, "id"));
			}
			else
			{
				// The product type id is also used as the ENTITY_ID of its EntityDefinition, so
				// the same id updates both tables. If only one table were updated, the type and
				// its module would disagree about whether it is active.
				UpdateQuery type = new UpdateQueryImpl("ComponentType");
				type.setUpdateColumn("INACTIVE", Boolean.FALSE);
				type.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), id, QueryConstants.EQUAL));
				DataAccess.update(type);
				UpdateQuery module = new UpdateQueryImpl("EntityDefinition");
				module.setUpdateColumn("IS_ACTIVE", Boolean.TRUE);
				module.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, QueryConstants.EQUAL));
				DataAccess.update(module);
				// The cache is cleared after every activated id, so later lookups through
				// CustomModuleUtil in the same loop see the type as active again.
				CustomModuleUtil.invalidateEntityMetaCache();
				em.addLocalizedSuccessMessage("sdp.api.activate.success");
			}
			// Each id gets its own EntityMessages, both on failure and on success. A refused id
			// does not stop the ids after it.
			apiRequest.er.addMessages(em);
		}
	}

	/**
	 * For the allowed values of a product type's fields: the fields the request already gives the
	 * type ("fields" of its data, by id) stay offered. Null when it gives none.
	 */
	public Criteria getIncludedInputFieldsCriteria(Criteria baseCriteria, Entity referEntity, Long id, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
	{
		// The result depends only on the "fields" array of referEntityData; the other arguments do
		// not change it. For example, [{"id":3},{"name":"x"},{"id":7}] gives COLUMNALIASESID IN
		// (3, 7). Entries without an id are skipped.
		JSONArray fields = referEntityData instanceof JSONObject ? ((JSONObject) referEntityData).optJSONArray("fields") : null;
		List<Long> ids = new ArrayList<>();
		for (int i = 0; fields != null && i < fields.length(); i++)
		{
			JSONObject field = fields.optJSONObject(i);
			if (field != null && field.has("id"))
			{
				ids.add(field.getLong("id"));
			}
		}
		// Null means no extra criteria when no field id was found, which includes data that is not
		// a JSON object.
		return ids.isEmpty() ? null : new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.IN);
	}
}
