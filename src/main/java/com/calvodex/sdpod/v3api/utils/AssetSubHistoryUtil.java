/*
 * Helpers for asset sub-entity history. They build the mapping row that links a sub-history record
 * to a history diff, attach history group, history and sub-history IDs to AssetSubBean instances,
 * and answer whether a bean belongs to a group add or needs its own sub-history. The operation of
 * the current APIRequest decides whether the new or the old bean receives the sub-history ID.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class AssetSubHistoryUtil {
	private static AssetSubHistoryUtil assetSubHistoryUtil = null;
	public static AssetSubHistoryUtil getInstance(){
		if(assetSubHistoryUtil == null){
			assetSubHistoryUtil = new AssetSubHistoryUtil();
		}
		return assetSubHistoryUtil;
	}
	
	/**
	 * Builds a new, unsaved AssetSubHistoryMapping row from the IDs read off the diff row and the
	 * sub-history row. The secondary key is set only when it is valid.
	 */
	public Row fillAssetSubHistoryMapping( Row subHistoryRow, Row assetHistoryDiffRow, Object secPKValue)throws Exception{
		Row subHistoryMappingRow = new Row("AssetSubHistoryMapping");
		AssetSubHistoryMappingDO assetSubHistoryMappingDO = AssetSubHistoryMappingDO.getInstance();
		assetSubHistoryMappingDO.setAssetHistoryDiffID(AssetHistoryDiffDO.getInstance().getHistoryDiffID(assetHistoryDiffRow),subHistoryMappingRow);
		assetSubHistoryMappingDO.setAssetSubHistoryID(AssetSubHistoryDO.getInstance().getHistoryID(subHistoryRow),subHistoryMappingRow);
		if(CommonUtil.isValid(secPKValue)){
			assetSubHistoryMappingDO.setSecPKValue(secPKValue,subHistoryMappingRow);
		}
		return subHistoryMappingRow;
	}

	public void setHistoryDetails(AssetSubBean currentBeanObject, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID){
		if(CommonUtil.isValid(currentBeanObject) && currentBeanObject instanceof AssetSubBean){
			currentBeanObject.setHistoryGroup(assetHistoryGroupBean);
			currentBeanObject.setHistoryID(assetHistoryID);
		}
	}
	/**
	 * Needs an APIRequest in context, because its operation is read without a null check. Nothing
	 * happens when subHistoryID is invalid.
	 */
	public void setSubHistoryID(Object subHistoryID,EntityBeanObject oldBean, EntityBeanObject newBean)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation entityOperation = apiRequest.operation;
		if(CommonUtil.isValid(subHistoryID))
		{
			// On add or update the ID goes on the new bean. On delete it goes on the old one,
			// because only that bean exists.
			if( newBean != null && ( AssetSubAPIRequestUtil.isAddOperation( entityOperation ) || AssetSubAPIRequestUtil.isUpdateOperation( entityOperation ) ) )
			{
				if( newBean instanceof AssetSubBean )
				{
					AssetSubBean assetSubBean = ( (AssetSubBean) newBean );
					assetSubBean.setSubHistoryID( subHistoryID );
				}
			}
			else if( oldBean != null && AssetSubAPIRequestUtil.isDeleteOperation( entityOperation ) )
			{
				if( oldBean instanceof AssetSubBean )
				{
					AssetSubBean assetSubBean = ( (AssetSubBean) oldBean );
					assetSubBean.setSubHistoryID( subHistoryID );
				}
			}
		}
	}
	/**
	 * Returns TRUE only for an AssetSubBean whose history group is valid and has the operation
	 * "add"; otherwise it returns FALSE.
	 */
	public Boolean isGroupAddOperation( EntityBeanObject newBean )
	{
		if( newBean != null && newBean instanceof AssetSubBean )
		{
			AssetSubBean assetSubBean = (AssetSubBean)newBean;
			if( CommonUtil.isValidEntityBeanObject( assetSubBean.fetchHistoryGroup( null ) ) )
			{
				String groupOperation = assetSubBean.fetchHistoryGroup( null ).getOperation();
				if(CommonUtil.isValidString( groupOperation ) && CommonUtil.isEqual( "add", groupOperation ) )
				{
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	public Boolean isSubHistoryNeeded(EntityBeanObject currentBean) {
		if(currentBean instanceof AssetSubBean){
			AssetSubBean assetSubBean = ((AssetSubBean)currentBean);
			// The bean needs its own sub-history when it already has a sub-history ID but is not
			// yet linked to a history diff.
			if(CommonUtil.isValid(assetSubBean.fetchSubHistoryID(null)) && !CommonUtil.isValid(assetSubBean.fetchAssetHistoryDiffID(null))){
				return true;
			}
		}
		else if(SoftwareAPIConstants.HISTORY_NEEDED_SUBENTITIES.contains(currentBean.getEntityOrRelationName())){
			return true;
		}
		return false;
	}
}
