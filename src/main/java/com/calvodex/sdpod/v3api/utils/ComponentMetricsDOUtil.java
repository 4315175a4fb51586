/*
 * Counts, for each component definition matched by a criteria, the distinct resources linked to
 * it, and turns the result into JSON. The Long[] and Long entry points get a Criteria from
 * ComponentDO and build a grouped left-join query. getModel runs that query through the custom
 * view manager into a CVTableModel. getDependenciesCountObject(model) then finds the id, name and
 * count columns by alias and hands their positions to the row reader. The reader flattens a
 * single-row result but keys a multi-row result by component id, so the array overload re-wraps
 * the single-row case to give both the same shape.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentMetricsDOUtil extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(ComponentMetricsDOUtil.class.getName());
    /**
     * Shared instance, created lazily on the first getInstance call.
     */
    private static ComponentMetricsDOUtil util = null;
    public static ComponentMetricsDOUtil getInstance() {
        if (util == null) {
            try {
                util = new ComponentMetricsDOUtil();
            }catch (Exception e) {
            }
        }
        return util;
    }

    /**
     * Row count decides the result shape: one row {"product_name":"X","resource_count":3} is
     * wrapped under its component id as {"5":{...}}, while several rows come back already keyed by
     * id and are returned unchanged.
     */
    public JSONObject getDependenciesCountObject(Long[] productIds) throws Exception {
        CVTableModel model = getDependenciesCountModel(productIds);
        JSONObject countObject = getDependenciesCountObject(model);
        if (model != null && model.getRowCount() == 1) {
            CVTableModelRow row = ((CVTableModelImpl) model).getCVTableModelRow(0);
            Column[] columns = model.getColumns();
            if (row != null && columns != null) {
                for (int i = 0; i < columns.length; i += 1) {
                    Column baseColumn = getBaseColumn(columns[i]);
                    // The flattened single-row object carries no id, so the id is read from the
                    // COMPONENTID column of that row to build the outer key.
                    if (baseColumn != null && "COMPONENTID".equals(baseColumn.getColumnAlias())) {
                        Long productId = (Long) row.getRowContents().get(i);
                        countObject = new JSONObject().put(String.valueOf(productId), countObject);
                        break;
                    }
                }
            }
        }
        return countObject;
    }

    /**
     * Unlike the array overload, a single matched row is returned flat, without the component id
     * as key.
     */
    public JSONObject getDependenciesCountObject(Long productId) throws Exception {

        CVTableModel model = getDependenciesCountModel(productId);
        return getDependenciesCountObject(model);

    }

    /**
     * A null array gives a null model, which the model reader turns into {"resource_count":0}.
     */
    public CVTableModel getDependenciesCountModel(Long[] productIds) throws Exception{
        if(productIds != null) {
            Criteria criteria = ComponentDO.getInstance().getCriteria(productIds);


            SelectQuery selectQuery = getDependenciesCountQuery(criteria);

            return getModel(selectQuery);
        }
        return null;
    }

    public CVTableModel getDependenciesCountModel(Long productId) throws Exception{
        if(productId != null) {
            Criteria criteria = ComponentDO.getInstance().getCriteria(productId);
            SelectQuery selectQuery = getDependenciesCountQuery(criteria);
            return getModel(selectQuery);
            }
        return null;
    }

    /**
     * The left join keeps component definitions that have no Resources rows, and a distinct count
     * over the null RESOURCEID values gives them 0. A null criteria returns null, which getModel
     * does not guard against.
     */
    public SelectQuery getDependenciesCountQuery(Criteria criteria){
        if(criteria != null)
        {
            Join resourceProductJoin = new Join("ComponentDefinition", "Resources", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.LEFT_JOIN);
            List columns = new ArrayList(3);
            columns.add(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            columns.add(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
            GroupByClause gbc = new GroupByClause(columns);
            // The "resource_count" alias is the name the model reader matches to find the count
            // column.
            columns.add(Column.getColumn("Resources", "RESOURCEID", "resource_count").distinct().count());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            selectQuery.addSelectColumns(columns);
            selectQuery.addJoin(resourceProductJoin);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(gbc);

            return selectQuery;
        }
        return null;

    }

    /**
     * Runs the query through the custom view manager rather than direct data access and casts the
     * view's model to CVTableModel.
     */
    public CVTableModel getModel(SelectQuery selectQuery) throws Exception{
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(selectQuery));
        return (CVTableModel)viewData.getModel();
    }

    /**
     * Maps each needed alias to its column position by resolving every column to its base column
     * first. Any alias that is not found leaves its index at -1, and a null model skips the scan
     * and goes straight to the reader's null branch.
     */
    public JSONObject getDependenciesCountObject(CVTableModel model) throws Exception{

        int productIdIndex = -1;
        int productNameIndex = -1;
        int resourceCountIndex = -1;
        if (model != null) {

            Column[] columns = model.getColumns();
            if (columns != null) {
                int length = columns.length;
                if (length > 0) {

                    for (int i = 0; i < length; i += 1) {
                        Column column = columns[i];
                        Column baseColumn = getBaseColumn(column);
                        if (baseColumn != null) {
                            String columnAlias = baseColumn.getColumnAlias();
                            if (columnAlias != null) {
                                switch (columnAlias) {

                                    case "COMPONENTID":
                                        productIdIndex = i;
                                        break;

                                    case "COMPONENTNAME":
                                        productNameIndex = i;
                                        break;

                                    case "resource_count":
                                        resourceCountIndex = i;
                                        break;

                                    default:
                                        //do nothing
                                }
                            }
                        }
                    }
                }
            }
        }
        return getDependenciesCountObject(productIdIndex, productNameIndex, resourceCountIndex, model);
    }

    /**
     * A null model yields {"resource_count":0}, and zero rows yields an empty object. One row
     * gives a flat object with product_name and resource_count. Several rows give one such object
     * per row, stored under the component id as a string.
     */
    public JSONObject getDependenciesCountObject(int productIdIndex, int productNameIndex, int resourceCountIndex, CVTableModel model) throws Exception{

        JSONObject countObject = new JSONObject();
        if (model != null) {
            long size = model.getRowCount();
            CVTableModelImpl modelImp = (CVTableModelImpl) model;

            if(size == 1){
                CVTableModelRow row = modelImp.getCVTableModelRow(0);
                if(row != null){
                    List valueList = row.getRowContents();
                    String product_name = (String)valueList.get(productNameIndex);
                    Integer resource_count = (Integer) valueList.get(resourceCountIndex);
                    countObject.put("product_name",product_name);
                    countObject.put("resource_count",resource_count);

                }
            }
            else{
                for (int i = 0; i < size; i += 1) {
                    CVTableModelRow row = modelImp.getCVTableModelRow(i);
                    if (row != null) {

                        List valueList = row.getRowContents();
                        Long productId = (Long) valueList.get(productIdIndex);
                        String product_name = (String)valueList.get(productNameIndex);
                        Integer resource_count = (Integer) valueList.get(resourceCountIndex);
                        String productIdStr = String.valueOf(productId);
                        JSONObject obj = new JSONObject();
                        obj.put("product_name",product_name);
                        obj.put("resource_count",resource_count);
                        countObject.put(productIdStr,obj);
                    }
                }
            }
        }
        else{
            countObject.put("resource_count",0);
        }
        return countObject;
    }


}
