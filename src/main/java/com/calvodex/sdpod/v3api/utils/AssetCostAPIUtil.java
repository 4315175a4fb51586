/*
 * Recomputes and stores each asset's cost totals. initCostUpdateOperation reads ID lists from a
 * JSON request and passes each cleaned list to updateAssetCosts. updateAssetCosts loads one
 * DataObject holding the cost rows for the whole batch, and may also load depreciation and
 * component-cost DataObjects. It then fills in each asset's ResourceToCost row in memory and saves
 * everything with one update call. addPurchaseCost and updatePurchaseCost insert or overwrite a
 * single asset's purchase cost row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCostAPIUtil {

	/**
	 * Created on the first getInstance call; the class keeps no other per-instance state, so any
	 * instance behaves the same.
	 */
	private static AssetCostAPIUtil util = null;

	private static final Logger LOGGER = Logger.getLogger(AssetCostAPIUtil.class.getName());

	public static AssetCostAPIUtil getInstance()
	{
		if(util==null)
		{
			util = new AssetCostAPIUtil();
			LOGGER.log(Level.FINE,"AssetCostAPIUtil Instanciated");
		}
		return util;
	}

	
	
	/**
	 * Loads the Resources rows of the given assets, together with their ResourceCost,
	 * ResourceCostFactor and existing ResourceToCost rows. updateAssetCosts filters this
	 * DataObject in memory for each asset and also uses it as the write target. The filter is on
	 * ResourceCost.RESOURCEID, so an asset with no ResourceCost row does not match despite the
	 * left join. It gets no Resources row here and is skipped later.
	 */
	private DataObject getAllCostDO(Long[] assets) throws Exception {
		
        SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("Resources"));
        String[] rId = new String[] {"RESOURCEID"};
        Join resCostJoin=new Join("Resources","ResourceCost",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(resCostJoin);
        String[] costFactorId = new String[] {"RESOURCECOSTFACTORID"};
        Join join=new Join("ResourceCost","ResourceCostFactor",costFactorId,costFactorId,Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        // ResourceToCost is pulled into the same DataObject so that an existing rollup row can be
        // found and updated in place rather than inserted again.
        Join resToCostJoin=new Join("ResourceCost","ResourceToCost",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(resToCostJoin);
        Criteria criteria=new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),assets,QueryConstants.IN);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
		return DataAccessUtil.getInstance().get(sqImpl);
		
	}
	

	/**
	 * Fetches depreciation rows for the given assets that either fall in the current month and
	 * year, or carry the highest DEPRECIATIONVALUEID for their asset (the grouped MAX subquery).
	 * Calendar.MONTH is zero-based (January is 0), and that is the value compared with the MONTH
	 * column.
	 */
	private DataObject getCurrentCostDO(Long[] assets) throws Exception {
		
		Calendar now = GregorianCalendar.getInstance();
		int month = now.get(Calendar.MONTH);
		int year = now.get(Calendar.YEAR);
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
		
		Criteria timeCri=new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"),month,QueryConstants.EQUAL);
		timeCri= timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"),year,QueryConstants.EQUAL));
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
		subQuery.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID").maximum());
		subQuery.setCriteria(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),assets,QueryConstants.IN));
		subQuery.addGroupByColumn(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"));
		DerivedColumn dcolumn = new DerivedColumn("DEPRECIATIONVALUEID", subQuery);
		Criteria depreCri=new Criteria(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"),dcolumn,QueryConstants.IN);
		Criteria cri=timeCri.or(depreCri);
		
		// The current-period part of the OR would match every asset's current-month rows, so the
		// asset filter is applied again over the whole condition.
		cri=cri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),assets,QueryConstants.IN));
		sql.setCriteria(cri);
		
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "BOOKVALUE"));
        sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
        sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
		
        return DataAccessUtil.getInstance().get(sql);
		
	}
	
	
	/**
	 * Loads the cost totals of components attached to the given assets. ResourceAssociation links
	 * a component (RESOURCEID) to its parent asset (ASSTTORESOURCEID). The type joins keep only
	 * resources whose ResourceType.TYPE is "Component". Only components with a non-null, non-zero
	 * TOTALCOST are returned.
	 */
	private DataObject getComponentCostDO(Long[] assets) throws Exception {
		
        SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("Resources"));
        String[] componentTypeId = new String[] {"COMPONENTTYPEID"};
        String[] entityId = new String[] {"ENTITY_ID"};
        Join join_componentType=new Join("Resources","ComponentType",entityId,componentTypeId,Join.INNER_JOIN);
        sqImpl.addJoin(join_componentType);
        String[] resourceTypeId = new String[] {"RESOURCETYPEID"};
        Join join_resourceType=new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.INNER_JOIN);
        sqImpl.addJoin(join_resourceType);
        String[] rId = new String[] {"RESOURCEID"};
        Join join_resourceOwner=new Join("Resources","ResourceAssociation",rId,rId,Join.INNER_JOIN);
        sqImpl.addJoin(join_resourceOwner);
        Join join_resourceToCost=new Join("Resources","ResourceToCost",rId,rId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_resourceToCost);
        Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), assets,QueryConstants.IN);
        c = c.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("ResourceToCost", "TOTALCOST"), null, QueryConstants.NOT_EQUAL));
        c = c.and(new Criteria(Column.getColumn("ResourceToCost", "TOTALCOST"), (double)0, QueryConstants.NOT_EQUAL));
        sqImpl.setCriteria(c);
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "TOTALCOST"));
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	/**
	 * Reads optional "components" and "assets" ID arrays and the flags "update_current_cost" and
	 * "update_component_cost"; a missing flag reads as false. Components are processed first and
	 * never get a component-cost rollup of their own. Within each array, duplicates and entries
	 * that read as zero or less are dropped. For example, [7, 7, -1, 0, 9] becomes [7, 9].
	 */
	public void initCostUpdateOperation(JSONObject assetList) throws Exception{
		
		boolean isCurrentCostNeeded=assetList.optBoolean("update_current_cost");
		Boolean isComponentCostNeeded;
		Long cId;
		JSONArray components = assetList.optJSONArray("components");
		if(components != null && !components.isEmpty()){
			List<Long> list=new ArrayList<>();
			for(int i=0; i<components.length(); ++i){
				cId=components.optLong(i);
				if(cId>0 && !list.contains(cId)){
					list.add(cId);
				}
			}
			// More than 5000 distinct IDs makes this list get logged and skipped entirely; the
			// assets list below is still processed on its own.
			if(5000<list.size())
			{
				LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
			}
			else
			{
				Long [] componentArr=new Long[list.size()];
				for(int i=0;i<list.size();i++)
				{
					componentArr[i]=list.get(i);
				}
				
				updateAssetCosts(componentArr,false,isCurrentCostNeeded);
			}
		}
		
		JSONArray assets = assetList.optJSONArray("assets");
		if(assets != null && !assets.isEmpty()){
			isComponentCostNeeded = assetList.optBoolean("update_component_cost");
			List<Long> list=new ArrayList<>();
			for(int i=0; i<assets.length(); ++i){
				cId=assets.optLong(i);
				if(cId>0 && !list.contains(cId)){
					list.add(cId);    
				}
			}
			if(5000<list.size())
			{
				LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
			}
			else
			{
				Long [] assetArr=new Long[list.size()];
				for(int i=0;i<list.size();i++)
				{
					assetArr[i]=list.get(i);
				}
			
				updateAssetCosts(assetArr,isComponentCostNeeded,isCurrentCostNeeded);
			}
		}
		
	}
	
	/**
	 * Recomputes the ResourceToCost row of every asset in the batch. After the initial queries,
	 * all per-asset lookups are Criteria filters over the fetched DataObjects. Changes collect in
	 * costDO and are written only by the final update, so an exception inside the loop leaves this
	 * call's changes unsaved.
	 */
	private void updateAssetCosts(Long [] assets,Boolean isComponentCostNeeded,Boolean isCurrentCostNeeded) throws Exception{
		
		DataObject costDO = getAllCostDO(assets);  // getting ResourceCost DO
		// When none of the assets match, there is nothing to update and nothing is written.
		if(costDO != null && costDO.containsTable("Resources")){
			DataObject currentCostDO = null;
			DataObject componentCostDO = null;
			if(isCurrentCostNeeded){
				currentCostDO = getCurrentCostDO(assets); // getting ResourceDepreciationValue DO
			}
			if(isComponentCostNeeded){
				componentCostDO = getComponentCostDO(assets);
			}
			Calendar now = GregorianCalendar.getInstance();
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);
			// deptTimeCri selects the current period. deptExpireTimeCri is its negation (month or
			// year differs) and is used to find the fallback row.
			Criteria deptTimeCri = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH"),month,QueryConstants.EQUAL);
			deptTimeCri = deptTimeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"),year,QueryConstants.EQUAL));
			Criteria deptExpireTimeCri = new Criteria(Column.getColumn("ResourceDepreciationValue","MONTH"),month,QueryConstants.NOT_EQUAL);
			deptExpireTimeCri = deptExpireTimeCri.or(new Criteria(Column.getColumn("ResourceDepreciationValue","YEAR"),year,QueryConstants.NOT_EQUAL));
			Iterator itr = costDO.getRows("Resources");
			
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				Long resId = row.getLong("RESOURCEID");
				double purchaseCost = 0;
				double operationalCost = 0;
				double currentCost = 0;
				double disposalCost = 0;
				double componentCost = 0;
				// Costs are split by cost factor: "Purchase Cost" rows give the purchase cost,
				// "Disposal Cost" rows give the disposal cost, and every other factor counts as
				// operational. For example, rows for Purchase 1000, Maintenance 120, Repair 30 and
				// Disposal 50 give purchase 1000, operational 150 and disposal 50.
				Criteria assetCriteria = new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),resId,QueryConstants.EQUAL);
				Long purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				Long disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
				Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),purchaseCostFactor,QueryConstants.EQUAL);
				purchaseCostCri = assetCriteria.and(purchaseCostCri);
				Long[] costFactors = new Long[] {purchaseCostFactor,disposalCostFactor};
				Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),costFactors,QueryConstants.NOT_IN);
				operationalCostCri = assetCriteria.and(operationalCostCri);
				Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"),disposalCostFactor,QueryConstants.EQUAL);
				disposalCostCri = assetCriteria.and(disposalCostCri);
				// getRow takes a single matching row, so only one purchase cost row is used, while
				// operational and disposal costs add up every matching row.
				Row purchaseCostRow = costDO.getRow("ResourceCost",purchaseCostCri);
				if(purchaseCostRow != null){
				    Double purCost = purchaseCostRow.getDouble("COST");
				    if(purCost != null){
				    	purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
				    }
				}
				Iterator<Row> operationalCostRows = costDO.getRows("ResourceCost",operationalCostCri);
				while (operationalCostRows.hasNext()) {
					Row opCostRow = operationalCostRows.next();
					Double opCost = opCostRow.getDouble("COST");
					if(opCost != null){
						operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
					}
				}
				Iterator<Row> disposalCostRows = costDO.getRows("ResourceCost",disposalCostCri);
				while (disposalCostRows.hasNext()) {
					Row dispCostRow = disposalCostRows.next();
					Double dispCost = dispCostRow.getDouble("COST");
					if(dispCost != null){
						disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
					}
				}
				// The book value is looked up only for assets with a positive purchase cost.
				// Otherwise currentCost stays 0, and it is still written as 0 when the flag is
				// set.
				if(purchaseCost>0 && isCurrentCostNeeded){
					if(currentCostDO != null && currentCostDO.containsTable("ResourceDepreciationValue")){
						assetCriteria = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),resId,QueryConstants.EQUAL);
						Criteria currTimeCri = deptTimeCri.and(assetCriteria);
						Row currRow = currentCostDO.getRow("ResourceDepreciationValue",currTimeCri);
						if(currRow != null){
							Double cost = (Double)currRow.get("BOOKVALUE"); 
							if(cost != null){
								currentCost = ServiceDeskUtil.getDouble2Dec(cost);
							}
						}
						else{
							// no value for the current month, fall back to the latest past depreciation value
							Criteria currExpireTimeCri = deptExpireTimeCri.and(assetCriteria);
							// Apart from the current period, currentCostDO only holds each asset's
							// highest-ID row, so this finds that row when it lies outside the
							// current period.
							currRow = currentCostDO.getRow("ResourceDepreciationValue",currExpireTimeCri);
							if(currRow != null){
								int maxYear = (Integer)currRow.get("YEAR");
								int maxMonth = (Integer)currRow.get("MONTH");
								// The fallback is used only if its period is not after now. For
								// example, a row for a later month of the current year leaves
								// currentCost at 0.
								if(maxYear < year || (maxYear == year && maxMonth <= month)){
									Double cost = currRow.getDouble("BOOKVALUE"); 
                                    if(cost != null){
                                    	currentCost = ServiceDeskUtil.getDouble2Dec(cost);
                                    }
								}					
							}
						}
					}
				}
				// Collects the IDs of components associated with this asset, then sums their
				// TOTALCOST values from the component query.
				if(isComponentCostNeeded && componentCostDO != null && componentCostDO.containsTable("ResourceToCost")){
					ArrayList compIds = new ArrayList();
					assetCriteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),resId,QueryConstants.EQUAL);
					Iterator<?> compItr = componentCostDO.getRows("ResourceAssociation",assetCriteria);
					while(compItr.hasNext()){
						Row compRow = (Row)compItr.next();
						compIds.add(compRow.getLong("RESOURCEID"));
					}
					if(!compIds.isEmpty() && componentCostDO.containsTable("ResourceToCost")){
						assetCriteria = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),compIds.toArray(),QueryConstants.IN);
						Iterator<?> compCostRows = componentCostDO.getRows("ResourceToCost",assetCriteria);
						while(compCostRows.hasNext()){
						 Row compCostRow = (Row)compCostRows.next();
						 double cost = compCostRow.getDouble("TOTALCOST"); 
						 componentCost = componentCost + ServiceDeskUtil.getDouble2Dec(cost);
						}
					}
					
				}
				// Disposal and component costs have no column of their own here; they only feed
				// the total. Continuing the example with components worth 200: 1000 + 150 + 50 +
				// 200 = 1400.
				Double totalCost = ServiceDeskUtil.getDouble2Dec(purchaseCost+operationalCost+disposalCost+componentCost);
				assetCriteria = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),resId,QueryConstants.EQUAL);
				Row resourceToCostRow = costDO.getRow("ResourceToCost",assetCriteria);
				boolean isAddRow = false;
				// An asset without a rollup row gets a new one keyed by its ID; otherwise the
				// fetched row is modified.
				if(resourceToCostRow == null){
					isAddRow = true;
					resourceToCostRow = new Row("ResourceToCost");
					resourceToCostRow.set("RESOURCEID", resId);
				}
				resourceToCostRow.set("PURCHASECOST", purchaseCost);
				// CURRENTCOST is set only when requested, so an existing stored value is left as
				// it was otherwise.
				if(isCurrentCostNeeded){
					resourceToCostRow.set("CURRENTCOST", currentCost);
				}
				resourceToCostRow.set("TOTALCOST", totalCost);
				resourceToCostRow.set("OPERATIONALCOST", operationalCost);
				if(isAddRow){
					costDO.addRow(resourceToCostRow);
				}
				else{
					costDO.updateRow(resourceToCostRow);
				}
			}
			// A single persistence call writes all added and updated ResourceToCost rows for the
			// batch.
			DataAccessUtil.getInstance().update(costDO);
		}
	}
	
	/**
	 * Inserts a new ResourceCost row under the "Purchase Cost" factor, stamped with the current
	 * time in epoch milliseconds. ResourceToCost is not recomputed here. Calling this twice for
	 * one asset leaves two purchase rows, and updateAssetCosts reads only one of them.
	 */
	public void addPurchaseCost(Long assetId, Double purchaseCost) throws Exception{
	    Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("RESOURCECOSTFACTORID", costFactorId);
		costRow.set("COST", purchaseCost);
		costRow.set("DATE", new Long(System.currentTimeMillis()));
		dataObj.addRow(costRow);
		DataAccessUtil.getInstance().add(dataObj);
	}

	/**
	 * Overwrites COST on every "Purchase Cost" row of the asset and leaves DATE unchanged. If the
	 * asset has no such row, nothing is inserted and nothing changes. ResourceToCost is not
	 * recomputed here.
	 */
	public void updatePurchaseCost(Long assetId, Double purchaseCost) throws Exception{
	    Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		UpdateQuery updQry = new UpdateQueryImpl("ResourceCost");
		updQry.setUpdateColumn("COST", purchaseCost);
		Criteria updCrt = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetId, QueryConstants.EQUAL);
		updCrt = updCrt.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL));
		updQry.setCriteria(updCrt);
		DataAccessUtil.getInstance().update(updQry);
	}

}
