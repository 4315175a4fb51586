/*
 * Builds a month-by-month depreciation schedule for assets and components, saves each month as a
 * ResourceDepreciationValue row, and writes the book value for the current month into
 * ResourceToCost.CURRENTCOST. Single resources go through depreciationCalculation(Long, TreeMap),
 * fed by a TreeMap of string settings built either from stored depreciation details or from an
 * AssetDepreciationBean. Batches go through depreciationCalculationForAssets, which hands a JSON
 * array to populateDepreciationValues. Both paths first delete the old schedule rows and clear
 * Resources.ISDEPRECIATIONCALCULATED, then build rows for one of four method names, save them, and
 * set the flag to true. Configured and calculated flags are also set through AssetDO by the helper
 * methods.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry no mutable fields, so each method works only from its arguments and the tables
 * it reads and writes.
 */
public class DepreciationApiUtil {

    private static final Logger LOGGER = Logger.getLogger(DepreciationApiUtil.class.getName());

	/**
	 * Rebuilds the schedule for one resource from tm. The keys depreciation_type_id,
	 * depreciation_type, salvage_value, depreciation_percent and useful_life hold strings,
	 * AcquisitionDate holds a Long of epoch milliseconds, and AssetPrice holds a Double. A null
	 * rId does nothing at all.
	 */
	public void depreciationCalculation(Long rId, TreeMap tm) throws Exception {
		
		
		// These locals carry state across the months of one branch; for example, totalDepreciation
		// accumulates from 0 over every month row and is read again by the closing row after the
		// loop.
		double declinePercent=0, cost=0, depreciatedCost=0, depreciationValue=0, salvageValue=0, usefulLife=0, diffMonth=0, remainingLife=0, depreciatedPercent;
		int day=0, month=0, year=0, currentMonth=0;
		double totalDepreciation=0, depreciationPercent=0;
		double purchaseCost =0;
		UpdateQuery uquery;
		Criteria criteria;
		Double resCost = 0.0;
		Calendar calendar=null;
		
		if(rId != null) {
		
		// Old rows are removed before anything is built, so new rows never mix with an earlier
		// schedule for the same resource.
		Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), rId, QueryConstants.EQUAL);
		com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(cr);
		
		criteria=new Criteria(Column.getColumn("Resources","RESOURCEID"),rId,QueryConstants.EQUAL);
		uquery=new UpdateQueryImpl("Resources");
		uquery.setCriteria(criteria);
		// The flag stays false until the last update of a complete run, so a failure part way,
		// such as a parse error, leaves the resource marked as not calculated.
		uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED",false);
		ResourcesUtil.getInstance().update(uquery);

		// An empty map stops here, after the delete and flag reset, so an empty map wipes the
		// schedule and leaves the flag false.
		if(!tm.isEmpty())
		{
			
		DataObject addCalDo = null;
		
			String tempDepreciationTypeId = (String) tm.get("depreciation_type_id");
			String tempDepreciationType = (String) tm.get("depreciation_type");
			String tempSalvageValue = (String) tm.get("salvage_value");
			// The decline rate and the straight-line rate read the same key; which value is used
			// depends on the method branch chosen below.
			String tempDeclinePercent = (String) tm.get("depreciation_percent");
			String tempDepreciationPercent =  (String) tm.get("depreciation_percent");
			String tempUsefulLife = (String) tm.get("useful_life");
			Long acquisitionDate = (Long) tm.get("AcquisitionDate");
			// A missing AssetPrice leaves resCost null, which the null checks below treat like a
			// zero price.
			resCost = (Double) tm.get("AssetPrice");

			// Each setting is parsed only when present and non-empty, and a missing one keeps its
			// 0 default. A non-numeric string throws NumberFormatException out of the method after
			// the delete and flag reset have already run.
			if(tempSalvageValue != null && !tempSalvageValue.equals(""))
			{
				salvageValue = Double.parseDouble(tempSalvageValue);
			}
			if(tempDeclinePercent != null && !tempDeclinePercent.equals(""))
			{	
				declinePercent = Double.parseDouble(tempDeclinePercent);
			}
			if(tempDepreciationPercent != null && !tempDepreciationPercent.equals(""))
			{	
				depreciationPercent = Double.parseDouble(tempDepreciationPercent);
			}
			if(tempUsefulLife != null && !tempUsefulLife.equals(""))
			{
				usefulLife = Double.parseDouble(tempUsefulLife);

			}

			// Without both a type id and a type name nothing else happens, including the save and
			// the flag set at the end.
			if(tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("")){
				if(acquisitionDate != null && acquisitionDate > 0 ) {
					// Calendar.MONTH is zero based, so 0 is January and 11 is December. A missing
					// or non-positive date leaves currentMonth and year at 0.
					calendar = Calendar.getInstance(Locale.US);
					calendar.setTimeInMillis(acquisitionDate);
					month= calendar.get(Calendar.MONTH);
					year=calendar.get(Calendar.YEAR);
					day=calendar.get(Calendar.DAY_OF_MONTH);
						
					// An asset acquired on day 15 or earlier starts depreciating in its
					// acquisition month, and later days start the next month. The 20th of month 11
					// therefore moves to month 0 of the following year.
					if(day<=15) {
						currentMonth=month;
						} else  if(month==11) {
							currentMonth=0;
							year=year+1;
						} else {
							currentMonth=month+1;	
						}	
				}

				// cost is the working base that the declining methods overwrite each December.
				// purchaseCost stays the original price and is the denominator of every
				// DEPRECIATEDPERCENT value.
				if(resCost != null && resCost > 0) {
				cost = resCost;
				purchaseCost = resCost;
				}				

				Row calRow = null;
				// calDo collects new rows in memory, and nothing is written until the update after
				// the method branches. As a result, an unmatched type name or a failed guard saves
				// an empty DataObject.
				DataObject calDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject(); 
				// A schedule is built only with a nonzero acquisition date, a positive price and a
				// salvage value not above the price. When this fails, the code still goes on to
				// the current-cost and flag updates below.
				if(acquisitionDate != null && acquisitionDate != 0L && resCost != null && resCost > 0 && salvageValue <= cost){
					// Fails early on a non-numeric type id
					new Long(tempDepreciationTypeId);

					// Type names are matched exactly after trimming, so a name that differs in
					// case or inner spacing falls through every branch and yields no rows.
					if(tempDepreciationType.trim().equals("Straight Line"))
					{

						//Calculation on useful Life
						if(tempUsefulLife != null && !tempUsefulLife.trim().equals(""))
						{
							// A non-blank useful life selects this month-count form; otherwise the
							// percent form below is used. usefulLife counts months: each pass
							// writes one month's row with a charge of (cost - salvageValue) /
							// usefulLife. For example, cost 1200, salvage 0 and 12 months give 100
							// a month.
							Boolean flag=false;
							double lastBookValue=cost, lastTotalDepreciation=0;
							remainingLife = usefulLife;
							// The loop runs until usefulLife passes are done or the book value
							// stops it. Tracing 1200/0/12: rows for months one to eleven hold book
							// values 1100 down to 100 and remaining life 11 down to 1. In month
							// twelve the book value is 0, so the loop breaks before adding that
							// row.
							for(int i=0;i<usefulLife;i++)
							{
								
							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID",rId);
							calRow.set("MONTH",new Integer(currentMonth));
							calRow.set("YEAR",new Integer(year));							
							
							depreciationValue = (cost-salvageValue)/usefulLife;

							calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

							depreciatedCost = cost - totalDepreciation;

							// Math.ceil makes a tiny positive remainder such as 0.0000001 count as
							// 1 and go on, while anything at or below 0 ends the run. The row that
							// triggers the break is dropped and replaced by the closing row.
							if(Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost)==0)
								{
								flag=true;
								break;
								}
							else
								{
								// Month 11 is set to -1 so the increment below lands on 0 of the
								// next year. The row already holds the old month and year, because
								// they were set at the top of the pass.
								if(currentMonth==11) {
									year=year+1;
									currentMonth=-1;
								}
								// These keep the figures of the last saved row, which the closing
								// row after the loop builds on.
								lastBookValue=depreciatedCost;
								lastTotalDepreciation=totalDepreciation;
								
								calRow.set("BOOKVALUE",new Double(depreciatedCost));
								remainingLife=remainingLife-1;
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());

							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
							currentMonth=currentMonth+1;	
							calDo.addRow(calRow);

							}
							}//forloop
							
							// The closing row takes the month that triggered the break and charges
							// exactly what is left above salvage, so its BOOKVALUE equals
							// salvageValue. In the 1200/0/12 trace it charges 100, giving a total
							// of 1200, 100 percent and remaining life 0. The row is skipped when
							// nothing positive is left, and a loop that ends without a break adds
							// no closing row.
							if(flag)
							{
								remainingLife=remainingLife-1;
								depreciationValue = lastBookValue - salvageValue;	

								totalDepreciation = lastTotalDepreciation + depreciationValue;

								depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
								if(depreciationValue > 0 ){
									calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID",rId);
									calRow.set("MONTH",new Integer(currentMonth));
									calRow.set("YEAR",new Integer(year));
									calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
									calRow.set("BOOKVALUE",new Double(salvageValue));
									calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
							}
						}
						//Calculation on Depreciation Percent
						else
						{
							Boolean flag=false;
							double lastBookValue=cost, lastTotalDepreciation=0;

							// depreciationPercent is an annual rate, so the schedule lasts 1200 /
							// rate months; a rate of 25 gives 48 months and a fixed monthly charge
							// of (cost - salvageValue) * 0.25 / 12.
							diffMonth = (12*100)/depreciationPercent;

							remainingLife = Math.ceil(diffMonth);

							depreciationValue = ((cost-salvageValue)*(depreciationPercent/100))/12;

							// The int counter is compared with a fractional month count. With a
							// rate of 7, diffMonth is 171.43, so the loop allows up to 172 passes,
							// matching remainingLife's ceiling of 172.
							for(int i=0;i<diffMonth;i++)
							{
							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID",rId);
							calRow.set("MONTH",new Integer(currentMonth));
							calRow.set("YEAR",new Integer(year));							

							calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

							depreciatedCost = cost - totalDepreciation;

							if(Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost)==0)
								{
								flag=true;
								break;
								}
							else
								{
								if(currentMonth==11) {
									year=year+1;
									currentMonth=-1;
								}
								lastBookValue=depreciatedCost;
								lastTotalDepreciation=totalDepreciation;
								
								calRow.set("BOOKVALUE",new Double(depreciatedCost));
								remainingLife=remainingLife-1;
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());

									
							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
							currentMonth=currentMonth+1;	
							calDo.addRow(calRow);
							}
							}//forloop
							
							if(flag)
							{
								remainingLife=remainingLife-1;
								depreciationValue = lastBookValue - salvageValue;	

								totalDepreciation = lastTotalDepreciation + depreciationValue;

								depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
								if(depreciationValue > 0 ){
									calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID",rId);
									calRow.set("MONTH",new Integer(currentMonth));
									calRow.set("YEAR",new Integer(year));
									calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
									calRow.set("BOOKVALUE",new Double(salvageValue));
									calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
							}
						}
					}
					// Double Declining Balance
					else if(tempDepreciationType.trim().equals("Double Declining Balance"))
					{

						// usefulLife is read as months, converted to years, and the straight-line
						// rate of 100 / years is doubled. For example, 60 months gives 5 years, 20
						// percent, and 40 percent a year. The monthly charge is cost * 40 / 100 /
						// 12 on the base held in cost, so a base of 1000 gives 33.33 a month.
						double lifeYear = usefulLife / 12;
						double currentYearCalc=1, totalDepOfYear=0, straightLineDepRate=0, decPerYear=0;
						straightLineDepRate=((currentYearCalc/lifeYear)*100);
						decPerYear = straightLineDepRate * 2;
						Boolean flag=false;
						double lastBookValue=cost, lastTotalDepreciation=0;
						remainingLife = usefulLife;
						for(int i=0;i<usefulLife;i++)
						{

							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID",rId);
							calRow.set("MONTH",new Integer(currentMonth));
							calRow.set("YEAR",new Integer(year));

							depreciationValue = (cost*(decPerYear/100))/12;

							calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

							// totalDepOfYear counts only the charges since the base was last
							// reset. So cost - totalDepOfYear is the running book value, while
							// totalDepreciation keeps the lifetime sum.
							totalDepOfYear = totalDepOfYear + depreciationValue;  
							depreciatedCost = cost - totalDepOfYear;

							if(Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost)==0)
							{
								flag=true;
								break;
							}
							else
							{
								// The base resets at each calendar December, not twelve months
								// after acquisition. An asset starting in month 6 is charged 33.33
								// for six months; cost then becomes 800, and the next charges are
								// 26.67. A pass that breaks never reaches this reset.
								if(currentMonth==11) {
									year=year+1;
									currentMonth=-1;
									cost = depreciatedCost;
									totalDepOfYear=0;
								}
								lastBookValue=depreciatedCost;
								lastTotalDepreciation=totalDepreciation;

								calRow.set("BOOKVALUE",new Double(depreciatedCost));
								remainingLife=remainingLife-1;
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());

							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
							calDo.addRow(calRow);
							
							}
							// The month advances outside the else here, but a break leaves before
							// it, so each saved row still moves the calendar one month.
							currentMonth=currentMonth+1;

						}
						if(flag)
						{
							remainingLife=remainingLife-1;
							depreciationValue = lastBookValue - salvageValue;	

							totalDepreciation = lastTotalDepreciation + depreciationValue;

							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							if(depreciationValue > 0 ){
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID",rId);
								calRow.set("MONTH",new Integer(currentMonth));
								calRow.set("YEAR",new Integer(year));
								calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
								calRow.set("BOOKVALUE",new Double(salvageValue));
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
								calDo.addRow(calRow);
							}
						}
					} 
					// Sum Of The Years Digit
					else if(tempDepreciationType.trim().equals("Sum Of The Years Digit"))
					{
						Boolean flag=false;
						Boolean nextYear=false;
						double lastBookValue=cost, lastTotalDepreciation=0;
						// In this branch usefulLife counts years: n is the number of years left
						// and m is the digit sum n(n+1)/2. usefulLife is then multiplied by 12, so
						// the loop and remainingLife count months. For 3 years, m is 6 and the
						// schedule can run 36 months.
						double n=usefulLife;
						double m = ((n+1)*n)/2;
						int acquiMonth=currentMonth;
						usefulLife = usefulLife * 12;
						remainingLife = usefulLife;
						for(int i=0;i<usefulLife;i++)
						{
							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID",rId);
							calRow.set("MONTH",new Integer(currentMonth));
							calRow.set("YEAR",new Integer(year));							
							

							if(!nextYear){
								// Before the first December the (12 - acquiMonth) factors cancel,
								// so each month charges (cost - salvageValue) * n / (12 * m). With
								// 6000, no salvage, n 3 and m 6, that is 250 a month.
								depreciationValue = ((cost - salvageValue)/(12 * m))*(n*(12-acquiMonth))/(12-acquiMonth);
							}else {
								// After each December n drops by one, and the charge uses (12 * n
								// + acquiMonth) / 12. Continuing the example with acquiMonth 3,
								// the second year has n 2 and charges 83.33 * 27 / 12 = 187.5 a
								// month. Once n is 0, dividing by acquiMonth makes the factor 1,
								// so each month charges (cost - salvageValue) / (12 * m).
								if(n!=0){
									depreciationValue = ((cost - salvageValue)/(12 * m))*(12*n+acquiMonth)/12;
								}else{
									depreciationValue = ((cost - salvageValue)/(12 * m))*(12*n+acquiMonth)/acquiMonth;
								}
							}
							calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

							// cost is never reset in this method, so the book value here is always
							// the purchase price minus the lifetime total.
							depreciatedCost = cost - totalDepreciation;
							if(Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost)==0)
							{
								flag=true;
								break;
							}
							else
							{
								if(currentMonth==11) {
									year=year+1;
									currentMonth=-1;
									n=n-1;
									nextYear=true;
								}
								lastBookValue=depreciatedCost;
								lastTotalDepreciation=totalDepreciation;

								calRow.set("BOOKVALUE",new Double(depreciatedCost));
								remainingLife=remainingLife-1;
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
							currentMonth=currentMonth+1;	
							calDo.addRow(calRow);
							}
						}
						if(flag)
						{
							remainingLife=remainingLife-1;
							depreciationValue = lastBookValue - salvageValue;	

							totalDepreciation = lastTotalDepreciation + depreciationValue;

							depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
							if(depreciationValue > 0 ){
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID",rId);
								calRow.set("MONTH",new Integer(currentMonth));
								calRow.set("YEAR",new Integer(year));
								calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
								calRow.set("BOOKVALUE",new Double(salvageValue));
								calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
								calDo.addRow(calRow);
							}
						}
					}
					//Diminishing balance
					else if(tempDepreciationType.trim().equals("Declining Balance"))
					{

						//Calculation on useful Life
						if(tempUsefulLife != null && !tempUsefulLife.trim().equals(""))
						{
							// This uses the same December base reset as Double Declining Balance
							// but with the plain straight-line rate. A 60-month life gives 20
							// percent a year, so a base of 1000 charges 16.67 a month until the
							// first December resets the base.
							double lifeYear = usefulLife / 12;
							double currentYearCalc=1, totalDepOfYear=0, straightLineDepRate=0, decPerYear=0;
							straightLineDepRate=((currentYearCalc/lifeYear)*100);
							decPerYear = straightLineDepRate;
							Boolean flag=false;
							double lastBookValue=cost, lastTotalDepreciation=0;
							// remainingLife is truncated to whole months here. A life of 30.5
							// starts at 30, while the loop still runs 31 passes.
							remainingLife = new Double(usefulLife).intValue();
							for(int i=0;i<usefulLife;i++)
							{

								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID",rId);
								calRow.set("MONTH",new Integer(currentMonth));
								calRow.set("YEAR",new Integer(year));

								depreciationValue = (cost*(decPerYear/100))/12;

								calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

								totalDepOfYear = totalDepOfYear + depreciationValue;  
								depreciatedCost = cost - totalDepOfYear;

								if(Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost)==0)
									{
									flag=true;
									break;
									}
								else
									{
									if(currentMonth==11) {
										year=year+1;
										currentMonth=-1;
										cost = depreciatedCost;
										totalDepOfYear=0;
									}
									lastBookValue=depreciatedCost;
									lastTotalDepreciation=totalDepreciation;

									calRow.set("BOOKVALUE",new Double(depreciatedCost));
									remainingLife=remainingLife-1;
									calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());

								depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
								calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));


								calDo.addRow(calRow);
								}
								currentMonth=currentMonth+1;
								
								}
								if(flag)
								{
									remainingLife=remainingLife-1;
									depreciationValue = lastBookValue - salvageValue;	

									totalDepreciation = lastTotalDepreciation + depreciationValue;

									depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
									if(depreciationValue > 0 ){
										calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID",rId);
										calRow.set("MONTH",new Integer(currentMonth));
										calRow.set("YEAR",new Integer(year));
										calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
										calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
										calRow.set("BOOKVALUE",new Double(salvageValue));
										calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
										calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
										calDo.addRow(calRow);
									}
								}
						}
						//Calculation on Depreciation Percent
						else
						{
							double totalDepOfYear=0,  decPerYear=0;

							// declinePercent is an annual rate applied to the current base. A rate
							// of 30 gives at most 1200 / 30 = 40 months and charges 1000 * 0.30 /
							// 12 = 25 a month until December resets the base.
							decPerYear = declinePercent / 100;

							Boolean flag=false;
							// lastBookValue starts at 0 here rather than at the price. A break in
							// the very first month therefore leaves nothing positive to charge,
							// and no closing row is added when salvage is not negative.
							double lastBookValue=0, lastTotalDepreciation=0;


							diffMonth = (12*100)/declinePercent;


							remainingLife = Math.ceil(diffMonth);
							for(int i=0;i<diffMonth;i++)
							{

								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID",rId);
								calRow.set("MONTH",new Integer(currentMonth));
								calRow.set("YEAR",new Integer(year));


								depreciationValue = (cost  *  decPerYear)/12;
								calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));

								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));

								totalDepOfYear = totalDepOfYear + depreciationValue;  
								depreciatedCost = cost - totalDepOfYear;
								
									// This branch stops when the rounded-up book value reaches
									// salvage, not only when it drops below it. A book value
									// landing exactly on salvage ends the run, and there is no
									// separate test for 0.
									if(Math.ceil(depreciatedCost)<=salvageValue){
										flag=true;
										break;
									}else{

									if(currentMonth==11) {
										year=year+1;
										currentMonth=-1;
										cost = depreciatedCost;
										totalDepOfYear=0;
									}
									lastBookValue=depreciatedCost;
									lastTotalDepreciation=totalDepreciation;

									}

									// These lines follow the if/else, but the break leaves before
									// them, so only passes that did not stop store a book value
									// and a row.
									calRow.set("BOOKVALUE",new Double(depreciatedCost));
									remainingLife=remainingLife-1;
									calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
								
								depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
								calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));

								currentMonth=currentMonth+1;

								calDo.addRow(calRow);
								
								}
								if(flag){
									remainingLife=remainingLife-1;
									depreciationValue = lastBookValue - salvageValue;	

									totalDepreciation = lastTotalDepreciation + depreciationValue;

									depreciatedPercent = (totalDepreciation/purchaseCost)*100; 
									if(depreciationValue > 0 ){
										calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID",rId);
										calRow.set("MONTH",new Integer(currentMonth));
										calRow.set("YEAR",new Integer(year));
										calRow.set("DEPRECIATIONVALUE",new Double(depreciationValue));
										calRow.set("TOTALDEPRECIATION",new Double(totalDepreciation));
										calRow.set("BOOKVALUE",new Double(salvageValue));
										calRow.set("REMAININGLIFE",new Double(remainingLife).intValue());
										calRow.set("DEPRECIATEDPERCENT",new Double(depreciatedPercent));
										calDo.addRow(calRow);
									}
								}
							}
					}
				// ResourcesUtil.update writes every row built above and returns the DataObject
				// that the lookup below searches. The current-cost search therefore sees only this
				// run's rows.
				addCalDo = ResourcesUtil.getInstance().update(calDo);  
				
				//Updating in ResourceToCost
				Calendar now = GregorianCalendar.getInstance();
				// The current month and year come from a calendar in the default time zone, and a
				// matching row's book value is rounded to two decimals through
				// ServiceDeskUtil.getDouble2Dec.
				int currMonth = now.get(Calendar.MONTH);
				int currYear = now.get(Calendar.YEAR);
				Criteria timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"), currMonth, QueryConstants.EQUAL);
				timeCri = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), currYear, QueryConstants.EQUAL));
				Row currRow = addCalDo.getRow("ResourceDepreciationValue", timeCri);
				Double currCost = null;
				if(currRow != null) {
					currCost = (Double)currRow.get("BOOKVALUE");
					if(currCost != null) {
						currCost =  ServiceDeskUtil.getDouble2Dec(currCost);
					}
				} else {
					// No row for this month means the schedule has either ended or not yet
					// started. The last row is used only if its year and month are not after now,
					// so an ended schedule reports its final book value, while one that starts
					// later leaves currCost null.
					currRow = addCalDo.getLastRow("ResourceDepreciationValue");
					if(currRow != null) {
						int maxyear = (int)currRow.get("YEAR");
						int maxmonth = (int)currRow.get("MONTH");
						if( maxyear < currYear || ( maxyear == currYear && maxmonth <= currMonth))	{
							currCost = (Double)currRow.get("BOOKVALUE");
							if(currCost != null) {
								currCost =  ServiceDeskUtil.getDouble2Dec(currCost);
							}
							
						}
					}
				}
				// Any value CommonUtil.isValidDouble rejects is written as 0.0 instead.
				currCost = CommonUtil.isValidDouble(currCost) ? currCost : 0.0;
				
				UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");
				updQry.setUpdateColumn("CURRENTCOST", currCost);
				Criteria updCrt = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),rId,QueryConstants.EQUAL);
				updQry.setCriteria(updCrt);
				ResourcesUtil.getInstance().update(updQry);

				criteria=new Criteria(Column.getColumn("Resources","RESOURCEID"),rId,QueryConstants.EQUAL);
				uquery=new UpdateQueryImpl("Resources");
				uquery.setCriteria(criteria);
				// The calculated flag is set only here, after the rows and current cost are saved.
				// This happens even when the guard above produced no rows.
				uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED",true);
				ResourcesUtil.getInstance().update(uquery);
				}
			}
		}}
	}

	/**
	 * Recalculates from the stored configuration. When the map is non-empty the resource is marked
	 * configured. Otherwise the rows are deleted again and both the calculated and configured
	 * flags are set false.
	 */
	public void depreciationCalculation(Long resourceId) throws Exception{
		TreeMap tm = getDepreciationInfoAsTreeMap(resourceId);
		depreciationCalculation(resourceId, tm);
		if(tm.size()>0) {
			addConfigureDepreciationEntryInResources(resourceId, true);
		} else {
			Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(cr);
			addCalculatedDepreciationEntryInResources(resourceId, false);
			addConfigureDepreciationEntryInResources(resourceId, false);
		}
	}

	/**
	 * Recomputes each resource in the Resources table of poDO, in iteration order. An exception
	 * for one resource propagates and leaves the later ones unprocessed.
	 */
	public void depreciationCalculation(DataObject poDO) throws Exception {
        if (poDO.containsTable("Resources")) {
            Iterator iterator = poDO.getRows("Resources");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long resourceId = (Long) row.get("RESOURCEID");
                depreciationCalculation(resourceId);
            }
        }
    }

	/**
	 * Method to handle changes in Depreciation
	 */
	public void handleDepreciationChange(Long resourceId, Double purchaseCost, Long acquisitionDate, AssetDepreciationBean depreciationBean) throws Exception {
		// tm stays empty unless a bean is given together with a nonzero cost and an acquisition
		// date. An empty map clears the calculated flag and deletes the stored rows without
		// running the calculation.
		TreeMap tm = new TreeMap();
		if(purchaseCost == null) {
			purchaseCost = 0.0;
		}
		if(depreciationBean!=null) {
			// A bean marks the resource configured even when the cost or date is missing and no
			// schedule is built.
			addConfigureDepreciationEntryInResources(resourceId, true);
			if(purchaseCost!=0 && acquisitionDate!=null) {
				tm = getDepreciationInfoAsTreeMap(depreciationBean);
				// The bean-based map has no price or date, so they are added under the exact keys
				// that depreciationCalculation reads.
				tm.put("AssetPrice",purchaseCost);
				tm.put("AcquisitionDate",acquisitionDate);
			}
		}
		if(!tm.isEmpty()) {
			depreciationCalculation(resourceId, tm);
		} else {
			addCalculatedDepreciationEntryInResources(resourceId, false);
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		}
	}

	/**
	 * Method to fetch Asset/Component depreciation values as Tree Map
	 */
	public TreeMap getDepreciationInfoAsTreeMap(Long resourceId) {
		// Asset-level depreciation uses the resource's own depreciation id; otherwise the id comes
		// from the component that the resource maps to.
		AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
		Boolean isAssetDepreciation = assetDOUtil.isAssetDepreciation(resourceId);
		Long depreciationId = null;
		TreeMap tm = new TreeMap();
		if(isAssetDepreciation) {
			depreciationId =assetDOUtil.getDepreciationID(resourceId);
		} else {
			Long componentId = assetDOUtil.getComponentId(resourceId);
			depreciationId = ComponentDOUtil.getInstance().getDepreciationID(componentId);
		}
		// Without a valid id the map stays empty, which depreciationCalculation(Long) treats as
		// not configured.
		if(CommonUtil.isValidLong(depreciationId)) {
			DepreciationDetailDOUtil depreciationDetailDOUtil = DepreciationDetailDOUtil.getInstance();
			Long depreciationTypeId = depreciationDetailDOUtil.getDepreciationTypeID(depreciationId);
			String depreciationType = DepreciationTypeDOUtil.getInstance().getDepreciationTypeName(depreciationTypeId);
			// Values are stored as strings because depreciationCalculation parses them with
			// Double.parseDouble. depreciation_type holds null if the name lookup returns null.
			tm.put("depreciation_type", depreciationType);
			tm.put("depreciation_type_id", depreciationTypeId.toString());
			Double salvageValue = depreciationDetailDOUtil.getSalvageValue(depreciationId);
			if(CommonUtil.isValidDouble(salvageValue)) {
				tm.put("salvage_value", salvageValue.toString());
			}
			Double depreciationPercent =depreciationDetailDOUtil.getDepreciationPercent(depreciationId);
			if(CommonUtil.isValidDouble(depreciationPercent)) {
				// The percent is kept only for Straight Line and Declining Balance, the two
				// methods that have a percent form in the calculation.
				if(depreciationType!=null && depreciationType.equals("Straight Line")) {
					tm.put("depreciation_percent", depreciationPercent.toString());
				} else if(depreciationType!=null && depreciationType.equals("Declining Balance")) {
					tm.put("depreciation_percent", depreciationPercent.toString());
				}
			}
			// Useful life is added whenever it is valid, and the calculation uses it in preference
			// to the percent whenever its string is non-blank.
			Long usefulLife = depreciationDetailDOUtil.getUsefulLife(depreciationId);
			if(CommonUtil.isValidLong(usefulLife)) {
				tm.put("useful_life", usefulLife.toString());
			}
		}
		
		return tm;
	}

	/**
	 * Method to mark in Resources whether Depreciation is calculated
	 */
	public void addCalculatedDepreciationEntryInResources(Long resourceId, Boolean isDepreciationCalculated) throws Exception {
		// Loads the asset's DataObject through AssetDO's criteria, changes the one flag, and
		// writes the DataObject back.
		AssetDO assetDO = AssetDO.getInstance();
		Criteria criteria = assetDO.getCriteria(resourceId);
		DataObject dataObject = assetDO.getDataObject(criteria);
		assetDO.setIsDepreciationCalculated(isDepreciationCalculated, criteria, dataObject);
		assetDO.update(dataObject, false);
	}

	/**
	 * Method to mark in Resources whether Depreciation is configured
	 */
	 public void addConfigureDepreciationEntryInResources(Long resourceId, Boolean isDepreciationConfigured) throws Exception {
		// Same load, set and write sequence as the calculated-flag method, applied to the
		// configured flag.
		AssetDO assetDO = AssetDO.getInstance();
		Criteria criteria = assetDO.getCriteria(resourceId);
		DataObject dataObject = assetDO.getDataObject(criteria);
		assetDO.setIsDepreciationConfigured(isDepreciationConfigured, criteria, dataObject);
		assetDO.update(dataObject, false);
	}

	/**
	 * Method to convert Integer Months to Duration
	 */
	 public String convertIntToDuration(Long userId, int value) throws Exception {
		// value is a month count split into whole years and leftover months, with labels from the
		// user's resource bundle. For example, 27 gives 2 years, 3 months, 24 gives only 2 years,
		// and 5 or 0 give months only.
		SDResourceBundle bnd = new SDResourceBundle(userId);
		Integer remainingYear = value / 12;
		Integer remainingMonth = value % 12;
		String rLife = null; 
		if(remainingYear != 0 && remainingMonth != 0) {
			rLife =  remainingYear.toString() +" "+ bnd.getString("sdp.assetDetails.depListView.years")+", "+remainingMonth.toString()+ " "+bnd.getString("sdp.assetDetails.depListView.months");
		} else if(remainingYear != 0 && remainingMonth == 0) {
			rLife =  remainingYear.toString() +" "+ bnd.getString("sdp.assetDetails.depListView.years");
		} else {
			rLife =  remainingMonth.toString()+ " "+bnd.getString("sdp.assetDetails.depListView.months");
		}
		return rLife;
	}

	 /**
	  * Method to convert Asset/Component depreciation values to TreeMap
	  */
	 public static TreeMap getDepreciationInfoAsTreeMap(AssetDepreciationBean bean) {
		 // Missing bean values fall back to 0 defaults and are turned into strings, so the type id
		 // string is never null or empty and the id key is put for every bean.
		 TreeMap tm = new TreeMap();
		 String depreciationTypeId = String.valueOf(bean.fetchDepreciationTypeId(0L)), depreciationType=null;
		 String salvageValue = String.valueOf(bean.fetchSalvageValue(0D));
		 String depreciationPercent = String.valueOf(bean.fetchDepreciationPercent(0D));
		 String usefulLife = String.valueOf(bean.fetchUsefulLife(0L));
		 if(depreciationTypeId!=null && !depreciationTypeId.equals("")) {
			 tm.put("depreciation_type_id", depreciationTypeId);
			 depreciationType = DepreciationTypeDOUtil.getInstance().getDepreciationTypeName(Long.valueOf(depreciationTypeId));
			 if(depreciationType!=null && !depreciationType.equals("")) {
				 tm.put("depreciation_type", depreciationType);
				 // Salvage is left out when its string is empty, "0" or "NaN". An omitted salvage
				 // reads as 0 in the calculation.
				 if(salvageValue!=null && !salvageValue.equals("") && !salvageValue.equals("0") && !salvageValue.equals("NaN")) {
					 tm.put("salvage_value", salvageValue);
				 }
				 // The percent is stored only when the useful-life string is "null" or "0";
				 // otherwise useful_life is stored. So a bean with a life of 36 and a percent
				 // keeps only the life.
				 if(depreciationPercent!=null && !depreciationPercent.equals("") && !depreciationPercent.equals("null") && (usefulLife.equals("null") || usefulLife.equals("0"))) {
					 if(depreciationType.trim().equals("Declining Balance")) {
						 tm.put("depreciation_percent", depreciationPercent);
					 } else {
						 tm.put("depreciation_percent", depreciationPercent);
					 }
					 
				 } else {
					 tm.put("useful_life", usefulLife);
				 }
			 }
		 }
		 return tm;
	 }

	/**
	 * Method to perform depreciation calculation for Batch Assets
	 */
	public void depreciationCalculationForAssets(JSONObject depreciation_details) throws Exception {
		// Both keys must be present. The assets list drives deletion and flags, while rows are
		// built per asset_id inside depreciation_details, so an asset listed only in assets is
		// cleared and then flagged true without new rows.
		if (depreciation_details.has("assets") && depreciation_details.has("depreciation_details")) {
			JSONArray resourceIds = depreciation_details.optJSONArray("assets");
			JSONArray tm = depreciation_details.optJSONArray("depreciation_details");
			if(!resourceIds.isEmpty()) {
				List<Long> list = new ArrayList<>();
				for (int i = 0; i < resourceIds.length(); i++) {
					// optLong yields 0 for entries that are not numbers, so the cId > 0 test drops
					// them together with duplicates. The remaining ids keep their first-seen
					// order.
					Long cId = resourceIds.optLong(i);
					if (cId > 0 && !list.contains(cId)) {
						list.add(cId);
					}
				}
				Long[] assetArr = new Long[list.size()];
				for (int i = 0; i < list.size(); i++) {
					assetArr[i] = list.get(i);
				}
				// Old rows are removed and the flag is cleared for every listed asset in two bulk
				// statements before any new schedule is built.
				Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), assetArr, QueryConstants.IN);
				com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(cr);
				UpdateQuery uquery;
				Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),assetArr,QueryConstants.IN);
				uquery=new UpdateQueryImpl("Resources");
				uquery.setCriteria(criteria);
				uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED",false);
				DataAccessUtil.getInstance().update(uquery);
				populateDepreciationValues(tm);
				criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),assetArr,QueryConstants.IN);
				uquery=new UpdateQueryImpl("Resources");
				uquery.setCriteria(criteria);
				// All listed assets are flagged calculated after populateDepreciationValues
				// returns, including those whose entries failed its guard. An exception in between
				// leaves them all false.
				uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED",true);
				DataAccessUtil.getInstance().update(uquery);
			}
		}
	}

	/**
	 * Method to generate Depreciation Values
	 */
	public void populateDepreciationValues(JSONArray tm) throws Exception {
		// Each entry of tm describes one asset with asset_id, depreciation_type holding id and
		// name, salvage_value, depreciation_percent, useful_life, acquisition_date and
		// purchase_cost. Entries are handled independently in array order.
		if (!tm.isEmpty()) {
			Calendar calendar = null;
			Row calRow = null;
			Calendar now = null;
			int currMonth = 0;
			int currYear = 0;
			Criteria timeCri = null;
			Criteria updCrt = null;
			int day = 0, month = 0, year = 0, currentMonth = 0;
			double purchaseCost = 0, diffMonth = 0, remainingLife = 0, usefulLife, salvageValue, totalDepreciation = 0,
					depreciationValue = 0, declinePercent, depreciatedCost = 0, depreciationPercent;
			double depreciatedPercent, cost = 0;
			DataObject calDo = null;
			Row currRow = null;
			// Ids of entries that fail the guard are gathered here, and their CURRENTCOST is set
			// to 0.0 in one IN update after the loop.
			ArrayList resetCurrentCost = new ArrayList();
			for (int asset = 0; asset < tm.length(); asset++) {
				JSONObject depValue = tm.optJSONObject(asset);
				Long rId = depValue.optLong("asset_id");
				JSONObject depreciationTypeJSON = depValue.optJSONObject("depreciation_type");
				String depreciationType = depreciationTypeJSON.optString("name");
				Long depreciationTypeIdL = depreciationTypeJSON.optLong("id");
				// A missing salvage defaults to 0.0, but optDouble returns NaN for a missing
				// percent, life or cost, and optLong returns 0 for a missing id or date.
				salvageValue = depValue.optDouble("salvage_value", 0.0);
				declinePercent = depValue.optDouble("depreciation_percent");
				depreciationPercent = depValue.optDouble("depreciation_percent");
				usefulLife = depValue.optDouble("useful_life");
				Long acquisitionDate = depValue.optLong("acquisition_date");
				double resCost = depValue.optDouble("purchase_cost");
				// A NaN cost fails resCost > 0, so such entries go to resetCurrentCost. The type
				// name is not checked here; only the switch below depends on it.
				if (depreciationTypeIdL > 0 && acquisitionDate > 0 && resCost > 0 && salvageValue <= resCost) {
					calendar = Calendar.getInstance(Locale.US);
					calendar.setTimeInMillis(acquisitionDate);
					month = calendar.get(Calendar.MONTH);
					year = calendar.get(Calendar.YEAR);
					day = calendar.get(Calendar.DAY_OF_MONTH);
					if (day <= 15) {
						currentMonth = month;
					} else if (month == 11) {
						currentMonth = 0;
						year = year + 1;
					} else {
						currentMonth = month + 1;
					}
					// Totals, the flag and the row container are reset for every entry, so one
					// asset's running sums never carry into the next.
					cost = resCost;
					purchaseCost = resCost;
					totalDepreciation = 0;
					depreciatedPercent = 0.0;
					double lastBookValue = cost, lastTotalDepreciation = 0;
					Boolean flag = false;
					calDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
					// A name that matches no case leaves calDo empty, but it is still saved and
					// the current cost is still computed and written.
					depreciationType = depreciationType.trim();
					switch (depreciationType) {
					case "Straight Line":
						// A positive useful life selects the month-count form; zero, negative or
						// NaN falls to the percent form. There, a NaN percent makes diffMonth NaN,
						// so the loop runs zero times and no rows are built.
						if (usefulLife > 0) {
							remainingLife = usefulLife;
							for (int i = 0; i < usefulLife; i++) {
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								depreciationValue = (cost - salvageValue) / usefulLife;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								depreciatedCost = cost - totalDepreciation;
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
									flag = true;
									break;
								} else {
									if (currentMonth == 11) {
										year = year + 1;
										currentMonth = -1;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife = remainingLife - 1;
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									currentMonth = currentMonth + 1;
									calDo.addRow(calRow);
								}
							} // forloop
							if (flag) {
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								if (depreciationValue > 0) {
									calRow = new Row("ResourceDepreciationValue");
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
						} else {
							diffMonth = (12 * 100) / depreciationPercent;
							remainingLife = Math.ceil(diffMonth);
							depreciationValue = ((cost - salvageValue) * (depreciationPercent / 100)) / 12;
							for (int i = 0; i < diffMonth; i++) {
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								depreciatedCost = cost - totalDepreciation;
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
									flag = true;
									break;
								} else {
									if (currentMonth == 11) {
										year = year + 1;
										currentMonth = -1;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife = remainingLife - 1;
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									currentMonth = currentMonth + 1;
									calDo.addRow(calRow);
								}
							} // forloop
							if (flag) {
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								if (depreciationValue > 0) {
									calRow = new Row("ResourceDepreciationValue");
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
						break;

					case "Double Declining Balance":
						// The monthly arithmetic matches the single-resource path. A useful_life
						// of 24 gives lifeYear 2 and a rate of 50 percent, doubled to 100 percent,
						// so a base of 1200 charges 100 a month until December resets the base.
						double lifeYear = usefulLife / 12;
						double currentYearCalc = 1, totalDepOfYear = 0, straightLineDepRate = 0, decPerYear = 0;
						straightLineDepRate = ((currentYearCalc / lifeYear) * 100);
						decPerYear = straightLineDepRate * 2;
						remainingLife = usefulLife;
						for (int i = 0; i < usefulLife; i++) {
							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							depreciationValue = (cost * (decPerYear / 100)) / 12;
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							totalDepOfYear = totalDepOfYear + depreciationValue;
							depreciatedCost = cost - totalDepOfYear;
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
								flag = true;
								break;
							} else {
								if (currentMonth == 11) {
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;
									totalDepOfYear = 0;
								}
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								calDo.addRow(calRow);
								currentMonth = currentMonth + 1;
							}
						}
						if (flag) {
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
							if (depreciationValue > 0) {
								calRow = new Row("ResourceDepreciationValue");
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
						break;

					case "Sum Of The Years Digit":
						Boolean nextYear = false;
						// useful_life is read as years in this case and turned into months for the
						// loop. A NaN life makes the loop run zero times.
						double n = usefulLife;
						double m = ((n + 1) * n) / 2;
						int acquiMonth = currentMonth;
						usefulLife = usefulLife * 12;
						remainingLife = usefulLife;
						for (int i = 0; i < usefulLife; i++) {
							calRow = new Row("ResourceDepreciationValue");
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							if (!nextYear) {
								depreciationValue = ((cost - salvageValue) / (12 * m)) * (n * (12 - acquiMonth)) / (12 - acquiMonth);
							} else {
								if (n != 0) {
									depreciationValue = ((cost - salvageValue) / (12 * m)) * (12 * n + acquiMonth) / 12;
								} else {
									depreciationValue = ((cost - salvageValue) / (12 * m)) * (12 * n + acquiMonth) / acquiMonth;
								}
							}
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							totalDepreciation = totalDepreciation + depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							depreciatedCost = cost - totalDepreciation;
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
								flag = true;
								break;
							} else {
								if (currentMonth == 11) {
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
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
						}
						if (flag) {
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
							if (depreciationValue > 0) {
								calRow = new Row("ResourceDepreciationValue");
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
						break;

					case "Declining Balance":
						if (usefulLife > 0) {
							// These variables were declared in the Double Declining Balance case.
							// A switch shares one scope, so they are visible here but must be
							// assigned before use, which these lines do.
							lifeYear = usefulLife / 12;
							currentYearCalc = 1;
							totalDepOfYear = 0;
							straightLineDepRate = 0;
							decPerYear = 0;
							straightLineDepRate = ((currentYearCalc / lifeYear) * 100);
							decPerYear = straightLineDepRate;
							remainingLife = usefulLife;
							for (int i = 0; i < usefulLife; i++) {
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								depreciationValue = (cost * (decPerYear / 100)) / 12;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								totalDepOfYear = totalDepOfYear + depreciationValue;
								depreciatedCost = cost - totalDepOfYear;
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
									flag = true;
									break;
								} else {
									if (currentMonth == 11) {
										year = year + 1;
										currentMonth = -1;
										cost = depreciatedCost;
										totalDepOfYear = 0;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife = remainingLife - 1;
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									calDo.addRow(calRow);
								}
								currentMonth = currentMonth + 1;
							}
							if (flag) {
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								if (depreciationValue > 0) {
									calRow = new Row("ResourceDepreciationValue");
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
						} else {
							totalDepOfYear = 0;
							decPerYear = 0;
							decPerYear = declinePercent / 100;
							flag = false;
							// lastBookValue starts at 0 in this branch rather than at the price,
							// while lastTotalDepreciation keeps the 0 it was given before the
							// switch for this entry.
							lastBookValue = 0;
							diffMonth = (12 * 100) / declinePercent;
							remainingLife = Math.ceil(diffMonth);
							for (int i = 0; i < diffMonth; i++) {
								calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								depreciationValue = (cost * decPerYear) / 12;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								totalDepOfYear = totalDepOfYear + depreciationValue;
								depreciatedCost = cost - totalDepOfYear;
								// As in the single-resource path, this branch ends when the
								// rounded book value reaches salvage, and only passes that did not
								// break store BOOKVALUE and a row.
								if (Math.ceil(depreciatedCost) <= salvageValue) {
									flag = true;
									break;
								} else {
									if (currentMonth == 11) {
										year = year + 1;
										currentMonth = -1;
										cost = depreciatedCost;
										totalDepOfYear = 0;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
								}
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							if (flag) {
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation / purchaseCost) * 100;
								if (depreciationValue > 0) {
									calRow = new Row("ResourceDepreciationValue");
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
						break;
					}
					// DataAccessUtil.update returns the saved DataObject, which replaces calDo, so
					// the lookup below searches only this asset's new rows.
					calDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(calDo);
					// Updating in ResourceToCost
					now = GregorianCalendar.getInstance();
					currMonth = now.get(Calendar.MONTH);
					currYear = now.get(Calendar.YEAR);
					timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"), currMonth, QueryConstants.EQUAL);
					timeCri = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), currYear, QueryConstants.EQUAL));
					currRow = calDo.getRow("ResourceDepreciationValue", timeCri);
					double currCost = 0.0;
					if (currRow != null) {
						// BOOKVALUE is unboxed straight into a primitive double here, and rounding
						// happens after the fallback rather than at the lookup.
						currCost = (Double) currRow.get("BOOKVALUE");
					} else {
						currRow = calDo.getLastRow("ResourceDepreciationValue");
						if (currRow != null) {
							int maxYear = currRow.getInt("YEAR");
							int maxMonth = currRow.getInt("MONTH");
							if (maxYear < currYear
									|| (maxYear == currYear && maxMonth <= currMonth)) {
								currCost = (Double) currRow.get("BOOKVALUE");
							}
						}
					}
					// A value rejected by CommonUtil.isValidDouble becomes 0.0; any other value is
					// rounded to two decimals before it is written.
					currCost = CommonUtil.isValidDouble(currCost) ? ServiceDeskUtil.getDouble2Dec(currCost) : 0.0;
					UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");
					updQry.setUpdateColumn("CURRENTCOST", currCost);
					updCrt = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), rId, QueryConstants.EQUAL);
					updQry.setCriteria(updCrt);
					DataAccessUtil.getInstance().update(updQry);
				} else {
					resetCurrentCost.add(rId);
				}
			}
			// One bulk update zeroes CURRENTCOST for every skipped asset, while assets that got a
			// schedule were updated one at a time inside the loop.
			if (!resetCurrentCost.isEmpty())	{
				UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");
				updQry.setUpdateColumn("CURRENTCOST", 0.0);
				updCrt = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), resetCurrentCost.toArray(), QueryConstants.IN);
				updQry.setCriteria(updCrt);
				DataAccessUtil.getInstance().update(updQry);
			}
		}
	}
}
