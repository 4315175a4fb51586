/*
 * Keeps a per-resource cost summary row in ResourceToCost, built from the itemized ResourceCost
 * entries, the depreciation book values in ResourceDepreciationValue and the totals of attached
 * components. updateAssetCosts uses isCostCalculated to choose between updating the existing
 * summary row and inserting a new one. Both paths get their figures from getAssetCosts, which in
 * turn uses getCurrentCost, getComponentCost and getTotalCost. When a non-asset resource is
 * recomputed in full, the whole update is repeated for its parent, so the parent's component total
 * picks up the child's new figure. updateCurrentCostForAllResources refreshes only CURRENTCOST, in
 * id-range batches, for resources flagged ISDEPRECIATIONCALCULATED.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every public entry point is an instance method, so callers go through getInstance; the protected
 * constructor also sets the shared static logger.
 */
public class AssetCostUtil {
	/**
	 * Holds the instance created on the first getInstance call; later calls return it.
	 */
	private static AssetCostUtil util = null;
	/**
	 * Assigned in the constructor rather than at declaration, so it stays null until an instance
	 * has been built.
	 */
	private static Logger logger;

	protected AssetCostUtil() {
		logger = Logger.getLogger(AssetCostUtil.class.getName());
	}

	public static AssetCostUtil getInstance() {
		if (util == null) {
			util = new AssetCostUtil();
		}
		return util;
	}

	/**
	 * Update total, current, operational costing for an asset and parent using updateAllCosts parameter
	 * @param assetId
	 * @param updateAllCosts - to update current, operational, total cost and for parent resource
	 * @throws Exception
	 */
	public void updateAssetCosts(Long assetId, Boolean updateAllCosts) throws Exception {
		// Passing fromReconcile as false means the PURCHASECOST column of ResourceToCost is left
		// untouched by either path.
		updateAssetCosts(assetId,updateAllCosts,Boolean.FALSE);
	}

	/**
	 * Update total, current and operational costs for an asset from Reconcile Depreciation schedule
	 * @param assetId
	 * @throws Exception
	 */
	public void updateAssetCosts(Long assetId, Boolean updateAllCosts, Boolean fromReconcile) throws Exception {
			// A null id does nothing at all, with no log entry and no exception.
			if(assetId!=null){
				// An existing summary row is updated, honouring updateAllCosts. With no row, a new
				// one is inserted with every cost computed, whatever updateAllCosts says.
				if(isCostCalculated(assetId)){
					updateCostsOfAsset(assetId,updateAllCosts,fromReconcile);
					logger.log(Level.INFO, "Cost updated Successfully For asset : {0}",assetId);
				}
				else{
					addCostsOfAsset(assetId,fromReconcile);
					logger.log(Level.INFO, "Cost added Successfully For asset : {0}",assetId);
				}
			}
	}

	/**
	 * Checks whether the cost is already calculated for an asset or not
	 * @param assetId
	 * @return true when the cost of given asset is already calculated , else false
	 */
	public Boolean isCostCalculated(Long assetId) {
		// Only the presence of a ResourceToCost row for the id is tested. A query failure is
		// logged and reported as false, which sends updateAssetCosts down the insert path.
		DataObject dObj = null;
		Boolean isCostCalculated = false;
		if (assetId != null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceToCost"));

			Criteria cri = new Criteria(Column.getColumn("ResourceToCost",
					"RESOURCEID"), assetId, QueryConstants.EQUAL);

			sql.setCriteria(cri);
			sql
					.addSelectColumn(Column.getColumn("ResourceToCost",
							"RESOURCEID"));

			try {
				dObj = DataAccessUtil.getInstance().get(sql);

				// The returned DataObject holds the ResourceToCost table only when at least one
				// row matched, so containsTable serves as the existence check.
				if (dObj.containsTable("ResourceToCost"))
					isCostCalculated = true;
			} catch (Exception e) {
				logger
						.log(
								java.util.logging.Level.SEVERE,
								"Error occured while checking the cost calculated or not");
			}
		}
		return isCostCalculated;
	}

	/**
	 * Update operational cost, total Cost and current for an asset and parent using updateAllCosts parameter
	 * @param assetId
	 * @throws Exception
	 */
	private void updateCostsOfAsset(Long assetId, Boolean updateAllCosts) throws Exception {
		// Delegates with fromReconcile false, so PURCHASECOST is not written.
		updateCostsOfAsset(assetId, updateAllCosts, Boolean.FALSE);
	}

	/**
	 * Update operational cost, total Cost and current for an asset from Reconcile Depreciation schedule
	 * @param assetId
	 * @throws Exception
	 */
	private void updateCostsOfAsset(Long assetId, Boolean updateAllCosts, Boolean fromReconcile) throws Exception {

		if (assetId != null) {
			UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");

			// True recomputes operational, current and total cost from the itemized data. False
			// rewrites only CURRENTCOST from the depreciation schedule, leaving the other columns
			// and the parent untouched.
			if(updateAllCosts) {
				HashMap<String, Double> costs = new HashMap<String, Double>();

				costs = getAssetCosts(assetId);
				// Any value that fails CommonUtil.isValidDouble is written as 0, so a missing
				// purchase, operational or current cost is stored as zero rather than null.
				Double purchaseCost = (CommonUtil.isValidDouble(costs.get("PurchaseCost"))) ? costs.get("PurchaseCost") : 0;
				Double operationalCost = (CommonUtil.isValidDouble(costs.get("OperationalCost"))) ? costs.get("OperationalCost") : 0;
				Double currentCost = (CommonUtil.isValidDouble(costs.get("CurrentCost"))) ? costs.get("CurrentCost") : 0;
				// The total is not checked with isValidDouble here. getTotalCost returns null when
				// the costs add up to exactly zero, and that case falls back to the purchase cost
				// below.
				Double totalCost = costs.get("TotalCost");
				// updating operational cost
				updQry.setUpdateColumn("OPERATIONALCOST", operationalCost);
				updQry.setUpdateColumn("CURRENTCOST", currentCost);

				// Only reconcile callers copy the purchase cost into the summary row; in every
				// other update the stored PURCHASECOST keeps its previous value.
				if(fromReconcile) {
					updQry.setUpdateColumn("PURCHASECOST", purchaseCost);
				}

				// updating total cost
				if(totalCost != null) {
					updQry.setUpdateColumn("TOTALCOST", totalCost);
				}
				else {
					updQry.setUpdateColumn("TOTALCOST", purchaseCost);
				}
			} else {
				// getCurrentCost yields null when no usable book value exists, and that is turned
				// into 0 before it is written.
				Double currentCost = getCurrentCost(assetId);
				currentCost = (CommonUtil.isValidDouble(currentCost) ? currentCost: 0);
				updQry.setUpdateColumn("CURRENTCOST", currentCost);
			}

			Criteria updCrt = new Criteria(Column.getColumn("ResourceToCost",
					"RESOURCEID"), assetId, QueryConstants.EQUAL);

			updQry.setCriteria(updCrt);
			// The criteria match on RESOURCEID alone, so every summary row for the id receives the
			// same values.
			ResourcesUtil.getInstance().update(updQry);
			
			//To update total cost of parent resource when the child resource is updated
			Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
			if(!isAsset && updateAllCosts) {
				Long parentId = AssetUtil.getInstance().getParentResourceID(assetId);
				if(parentId != null) {
					updateAssetCosts(parentId, true);
				}
			}
		}
	}

	/**
	 * Add operational cost, total Cost and current for an asset
	 * @param assetId
	 * @throws Exception
	 */
	private void addCostsOfAsset(Long assetId) throws Exception {
		addCostsOfAsset(assetId, Boolean.FALSE);
	}
		
	
	/**
	 * Inserts the summary row from getAssetCosts. Invalid purchase, operational and current costs
	 * become 0, and an invalid total falls back to the purchase cost. For example, an asset with
	 * no itemized costs and no components gets all three cost columns set to 0.
	 */
	private void addCostsOfAsset(Long assetId, Boolean fromReconcile) throws Exception {
			HashMap<String, Double> costs = new HashMap<String, Double>();
			
			costs = getAssetCosts(assetId);
			Double purchaseCost = (CommonUtil.isValidDouble(costs.get("PurchaseCost"))) ? costs.get("PurchaseCost") : 0;
			Double operationalCost = (CommonUtil.isValidDouble(costs.get("OperationalCost"))) ? costs.get("OperationalCost") : 0;
			Double currentCost = (CommonUtil.isValidDouble(costs.get("CurrentCost"))) ? costs.get("CurrentCost") : 0;
			Double totalCost = (CommonUtil.isValidDouble(costs.get("TotalCost"))) ? costs.get("TotalCost") : purchaseCost;
			
			DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
			Row costRow = new Row("ResourceToCost");

			costRow.set("RESOURCEID", assetId);
			costRow.set("OPERATIONALCOST", operationalCost);
			costRow.set("CURRENTCOST", currentCost);
			costRow.set("TOTALCOST", totalCost);
			// PURCHASECOST is set on the new row only for reconcile callers; otherwise the row is
			// added without that column being set.
			if(fromReconcile) {
				// inserting purchase cost while adding row
				costRow.set("PURCHASECOST", purchaseCost);
			}


			dataObj.addRow(costRow);

			ResourcesUtil.getInstance().add(dataObj);
	}

	/**
	 * Gets component or attach cost of the given asset
	 * @param assetId
	 * @return component or attach cost
	 */
	public Double getComponentCost(Long assetId) {
		// Only resources that isAsset accepts get a component cost. The TOTALCOST of each row from
		// getResourceComponentCosts is passed through getDouble2Dec and then added up, skipping
		// null totals. The result is null when there are no rows, all totals are null, or an
		// exception is logged.
		DataObject dObj = null;
		Double componentCost = null;

		try {
			if(assetId != null && AssetUtil.getInstance().isAsset(assetId)) {
				dObj = AssetUtil.getInstance().getResourceComponentCosts(assetId);

				if(dObj.containsTable("ResourceToCost")) {
					for(Iterator rows = dObj.getRows("ResourceToCost"); rows.hasNext();) {
						Row row = (Row) rows.next();
						Double cost = (Double) row.get("TOTALCOST");

						if(cost != null) {
							// The first non-null total starts the sum, so null stays
							// distinguishable from a real sum of 0.
							if(componentCost == null) {
								componentCost = ServiceDeskUtil.getDouble2Dec(cost);
							}
							else {
								componentCost = componentCost + ServiceDeskUtil.getDouble2Dec(cost);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Error occured while calculating the component cost of the asset ");
		}

		return componentCost;
	}

	/**
	 * Gets total cost of an Asset from purchaseCost,operationalCost,disposalCost and componentCost
	 * @param purchaseCost of the asset
	 * @param operationalCost of the asset
	 * @param disposalCost of the asset
	 * @param componentCost of the asset
	 * @return total cost of the given asset
	 */
	public Double getTotalCost(Double purchaseCost,Double operationalCost,Double disposalCost,Double componentCost) {
		// Null inputs are skipped. For example, purchase 100, operational 20.5 and null disposal
		// and component give 120.5 before getDouble2Dec.
		Double totalCost = 0D;

		if(purchaseCost != null) {
			totalCost = totalCost + purchaseCost;
		}

		if(operationalCost != null) {
			totalCost = totalCost + operationalCost;
		}

		if(disposalCost != null) {
			totalCost = totalCost + disposalCost;
		}

		if(componentCost != null) {
			totalCost = totalCost + componentCost;
		}

        // A sum of exactly zero becomes null, whether no costs were given or they cancel out
        // (purchase 50, disposal -50). Callers then fall back to the purchase cost.
        if(totalCost == 0D) {
			totalCost = null;
		}

		if(totalCost != null) {
			totalCost = ServiceDeskUtil.getDouble2Dec(totalCost);
		}
		return totalCost;
	}

	/**
	 * Gets current cost of the given asset.
	 * @param assetId
	 * @return current cost of the given asset
	 */
	public Double getCurrentCost(Long assetId) {
		DataObject dObj = null;
		Double currentCost = null;

         if(assetId != null)
         {
        	// Calendar.MONTH is zero-based, so an equality match against the stored MONTH only
        	// works if rows are saved the same way.
        	Calendar now = GregorianCalendar.getInstance();
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);

         	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));

         	Criteria timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"), month, QueryConstants.EQUAL);
         	timeCri = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), year, QueryConstants.EQUAL));

            // This subquery selects the highest DEPRECIATIONVALUEID for the asset. The combined
            // criteria fetch that row together with any row for the current month and year.
            SelectQuery subQuery=new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
            subQuery.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID").maximum());
            subQuery.setCriteria(new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),assetId,QueryConstants.EQUAL));
            DerivedColumn dcolumn = new DerivedColumn("DEPRECIATIONVALUEID",subQuery);
            Criteria depreCri = new  Criteria(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"), dcolumn,QueryConstants.IN);

         	Criteria cri = timeCri.or(depreCri);
         	// The RESOURCEID condition is ANDed onto the whole OR, so neither branch can bring in
         	// another resource's rows.
         	cri = cri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), assetId, QueryConstants.EQUAL));

         	sql.setCriteria(cri);
         	sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
         	sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "BOOKVALUE"));
         	sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
         	sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));

            try
            {
                 dObj = DataAccessUtil.getInstance().get(sql);

                 if(dObj.containsTable("ResourceDepreciationValue")) {


                	// A row for the current month is filtered from the fetched rows in memory and
                	// preferred when present.
                	Row row = dObj.getRow("ResourceDepreciationValue",timeCri);

                	if(row != null) {
                		Double cost = (Double) row.get("BOOKVALUE");

                    	if(cost != null) {
                    		currentCost = ServiceDeskUtil.getDouble2Dec(cost);
                    	}
                	}

                	else {
                		// With no current-month row, the fetched rows can only be the ones
                		// matching the highest-id criteria, so the first row is taken as the
                		// latest schedule entry.
                		row = dObj.getFirstRow("ResourceDepreciationValue");
                		if(row != null) {

                			int maxyear = (Integer) row.get("YEAR");
                			int maxmonth = (Integer) row.get("MONTH");

                			// The latest entry counts only if its period is not after now. With
                			// the current month 5 of year Y, an entry at month 3 of Y qualifies,
                			// while one at month 0 of Y+1 leaves the result null.
                			if( (maxyear < year) || (maxyear == year && maxmonth <= month) ) { //Considering only current or prior years value

                				Double cost = (Double) row.get("BOOKVALUE");

                				if(cost != null) {
                					currentCost = ServiceDeskUtil.getDouble2Dec(cost);
                				}
                			}
                		}
                	}
                 }
            }
            catch(Exception e)
            {

            }

        }
         // Any exception during the query is swallowed, so callers see null just as they would for
         // an asset without a usable book value.
         return currentCost;
   }

	/**
	 * Gathers the ids of resources flagged ISDEPRECIATIONCALCULATED in ascending order, then
	 * rewrites CURRENTCOST for them in batches bounded by those ids.
	 */
	public void updateCurrentCostForAllResources() throws Exception {
	    List<Long> resIds = new ArrayList<Long>();
	    SelectQuery resSQ = new SelectQueryImpl(Table.getTable("Resources"));
	    Criteria depCri = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"),true,QueryConstants.EQUAL); //No I18N
	    resSQ.setCriteria(depCri);
	    resSQ.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));//No I18N
		resSQ.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));

	    DataObject resDO = DataAccessUtil.getInstance().get(resSQ);
	    if(resDO!=null){
	        Iterator it = resDO.getRows("Resources"); //No I18N
	        while(it.hasNext()) {
	            Row r = (Row)it.next();
	            Long resId = (Long)r.get("RESOURCEID"); //No I18N
	            resIds.add(resId);
	        }
	    }

		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resourceId = {"RESOURCEID"};

		// The left joins keep a resource in the result even when it has no depreciation rows or no
		// summary row.
		Join depJoin = new Join("Resources", "ResourceDepreciationValue", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(depJoin);

		Join resToCostJoin = new Join("Resources","ResourceToCost",resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resToCostJoin);

		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue","BOOKVALUE"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "CURRENTCOST"));
		// Sorts depreciation rows by id in descending order, so later schedule entries come first
		// in each batch's DataObject.
		sql.addSortColumn(new SortColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"), false));

		Calendar now = GregorianCalendar.getInstance();
		int month = now.get(Calendar.MONTH);
		int year = now.get(Calendar.YEAR);

		// Each batch covers the inclusive id range from resIds[startIndex] to resIds[startIndex +
		// 100], capped at the last index. With 250 ids, the batches span indices 0–100, 100–200
		// and 200–249, so boundary ids fall into two batches and are simply written twice.
		int startIndex = 0;
        int endIndex = resIds.size()-1;
        while(startIndex<endIndex) {
            Long minResId = resIds.get(startIndex);
            startIndex+=100;
            if(startIndex >= endIndex) {
                startIndex = endIndex;
            }
            Long maxResId = resIds.get(startIndex);
            Criteria cri1 = new Criteria(Column.getColumn("Resources","RESOURCEID"), minResId, QueryConstants.GREATER_EQUAL);
            Criteria cri2 = new Criteria(Column.getColumn("Resources","RESOURCEID"), maxResId, QueryConstants.LESS_EQUAL);
            sql.setCriteria(depCri.and(cri1.and(cri2)));
            DataObject assetDO = DataAccessUtil.getInstance().get(sql);
            // An empty batch ends the whole run, not just that batch.
            if(assetDO.isEmpty()) break;
            for(Iterator rows = assetDO.getRows("Resources");rows.hasNext();) {
                Row row = (Row) rows.next();
                Long resId = (Long) row.get("RESOURCEID");
                Criteria currentValueCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resId, QueryConstants.EQUAL);
                currentValueCri = currentValueCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"), month, QueryConstants.EQUAL));
                currentValueCri = currentValueCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), year, QueryConstants.EQUAL));
                Criteria costCri = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resId, QueryConstants.EQUAL);
                // A depreciation row for the current month and year is used directly as the
                // current value.
                Row currentValueRow = assetDO.getRow("ResourceDepreciationValue",currentValueCri);
                Row costRow = assetDO.getRow("ResourceToCost",costCri);
                Double currentvalue = null;

                if(currentValueRow != null) {
                    currentvalue = (Double) currentValueRow.get("BOOKVALUE");
                } else {
                    // Otherwise this takes a depreciation row for the resource from the batch,
                    // which is sorted newest id first.
                    currentValueRow = assetDO.getRow("ResourceDepreciationValue",new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resId, QueryConstants.EQUAL));
                    if(currentValueRow!=null){
                        int maxyear = (Integer) currentValueRow.get("YEAR");
                        int maxmonth = (Integer) currentValueRow.get("MONTH");

                        // Unlike getCurrentCost, this fallback needs a period strictly before the
                        // current month. An entry dated this month but not matched above leaves
                        // the value null.
                        if( (maxyear < year) || (maxyear == year && maxmonth < month) ) { //Considering only current or prior years value

                            currentvalue = (Double) currentValueRow.get("BOOKVALUE");
                        }
                    }
                }
                if(currentvalue != null) {
                    currentvalue = ServiceDeskUtil.getDouble2Dec(currentvalue);
                }
                // A null value is written as well, so a resource without a qualifying book value
                // has its stored current cost cleared.
                costRow.set("CURRENTCOST", currentvalue); //No I18N
                assetDO.updateRow(costRow);
            }

            // All summary-row changes in the batch go to the database in a single update call.
            ResourcesUtil.getInstance().update(assetDO);
        }
	}

	/**
	 * Gets all the kinds of costs of the given asset from ResourceCost table
	 *
	 * @param assetId
	 * @return HashMap containing all the costs. The Keys of HashMaps will be PurchaseCost,OperationalCost,DisposalCost,ComponentCost,CurrentCost and TotalCost.
	 * @throws Exception
	 */
	public HashMap<String, Double> getAssetCosts(Long assetId) throws  Exception {
		// The returned map always holds all six keys. Each value is null when that cost is absent
		// or when assetId is null.
		HashMap<String, Double> costs = new HashMap<String, Double>();

		Double purchaseCost = null;
		Double operationalCost = null;
		Double componentCost = null;
		Double disposalCost = null;
		Double currentCost = null;
		Double totalCost = null;
		DataObject resCostDO = null;

		if(assetId != null) {
			resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);
			if(resCostDO != null && resCostDO.containsTable("ResourceCost")) {

				/* Getting cost factor Ids of purchase and disposal costs */
				Long purchaseCostFactor = null;
				Long disposalCostFactor = null;
				// Cost factor ids are looked up by these display names, and the ResourceCost rows
				// are split by factor id.
				purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");

				/* Creating costfactors criterias */
				Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),purchaseCostFactor,QueryConstants.EQUAL);
				Long costFactors[] = new Long[2];
				costFactors[0] = purchaseCostFactor;
				costFactors[1] = disposalCostFactor;
				// Operational cost is the sum of every cost factor other than purchase and
				// disposal.
				Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),costFactors,QueryConstants.NOT_IN);
				Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),disposalCostFactor,QueryConstants.EQUAL);

				/* Criterias for getting the rows with the costfactors */
				Iterator operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);
				Iterator disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);
				// Only the single row getRow returns for the purchase factor is used, while
				// operational and disposal rows are summed.
				Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);

				/* Getting Purchase cost */
				if( purchaseCostRow != null ) {
					Double purCost = (Double) purchaseCostRow.get("COST");
					if(purCost != null) {
						purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
					}
				}

				/* To calculate the operational and disposal costs */
				while(operationalCostRows.hasNext()) {
					Row opCostRow = (Row) operationalCostRows.next();

					Double opCost = (Double) opCostRow.get("COST");
					if(opCost != null) {
						if(operationalCost == null) {
							operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
						}
						else {
							operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
						}
					}
				}

				while(disposalCostRows.hasNext()) {
					Row dispCostRow = (Row) disposalCostRows.next();

					Double dispCost = (Double) dispCostRow.get("COST");
					if(dispCost != null) {
						if(disposalCost == null) {
							disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
						}
						else {
							disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
						}
					}
				}
			}

			// The depreciation schedule is consulted only when a purchase cost exists, so an asset
			// without one has a null current cost.
			currentCost = (purchaseCost != null)?(getCurrentCost(assetId)):(null);
			componentCost = getComponentCost(assetId);

			// The total adds the component cost as well, which is how a child's summary total
			// feeds into its parent asset.
			totalCost = getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
		}

		costs.put("PurchaseCost", purchaseCost);
		costs.put("OperationalCost", operationalCost);
		costs.put("DisposalCost", disposalCost);
		costs.put("CurrentCost", currentCost);
		costs.put("ComponentCost", componentCost);
		costs.put("TotalCost", totalCost);

		return costs;
	}

	/**
	 * Gets cost details of an asset from ResourceToCost table
	 *
	 * @param assetId
	 * @return DataObject which contains the row of the cost of the Asset
	 * @throws Exception
	 */
	private DataObject getResToCostDO(Long assetId) throws Exception {
		// Starting from Resources with a left join means an existing resource without a summary
		// row still yields a result, though it may lack the ResourceToCost table.
		DataObject resToCostDO = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));

		String [] resId = {"RESOURCEID"};
		Join costJoin = new Join("Resources","ResourceToCost",resId,resId,Join.LEFT_JOIN);
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetId,QueryConstants.EQUAL);

		sql.setCriteria(cri);
		sql.addJoin(costJoin);
		sql.addSelectColumn(Column.getColumn("ResourceToCost","*"));

		resToCostDO = DataAccessUtil.getInstance().get(sql);
		return resToCostDO;
	}

	/**
	 * Gets Assetcost of the given assetid in HashMap
	 * @param assetId
	 * @return Hashmap containing the purchase,operational,current and total cost of the asset by fetching from ResourceToCost
	 * @throws Exception
	 */
	public HashMap<String, Double> getAssetCostsAsHashMap(Long assetId) throws Exception {
		HashMap<String, Double> assetCosts = new HashMap<String, Double>();
		if(assetId != null) {

			DataObject costDO = getResToCostDO(assetId);

			try {
				if(costDO != null && costDO.containsTable("ResourceToCost")) {

					Iterator costRows = costDO.getRows("ResourceToCost");

					// Each row overwrites the same four keys, so if several rows came back, the
					// last row's values remain.
					while(costRows.hasNext())
					{
						Row costRow = (Row)costRows.next();
						Double purchaseCost = (Double) costRow.get("PURCHASECOST");
						Double operationalCost = (Double) costRow.get("OPERATIONALCOST");
						Double currentCost =  (Double) costRow.get("CURRENTCOST");
						Double totalCost = (Double) costRow.get("TOTALCOST");

						assetCosts.put("PurchaseCost",purchaseCost);
						assetCosts.put("OperationalCost",operationalCost);
						assetCosts.put("CurrentCost",currentCost);
						assetCosts.put("TotalCost",totalCost);
					}
				}
			} catch(DataAccessException e){
				logger.log(java.util.logging.Level.SEVERE, "Exception while fetching Cost of Asset{0}",assetId);
			}
		}
		return assetCosts;
	}
	
	/**
	 * Adds purchase cost of the asset in ResourceCost table
	 *
	 * @param assetId
	 * @param purchaseCost
	 * @throws Exception
	 */
	public void addPurchaseCost(Long assetId, Double purchaseCost) throws Exception {
		/* Getting cost factor Id for the given name */
		Long costFactorId = null;
		// The purchase factor id is looked up by name, the same way getAssetCosts looks it up.
		costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceCost");

		costRow.set("RESOURCEID", assetId);
		costRow.set("RESOURCECOSTFACTORID", costFactorId);
		costRow.set("COST", purchaseCost);
		// Stamped with the current time in milliseconds.
		costRow.set("DATE", new Long(System.currentTimeMillis()));

		dataObj.addRow(costRow);

		ResourcesUtil.getInstance().add(dataObj);
		// After the insert, a full recompute refreshes the summary row, so the new purchase cost
		// reaches the totals and current cost at once.
		updateAssetCosts(assetId,Boolean.TRUE);

	}

	/**
	 * Updates purchase cost of the asset in ResourceCost table
	 *
	 * @param assetId
	 * @param purchaseCost
	 * @throws Exception
	 */
	public void updatePurchaseCost(Long assetId, Double purchaseCost) throws Exception {
		/* Getting cost factor Id for the given name */
		Long costFactorId = null;
		// Changes only the matching ResourceCost rows and does not call updateAssetCosts, so
		// ResourceToCost keeps its old figures until a recompute runs.
		costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

		UpdateQuery updQry = new UpdateQueryImpl("ResourceCost");
		updQry.setUpdateColumn("COST", purchaseCost);

		Criteria updCrt = new Criteria(Column.getColumn("ResourceCost",
			"RESOURCEID"), assetId, QueryConstants.EQUAL);

		// Every ResourceCost row for this asset with the purchase factor gets the new cost. If
		// none exists, nothing is inserted.
		updCrt = updCrt.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL));
		updQry.setCriteria(updCrt);
		ResourcesUtil.getInstance().update(updQry);
	}
}
