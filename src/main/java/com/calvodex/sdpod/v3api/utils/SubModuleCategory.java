/*
 * Enumerates categories of sub-modules, each of which supplies its own getSubModules query. The
 * ASSET constant lists entity definitions whose PARENT_ID is the asset_asset entity, sorted by
 * DISPLAY_NAME, capped at 100 rows, and optionally excluding given entity IDs. Each row becomes a
 * SubModuleData with the entity's ID and its API and display names. The CategoryType argument is
 * passed to getSelectQuery but does not change the query.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum SubModuleCategory {

    ASSET {

        @Override
        public List<SubModuleData> getSubModules(CategoryType categoryType, List<Long> excludeList) throws Exception {

            List<SubModuleData> list = new ArrayList<>();
            // The exclusion is ANDed onto the PARENT_ID criterion that getSelectQuery sets, so the
            // base query has to be built first.
            SelectQuery query = setExcludeCriteria(excludeList,getSelectQuery(categoryType));

            Column column = new Column("EntityDefinition", "DISPLAY_NAME");
            SortColumn sortColumn = new SortColumn(column, true);
            query.addSortColumn(sortColumn);
            // Caps the result at 100 rows, taken after sorting.
            query.setRange(new Range(0, 100));
            DataObject dObj = DataAccessUtil.getInstance().get(query);
            if (dObj != null && dObj.containsTable("EntityDefinition")) {
                Iterator itr = dObj.getRows("EntityDefinition");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    list.add(convertObjToSubModuleData(row));
                }
            }
            return list;
        }

        private SubModuleData convertObjToSubModuleData(Row row) throws Exception {
            // toString on each name column throws if that column is null; the last three
            // SubModuleData arguments are null.
            return new SubModuleData(row.getLong("ENTITY_ID"), row.get("API_NAME").toString(), row.get("DISPLAY_NAME").toString(), row.get("DISPLAY_PLURAL_NAME").toString(), row.get("API_PLURAL_NAME").toString(), null, null, null);
        }

        private SelectQuery setExcludeCriteria(List<Long> excludeList, SelectQuery query) {
            // A null list skips exclusion entirely, while an empty list still adds a NOT_IN
            // criterion with no values.
            if(excludeList != null) {
                Criteria idCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), excludeList.toArray(), QueryConstants.NOT_IN);
                query.setCriteria(idCriteria.and(query.getCriteria()));
            }
            return query;
        }

        private SelectQuery getSelectQuery(CategoryType categoryType) throws Exception {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_PLURAL_NAME"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"));
            sql.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), CustomModuleUtil.getEntityID("asset_asset"), QueryConstants.EQUAL));
            return sql;
        }
    };

    public abstract List<SubModuleData> getSubModules(CategoryType categoryType, List<Long> excludeList) throws Exception;

    /**
     * Passed to getSubModules; ASSET does not use it in its query.
     */
    public enum CategoryType {
        CUSTOM_MENU,
        TRIGGER,
        CISYNC,

    }

}
