/*
 * Serves the booking field entity through the cached entity handler, adding booking-specific
 * display data, authorization limits, history content and one custom operation. Partial data is
 * enriched with a localized display name, found by product type, group and field name, and with
 * the product type bean loaded through the asset_module handler. Authorization can only narrow the
 * parent's decision. The GET operation named get_values is answered from booking field values once
 * booking is enabled, and every other operation goes to the parent. History is kept only for
 * edits, and each edit diff also carries the product type and display key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;

public class BookingFieldHandler extends CachedEntityHandler {

	public BookingFieldHandler(Entity ent) {
		super(ent);
	}

	@Override
	public EntityBeanObject getPartialData(Long req) throws Exception {
		EntityBeanObject beanObj = super.getPartialData(req);
		BookingFieldBean bean = (BookingFieldBean)beanObj;
		Field f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(bean.getProductTypeId(),bean.getGroupName(),bean.getFieldName());
		String displayName = null;
		if(f != null) {
			displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
		}
		try {
			AssetModuleBean productTypeBean = null;
			if(bean.getProductTypeId() !=null) {
				// The product type bean comes from the asset_module handler's partial data, so it
				// has the same shape as an asset module lookup.
				AssetModuleHandler assetHandler  = (AssetModuleHandler) EntityLocator.getEntityHandler(Entity.getByName("asset_module"));	
				productTypeBean = (AssetModuleBean)assetHandler.getPartialData(bean.getProductTypeId());
			}
			bean.setProductType(productTypeBean);
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception on getting bookingfield partialdata: ",ex);
		}
		bean.setDisplayName(displayName);
		return beanObj;
	}

	/**
	 * The skip flag returns true before the parent is asked. Otherwise the parent's result can
	 * only be turned from true to false: an asset build denies every operation, and restricted
	 * access denies updates. The check uses the original operation from the auth info, not the
	 * operation of the request.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation operation = info.originalEntityOperation;
		if (isAuthorized) {
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				isAuthorized = false;
			}
			if(operation == EntityOperation.UPDATE && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				isAuthorized = false;
			}
		}
		return isAuthorized;
	}

	
	/**
	 * Booking settings are read for every request, even those passed to the parent. An
	 * SDPAPIException, such as 4007 when booking is disabled, is logged and rethrown unchanged.
	 * Any other failure is logged and replaced by error 4004.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try {
			BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
			if(operation == EntityOperation.GET && "get_values".equals(operationName)) {	//No I18N
				if(!settings.isBookingEnabled()) {
					throw new SDPAPIException("booking.operations.restrict",4007,"get_values");	//No I18N
				}
				ListResponse fields = AssetBookingUtil.getInstance().getBookingFieldValues(apiRequest);
				return new APIResult(fields);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - getFieldvalues : ",e);	//No I18N
			if(e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
		
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Only edit records history. Every other operation returns null instead of delegating to the
	 * parent.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		if("edit".equals(operation)) {
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		}
		return null;
	}
	
	/**
	 * When the referenced entity is asset_module, allowed values are limited to resource types
	 * Asset and Component. A ComponentType to ResourceType inner join on RESOURCETYPEID is
	 * appended to the caller's joins list, so this method changes that list in place.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt.getName().equals("asset_module")) {	//No I18N
			Criteria productTypeCri = QueryUtil.getCriteria("ResourceType", "TYPE", new String[]{"Asset","Component"}, QueryConstants.IN);//No I18N
			cri  = SDPAPIUtil.mergeCriteria(cri, productTypeCri);
			joins.add(QueryUtil.getJoin("ComponentType", "ResourceType", "RESOURCETYPEID", "RESOURCETYPEID", Join.INNER_JOIN));	//No I18N
		}
		return cri;
	}
	/**
	 * A null or empty diff from the parent is returned as is. Otherwise two entries with null old
	 * values are appended. For example, an edit that changes one column gives a list of three: the
	 * change, product_type_display_name (only when newdo is non-null) and display_key (null when
	 * newdo is null or no field matches).
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		if(historyDiffValues != null && !historyDiffValues.isEmpty()){
			Field f = null;
			if(newdo != null){
				Long productTypeId = newdo.getRow("BookingField").getLong("PRODUCTTYPEID");	    //NO I18N
				String group = newdo.getRow("BookingField").getString("GROUP_NAME");	//NO I18N
				String field = newdo.getRow("BookingField").getString("FIELD_NAME");	//NO I18N
				f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(productTypeId, group, field);
				historyDiffValues.add(new FieldDiff("product_type_display_name", null, AssetApiUtil.getProductType(productTypeId)));
			}
			String display_key = null;
			if(f != null){
				display_key = f.getDisplayKey();
			}
			historyDiffValues.add(new FieldDiff("display_key", null, display_key));
		}
		return historyDiffValues;
	}

	/**
	 * For add and delete history the column name is the identifier field's name.
	 */
	protected String getColNameValueForHisDiffAddDelOper(Entity entityObj){
		return entityObj.getIdentifierField().getName();
	}
	
	/**
	 * Builds the history label from the BookingField row. When COLUMNID is set, the alias is read
	 * from ColumnAliases by that id. Otherwise the key and name come from the field details found
	 * by product type, group and field name. The result is null when the table or row is absent or
	 * when no field matches.
	 */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		String currentValue = null;
		if(dataObject.containsTable("BookingField")){	//NO I18N
			Row row = dataObject.getRow("BookingField");	 //NO I18N
			if(row != null){
				Long fieldId = row.getLong("COLUMNID");	//NO I18N
				if(fieldId != null){
					Criteria additonalFieldCri = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), fieldId,QueryConstants.EQUAL);	//NO I18N
					Row addFieldRow = DataAccessUtil.getInstance().get("ColumnAliases",additonalFieldCri).getRow("ColumnAliases");	//NO I18N
					currentValue = "Display key : "+addFieldRow.getString("ALIASNAME")+" - Display name : "+ addFieldRow.getString("ALIASNAME"); //NO I18N
				}
				else{
					String group = row.getString("GROUP_NAME");	//NO I18N
					String field = row.getString("FIELD_NAME");	//NO I18N
					Long productTypeId = row.getLong("PRODUCTTYPEID");	    //NO I18N
					Field f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(productTypeId, group, field);
					if(f != null){
						currentValue = "Display key : "+f.getDisplayKey()+" - Display name : "+f.getDisplayValue();		//NO I18N
					}
				}
			}
			
		}
		return currentValue;
	}
	
	/**
	 * History and naming use the identifier field as this entity's name field.
	 */
	@Override	
	protected Field getNameField(Entity entityObj){		
    	return entityObj.getIdentifierField();	
	}
}
