/*
 * Builds asset scan queries and lookups on top of AssetActivityDO. It reads the last successful
 * scan time of a resource, makes criteria for computers whose last scan status is the ERROR
 * operation status, and makes criteria for computers without a successful scan since a cut-off
 * given in milliseconds or as a day count.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetActivityDOUtil extends CommonDOUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AssetActivityDOUtil.class.getName());
	private static AssetActivityDOUtil util = null;
	
	public static AssetActivityDOUtil getInstance() {
		try{
			if(util== null) {
				util = new AssetActivityDOUtil();
			}
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
		}
		return util;
	}
	
	/**
	 * Returns null both when the lookup fails with DataAccessException, which is logged, and when
	 * AssetActivityDO reports no time.
	 */
	public Long getLastScanSuccessTime(Long resourceID) {
		try {
			AssetActivityDO assetActivityDO = AssetActivityDO.getInstance();
			DataObject dataObject = assetActivityDO.getDataObject(resourceID);
			return assetActivityDO.getLastScanSuccessTime(dataObject);
		}catch(DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
	
	public Criteria getComputerFailedScanCriteria() {
		Long failedStatusId = AssetOperationStatusEntityUtil.getInstance().getID("ERROR");//No I18N
		AssetActivityDO doUtil = AssetActivityDO.getInstance();
		return doUtil.getLastScanStatusCriteria(QueryConstants.EQUAL, failedStatusId);
	}
	
	/**
	 * Merges the scan-success-time comparison with the criteria from
	 * getLastScanSuccessTimeNullCriteria through SDPAPIUtil.mergeCriteria.
	 */
	public Criteria getComputerUnscannedCriteria(int comparator, Long time) {
		AssetActivityDO assetActivityDO = AssetActivityDO.getInstance();
		Criteria criteria = assetActivityDO.getLastScanSuccessTimeCriteria(comparator, time);
		return SDPAPIUtil.mergeCriteria(criteria, assetActivityDO.getLastScanSuccessTimeNullCriteria(QueryConstants.EQUAL), false);
	}
	
	/**
	 * Subtracts the days from the current day of month and keeps the current time of day. Calendar
	 * is lenient by default, so on the 2nd with days "3" the day becomes -1 and rolls back into
	 * the previous month. A non-numeric string throws NumberFormatException.
	 */
	public Criteria getComputerUnscannedCriteria(String days) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - Integer.parseInt(days));
		Long time = cal.getTimeInMillis();
		return getComputerUnscannedCriteria(QueryConstants.LESS_THAN, time);
	}
}
