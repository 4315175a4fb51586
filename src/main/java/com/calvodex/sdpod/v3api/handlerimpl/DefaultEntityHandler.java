/*
 * Every request enters through handleAPICall, which makes the request the thread's current one,
 * checks the URL shape and dispatches to a convenience operation, a get, a list or a write; an
 * SDPAPIException becomes a failure result on the request. Reads build a query over the entity's
 * table and its metadata joins, turn rows into records field by field through the transformer,
 * then fill collection fields through sub-requests to child handlers. Writes run record by record,
 * each in its own transaction: old record, authorisation, validation and diff, listeners, rows,
 * history, workflow. Most protected methods are hooks that entity handlers override.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generic handler of an entity over its table: get, list (paging, search_fields,
 * search_criteria, filters, sorting, total count), add, update and delete, each record through the
 * entity's validator, listeners and transformer in one transaction; metainfo and allowed values; and
 * the hooks the entity handlers override.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	/**
	 * The columns of the entity's history table (operation, user, time, description), for the
	 * handlers that keep history.
	 */
	protected Map<String, String> historyColumns = new HashMap<>();
	/**
	 * Maps the logical keys "history", "field", "previous_value" and "current_value" to the column
	 * names of the diff table. A key that is missing means that column is not written. The one
	 * exception is "history", which falls back to the name of the history table's own key column.
	 */
	protected Map<String, String> historyDiffColumns = new HashMap<>();

	/**
	 * Holds short forms of referred records under the key "entityName:id" for the lifetime of the
	 * handler, and nothing ever removes an entry. Because the check is containsKey rather than the
	 * value, a null read is kept too and is not retried.
	 */
	private final Map<String, EntityBeanObject> refCache = new HashMap<>();

	public DefaultEntityHandler(Entity entity)
	{
		super(entity);
		// An entity kept in a shared history table names its columns in the metadata.
		JSONObject meta = entity != null ? entity.getMeta() : new JSONObject();
		// An entity given as null leaves both maps empty. Each metadata value is cast to String,
		// so these maps may hold only column names.
		meta.optJSONObject("history_columns", new JSONObject()).toMap().forEach((k, v) -> historyColumns.put(k, (String) v));
		meta.optJSONObject("history_diff_columns", new JSONObject()).toMap().forEach((k, v) -> historyDiffColumns.put(k, (String) v));
	}

	// ------------------------------------------------------------------ dispatch

	/**
	 * Serves the request: a convenience operation through handleOperation, else get or list, add,
	 * update or delete. The outcome, failures included, is left in request.result.
	 */
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// The call's own request is the thread's for its length (a nested call's too), then the caller's again.
		APIRequest previous = APIContext.getAPIRequest();
		APIContext.setAPIrequest(request);
		request.prepareResponse();
		try
		{
			// The URL check runs first. It lets every convenience operation through, and refuses
			// only an update or delete that names no record and an add that names one.
			validateURL(request);
			// A convenience name takes over the whole request, whatever the operation.
			// handleOperation itself decides which operation each name accepts.
			if (request.convenienceOperationName != null)
			{
				request.setResult(handleOperation(request));
				return;
			}
			switch (request.operation)
			{
				case GET:
					if (request.entityId != null)
					{
						request.setResult(getEntity(request.entityId, request));
					}
					else
					{
						// A GET without input, or without list_info, still lists, using a default
						// ListInfo for the entity.
						ListInfo listInfo = request.inputData != null && request.inputData.getListInfo() != null ? request.inputData.getListInfo() : new ListInfo(entity, null);
						request.setResult(new APIResult(getList(listInfo, request)));
					}
					break;
				case ADD:
					add(request);
					break;
				case UPDATE:
					edit(request);
					break;
				case DELETE:
					delete(request);
					break;
				// Only GET, ADD, UPDATE and DELETE are served; anything else becomes a 4007
				// failure result through the catch below.
				default:
					throw new SDPAPIException(4007);
			}
		}
		catch (SDPAPIException e)
		{
			// Only SDPAPIException is turned into a result here. Any other exception leaves
			// handleAPICall to reach the caller, after the finally block has put back the caller's
			// request.
			request.setResult(failure(request, e));
		}
		finally
		{
			// A top-level call clears the thread's slot entirely instead of leaving this request
			// in it, so nothing carries over to the next request served on the same thread.
			if (previous == null)
			{
				APIContext.removeAPIRequest();
			}
			else
			{
				APIContext.setAPIrequest(previous);
			}
		}
	}

	private APIResult failure(APIRequest request, Exception e)
	{
		// The result holds one message set with the single failure. The response name and the bulk
		// flag are taken from the request, so a failure of a bulk request is answered under the
		// same name and bulk flag as its success would be.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.getEntityOrRelationshipName(), request.isBulkOperation());
		EntityMessages em = new EntityMessages();
		em.addFailure(e);
		er.addMessages(em);
		return new APIResult(er);
	}

	/**
	 * The convenience operations of the framework (metainfo, allowed_values); the handlers add their
	 * own. Any other name is refused with 4007.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		String op = apiRequest.convenienceOperationName;
		// metainfo reads nothing of the records; it answers under the name "metainfo" with the
		// field descriptions that getMetaInfoFor builds.
		if ("metainfo".equals(op) && apiRequest.operation == EntityOperation.GET)
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metainfo");
			er.setData(getMetaInfoFor(apiRequest));
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		// allowed_values needs the field name as the operation parameter; without one the request
		// falls through to 4007.
		if ("allowed_values".equals(op) && apiRequest.operation == EntityOperation.GET && apiRequest.convenienceOperationParam != null)
		{
			Field field = entity.getFieldByName(apiRequest.convenienceOperationParam);
			// Only reference fields have allowed values. A field that is unknown, or has no
			// resolvable reference entity, is refused the same way as an unknown operation.
			if (field == null || field.getRefEntity() == null)
			{
				throw new SDPAPIException(4007);
			}
			// With input but no list_info this ListInfo is null; getAllowedValues then falls back
			// to a default page.
			ListInfo listInfo = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : new ListInfo();
			// The referred entity's handler is asked, not this one, with this entity and this
			// field as the referrer. The cast requires that handler to extend
			// DefaultEntityHandler.
			AllowedValues av = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getAllowedValues(entity, field, apiRequest.entityId, apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null, null, listInfo);
			av.addMessages(new EntityMessages());
			return new APIResult(av);
		}
		if ("_total_count".equals(op) && apiRequest.operation == EntityOperation.GET)
		{
			// How many records the list gives (under the parent of the path), under the list's name.
			ListInfo listInfo = apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo() : new ListInfo(entity, null);
			// Authorisation is checked as a list read (isList true), the same check that getList
			// makes.
			checkAuthorization(apiRequest, EntityOperation.GET, null, true);
			// The count runs the full list query, with filters, search, navigation and scoping,
			// but with no window.
			long total = getTotalCount(getSelectQueryForList(listInfo, apiRequest, null), getIdentifierColumn());
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(op);
			// The count is keyed by the list's name, which under a parent is the parent's field
			// name (see getPluralName).
			er.setData(new JSONObject().put(getPluralName(apiRequest.navigationInfo), total));
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		// history is offered only for entities that keep history; for any other entity it is an
		// unknown operation (4007).
		if ("history".equals(op) && apiRequest.operation == EntityOperation.GET && entity.isHistoryNeeded())
		{
			// The history of the record (of all the entity's records without an id), oldest first.
			checkAuthorization(apiRequest, EntityOperation.GET, null, true);
			String table = entity.getHistoryTable();
			String diffTable = entity.getHistoryDiffTable();
			// The first primary-key column of the history table is both the sort key of the
			// history rows and the value that diff rows point at.
			String key = new Row(table).getTableDefinition().getPrimaryKey().getColumnList().get(0);
			Criteria crit = apiRequest.entityId == null ? null : new Criteria(Column.getColumn(table, entity.getHistoryFKCol()), apiRequest.entityId, QueryConstants.EQUAL);
			// A history table shared by several entities is narrowed to this entity's rows when
			// history_columns names an "entity" column.
			crit = historyColumns.containsKey("entity") ? APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn(table, historyColumns.get("entity")), entity.getName(), QueryConstants.EQUAL)) : crit;
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addSelectColumn(Column.getColumn(table, "*"));
			// getHistoryScopeCriteria, which returns null by default, is where a handler narrows
			// the history further.
			sq.setCriteria(APIFrameworkUtil.mergeCriteria(crit, getHistoryScopeCriteria(apiRequest.navigationInfo)));
			sq.addSortColumn(new SortColumn(table, key, true));
			DataObject dob = DataAccess.get(sq);
			DataObject diffDO = null;
			// Diff rows are read only when the entity has a diff table and at least one history
			// row was found, with a single IN query over the keys found.
			if (diffTable != null && !dob.isEmpty())
			{
				List<Object> ids = new ArrayList<>();
				dob.get(table, key).forEachRemaining(ids::add);
				SelectQuery dq = new SelectQueryImpl(Table.getTable(diffTable));
				dq.addSelectColumn(Column.getColumn(diffTable, "*"));
				// The diff table's link column comes from history_diff_columns "history", and
				// defaults to the column name of the history key.
				dq.setCriteria(new Criteria(Column.getColumn(diffTable, historyDiffColumns.getOrDefault("history", key)), ids.toArray(), QueryConstants.IN));
				// By default getHistoryDiffSortColumn returns the empty list it is given, so the
				// diff rows have no set order unless a handler supplies one.
				dq.addSortColumns(getHistoryDiffSortColumn(apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null, dq, new ArrayList<>()));
				diffDO = DataAccess.get(dq);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(op);
			er.setData(getHistoryJSON(dob, table, diffTable, diffDO, apiRequest.entityId, null));
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		// Any other name, or a known name used with the wrong operation, ends here.
		throw new SDPAPIException(4007);
	}

	protected void validateURL(APIRequest request) throws Exception
	{
		// An update or delete must name its records, by the path id or by the bulk ids of the
		// input. GET and ADD need neither, and a convenience operation is never refused here.
		if (request.operation != EntityOperation.GET && request.operation != EntityOperation.ADD && request.entityId == null && request.convenienceOperationName == null
			&& (request.inputData == null || request.inputData.getEntityIDs() == null))
		{
			throw new SDPAPIException(4007);
		}
		// An add must not carry an id, unless it is a convenience operation on a record.
		if (request.operation == EntityOperation.ADD && request.entityId != null && request.convenienceOperationName == null)
		{
			throw new SDPAPIException(4007);
		}
	}

	// ------------------------------------------------------------------ licence and authorisation

	/**
	 * Whether the product licence allows this entity's API. The entities under a licensed module
	 * override this (SDPAPIUtil.validateLicenseForEntity); the others are not licence-bound.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
	{
		return true;
	}

	/**
	 * The user may do the operation when the metadata names no roles for it, or the user holds one
	 * of the defined roles.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		if (definedRoles == null || definedRoles.length() == 0)
		{
			return true;
		}
		// Any one matching role is enough; each defined role is passed to apiRequest.isUserInRole
		// as a string.
		for (int i = 0; i < definedRoles.length(); i++)
		{
			if (apiRequest.isUserInRole(definedRoles.getString(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the user may download a file of the record that is not one of its attachments: when
	 * he may read the record.
	 */
	public boolean isAuthorizedForMiscFileDownload(EntityBeanObject bean, APIRequest apiRequest) throws Exception
	{
		// The record is passed both inside AuthInfo and directly, and is judged against the
		// entity's GET roles; no rule specific to files is applied at this level.
		return isAuthorized(new AuthInfo(EntityOperation.GET, null, bean, apiRequest.navigationInfo), entity.getDefinedRoles(EntityOperation.GET.name()), bean, apiRequest);
	}

	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest)
	{
		// Access to attachments without a login is refused by default; a handler must override
		// this to allow it.
		return false;
	}

	/**
	 * Refuses (4002) the operation on the record when the user may not do it; skipped for requests
	 * that skip authorisation unless they ask for the role check. The request's authInfo (the
	 * record as it was, for the listeners) is filled either way.
	 */
	protected void checkAuthorization(APIRequest request, EntityOperation operation, EntityBeanObject bean, boolean isList) throws Exception
	{
		// The request keeps only the latest AuthInfo. In a bulk loop, each record's check replaces
		// it, and updateDOForEdit later reads the old record from it.
		AuthInfo info = new AuthInfo(operation, request.convenienceOperationName, bean, request.navigationInfo);
		info.isGetList = isList;
		request.authInfo = info;
		if (request.requestPolicy.skipAuthorization && !request.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK))
		{
			return;
		}
		// An add is authorised on the record it brings (the handlers read it, e.g. its parent or module).
		if (!isAuthorized(info, entity.getDefinedRoles(operation.name()), bean == null && operation == EntityOperation.ADD && request.inputData != null ? request.inputData.getCurrentBeanObject() : bean, request))
		{
			throw new SDPAPIException(4002);
		}
	}

	// ------------------------------------------------------------------ get

	/**
	 * The record as the API shows it, or a failure (4007 when there is no such record, 4002 when the
	 * user may not see it).
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
		try
		{
			// The record is read before the role check, so a record that does not exist is
			// answered with 4007 before any authorisation, and the check can use the record's
			// values.
			EntityBeanObject bean = get(id);
			if (bean == null)
			{
				throw new SDPAPIException(4007);
			}
			checkAuthorization(apiRequest, EntityOperation.GET, bean, false);
			fillCollections(id, bean, apiRequest, false);
			// list_info is null for a single record, and the transformer gets a fresh empty map.
			getTransformer().transformEntityJSON(bean, null, new HashMap(), apiRequest.navigationInfo);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(bean);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		catch (Exception e)
		{
			// Unlike handleAPICall, every exception here, not only SDPAPIException, becomes a
			// failure result instead of being thrown.
			return failure(apiRequest, e);
		}
	}

	/**
	 * Each collection field of a record read by id holds its child records, all of them, as the
	 * child entity's handler lists them under the record (getNavigationCriteria: the child's field
	 * that refers to this entity, on the child's table or a link table joined to it). A collection
	 * whose entity has no such field is left out. ownedOnly: only the collections whose records are
	 * kept with the record (standalone_crud false), as a list row carries them.
	 */
	private void fillCollections(Long id, EntityBeanObject bean, APIRequest apiRequest, boolean ownedOnly) throws Exception
	{
		for (Field f : entity.getFields())
		{
			// With ownedOnly, collections whose records are managed on their own are skipped;
			// without it, every collection field with a resolvable entity is filled.
			Entity child = f.isCollection() && (!ownedOnly || !f.isStandaloneCRUD()) ? f.getRefEntity() : null;
			if (child == null || child.getFields().stream().noneMatch(c -> entity.getName().equals(c.getRefEntityName()) && c.getColumnName() != null))
			{
				continue;
			}
			// The child is read through its reference handler, so a child entity whose own handler
			// class is absent still lists through the generic handler.
			DefaultEntityHandler handler = getReferenceHandler(child);
			// The sub-request is a GET whose navigation names this record and this field, chained
			// to the caller's navigation. Without a calling request, the user comes from
			// MDHThreadLocal.
			APIRequest sub = APIRequest.getInstance(new InputData(child), new NavigationInfo(entity, id, f, apiRequest == null ? null : apiRequest.navigationInfo), true, EntityOperation.GET, false,
				apiRequest == null ? MDHThreadLocal.getUserId() : apiRequest.userId);
			JSONArray records = new JSONArray();
			// Each page starts MAX_ROW_COUNT rows after the previous one (1, then 1 +
			// MAX_ROW_COUNT, and so on), and the loop stops after the first page whose hasMoreRows
			// is false.
			for (ListInfo page = new ListInfo(1, ListInfo.MAX_ROW_COUNT); page != null; page = page.hasMoreRows() ? new ListInfo(page.getStartIndex() + ListInfo.MAX_ROW_COUNT, ListInfo.MAX_ROW_COUNT) : null)
			{
				for (JSONObject record : (JSONObject[]) handler.getList(page, sub).getData())
				{
					records.put(record);
				}
			}
			// The field is set to the full array. rowToBean skips collection fields, so nothing it
			// read is lost here.
			bean.put(f.getName(), records);
		}
	}

	/**
	 * The record of the id with its collections, or null.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception
	{
		// A null id is not an error; it reads as no record.
		if (id == null)
		{
			return null;
		}
		// The DataObject comes from getSelectQueryForEntityGet. When the row is missing, the
		// two-argument get returns null and no collections are read.
		EntityBeanObject bean = get(id, getEntityDO(id));
		if (bean != null)
		{
			// Collections are filled with the thread's current request, which may be null outside
			// a request; fillCollections then takes the user from the thread.
			fillCollections(id, bean, APIContext.getAPIRequest(), false);
		}
		return bean;
	}

	/**
	 * The record of the id read from its DataObject (as getEntityDO gives it), or null when the
	 * DataObject holds no row of the entity.
	 */
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception
	{
		// A DataObject without the entity's table means no row matched the id.
		if (dobj == null || !dobj.containsTable(entity.getTableName()))
		{
			return null;
		}
		return convertToJSON(APIContext.getAPIRequest(), dobj);
	}

	public DataObject getEntityDO(Long id) throws Exception
	{
		return DataAccess.get(getSelectQueryForEntityGet(id));
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		// The query covers the entity's table and its joins with all their columns, narrowed to
		// one identifier. Unlike lists, no scope or scoping rules are applied.
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addAllColumns(sq);
		sq.setCriteria(new Criteria(getIdentifierColumn(), id, QueryConstants.EQUAL));
		return sq;
	}

	/**
	 * The entity's table with the tables the metadata joins to it one to one ("joins": table,
	 * columns of the entity's table, ref_columns of the joined one).
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			JSONObject j = joins.getJSONObject(i);
			// Each metadata join is a left join, so a record without its joined row is still
			// found, with empty values for that table's fields. columns and ref_columns are paired
			// by position.
			sq.addJoin(new Join(entity.getTableName(), j.getString("table"), toArray(j.getJSONArray("columns")), toArray(j.getJSONArray("ref_columns")), Join.LEFT_JOIN));
		}
		return sq;
	}

	private static String[] toArray(JSONArray arr)
	{
		String[] out = new String[arr.length()];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = arr.getString(i);
		}
		return out;
	}

	private void addAllColumns(SelectQuery sq)
	{
		// Selecting every column of each joined table brings its rows into the DataObject, where
		// getJoinedRow later finds the row that belongs to each entity row.
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			sq.addSelectColumn(Column.getColumn(joins.getJSONObject(i).getString("table"), "*"));
		}
	}

	/**
	 * The row of a joined table that belongs to the entity's row.
	 */
	private Row getJoinedRow(DataObject dobj, Row row, String table) throws Exception
	{
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			JSONObject j = joins.getJSONObject(i);
			if (j.getString("table").equalsIgnoreCase(table))
			{
				if (dobj == null || !dobj.containsTable(table))
				{
					return null;
				}
				Criteria crit = null;
				// Builds one equality per pair of join columns, all merged: ref_columns[c] of the
				// joined table equals columns[c] of the entity row. For example, columns [A, B]
				// with ref_columns [X, Y] give X = row.A and Y = row.B.
				for (int c = 0; c < j.getJSONArray("columns").length(); c++)
				{
					crit = SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn(table, j.getJSONArray("ref_columns").getString(c)), row.get(j.getJSONArray("columns").getString(c)), QueryConstants.EQUAL));
				}
				return dobj.getRow(table, crit);
			}
		}
		return null;
	}

	private boolean isOwnOrJoinedTable(String table)
	{
		if (table == null)
		{
			return false;
		}
		// Fields on any other table, such as the link tables of collections, are never read by
		// rowToBean.
		if (table.equalsIgnoreCase(entity.getTableName()))
		{
			return true;
		}
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			if (joins.getJSONObject(i).getString("table").equalsIgnoreCase(table))
			{
				return true;
			}
		}
		return false;
	}

	protected Column getIdentifierColumn()
	{
		// The identifier field must be backed by a column. Its column is taken on the identifier's
		// own table, which need not be the entity's main table.
		Field id = entity.getIdentifierField();
		return Column.getColumn(id.getTableName(), id.getColumnName());
	}

	/**
	 * The record of the entity's row in the DataObject.
	 */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception
	{
		return readBean(apiRequest, dObj);
	}

	/**
	 * The record of the entity's row in the DataObject, as the generic conversion reads it.
	 */
	public EntityBeanObject readBean(APIRequest apiRequest, DataObject dObj) throws Exception
	{
		// list_info applies only to list reads. A request that names an entity id converts every
		// field; one without an id passes its list_info, so fields_required is honoured.
		return rowToBean(dObj.getFirstRow(entity.getTableName()), dObj, apiRequest != null && apiRequest.inputData != null && apiRequest.entityId == null ? apiRequest.inputData.getListInfo() : null);
	}

	/**
	 * One row as a record: each field on the entity's table through the transformer (references as
	 * the referred record's short form); with list_info fields_required, only those fields and id.
	 */
	protected EntityBeanObject rowToBean(Row row, DataObject dobj, ListInfo listInfo) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		EntityTransformer transformer = getTransformer();
		List<String> required = listInfo != null ? listInfo.getRequiredFields() : null;
		for (Field f : entity.getFields())
		{
			// Skipped here: fields without a column, collections (filled later by
			// fillCollections), fields on tables that are neither the entity's own nor joined, and
			// encrypted fields, which therefore never leave through this conversion.
			if (f.getColumnName() == null || f.isCollection() || !isOwnOrJoinedTable(f.getTableName()) || f.isEncrypted())
			{
				continue;
			}
			// With fields_required, the identifier field is always kept so the record can still be
			// addressed. For example, fields_required [subject] yields only the identifier and
			// subject.
			if (required != null && !f.isIdentifier() && !required.contains(f.getName()))
			{
				continue;
			}
			// A field on the entity's own table reads the row directly. A field on a joined table
			// reads the matching joined row, or null when there is none.
			Row source = entity.getTableName().equalsIgnoreCase(f.getTableName()) ? row : getJoinedRow(dobj, row, f.getTableName());
			Object value = source != null ? source.get(f.getColumnName()) : null;
			// A null column value still goes through the transformer; the base EntityTransformer
			// writes it as JSON null instead of leaving the key out.
			transformer.putInJSONObject(bean, f, value, listInfo);
		}
		// Clearing the tracked keys makes the freshly read record look unchanged, so only later
		// puts count as changes.
		bean.getTrackedJSONKeys().clear();
		return bean;
	}

	/**
	 * The short form of a record: its identifier and partial fields (null when there is no such
	 * record).
	 */
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		// Reads the full record without filling collections, then copies only the identifier and
		// partial fields that it holds.
		EntityBeanObject full = id == null ? null : get(id, getEntityDO(id));
		if (full == null)
		{
			return null;
		}
		EntityBeanObject partial = EntityBeanObject.getNewBeanObject(entity);
		for (Field f : entity.getFields())
		{
			if ((f.isIdentifier() || f.isPartialField()) && full.has(f.getName()))
			{
				partial.put(f.getName(), full.get(f.getName()));
			}
		}
		partial.getTrackedJSONKeys().clear();
		partial.setPartialObject(true);
		return partial;
	}

	/**
	 * The short form of a referred record, read once per handler.
	 */
	public EntityBeanObject getRefPartialData(Entity refEntity, Long id) throws Exception
	{
		String key = refEntity.getName() + ":" + id;
		if (!refCache.containsKey(key))
		{
			refCache.put(key, readPartialData(refEntity, id));
		}
		return refCache.get(key);
	}

	/**
	 * The short form of a record of any entity, through its handler; when that handler is not in
	 * the build, from the entity's metadata.
	 */
	public static EntityBeanObject readPartialData(Entity refEntity, Long id) throws Exception
	{
		return getReferenceHandler(refEntity).getPartialData(id);
	}

	/**
	 * The handler that answers for references to the entity: its own, or, while its own is not in
	 * the build, the generic one over its metadata.
	 */
	public static DefaultEntityHandler getReferenceHandler(Entity refEntity) throws Exception
	{
		try
		{
			return (DefaultEntityHandler) refEntity.getHandlerInstance();
		}
		catch (IllegalStateException | NoClassDefFoundError e)
		{
			// Only a missing class is tolerated. An IllegalStateException with any other cause is
			// thrown again, while NoClassDefFoundError and a cause of ClassNotFoundException lead
			// to the generic handler.
			if (e instanceof IllegalStateException && !(e.getCause() instanceof ClassNotFoundException))
			{
				throw e;
			}
			// The generic handler is a new anonymous instance on every call, so nothing it caches
			// lasts beyond the call. It uses a DefaultEntityTransformer over the entity instead of
			// the entity's own transformer.
			return new DefaultEntityHandler(refEntity)
			{
				@Override
				public EntityTransformer getTransformer()
				{
					return new DefaultEntityTransformer(refEntity);
				}
			};
		}
	}

	/**
	 * The short form of a record that may have been deleted in this request: read as any other,
	 * null once it is gone.
	 */
	protected EntityBeanObject getPartialDataForDeletedRecords(Entity refEntity, Long id) throws Exception
	{
		return readPartialData(refEntity, id);
	}

	public EntityTransformer getTransformer() throws Exception
	{
		// Every conversion in this class goes through this method, so overriding it changes how
		// all of the entity's values are read and written.
		return entity.getTransformer();
	}

	// ------------------------------------------------------------------ list

	/**
	 * A page of the list: the filter, search and scoping criteria, sorted and windowed as list_info
	 * asks (row_count 1..100, start_index from 1), with has_more_rows and, when asked, total_count.
	 */
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception
	{
		// validate runs before anything else, so a row_count or start_index out of range fails
		// before authorisation or any query.
		input.validate();
		checkAuthorization(apiRequest, EntityOperation.GET, null, true);
		SelectQuery sq = getSelectQueryForList(input, apiRequest, null);
		// The total is counted on the query before its window is set; -1 means no count was asked
		// for.
		long total = input.getTotalCount() ? getTotalCount(sq, getIdentifierColumn()) : -1;
		// One row more than asked for is fetched, and its presence tells whether more rows exist,
		// without a count. For example, start_index 1 and row_count 10 ask for 11 rows; if 11 come
		// back, has_more_rows is true and the 11th is dropped.
		sq.setRange(new Range(input.getStartIndex(), input.getRowCount() + 1));
		JSONArray records = converToJSONArray(apiRequest, sq, input);
		boolean hasMore = records.length() > input.getRowCount();
		if (hasMore)
		{
			records.remove(records.length() - 1);
		}
		input.setHasMoreRows(hasMore);
		// The response is named by the entity's plural name even under a parent, whereas
		// _total_count uses getPluralName.
		ListResponse response = new ListResponse(entity.getPluralName(), records, input, new EntityMessages(), records.length(), hasMore);
		if (total >= 0)
		{
			input.setTotalCount(total);
			response.setTotalCount(total);
		}
		return response;
	}

	/**
	 * The query of a list page without its window: the filter, search, navigation and extra
	 * criteria, the entity's scope and scoping rules, the sort order.
	 */
	public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, Criteria additionalCriteria) throws Exception
	{
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addSelectColumnsToSelectQuery(sq, input);
		// the scoping rules first: some handlers set the query's criteria to their scope alone
		applyScopingRulesForSelectQuery(sq, apiRequest);
		// Filter and search criteria are merged, then navigation and the caller's extra criteria
		// are added, through mergeCriteria.
		Criteria crit = SDPAPIUtil.mergeCriteria(getFilterCriteria(sq, input, apiRequest.navigationInfo), getSearchCriteria(input, sq));
		crit = SDPAPIUtil.mergeCriteria(crit, getNavigationCriteria(apiRequest.navigationInfo));
		crit = SDPAPIUtil.mergeCriteria(crit, additionalCriteria);
		// When there is any criteria at all, it is merged into whatever criteria the scoping rules
		// already put on the query, so those rules are kept.
		if (crit != null)
		{
			sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), crit));
		}
		// Entity scope is applied after the criteria, then sorting; modifyListQuery receives the
		// finished query and may return another one.
		applyEntityScope(sq);
		handleSortField(input, sq);
		return modifyListQuery(input, sq, apiRequest);
	}

	/**
	 * The first record (by id) that meets the rule, or null.
	 */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception
	{
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addAllColumns(sq);
		// The rule converts each condition through this handler's getCriteriaForRule, by way of
		// the inner EntityCriteriaRuleConvertor.
		Criteria crit = rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, null, null));
		sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), crit));
		applyEntityScope(sq);
		// Sorting by identifier ascending with a range of one row returns the lowest id among the
		// matches. Scoping rules and navigation are not applied here.
		sq.addSortColumn(new SortColumn(getIdentifierColumn(), true));
		sq.setRange(new Range(1, 1));
		DataObject dobj = DataAccess.get(sq);
		// Neither collections nor the transformer's final touches are applied to the record found.
		return dobj.containsTable(entity.getTableName()) ? rowToBean(dobj.getFirstRow(entity.getTableName()), dobj, null) : null;
	}

	/**
	 * The list's figures; the plain list by default.
	 */
	public ListResponse getMetrics(ListInfo input, APIRequest apiRequest)
	{
		try
		{
			// Failures are never thrown here: any exception gives a list response with no records
			// and the failure in its first message set.
			return getList(input, apiRequest);
		}
		catch (Exception e)
		{
			ListResponse response = new ListResponse(entity.getPluralName(), new JSONArray(), input, new EntityMessages(), 0, false);
			response.getMessages().get(0).addFailure(e);
			return response;
		}
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		addAllColumns(query);
	}

	/**
	 * Records listed under a parent: the rows whose column referring to the parent holds its id, or
	 * the record a reference of the parent refers to; refused (4007) when the entity is not related
	 * to the parent.
	 */
	protected Criteria getNavigationCriteria(NavigationInfo navigationInfo) throws Exception
	{
		if (navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getParentEntity() == null)
		{
			return null;
		}
		// The first column-backed field of this entity that refers to the parent's entity is used.
		// For example, for a path parent/5/children where a child field refers to the parent
		// entity, the criteria is that field's column = 5.
		for (Field f : entity.getFields())
		{
			if (navigationInfo.getParentEntity().getName().equals(f.getRefEntityName()) && f.getColumnName() != null)
			{
				return new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL);
			}
		}
		Field refField = navigationInfo.getRefField();
		if (refField != null && !refField.isCollection() && refField.getColumnName() != null)
		{
			// A reference of the parent (many to one): the one record it refers to.
			EntityBeanObject parent = navigationInfo.getParentBean();
			// The parent record is loaded through NavigationInfo and its reference resolved to an
			// id. When the parent is missing or its reference is empty, refId stays null and the
			// identifier is compared with null.
			Long refId = parent != null ? parent.getIDForRefEntity(parent.opt(refField.getName())) : null;
			return new Criteria(getIdentifierColumn(), refId, QueryConstants.EQUAL);
		}
		throw new SDPAPIException(4007);
	}

	/**
	 * The records listed (by id) in a collection field of the input whose entity keeps its owner on a
	 * table joined to it (an attachment's SoftwareAttachments row, for a software's attachments) are
	 * given to this record: their link row is pointed at it, or added; the others stay as they are.
	 */
	private void linkCollectionRecords(Long id, EntityBeanObject input) throws Exception
	{
		for (Field f : entity.getFields())
		{
			// Only non-DB collection fields that the input gives take part, and only when their
			// entity declares joins.
			JSONArray refs = f.isCollection() && f.isNonDBReference() && f.getRefEntity() != null ? input.optJSONArray(f.getName()) : null;
			JSONArray joins = refs != null ? f.getRefEntity().getMeta().optJSONArray("joins") : null;
			for (int j = 0; joins != null && j < joins.length(); j++)
			{
				String table = joins.getJSONObject(j).getString("table");
				// Only the first ref_columns entry identifies the linked record, so each join is
				// treated as keyed by one column.
				String refColumn = joins.getJSONObject(j).getJSONArray("ref_columns").getString(0);
				for (Field owner : f.getRefEntity().getFields())
				{
					// The owner is the child entity's field that refers to this entity and lives
					// on the joined table; its column receives this record's id.
					if (!entity.getName().equals(owner.getRefEntityName()) || !table.equalsIgnoreCase(owner.getTableName()) || owner.getColumnName() == null)
					{
						continue;
					}
					for (int i = 0; i < refs.length(); i++)
					{
						// An entry may be {id: n} or a bare id; through optLong, a missing or
						// non-numeric id reads as 0.
						Long refId = refs.opt(i) instanceof JSONObject ? refs.getJSONObject(i).optLong("id") : refs.optLong(i);
						DataObject link = DataAccess.get(table, new Criteria(Column.getColumn(table, refColumn), refId, QueryConstants.EQUAL));
						Row row = link.getFirstRow(table);
						// When no link row exists, a new one is made holding the child's id and
						// this owner. Otherwise the existing row is pointed at this record, which
						// takes the child from any previous owner.
						if (row == null)
						{
							row = new Row(table);
							row.set(refColumn, refId);
							row.set(owner.getColumnName(), id);
							link.addRow(row);
						}
						else
						{
							row.set(owner.getColumnName(), id);
							link.updateRow(row);
						}
						// Each link is written at once, one DataAccess call per child, inside the
						// record's transaction.
						DataAccess.update(link);
					}
				}
			}
		}
	}

	/**
	 * The records of a collection field kept with the record (standalone_crud false, as a sync rule
	 * keeps its field mappings) as the changed record lists them: one without an id is added, one
	 * with an id is updated and, on an update, a stored one no longer listed is deleted; each through
	 * its entity's handler as a sub-request of this request, whose failure fails the record.
	 */
	private void saveOwnedRecords(APIRequest request, Map<String, FieldDiff> diff, EntityBeanObject oldBean) throws Exception
	{
		for (Field f : entity.getFields())
		{
			// Only collections kept with the record, and only those the diff lists as changed, are
			// rewritten; an unchanged collection is left alone.
			JSONArray records = f.isCollection() && !f.isStandaloneCRUD() && diff.containsKey(f.getName()) ? request.inputData.getCurrentBeanObject().optJSONArray(f.getName()) : null;
			if (records == null)
			{
				continue;
			}
			List<Long> listed = new ArrayList<>();
			for (int i = 0; i < records.length(); i++)
			{
				JSONObject record = records.getJSONObject(i);
				// A record with an id is updated and one without is added. Every id seen, null
				// included, is remembered for the delete pass.
				Long childId = record.has("id") ? record.getLong("id") : null;
				listed.add(childId);
				runOwnedRecord(request, f, childId == null ? EntityOperation.ADD : EntityOperation.UPDATE, childId, record);
			}
			// On an add oldBean is null, so nothing is deleted. On an update, each stored child
			// whose id is no longer listed is deleted. For example, stored [1, 2, 3] and given
			// [{id: 1}, {subject}] update 1, add one record and delete 2 and 3.
			JSONArray stored = oldBean != null ? oldBean.optJSONArray(f.getName()) : null;
			for (int i = 0; stored != null && i < stored.length(); i++)
			{
				if (!listed.contains(stored.getJSONObject(i).getLong("id")))
				{
					runOwnedRecord(request, f, EntityOperation.DELETE, stored.getJSONObject(i).getLong("id"), null);
				}
			}
		}
	}

	private void runOwnedRecord(APIRequest request, Field f, EntityOperation op, Long childId, JSONObject record) throws Exception
	{
		Entity child = f.getRefEntity();
		// The child's input is wrapped under the child entity's name, as an API body for it would
		// be; a delete carries no body.
		APIRequest sub = request.addSubRequest(f, new InputData(record == null ? null : new JSONObject().put(child.getName(), record), child, childId), true);
		sub.operation = op;
		// The child request runs through the child handler's full handleAPICall, with its own
		// authorisation, validation and listeners.
		getReferenceHandler(child).handleAPICall(sub);
		if (!SDPAPIUtil.isAPICallSuccessfull(sub))
		{
			// The first message of the first message set becomes this record's failure, keeping
			// its message, status code and field.
			JSONObject failure = sub.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON();
			throw new SDPAPIException(failure.optString("message"), failure.getInt("status_code"), failure.optString("field", null), true);
		}
	}

	/**
	 * A record added under a parent (for example asset_computers/{id}/softwares) takes the parent in
	 * its field that refers to the parent's entity, as getNavigationCriteria lists it, unless the
	 * input names one.
	 */
	private void fillParentReference(NavigationInfo navigationInfo, EntityBeanObject bean)
	{
		if (navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getParentEntity() == null)
		{
			return;
		}
		for (Field f : entity.getFields())
		{
			if (navigationInfo.getParentEntity().getName().equals(f.getRefEntityName()) && f.getColumnName() != null && !f.isCollection())
			{
				// An input that names the reference, even to another record or as an explicit JSON
				// null, is kept. Only an absent value is filled, and only the first matching field
				// is considered.
				if (bean.opt(f.getName()) == null)
				{
					bean.put(f, new JSONObject().put("id", navigationInfo.getParentId()));
				}
				return;
			}
		}
	}

	/**
	 * The list_info filter_by; the entity handlers that name filters override this.
	 */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		return null;
	}

	/**
	 * search_fields (each value contained, case-insensitive, all of them) and search_criteria.
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		// search_fields are combined with and (isSearchCondDefault true), and the search_criteria
		// rule is then merged on top.
		Criteria crit = getSearchCriteriaFromSearchInputs(input.getSearchInput(), true, sq);
		JSONObject rule = input.getSearchRule();
		if (rule != null)
		{
			crit = SDPAPIUtil.mergeCriteria(crit, getCriteriaForRule(rule));
		}
		return crit;
	}

	protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs, boolean isSearchCondDefault, SelectQuery sq) throws Exception
	{
		Criteria crit = null;
		if (searchInputs == null)
		{
			return null;
		}
		for (ListInfo.SearchInput in : searchInputs)
		{
			Field f = getSearchableField(in.getFieldName());
			// Text-like fields (string, HTML, email) match as a contains: abc becomes *abc*. Every
			// other type is converted to its stored form and compared for equality.
			Criteria c = f.getFieldType() == FieldType.STRING || f.getFieldType() == FieldType.HTML || f.getFieldType() == FieldType.EMAIL
				? new Criteria(getCriteriaColumnForField(f), "*" + in.getFieldValue() + "*", QueryConstants.LIKE, false)
				: getCriteriaForField(f, in.getFieldValue(), QueryConstants.EQUAL);
			// With isSearchCondDefault false the inputs are combined with or instead of and.
			crit = isSearchCondDefault ? SDPAPIUtil.mergeCriteria(crit, c) : (crit == null ? c : crit.or(c));
		}
		return crit;
	}

	private Field getSearchableField(String name) throws SDPAPIException
	{
		Field f = entity.getFieldByName(name);
		if (f == null && name.endsWith(".id"))
		{
			// "user.id": the id of the record a reference field refers to is the field's own column.
			Field ref = entity.getFieldByName(name.substring(0, name.length() - 3));
			f = ref != null && ref.getRefEntityName() != null ? ref : null;
		}
		// An unknown name, a field without a column, a collection, or a field not marked
		// searchable is refused with 4001, naming the field as it was given.
		if (f == null || f.getColumnName() == null || f.isCollection() || !f.isSearchableColumn())
		{
			throw new SDPAPIException(4001, name);
		}
		return f;
	}

	/**
	 * Maps each condition word of a search rule, in lower case, to a QueryConstants comparator;
	 * several spellings share one comparator. between is handled separately. starts with and ends
	 * with map to LIKE, and getCriteriaForRule places the wildcard.
	 */
	private static final Map<String, Integer> CONDITIONS = new HashMap<>();
	static
	{
		for (String c : new String[]{"is", "eq", "="})
		{
			CONDITIONS.put(c, QueryConstants.EQUAL);
		}
		for (String c : new String[]{"is not", "neq", "!="})
		{
			CONDITIONS.put(c, QueryConstants.NOT_EQUAL);
		}
		for (String c : new String[]{"contains", "like", "starts with", "ends with", "sw", "ew"})
		{
			CONDITIONS.put(c, QueryConstants.LIKE);
		}
		for (String c : new String[]{"not contains", "not like", "nl"})
		{
			CONDITIONS.put(c, QueryConstants.NOT_LIKE);
		}
		CONDITIONS.put(">=", QueryConstants.GREATER_EQUAL);
		CONDITIONS.put(">", QueryConstants.GREATER_THAN);
		CONDITIONS.put("<=", QueryConstants.LESS_EQUAL);
		CONDITIONS.put("<", QueryConstants.LESS_THAN);
		CONDITIONS.put("gte", QueryConstants.GREATER_EQUAL);
		CONDITIONS.put("greater or equal", QueryConstants.GREATER_EQUAL);
		CONDITIONS.put("gt", QueryConstants.GREATER_THAN);
		CONDITIONS.put("greater than", QueryConstants.GREATER_THAN);
		CONDITIONS.put("lte", QueryConstants.LESS_EQUAL);
		CONDITIONS.put("lesser or equal", QueryConstants.LESS_EQUAL);
		CONDITIONS.put("lt", QueryConstants.LESS_THAN);
		CONDITIONS.put("lesser than", QueryConstants.LESS_THAN);
		CONDITIONS.put("in", QueryConstants.IN);
		CONDITIONS.put("not in", QueryConstants.NOT_IN);
	}

	/**
	 * A search_criteria rule {field, condition, value | values, logical_operator, children} as
	 * criteria; an unknown field or condition is refused with 4001.
	 */
	@Override
	protected Criteria getCriteriaForRule(JSONObject rule) throws Exception
	{
		Criteria crit = null;
		// A rule may have no field and only children, in which case the result is built from the
		// children alone.
		if (rule.has("field"))
		{
			Field f = getSearchableField(rule.getString("field"));
			// A missing condition defaults to is, and conditions are looked up in lower case, so
			// "Contains" and "contains" are the same.
			String cond = rule.optString("condition", "is").toLowerCase();
			// values: a list (a JSON or a Java array), or one value as a list of one
			Object given = rule.opt("values");
			JSONArray vals = given == null || given instanceof JSONArray ? (JSONArray) given : given.getClass().isArray() ? new JSONArray(given) : new JSONArray().put(given);
			if ("between".equals(cond))
			{
				// between needs at least two values: the first is the lower bound and the second
				// the upper, both inclusive.
				crit = getCriteriaForField(f, vals.get(0), QueryConstants.GREATER_EQUAL).and(getCriteriaForField(f, vals.get(1), QueryConstants.LESS_EQUAL));
			}
			else
			{
				Integer cmp = CONDITIONS.get(cond);
				if (cmp == null)
				{
					// An unknown condition is refused by naming "condition", not the field.
					throw new SDPAPIException(4001, "condition");
				}
				Object value;
				// is / is not of several values is in / not in
				if (vals != null && vals.length() > 1 && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL))
				{
					cmp += 8;
				}
				// Each entry of in or not in is converted to the field's stored type, so one entry
				// that cannot be converted fails the whole rule with 4001.
				if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN)
				{
					vals = vals != null ? vals : new JSONArray().put(rule.get("value"));
					List<Object> list = new ArrayList<>();
					for (int i = 0; i < vals.length(); i++)
					{
						list.add(toStored(f, vals.get(i)));
					}
					crit = new Criteria(getCriteriaColumnForField(f), list.toArray(), cmp);
					value = null;
				}
				else
				{
					// The single value comes from value, else from the first entry of values.
					value = rule.opt("value");
					if (value == null && vals != null)
					{
						value = vals.opt(0);
					}
					if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE)
					{
						String v = String.valueOf(value);
						// The wildcard follows the condition: starts with or sw gives v*, ends
						// with or ew gives *v, and the others give *v*. For example, ends with
						// "com" becomes *com. The text is used as given, not converted to the
						// field's type.
						String pattern = cond.startsWith("starts") || "sw".equals(cond) ? v + "*" : cond.startsWith("ends") || "ew".equals(cond) ? "*" + v : "*" + v + "*";
						crit = new Criteria(getCriteriaColumnForField(f), pattern, cmp, false);
					}
					else
					{
						crit = getCriteriaForField(f, value, cmp);
					}
				}
			}
		}
		JSONArray children = rule.optJSONArray("children");
		if (children != null)
		{
			for (int i = 0; i < children.length(); i++)
			{
				JSONObject child = children.getJSONObject(i);
				Criteria c = getCriteriaForRule(child);
				// Each child is joined to what has been built so far, left to right, by its own
				// logical_operator (and when absent), with no precedence. For example a, then or
				// b, then and c gives ((a or b) and c).
				boolean or = "or".equalsIgnoreCase(child.optString("logical_operator", "and"));
				crit = crit == null ? c : (or ? crit.or(c) : crit.and(c));
			}
		}
		return crit;
	}

	private Object toStored(Field f, Object value) throws SDPAPIException
	{
		try
		{
			// Conversion errors of the field type become 4001 naming the field.
			return f.getFieldType().valueOf(f, value);
		}
		catch (RuntimeException e)
		{
			throw new SDPAPIException(4001, f.getName());
		}
	}

	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
	{
		// Null and JSON null are passed on as null, to compare with no value; anything else is
		// converted to the stored type first.
		Object stored = val == null || val == JSONObject.NULL ? null : toStored(field, val);
		return new Criteria(getCriteriaColumnForField(field), stored, comparator);
	}

	protected Column getCriteriaColumnForField(Field field)
	{
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

	/**
	 * Empty hook where a handler restricts the entity's list, rule-search, reference-lookup and
	 * allowed-values queries.
	 */
	public void applyEntityScope(SelectQuery query)
	{
	}

	/**
	 * Empty hook that runs before the list criteria are built; any criteria it sets survive,
	 * because the list criteria are merged into it rather than replacing it.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
	}

	/**
	 * Sorts by list_info sort_field (or sort_fields), else by the identifier; an unknown field is
	 * refused with 4001.
	 */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		JSONArray sortFields = input.getSortFields();
		if (sortFields != null)
		{
			for (int i = 0; i < sortFields.length(); i++)
			{
				JSONObject sf = sortFields.getJSONObject(i);
				// Each entry of sort_fields sorts ascending unless its order is desc, and its
				// field is checked the same way a search field is.
				query.addSortColumn(new SortColumn(getCriteriaColumnForField(getSearchableField(sf.getString("field"))), !"desc".equalsIgnoreCase(sf.optString("order", "asc"))));
			}
		}
		else if (input.getSortField() != null)
		{
			query.addSortColumn(new SortColumn(getCriteriaColumnForField(getSearchableField(input.getSortField())), input.isAscending()));
		}
		// The identifier is always the last sort key, which keeps the page order stable among
		// equal values. It is ascending when no sort_field is set, and otherwise follows
		// sort_field's direction.
		query.addSortColumn(new SortColumn(getIdentifierColumn(), input.getSortField() == null || input.isAscending()));
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		return query;
	}

	protected long getTotalCount(SelectQuery sq) throws SDPAPIException
	{
		return getTotalCount(sq, getIdentifierColumn());
	}

	/**
	 * The number of distinct records the query finds (without its window).
	 */
	protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException
	{
		try
		{
			// The query is cloned so that clearing the range leaves the caller's query intact for
			// the windowed read that follows.
			SelectQuery count = (SelectQuery) sq.clone();
			count.setRange(null);
			DataObject dobj = DataAccess.get(count);
			// The count is the number of the entity's rows held by the DataObject, read in full,
			// not a SQL COUNT.
			return dobj.containsTable(entity.getTableName()) ? dobj.size(entity.getTableName()) : 0;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot count " + entity.getName(), e);
			// Any failure, a bad query included, is logged and answered as 4004.
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * The records of the query's rows of the entity's table, in the query's order, each passed
	 * through the transformer.
	 */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		JSONArray result = new JSONArray();
		DataObject dobj = DataAccess.get(query);
		if (!dobj.containsTable(entity.getTableName()))
		{
			return result;
		}
		EntityTransformer transformer = getTransformer();
		Iterator it = dobj.getRows(entity.getTableName());
		while (it.hasNext())
		{
			EntityBeanObject bean = rowToBean((Row) it.next(), dobj, listInfo);
			// Unlike a single read, only the collections kept with the record are filled
			// (ownedOnly true), one child list request per row and per field.
			fillCollections(bean.getId(), bean, apiRequest, true);
			transformer.transformEntityJSON(bean, listInfo, new HashMap(), apiRequest.navigationInfo);
			result.put(bean);
		}
		return result;
	}

	// ------------------------------------------------------------------ add, update, delete

	/**
	 * Adds the record (or each record of a bulk add).
	 */
	public void add(APIRequest request)
	{
		runForEachRecord(request, EventType.ADD);
	}

	/**
	 * Updates the record (or each record of a bulk update) with the fields given.
	 */
	public void edit(APIRequest request)
	{
		runForEachRecord(request, EventType.UPDATE);
	}

	public APIResult delete(APIRequest request)
	{
		runForEachRecord(request, EventType.DELETE);
		// delete hands back the result that runForEachRecord left on the request; add and edit
		// only leave it there.
		return request.result;
	}

	private void runForEachRecord(APIRequest request, EventType type)
	{
		boolean bulk = request.isBulkOperation();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.getEntityOrRelationshipName(), bulk);
		List<JSONObject> data = new ArrayList<>();
		int count;
		// Ids come from the bulk ids of the input, else from the path id. An add counts the input
		// records instead, so its count is the number of records given.
		Long[] ids = request.inputData != null && request.inputData.getEntityIDs() != null ? request.inputData.getEntityIDs() : request.entityId != null ? new Long[]{request.entityId} : null;
		if (type == EventType.ADD)
		{
			EntityBeanObject[] beans = request.inputData != null ? request.inputData.getBeanObjectArrayInInput() : null;
			count = beans == null ? 0 : beans.length;
		}
		else
		{
			count = ids == null ? 0 : ids.length;
		}
		List<EntityListener> listeners = new ArrayList<>();
		try
		{
			// An empty request is a 4012 naming the entity (for an add) or "id". This, or a
			// failing bulk initiation listener, ends the whole request before any record is
			// touched.
			if (count == 0)
			{
				throw new SDPAPIException(4012, type == EventType.ADD ? entity.getName() : "id");
			}
			listeners = entity.getListeners();
			if (bulk)
			{
				// Bulk listeners fire only for bulk requests, once before all records and once
				// after.
				fireBulk(listeners, request, type, true);
			}
		}
		catch (Exception e)
		{
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			request.setResult(new APIResult(er));
			return;
		}
		for (int i = 0; i < count; i++)
		{
			Long id = type == EventType.ADD ? null : ids[i];
			EntityMessages em = new EntityMessages(id);
			if (request.inputData != null)
			{
				// An update with a single input record applies that record to every id; for
				// example, ids [4, 7] with one record update both with it. Otherwise the i-th
				// record goes with the i-th id.
				request.inputData.setCurrentIndex(type == EventType.UPDATE && request.inputData.getBeanObjectArrayInInput() != null && request.inputData.getBeanObjectArrayInInput().length == 1 ? 0 : i);
			}
			// entityId is set per record, so the handlers and listeners see the record being
			// processed.
			request.entityId = id;
			try
			{
				// Each record has its own transaction. A failure ends that transaction through
				// endTxn without a commit and is recorded in the record's own message set, and the
				// loop goes on with the next record.
				request.beginTxn();
				EntityBeanObject result = processRecord(request, type, id, em, listeners);
				request.commitTxn();
				if (result != null)
				{
					data.add(result);
					em.setId(result.getId());
				}
			}
			catch (Exception e)
			{
				request.endTxn();
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		// After the loop entityId holds the single record's id (for an add, the new id when it
		// succeeded), or null when several records were processed.
		request.entityId = count == 1 ? (type == EventType.ADD && !data.isEmpty() ? ((EntityBeanObject) data.get(0)).getId() : ids != null ? ids[0] : null) : null;
		if (bulk)
		{
			try
			{
				fireBulk(listeners, request, type, false);
			}
			catch (Exception e)
			{
				// A failure of the completion listener is only logged; records already committed
				// stay, and the result is still set.
				LOGGER.log(Level.SEVERE, "Bulk completion listener failed for " + entity.getName(), e);
			}
		}
		// A delete answers with messages only. Add and update answer with the records: an array
		// for bulk, the single record otherwise.
		if (type != EventType.DELETE)
		{
			if (bulk)
			{
				er.setData(data.toArray(new JSONObject[0]));
			}
			else if (!data.isEmpty())
			{
				er.setData(data.get(0));
			}
		}
		request.setResult(new APIResult(er));
	}

	/**
	 * One record through authorisation, validator, beforeDBEvent, the database, afterDBEvent and the
	 * transformer; the result is the record as stored (null after a delete).
	 */
	private EntityBeanObject processRecord(APIRequest request, EventType type, Long id, EntityMessages em, List<EntityListener> listeners) throws Exception
	{
		EntityOperation op = type == EventType.ADD ? EntityOperation.ADD : type == EventType.UPDATE ? EntityOperation.UPDATE : EntityOperation.DELETE;
		EntityBeanObject oldBean = null;
		if (type != EventType.ADD)
		{
			// The old record is read with its collections and marked read-only, so validation and
			// the listeners cannot alter it.
			oldBean = get(id);
			if (oldBean == null)
			{
				throw new SDPAPIException(4007);
			}
			oldBean.markreadonly(true);
		}
		// Update and delete are authorised on the old record. For an add it is null, and
		// checkAuthorization uses the input record instead.
		checkAuthorization(request, op, oldBean, false);
		EntityBeanObject newBean = null;
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		if (type != EventType.DELETE)
		{
			EntityBeanObject input = request.inputData.getCurrentBeanObject();
			if (input == null)
			{
				throw new SDPAPIException(4012, entity.getName());
			}
			if (type == EventType.ADD)
			{
				// An add validates and stores the input record itself, after filling in the parent
				// reference taken from the path.
				newBean = input;
				fillParentReference(request.navigationInfo, newBean);
			}
			else
			{
				// An update works on a copy of the stored record with the input merged over it.
				// Its tracked keys are reset to the input's, so only the fields the caller gave
				// count as changed.
				newBean = (EntityBeanObject) oldBean.clone();
				newBean.markreadonly(false);
				newBean.merge(input);
				newBean.getTrackedJSONKeys().clear();
				newBean.getTrackedJSONKeys().addAll(input.getTrackedJSONKeys());
				newBean.setId(id);
				// Handlers and validators read the whole record as changed, not just what was given.
				request.inputData.setCurrentBeanObject(newBean);
			}
			// Pre-processing on old and new runs first, then the reference ids are resolved, and
			// only then is the diff computed and validated, so references are compared by id.
			DefaultEntityValidator validator = EntityValidatorUtil.getEntityValidatorInstance(entity);
			validator.validateAndPreProcess(oldBean, newBean);
			validator.checkAndFillRefEntityIDs(oldBean, newBean, request);
			diff = computeDiff(oldBean, newBean, input);
			validator.validate(diff, newBean, request);
		}
		// A delete has an empty diff and no new record. An exception from any beforeDBEvent fails
		// the record before anything is written.
		EntityEvent event = new EntityEvent(request, oldBean, newBean, em);
		event.differingValues = diff;
		for (EntityListener l : listeners)
		{
			l.beforeDBEvent(event);
		}
		request.runPreDBOperations();
		EntityBeanObject stored = null;
		if (type == EventType.ADD)
		{
			DataObject dobj = convertToDO(request);
			dobj = DataAccess.add(dobj);
			// The new id is read from the identifier column of the row in the DataObject that
			// DataAccess.add returns.
			Long newId = dobj.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
			request.entityId = newId;
			// Owned collections are saved only after the row has been added and entityId set, so
			// their sub-requests run against the new record.
			saveOwnedRecords(request, diff, null);
			stored = get(newId);
			// History for an add is written into the DataObject that was already added, which is
			// why a second DataAccess.update follows when the entity keeps history.
			addHistoryForOperation(newId, "add", getHistoryDescription("add", stored), dobj, null, request.navigationInfo, null, stored);
			if (entity.isHistoryNeeded())
			{
				DataAccess.update(dobj);
			}
		}
		else if (type == EventType.UPDATE)
		{
			DataObject dobj = getEntityDO(id);
			// The stored DataObject is changed in place with the changed fields. A second, fresh
			// read gives addHistoryForOperation the old state to diff against before the update is
			// written.
			updateDOForEdit(request, dobj);
			addHistoryForOperation(id, "edit", getHistoryDescription("edit", newBean), dobj, getEntityDO(id), request.navigationInfo, oldBean, newBean);
			DataAccess.update(dobj);
			// Link rows and owned collections are written after the record's own row, inside the
			// same transaction.
			linkCollectionRecords(id, newBean);
			saveOwnedRecords(request, diff, oldBean);
			stored = get(id);
		}
		else
		{
			DataObject entityDO = getEntityDO(id);
			// The history of a delete goes into a DataObject of its own, which is written after
			// the delete and only if it received any rows.
			DataObject historyDO = isHistoryToBeCapturedForDelete() ? new WritableDataObject() : null;
			// The history of a delete keeps the id of its history row on the old record (sub_history_id).
			oldBean.markreadonly(false);
			// The old record is made writable only for the history call, then read-only again
			// before the delete.
			addHistoryForOperation(id, "delete", getHistoryDescription("delete", oldBean), historyDO, entityDO, request.navigationInfo, oldBean, null);
			oldBean.markreadonly(true);
			// handleDelete receives the DataObject and the old record; the base version deletes by
			// identifier alone.
			handleDelete(entityDO, request, oldBean);
			if (historyDO != null && !historyDO.isEmpty())
			{
				DataAccess.add(historyDO);
			}
			event.setDeleteSuccess(true);
		}
		// After a delete new_beanobj is null, and the workflow receives the old record in place of
		// a new one.
		event.new_beanobj = stored;
		// A QEvent is queued on the request for every record, whatever the operation.
		request.qEvents.add(new QEvent(op, entity, stored, oldBean, request.navigationInfo));
		for (EntityListener l : listeners)
		{
			l.afterDBEvent(event);
		}
		// The workflow runs after afterDBEvent and before the final transform, still inside the
		// record's transaction, since runForEachRecord commits only after this returns.
		invokeWorkFlow(op, stored != null ? stored : oldBean, oldBean);
		if (stored != null)
		{
			// The transformer's final touches apply only to the answer, after the listeners and
			// the workflow have seen the stored form.
			getTransformer().transformEntityJSON(stored, null, new HashMap(), request.navigationInfo);
		}
		return stored;
	}

	private void fireBulk(List<EntityListener> listeners, APIRequest request, EventType type, boolean initiation) throws Exception
	{
		EntityEvent event = new EntityEvent(request, null, null, new EntityMessages());
		event.setType(type);
		String hook = initiation ? "bulkInitiationEvent" : "bulkCompletionEvent";
		for (EntityListener l : listeners)
		{
			// getMethod finds the listener's public hook, declared or inherited. The hook is
			// called only when it carries a ListenerEvent whose eventType is this operation, alone
			// or inside ListenerEvents.
			Method m = l.getClass().getMethod(hook, EntityEvent.class);
			List<EntityListener.ListenerEvent> declared = new ArrayList<>();
			if (m.getAnnotation(EntityListener.ListenerEvent.class) != null)
			{
				declared.add(m.getAnnotation(EntityListener.ListenerEvent.class));
			}
			if (m.getAnnotation(EntityListener.ListenerEvents.class) != null)
			{
				declared.addAll(Arrays.asList(m.getAnnotation(EntityListener.ListenerEvents.class).value()));
			}
			for (EntityListener.ListenerEvent le : declared)
			{
				if (le.eventType() == type)
				{
					if (initiation)
					{
						l.bulkInitiationEvent(event);
					}
					else
					{
						l.bulkCompletionEvent(event);
					}
					// A hook runs at most once per listener, even when several of its annotations
					// match.
					break;
				}
			}
		}
	}

	/**
	 * The fields the input gives whose value differs from the stored one (all given fields for an
	 * add); a reference differs by the id of the record it refers to, and holds that id.
	 */
	protected Map<String, FieldDiff> computeDiff(EntityBeanObject oldBean, EntityBeanObject newBean, EntityBeanObject input)
	{
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		// Only keys present in the input are examined, so a field the caller left out never
		// appears in the diff, even if validation changed it in the new record.
		for (String key : input.keySet())
		{
			Object newValue = newBean.opt(key);
			Object oldValue = oldBean != null ? oldBean.opt(key) : null;
			// For an add every given key counts as a change, even one given as null.
			if (oldBean == null || !sameValue(oldValue, newValue))
			{
				Field f = entity.getFieldByName(key);
				boolean isRef = f != null && f.getRefEntityName() != null && !f.isCollection();
				// Reference values are stored in the diff as ids. For example, {id: "12"} against
				// {id: 5} records 5 and 12 as Longs.
				diff.put(key, new FieldDiff(key, isRef ? refId(oldValue) : oldValue, isRef ? refId(newValue) : newValue));
			}
		}
		return diff;
	}

	private static Object refId(Object value)
	{
		// An object gives its id and a bare value is its own id. JSON null gives null, an object
		// without an id is returned as it is, and a non-numeric id keeps the original value.
		Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		if (id == null || id == JSONObject.NULL)
		{
			return value == JSONObject.NULL ? null : value;
		}
		try
		{
			return Long.valueOf(id.toString());
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	private static boolean sameValue(Object a, Object b)
	{
		// Null and JSON null count as the same value.
		if (a == null || a == JSONObject.NULL)
		{
			return b == null || b == JSONObject.NULL;
		}
		if (b == null || b == JSONObject.NULL)
		{
			return false;
		}
		// Two objects are equal by id when both have one, compared as text, so {id: 3} equals {id:
		// "3"}. Otherwise they are compared by value, and two objects with neither id nor value
		// are never equal.
		if (a instanceof JSONObject && b instanceof JSONObject)
		{
			Object ia = ((JSONObject) a).opt("id");
			Object ib = ((JSONObject) b).opt("id");
			if (ia != null && ib != null)
			{
				return ia.toString().equals(ib.toString());
			}
			Object va = ((JSONObject) a).opt("value");
			Object vb = ((JSONObject) b).opt("value");
			return va != null && vb != null && va.toString().equals(vb.toString());
		}
		// Everything else compares by text, so 5 and "5" are the same value.
		return a.toString().equals(b.toString());
	}

	/**
	 * A DataObject with the new row of the entity's table, its columns from the input.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		return buildDataObject(apiRequest);
	}

	/**
	 * The DataObject of the request's record, as the generic conversion builds it.
	 */
	public DataObject buildDataObject(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row(entity.getTableName());
		// Only fields on the entity's own table go into the main row; fields on joined tables are
		// added afterwards through fillJoinedRows, flagged as an add.
		fillRow(row, apiRequest.inputData.getCurrentBeanObject(), null);
		dobj.addRow(row);
		fillJoinedRows(dobj, row, apiRequest.inputData.getCurrentBeanObject(), true);
		return dobj;
	}

	/**
	 * Sets the columns of the fields the record changes on the stored row.
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		Row row = dobj.getFirstRow(entity.getTableName());
		EntityBeanObject input = EntityBeanObject.getNewBeanObject(entity);
		EntityBeanObject record = apiRequest.inputData.getCurrentBeanObject();
		// The columns written are the keys that EntityBeanUtil.getDiff reports between the old
		// record (taken from the request's authInfo) and the merged record; keys the record lacks
		// are skipped.
		for (String key : EntityBeanUtil.getDiff(apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null, record).keySet())
		{
			if (record.has(key))
			{
				input.put(key, record.get(key));
			}
		}
		fillRow(row, input, apiRequest.entityId);
		dobj.updateRow(row);
		fillJoinedRows(dobj, row, input, false);
	}

	/**
	 * Sets the columns of the fields that live on a table joined one to one to the entity's; the
	 * joined row is added (linked to the entity's row) when the record has none yet; with a new
	 * record, only for the joins that the metadata marks "add".
	 */
	private void fillJoinedRows(DataObject dobj, Row row, EntityBeanObject input, boolean adding) throws Exception
	{
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		EntityTransformer transformer = getTransformer();
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			JSONObject j = joins.getJSONObject(i);
			// On an add, a join not marked "add" is skipped entirely, so its fields are not stored
			// with a new record.
			if (adding && !j.optBoolean("add"))
			{
				continue;
			}
			String table = j.getString("table");
			Row joined = null;
			boolean isNew = false;
			for (String key : input.keySet())
			{
				Field f = entity.getFieldByName(key);
				if (f == null || f.isIdentifier() || f.getColumnName() == null || f.isCollection() || !table.equalsIgnoreCase(f.getTableName()))
				{
					continue;
				}
				// The joined row is found or created only at the first given field on its table,
				// so a join none of whose fields were given is not touched.
				if (joined == null)
				{
					joined = getJoinedRow(dobj, row, table);
					if (joined == null)
					{
						joined = new Row(table);
						for (int c = 0; c < j.getJSONArray("columns").length(); c++)
						{
							String column = j.getJSONArray("columns").getString(c);
							String refColumn = j.getJSONArray("ref_columns").getString(c);
							// a new row of a table that the entity's row refers to gives that row its key
							if (row.get(column) == null)
							{
								row.set(column, joined.get(refColumn));
							}
							else
							{
								// Otherwise the joined row takes the entity row's value in its key
								// column, linking it the same way the join condition reads it.
								joined.set(refColumn, row.get(column));
							}
						}
						isNew = true;
					}
				}
				// Values go through getValueToStore, so references given as {name} are resolved to
				// ids here as well.
				joined.set(f.getColumnName(), transformer.getValueToStore(f, input.opt(key)));
			}
			if (joined != null)
			{
				if (isNew)
				{
					dobj.addRow(joined);
				}
				else
				{
					dobj.updateRow(joined);
				}
			}
		}
	}

	private void fillRow(Row row, EntityBeanObject input, Long id) throws Exception
	{
		EntityTransformer transformer = getTransformer();
		for (String key : input.keySet())
		{
			Field f = entity.getFieldByName(key);
			// Identifier fields, fields without a column, collections, fields on other tables, and
			// keys with no field at all are skipped silently rather than refused.
			if (f == null || f.isIdentifier() || f.getColumnName() == null || f.isCollection() || !entity.getTableName().equalsIgnoreCase(f.getTableName()))
			{
				continue;
			}
			row.set(f.getColumnName(), transformer.getValueToStore(f, input.opt(key)));
		}
	}

	/**
	 * Deletes the entity's row of the record.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		// Deletes by a criteria on the identifier column rather than through the DataObject read
		// before.
		DataAccess.delete(new Criteria(getIdentifierColumn(), entityJSON.getId(), QueryConstants.EQUAL));
	}

	// ------------------------------------------------------------------ references and allowed values

	/**
	 * The id of the referred record given as {id} or {name}; refused with 4001 when there is no
	 * such record.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
	{
		Object idValue = thisEntityJSON.opt("id");
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addAllColumns(sq);
		Criteria crit;
		// An id takes precedence over a name. The id is parsed from its text, so "12" and 12 both
		// work.
		if (idValue != null && idValue != JSONObject.NULL)
		{
			crit = new Criteria(getIdentifierColumn(), Long.valueOf(idValue.toString()), QueryConstants.EQUAL);
		}
		else if (thisEntityJSON.has("name") && entity.getFieldByName("name") != null)
		{
			Field nameField = entity.getFieldByName("name");
			// A name is looked up case-insensitively, and only when the entity has a field called
			// name.
			crit = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), thisEntityJSON.get("name"), QueryConstants.EQUAL, false);
		}
		else
		{
			throw new SDPAPIException(4001, referringField.getName());
		}
		// The base allowed-values criteria is merged in, so a record that exists but falls outside
		// that criteria is refused with 4001 like a missing one.
		crit = SDPAPIUtil.mergeCriteria(crit, getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, new ArrayList<Join>(), APIContext.getAPIRequest()));
		sq.setCriteria(crit);
		applyEntityScope(sq);
		DataObject dobj = DataAccess.get(sq);
		if (!dobj.containsTable(entity.getTableName()))
		{
			throw new SDPAPIException(4001, referringField.getName());
		}
		// When several records match, the first row's id is returned.
		return dobj.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
	}

	/**
	 * The records a reference field of the referring entity may point at: this entity's records
	 * under the allowed-values criteria and the list's search, as maps of getFieldsForAllowedValues.
	 */
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException
	{
		try
		{
			AllowedValues av = new AllowedValues(referringField.getName(), listInfo);
			// appendAllowedValues takes the referring record and its current value from the
			// allowed-values info of list_info.
			appendAllowedValues(referringEntity, referringField, av, listInfo != null ? listInfo : new ListInfo());
			return av;
		}
		catch (SDPAPIException e)
		{
			// An SDPAPIException passes through as it is; any other failure is logged and becomes
			// 4004.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Allowed values of " + entity.getName() + " failed", e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Adds a page (list_info) of the allowed records to the allowed values.
	 */
	protected void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValues, ListInfo listInfo) throws Exception
	{
		ListInfo.AllowedValuesInfo info = listInfo.getAllowedValuesInfo();
		Long referringEntityId = info != null ? info.getReferringEntityId() : null;
		Object currentValueInDB = info != null ? info.getCurrentValueInDB() : null;
		// A current value that is not a Long is passed on as null.
		SelectQuery sq = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) null, currentValueInDB instanceof Long ? (Long) currentValueInDB : null, APIContext.getAPIRequest());
		sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), getSearchCriteria(listInfo, sq)));
		handleSortField(listInfo, sq);
		// Unlike getList, exactly row_count rows are fetched, so no has-more flag is worked out
		// here.
		sq.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount()));
		DataObject dobj = DataAccess.get(sq);
		if (dobj.containsTable(entity.getTableName()))
		{
			String[] fields = getFieldsForAllowedValues();
			Iterator it = dobj.getRows(entity.getTableName());
			while (it.hasNext())
			{
				EntityBeanObject bean = rowToBean((Row) it.next(), dobj, null);
				HashMap<String, Object> value = new HashMap<>();
				// Each allowed value is a map of those getFieldsForAllowedValues fields that the
				// record holds.
				for (String fname : fields)
				{
					if (bean.has(fname))
					{
						value.put(fname, bean.get(fname));
					}
				}
				allowedValues.add(value);
			}
		}
	}

	/**
	 * The criteria on the records a reference may take: the base criteria, then the entity's
	 * modification of it.
	 */
	protected Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, ArrayList<Join> joins) throws Exception
	{
		// The hooks may add to the joins list the joins their criteria need; allowedValuesQuery
		// then adds those joins to the query.
		ArrayList<Join> j = joins != null ? joins : new ArrayList<>();
		Criteria crit = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, j, apiRequest);
		return modifyCriteriaForReferEntityAllowedValues(crit, referringEntity, referringEntityId, referringField, thisEntityData, currentValueInDB, j, apiRequest);
	}

	/**
	 * The query of the records a reference may take.
	 */
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception
	{
		SelectQuery sq = allowedValuesQuery(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// A reference given as {id} (or {name}) asks about the record it names: the query is narrowed to it.
		Object idValue = thisEntityJSON != null ? thisEntityJSON.opt("id") : null;
		Field nameField = entity.getFieldByName("name");
		// For example, {id: 9} adds identifier = 9, and {name: "x"} adds a case-insensitive name
		// match when the entity has a name field; otherwise the query stays as allowedValuesQuery
		// built it.
		Criteria given = idValue != null && idValue != JSONObject.NULL ? new Criteria(getIdentifierColumn(), Long.valueOf(idValue.toString()), QueryConstants.EQUAL)
			: thisEntityJSON != null && thisEntityJSON.has("name") && nameField != null ? new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), thisEntityJSON.get("name"), QueryConstants.EQUAL, false) : null;
		if (given != null)
		{
			sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), given));
		}
		return sq;
	}

	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValuesInDB, APIRequest apiRequest) throws Exception
	{
		return allowedValuesQuery(referringEntity, referringField, referringEntityId, thisEntityData, currentValuesInDB, apiRequest);
	}

	private SelectQuery allowedValuesQuery(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception
	{
		ArrayList<Join> joins = new ArrayList<>();
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addAllColumns(sq);
		Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, joins);
		for (Join j : joins)
		{
			sq.addJoin(j);
		}
		if (crit != null)
		{
			// The hooks' criteria become the query's criteria, and the entity scope is applied
			// after them.
			sq.setCriteria(crit);
		}
		applyEntityScope(sq);
		return sq;
	}

	protected String[] getFieldsForAllowedValues()
	{
		// Since only the fields a record holds are copied, an entity without a name field yields
		// just the id.
		return new String[]{"id", "name"};
	}

	/**
	 * Empty hook that returns the criteria given (null from its callers here); a handler narrows
	 * here which records may be referred to.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return crit;
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	public String getReferringColumnName(Field refField) throws Exception
	{
		return refField.getColumnName();
	}

	public String getParentColumnName(Field identifierField, String parentTable, String childTable)
	{
		return identifierField.getColumnName();
	}

	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception
	{
		return info;
	}

	// ------------------------------------------------------------------ metainfo

	/**
	 * The entity's fields as the forms read them: name, display name, type, reference entity and
	 * rules.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject fields = new JSONObject();
		for (Field f : entity.getFields())
		{
			// Fields excluded by includeFieldInMetainfo, internal ones by default, are left out
			// entirely.
			if (!includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo))
			{
				continue;
			}
			JSONObject meta = new JSONObject();
			meta.put("name", f.getName());
			meta.put("display_name", f.getDisplayValue());
			meta.put("type", f.getType());
			meta.put("mandatory", f.isMandatory());
			meta.put("read_only", f.isReadOnly());
			meta.put("unique", f.isUnique());
			// ref_entity and display_type appear only when the field has them, so readers must
			// treat them as optional.
			if (f.getRefEntityName() != null)
			{
				meta.put("ref_entity", f.getRefEntityName());
			}
			if (f.getDisplayType() != null)
			{
				meta.put("display_type", f.getDisplayType());
			}
			fields.put(f.getName(), meta);
		}
		return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("display_name", entity.getDisplayValue()).put("fields", fields);
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		return !field.isInternal();
	}

	protected boolean includeChildFields(Field f, Field childfield, InputData inputData)
	{
		return !childfield.isInternal();
	}

	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception
	{
		return new JSONArray();
	}

	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String operation)
	{
		JSONArray fields = new JSONArray();
		for (Field f : entity.getFields())
		{
			// Read-only and non-editable fields are listed whatever the record or operation.
			if (f.isReadOnly() || f.isNonEditable())
			{
				fields.put(f.getName());
			}
		}
		return fields;
	}

	// ------------------------------------------------------------------ history

	/**
	 * The history of an operation on a record: the changed fields. The entities that keep a history
	 * table write it in their handlers.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// A delete records the name it had as its only change; an edit that changed nothing writes no history.
		List<FieldDiff> diffs = "delete".equals(operation) ? new ArrayList<>() : getDiff(olddo, newdo);
		// For a delete, the name comes from the old DataObject. The history row is written only
		// when history is kept and newdo is given, which for a delete is the separate history
		// DataObject.
		String deletedName = "delete".equals(operation) ? getNameFieldValueForEntity(entity, olddo, diffs) : null;
		if (deletedName != null)
		{
			diffs.add(new FieldDiff(getNameField(entity).getName(), deletedName, null));
		}
		// An add or a delete writes history even without changes, an edit only when something
		// changed. For example, an edit that sets subject to its current value yields no diff and
		// no row.
		if (entity.isHistoryNeeded() && newdo != null && (!"edit".equals(operation) || !diffs.isEmpty()))
		{
			// entityIDMap carries the ids along the navigation path; it feeds the operation name
			// and the history row.
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			Row row = new Row(entity.getHistoryTable());
			row.set(entity.getHistoryFKCol(), id);
			// The user is the logged-in user of the API context, not the request's userId.
			fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, null);
			newdo.addRow(row);
			if (entity.getHistoryDiffTable() != null)
			{
				// The diff rows go into the same DataObject and point at the history row just
				// added.
				fillHistoryDiffRow(entity, diffs, entity.getHistoryDiffTable(), newdo, olddo, row);
			}
		}
		// The diffs are returned even when no history row was written.
		return diffs;
	}

	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
	}

	/**
	 * The details a parent's history row keeps of an operation on one of its child records: the
	 * child entity, the operation and the ids of the records on the child's path.
	 */
	protected JSONObject fillFKMappingsForChildHistory(String operationName, String childEntityName, Map<String, Long> entityIDMap)
	{
		JSONObject details = new JSONObject().put("child_entity", childEntityName).put("child_operation", operationName);
		if (entityIDMap != null)
		{
			// The id of each entity on the path is added under its name, beside child_entity and
			// child_operation.
			entityIDMap.forEach(details::put);
		}
		return details;
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
	}

	/**
	 * The columns of the entity's table that differ between two DataObjects of the record.
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		String table = entity.getTableName();
		Row oldRow = olddo != null && olddo.containsTable(table) ? olddo.getFirstRow(table) : null;
		Row newRow = newdo != null && newdo.containsTable(table) ? newdo.getFirstRow(table) : null;
		for (Field f : entity.getFields())
		{
			// Only fields on the entity's own table are compared, so fields on joined tables never
			// appear in this history.
			if (f.getColumnName() == null || f.isCollection() || !table.equalsIgnoreCase(f.getTableName()))
			{
				continue;
			}
			Object ov = oldRow != null ? oldRow.get(f.getColumnName()) : null;
			Object nv = newRow != null ? newRow.get(f.getColumnName()) : null;
			// A null and a value differ; two nulls do not.
			if (ov == null ? nv != null : !ov.equals(nv))
			{
				diffs.add(new FieldDiff(f.getName(), ov, nv));
			}
		}
		return diffs;
	}

	public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception
	{
		return getDiff(olddo, newdo);
	}

	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception
	{
		return getDiff(null, childDO);
	}

	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// Only the keys that history_columns maps are written. For example, with {"operation":
		// "OPERATION", "time": "OPERATIONTIME"} only those two columns get values, and user,
		// description and the others are skipped.
		setIfColumn(r, "operation", operation);
		setIfColumn(r, "user", userId);
		setIfColumn(r, "by", userId);
		setIfColumn(r, "time", System.currentTimeMillis());
		setIfColumn(r, "description", desc);
		setIfColumn(r, "entity", entity.getName());
		setIfColumn(r, "helpdesk", com.calvodex.mdh.MDHThreadLocal.getHelpdesk());
	}

	private void setIfColumn(Row r, String key, Object value)
	{
		String col = historyColumns.get(key);
		if (col != null)
		{
			r.set(col, value);
		}
	}

	/**
	 * One row of the diff table for each changed field, pointing at the history row by its key
	 * column; the columns are named in historyDiffColumns ("field", "previous_value",
	 * "current_value").
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
	{
		// Each diff row stores the history row's value of its first primary-key column, which is
		// how getHistoryJSON finds the diff rows of a history row.
		String historyKey = historyRow.getTableDefinition().getPrimaryKey().getColumnList().get(0);
		// No diff was computed (an add or delete without history of its own): no diff rows.
		for (FieldDiff diff : historyDiffValues != null ? historyDiffValues : new ArrayList<FieldDiff>())
		{
			Row diffRow = new Row(hisDiff);
			diffRow.set(historyDiffColumns.getOrDefault("history", historyKey), historyRow.get(historyKey));
			setDiffColumn(diffRow, "field", diff.getFieldOrColName());
			// Old and new values are stored as text; null stays null.
			setDiffColumn(diffRow, "previous_value", diff.getOldValue() != null ? diff.getOldValue().toString() : null);
			setDiffColumn(diffRow, "current_value", diff.getNewValue() != null ? diff.getNewValue().toString() : null);
			newDO.addRow(diffRow);
		}
	}

	private void setDiffColumn(Row r, String key, Object value)
	{
		String col = historyDiffColumns.get(key);
		if (col != null)
		{
			r.set(col, value);
		}
	}

	/**
	 * The workflow rules of the entity's module run on a change that reached the database
	 * (triggers, after the save). The rule engine is reached by name, so the pipeline also runs
	 * where it is not built in.
	 */
	protected void invokeWorkFlow(EntityOperation op, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception
	{
		Class<?> util;
		try
		{
			util = Class.forName("com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil");
		}
		catch (ClassNotFoundException e)
		{
			// Without the workflow classes, nothing is run.
			return;
		}
		try
		{
			Object module = util.getMethod("getWorkFlowModule", Entity.class).invoke(null, entity);
			// getInstance returns an Optional; an empty one means no workflow for this module, and
			// then no method is called.
			Object instance = ((java.util.Optional<?>) util.getMethod("getInstance", String.class).invoke(null, module)).orElse(null);
			for (Method m : instance != null ? util.getMethods() : new Method[0])
			{
				// invokeWorkFlow(WorkFlowType, WorkFlowInvocationType, newBean, oldBean, operation, internal event)
				Class[] params = m.getParameterTypes();
				// Every public method named invokeWorkFlow with six parameters is called, its
				// first two arguments being the TRIGGER and POST_DB constants of its own parameter
				// enums.
				if ("invokeWorkFlow".equals(m.getName()) && params.length == 6)
				{
					m.invoke(instance, Enum.valueOf(params[0], "TRIGGER"), Enum.valueOf(params[1], "POST_DB"), newBean, oldBean, op, null);
				}
			}
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// A failure inside the workflow is thrown as its own exception, so it fails the record
			// like any other error; a cause that is an Error makes the wrapping exception be
			// thrown instead.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	// ------------------------------------------------------------------ inline media

	private static final java.util.regex.Pattern INLINE_MEDIA = java.util.regex.Pattern.compile("/api/v3/[\\w/]+/images/(\\d+)");

	/**
	 * Whether a media item already associated with a record may be copied into a field of this
	 * entity; the entities whose media are shared settings (types, modules) allow it.
	 */
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId)
	{
		return false;
	}

	/**
	 * Before a delete: the media shown inline in the HTML fields of the record of the current
	 * request. The history of the base entity keeps no files.
	 */
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments, ArrayList<java.io.File> historyAttachments) throws Exception
	{
		// The record is read again by the entity id of the thread's current input; when there is
		// no record, nothing is collected.
		EntityBeanObject bean = get(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		for (Field f : bean != null ? entity.getFields() : new ArrayList<Field>())
		{
			if (f.isHtml() && bean.opt(f.getName()) instanceof String)
			{
				// Every match of the inline image URL pattern in an HTML field adds the number of
				// its last path segment; for example, .../images/42 adds 42.
				java.util.regex.Matcher m = INLINE_MEDIA.matcher(bean.getString(f.getName()));
				while (m.find())
				{
					htmlAttachments.add(Long.valueOf(m.group(1)));
				}
			}
		}
	}

	/**
	 * After a delete: the inline media of the deleted record are marked deleted.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest, ArrayList<Long> htmlAttachments) throws Exception
	{
		if (!htmlAttachments.isEmpty())
		{
			// One update marks all the collected media as deleted in MediaDetails; their rows stay
			// in the table.
			com.adventnet.ds.query.UpdateQuery uq = new com.adventnet.ds.query.UpdateQueryImpl("MediaDetails");
			uq.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), htmlAttachments.toArray(), QueryConstants.IN));
			uq.setUpdateColumn("ISDELETED", true);
			DataAccess.update(uq);
		}
	}

	/**
	 * Whether the user may copy an inline image of another record into this one: the user must be
	 * able to read the record that holds the image.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
	{
		Entity parent = mediaNavigationInfo.getParentEntity();
		// Permission is an actual GET of the parent record as that user, and the success of that
		// call is the answer; a navigation without a parent entity is refused.
		return parent != null && SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeGetAPI(parent.getName(), mediaNavigationInfo.getParentId(), null, userId, false, false, false, null));
	}

	/**
	 * Whether an inline image of this entity's records may be copied to a static URL: only an image
	 * that belongs to a record of this entity.
	 */
	public boolean isImageAPIToStaticUrlConversionAllowed(Row mediaRow, String apiUrl, String destinationDir) throws Exception
	{
		// The media row's MODULE must equal the entity's name exactly.
		return entity.getName().equals(mediaRow.get("MODULE"));
	}

	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception
	{
		JSONArray history = new JSONArray();
		if (dob != null && historyTable != null && dob.containsTable(historyTable))
		{
			Iterator it = dob.getRows(historyTable);
			while (it.hasNext())
			{
				// {id, operation, time, entity: {name, display_name}, <entity>: {id}, diff: [{field, previous_value, current_value}]}
				Row row = (Row) it.next();
				// The first primary-key column of each history row is both its id and the value
				// its diff rows point at.
				String key = row.getTableDefinition().getPrimaryKey().getColumnList().get(0);
				// Operation and time come from the history_columns mapping, else from the columns
				// OPERATION and OPERATIONTIME.
				JSONObject json = new JSONObject().put("id", row.get(key)).put("operation", row.get(historyColumns.getOrDefault("operation", "OPERATION")))
					.put("time", row.get(historyColumns.getOrDefault("time", "OPERATIONTIME"))).put("entity", new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()))
					.put(entity.getName(), new JSONObject().put("id", row.get(getHistoryFKColumnName())));
				JSONArray diff = new JSONArray();
				// The diff rows of each history row are picked out of the one diff DataObject;
				// without diff data the list is empty.
				Iterator diffs = historyDiffDO != null && hisdiff != null && historyDiffDO.containsTable(hisdiff) ? historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, historyDiffColumns.getOrDefault("history", key)), row.get(key), QueryConstants.EQUAL)) : new ArrayList<>().iterator();
				while (diffs.hasNext())
				{
					Row d = (Row) diffs.next();
					JSONObject one = transformHistoryDiffJson(new JSONObject().put("field", d.get(historyDiffColumns.get("field"))).put("previous_value", d.get(historyDiffColumns.get("previous_value"))).put("current_value", d.get(historyDiffColumns.get("current_value"))));
					// transformHistoryDiffJson may return null to drop an entry.
					if (one != null)
					{
						diff.put(one);
					}
				}
				history.put(transformHistoryJson(json.put("diff", diff), row));
			}
		}
		return history;
	}

	/**
	 * The order of a record's changed fields in its history; as the caller gives by default.
	 */
	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception
	{
		return sortColumns;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
	{
		return historyJson;
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		// The changed field as {name, display_name}.
		String name = histDiff.getString("field");
		// The display name comes from the entity's field; an unknown field shows its stored name.
		Field field = EntityFields.getFieldByName(entity, name);
		return histDiff.put("field", new JSONObject().put("name", name).put("display_name", field != null ? field.getDisplayValue() : name));
	}

	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception
	{
		return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted)
	{
		// An encrypted value is hidden as null; otherwise only the current value is returned.
		return isEncrypted ? null : currentValue;
	}

	protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
	{
		return null;
	}

	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
	{
		return operation;
	}

	protected boolean isHistoryToBeCapturedForDelete()
	{
		// A delete prepares history whenever a history table is named, but addHistoryForOperation
		// writes no row unless isHistoryNeeded, and the empty DataObject is then never added.
		return entity.getHistoryTable() != null;
	}

	protected Field getNameField(Entity entityObj)
	{
		return entityObj.getFieldByName("name");
	}

	protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		Field nameField = getNameField(entity);
		if (nameField == null || dataObject == null || !dataObject.containsTable(nameField.getTableName()))
		{
			return null;
		}
		// The name is the first value of the name column in the given DataObject, which for a
		// delete holds the record as it was.
		Object value = dataObject.getFirstValue(nameField.getTableName(), nameField.getColumnName());
		return value == null ? null : value.toString();
	}

	protected Object getNameForReferEntity(Object value, Field field) throws Exception
	{
		if (value == null || field.getRefEntity() == null)
		{
			return value;
		}
		// Uses this handler's reference cache; when the record is missing, the raw value is
		// returned.
		EntityBeanObject partial = getRefPartialData(field.getRefEntity(), Long.valueOf(value.toString()));
		return partial != null ? partial.opt("name") : value;
	}

	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
	{
		return null;
	}

	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row historyDiffRow) throws Exception
	{
		return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}

	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception
	{
		// Nulls become JSON null, so both keys are always present.
		return new JSONObject().put("field", fieldOrColName).put("current_value", curVal == null ? JSONObject.NULL : curVal).put("previous_value", prevVal == null ? JSONObject.NULL : prevVal);
	}

	/**
	 * Adds the HTML fields whose text differs between the record before and after the change.
	 */
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> historyDiffValues) throws Exception
	{
		for (Field f : EntityFields.getHtmlFields(entity))
		{
			Object ov = oldBean != null ? oldBean.opt(f.getName()) : null;
			Object nv = newBean != null ? newBean.opt(f.getName()) : null;
			if (ov == null ? nv != null : !ov.equals(nv))
			{
				historyDiffValues.add(new FieldDiff(f.getName(), ov, nv));
			}
		}
	}

	/**
	 * Adds the field when its column differs between the two DataObjects (under the parent field's
	 * name, when given).
	 */
	protected void addDiffForField(DataObject olddo, DataObject newdo, Field field, Field parentField, List<FieldDiff> historyDiffValues) throws Exception
	{
		String table = field.getTableName();
		Object ov = olddo != null && olddo.containsTable(table) ? olddo.getFirstValue(table, field.getColumnName()) : null;
		Object nv = newdo != null && newdo.containsTable(table) ? newdo.getFirstValue(table, field.getColumnName()) : null;
		if (ov == null ? nv != null : !ov.equals(nv))
		{
			// Nested fields are named parent.field; for example, field city under address gives
			// address.city.
			historyDiffValues.add(new FieldDiff(parentField != null ? parentField.getName() + "." + field.getName() : field.getName(), ov, nv));
		}
	}

	/**
	 * The history tables of records reached through the parent ("historyTable",
	 * "historyDiffTable"); null when they are the entity's own.
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo)
	{
		return null;
	}

	/**
	 * The column of a field under an aggregate function ("count", "max", "min", "sum", "distinct").
	 */
	protected Column getFunctionalColumn(Field field, String function)
	{
		Column column = getCriteriaColumnForField(field);
		switch (function.toLowerCase())
		{
			case "count":
				return column.count();
			case "max":
				return column.maximum();
			case "min":
				return column.minimum();
			case "sum":
				return column.summation();
			case "distinct":
				return column.distinct();
			default:
				// Any other function name is an IllegalArgumentException, not an API refusal.
				throw new IllegalArgumentException(function);
		}
	}

	/**
	 * A user as history shows it: {id, name}.
	 */
	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		return new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId));
	}

	/**
	 * The operation name history shows; as stored by default.
	 */
	protected String transformOperationName(String operationName, DataObject historyDiffDO)
	{
		return operationName;
	}

	protected Long getOperTimeForHistory()
	{
		return System.currentTimeMillis();
	}

	// ------------------------------------------------------------------ other hooks

	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
	{
	}

	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
		sq.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
		// The rows of the field's table are those whose parent column (by default the identifier's
		// column name, from getParentColumnName) holds the id.
		sq.setCriteria(new Criteria(Column.getColumn(field.getTableName(), getParentColumnName(entity.getIdentifierField(), entity.getTableName(), field.getTableName())), id, QueryConstants.EQUAL));
		return sq;
	}

	public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId)
	{
		// The token is bound to the request's user only when appendUserId is set, and uses the
		// default expiry for file tokens.
		return com.calvodex.servicedesk.v3api.utils.FileInfoUtil.getFileToken(entityName, entityId, appendUserId ? apiRequest.userId : null, com.calvodex.servicedesk.v3api.utils.FileInfoUtil.getDefaultExpiryTimeForFileToken());
	}

	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception
	{
	}

	/**
	 * The name a list of this entity is answered under: the parent's field it is reached through,
	 * else the entity's plural name.
	 */
	protected String getPluralName(NavigationInfo navigationInfo)
	{
		// For example, a list reached through a parent field named softwares is answered as
		// softwares, whatever the entity's plural name.
		return navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : entity.getPluralName();
	}

	/**
	 * Whether the cascade data of a delete already holds the record.
	 */
	protected boolean isIdPresentForDeletion(HashMap<Entity, List<Pair<Long, APIRequest>>> cascadeData, Entity entity, Long id)
	{
		List<Pair<Long, APIRequest>> records = cascadeData.get(entity);
		if (records != null)
		{
			for (Pair<Long, APIRequest> record : records)
			{
				// The entity's pending pairs are scanned one by one; an entity without entries
				// gives false.
				if (id.equals(record.getLeft()))
				{
					return true;
				}
			}
		}
		return false;
	}

	protected Map<String, String> getHistoryColumns()
	{
		return historyColumns;
	}

	protected String getHistoryFKColumnName()
	{
		return entity.getHistoryFKCol();
	}

	protected String getColumnNameForHistoryDiff(Field field)
	{
		return field.getColumnName();
	}

	/**
	 * The ids the request is on (its bulk ids, else its id).
	 */
	protected Long[] getInputIds(APIRequest apiRequest)
	{
		Long[] ids = apiRequest.inputData != null ? apiRequest.inputData.getEntityIDs() : null;
		// Always returns an array, empty when the request names no ids.
		return ids != null ? ids : apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : new Long[0];
	}

	/**
	 * Joins the table of a field (on another table than the entity's) on the identifier column.
	 */
	public void addJoinToQuery(SelectQuery query, Field field) throws Exception
	{
		Field id = entity.getIdentifierField();
		if (!field.getTableName().equalsIgnoreCase(id.getTableName()))
		{
			// The join uses the identifier's column name on both tables, so the other table must
			// hold the record's id under that same column name.
			query.addJoin(new Join(id.getTableName(), field.getTableName(), new String[]{id.getColumnName()}, new String[]{id.getColumnName()}, Join.LEFT_JOIN));
		}
	}

	/**
	 * Refuses (4001) a search on a field the entity does not have or cannot search.
	 */
	protected void validateSearchCriteria(ListInfo input) throws SDPAPIException
	{
		if (input.getSearchInput() != null)
		{
			for (ListInfo.SearchInput in : input.getSearchInput())
			{
				// Only search_fields are checked here; the search_criteria rule is checked while
				// it is converted.
				getSearchableField(in.getFieldName());
			}
		}
	}

	/**
	 * The criteria that selects the records in the trash (excludeTrashCriteria: those not in it) by
	 * the entity's inactive field; null when the entity has none.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
	{
		Field inactive = SDPAPIUtil.getInactiveField(entity);
		if (inactive == null || inactive.getColumnName() == null)
		{
			return null;
		}
		boolean trashed = SDPAPIUtil.getInactiveValueForField(inactive.getName());
		// trashed is the value the inactive field holds for a record in the trash, and excluding
		// negates it. For example, if that value is true, excluding gives inactive = false.
		return new Criteria(getCriteriaColumnForField(inactive), excludeTrashCriteria ? !trashed : trashed, QueryConstants.EQUAL);
	}

	/**
	 * Whether the record is in the trash (its inactive field says so).
	 */
	protected boolean isTrashedInstance(EntityBeanObject bean)
	{
		Field inactive = SDPAPIUtil.getInactiveField(entity);
		// A missing value reads as false, so a record without the field counts as trashed only
		// when the trashed value is false.
		return inactive != null && bean != null && bean.optBoolean(inactive.getName(), false) == SDPAPIUtil.getInactiveValueForField(inactive.getName());
	}

	/**
	 * Leaves a refusal as the request's result.
	 */
	protected void handleError(APIRequest apiRequest, SDPAPIException exception)
	{
		apiRequest.setResult(failure(apiRequest, exception));
	}

	/**
	 * The additional fields of a UDF holder field of the entity.
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		return UDFValueHandler.getDynamicFields(udfHolder);
	}

	protected DynamicField getDynamicField(Field udfHolder, String name) throws Exception
	{
		return UDFValueHandler.getDynamicField(udfHolder, name);
	}

	protected void deleteUDFData(Entity entity, Long id) throws Exception
	{
		UDFValueHandler.deleteUDFData(entity, id);
	}

	/**
	 * The additional fields of the entity that refer to records of other entities.
	 */
	protected List<Field> getReferEntityUDFFields(Entity entity) throws Exception
	{
		return UDFValueHandler.getReferEntityUDFFields(entity);
	}

	public Field getPrimaryField()
	{
		return entity.getIdentifierField();
	}

	/**
	 * The handler of the entity a field refers to.
	 */
	protected EntityHandler getRefHandler(Field field) throws Exception
	{
		// Unlike getReferenceHandler, there is no generic handler to fall back on here when the
		// handler class is missing.
		return (EntityHandler) field.getRefEntity().getHandlerInstance();
	}

	/**
	 * Marks the media and attachments of the record as deleted.
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception
	{
		InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(id, entity, false);
	}

	/**
	 * A workflow history entry keeps what the workflow did as a JSON description: each of its
	 * keys becomes one diff entry {field, value} of the history.
	 */
	protected void populateWorkFlowHistory(String operation, JSONObject description, JSONArray diff) throws Exception
	{
		for (String key : description.keySet())
		{
			// Entries are appended in the description's key order, after any the array already
			// holds.
			diff.put(new JSONObject().put("field", key).put("value", description.get(key)));
		}
	}
}
