/*
 * An immutable value object for one sub-module. All fields are public final and set once in the
 * constructor.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * One sub-module (an entity defined under a module) as SubModuleCategory lists it: its id and
 * names, with the icon, parent and default flag where known.
 */
public class SubModuleData
{
	public final Long id;
	public final String apiName;
	public final String displayName;
	public final String displayPluralName;
	public final String apiPluralName;
	public final String iconUrl;
	public final Long parentId;
	public final Boolean isDefault;

	/**
	 * No argument is checked. iconUrl, parentId and isDefault may be null when they are not known.
	 */
	public SubModuleData(Long id, String apiName, String displayName, String displayPluralName, String apiPluralName, String iconUrl, Long parentId, Boolean isDefault)
	{
		this.id = id;
		this.apiName = apiName;
		this.displayName = displayName;
		this.displayPluralName = displayPluralName;
		this.apiPluralName = apiPluralName;
		this.iconUrl = iconUrl;
		this.parentId = parentId;
		this.isDefault = isDefault;
	}
}
