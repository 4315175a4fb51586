/*
 * Shapes depreciation records for the API on top of the default entity handler. A plain list keeps
 * one row per month, and each row's integer month becomes an id/display_value object with an
 * is_current_month flag added. When the list filter is named annual_depreciation, every monthly
 * row of one resource is fetched and rolled up per year, and paging is then applied to the years.
 * isAuthorized rejects annual requests that have no resource id or that leave out required fields.
 * getTotalCount rewrites the count query by year for the same filter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for Depreciation
 */
public class DepreciationHandler extends DefaultEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(DepreciationHandler.class.getName());

    /**
     * Constructor
     *
     * @param entity
     */
    public DepreciationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        // Depreciation values hang off Resources through their RESOURCEID column, so that join is
        // named here instead of taken from the default lookup.
        if ("Resources".equals(parentTable) && "ResourceDepreciationValue".equals(childTable)) {
            return "RESOURCEID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        // The base handler does the real work first; only the metainfo result is edited
        // afterwards.
        APIResult apiResult = super.handleOperation(apiRequest);
        if("metainfo".equals(operationName)) {
            JSONObject resultJSON = apiResult.er.getResultJSON(EntityOperation.GET);
            JSONObject metaInfoObj = resultJSON.getJSONObject("metainfo");
            JSONObject fieldsObj = metaInfoObj.optJSONObject("fields");
            // remaining_life is retyped as string because annual rows carry a formatted duration.
            // month is retyped as JSONObject because list output replaces the integer with an
            // id/display_value object.
            if (fieldsObj!=null && ( !fieldsObj.isNull("remaining_life") || !fieldsObj.isNull("month") )) {
                JSONObject remLifeObject = fieldsObj.getJSONObject("remaining_life");
                remLifeObject.put("type", "string");
                fieldsObj.put("remaining_life", remLifeObject);
                JSONObject monthObject = fieldsObj.getJSONObject("month");
                monthObject.put("type","JSONObject");
                fieldsObj.put("month", monthObject);
                metaInfoObj.put("fields", fieldsObj);
                // The response data is reset and then set to the edited metainfo object, so the
                // reply carries that single object.
                apiResult.er.setData((JSONObject[]) null);
                apiResult.er.setData(metaInfoObj);
            }
        }
        return apiResult;
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The base decision is returned unchanged; the checks below can only throw, never turn it
        // to false.
        boolean isValid = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (apiRequest.inputData != null) {
            ListInfo listInfo = apiRequest.inputData.getListInfo();
            if (listInfo != null && listInfo.getFilterBy()!=null) {
                JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
                JSONObject listInfoJSON = listInfo.getListInfo();
                JSONObject searchCriteriaObj = listInfoJSON.optJSONObject("search_criteria");
                boolean conditionCheck = false;
                if(searchCriteriaObj != null){
                    // optString gives an empty string when condition is absent, so a missing
                    // condition also sets conditionCheck.
                    String condition = searchCriteriaObj.optString("condition");
                    if(!"eq".equals(condition) && !"is".equals(condition)){ conditionCheck=true; }
                }
                if ("annual_depreciation".equals(filterBy.optString("name"))) {
                    // Without parent navigation the search must be on asset.id with eq or is. For
                    // example, field asset.id with condition gt throws 4001, because the rollup
                    // needs exactly one resource id.
                    if (apiRequest.navigationInfo == null && ((searchCriteriaObj == null) || (!"asset.id".equals(searchCriteriaObj.get("field")) || conditionCheck)) ){
                        throw new SDPAPIException(4001, "The resource ID is mandatory for calculating the annual depreciation");
                    }
                    List requiredFields = listInfo.getRequiredFields();
                    // Checked only when the client sent fields_required: all five fields the
                    // yearly rollup reads from each row must be requested.
                    if (listInfoJSON.has("fields_required")) {
                        String[] mandatoryFields = {"year", "remaining_life", "book_value", "depreciation_value", "total_depreciation"};
                        for (int index = 0; index < mandatoryFields.length; index++) {
                            if (!requiredFields.contains(mandatoryFields[index])) {
                                throw new SDPAPIException(4001, "fields_required");
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }

    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception{
        // Single-record form of the month reshaping done per row in converToJSONArray.
        // is_current_month compares the stored month and year with Calendar's MONTH and YEAR for
        // now, in the server's default time zone.
        EntityBeanObject bean = super.convertToJSON(apiRequest,dobj);
        if(bean != null){
            JSONObject monthObject = new JSONObject();
            Integer month = (Integer) bean.getInt("month");
            Integer year =  (Integer) bean.getInt("year");
            bean.remove("month");
            String monthStr = "";
            if(month != null){
                monthStr = AssetApiUtil.getMonth(month);
            }
            monthObject.put("id",month);
            monthObject.put("display_value", monthStr);
            bean.put("month", monthObject);
            Calendar cal = Calendar.getInstance();
            if(month.equals(cal.get(cal.MONTH)) && (year.equals(cal.get(cal.YEAR)))){
                bean.put("is_current_month", Boolean.TRUE);
            }
            else{
                bean.put("is_current_month", Boolean.FALSE);
            }
        }
        return bean;
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {

        JSONArray resultArray = new JSONArray();
        boolean isAnnualDep = false;
        if (listInfo != null && listInfo.getFilterBy()!=null) {
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            if ("annual_depreciation".equals(filterBy.optString("name"))) {
                isAnnualDep = true;
            }
        }
        // Non-annual lists: each row from the base conversion gets the same month object and flag
        // as convertToJSON, written back at its own index.
        if(!isAnnualDep){
            resultArray = super.converToJSONArray(apiRequest, query, listInfo);
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject depreciationObj = (JSONObject) resultArray.get(i);
                if (depreciationObj != null) {
                    JSONObject monthObject = new JSONObject();
                    Integer month = (Integer) depreciationObj.getInt("month");
                    Integer year =  (Integer) depreciationObj.getInt("year");
                    depreciationObj.remove("month");
                    String monthStr = "";
                    if(month != null){
                        monthStr = AssetApiUtil.getMonth(month);
                    }
                    monthObject.put("id",month);
                    monthObject.put("display_value", monthStr);
                    depreciationObj.put("month", monthObject);
                    Calendar cal = Calendar.getInstance();
                    if(month.equals(cal.get(cal.MONTH)) && (year.equals(cal.get(cal.YEAR)))){
                        depreciationObj.put("is_current_month", Boolean.TRUE);
                    }
                    else{
                        depreciationObj.put("is_current_month", Boolean.FALSE);
                    }
                    resultArray.put(i,depreciationObj);
                }
            }
        }
        else if (isAnnualDep) {                                                         //in case of annual_depreciation the monthly values are aggregated per year
            // The resource id comes from the parent in navigation, or else from the first value of
            // search_criteria; isAuthorized has already required one of the two.
            Long resId = null;
            if(apiRequest.navigationInfo != null){
                resId = apiRequest.navigationInfo.getParentId();
            }
            else {
                JSONObject listInfoObj = listInfo.getListInfo();
                if (listInfoObj.has("search_criteria")) {
                    JSONObject searchCriteriaObj = listInfoObj.getJSONObject("search_criteria");
                    JSONArray valuesArray = searchCriteriaObj.getJSONArray("values");
                    resId =valuesArray.getLong(0);
                }
            }
            // Counting every depreciation row of the resource lets the range cover all monthly
            // rows. For example, 36 rows gives Range(1,36), so base paging cannot cut a year in
            // half.
            DataObject dObject = DataAccessUtil.getInstance().get("ResourceDepreciationValue", new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resId, QueryConstants.EQUAL));
            int rowCount = dObject.size("ResourceDepreciationValue");                                   //rowcount will be the total number of rows obtained
            query.setRange(new Range(1,rowCount));                                                          //fetch all rows from the first one, paging is applied on the years below
            resultArray = super.converToJSONArray(apiRequest, query, listInfo);

            // Per year: the max id and total depreciation, the min book value and remaining life, and the sum of the depreciation values.
            // start index and row count are applied on the years afterwards
            JSONArray annualArray = new JSONArray();
            // Every map is keyed by year. The years list keeps first-seen order, and that order is
            // both the output order and the paging order.
            HashMap<Integer,Long> ids = new HashMap<Integer,Long>();
            HashMap<Integer,Integer> lifeLeft = new HashMap<Integer, Integer>();
            HashMap<Integer,Double> bookValue = new HashMap<Integer, Double>();
            HashMap<Integer, Double> depValue = new HashMap<Integer, Double>();
            HashMap<Integer,Double> total_depreciation = new HashMap<Integer,Double>();
            ArrayList<Integer> years  = new ArrayList<Integer>();

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject depreciationObj = (JSONObject) resultArray.get(i);
                if (depreciationObj != null) {
                    Integer year = (Integer)depreciationObj.getInt("year");
                    // The base conversion returns id and the money fields as strings, so they are
                    // parsed here; year and remaining_life are read as ints.
                    Long id = new Long((String)depreciationObj.get("id"));
                    Integer life = (Integer)depreciationObj.getInt("remaining_life");
                    Double bVal = new Double((String)depreciationObj.get("book_value"));
                    Double depVal = new Double((String)depreciationObj.get("depreciation_value"));
                    Double totDep = new Double((String)depreciationObj.get("total_depreciation"));
                    boolean firstEntry = false;
                    // The first row of a year seeds all maps. firstEntry stops that row's
                    // depreciation value from being added a second time below.
                    if(!years.contains(year)) {
                        years.add(year);
                        ids.put(year, id);
                        lifeLeft.put(year, life);
                        bookValue.put(year, bVal);
                        depValue.put(year, depVal);
                        total_depreciation.put(year, totDep);
                        firstEntry = true;
                    }
                    // Example for one year with three rows: depreciation 100, 100, 120 sums to
                    // 320; book values 900, 800, 680 keep the minimum 680; the id and
                    // total_depreciation keep the maximum.
                    if(ids.get(year)<id){ ids.put(year,id); }
                    if(lifeLeft.get(year)>life){ lifeLeft.put(year,life); }
                    if(bookValue.get(year)>bVal){ bookValue.put(year,bVal); }
                    if( !firstEntry ) {
                        depVal = depVal + depValue.get(year);
                        depValue.put(year,depVal);
                    }
                    if(total_depreciation.get(year)<totDep) { total_depreciation.put(year,totDep); }
                }
            }

            // startIndex is 1-based and the end is capped at the number of years. For example,
            // with 5 years, start 4 and rowcount 3, the loop runs i = 3..4 and yields two years.
            int startIndex = apiRequest.inputData.listInfoObj.getStartIndex();
            int rowcount = apiRequest.inputData.listInfoObj.getRowCount();
            int size = ( (startIndex - 1 + rowcount) > years.size()) ? years.size() : startIndex - 1 + rowcount;

            for (int i = (startIndex-1); i < size; i++) {
                JSONObject depObject = new JSONObject();
                Integer currentYear = years.get(i);
                if(currentYear != null){
                    Double value = 0.0;
                    String strvalue ="";
                    depObject.put("id", ids.get(currentYear));
                    depObject.put("year", currentYear);
                    int remLife = lifeLeft.get(currentYear);
                    // The year's smallest remaining_life is turned into a duration string for the
                    // logged-in user.
                    String remainingLife = new DepreciationApiUtil().convertIntToDuration(APIContext.getLoggedInUserId(), remLife);
                    depObject.put("remaining_life", remainingLife);
                    value = bookValue.get(currentYear);
                    // Amounts go back out as two-decimal strings, the same string form the rows
                    // were parsed from.
                    strvalue = ServiceDeskUtil.getDouble2DecStr(value);
                    depObject.put("book_value", strvalue);
                    value = depValue.get(currentYear);
                    strvalue = ServiceDeskUtil.getDouble2DecStr(value);
                    depObject.put("depreciation_value", strvalue);
                    value = total_depreciation.get(currentYear);
                    strvalue = ServiceDeskUtil.getDouble2DecStr(value);
                    depObject.put("total_depreciation", strvalue);
                    Calendar cal = Calendar.getInstance();
                    // Annual rows compare only the year, so every row of the current year gets
                    // is_current_month true.
                    if( (currentYear.equals(cal.get(cal.YEAR))) ){
                        depObject.put("is_current_month", Boolean.TRUE);
                    }
                    else{
                        depObject.put("is_current_month", Boolean.FALSE);
                    }
                    annualArray.put(depObject);
                }
            }
            // The rolled-up array is returned directly; resultArray still holds the monthly rows.
            return annualArray;
        }
        return resultArray;
    }

    /**
     * For the annual filter the query's select and sort columns are swapped for a distinct count
     * of DEPRECIATIONVALUEID grouped by YEAR, so the total comes from the per-year groups. Every
     * other request uses the base count.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {

        APIRequest apiRequest = APIContext.getAPIRequest();
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        if (listInfo != null && listInfo.getFilterBy()!=null) {
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            if (filterBy.get("name").equals("annual_depreciation")) {
                List<Column> cols = sq.getSelectColumns();
                Iterator iterator = cols.iterator();
                while (iterator.hasNext()) {
                    Column column = (Column) iterator.next();
                    sq.removeSelectColumn(column);
                }
                List<SortColumn> sortColumns = sq.getSortColumns();
                if (sortColumns != null) {
                    for (SortColumn sortColumn : sortColumns) {
                        sq.removeSortColumn(sortColumn);
                    }
                }
                GroupByClause grpC = sq.getGroupByClause();
                Column column = Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID");
                Column col = Column.getColumn("ResourceDepreciationValue","YEAR");
                List grp = new ArrayList<Column>();
                grp.add(col);
                grpC = new GroupByClause(grp);
                column = column.distinct();
                column = column.count();
                sq.addSelectColumn(column);
                sq.addSelectColumn(col);
                sq.setGroupByClause(grpC);
                // The range is cleared so the count is taken over every group, not one page.
                sq.setRange(null);
                try {
                    CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sq);
                    return cvt.getTotalRecordsCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.getTotalCount(sq);

    }
}
