/*
 * Evicts cached data for the product type entity's tables plus three layout tables after each add
 * or update. On add, booking fields are copied from the parent. On update, booking fields are
 * added or deleted when "fields" is among the changed values. On delete, a type whose default flag
 * fails the isValidBoolean check gets the superclass handling; otherwise the replenishment
 * deletion step runs for the request's entity id. Every non-delete event also reaches the
 * superclass.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetReplenishmentUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class extends the ModuleListener class.
 * It clears cached layout data and keeps booking fields in sync when a product type is added or updated.
 */
public class AssetModuleListener extends ModuleListener {

	private static final Logger LOGGER = Logger.getLogger(AssetModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EventType type = event.getType();

		if (EventType.ADD.equals(type) || EventType.UPDATE.equals(type)) {

			List<String> tableList = event.getEntity().getAllTables();

			// The entity's table list is copied, so adding the layout tables does not change it.
			List<String> tablesToDrop = new ArrayList<>(tableList);

			tablesToDrop.add("LayoutConfig");

			tablesToDrop.add("LayoutSectionMapping");

			tablesToDrop.add("SectionConfig");

			CacheManager.getCacheRepository().removeCachedData(tablesToDrop);
		}

		if(EventType.ADD.equals(type)) {

			AssetBookingUtil.getInstance().addBookingFieldsFromParent(event.new_beanobj);
		}

		if(EventType.UPDATE.equals(type)) {

			Map<String,FieldDiff> differingValues = event.differingValues;

			JSONObject newJson = event.new_beanobj;

			Long productTypeId = newJson.optLong("id");

			if(differingValues != null && differingValues.containsKey("fields")) {

				AssetBookingUtil.getInstance().addOrDeleteBookingFields(productTypeId, differingValues);
			}
		}

		if(EventType.DELETE.equals(type)) {

			AssetModuleBean productTypeBeanObject = (AssetModuleBean) event.old_ro_beanobj;

			// A delete without a valid old bean does nothing here and skips the superclass
			// handling.
			if(CommonUtil.isValidEntityBeanObject(productTypeBeanObject)) {

				if(!CommonUtil.isValidBoolean(productTypeBeanObject.fetchIsDefault(null))) {

					super.afterDBEvent(event);
				}
				else {

					AssetReplenishmentUtil.getInstance().handleProdTypeDeletionOfHiddenTypesForReplenishments(event.request.entityId);
				}
			}
		}
		else {

			// Non-delete events reach the superclass after the local cache and booking steps.
			super.afterDBEvent(event);
		}
	}
}
