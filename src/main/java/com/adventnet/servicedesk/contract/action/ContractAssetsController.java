/*
 * fetchAndCacheSelectQuery turns request parameters into optional Long filters and then picks one
 * of three getContractAssets calls; setCriteria then adds the view's spot search conditions to the
 * query. The literal string "null" counts as an absent parameter.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the asset list query for contracts, filtered by product type, product and search text,
 * with the assets of one contract, or the selected asset IDs of a new contract, marked.
 */
public class ContractAssetsController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(ContractAssetsController.class.getName());
	@SuppressWarnings({ "unchecked" })
	@Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "ContractAssetsController fetchAndCacheSelectQuery method called.");
        String productType = viewCtx.getRequest().getParameter("productTypeID");
        String product = viewCtx.getRequest().getParameter("productID");
        String searchString = viewCtx.getRequest().getParameter("searchString");
        // fromPage carries the contract ID in this view; when it is set, the existing contract's
        // assets are listed and selectedAssets is ignored.
        String contractID = viewCtx.getRequest().getParameter("fromPage");
        String selectedAssets = viewCtx.getRequest().getParameter("selectedAssets");
		SelectQuery sq = null;
        Long productTypeLong = null, productLong = null, contractIDLong = null;
        
        if(productType != null && !productType.equals("null")) {
        	productTypeLong = Long.valueOf(productType);
        }
        if(product != null && !product.equals("null")) {
        	productLong = Long.valueOf(product);
        }
        if(contractID != null && !contractID.equals("null")) {
        	contractIDLong = Long.valueOf(contractID);
			sq = ContractUtil.getInstance().getContractAssets(productTypeLong, productLong, searchString, contractIDLong, null);
        }
        else if(selectedAssets != null && !selectedAssets.equals("") && !selectedAssets.equals("null")) {
        	String[] selectedAsset = selectedAssets.split(",");
        	Long[] selectedAssetsLong = new Long[selectedAsset.length];
        	for(int i=0;i<selectedAsset.length;i++) {
        		selectedAssetsLong[i] = Long.valueOf(selectedAsset[i]);
        	}
			sq = ContractUtil.getInstance().getContractAssets(productTypeLong, productLong, searchString, contractIDLong, selectedAssetsLong);
        }
        else {
			// In this branch contractIDLong is always null, so the call passes neither a contract
			// nor a selection, and only the three filters apply.
			sq = ContractUtil.getInstance().getContractAssets(productTypeLong, productLong, searchString, contractIDLong, null);
        }
        return RelationalAPI.getInstance().getModifiedQuery(sq);
    }
	
	 /**
	  * Rebuilds each select column as a new Column with the same table alias, column name and
	  * column alias. TableUtil.spotSearchCriteria then merges the view's search input with the
	  * query's existing criteria, and the result replaces them on the query.
	  */
	 @Override
	    public void setCriteria(SelectQuery query, ViewContext viewCtx)
	    {
	        Criteria criteria = query.getCriteria();
	        try {
	            List selectColumns = query.getSelectColumns();
	            int size = selectColumns.size();
	            Column[] selColumn = new Column[size];
	            for (int i = 0; i < size; i++) {
	                Column col = (Column) selectColumns.get(i);
	                // The type is read before the rebuild and set again because the three-argument
	                // constructor does not take it.
	                int type = col.getType();
	                col = new Column(col.getTableAlias(), col.getColumnName(), col.getColumnAlias());
	                col.setType(type);
	                selColumn[i] = col;
	            }
	            criteria = TableUtil.spotSearchCriteria(viewCtx, selColumn, criteria);
	            query.setCriteria(criteria);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
 }
