/*
 * Supplies the query for the child contract list: the contractID request parameter is parsed as a
 * long, ContractUtil builds the child-detail query for that contract, and RelationalAPI's
 * getModifiedQuery adapts the query before the table retriever receives it.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChildContractListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ChildContractListViewController.class.getName());
	@Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "ChildContractListViewController fetchAndCacheSelectQuery method called.");
        String contractIDSt = viewCtx.getRequest().getParameter("contractID");
        SelectQuery sq = null;
		// If contractID is missing or not numeric, Long.valueOf throws and the exception leaves
		// the method.
		sq = ContractUtil.getInstance().getChildDetail(Long.valueOf(contractIDSt));
        return RelationalAPI.getInstance().getModifiedQuery(sq);
    }
 }
