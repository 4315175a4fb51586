/*
 * Customizes how asset loans are authorized, created, listed, searched and recorded in history, on
 * top of the default entity handler. On add, isAuthorized checks each loaned asset against the
 * user, convertToDO fills loan defaults and adds one LoanResources row per loaned asset, and
 * getDiff adds the asset names and the loaned-to user to the history diff. Under restricted
 * access, list queries are narrowed to the technician's sites. The status "On Loan - Expired" is
 * not stored; it is turned into a time-based criteria both in search inputs and in field criteria.
 * History rows take the loan's comments as description and name the operation Created, Updated,
 * Extended or Closed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanEntityHandler extends DefaultEntityHandler {
	
	public AssetLoanEntityHandler(Entity entity) {
		super(entity);
		// History for the "description" field is read from the DESCRIPTION column.
		this.historyColumns.put("description", "DESCRIPTION");
	}
	
	@Override
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue,boolean isEncrypted) {

		Object obj;
		// returned_by arrives as a user id string and is replaced by the user object so history
		// shows the user. If the conversion fails, the trace is printed and the raw value is
		// passed on unchanged.
		if (fieldOrColumnName.equals("returned_by") && currentValue!=null) {
			try {
				currentValue = this.getUserObject(null, new Long((String) currentValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		obj = super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue,isEncrypted);
		return obj;
	}
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// The checks below can only narrow the base result; a base denial falls straight through
		// to the final return of false.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
			EntityOperation oper = info.originalEntityOperation;
			boolean viewInventoryWS = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
			// Metainfo is always allowed. Reaching a loan through a loaned_to reference is allowed
			// to users holding the ViewInventoryWS role.
			if ("metainfo".equals(info.operationName) || (viewInventoryWS && info.referringField!=null && info.referringField.getName().equals("loaned_to") )) {
				return true;
			}else if ("upload".equals(info.operationName)) {
				// Upload needs ViewInventoryWS on the request; otherwise it keeps the base result.
				if (!apiRequest.isUserInRole("ViewInventoryWS")) {
					return false;
				}
			} else {
				// Per-record checks apply only under restricted access; without it the base result
				// stands.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					if (eob != null) {
						AssetLoanBean bean = (AssetLoanBean) eob;
						// On add there is no stored loan yet, so each loaned asset is checked
						// instead. Entries without an asset object are skipped, and a missing id
						// reads as 0 through optLong and is skipped too.
						if (oper.equals(EntityOperation.ADD)) {
							JSONArray loaned_assets = bean.getLoanedAssets();
							for (int i = 0; i < loaned_assets.length(); i++) {
								JSONObject loaned_asset = loaned_assets.optJSONObject(i);
								if (loaned_asset != null) {
									JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");

									if (loan_res_JSON != null) {
										Long resourceId = loan_res_JSON.optLong("id");
										if (resourceId != 0 && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)) {
											return false;
										}
									}
								}
							}
						} else {
							// For other operations the stored loan is reloaded by id, and the
							// decision rests on its site rather than on the input.
							bean = (AssetLoanBean) SDPAPIUtil.getEntityBeanObject(eob.getEntityOrRelationName(), bean.getId());
							Long siteId = bean.getSiteID();
							// A loan with a site is allowed only if the technician can access that
							// site. A loan with no site is allowed only to users holding
							// "Resources not in any site".
							if (siteId != null || !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
								if (siteId != null && TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
									return true;
								} else {
									return false;
								}
							} else {
								return true;
							}
						}
						return true;
					} else {
						// With no bean, only list requests pass; their rows are narrowed later by
						// applyScopingRulesForSelectQuery.
						if (info.isGetList) {
							return true; 
						} else {
							return false;
						}
					}
				} else {
					return isAuthorized;
				}
			}
		}
		return isAuthorized;
	}

	/**
	 * A new loan is on loan until its end (extended_to), created by the request's user, with a loaned
	 * asset (LoanResources) over the loan's time for each asset of its loaned_assets.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Row loan = dobj.getFirstRow("Loan");
		// Defaults fill only the values the input left null, so explicit input is kept.
		if (loan.get("STATUS") == null)
		{
			loan.set("STATUS", "On Loan");
		}
		if (loan.get("EXTENDEDTO") == null)
		{
			// A new loan starts with its extension equal to its end time.
			loan.set("EXTENDEDTO", loan.get("ENDTIME"));
		}
		if (loan.get("CREATEDBY") == null)
		{
			loan.set("CREATEDBY", apiRequest.userId);
		}
		// Unlike isAuthorized, getJSONObject and getLong throw if an entry lacks an asset or its
		// id, which fails the conversion.
		JSONArray loanedAssets = ((AssetLoanBean) apiRequest.inputData.getCurrentBeanObject()).getLoanedAssets();
		for (int i = 0; i < loanedAssets.length(); i++)
		{
			Row loaned = new Row("LoanResources");
			// Each loaned asset shares the loan's id, start and end times and starts as not
			// returned.
			loaned.set("LOANID", loan.get("LOANID"));
			loaned.set("RESOURCEID", loanedAssets.getJSONObject(i).getJSONObject("asset").getLong("id"));
			loaned.set("STARTTIME", loan.get("STARTTIME"));
			loaned.set("ENDTIME", loan.get("ENDTIME"));
			loaned.set("ISRETURNED", false);
			dobj.addRow(loaned);
		}
		return dobj;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Boolean isRestrictedAccess = false;
		try {
			// If the restricted-access check throws, the flag stays false and no site criteria is
			// added.
			isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
		}catch(Exception e) {
			e.getMessage();
		}
		if(isRestrictedAccess) {
			Criteria cri = query.getCriteria();
			Criteria siteCri= TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Loan", "SITEID");
			// The site restriction is merged into any criteria the query already has.
			cri = SDPAPIUtil.mergeCriteria(cri, siteCri);
			query.setCriteria(cri);
		}
	}
	
	@Override
	protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs, boolean isSearchCondDefault, SelectQuery sq) throws Exception {
		Criteria criteria = null;

		if (searchInputs != null) {
			// An explicit iterator is used so matching inputs can be removed while looping.
			for (Iterator itr = searchInputs.iterator(); itr.hasNext();) {
				ListInfo.SearchInput searchInput = (ListInfo.SearchInput) itr.next();
				String fieldName = searchInput.getFieldName();

				// "On Loan - Expired" is not a stored status. It becomes an end-against-now
				// condition ANDed with STATUS "On Loan", and the input is removed so the base
				// class does not also match it literally.
				if ("status".equals(fieldName)) {
					String value = searchInput.getFieldValue();
					if("On Loan - Expired".equalsIgnoreCase(value)) {
						criteria = getExpiredLoanCriteria();
							itr.remove();	
					}
				}
			}
		}
		Criteria cr = super.getSearchCriteriaFromSearchInputs(searchInputs, isSearchCondDefault, sq);
		if (criteria != null) {
			// The expired criteria is ANDed with whatever the base class built from the remaining
			// inputs. It is used alone if nothing remains.
			cr = cr != null ? cr.and(criteria) : criteria;
		}
		
		return cr;
	}
	/**
	 * Adds child history only for requests that are not sub requests and when the entity keeps history.
	 * **/
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if(!APIContext.getAPIRequest().isSubRequest() && this.entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded())
			super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
	}
	

	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
	{
		// On add, one "asset" diff is added per resolved asset name, with a null old value,
		// followed by a USERID diff for the loaned-to user.
		List<FieldDiff> historyDiffValues = super.getDiff(olddo,newdo);
		EntityOperation operation=APIContext.getAPIRequest().operation;
		EntityBeanObject newBean=APIContext.getAPIRequest().inputData.getCurrentBeanObject();

		if(operation==EntityOperation.ADD){
			//if Loan add operation then checking is there any assets to loan and putting it into context diff values
			AssetLoanBean loanBean=(AssetLoanBean) newBean;
			ArrayList assetIds = new ArrayList();
			JSONArray loaned_assets = loanBean.getLoanedAssets();

			for(int i=0;i<loaned_assets.length();i++){
				Object obj = loaned_assets.opt(i);
				if(obj instanceof JSONObject) {
					JSONObject loaned_assetJSON = loaned_assets.optJSONObject(i);
					Long assetId = loaned_assetJSON.optJSONObject("asset").optLong("id");
					if(assetId != null)
						assetIds.add(assetId);
				}
			}

			// Names come back keyed by asset id; ids that do not resolve produce no diff.
			HashMap assetNames = AssetUtil.getInstance().getAssetNames(assetIds);
			if(!assetNames.isEmpty()) {
				Iterator itr = assetNames.keySet().iterator();
				while(itr.hasNext()) {
					Long assetId = (Long) itr.next();
					String assetName = (String) assetNames.get(assetId);
					FieldDiff f= new FieldDiff("asset",null,assetName);
					historyDiffValues.add(f);
				}
			}

			JSONObject userJSON=loanBean.getLoanedToUser();
			String newVal = userJSON.optString("id");
			
			historyDiffValues.add(new FieldDiff("USERID",null,newVal));
		}
		
		// On update, COMMENTS is dropped whenever other fields changed. For example [COMMENTS,
		// STATUS] becomes [STATUS], while a lone [COMMENTS] is kept.
		if(operation.equals(EntityOperation.UPDATE) && !historyDiffValues.isEmpty()) {
			if(!(historyDiffValues.size() == 1 &&
					historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS"))){
				List<FieldDiff> historyDiffValuesChild = new ArrayList<FieldDiff>();
				for (FieldDiff fieldDiff : historyDiffValues) {
					String fieldOrColName = fieldDiff.getFieldOrColName();
					if (!fieldOrColName.equals("COMMENTS")) {
						historyDiffValuesChild.add(fieldDiff);
					}
				}
				historyDiffValues = historyDiffValuesChild;
				
			}
		}
		return historyDiffValues;
	}
	
	protected String getHistoryDescription(String operation,EntityBeanObject entityJson){
		// The history description is the comments value from the incoming bean.
		return entityJson.optString("comments");
	}

	/**
	 * Left empty, so child operations write no history of their own for loans.
	 */
	protected void addHistoryForChildOperation(Long entityId,Entity childEntity,String operation,String description,EntityBeanObject entityJson,DataObject newDO,Map<String,Long> entityIDMap)throws Exception{}
	
	protected String getOperationNameForHistory(Entity entityObj,String operation,Map<String,Long> entityIDMap){
		// Operation names other than add and edit are returned unchanged.
		if(operation.equals("add")){
			operation="Created";
		}
		else if(operation.equals("edit")){
			operation="Updated";
			AssetLoanBean currBean = (AssetLoanBean)APIContext.getAPIRequest().inputData.getCurrentBeanObject();
			List tracked_keys = currBean.getTrackedJSONKeys();
			String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("subRequest");
			
			// An edit becomes Extended when extended_to was sent or the internal sub request is
			// "extend".
			if(tracked_keys.contains("extended_to") || "extend".equals(internal_operation))
				operation="Extended";
			
			// A non-zero returned_on is checked last, so an edit that both extends and returns is
			// named Closed.
			if(currBean.optLong("returned_on")!=0)
				operation="Closed";
		}
		return operation;
	}


	protected Criteria getCriteriaForField(Field field, Object val,int comparator) throws Exception{
		// The status value is matched case-insensitively, mirroring the search-input handling, so
		// filters by field also see the pseudo status.
		if(field.getName().equals("status") &&  "On Loan - Expired".equalsIgnoreCase(String.valueOf(val))) {
			return getExpiredLoanCriteria();
		}
		return super.getCriteriaForField(field,val,comparator);
	}

	/** On loan past its end: extended_to, or the end time where extended_to is not set. */
	private Criteria getExpiredLoanCriteria() {
		// For example, at time T a loan with STATUS "On Loan", EXTENDEDTO null and ENDTIME at or
		// before T matches. With EXTENDEDTO after T it does not match, even if ENDTIME has passed.
		long now = System.currentTimeMillis();
		Criteria ended = new Criteria(Column.getColumn("Loan", "EXTENDEDTO"), now, QueryConstants.LESS_EQUAL)
			.or(new Criteria(Column.getColumn("Loan", "EXTENDEDTO"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Loan", "ENDTIME"), now, QueryConstants.LESS_EQUAL)));
		return ended.and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan", QueryConstants.EQUAL));
	}
}
