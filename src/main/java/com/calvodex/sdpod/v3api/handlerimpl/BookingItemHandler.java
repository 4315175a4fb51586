/*
 * Adapts the generic entity handler to booking items. It adds booking-specific action links, and
 * it narrows list queries by the caller's role, site and the item's status through the
 * AssetBooking and AssetBookingStatus joins. It runs the cancel and mark-as-ready update
 * operations and adds ownership and site rules to authorization. It limits which assets can be
 * picked for a booking. Several history hooks read transient values stored on the current
 * APIRequest (booking_operation, loan_details, COMMENTS) to label and describe history entries.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemHandler extends DefaultEntityHandler{
	
	public static final String MARK_AS_READY = "mark_as_ready"; 
	public static final String CREATE_LOAN ="create_loan";
	public BookingItemHandler(Entity entity) { 
		super(entity); 
		// Registers the description field against the DESCRIPTION column in the inherited history
		// column map, so changes to it are tracked.
		historyColumns.put("description", "DESCRIPTION");
	}

	@Override 
	protected JSONArray getLinks(Long eid,APIRequest apiRequest, EntityBeanObject eob,boolean forListView,List<String> includeList) throws Exception 
	{
		// With an entity id, the parent's links are rebuilt into this array and filtered; without
		// one, the parent's array is returned as is.
		JSONArray newLinks = new JSONArray();
		JSONArray links = super.getLinks(eid,apiRequest,eob,forListView,includeList);
		if (eid !=null) {
			Boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());

			BookingItemBean bean = (BookingItemBean) get(eid);
			String status=bean.getInternalStatusName();
			// Loaned and Canceled items get no create_loan, cancel or mark_as_ready link.
			boolean isRestrictedStatus = (status != null && ("Loaned".equals(status) || "Canceled".equals(status)));
			// create_loan is offered only to technicians outside a retired helpdesk who hold
			// ModifyInventoryWS, and it is placed ahead of the inherited links.
			if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && !isRetiredHelpdesk) {
				if(!isRestrictedStatus){
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")){
						newLinks.put(new JSONObject()
								.put("name", "create_loan")
								.put("key", "booking.create.loan"));
					}
				}
			}
			for (int i = 0, len = links.length();i<len; i++) {
				JSONObject link = links.optJSONObject(i);
				// Only cancel and mark_as_ready links are filtered or relabelled; every other
				// inherited link passes through unchanged to newLinks.
				if ("cancel".equals(link.optString("name")) || MARK_AS_READY.equals(link.optString("name"))) {
					// Both links are dropped in a retired helpdesk, and mark_as_ready is also
					// dropped when the user lacks ModifyInventoryWS. For example, a user without
					// that role on a Pending item keeps cancel but loses mark_as_ready.
					if (!isRetiredHelpdesk && (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")|| !MARK_AS_READY.equals(link.optString("name"))) ) {
						if(status != null && (isRestrictedStatus))
							continue;
						if("cancel".equals(link.optString("name"))) {
							link.put("key", "booking.cancel");
						}
						else if(MARK_AS_READY.equals(link.optString("name"))){
							// An item already in Ready For Pickup hides mark_as_ready, since
							// marking it again would change nothing.
							if ("Ready For Pickup".equals(status))
								continue;
							else
								link.put("key", "booking.ready.for.pickup");
						}
					} else {
						continue;
					}
				}
				newLinks.put(link);
			}
		}
		else {
			newLinks=links;
		}
		return newLinks;
	}

	protected Object getNameForReferEntity(Object value, Field field) throws Exception{
		// Returns the raw refer-entity value rather than resolving it to a name.
		return value;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		Criteria cri = query.getCriteria();
		// Scoping is skipped for the system user and whenever the thread-local flag
		// skip_cancel_booking_validation holds the string "true".
		if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") == null || !"true".equals((String)MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))) ) {
			// Non-requesters with BookingTechnician or BookingAdmin see all items, narrowed by
			// site only under restricted access. Everyone else falls to the else branch.
			if(!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
				//SiteTechMap criteria
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) { 
					ServiceDeskUtil.getInstance().addSiteCriteria(query,null,apiRequest.userId,"AssetBooking");
				}
			}
			else {
				// Limits results to bookings whose AssetBooking.USERID is the caller. This depends
				// on the AssetBooking join added in getSelectQueryWithoutSelectColumns.
				Criteria scopeCri = new Criteria(Column.getColumn("AssetBooking","USERID"),apiRequest.userId,QueryConstants.EQUAL);
				cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);
				query.setCriteria(cri);
			}
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException
	{
		JSONObject listInfoObj = input.getListInfo();
		Criteria c = null;
		// When the list is reached through a parent booking, rows are first restricted to that
		// booking's BOOKINGID.
		if (navigationInfo != null && navigationInfo.getParentId() != null) {
			Long bookingId = navigationInfo.getParentId();
			c=QueryUtil.getCriteria("BookingItem", "BOOKINGID", bookingId, QueryConstants.EQUAL);
		}	
		if(!listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name")) {
			JSONObject filterBy = listInfoObj.optJSONObject("filter_by");

			// Canceled (compared case-insensitively) is the only accepted filter name; any other
			// name raises error 4001 naming filter_by.
			if(filterBy.optString("name").equalsIgnoreCase("Canceled")) {
				if(c==null){
					c=QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {"Canceled"}, QueryConstants.IN);
				}
				else {
					c=c.and(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {"Canceled"}, QueryConstants.IN));
				}
			}
			else {
				throw new SDPAPIException(4001,"filter_by"); 
			}
		}
		else{
			// With no filter, canceled items are excluded. The OR keeps rows whose status is null,
			// which the LEFT JOIN yields for items with no matching status row.
			Criteria activeCri = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {"Canceled"}, QueryConstants.NOT_IN);
			activeCri=activeCri.or(QueryUtil.getCriteria("AssetBookingStatus","INTERNAL_NAME", null, QueryConstants.EQUAL));
			if(c==null){
				c=activeCri;
			}
			else {
				c=c.and(activeCri);
			}
		}
		return c;

	}
	@Override 
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		// LEFT joins keep items that have no booking or status row; both tables are referenced by
		// the scoping and filter criteria.
		query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBooking", "BOOKINGID","BOOKINGID", Join.LEFT_JOIN));
		query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBookingStatus", "STATUSID","STATUSID", Join.LEFT_JOIN));
		return query;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{

		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		if (operation == EntityOperation.UPDATE) {

			// On asset builds every update is refused with 4002, before any operation-specific
			// handling.
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				throw new SDPAPIException(4002);
			}
			else if("cancel".equals(operationName)){

				// A bulk request supplies several ids; otherwise the single id from the request
				// path is wrapped in a one-element array.
				Long[] entityIds = apiRequest.inputData.getEntityIDs();
				if(entityIds==null){
					entityIds = new Long[1];
					entityIds[0]= apiRequest.entityId;
				}
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
				String comments = apiRequest.inputData.getInputJSON().optString("comments");
				EntityMessages em =new EntityMessages();
				// Cancellation runs in its own transaction. On failure, an SDPAPIException is
				// rethrown as is and anything else becomes 4004. The finally block still attaches
				// whatever messages were collected, which is an empty EntityMessages if
				// cancelBookingItem threw, and ends the transaction.
				try {
					apiRequest.beginTxn();
					em=AssetBookingUtil.getInstance().cancelBookingItem(entityIds,comments);
					apiRequest.commitTxn();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - cancel :"+entityIds,e);
					if(e instanceof SDPAPIException) {
						throw e;
					}
					throw new SDPAPIException(4004);
				} finally {
					er.addMessages(em);
					apiRequest.endTxn();
				}
				return new APIResult(er);
			}
			else if( MARK_AS_READY.equals(operationName)){ 
				// Marking ready requires ModifyInventoryWS even though the link is already hidden
				// without it, so direct API calls are checked too.
				if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))){
					throw new SDPAPIException(4002);
				}
				// markAsReadyForPickUp receives the whole request and returns the per-item
				// messages; endTxn is called in the finally block below.
				EntityMessages em=AssetBookingUtil.getInstance().markAsReadyForPickUp(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
				try {
					er.addMessages(em);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - mark as ready: ",e);
					if(e instanceof SDPAPIException) {
						throw e;
					}
					throw new SDPAPIException(4004);
				}
				finally {
					apiRequest.endTxn();
				}
				return new APIResult(er);
			}
		}
		// Every other operation, and all non-update operations, fall through to the default
		// handling.
		return super.handleOperation(apiRequest);

	}
	@Override 
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception 
	{
		if(apiRequest.requestPolicy.skipAuthorization) {//Skipping role based access control in the API
			return true;
		}else {
			// The extra checks below only ever narrow a positive parent decision, except the skip
			// flag, which sets the result back to true.
			boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
			EntityOperation oper = info.originalEntityOperation;
			
			if(isAuthorized) {
				if(ServiceDeskUtil.getInstance().isAssetBuild()) {
					isAuthorized = false;
				}
				
				// Record-level checks apply to GETs and to top-level UPDATEs; updates made as
				// sub-requests skip them.
				if (eob!=null && (oper == EntityOperation.GET || (oper == EntityOperation.UPDATE && !apiRequest.isSubRequest())) )
				{
					BookingItemBean bean = (BookingItemBean) eob;
					AssetBookingBean booking = bean.getBooking();
					Long siteId =booking.getSiteID();
					// optLong yields 0 when the booking user has no id, so the ownership
					// comparison then fails and access is denied.
					Long bookedBy = booking.getBookingUser().optLong("id");
					if( MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") != null && "true".equals((String)MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation")) ) {
						isAuthorized= true;
					}
					else if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
						Long userId =apiRequest.userId; 
						if(!userId.equals(bookedBy))
							isAuthorized=false;
					} 
					//SiteTechMap criteria
					else if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")) {
						if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							// Denial cases: a null site with no "Resources not in any site" role
							// is denied; a non-null site the technician is not mapped to is
							// denied. BookingAdmin users are not site-checked here.
							if((siteId != null || !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))&& (siteId == null || !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))) {
								isAuthorized= false;
							}
						}
					}
				}
				else if(oper == EntityOperation.ADD){
					// New items can be added only while booking is enabled in the booking
					// settings.
					BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
					if(!settings.isBookingEnabled()){
						isAuthorized = false;
					}
				}
			}
			return isAuthorized;
		}
	}

	@Override 
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins,apiRequest);
		//Here checking for base entity's asset field and then adding constraints of assets in add/modify booking
		if(referEnt.getName().equals("asset_module")){

			// Builds a subquery of EntityDefinition ids that have at least one loanable resource;
			// it is used as an IN list for allowed asset_module values.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			subQuery.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));
			subQuery.addJoin(QueryUtil.getJoin("EntityDefinition","Resources","ENTITY_ID","ENTITY_ID", Join.INNER_JOIN));
			Criteria subCri = QueryUtil.getCriteria("Resources", "ISLOANABLE", true,QueryConstants.EQUAL);
			boolean isAdminSettingsPage = false;
			
			// A BookingAdmin listing with filter_by name booking_settings is treated as the
			// settings page, where the site restriction is lifted.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin") && apiRequest.inputData!=null){
				JSONObject listInfoObj = apiRequest.inputData.getListInfoJSON();
				if(listInfoObj!=null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")){
					JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
					if (filterBy != null && "booking_settings".equals(filterBy.optString("name"))){
						isAdminSettingsPage = true;
					}
				}
			}		

			Long siteId=ServiceDeskUtil.getInstance().getUserSite(ServiceDeskUtil.getInstance().getUserId());
			// A site id of -1 is turned into null before it is used in the SITEID criterion.
			if(siteId.longValue()==-1){
				siteId=null;
			}
			if(!isAdminSettingsPage){
				subCri=subCri.and(QueryUtil.getCriteria("Resources","SITEID",siteId,QueryConstants.EQUAL));
			}

			subQuery.setCriteria(subCri);
			// Wrapping the subquery in a DerivedColumn lets the product-type restriction run as
			// one nested query.
			Column derColumn = new DerivedColumn("ENTITY_ID", subQuery);
			Criteria productTypeCri= new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),derColumn,QueryConstants.IN);
			cri = SDPAPIUtil.mergeCriteria(cri, productTypeCri);
		}

		return cri;
	}
	@Override 
	protected String getOperationNameForHistory(Entity entityObj,String operation,Map<String,Long> entityIDMap){
		// The booking_operation transient value maps cancel to Canceled and passes Ready For
		// Pickup through; otherwise the caller's operation name is kept.
		String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("booking_operation");
		if(internal_operation!=null){
			if("cancel".equals(internal_operation)){
				operation="Canceled";
			}
			if("Ready For Pickup".equals(internal_operation)){
				operation="Ready For Pickup";
			}
		}
		return operation;
	}
	@Override 
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception {

		List<FieldDiff> historyDiffValues=super.getDiff(olddo,newdo);
		// Extra fields are appended only when the parent reported at least one change, so an
		// update with no differences still produces no history entry.
		if(newdo!=null && historyDiffValues!=null && !historyDiffValues.isEmpty()){
			// These entries have a null old value and carry the item's identity and product
			// details, so each history row can be read on its own.
			historyDiffValues.add(new FieldDiff("ITEMID",null,newdo.getFirstValue("BookingItem", "ITEMID")));
			historyDiffValues.add(new FieldDiff("CRITERIA",null,newdo.getFirstValue("BookingItem", "CRITERIA")));
			historyDiffValues.add(new FieldDiff("PRODUCTTYPEID",null,newdo.getFirstValue("BookingItem", "PRODUCTTYPEID")));		

			Long productTypeId = (Long)newdo.getFirstValue("BookingItem", "PRODUCTTYPEID");
			if(productTypeId!=null){
				historyDiffValues.add(new FieldDiff("product_type_display_name",null,AssetApiUtil.getProductType(productTypeId)));	
			}	

			JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
			if(loanDetails!=null){
				// loan_details is stored on the request by the loan flow. A missing id is recorded
				// as 0 because of optLong.
				historyDiffValues.add(new FieldDiff("LOANID",null,Long.valueOf(loanDetails.optLong("id"))));
				historyDiffValues.add(new FieldDiff("LOANCUSTOMID",null,loanDetails.optString("custom_id")));
			}

		}
		return historyDiffValues;
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception{
		histDiff = super.transformHistoryDiffJson(histDiff);
		JSONObject field = histDiff.optJSONObject("field");
		// Asset and loan history rows borrow display names from the asset_asset RESOURCENAME and
		// asset_booking LOANID fields.
		if("ASSETID".equals(field.optString("name"))){
			field.put("display_name", EntityFields.getFieldByColumnName(Entity.getByName("asset_asset"),"RESOURCENAME").getDisplayValue());
		}
		else if("LOANCUSTOMID".equals(field.optString("name"))){
			field.put("display_name", EntityFields.getFieldByColumnName(Entity.getByName("asset_booking"),"LOANID").getDisplayValue());
		}
		else if("id".equals(field.optString("name")) && histDiff.optLong("current_value")>0){
			Long val = histDiff.optLong("current_value");
			if(val!=null){
				JSONObject itemJSON = getPartialData(val);
				if(itemJSON!=null){
					histDiff.put("current_value", itemJSON);
				}  				
			}
		}
		return histDiff;
	}
	
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId,NavigationInfo info)  throws Exception{
		// Sub-requests and callers that already have navigation info keep it unchanged; only a
		// direct item request gets a parent link built.
		if(APIContext.getAPIRequest().isSubRequest() || info!=null){				
			return info;
		}	
		// The item row is read to find its BOOKINGID. The resulting navigation points to the
		// owning asset_booking through its identifier field.
		DataObject daOb= DataAccessUtil.getInstance().get("BookingItem", new Criteria(Column.getColumn("BookingItem", "ITEMID"),entityId, QueryConstants.EQUAL));
		if(!daOb.isEmpty()){
			Row row = daOb.getRow("BookingItem");
			if(row!=null){
				Long bookingId = (Long) row.get("BOOKINGID");
				if(bookingId!=null){
					Entity ent = Entity.getByName("asset_booking");
					info = new NavigationInfo(ent, bookingId, ent.getIdentifierField(), info);						
				}
			}
		}		
		return info;
	}
	

	@Override
	protected String getHistoryDescription(String operation,EntityBeanObject entityJson){
		// Comments from loan_details take precedence over the COMMENTS transient value, and the
		// parent's description is used only when neither is set.
		String comments = super.getHistoryDescription(operation, entityJson);
		JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
		if(loanDetails!=null){
			comments=loanDetails.optString("comments");
		}
		else if(APIContext.getAPIRequest().getTransientValue("COMMENTS")!=null){
			comments=(String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
		}
		return comments;
	}
}
