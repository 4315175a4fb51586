/*
 * Computes a month-by-month depreciation schedule for an asset resource, stores it, and provides
 * related lookups and flag updates. The one-argument depreciationCalculation reads the resource's
 * depreciation settings into a TreeMap of strings and passes them to the two-argument form. That
 * form clears old ResourceDepreciationValue rows, reads the acquisition date and summed purchase
 * cost, builds one row per month for the configured method, saves the rows, and then calls
 * AssetCostUtil.updateAssetCosts. The ISDEPRECIATIONCALCULATED and ISDEPRECIATIONCONFIGURED
 * columns on Resources record the outcome. A vendor list for a component is rendered as XML
 * through a static DOM document that is guarded by a class lock.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances hold no state of their own: logger, docBuilder and doc are static and shared by every
 * instance.
 */
public class DepreciationUtil {
	
	/**
	 * Static, but assigned only in the constructor, so getResourceDepreciationInfo depends on an
	 * instance having been built first; calling it through an instance guarantees this.
	 */
	private static Logger logger;
	public DepreciationUtil() throws Exception {
		logger = Logger.getLogger(DepreciationUtil.class.getName());
	}

	/**
	 * Calculate Depreciation Value,Total depreciation,
	 * Depreciation Date,Book value for configured depreciation.
	 * Calculate depreciation value for every month with respect to remaining
	 * life for Straight-Line,Double Declining Balance,
	 * Declining Balance and Sum Of The Years Digit.
	 */
	public void depreciationCalculation(Long rId,TreeMap tm) throws Exception {
		
		// Settings arrive as strings keyed DepreciationTypeId, DepreciationType, SalvageValue,
		// DeclinePercent, DepreciationPercent and UsefulLife. A null or empty value leaves the
		// matching number at 0.0.
		String tempDepreciationTypeId,tempDepreciationType,tempSalvageValue,
		tempDeclinePercent,tempDepreciationPercent,tempUsefulLife;
		double declinePercent = 0.0;
		double cost = 0.0;
		double depreciatedCost = 0.0;
		double depreciationValue = 0.0;
		double salvageValue = 0.0;
		double usefulLife = 0.0;
		double diffMonth = 0.0;
		double remainingLife = 0.0;
		int day = 0;
		int month = 0;
		int year = 0;
		int currentMonth = 0;
		double totalDepreciation = 0.0;
		double depreciationPercent = 0.0;
		double depreciatedPercent = 0.0;
		double purchaseCost = 0.0;
		Double resCost = 0.0;
		Calendar calendar =null;
		Long acquisitionDate;
		// A null id skips everything, including the asset cost refresh at the end.
		if(rId!=null){
		// Old schedule rows are removed and the calculated flag is cleared first. A call whose
		// settings are empty or fail the checks below therefore leaves the resource with no
		// schedule, marked not calculated.
		Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),rId,
	              QueryConstants.EQUAL);
		DataAccessUtil.getInstance().delete(cr);
		
		//setting isCalculated = false before calculation starts
		addCalculatedDepreciationEntryInResources(rId, false);
		
		// An empty map means no settings are configured; only the asset cost refresh still runs.
		if(!tm.isEmpty()) {
		
		// Produces one grouped row per resource: the latest acquisition date, the highest cost id,
		// and the sum of COST over ResourceCost rows with cost factor 1. The factor test sits on
		// the joined table, so a resource with no such cost row returns no row at all.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Column resAcqui = Column.getColumn("Resources","ACQUISITIONDATE").maximum();
		resAcqui.setColumnName("ACQUISITIONDATE");
		resAcqui.setTableAlias("Resources");
		resAcqui.setColumnAlias("ACQUISITIONDATE");
		sq.addSelectColumn(resAcqui);
		Column resCostId = Column.getColumn("ResourceCost","RESOURCECOSTID").maximum();
		resCostId.setColumnName("RESOURCECOSTID");
		resCostId.setTableAlias("ResourceCost");
		resCostId.setColumnAlias("RESOURCECOSTID");
		sq.addSelectColumn(resCostId);
		Column resourceCost = Column.getColumn("ResourceCost", "COST").summation();
		resourceCost.setColumnName("COST");
		resourceCost.setTableAlias("ResourceCost");
		resourceCost.setColumnAlias("COST");
		sq.addSelectColumn(resourceCost);
		String[] resourceId = {"RESOURCEID"};
		Join resCostJoin = new Join("Resources", "ResourceCost", resourceId, resourceId,
		                Join.LEFT_JOIN);
		sq.addJoin(resCostJoin);
		Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),rId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), 1, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("Resources","RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		DataObject resourceDO = DataAccessUtil.getInstance().get(sq);		
		tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
		tempDepreciationType = (String)tm.get("DepreciationType");
		tempSalvageValue = (String)tm.get("SalvageValue");
		tempDeclinePercent = (String)tm.get("DeclinePercent");
		tempDepreciationPercent = (String)tm.get("DepreciationPercent");
		tempUsefulLife = (String)tm.get("UsefulLife");		
		
		// Double.parseDouble throws NumberFormatException for a non-numeric value, which aborts
		// the whole call after the old rows were already deleted.
		if((tempSalvageValue != null) && (!tempSalvageValue.equals(""))){
			salvageValue = Double.parseDouble(tempSalvageValue);
		}
		if((tempDeclinePercent != null) && (!tempDeclinePercent.equals(""))){
			declinePercent = Double.parseDouble(tempDeclinePercent);
		}
		if((tempDepreciationPercent != null) && (!tempDepreciationPercent.equals(""))){
			depreciationPercent = Double.parseDouble(tempDepreciationPercent);
		}
		if((tempUsefulLife != null) && (!tempUsefulLife.equals(""))){
			usefulLife = Double.parseDouble(tempUsefulLife);
		}
		//calculation start from here
		if((tempDepreciationTypeId != null) && (!tempDepreciationTypeId.equals("")) && (tempDepreciationType != null) && (!tempDepreciationType.equals("")) 
				&& (!resourceDO.isEmpty()) && (resourceDO.containsTable("Resources"))){	
				//to start from next month or not
				Row resourceRow = resourceDO.getFirstRow("Resources");
				acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
				// Acquisition on day 15 or earlier starts the schedule in that month; a later day
				// starts it in the following month. Calendar months are 0-based, so day 20 of
				// month 11 (December) gives month 0 of the next year.
				if(acquisitionDate != null && acquisitionDate > 0){
					calendar = Calendar.getInstance(Locale.US);
					calendar.setTimeInMillis(acquisitionDate);
					month = calendar.get(Calendar.MONTH);
					year = calendar.get(Calendar.YEAR);
					day = calendar.get(Calendar.DAY_OF_MONTH);
					if(day <= 15)
						currentMonth = month;
					else if(month == 11){
						currentMonth = 0; 
						year = year +1 ;
					}
					else
						currentMonth = month+1;
				}
				// cost is rebased year by year in the declining methods, so purchaseCost keeps the
				// original summed cost as the base for DEPRECIATEDPERCENT.
				if(resourceDO.containsTable("ResourceCost")){
					Row costRow = resourceDO.getFirstRow("ResourceCost");
					resCost = (Double)costRow.get("COST");
					if(resCost != null && resCost >0.0){
					cost = (Double)costRow.get("COST");
					purchaseCost = (Double)costRow.get("COST");
					}
				}
				DataObject addCalDo = null;
				DataObject calDo = DataAccessUtil.getInstance().constructDataObject();
				// Rows are built only with a nonzero acquisition date, a positive cost, and
				// salvage not above cost. Otherwise nothing is saved and the resource stays marked
				// not calculated.
				if((acquisitionDate != null) && (acquisitionDate !=0)
						 && (resCost != null) && (resCost > 0.0) && (salvageValue <= cost)){	 
					// fails with NumberFormatException for a non-numeric type id
					new Long(tempDepreciationTypeId);
					// Type names must match exactly after trimming. A name matching none of the
					// four branches leaves calDo empty, yet the resource is still marked
					// calculated below.
					if(tempDepreciationType.trim().equals("Straight Line")){
						// With UsefulLife given, it counts months and each month takes an equal
						// (cost - salvage) / usefulLife. For cost 1200, salvage 0 and life 12: 100
						// a month, book values 1100 down to 100 over eleven rows, then the twelfth
						// month reaches 0, trips the break and is written by the closing block.
						if((tempUsefulLife != null) && (!tempUsefulLife.trim().equals(""))){
						    Boolean flag = false; 
						    double lastBookValue = cost;
						    double lastTotalDepreciation = 0.0;
							remainingLife = usefulLife;
							// Each pass sets MONTH and YEAR before the month advances, so a row
							// carries the month it depreciates. If the break fires, the pass's row
							// is discarded because its book value has crossed salvage.
							for(int i = 0;i < usefulLife;i++){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								depreciationValue = (cost - salvageValue)/usefulLife;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								depreciatedCost = cost - totalDepreciation;
								// ceil absorbs small floating-point shortfalls. Dropping below
								// salvage, or reaching zero when salvage is 0, stops the schedule.
								if((Math.ceil(depreciatedCost) < salvageValue) || (Math.ceil(depreciatedCost) == 0.0)){
									flag = true;
									break;
								}									
								// December sets the month to -1 so that the increment at the end
								// of the pass yields month 0 of the new year.
								if(currentMonth == 11){
									year = year +1;
									currentMonth = -1;
								}
								// These remember the last written row so the closing entry can
								// continue from it.
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								// Measured against the original cost; in the 1200 / 12-month
								// example the first row shows 100 / 1200 * 100 = 8.33 percent.
								depreciatedPercent = (totalDepreciation / purchaseCost) *100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							// The closing row books whatever remains above salvage, so the last
							// book value equals salvage exactly. It is omitted when nothing is
							// left.
							if(flag){
							    remainingLife = remainingLife - 1;
							    depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) *100;
								if(depreciationValue > 0.0){
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
							}
							
						}else{
						    // Without a useful life, the annual DepreciationPercent sets the
						    // length: 1200 / percent months, e.g. 20 gives 60 months. Each month
						    // takes (cost - salvage) * percent / 100 / 12, so cost 1200 with
						    // salvage 0 loses 20 a month.
						    Boolean flag = false; 
						    double lastBookValue = cost;
						    double lastTotalDepreciation = 0.0;
						    diffMonth = 1200/depreciationPercent;
							remainingLife = Math.ceil(diffMonth);
							depreciationValue = ((cost - salvageValue)*(depreciationPercent /100))/12;
							// diffMonth may be fractional: 1200 / 7 = 171.43 makes this loop run
							// 172 times, matching the ceil used for remainingLife.
							for(int i = 0;i < diffMonth;i++){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								depreciatedCost = cost - totalDepreciation;
								if((Math.ceil(depreciatedCost) < salvageValue) || (Math.ceil(depreciatedCost) == 0.0)){
									flag = true;
									break;
								}
								if(currentMonth == 11){
									year = year +1;
									currentMonth = -1;
								}
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								depreciatedPercent = (totalDepreciation / purchaseCost) *100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							if(flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								if(depreciationValue > 0.0){
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
							}
						}
					}else if (tempDepreciationType.trim().equals("Double Declining Balance")){
					    // UsefulLife is in months here. For example, 60 gives a 5-year life, a 20
					    // percent straight-line rate and a doubled 40 percent annual rate.
					    double totalDepOfYear = 0.0;
						double lifeYear = usefulLife / 12;
						double straightLineDepRate = (1/lifeYear) * 100;
						double decPerYear = straightLineDepRate * 2;
					    Boolean flag= false;
					    double lastBookValue = cost;
					    double lastTotalDepreciation = 0.0;
						remainingLife = usefulLife;
						for(int i=0;i<usefulLife;i++){
							Row calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							// cost is the book value at the start of the calendar year. Cost 1200
							// starting in October loses 40 a month, 120 by December, after which
							// the base becomes 1080 and the monthly amount becomes 36.
							depreciationValue = cost * (decPerYear / 100)/12;
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							// totalDepOfYear counts only the current calendar year, so cost -
							// totalDepOfYear is the book value; totalDepreciation runs over the
							// whole schedule.
							totalDepOfYear = totalDepOfYear + depreciationValue; 
							depreciatedCost = cost - totalDepOfYear;
							if((Math.ceil(depreciatedCost) < salvageValue) || (Math.ceil(depreciatedCost) == 0.0)){
								flag = true;
								break;
							}
							// At December the year-end book value becomes the new base and the
							// yearly tally restarts. This is why purchaseCost is kept separately.
							if(currentMonth == 11){
								year = year + 1;
								currentMonth = -1;
								cost = depreciatedCost;
								totalDepOfYear = 0.0;
							}
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							depreciatedPercent = (totalDepreciation / purchaseCost )*100;
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
							calDo.addRow(calRow);
							currentMonth = currentMonth + 1;
							}
						if(flag){
						    remainingLife = remainingLife - 1;
						    depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = (totalDepreciation / purchaseCost ) * 100;
							if(depreciationValue > 0.0){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								calDo.addRow(calRow);
							}
						}
					}else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")){
					    // UsefulLife is taken in years in this branch and converted to months
					    // below. m is the sum of the year digits; for example, 5 years gives 15.
					    Boolean flag = false;
					    Boolean nextYear = false;
					    double lastBookValue = cost;
					    double lastTotalDepreciation = 0.0;
						double n = usefulLife;
						double m = (n + 1) * n /2;
					    // acquiMonth is the 0-based start month; it is fixed for the whole
					    // schedule and sets how far later years are offset.
					    int acquiMonth = currentMonth;
						usefulLife = usefulLife*12;
						remainingLife = usefulLife;
						for(int i=0;i<usefulLife;i++){
							Row calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							// In the first calendar year the (12 - acquiMonth) factors cancel,
							// leaving (cost - salvage) * n / (12 * m) a month. With cost 1500,
							// salvage 0 and n = 5, that is 41.67 a month, or 500 over a year
							// starting in January.
							if(!nextYear){
							depreciationValue = ((cost - salvageValue) / (12*m) * (n * (12-acquiMonth)))/(12-acquiMonth);
							}else if(n != 0){
							depreciationValue = ((cost - salvageValue) / (12*m) * (12 * n + acquiMonth))/12; 
							}else{
							// Once n reaches 0, the formula reduces to (cost - salvage) / (12 * m)
							// a month, the monthly share of digit 1, for the months the start
							// offset pushed past the last full year.
							depreciationValue = ((cost - salvageValue) / (12*m) * (12 * n + acquiMonth))/acquiMonth; 
							}	
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							depreciatedCost = cost - totalDepreciation;
							if((Math.ceil(depreciatedCost) < salvageValue) || (Math.ceil(depreciatedCost) == 0.0)){
								flag = true;
								break;
							}
							// Each December steps down to the next lower digit and switches to the
							// later-year formula.
							if(currentMonth == 11){
								year = year + 1;
								currentMonth = -1;
								n = n - 1;
								nextYear = true;
							}
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							depreciatedPercent = (totalDepreciation / purchaseCost ) * 100;
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
							currentMonth = currentMonth + 1;
							calDo.addRow(calRow);
						}
						if(flag){
						    remainingLife = remainingLife - 1;
						    depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = (totalDepreciation / purchaseCost ) * 100;
							if(depreciationValue > 0.0){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								calDo.addRow(calRow);
							}
						}
					}else if (tempDepreciationType.trim().equals("Declining Balance")){
						// Uses the same yearly rebasing as the double declining branch, but at the
						// plain straight-line rate. For example, 60 months gives 20 percent a
						// year, so cost 1200 loses 20 a month in the first calendar year.
						if((tempUsefulLife != null) && (!tempUsefulLife.trim().equals(""))){
						double totalDepOfYear = 0.0;
						double lifeYear = usefulLife / 12;
						double decPerYear = (1/lifeYear) * 100;
						Boolean flag= false;
						double lastBookValue = cost;
						double lastTotalDepreciation = 0.0;
						remainingLife = new Double(usefulLife).intValue();
						for(int i=0;i<usefulLife;i++){
							Row calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							depreciationValue = cost * (decPerYear / 100)/12;
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							totalDepOfYear  = totalDepOfYear + depreciationValue; 
							depreciatedCost = cost - totalDepOfYear;
							if((Math.ceil(depreciatedCost) < salvageValue) || (Math.ceil(depreciatedCost) == 0.0)){
								flag = true;
								break;
							}
							if(currentMonth == 11){
								year = year + 1;
								currentMonth = -1;
								cost = depreciatedCost;
								totalDepOfYear = 0.0;
							}
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							depreciatedPercent = (totalDepreciation / purchaseCost )*100;
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
							currentMonth = currentMonth + 1;
							calDo.addRow(calRow);
						}
						if(flag){
						    remainingLife = remainingLife - 1;
						    depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = (totalDepreciation / purchaseCost ) * 100;
							if(depreciationValue > 0.0){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								calDo.addRow(calRow);
							}
						}
					 
						}else{
							// Without a useful life, DeclinePercent is the annual rate applied to
							// the start-of-year book value over 1200 / percent months. For
							// example, 25 gives 48 months and, on cost 1200, 25 a month in the
							// first calendar year.
							double totalDepOfYear = 0.0;
							double decPerYear = declinePercent / 100;
							Boolean flag= false;
							double lastBookValue =0;
							double lastTotalDepreciation =0;
							diffMonth = 1200/declinePercent;
							remainingLife = Math.ceil(diffMonth);
							for(int i=0;i<diffMonth;i++){
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								depreciationValue = cost * decPerYear/12 ;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								totalDepOfYear  += depreciationValue; 
								depreciatedCost = cost - totalDepOfYear;
								// Unlike the other branches, a book value equal to salvage also
								// ends the schedule here.
								if(Math.ceil(depreciatedCost) <= salvageValue){
									flag = true;
									break;
								}
								if(currentMonth == 11){
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;
									totalDepOfYear = 0.0;
								}
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								depreciatedPercent = (totalDepreciation / purchaseCost )*100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							if(flag){
							    remainingLife = remainingLife - 1;
							    depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost ) * 100;
								if(depreciationValue > 0.0){
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
							}
					 	}
					}
					// All generated rows are written in one update, and only after it succeeds is
					// the resource flagged calculated.
					addCalDo = ResourcesUtil.getInstance().update(calDo);
					//setting isCalculated = true after calculation ends
					addCalculatedDepreciationEntryInResources(rId, true);
					}
			}
		}	
		// Runs for every non-null id, whether or not a schedule was produced.
		AssetCostUtil.getInstance().updateAssetCosts(rId,false);
	 }
	}
	
	/**
	 * Delete all the calculated depreciation records if they exist and set isCalculated,isConfigured false
	 * when no depreciation info is available.
	 * Also this method calls an overloaded method depreciationCalculation(Long rId,TreeMap tm)
	 */
	public void depreciationCalculation(Long resourceId) throws Exception {	
		
		// Without a DepreciationDetails row the map stays empty, which the two-argument form
		// treats as clear-only.
		TreeMap tm = new TreeMap();
		DataObject depInfoDO = getResourceDepreciationInfo(resourceId);
		if(depInfoDO.containsTable("DepreciationDetails")){
			Row depRow = depInfoDO.getFirstRow("DepreciationDetails");
			// Both percent keys come from the same DEPRECIATIONPERCENT column. toStr keeps missing
			// values null, which the calculation treats as unset. A missing DepreciationType row
			// leaves its key out, so no schedule is built.
			tm.put("DepreciationTypeId", toStr(depRow.get("DEPRECIATIONTYPEID")));
			if(depInfoDO.containsTable("DepreciationType")){
				tm.put("DepreciationType", toStr(depInfoDO.getFirstRow("DepreciationType").get("DEPRECIATIONTYPE")));
			}
			tm.put("SalvageValue", toStr(depRow.get("SALVAGEVALUE")));
			tm.put("DeclinePercent", toStr(depRow.get("DEPRECIATIONPERCENT")));
			tm.put("DepreciationPercent", toStr(depRow.get("DEPRECIATIONPERCENT")));
			tm.put("UsefulLife", toStr(depRow.get("USEFULLIFE")));
		}
		depreciationCalculation(resourceId,tm);
		
		// Any loaded details mark the resource configured, even if no schedule resulted. Otherwise
		// the schedule rows are cleared again and both flags are reset to false.
		if(tm.size() > 0){
			//setting configured true
			addConfigureDepreciationEntryInResources(resourceId, true);
		}else{
			Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),resourceId,
		              QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(cr);
			//setting isCalculated false
			addCalculatedDepreciationEntryInResources(resourceId, false);
			//setting isConfigured false
			addConfigureDepreciationEntryInResources(resourceId, false);
		}
	}
	
	private static String toStr(Object value) {
		return value == null ? null : value.toString();
	}
	
	/**
	 * Get resource cost from ResourceCost table
	 */
	public DataObject getResourcePurchaseCost(Long resId) throws Exception {	

		// Computes the same cost aggregate as the schedule query, but without the Resources join:
		// the summed COST and highest cost id over rows with cost factor 1, one row per resource.
		// The result is empty when the resource has no such row.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceCost"));
		Column resCostId = Column.getColumn("ResourceCost","RESOURCECOSTID").maximum();
		resCostId.setColumnName("RESOURCECOSTID");
		resCostId.setTableAlias("ResourceCost");
		resCostId.setColumnAlias("RESOURCECOSTID");
		sq.addSelectColumn(resCostId);
		Column resCost = Column.getColumn("ResourceCost", "COST").summation();
		resCost.setColumnName("COST");
		resCost.setTableAlias("ResourceCost");
		resCost.setColumnAlias("COST");
		sq.addSelectColumn(resCost);
		Criteria criteria = new Criteria(Column.getColumn("ResourceCost","RESOURCEID"),resId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), 1, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("ResourceCost","RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		DataObject resourcePurchaseDO = DataAccessUtil.getInstance().get(sq);
		
		return resourcePurchaseDO;
	}
	/**
	 * Get vendor informations from tables VendorDefinition and ComponentVendor.
	 */
	public DataObject getComponentVendors() throws Exception {	
		// Returns every vendor with its ComponentVendor rows for all components, sorted by name;
		// callers filter by component in memory.
		String[] baseTableColumn1  = { "VENDORID" };
	    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VendorDefinition"));
	    sqImpl.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
	    sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
	    sqImpl.addSelectColumn(Column.getColumn("VendorDefinition","NAME"));
	    sqImpl.addSelectColumn(Column.getColumn("VendorDefinition","ISDELETED"));
	    String[] baseTableColumn2  = { "VENDORID" };
	    Join join1 = new Join("VendorDefinition", "ComponentVendor", baseTableColumn1, baseTableColumn2, Join.LEFT_JOIN);
	    sqImpl.addJoin(join1);
	    SortColumn sortCol = new SortColumn(Column.getColumn("VendorDefinition", "NAME"), true);
	    sqImpl.addSortColumn(sortCol);
	    DataObject otherVendorsDO =  DataAccessUtil.getInstance().get(sqImpl);
		return otherVendorsDO;
	}
	
	// Private static member declaration
	 private static DocumentBuilder docBuilder=null;
	 /**
	  * Both fields are shared by every call and used by the static tag helpers, so they are only
	  * touched inside the class lock in getXMLResponseOfCompVendorList.
	  */
	 private static Document doc = null;
	 
	 /**
	  * Get the vendor details associated with component specified.
	  */
	public String getXMLResponseOfCompVendorList(Long componentId) throws Exception
	{
		// vendorTree maps each vendor id to a price from any component's ComponentVendor row. When
		// a vendor has several, the last one iterated wins. It is used only to price the
		// not-associated vendors.
		TreeMap vendorTree = new TreeMap();
		ArrayList allComponentVendorList = new ArrayList();
		ArrayList notAssociatedVendorList = new ArrayList();
		ArrayList associatedVendorList = new ArrayList();
		
		String vendorName=null;
		String vendorName1=null;
		Long vendorId=null;
		Long vendorId1=null;
		DataObject compVendDO= getComponentVendors();
		if(compVendDO.containsTable("ComponentVendor")){
			Iterator itr = compVendDO.getRows("ComponentVendor");
			while(itr.hasNext()){
				Row row1 = (Row) itr.next();
				Long vId = (Long) row1.get("VENDORID"); 
				Double vCost =(Double) row1.get("COMPONENTPRICE");
				if(vId != null){
					// A missing price is stored as 0.0.
					if(vCost == null) vCost =0.0;
					vendorTree.put(vId.toString(),vCost.toString());
				}
			}
		}
		// From here on, rows are filtered from the fetched DataObject in memory rather than
		// queried again.
		Iterator it = compVendDO.getRows("ComponentVendor",new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"),componentId,QueryConstants.EQUAL));
		while(it.hasNext()){
			allComponentVendorList.add((Long)((Row) it.next()).get("VENDORID"));
		}
		Iterator it5;
		// The IN filter is built only when the component has at least one vendor.
		if(allComponentVendorList.size()>0) {
			it5 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"),allComponentVendorList.toArray(),QueryConstants.IN));
			while(it5.hasNext()){
				associatedVendorList.add((Long)((Row) it5.next()).get("VENDORID"));
			}
		}
		it5 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"),allComponentVendorList.toArray(),QueryConstants.NOT_IN));
		while(it5.hasNext()){
			notAssociatedVendorList.add((Long)((Row) it5.next()).get("VENDORID"));
		}
		// The lock covers both building and serializing the document, because doc is replaced on
		// each call and the helpers write into it.
		synchronized(DepreciationUtil.class){
		docBuilder = SecurityUtil.getDocumentBuilder();
		doc = docBuilder.newDocument();
		
		
		// The output is a vendordetails root holding one notassociated element per vendor not
		// linked to the component, followed by one associated element per linked vendor. Each
		// element has vendorId and cost attributes and the vendor name as text.
		Element root = createRootTag("vendordetails");
		
		Iterator it3;
		Iterator it4;
		Row row;
		if(notAssociatedVendorList.size()>0){
			it3 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"),notAssociatedVendorList.toArray(),QueryConstants.IN));
			
			while(it3.hasNext()){
				row = (Row) it3.next();
				vendorId = (Long)row.get("VENDORID");
				vendorName = (String)row.get("NAME");
				Double cost = 0.0;
				boolean vendorDeletedStatus = row.getBoolean("ISDELETED");
				// Deleted vendors are left out of the not-associated group only; the associated
				// loop below does not check ISDELETED.
				if(!vendorDeletedStatus){
				if(vendorId != null){
					String Cost = (String)vendorTree.get(vendorId.toString());
					if(Cost != null) cost = Double.parseDouble(Cost);
				}
				createChildTag(root, "notassociated", vendorName, vendorId, cost);
				}
			}
		}
		if(associatedVendorList.size() > 0) {
			it4 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"),associatedVendorList.toArray(),QueryConstants.IN));
			while(it4.hasNext()){
				row = (Row) it4.next();
				vendorId1 = (Long)row.get("VENDORID");
				vendorName1 = (String)row.get("NAME");
				
				Double cost = 0.0;
				if(vendorId1 != null){
					// Associated vendors are priced from their own ComponentVendor row for this
					// component, not from vendorTree.
					Criteria c = new Criteria(new Column("ComponentVendor","COMPONENTID"),componentId,QueryConstants.EQUAL,false);
					c = c.and(new Criteria(new Column("ComponentVendor","VENDORID"),vendorId1,QueryConstants.EQUAL));
					Object price = (compVendDO.getRow("ComponentVendor",c)).get("COMPONENTPRICE");
					String Cost = price != null ? price.toString() : null;
					if(Cost != null) cost = Double.parseDouble(Cost);
				}
				createChildTag(root, "associated", vendorName1, vendorId1, cost);
			}
		}
		return getDocumentAsString(doc);
		}
	}
	/**
	 * Create the root tag
	 */
	private static Element createRootTag(String rootNode) throws Exception{
		// Appends to the shared doc, so it must run under the class lock after doc has been
		// created.
		Element backup_data = doc.createElement(rootNode);
		doc.appendChild(backup_data);
		return backup_data;
	}
	
	/**
	 * Adds a nodeName element with vendorId and cost attributes and nodeValue as text under
	 * element, using the shared doc. vId and cost must be non-null because toString is called on
	 * them.
	 */
	private static Element createChildTag(Element element, String nodeName, String nodeValue,Long vId,Double cost) throws Exception{
		Element child  = doc.createElement(nodeName);
		child.setAttribute("vendorId", vId.toString());
		child.setAttribute("cost", cost.toString());
		element.appendChild(child);
		child.appendChild(doc.createTextNode(nodeValue));
		return child;
	}
	
	
	 /**
	  * Serializes any DOM document to an indented string with a 4-space indent. The indent-amount
	  * key is specific to the Apache-derived transformer. Any failure is rethrown as a plain
	  * Exception carrying only the original message.
	  */
	 public String getDocumentAsString(Document doc) throws Exception{
		  try{
			  TransformerFactory tf = TransformerFactory.newInstance();
			  // The external-access attributes are set on the factory before newTransformer, so
			  // they apply to the transformer it creates.
			  tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");
			  tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
			  Transformer transformer = tf.newTransformer();
			  transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			  transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			  transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			  StreamResult res = new StreamResult(new StringWriter());
			  transformer.transform(new DOMSource(doc), res);
			  return res.getWriter().toString();
		  }catch(Exception ex){
		   throw new Exception(ex.getMessage());
		  }
	}
	 /**
	  * To get the component id of the given resource.
	  */
	 public Long getComponentId(Long resourceId) throws Exception {
			
		 Long componentId = null;
		 // Returns null when no Resources row has this id or its COMPONENTID is null.
		 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		 sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		 sqImpl.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		 Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);			
		 sqImpl.setCriteria(criteria);
		 DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
		 if(componentDO.containsTable("Resources"))
			{
			 	Row compRow = componentDO.getFirstRow("Resources");
			 	componentId = (Long) compRow.get("COMPONENTID");
			}	
		 return componentId;
	 }
	 /**
	  * Returns an empty data object.
	  */
	 public  DataObject getDepreciationResourceIdForGlobal(Long componentId) throws Exception {
		 
		 	DataObject DODepreciationDetails = DataAccessUtil.getInstance().constructDataObject();
			return DODepreciationDetails;
			}
	 /**
	  * Saves product depreciation info.
	  */
	public void saveProductDepreciationInfo(Long componentId,TreeMap tm) throws Exception {
		String tempDepreciationTypeId,tempSalvageValue,tempDeclinePercent,
																tempDepreciationPercent,tempUsefulLife;
		// Nothing is saved without a type id. A non-numeric type id, salvage or percent, or a
		// non-integer useful life, throws NumberFormatException before any row is added.
		tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
		tempSalvageValue = (String)tm.get("SalvageValue");
		tempDeclinePercent = (String)tm.get("DeclinePercent");
		tempDepreciationPercent = (String)tm.get("DepreciationPercent");
		tempUsefulLife = (String)tm.get("UsefulLife");
		DataObject depreciationDO = null;
		if((tempDepreciationTypeId != null) && (!tempDepreciationTypeId.equals(""))) {
				DataObject dobj1 = DataAccessUtil.getInstance().constructDataObject();
				Row componentRow = new Row("DepreciationDetails");
				componentRow.set("DEPRECIATIONTYPEID", new Long(tempDepreciationTypeId));
				if((tempSalvageValue != null) && (!tempSalvageValue.equals(""))){
					componentRow.set("SALVAGEVALUE", new Double(tempSalvageValue));
				}
				if((tempDeclinePercent != null) && (!tempDeclinePercent.equals(""))){
					componentRow.set("DEPRECIATIONPERCENT", new Double(tempDeclinePercent));
				}
				// DeclinePercent and DepreciationPercent write the same DEPRECIATIONPERCENT
				// column, so DepreciationPercent wins when both are given.
				if((tempDepreciationPercent != null) && (!tempDepreciationPercent.equals(""))){
					componentRow.set("DEPRECIATIONPERCENT", new Double(tempDepreciationPercent));
				}
				if((tempUsefulLife != null) && (!tempUsefulLife.equals(""))){
					componentRow.set("USEFULLIFE", new Long(tempUsefulLife));
				}
				dobj1.addRow(componentRow);
				// The DataObject returned by add supplies the DEPRECIATIONID that keys the audit
				// entry.
				depreciationDO = ResourcesUtil.getInstance().add(dobj1);
				Row depRow = depreciationDO.getFirstRow("DepreciationDetails");
				Long entityId = depRow.getLong("DEPRECIATIONID");
				if(tm != null){
				// Every map entry is copied onto a temporary depreciation entity object, which is
				// then recorded as an add in the admin audit history with the full JSON value
				// captured.
				JSONObject inputData = new JSONObject(tm);
				EntityBeanObject depreciationObject = EntityBeanUtil.getTempObject("depreciation", entityId);
				if(inputData != null && inputData.length() > 0){
					Iterator<String> keyIterator = inputData.keys();
					while(keyIterator.hasNext()){
						String key = keyIterator.next();
						depreciationObject.put(key, inputData.opt(key));
					}
				}
				Map<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("module", "depreciation");
				paraMap.put("operation", "add");
				paraMap.put("entityId", entityId);
				paraMap.put("captureFullJsonValue", true);
				paraMap.put("entity", Entity.getByName("depreciation"));
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, depreciationObject, paraMap);		 
			}
		}
	}
		/**
		 * Get resource depreciation informations.
		 */
		public DataObject getResourceDepreciationInfo(Long resourceId) throws Exception {
			// entering and exiting log at FINER, so they appear only when that level is enabled
			// for this logger.
			logger.entering("DepreciationUtil", "getResourceDepreciationInfo", resourceId);
		        // Both joins are left joins, so the Resources row is returned even when no
		        // depreciation details exist; callers use containsTable to tell the cases apart.
		        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		        sqImpl.addSelectColumn(Column.getColumn("Resources", "DEPRECIATIONID"));
		        sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		        sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		        String[] depId  = { "DEPRECIATIONID" };
		        Join join1 = new Join("Resources", "DepreciationDetails", depId, depId, Join.LEFT_JOIN);
		        sqImpl.addJoin(join1);
		        String[] depTypeId  = { "DEPRECIATIONTYPEID" };
		        Join join2 = new Join("DepreciationDetails", "DepreciationType", depTypeId, depTypeId, Join.LEFT_JOIN);
		        sqImpl.addJoin(join2);
				Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);		
				sqImpl.setCriteria(criteria);
				DataObject resourceDepDO = DataAccessUtil.getInstance().get(sqImpl);
				logger.exiting("DepreciationUtil", "getResourceDepreciationInfo",resourceDepDO);
		        return resourceDepDO;
		    }
		/**
		 * To get the the depreciation type
		 */
		public String  getDepreciationType(Long depreciationTypeId) throws Exception {
			String depreciationType=null;
		        // Returns null when no DepreciationType row has this id.
		        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepreciationType"));
		        sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
				Criteria criteria = new Criteria(Column.getColumn("DepreciationType","DEPRECIATIONTYPEID"),depreciationTypeId,QueryConstants.EQUAL);			
				sqImpl.setCriteria(criteria);
				DataObject depreciationTypeDO = DataAccessUtil.getInstance().get(sqImpl);
				if(depreciationTypeDO.containsTable("DepreciationType"))
				{
					Row row = depreciationTypeDO.getFirstRow("DepreciationType");
					depreciationType = (String)row.get("DEPRECIATIONTYPE");	
				}	
				return depreciationType;
			}
		/**
		 * Adds information regarding the depreciation configuration 
		 * to the resources table.
		 */
		public void addConfigureDepreciationEntryInResources(Long resourceId,Boolean isDepreciationConfigured) throws Exception {
			// Sets the flag with a bulk update keyed on resource id; an unknown id updates no row.
			Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);			
			UpdateQuery uquery = new UpdateQueryImpl("Resources");
			uquery.setCriteria(criteria);
			uquery.setUpdateColumn("ISDEPRECIATIONCONFIGURED",isDepreciationConfigured);	
			ResourcesUtil.getInstance().update(uquery);
		}
		/**
		 * Adds information regarding the depreciation calculation
		 * to the resources table.
		 */
		public void addCalculatedDepreciationEntryInResources(Long resourceId,Boolean isDepreciationCalculated) throws Exception {
			// Cleared when a schedule rebuild starts and set only after its rows are saved, so
			// false also marks a rebuild that threw partway.
			Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);			
			UpdateQuery uquery = new UpdateQueryImpl("Resources");
			uquery.setCriteria(criteria);
			uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED",isDepreciationCalculated);	
			ResourcesUtil.getInstance().update(uquery);
		}
		
		
		/**
		 * Get the resource type of the specified product.
		 * If the product is SoftWare or consumable type
		 * this method will return true. Otherwise false;
		 */
		public Boolean isSwOrConsumableType(Long productId) throws Exception {			
			// Starts true and becomes false only when the product row survives the type filter, so
			// a product id with no row also yields true.
			Boolean isSwOrConsumable =true;
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			String[] compTypeId  = { "COMPONENTTYPEID" };
		    Join join1 = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, Join.LEFT_JOIN);
		    sqImpl.addJoin(join1);
		    String[] resTypeId  = { "RESOURCETYPEID" };	 
		    Join join2 = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, Join.LEFT_JOIN);
		    sqImpl.addJoin(join2);
			Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productId,QueryConstants.EQUAL);
			// Both NOT_EQUAL tests must hold, so only types other than Software and Consumable
			// produce a row and a false result.
			Criteria criteria1 = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
			criteria1 = criteria1.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL);
			criteria = criteria.and(criteria1);
			sqImpl.setCriteria(criteria);	
			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));		
			
			DataObject compTableDO = DataAccessUtil.getInstance().get(sqImpl);
			if(compTableDO.containsTable("ComponentDefinition"))
			{
				isSwOrConsumable =false;
			}
			return isSwOrConsumable;        
		}
	
}
