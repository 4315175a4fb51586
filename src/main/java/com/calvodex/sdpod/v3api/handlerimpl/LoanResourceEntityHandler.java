/*
 * Handles loan-resource API calls, adding two custom UPDATE actions, "extend" and "return", which
 * pass the asset list from the input JSON to AssetLoanUtil and report each result as entity
 * messages. All other operations go to the parent handler, and any exception that is not an
 * SDPAPIException is turned into error code 4004. Other hooks shape list queries to the user's
 * sites when access is restricted, point navigation at the parent loan, adjust the history diff
 * and description, and rewrite criteria on reference fields. getDiff reads the current
 * LoanResourceBean from the active request through APIContext, so it assumes it runs inside an API
 * request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanResourceEntityHandler extends CachedEntityHandler {
    public LoanResourceEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName= apiRequest.convenienceOperationName;
        EntityOperation operation= apiRequest.operation;
        try {
            if (operation == EntityOperation.UPDATE) {
                // extend: with no input JSON, the response is returned with no messages at all.
                if ("extend".equals(operationName)) {
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    List<EntityMessages> resultMessages = new ArrayList<>();
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                    if(inputJSON!=null) {
                        String comments = inputJSON.optString("comments");
                        JSONArray assetArray = inputJSON.optJSONArray("asset");
                        try {
                            // updateDateTime converts the extend_to date in place before its
                            // numeric value is read on the next line.
                            AssetLoanUtil.getInstance().updateDateTime(inputJSON, new JSONArray().put("extend_to"));
                            Long extendTo = inputJSON.optJSONObject("extend_to").optLong("value");
                            resultMessages.addAll(AssetLoanUtil.getInstance().extendAssetsLoan(assetArray, extendTo, comments));
                        } catch (Exception e) {
                            EntityMessages em = new EntityMessages();
                            em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.extend.failure");
                            resultMessages.add(em);
                        } finally {
                            // The finally block attaches whatever messages exist, so the response
                            // carries either the results or the failure message.
                            er.addMessages(resultMessages);
                        }
                    }
                    return new APIResult(er);
                } else if ("return".equals(operationName)) {
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    List<EntityMessages> resultMessages = new ArrayList<>();
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                    Long returned_by = null;
                    // returned_on defaults to the current time and is overwritten only when the
                    // input supplies a returned_on object.
                    Long returned_on = System.currentTimeMillis();
                    if(inputJSON.optJSONObject("returned_by")!=null) {
                        returned_by = inputJSON.optJSONObject("returned_by").optLong("id");
                    }
                    if(inputJSON.optJSONObject("returned_on") !=null) {
                        JSONArray dateColumns = new JSONArray().put("returned_on");
                        AssetLoanUtil.getInstance().updateDateTime(inputJSON, dateColumns);
                        returned_on = inputJSON.optJSONObject("returned_on").optLong("value");
                    }
                    String comments = inputJSON.optString("comments");
                    try {
                        JSONArray assetArray = inputJSON.optJSONArray("asset");
                        // The result list from returnLoanedAssets replaces the empty list, so on
                        // success only its messages are reported.
                        resultMessages = AssetLoanUtil.getInstance().returnLoanedAssets(assetArray, null, returned_on, returned_by, comments, true);
                    } catch (Exception e) {
                        EntityMessages em = new EntityMessages();
                        em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.return.failure");
                        resultMessages.add(em);
                    } finally {
                        er.addMessages(resultMessages);
                    }
                    return new APIResult(er);
                }
            }
            return super.handleOperation(apiRequest);
        }
        catch (Exception ex){
            // SDPAPIExceptions pass through unchanged so that their own error codes reach the
            // caller; anything else becomes code 4004.
            if(!(ex instanceof SDPAPIException)) {
                throw new SDPAPIException(4004);
            }
            else {
                throw ex;
            }
        }
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Boolean isRestrictedAccess = false;
        try {
            // If the restricted-access check throws, the flag stays false and no site filter is
            // applied.
            isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (isRestrictedAccess) {
            String[] resIds = {"RESOURCEID"};
            // Joins Resources on RESOURCEID so that addSiteCriteria can filter loans by the sites
            // of the current user.
            query.addJoin(new Join("LoanResources", "Resources", resIds, resIds, Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
        }
    }

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        // Only for a top-level request, with no navigation info yet and a known loan-resource ID,
        // does this build navigation to each parent entity that uses this one.
        if(!APIContext.getAPIRequest().isSubRequest() && info == null && entityId != null) {
            List<Entity> parent = entity.getEntitiesThatUseMe();
            for(int i=0;i<parent.size();i++) {
                Entity ent = parent.get(i);
                Long loanId = null;
                SelectQuery sQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
                sQuery.addSelectColumn(Column.getColumn("LoanResources", "*"));
                sQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), Boolean.valueOf(false), QueryConstants.EQUAL));
                sQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "LOANRESOURCEID"), entityId, QueryConstants.EQUAL));
                DataObject daOb = DataAccessUtil.getInstance().get(sQuery);
                if (!daOb.isEmpty()) {
                    Row resRow = daOb.getRow("LoanResources");
                    if(resRow != null) {
                        // The loan ID taken from the matching LoanResources row becomes the parent
                        // record to navigate to; when no row matches, info is left unchanged for
                        // that parent.
                        loanId = (Long)resRow.get("LOANID");
                    }
                }
                Field id = ent.getIdentifierField();
                if(loanId != null) {
                    // The existing info is passed as the previous link, so each parent with a loan
                    // ID stacks onto the chain built so far.
                    info = new NavigationInfo(ent, loanId, id, info);
                }
            }
        }
        return info;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
        if(!APIContext.getAPIRequest().isSubRequest() && !historyDiffValues.isEmpty()) {
            // A COMMENTS change that is the only diff is kept; alongside other diffs it is
            // dropped, so the diff list ["COMMENTS", "DUE_DATE"] becomes ["DUE_DATE"].
            if(historyDiffValues.size() !=1 || !historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS")) {
                List<FieldDiff> historyDiffValuesChild = new ArrayList<>();
                for (FieldDiff fieldDiff : historyDiffValues) {
                    String fieldOrColName = fieldDiff.getFieldOrColName();
                    if (!fieldOrColName.equals("COMMENTS")) {
                        historyDiffValuesChild.add(fieldDiff);
                    }
                }
                historyDiffValues = historyDiffValuesChild;
            }

            InputData inputJSON = APIContext.getAPIRequest().inputData;
            LoanResourceBean loanBean = (LoanResourceBean)inputJSON.getCurrentBeanObject();
            // Returned-by and asset entries are added as diffs with a null old value, taken from
            // the bean of the current request.
            JSONObject userJSON = loanBean.getReturnedBy();

            if(userJSON != null) {
                String newVal = userJSON.optString("id");
                historyDiffValues.add(new FieldDiff("returned_by", null, newVal));
            }

            Long resourceId = loanBean.getAsset().optLong("id");
            if (resourceId != null) {
                String assetName = loanBean.getAssetName();
                if (assetName == null) {
                    // If the bean has no asset name, it is looked up by the resource ID so that
                    // the history shows a name instead of an ID.
                    assetName = AssetUtil.getInstance().getAssetName(resourceId);
                }
                historyDiffValues.add(new FieldDiff("asset", null, assetName));
            }
        }
        return historyDiffValues;
    }

    /**
     * The history description is the comments text from the bean, or an empty string when that
     * field is absent.
     */
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        String comments = entityJson.optString("comments");
        return comments;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // For a field that references another entity whose identifier is "id", a criterion already
        // built on that identifier column is rebuilt on this field's own table and column, keeping
        // its value and comparator.
        if(field.getRefEntity() != null) {
            Field idField = EntityFields.getIdentifierField(field.getRefEntity());
            if(idField.getName().equals("id")) {
                if (val != null && val instanceof Criteria && ((Criteria) val).getColumn().getColumnName().equals(idField.getColumnName())) {
                    return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), ((Criteria) val).getValue(), ((Criteria) val).getComparator());
                }
            }
        }
        return super.getCriteriaForField(field, val, comparator);
    }
}
