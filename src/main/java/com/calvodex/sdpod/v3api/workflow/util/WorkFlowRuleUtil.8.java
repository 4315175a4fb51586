package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that reshape workflow rule criteria and list the timer stages tied to a rule. Several
 * public methods are hooks whose base versions return fixed results.
 */
public class WorkFlowRuleUtil implements WorkFlowConstants {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
    protected String module = "";

    /**
     * If both "values" and "value" are present, only "values" is rewritten. The field is resolved
     * from the name with its placeholder wrapper stripped, but the raw fieldString is still passed
     * to each value transform.
     */
    protected void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
        Field field = getField(removeParenthesis(fieldString), module, ruleModule);
        if (criteria.has("values")) {
            JSONArray values = criteria.getJSONArray("values");
            JSONArray newValues = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                Object value = values.get(i);
                Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
                newValues.put(newVal);
            }
            criteria.put("values", newValues);
        } else if (criteria.has("value")) {
            Object value = criteria.get("value");
            Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
            criteria.put("value", newVal);
        }
    }

    /**
     * Walks the criteria tree depth first, handling the node before its children. A null or
     * JSON-null node is skipped, so sparse children arrays are tolerated.
     */
    public void transformRuleCriteria(JSONObject criteria, Entity fieldEntity, Entity ruleModuleEntity) throws Exception {
        if (criteria != null && !JSONObject.NULL.equals(criteria)) {
            transformCriteria(criteria, fieldEntity, fieldEntity);
            if (criteria.has("children")) {
                JSONArray nestedCriteria = criteria.getJSONArray("children");
                for (int j = 0; j < nestedCriteria.length(); j++) {
                    JSONObject criterion = nestedCriteria.getJSONObject(j);
                    transformRuleCriteria(criterion, fieldEntity, ruleModuleEntity);
                }
            }
        }
    }

    /**
     * Strips a leading "$(" or "${" and drops the last character, whatever it is. For example,
     * "$(request.status)" becomes "request.status". Other strings come back unchanged, and a null
     * input throws.
     */
    public static String removeParenthesis(String vname) {
        if (vname.startsWith("$(")) {
            vname = vname.substring(vname.indexOf("$(") + 2, vname.length() - 1);
        } else if (vname.startsWith("${")) {
            vname = vname.substring(vname.indexOf("${") + 2, vname.length() - 1);
        }
        return vname;
    }

    public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return null;
    }

    /**
     * True when entity is parent itself or any ancestor reached through the parent-name chain.
     * Either argument being null gives false, and the walk stops when no parent name remains.
     */
    public static boolean isChildEntity(Entity entity, Entity parent) {
        if (entity != null && parent != null && parent.getName().equals(entity.getName())) {
            return true;
        }
        if ((entity != null) && (entity.getParentEntityName() != null) && (parent != null)) {
            return WorkFlowRuleUtil.isChildEntity(Entity.getByName(entity.getParentEntityName()), parent);
        }
        return false;
    }

    /**
     * Rule entities and any entity under "timer" carry meta details.
     */
    public static boolean isValidEntityForMetaDetails(Entity entity) {
        return isRuleEntity(entity) || isChildEntity(entity, Entity.getByName("timer"));
    }

    /**
     * Grows a dotted key one token at a time, so meta keys may contain dots. For "a.b.c" it tries
     * "a", then "a.b", then "a.b.c". fieldName stays the full path through the recursion; only
     * currentName shrinks. Returns null when nothing matches.
     */
    public static Pair<Field, JSONObject> validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        String[] tokens = currentName.split("\\.");
        StringBuilder token = new StringBuilder();

        for (int i = 0; i < tokens.length; i++) {
            token.append(tokens[i]);
            if (fieldMeta.has(token.toString())) {
                JSONObject metaObject = fieldMeta.getJSONObject(token.toString());
                if (i == tokens.length - 1) {
                    Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                    return field != null ? Pair.of(field, metaObject) : null;
                } else {
                    JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
                    if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
                        StringBuilder newToken = new StringBuilder();
                        for (int j = i + 1; j < tokens.length; j++) {
                            newToken.append(j == tokens.length - 1 ? tokens[j] : tokens[j] + '.');
                        }

                        // A matched key with sub-fields restarts the walk on the remaining tokens
                        // against those sub-fields.
                        return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity, subMeta.getJSONObject("fields"));
                    } else if (i == tokens.length - 2) {
                        // identifier fields match on their parent's meta; others go on to the next token
                        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                        if (field != null) {
                            if (field.isIdentifier()) {
                                return Pair.of(field, metaObject);
                            }
                            // A non-identifier field keeps growing the key, so the last token can
                            // still match as "x.y".
                            token.append('.');
                            continue;
                        }
                        return null;
                    }
                }
            }
            token.append('.');
        }

        return null;
    }

    /**
     * The base version treats every ticket as running.
     */
    public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
        return true;
    }

    public JSONObject getRelatedWorkflowCountForPrePostRules(Long ruleID, String module, String type) throws Exception {
        JSONObject related_workflow_count = new JSONObject();
        Long count = 0L;
        SelectQuery query = getTimerToRuleMapQuery(ruleID, module, type);
        try {
            // Any query failure is logged and surfaced only as SDPAPIException(4004); the original
            // exception does not reach the caller.
            count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        related_workflow_count.put("timer_action", count);
        return related_workflow_count;
    }

    protected SelectQuery getTimerToRuleMapQuery(Long ruleID, String module, String type) throws Exception {
        // Any type other than "pre_rules" is counted against the after-rule map.
        String ruleMapTable = type.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
        SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
        Join actionMap = new Join(ruleMapTable, "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
        query.addJoin(actionMap);

        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), type, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, 0));
        query.setCriteria(criteria);
        // Counts distinct MAPIDs, so rows repeated by the join are not counted twice.
        query.addSelectColumn(Column.getColumn(ruleMapTable, "MAPID").distinct().count());
        return query;
    }

    /**
     * Lists the timer stages mapped to the rule, each with its timer nested under "timer". Ids are
     * returned as strings.
     */
    public static ListResponse getAssociatedWorkflows(Long ruleID, String module, String ruleType, ListInfo listInfo) throws Exception {
        int listLength = 0;
        boolean hasMoreRows = false;
        // Fetches one row beyond the page so a full result shows that more rows exist. With
        // rowCount 10, 11 rows are asked for; if 11 come back, hasMoreRows is set and 10 are
        // returned.
        Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
        String ruleMapTable = ruleType.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
        Join stageJoin = new Join("TimerAction", "TimerStages", new String[]{"TIMERID"}, new String[]{"TIMERID"}, 2);
        query.addJoin(stageJoin);
        Join ruleMapTableJoin = new Join("TimerStages", ruleMapTable, new String[]{"ID"}, new String[]{"STAGEID"}, 2);
        query.addJoin(ruleMapTableJoin);
        Join ruleTableJoin = new Join(ruleMapTable, "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
        query.addJoin(ruleTableJoin);
        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), ruleType, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, 0));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("TimerAction", "*"));
        query.addSelectColumn(Column.getColumn("TimerStages", "*"));
        ArrayList sortColumnList = new ArrayList();
        SortColumn timerSortColumn = new SortColumn(Column.getColumn("TimerAction", "TIMERID"), true);
        SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("TimerStages", "STAGE_NO"), true);
        sortColumnList.add(timerSortColumn);
        sortColumnList.add(timerStageSortColumn);
        query.addSortColumns(sortColumnList);
        query.setRange(range);
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject workflowDO = DataAccessUtil.getInstance().get(query);
        JSONArray workflow_array = new JSONArray();
        if (workflowDO.containsTable("TimerStages")) {
            Iterator iter = workflowDO.getRows("TimerStages");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject stageJSON = new JSONObject();
                stageJSON.put("id", row.get("ID").toString());
                stageJSON.put("name", (String) row.get("NAME"));
                stageJSON.put("stage_number", (Long) row.get("STAGE_NO"));
                Criteria timerCrit = new Criteria(Column.getColumn("TimerStages", "TIMERID"), (Long) row.get("TIMERID"), 0);
                Row timerRow = workflowDO.getRow("TimerAction", timerCrit);
                JSONObject timerJSON = new JSONObject();
                timerJSON.put("id", timerRow.get("TIMERID").toString());
                timerJSON.put("name", (String) timerRow.get("NAME"));
                timerJSON.put("description", (String) timerRow.get("DESCRIPTION"));
                stageJSON.put("timer", timerJSON);
                workflow_array.put(stageJSON);
            }
        }
        // limit is rowCount + 1, as set in the Range above.
        int limit = range.getNumberOfObjects();
        listLength = workflow_array.length();
        if (listLength == limit) {
            hasMoreRows = true;
            workflow_array.remove(listLength - 1);
            listLength--;
        }
        EntityMessages messages = new EntityMessages();
        return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
    }

    /**
     * Every entry is resolved against the entity named by the module field. The result is a new
     * array, and the input entries are not replaced.
     */
    public JSONArray modifyRuleCriteria(JSONArray ruleCriteria) {
        JSONArray critToRet = new JSONArray();
        int ruleLen = ruleCriteria.length();
        for (int i = 0; i < ruleLen; i++) {
            JSONObject fieldCrit = ruleCriteria.getJSONObject(i);
            critToRet.put(modifyFieldCriteria(fieldCrit, Entity.getByName(module)));
        }
        return critToRet;
    }

    /**
     * Rewrites date conditions into millisecond bounds of whole days. A value at 10:30 with "on"
     * becomes BETWEEN 00:00:00.000 and 23:59:59.999 of that day. On any exception, including a
     * missing "field", "condition" or "logical_operator" or a non-numeric date, the input object
     * itself is returned with its children untouched.
     */
    public JSONObject modifyFieldCriteria(JSONObject fieldCrit, Entity entity) {
        JSONObject toRet = null;
        try {
            String fieldname = removeParenthesis(fieldCrit.getString("field"));
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldname);
            String condition = fieldCrit.getString("condition");
            if (field != null && FieldType.isDate(field.getFieldType())) {
                Long startTime;
                Long dateInMillis = null, dateInMillis2 = null;
                if (fieldCrit.opt("values") != null && (fieldCrit.opt("values") instanceof JSONArray)) {
                    JSONArray values = fieldCrit.optJSONArray("values");
                    if (values.opt(0) instanceof JSONObject) {
                        JSONObject dateValueObject = values.optJSONObject(0);
                        if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("id") && dateValueObject.opt("id") != null &&
                                dateValueObject.optString("id").startsWith("$(") && dateValueObject.optString("id").endsWith(")")) {
                            // A first value whose id looks like "$(...)" is written back into the
                            // caller's array as that id string. Parsing it below then fails, so
                            // the catch returns the criterion unchanged.
                            values.put(0, dateValueObject.opt("id"));
                        }
                    }
                    // optString gives "" for a missing index, so absent entries leave the date
                    // null.
                    if (!values.optString(0).equals("")) {
                        dateInMillis = Long.valueOf(values.optString(0));
                    }
                    if (!values.optString(1).equals("")) {
                        dateInMillis2 = Long.valueOf(values.optString(1));
                    }
                } else if ((fieldCrit.opt("value") != null) && !fieldCrit.optString("value").equals("")) {
                    dateInMillis = Long.valueOf(fieldCrit.optString("value"));
                }
                if (dateInMillis != null && Arrays.asList("on", "not on", "after", "before", "on or after", "on or before").contains(condition)) {
                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    startTime = getDayStartTime(dateInMillis, userId);
                    Long endTime = getDayEndTime(dateInMillis, userId);
                    JSONObject modifiedCrit = new JSONObject();
                    modifiedCrit.put("field", fieldCrit.getString("field"));
                    modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
                    modifiedCrit.put("condition", condition);
                    if (Arrays.asList("on", "not on").contains(condition)) {
                        modifiedCrit.put("condition", "on".equals(condition) ? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());
                        modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
                    } else if (Arrays.asList("after", "on or before").contains(condition)) {
                        modifiedCrit.put("value", endTime);
                    } else if (Arrays.asList("before", "on or after").contains(condition)) {
                        modifiedCrit.put("value", startTime);
                    }
                    toRet = modifiedCrit;
                } else if (dateInMillis != null && dateInMillis2 != null && Arrays.asList(Operation.Conditions.BETWEEN.getKey(), Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {

                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    JSONObject modifiedCrit = new JSONObject();
                    modifiedCrit.put("field", fieldCrit.getString("field"));
                    modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
                    modifiedCrit.put("condition", condition);
                    startTime = getDayStartTime(dateInMillis, userId);
                    Long endTime = getDayEndTime(dateInMillis2, userId);
                    modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));

                    toRet = modifiedCrit;

                } else {
                    // A copy made through a toString round trip, so setting "children" below does
                    // not alter the input.
                    toRet = new JSONObject(fieldCrit.toString());
                }
            } else {
                toRet = new JSONObject(fieldCrit.toString());
            }
            // Children are rewritten with the same entity and replace the copied children.
            if (fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null) {
                JSONArray childCrit = fieldCrit.getJSONArray("children");
                JSONArray childrenToRet = new JSONArray();
                int childCritLen = childCrit.length();
                for (int i = 0; i < childCritLen; i++) {
                    childrenToRet.put(modifyFieldCriteria(childCrit.getJSONObject(i), entity));
                }
                toRet.put("children", childrenToRet);
            }
            return toRet;
        } catch (Exception e) {
            return fieldCrit;
        }
    }

    /**
     * Returns the epoch time of the start of the day holding the given time,
     * in the server's default time zone. The user id is not used.
     */
    private static Long getDayStartTime(Long dateInMillis, Long userId) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(dateInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the epoch time of the last millisecond of the day holding the given
     * time, in the server's default time zone. The user id is not used.
     */
    private static Long getDayEndTime(Long dateInMillis, Long userId) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(dateInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    private static JSONObject getExtendedModuleFromAPIRequest(APIRequest apiRequest) {
        JSONObject extendedModule = null;
        // Rule and timer entities with a known id read the extended module from their stored row.
        // Other requests take it from the input.
        if ((isRuleEntity(apiRequest.entity) || isChildEntity(apiRequest.entity, Entity.getByName("timer"))) && (
                (apiRequest.inputData.getCurrentEntityID() != null) || (apiRequest.entityId != null))) {
            try {
                apiRequest.entity.getHandlerInstance();
                // The current entity id wins over the request's entity id.
                Long entityId = apiRequest.inputData.getCurrentEntityID() != null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
                Long extModId = getExtModuleForEntityId(apiRequest.entity, entityId);
                if (extModId != null) {
                    // Stored ids are returned as {"id": "<number as string>"}.
                    extendedModule = new JSONObject().put("id", String.valueOf(extModId));
                }
            } catch (Exception e) {
                // A lookup failure is printed and leaves the result null.
                e.printStackTrace();
            }
        } else if (apiRequest.inputData != null && (
                (EntityOperation.ADD == apiRequest.operation && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject().has("extended_module"))
                        || (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("extended_module")))) {
            // For ADD the value comes from the current bean object; for other operations it comes
            // from the input JSON.
            Object extendedMod = EntityOperation.ADD == apiRequest.operation ? apiRequest.inputData.getCurrentBeanObject().get("extended_module") : apiRequest.inputData.getInputJSON().get("extended_module");
            if (extendedMod != null && !JSONObject.NULL.equals(extendedMod)) {
                if (extendedMod instanceof JSONObject) {
                    extendedModule = (JSONObject) extendedMod;
                } else if (extendedMod instanceof String) {
                    // A plain string is taken as a module name and wrapped as {"name": ...}; other
                    // value types give null.
                    extendedModule = new JSONObject().put("name", String.valueOf(extendedMod));
                }
            }
        }
        return extendedModule;
    }

    /**
     * Reads the row keyed by the entity's identifier column and returns its EXTENDED_MODULEID.
     * Returns null when no row exists.
     */
    private static Long getExtModuleForEntityId(Entity entity, Long entityID) throws Exception {
        String tableName = entity.getIdentifierField().getTableName();
        String identifierColumn = entity.getIdentifierField().getColumnName();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria idCrit = new Criteria(Column.getColumn(tableName, identifierColumn), entityID, 0);
        selectQuery.setCriteria(idCrit);
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        if (dob != null && dob.containsTable(tableName)) {
            Long extModId = dob.getFirstRow(tableName).getLong("EXTENDED_MODULEID");
            return extModId;
        }
        return null;
    }

    /**
     * The base version authorises no action.
     */
    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        return false;
    }

    public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
        return null;
    }


}
