/*
 * Builds Criteria on the ComponentType table from the ids that AssetTypeEntityUtil and
 * AssetCategoryEntityUtil return, for callers that list product types of one kind.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria on product types (ComponentType rows) by their resource type and category.
 */
public class ComponentTypeDOUtil
{
	private static final ComponentTypeDOUtil INSTANCE = new ComponentTypeDOUtil();

	public static ComponentTypeDOUtil getInstance()
	{
		return INSTANCE;
	}

	/** Product types of the asset category: assets and components. */
	public Criteria getCriteriaForAssetCategory()
	{
		AssetTypeEntityUtil types = AssetTypeEntityUtil.getInstance();
		List<Long> ids = new ArrayList<>();
		ids.add(types.getIDForAsset());
		ids.add(types.getIDForComponent());
		// IN over both ids: a type matches when its RESOURCETYPEID is either the asset id or the
		// component id.
		return new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), ids.toArray(), QueryConstants.IN);
	}

	/** Product types of IT assets. */
	public Criteria getCriteriaForITAsset()
	{
		// Both conditions must hold, resource type asset and resource category IT, so component
		// types and non-IT asset types are left out.
		return new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), AssetTypeEntityUtil.getInstance().getIDForAsset(), QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ComponentType", "RESOURCECATEGORYID"), AssetCategoryEntityUtil.getInstance().getIDForIT(), QueryConstants.EQUAL));
	}
}
