/*
 * Serves the earlier asset paths on top of the current asset entities. Each instance is bound to
 * the entity of one path. Incoming records are grouped by the entity that takes them, with refused
 * ones collected as EntityMessages. Each record is then renamed to current field and
 * additional-field names before it is stored, and renamed back before it is returned.
 * Additional-field names are read from ColumnAliases through the entity mapping tables on every
 * call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The earlier asset API (the asset and workstation paths) over the current asset entities: the
 * entity each record belongs to, and its field and additional-field (UDF) names both ways.
 */
public class AssetBCUtil
{
	/**
	 * The path's own entity, used whenever a record names no other entity.
	 */
	private final String entityName;

	/** For the earlier path served by the entity (asset_asset or asset_computer). */
	public AssetBCUtil(String entityName)
	{
		this.entityName = entityName;
	}

	public String getEntityName()
	{
		return entityName;
	}

	/**
	 * The entity of a record: that of its product type (given as module), else that of the asset
	 * of its id, else the path's own.
	 */
	public String getEntityName(JSONObject record)
	{
		JSONObject module = record.optJSONObject("module");
		// An unknown module id yields null, so the lookup then falls back to the record's id.
		String name = module != null && module.has("id") ? AssetModuleEntityUtil.getInstance().getApiName(module.getLong("id")) : null;
		if (name == null && record.has("id"))
		{
			name = getEntityNameFromResourceId(record.optLong("id"));
		}
		return name != null ? name : entityName;
	}

	/** The entity (product type) of the asset, or null for an unknown asset. */
	public String getEntityNameFromResourceId(Long resourceId)
	{
		Long moduleId = AssetDOUtil.getInstance().getEntityID(resourceId);
		return moduleId != null ? AssetModuleEntityUtil.getInstance().getApiName(moduleId) : null;
	}

	/**
	 * The records of an add grouped by the entity they go to: their product type (by id or name),
	 * else that of their product, else the path's own. A record of an unknown product type or
	 * product is refused (4001) into invalidInputs.
	 */
	public HashMap<String, JSONArray> getEntityForAdd(JSONArray records, ArrayList<EntityMessages> invalidInputs)
	{
		HashMap<String, JSONArray> byEntity = new LinkedHashMap<>();
		for (int i = 0; i < records.length(); i++)
		{
			JSONObject record = records.optJSONObject(i);
			// The path's entity applies when a record names neither a product type nor a product.
			String target = entityName;
			try
			{
				if (record == null)
				{
					// A slot that is not a JSON object is refused with 4012.
					throw new SDPAPIException(4012, "asset");
				}
				JSONObject productType = record.optJSONObject("product_type");
				JSONObject product = record.optJSONObject("product");
				if (productType != null)
				{
					// An id takes precedence over a name; a name of no known type gives a null id
					// and is refused below.
					Long id = productType.has("id") ? Long.valueOf(productType.getLong("id")) : AssetModuleEntityUtil.getInstance().getID(productType.optString("name"));
					target = id != null ? AssetModuleEntityUtil.getInstance().getApiName(id) : null;
					if (target == null)
					{
						throw new SDPAPIException(4001, "product_type");
					}
				}
				else if (product != null)
				{
					// A product is resolved to its component type, and that type picks the entity;
					// an unknown product gives a null type and is refused below.
					Long typeId = product.has("id") ? CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", product.getLong("id"))
						: CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTNAME = ?", product.optString("name"));
					target = typeId != null ? AssetModuleEntityUtil.getInstance().getApiName(typeId) : null;
					if (target == null)
					{
						throw new SDPAPIException(4001, "product");
					}
				}
				// The LinkedHashMap keeps entities in the order they first appear, and records
				// keep their input order within each group.
				byEntity.computeIfAbsent(target, k -> new JSONArray()).put(record);
			}
			catch (SDPAPIException e)
			{
				EntityMessages em = new EntityMessages();
				em.addFailure(e);
				invalidInputs.add(em);
			}
		}
		return byEntity;
	}

	/**
	 * The records of an update grouped by the entity of the asset each names by id; a record of
	 * no known asset is refused (4007) into invalidInputs.
	 */
	public HashMap<String, JSONArray> updateAssetProduct(JSONArray records, ArrayList<EntityMessages> invalidInputs)
	{
		HashMap<String, JSONArray> byEntity = new LinkedHashMap<>();
		for (int i = 0; i < records.length(); i++)
		{
			JSONObject record = records.optJSONObject(i);
			// A record without an id is refused with a null id in its message.
			Long id = record != null && record.has("id") ? record.optLong("id") : null;
			String target = id != null ? getEntityNameFromResourceId(id) : null;
			if (target == null)
			{
				EntityMessages em = new EntityMessages(id);
				em.addFailure(new SDPAPIException(4007));
				invalidInputs.add(em);
				continue;
			}
			byEntity.computeIfAbsent(target, k -> new JSONArray()).put(record);
		}
		return byEntity;
	}

	/** An earlier record as the entity takes it: current field and additional-field names. */
	public void preProcessAssetData(JSONObject record, String targetEntity)
	{
		// Top-level names are renamed first. The additional fields then use the names of the
		// target entity together with those of asset_asset.
		rename(record, BCAssetConstant.OLD_VS_NEW_FIELD_MAPPING);
		JSONObject udfs = record.optJSONObject("udf_fields");
		if (udfs != null)
		{
			record.put("udf_fields", renamed(udfs, getUDFNames(targetEntity, true)));
		}
	}

	/** A record of the entity as the earlier API showed it. */
	public void postProcessAssetData(JSONObject record, String sourceEntity)
	{
		// The mapping is inverted; if two earlier names share a current one, the later entry wins.
		Map<String, String> newToOld = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : BCAssetConstant.OLD_VS_NEW_FIELD_MAPPING.entrySet())
		{
			newToOld.put(e.getValue(), e.getKey());
		}
		rename(record, newToOld);
		JSONObject udfs = record.optJSONObject("udf_fields");
		if (udfs != null)
		{
			record.put("udf_fields", renamed(udfs, getUDFNames(sourceEntity, false)));
		}
	}

	private static void rename(JSONObject record, Map<String, String> names)
	{
		for (Map.Entry<String, String> e : names.entrySet())
		{
			if (record.has(e.getKey()))
			{
				// An existing value under the new name is overwritten.
				record.put(e.getValue(), record.remove(e.getKey()));
			}
		}
	}

	private static JSONObject renamed(JSONObject values, Map<String, String> names)
	{
		JSONObject out = new JSONObject();
		for (String key : values.keySet())
		{
			// A key with no mapping keeps its name.
			out.put(names.getOrDefault(key, key), values.get(key));
		}
		return out;
	}

	/** The entity's additional fields (and those of all assets), earlier name to current (or the other way). */
	private Map<String, String> getUDFNames(String entity, boolean oldToNew)
	{
		Map<String, String> names = new HashMap<>();
		for (JSONObject udf : getUDFs(entity, true))
		{
			// Rows come in COLUMNALIASESID order, so when two fields share a name the later row
			// wins.
			String old = udf.getString("old_api_name"), current = udf.getString("new_api_name");
			names.put(oldToNew ? old : current, oldToNew ? current : old);
		}
		return names;
	}

	/**
	 * The additional fields of the entity (with those of all assets, asset_asset, when asked), each
	 * with the earlier API's name (the column's, in lower case) and its current API name.
	 */
	private ArrayList<JSONObject> getUDFs(String entity, boolean withAssetFields)
	{
		ArrayList<JSONObject> udfs = new ArrayList<>();
		// The second parameter is the boolean that turns on the asset_asset rows as well.
		for (Object[] row : CoreDB.rows("SELECT c.COLUMNNAME, c.API_NAME, c.ALIASNAME, c.FIELD_TYPE FROM ColumnAliases c JOIN EntityFieldMapping m ON m.FIELD_ID = c.COLUMNALIASESID JOIN EntityDefinition e ON e.ENTITY_ID = m.ENTITY_ID WHERE c.IS_UDF AND (e.API_NAME = ? OR (? AND e.API_NAME = 'asset_asset')) ORDER BY c.COLUMNALIASESID", entity, withAssetFields))
		{
			// Rows without a column name or an API name have no name on one side and are skipped.
			if (row[0] != null && row[1] != null)
			{
				udfs.add(new JSONObject().put("old_api_name", ((String) row[0]).toLowerCase()).put("new_api_name", row[1]).put("display_name", row[2]).put("type", row[3]));
			}
		}
		return udfs;
	}

	/** The additional fields of assets (asset_asset) and of computers (asset_computer), by entity. */
	public HashMap<String, ArrayList<JSONObject>> getUDFMap()
	{
		HashMap<String, ArrayList<JSONObject>> map = new HashMap<>();
		for (String entity : new String[]{"asset_asset", "asset_computer"})
		{
			// Each list holds only that entity's own fields, because asset_asset rows are not
			// added to asset_computer here.
			map.put(entity, getUDFs(entity, false));
		}
		return map;
	}

	/**
	 * The additional fields of the entity and of all assets for metainfo, under their earlier names:
	 * {udf_fields: {name: {display_name, type}}}.
	 */
	public JSONObject getUDFForMetaInfo(String entity)
	{
		JSONObject fields = new JSONObject();
		for (JSONObject udf : getUDFs(entity, true))
		{
			// Fields are keyed by their earlier name, the name the earlier API showed.
			fields.put(udf.getString("old_api_name"), new JSONObject().put("display_name", udf.opt("display_name")).put("type", udf.opt("type")));
		}
		return new JSONObject().put("udf_fields", fields);
	}

	/** A copy of list_info with the earlier field names replaced by the current ones. */
	public JSONObject modifyListInfoJson(JSONObject listInfo)
	{
		// The same object is renamed and returned.
		BCUtil.renameFields(listInfo, BCAssetConstant.OLD_VS_NEW_FIELD_MAPPING);
		return listInfo;
	}

	/**
	 * The earlier API listed attributes of the configuration item behind an asset; the entity
	 * lists its own fields only, so the names it does not know leave fields_required.
	 */
	public void handleCIAttributes(APIRequest request, ListInfo listInfo)
	{
		JSONArray required = listInfo.getListInfo().optJSONArray("fields_required");
		Entity entity = Entity.getByName(entityName);
		if (required == null || entity == null)
		{
			return;
		}
		JSONArray known = new JSONArray();
		for (int i = 0; i < required.length(); i++)
		{
			// Each name is checked under its current name but kept as the caller wrote it;
			// udf_fields is always kept, and an unknown name such as "x" is dropped.
			String name = required.optString(i);
			String current = BCAssetConstant.OLD_VS_NEW_FIELD_MAPPING.getOrDefault(name, name);
			if (entity.getFieldByName(current) != null || "udf_fields".equals(current))
			{
				known.put(name);
			}
		}
		listInfo.getListInfo().put("fields_required", known);
	}
}
