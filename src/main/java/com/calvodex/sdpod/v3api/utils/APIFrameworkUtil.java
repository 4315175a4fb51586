/*
 * Static helpers used by handlers and servlets; several simply delegate to SDPAPIUtil. The
 * NavigationInfo chain links a request to its parents through getGrandParentInfo, and three
 * helpers walk it: one collects parent ids, one checks ids against the parent, and one rebuilds
 * the API path recursively. The class holds no state and cannot be instantiated.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Helpers of the API framework shared by handlers and servlets: field paths, the ids along a
 * request's parents, value comparison, responses.
 */
public class APIFrameworkUtil
{
	private APIFrameworkUtil()
	{
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second)
	{
		return SDPAPIUtil.mergeCriteria(first, second);
	}

	public static NavigationInfo getNavigationInfo(String url)
	{
		return SDPAPIUtil.getNavigationInfo(url);
	}

	public static EntityBeanObject getRefEntityPartialData(Entity entity, long id) throws Exception
	{
		return SDPAPIUtil.getRefEntityPartialData(entity, id);
	}

	/**
	 * The field a dotted path names ("site.region.name": region of the site entity, then name of the
	 * region entity); null when a step is not a field.
	 */
	public static Field getFieldForXPath(Entity entity, String path)
	{
		if (entity == null || path == null)
		{
			return null;
		}
		Entity current = entity;
		Field field = null;
		// Java's split drops trailing empty strings, so "site." resolves as "site" alone.
		for (String step : path.split("\\."))
		{
			// A step after a field that refers to no entity leaves current null, so "name.x"
			// yields null rather than a field.
			if (current == null)
			{
				return null;
			}
			field = current.getFieldByName(step);
			if (field == null)
			{
				return null;
			}
			current = field.getRefEntity();
		}
		return field;
	}

	/**
	 * The ids of the request's parents by entity name, nearest first.
	 */
	public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo)
	{
		Map<String, Long> ids = new LinkedHashMap<>();
		// The walk starts at the request's own level and climbs one parent per step, so in the
		// LinkedHashMap the nearest parent comes first. If one entity name occurs twice, the
		// farther id replaces the value but keeps the first position.
		for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo())
		{
			if (nav.getParentEntity() != null)
			{
				ids.put(nav.getParentEntity().getName(), nav.getParentId());
			}
		}
		return ids;
	}

	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList)
	{
		AuthInfo info = new AuthInfo(operation, operationName, null, navigationInfo);
		info.isGetList = isGetList;
		return info;
	}

	/**
	 * Whether two values of the field differ (references by id, dates by value, text as text).
	 */
	public static boolean valueDiffers(Object oldValue, Object newValue, Field field)
	{
		// Each value is wrapped under the same key "v", so EntityBeanUtil.getDiff compares just
		// this pair. A null becomes JSONObject.NULL, so null against a value still yields a
		// difference.
		JSONObject o = new JSONObject().put("v", oldValue == null ? JSONObject.NULL : oldValue);
		JSONObject n = new JSONObject().put("v", newValue == null ? JSONObject.NULL : newValue);
		return !EntityBeanUtil.getDiff(o, n).isEmpty();
	}

	public static Field getInactiveField(Entity entity)
	{
		return SDPAPIUtil.getInactiveField(entity);
	}

	public static Boolean getInactiveValueForField(String fieldName)
	{
		return SDPAPIUtil.getInactiveValueForField(fieldName);
	}

	/**
	 * A JSON number as Long when whole, else Double; other values as they are.
	 */
	public static Object convertDataType(Object value)
	{
		// Long and Double are returned unchanged. Integer 5 becomes 5L, Float 2.5f becomes 2.5,
		// and BigDecimal 3.0 becomes 3L; NaN fails the rint test and stays a double.
		if (value instanceof Number && !(value instanceof Long) && !(value instanceof Double))
		{
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) ((Number) value).longValue() : (Object) d;
		}
		return value;
	}

	/**
	 * The field part of a history key "entity.field" (the key itself when it has no entity).
	 */
	public static String getFieldNameForHistory(String historyField)
	{
		// The last dot splits the key, so for "a.b.c" the field is "c" and the entity is named
		// "a.b".
		int dot = historyField.lastIndexOf('.');
		return dot < 0 ? historyField : historyField.substring(dot + 1);
	}

	/**
	 * The entity part of a history key "entity.field", or null.
	 */
	public static Entity getRefEntityInHistory(String historyField)
	{
		int dot = historyField.lastIndexOf('.');
		return dot < 0 ? null : Entity.getByName(historyField.substring(0, dot));
	}

	/**
	 * The entity name of a path token: the given entity's, else the entity of the token.
	 */
	public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String token)
	{
		if (entity != null)
		{
			return entity.getName();
		}
		Entity e = Entity.getByPath(token);
		return e != null ? e.getName() : token;
	}

	/**
	 * Refuses (4007) ids that are not records of the entity under the parent the path names.
	 */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception
	{
		// Ids are only checked when the path names a parent record and the field that links child
		// to parent. An empty id array passes unchecked.
		if (navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getRefField() == null)
		{
			return;
		}
		List<Long> children = SDPAPIUtil.getChildIDsForParent(navigationInfo.getParentId(), navigationInfo.getParentEntity(), navigationInfo.getRefField());
		// The first id that is not among the parent's children stops the check with 4007.
		for (Long id : ids)
		{
			if (!children.contains(id))
			{
				throw new SDPAPIException(4007);
			}
		}
	}

	/**
	 * The id of the record a reference field's value names (by id or name); refused with 4001 when
	 * there is none.
	 */
	public static Long checkAllowedValueAndGetId(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject value, Long currentValueInDB) throws Exception
	{
		Entity ref = referringField.getRefEntity();
		return DefaultEntityHandler.getReferenceHandler(ref).checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, value, currentValueInDB);
	}

	public static JSONObject getDateTimeObject(Object value)
	{
		Object v = FieldType.DATETIME.getValueToDisplay(value, null);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public static JSONObject getJSONObjectFromFile(File file) throws IOException
	{
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	public static String encodeHTML(String value)
	{
		if (value == null)
		{
			return null;
		}
		// "&" is replaced first; otherwise the ampersands of the entities added afterwards would
		// be encoded a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) throws IOException
	{
		response.setStatus(status);
		response.setContentType(contentType);
		// The encoding is set before getWriter, because the servlet API fixes the writer's charset
		// when the writer is obtained.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(body);
		out.flush();
	}

	/** The API path of a record under its parents: /api/v3/<parent plural>/<id>/.../<plural>/<id>. */
	public static String getPath(NavigationInfo navigationInfo, Entity entity, Long id)
	{
		// The parent's path is built recursively up to the topmost parent. With plural names
		// assets and attachments, parent asset 5 and id 9 give /api/v3/assets/5/attachments/9; a
		// null id ends the path at the plural name.
		String parent = navigationInfo == null || navigationInfo.getParentEntity() == null ? "/api/v3"
			: getPath(navigationInfo.getGrandParentInfo(), navigationInfo.getParentEntity(), navigationInfo.getParentId());
		return parent + "/" + entity.getPluralName() + (id != null ? "/" + id : "");
	}
}
