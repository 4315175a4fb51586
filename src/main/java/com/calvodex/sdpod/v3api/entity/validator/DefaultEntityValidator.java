/*
 * Runs the checks on a record's change. validate calls preProcess, then calls doFieldValidation
 * unless the request's policy skips basic validation, and subclasses override these hooks and the
 * protected checks. doFieldValidation first refuses any diff key that is not a field, then walks
 * the entity's own fields in order. It runs the internal, editability, value and uniqueness checks
 * on the fields the change names, and the mandatory check on every field. checkAndFillRefEntityIDs
 * is separate and writes resolved ids into the new record's reference objects.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.field.validator.CustomFieldValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks a record before it is added or updated: unknown fields (4001), internal and read-only
 * fields given (4014), non-editable fields changed (4009), mandatory fields empty (4012), values of
 * the wrong type or too long (4001), unique values taken (4008), references to no record (4001).
 * The entity validators add their own rules around these.
 */
public class DefaultEntityValidator
{
	protected Entity entity;

	public DefaultEntityValidator(Entity entity)
	{
		this.entity = entity;
	}

	/**
	 * Rules that need the record before and after the change; none by default.
	 */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
	}

	/**
	 * Checks the references the record gives (by id or by name) against the records the field may
	 * refer to, and puts the referred record's id in each; a reference to no such record is refused
	 * with 4001.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
	{
		for (Field f : entity.getFields())
		{
			Object value = newBean.opt(f.getName());
			// Only single-valued reference fields that are given as a JSON object and tracked as
			// set on the new record are resolved; everything else passes untouched.
			if (f.getRefEntityName() == null || f.isCollection() || !(value instanceof JSONObject) || !newBean.getTrackedJSONKeys().contains(f.getName()))
			{
				continue;
			}
			Entity ref = f.getRefEntity();
			// The reference handler of the referred entity checks the object against the allowed
			// values and returns the id. The id is written into the same object that newBean
			// holds, so later steps see it even when the caller gave only a name.
			Long id = DefaultEntityHandler.getReferenceHandler(ref).checkAllowedValueAndGetID(entity, f, newBean.getId(), (JSONObject) value, null);
			((JSONObject) value).put("id", id);
		}
	}

	/**
	 * Pre-processes the record, then runs the field checks unless the request skips basic
	 * validation.
	 */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		preProcess(diff, currentBean);
		// With skipBasicValidation the result is true after preProcess alone; otherwise
		// doFieldValidation either returns true or throws, so this class never returns false.
		return apiRequest.requestPolicy.skipBasicValidation || doFieldValidation(diff, apiRequest, currentBean);
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
	}

	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{
		EntityOperation oper = apiRequest.operation;
		boolean isImport = apiRequest.requestPolicy.isImport;
		for (String key : diff.keySet())
		{
			// Unknown keys are refused before any other check runs; a key naming a field inherited
			// through "base" counts as known.
			if (entity.getFieldByName(key) == null)
			{
				throw new SDPAPIException(4001, key);
			}
		}
		for (Field field : entity.getFields())
		{
			if (diff.containsKey(field.getName()))
			{
				doInternalFieldCheck(field, oper, currentBean);
				doNonEditableCheck(field, oper, diff, isImport, currentBean);
				// For plain fields the value check runs before the unique check, so the conversion
				// that the unique query needs has already been shown to succeed.
				doValueCheck(field, currentBean.opt(field.getName()));
				doIndividualUniqueCheck(field, oper, diff, currentBean);
			}
			// Runs for every field, given or not, because on an add a mandatory field that is left
			// out must still be refused.
			doMandatoryCheck(field, oper, diff, currentBean);
		}
		return true;
	}

	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
	{
		APIRequest request = getAPIRequest();
		// Without a current request or policy, the check treats the call as not an import.
		return doInternalFieldCheck(field, oper, request != null && request.requestPolicy != null && request.requestPolicy.isImport, currentBean);
	}

	/**
	 * An internal field is not given through the API; an import may fill it.
	 */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException
	{
		if (field.isInternal() && !isImport)
		{
			throw new SDPAPIException(4014, field.getName());
		}
		return true;
	}

	protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception
	{
		// A read-only field, which includes identifiers, is refused with 4014 on any operation,
		// import or not; a non-editable field only blocks updates outside an import.
		if (field.isReadOnly())
		{
			throw new SDPAPIException(4014, field.getName());
		}
		if (oper == EntityOperation.UPDATE && field.isNonEditable() && !isImport)
		{
			throw new SDPAPIException(4009, field.getName());
		}
		return true;
	}

	protected boolean doMandatoryCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException
	{
		// On an update, a mandatory field is checked only when the change names it; any other
		// operation always checks it. Null, JSON null, blank text such as "  " and an empty object
		// all count as empty.
		if (!field.isMandatory() || (oper == EntityOperation.UPDATE && !diff.containsKey(field.getName())))
		{
			return true;
		}
		Object value = currentBean.opt(field.getName());
		if (value == null || value == JSONObject.NULL || value.toString().trim().isEmpty() || (value instanceof JSONObject && ((JSONObject) value).isEmpty()))
		{
			throw new SDPAPIException(4012, field.getName());
		}
		return true;
	}

	protected boolean doValueCheck(Field field, Object value) throws Exception
	{
		if (value == null || value == JSONObject.NULL || field.isCollection())
		{
			return true;
		}
		if (field.getRefEntityName() == null)
		{
			try
			{
				field.getFieldType().valueOf(field, value);
			}
			catch (RuntimeException e)
			{
				throw new SDPAPIException(4001, field.getName());
			}
		}
		else if (!(value instanceof JSONObject))
		{
			throw new SDPAPIException(4001, field.getName());
		}
		Integer max = field.getMaxLength();
		// The length is that of the value's text form, so for a reference it is the object's JSON
		// text; with max_length 5, "abcdef" gives 4001.
		if (max != null && value.toString().length() > max)
		{
			throw new SDPAPIException(4001, field.getName());
		}
		String custom = field.getMeta().optString("custom_validation", null);
		// The custom_validation name must be supported by CustomFieldValidator, and it is then
		// upper-cased to pick its constant; an unsupported name is ignored.
		if (custom != null && CustomFieldValidator.isCustomValidationSupported(custom) && !CustomFieldValidator.valueOf(custom.toUpperCase()).isValid(value))
		{
			throw new SDPAPIException(4001, field.getName());
		}
		return true;
	}

	/**
	 * A unique field's value may not be held by another record (case-insensitive).
	 */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception
	{
		Object value = currentBean.opt(field.getName());
		if (!field.isUnique() || value == null || value == JSONObject.NULL || field.getColumnName() == null)
		{
			return true;
		}
		Object stored = field.getFieldType().valueOf(field, value);
		SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
		sq.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
		// String values are matched without regard to case, and other values exactly.
		Criteria crit = stored instanceof String ? new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, QueryConstants.EQUAL, false) : new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, QueryConstants.EQUAL);
		Field id = entity.getIdentifierField();
		// On an update the record's own row is excluded, but only when the field sits on the
		// identifier's table; a unique field on another table is compared against all of that
		// table's rows.
		if (currentBean.getId() != null && field.getTableName().equalsIgnoreCase(id.getTableName()))
		{
			crit = crit.and(new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), currentBean.getId(), QueryConstants.NOT_EQUAL));
		}
		sq.setCriteria(crit);
		DataObject dobj = DataAccess.get(sq);
		// Any row returned means the value is taken, so adding a value that another record already
		// holds gives 4008.
		if (dobj.containsTable(field.getTableName()))
		{
			throw new SDPAPIException(4008, field.getName());
		}
		return true;
	}

	protected APIRequest getAPIRequest()
	{
		return APIContext.getAPIRequest();
	}
}
