/*
 * Static checks the asset handlers run on each field. They read only the field's metadata or the
 * name collections the caller passes, and a null collection means the field is not included.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Collection;

/**
 * Field questions the asset handlers ask: whether a field is shown in a view, kept in the history
 * diff or in a sync rule, and how its history values are stored.
 */
public final class AssetField
{
	private AssetField()
	{
	}

	/** A field is shown in a view when its meta sets the view's flag or the view's field list names it. */
	public static boolean includedForView(Field field, String view, Collection<String> viewFields)
	{
		if (field.getMeta() != null && field.getMeta().has(view))
		{
			// An explicit flag in the meta wins even when it is false, so a field listed in
			// viewFields but flagged false stays hidden.
			return field.getMeta().optBoolean(view);
		}
		return viewFields != null && viewFields.contains(field.getName());
	}

	public static boolean isHistoryDiffNeeded(Field field, Collection<String> historyFields)
	{
		return historyFields != null && historyFields.contains(field.getName());
	}

	public static boolean isSyncRuleField(String key, Collection<String> syncRuleFields)
	{
		return syncRuleFields != null && syncRuleFields.contains(key);
	}

	/** Whether the field's label comes from a display key (a bundle key) rather than a plain name. */
	public static Boolean isDisplayKey(Field field)
	{
		return field.getDisplayKey() != null;
	}

	/** Encrypted (SCHAR) fields keep their history values in the encrypted columns. */
	public static boolean isSCHARField(Field field)
	{
		// A field counts when it is marked encrypted or its type is SCHAR in any letter case.
		return field.isEncrypted() || "SCHAR".equalsIgnoreCase(field.getType());
	}
}
