/*
 * Supplies the left join from Resources to ResourceAssociation, matched on the child column, and a
 * test that stops a query from getting that join twice.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Join;

import java.util.List;

/**
 * Assets associated to other assets (ResourceAssociation: RESOURCEID the parent, ASSTTORESOURCEID
 * the child), joined on the child side.
 */
public class AssetAssociationDO
{
	private static final AssetAssociationDO INSTANCE = new AssetAssociationDO();

	public static AssetAssociationDO getInstance()
	{
		return INSTANCE;
	}

	/** Whether the query's joins lack the association join. */
	public Boolean isJoinNeeded(List<Join> joins)
	{
		return joins.stream().noneMatch(join -> "ResourceAssociation".equals(join.getReferencedTableName()));
	}

	/** Each asset with the association row that makes it a child of another asset, if any. */
	public Join getResourceAssociationChildJoin()
	{
		// Because the join is a left join, every asset stays in the result, and an asset that is
		// nobody's child has null association columns.
		return new Join("Resources", "ResourceAssociation", new String[] { "RESOURCEID" }, new String[] { "ASSTTORESOURCEID" }, Join.LEFT_JOIN);
	}
}
