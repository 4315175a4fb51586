/*
 * Reads a depreciation record. Each fetch method returns its alternative when the key is missing
 * or JSON null, so callers can supply their defaults.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * The depreciation details of an asset.
 */
public class AssetDepreciationBean extends EntityBeanObject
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

	public Long fetchDepreciationTypeId(Long alternative)
	{
		// depreciation_type is a reference; only its id is read.
		Long id = getIDForRefEntity(opt("depreciation_type"));
		return id != null ? id : alternative;
	}

	public Double fetchSalvageValue(Double alternative)
	{
		return fetchDouble("salvage_value", alternative);
	}

	public Double fetchDepreciationPercent(Double alternative)
	{
		return fetchDouble("depreciation_percent", alternative);
	}

	public Long fetchUsefulLife(Long alternative)
	{
		// The presence check comes first because optLong gives 0 for a missing key, which would
		// look like a real useful life of zero.
		return has("useful_life") && !isNull("useful_life") ? Long.valueOf(optLong("useful_life")) : alternative;
	}

	/**
	 * The same guard applies to decimals: optDouble gives NaN for a missing key, so the
	 * alternative is returned instead.
	 */
	private Double fetchDouble(String key, Double alternative)
	{
		return has(key) && !isNull(key) ? Double.valueOf(optDouble(key)) : alternative;
	}
}
