package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

/**
 * The additional-field (UDF) rules of one category of entities, from its configuration.
 */
public class AdditionalFieldAgent
{
	private final String category;

	public AdditionalFieldAgent(String category)
	{
		this.category = category;
	}

	/** How many options a multi-select or check-box field of the category may have selected. */
	public int getMaxOptionsAllowedToSelect(CustomFieldType fieldType)
	{
		String key = fieldType == CustomFieldType.CHECK_BOX ? AdditionalFieldConstants.MAX_CHECKBOX_OPTIONS_ALLOWED_TO_SELECT : AdditionalFieldConstants.MAX_MULTI_SELECT_OPTIONS_ALLOWED_TO_SELECT;
		return ((Number) AdditionalFieldUtil.getConfig(category, key)).intValue();
	}
}
