/*
 * Adds two hooks on top of DefaultEntityValidator for entities defined at run time: a layout check
 * that accepts every diff as it comes, and a read-only check that can refuse a field only when an
 * update does not come from an import.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

/**
 * The validator base of the entities defined at run time (custom modules, product types).
 */
public class DynamicEntityValidator extends DefaultEntityValidator
{
	public DynamicEntityValidator(Entity entity)
	{
		super(entity);
	}

	/**
	 * The layout's own rules on the fields (none by default).
	 */
	protected boolean doLayoutFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{
		return true;
	}

	/**
	 * A read-only field given when a record is updated is refused with 4014.
	 */
	protected boolean doReadOnlyFieldCheck(Field f, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException
	{
		// Adds and imports are let through whatever the field holds. Only a plain API update asks
		// EntityBeanUtil.doReadOnlyCheck about the field against the stored record, and a false
		// answer becomes a refusal that names the field.
		if (oper == EntityOperation.UPDATE && !isImport && !EntityBeanUtil.doReadOnlyCheck(f, currentBean))
		{
			throw new SDPAPIException(4014, f.getName());
		}
		return true;
	}
}
