package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds availability criteria for booking loanable assets, based on existing bookings and
 * unreturned loans.
 */
public class AssetBookingUtil {

	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

	/* Builds the criteria for loanable resources of the given product type that are free in the given
	   time range, widened on both sides by the configured booking interval. */
	public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) {
		// Same as the full form with includeSelectedAssets false, so selected assets found busy
		// stay excluded.
		return constructBookingCriteria(startTime,endTime,productTypeId,criteria,siteId,itemId,bookedAssetIds,checkBookedAssetAlone,excludeAssets,false);
	}

	/**
	 * Returns the base loanable-resource criteria for the site and product type, merged with the
	 * user's filter and narrowed by the included and excluded asset lists. Query failures in the
	 * sub-queries are logged, and the lists stay as far as they were filled.
	 */
	public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets,Boolean includeSelectedAssets) {

		BookingSettingsBean settings = null;
		try {
			settings = AssetBookingUtil.getInstance().getBookingSettings();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
		}
		long intervalTime = settings.getBookingIntervalTime();
		ArrayList finalExcludedList = new ArrayList();
		ArrayList finalIncludedList = new ArrayList();

		if(excludeAssets!=null && excludeAssets.length()>0) {
			int excludeCount = excludeAssets.length();
			for (int i=0; i<excludeCount; i++) {
				// JSONArray.optLong gives 0 for entries that are missing or not numeric, so such
				// entries become 0 in the excluded list.
				finalExcludedList.add(excludeAssets.optLong(i));
			}
		}

		// The window is widened by the booking interval on both sides, so bookings and loans that
		// end or start within that gap also count as clashes. For example, startTime 1000, endTime
		// 2000 and interval 300 give dates {700, 2300}.
		long from = startTime - intervalTime;
		long to = endTime + intervalTime;
		Long[] dates = {from, to};
		Criteria userCriteria = null;
		String entityName = getEntityNameForProductType(productTypeId);
		Boolean isComputerProductType = getInstance().isComputerProductType(productTypeId);

		try {
			Entity entity = Entity.getByName(entityName);
			DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
			// If the criteria cannot be parsed or converted, the error is only logged.
			// userCriteria stays null and the search filter is left out rather than failing the
			// call.
			if (criteria != null && criteria. length() > 0) {
				Rule searchRule = RuleParser.getRule(criteria, new EntityRuleValidator(entity, null));
				userCriteria = searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(entity, null,null));
			}
		}
		catch(SDPAPIException | RuleParserException e) {
			LOGGER.log(Level.SEVERE, "Exception while converting usercriteria to criteria object : {0}", e);
		}
		/* -1 denotes no site, so resources of all sites are considered */
		if(siteId != null && siteId == -1){
			siteId = null;
		}
		Criteria origCriteria = QueryUtil.getCriteria("Resources", "ISLOANABLE", true, Criteria.EQUAL);
		origCriteria = origCriteria.and(QueryUtil.getCriteria("Resources", "SITEID", siteId, Criteria.EQUAL));
		origCriteria = origCriteria.and(QueryUtil.getCriteria("Resources", "ENTITY_ID", productTypeId, Criteria.EQUAL));

		/* Only the booked assets are included; those currently on loan are excluded */
		if(checkBookedAssetAlone){

			// In this branch, only assets with an unloaned booking overlapping the window are
			// kept, less those on an unreturned loan in the window. The first three criteria find
			// overlap: start inside, end inside, or a booking spanning the whole window.
			Criteria timeCri1 = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			// The equality terms also treat bookings that start or end exactly on a window edge as
			// overlapping.
			Criteria bookingTimeCri = timeCri1.or(eqCriteria);

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", 1));
			// Computer product types are joined to SystemInfo. Other types are joined from the
			// booking item's product type to ComponentType.
			if(isComputerProductType){
				subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
			}
			else{
				subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", 1));
			}
			Criteria assetCri = QueryUtil.getCriteria("BookedAssets", "ISLOANED", false,Criteria.EQUAL);
			assetCri = assetCri.and(bookingTimeCri);
			// The base filter (loanable, site, product type) is ANDed in, so only matching
			// resources are collected.
			subQuery.setCriteria(assetCri.and(origCriteria));
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = (Long) row.getLong("RESOURCEID");
						if(!finalIncludedList.contains(resourceId)){
							finalIncludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

			timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));

			Criteria eqCriteria1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL)
					.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL));

			Criteria loanTimeCri = timeCri1.or(eqCriteria1);

			SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
			loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", 1));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
			// Workstations are joined through SystemInfo, other product types through their
			// component definition and type.
			if("workstation".equals(entityName)){
				loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
			}
			else{
				loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", 1));
				loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", 1));

			}

			// Only loans not yet returned block an asset. Returned loans are ignored even if their
			// times overlap the window.
			Criteria loanAssetCri = QueryUtil.getCriteria("LoanResources", "ISRETURNED", false,Criteria.EQUAL);
			loanAssetCri = loanAssetCri.and(loanTimeCri);

			// The loan query here only filters by the caller's excludeAssets. Booked assets are
			// tracked in finalIncludedList, not in this list.
			if(finalExcludedList.size()>0){
				loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}

			loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));

			try {
				DataObject daOb = DataAccessUtil.getInstance().get(loanSubQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = (Long) row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}


		}
		else {

			Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			Criteria bookingTimeCri = timeCri.or(eqCriteria);

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", 1));

			// In this branch, any asset with an unloaned booking in the window is excluded. There
			// is no product-type join here, but origCriteria still limits by ENTITY_ID.
			Criteria bookAssetCri = QueryUtil.getCriteria("BookedAssets", "ISLOANED", false,Criteria.EQUAL);
			bookAssetCri = bookAssetCri.and(bookingTimeCri);
			if(finalExcludedList.size()>0){
				bookAssetCri = bookAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}
			subQuery.setCriteria(bookAssetCri.and(origCriteria));
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = (Long) row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

			Criteria timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));

			Criteria eqCriteria1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL)
					.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL));

			Criteria loanTimeCri = timeCri1.or(eqCriteria1);

			SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
			loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", 1));

			Criteria loanAssetCri = QueryUtil.getCriteria("LoanResources", "ISRETURNED", false,Criteria.EQUAL);
			loanAssetCri = loanAssetCri.and(loanTimeCri);

			// By now the list also holds the assets found booked above. The NOT IN keeps the loan
			// query from fetching them again.
			if(finalExcludedList.size()>0){
				loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}

			loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));

			try {
				DataObject daOb = DataAccessUtil.getInstance().get(loanSubQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = (Long) row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

		}

		/* If the asset is selected while edit it should not be excluded as it removes the asset from available in resource drawer*/
		Criteria bookedAssetCri =null;
		// This block only runs when editing an item whose selected asset IDs are given, and only
		// for at most 100 of them. With more than 100, it is skipped entirely, and none of those
		// assets is checked for clashes here.
		if(itemId != null && bookedAssetIds != null && !bookedAssetIds.isEmpty() && bookedAssetIds.length()<=100) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			List list = new ArrayList(1);
			list.add(Column.getColumn("Resources", "RESOURCEID"));
			GroupByClause groupby = new GroupByClause(list);
			subQuery.setGroupByClause(groupby);
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", 1));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", 1));
			if(bookedAssetIds != null) {
				int arrLength = Math.min(bookedAssetIds.length(), 100);
				Long[] assetIds = new Long[arrLength];
				for(int i=0;i<arrLength;i++) {
					Long includeAsset = ((Long)bookedAssetIds.optLong(i));
					if(includeAsset!=null){
						assetIds[i] = includeAsset;
					}
				}
				bookedAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", assetIds, Criteria.IN);
			}

			Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			Criteria bookingTimeCri = timeCri.or(eqCriteria);

			// This keeps bookings with no item or with another item. A clash from the item being
			// edited therefore never excludes its own selected asset, while a clash from any other
			// booking in the window does.
			Criteria bookingItemCri = QueryUtil.getCriteria("BookedAssets","ITEMID",null,Criteria.EQUAL).or(QueryUtil.getCriteria("BookedAssets", "ITEMID", itemId, Criteria.NOT_EQUAL));
			bookingItemCri = bookingItemCri.and(bookingTimeCri);

			// The subquery is not ANDed with origCriteria. It checks only the selected assets
			// against bookings of other items in the window.
			if(bookedAssetCri!=null){
				bookingItemCri = bookingItemCri.and(bookedAssetCri);
			}
			subQuery.setCriteria(bookingItemCri);
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = (Long) row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}
		}

		// The user's search filter is merged only after the sub-queries have run. It narrows the
		// final list but plays no part in deciding which assets clash.
		origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, userCriteria);

		// Every list is deduplicated on insert, so each excluded ID appears once in the NOT IN.
		if(finalExcludedList.size()>0){
			Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID",finalExcludedList.toArray(), Criteria.NOT_IN);
			// This ORs the selected assets back in, so they stay listed even when their IDs are in
			// the excluded list.
			if(includeSelectedAssets){
				assetCri = assetCri.or(bookedAssetCri);
			}
			origCriteria = origCriteria.and(assetCri);
		}

		// When no booked asset is found, no IN filter is added, so the result is then not narrowed
		// to booked assets.
		if(finalIncludedList.size()>0){
			Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID",finalIncludedList.toArray(), Criteria.IN);
			origCriteria = origCriteria.and(assetCri);
		}
		return  origCriteria;
	}

	/**
	 * Plain lookup with no item being edited, no selected asset, all loanable assets considered
	 * and nothing excluded up front.
	 */
	public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount) throws Exception {
		return getLoanableAssets(userId,startTime,endTime,productTypeId,criteria,requiredCount,null,(Long)null,false,null);
	}

	/**
	 * A single assetId is wrapped into a one-entry array. A null assetId gives an empty array,
	 * which skips the edit-time check for selected assets.
	 */
	public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount,Long itemId,Long assetId,Boolean checkBookedAssetAlone,JSONArray excludeAssets) throws Exception {

		JSONArray assetArray = new JSONArray();
		if(assetId!=null){
			assetArray.put(assetId);
		}
		return getLoanableAssets(userId,startTime,endTime,productTypeId,criteria,requiredCount,itemId,assetArray,checkBookedAssetAlone,excludeAssets);

	}

}
