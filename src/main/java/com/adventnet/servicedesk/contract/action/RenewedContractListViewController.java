/*
 * Supplies the select query for the renewed-contracts list view. It reads the contractID request
 * parameter, gets that contract's renewal query from ContractUtil, and returns it after
 * RelationalAPI modifies it.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RenewedContractListViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(RenewedContractListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception {
		logger.log(Level.INFO,"RenewedContractListViewController fetchAndCacheSelectQuery method called.");
		String contractIdString = vc.getRequest().getParameter("contractID");
	
		SelectQuery sq = null;
		// Long.valueOf throws NumberFormatException when contractID is missing or not numeric.
		sq = ContractUtil.getInstance().getRenewdDetail(Long.valueOf(contractIdString));
		return RelationalAPI.getInstance().getModifiedQuery(sq);
	}
}
