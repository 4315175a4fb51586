package com.calvodex.sdpod.v3api.bean;

/**
 * A product type record: the module an asset belongs to.
 */
public class AssetModuleBean extends EntityBeanObject
{
	public Long fetchID(Long alternative)
	{
		Long id = getId();
		return id != null ? id : alternative;
	}

	public String getName()
	{
		return optString("name", null);
	}

	public String fetchName(String alternative)
	{
		String name = getName();
		return name != null ? name : alternative;
	}

	public String fetchAPIPluralName(String alternative)
	{
		return optString("api_plural_name", alternative);
	}

	public String fetchDisplayPluralName(String alternative)
	{
		return optString("display_plural_name", alternative);
	}

	public String fetchIconURL(String alternative)
	{
		return optString("icon", alternative);
	}
}
