/*
 * Supplies what a caller adds to an asset list query to keep only the assets no contract covers.
 * The pieces are a check for whether the contract join is already present, the left join itself,
 * and the criterion on its null side. Checking isJoinNeeded first keeps ContractDetails from being
 * joined twice.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

import java.util.List;

/**
 * Assets and the contracts that cover them (ContractDetails rows), for the "not in contract" list.
 */
public class AssetContractAssociationDO
{
	private static final AssetContractAssociationDO INSTANCE = new AssetContractAssociationDO();

	public static AssetContractAssociationDO getInstance()
	{
		return INSTANCE;
	}

	/** Whether the query's joins lack the contract join. */
	public Boolean isJoinNeeded(List<Join> joins)
	{
		return joins.stream().noneMatch(join -> "ContractDetails".equals(join.getReferencedTableName()));
	}

	public Join getResourceContractAssociationJoin()
	{
		// A left join keeps assets that have no contract row; their ContractDetails columns then
		// come back empty, which getExcludeResourceCriteria filters on.
		return new Join("Resources", "ContractDetails", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN);
	}

	/** The assets no contract covers (no row on the contract join). */
	public Criteria getExcludeResourceCriteria()
	{
		return new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), null, QueryConstants.EQUAL);
	}
}
