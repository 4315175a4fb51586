/*
 * Dispatches implementation-plan convenience operations by name; while sample data is present,
 * only four of them run and every other name gets failure code 4020. The slide-listing path
 * fetches the plan's slides through the list API. It drops slides whose module is unsupported,
 * deleting them, their module's answers and the module from the plan's MODULES list. It translates
 * the remaining slides, picks the URL variant for the portal setup, and marks the plan complete
 * when no returned slide is unconfigured. Other branches delete slides, record the last slide,
 * mark a slide configured, build questionnaires or plans, report sample-entry status or clear the
 * first-login flag. Plan-specific branches other than slide listing need a non-null entity id, and
 * anything unmatched goes to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;
import com.calvodex.servicedesk.utils.ImplAssistUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only handleOperation is overridden, so ordinary entity operations behave as in
 * DefaultEntityHandler.
 */
public class ImplPlanHandler extends DefaultEntityHandler {

    public ImplPlanHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        ImplAssistUtil implUtil = ImplAssistUtil.getInstance();
        Long planID = apiRequest.entityId;
        Boolean isSampleDataAdded = implUtil.checkIfSampleDataAdded();
        ArrayList allowed = new ArrayList<String>(Arrays.asList("get_sample_entries_data","get_slides","change_plan_status","reset_login_status"));
        // For example, build_plan after sample data was added returns the 4020 failure without
        // reading or writing any plan table.
        if (isSampleDataAdded && !allowed.contains(convenienceOperationName)) {
                APIResult api = new APIResult(apiRequest.er);
                EntityMessages messages = new EntityMessages();
                messages.addFailure(new SDPAPIException("sdp.sampleentries.disable",4020));
                api.er.addMessages(messages);
                return api;
        }
        if ("get_slides".equals(convenienceOperationName)) {
            // Asks for up to 100 slides, sorted by order_id ascending.
            JSONObject listInfo = new JSONObject().put("row_count", 100).put("sort_field", "order_id").put("sort_order", "asc");
            String plan_status = implUtil.getPlanStatus(planID);
            EntityOrRelationshipResponse response = null;
            // Slides are only returned while the plan status is ongoing; any other status yields
            // an empty list and skips the completion check.
            if ("ongoing".equals(plan_status)) {
                APIResult apiResult = null;
                ArrayList updated_entries = new ArrayList();
                JSONArray response_slides = null;
                JSONArray tour_slides = new JSONArray();
                JSONObject result = null;
                try {
                    apiResult = SDPAPIUtil.invokeListAPICall("impl_slide", listInfo, "impl_plans/" + planID + "/slides", null, false, false).result;
                    result = apiResult.getResultJSON(EntityOperation.GET);
                    response_slides = result.getJSONArray("slides");
                    Boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
                    // The loop reads slides from slide_clone, a copy parsed from the fetched
                    // array, while removals are applied to response_slides.
                    JSONArray slide_clone = new JSONArray(response_slides.toString());
                    int res_len = response_slides.length();
                    ArrayList slides_to_remove = new ArrayList();
                    ArrayList unsupported_modules = new ArrayList();

                    for (int i = 0; i < res_len; i++) {
                        JSONObject slide = slide_clone.getJSONObject(i);
                        // Each slide's slide field holds a JSON string; it is parsed here,
                        // enriched below and written back as a string.
                        JSONObject slidestr = new JSONObject(slide.getString("slide"));
                        String slide_module = slide.getString("module");
                        ArrayList<String> service_catalog_slides = new ArrayList<String>() {
                            {
                                add("requestservs");
                                add("requestservtmplt");
                            };
                        };
                        // Slides coded requestservs or requestservtmplt are checked against the
                        // ServiceCatalog module instead of their own module value.
                        if (service_catalog_slides.contains(slide.getString("slide_code"))) {
                            slide_module = "ServiceCatalog";
                        }

                        // Unsupported slides are left out of the response; their ids, and their
                        // modules once each, are collected for the deletes below.
                        if (!ImplAssistUtil.getInstance().checkIfModuleSupported(slide_module)) {
                            response_slides.remove(i);
                            slides_to_remove.add(slide.get("id"));
                            if (!unsupported_modules.contains(slide_module)) {
                                unsupported_modules.add(slide_module);
                            }
                        } else {
                            // Both the Non-ESM URL and ESM URL keys must exist in the slide JSON,
                            // because getString throws when a key is missing.
                            if (!isMDHSetup) {
                                slidestr.put("URL", slidestr.getString("Non-ESM URL"));
                            } else {
                                slidestr.put("URL", slidestr.getString("ESM URL"));
                            }
                            // name, html and title are passed through translateString before being
                            // returned.
                            slidestr.put("name", implUtil.translateString(slidestr.getString("name")));
                            slidestr.put("html", implUtil.translateString(slidestr.getString("html")));
                            slidestr.put("title", implUtil.translateString(slidestr.getString("title")));
                            slide.put("slide", slidestr.toString());
                            String slide_code = slide.optString("slide_code");
                            // A slide stored as unconfigured whose setting is already configured
                            // is returned as configured and queued for a single bulk update.
                            if (!slide.getBoolean("is_configured") && implUtil.checkIfSettingConfigured(slide_code)) {
                                slide.put("is_configured", true);
                                updated_entries.add(slide_code);
                            }
                            tour_slides.put(slide);

                        }
                    }
                    if (updated_entries.size() > 0) { //Update is_configured as true for already configured settings
                        // One UPDATE sets IS_CONFIGURED for every queued slide code of this plan
                        // through an IN criteria.
                        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ImplementationPlan_slides");
                        Criteria crit = new Criteria(Column.getColumn("ImplementationPlan_slides", "PLANID"), planID, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn("ImplementationPlan_slides", "SLIDE_CODE"), updated_entries.toArray(), QueryConstants.IN));
                        updtQueryImpl.setCriteria(crit);
                        updtQueryImpl.setUpdateColumn("IS_CONFIGURED", true);
                        ResourcesUtil.getInstance().update(updtQueryImpl);
                    }
                    if (slides_to_remove.size() > 0) {		 // Delete slides whose modules are unsupported
                        DeleteQuery dq = new DeleteQueryImpl("ImplementationPlan_slides");
                        Criteria slideCriteria = new Criteria(Column.getColumn("ImplementationPlan_slides", "PLANID"), planID, QueryConstants.EQUAL, false);
                        slideCriteria = slideCriteria.and(new Criteria(Column.getColumn("ImplementationPlan_slides", "ID"), slides_to_remove.toArray(), QueryConstants.IN, false));
                        dq.setCriteria(slideCriteria);
                        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
                        // Answers are removed per module rather than per slide, so every stored
                        // answer of this plan for an unsupported module is deleted.
                        DeleteQuery ans = new DeleteQueryImpl("ImplementationPlan_answers");
                        Criteria ansCriteria = new Criteria(Column.getColumn("ImplementationPlan_answers", "PLANID"), planID, QueryConstants.EQUAL, false);
                        ansCriteria = ansCriteria.and(new Criteria(Column.getColumn("ImplementationPlan_answers", "MODULE"), unsupported_modules.toArray(), QueryConstants.IN, false));
                        ans.setCriteria(ansCriteria);
                        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(ans);
                        Row planRow = ImplAssistUtil.getInstance().getTableDataObject("ImplementationPlan", new JSONArray(Arrays.asList("ID", "MODULES")),
                                new Criteria(Column.getColumn("ImplementationPlan", "ID"), planID, QueryConstants.EQUAL, false), null, null).getFirstRow("ImplementationPlan");
                        // MODULES is stored as a JSON array string that is read, filtered and
                        // written back; for example, ["A","B"] with B unsupported becomes ["A"].
                        JSONArray ex_modules = new JSONArray(planRow.getString("MODULES"));
                        JSONArray new_modules = new JSONArray();
                        int len = ex_modules.length();
                        for (int i = 0; i < len; i++) {
                            if (!unsupported_modules.contains(ex_modules.getString(i))) {   //Keep only supported modules
                                new_modules.put(ex_modules.getString(i));
                            }
                        }
                        UpdateQueryImpl updPlan = new UpdateQueryImpl("ImplementationPlan"); //Remove unsupported modules from the plan
                        Criteria updCrit = new Criteria(Column.getColumn("ImplementationPlan", "ID"), planID, QueryConstants.EQUAL);
                        updPlan.setCriteria(updCrit);
                        updPlan.setUpdateColumn("MODULES", new_modules.toString());
                        ResourcesUtil.getInstance().update(updPlan);
                    }

                } catch (Exception e) {
                    // Any failure in fetching or in the table writes is printed and rethrown to
                    // the caller.
                    e.printStackTrace();
                    throw e;
                }
                // Slides without an is_configured key do not block completion, and an empty slide
                // list also counts as complete, so markPlanAsCompleted runs in that case.
                Boolean is_completed = true;
                for (Object ts : tour_slides) {
                    JSONObject slide = (JSONObject) ts;
                    if (slide.has("is_configured") && !slide.getBoolean("is_configured")) {
                        is_completed = false;
                        break;
                    }
                }
                if (is_completed) {
                    implUtil.markPlanAsCompleted(planID);
                }
                // The reported count is the number of supported slides returned, not the number
                // fetched.
                response = new ListResponse("impl_slide", tour_slides, new ListInfo(), new EntityMessages(), tour_slides.length(), false);

            } else {

                // Non-ongoing plans get an empty list with a count of 0.
                response = new ListResponse("impl_slide", new JSONArray(), new ListInfo(), new EntityMessages(), 0, false);
            }
            return new APIResult(response);
        } else if ("delete_slides".equals(convenienceOperationName) && !(planID == null)) {
            // Removes every slide row of the plan; its answers and the plan row itself are not
            // touched here.
            DeleteQuery dq = new DeleteQueryImpl("ImplementationPlan_slides");
            Criteria planCrit = new Criteria(Column.getColumn("ImplementationPlan_slides", "PLANID"), planID, QueryConstants.EQUAL, false);
            dq.setCriteria(planCrit);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
            APIResult apiResult = new APIResult(apiRequest.er);
            EntityMessages messages = new EntityMessages();
            messages.addLocalizedSuccessMessage("sdp.implementation.delete.slides");
            apiResult.er.addMessages(messages);
            return apiResult;
        } else if ("update_last_slide".equals(convenienceOperationName) && !(planID == null)) {
            JSONObject input = apiRequest.inputData.getInputJSON();
            // Expects input shaped like {"update_last_slide":{"last_slide":N}}. The value goes
            // through the regular impl_plan update API with a transient map that flags it as the
            // update_slide convenience operation.
            Long last_slide = input.getJSONObject("update_last_slide").getLong("last_slide");
            JSONObject update_json = new JSONObject();
            update_json.put("last_slide", last_slide);
            HashMap transientObj = new HashMap();
            transientObj.put("isConvinienceOperation", true);
            transientObj.put("operation", "update_slide");
            APIResult result = SDPAPIUtil.invokeUpdateAPI("impl_plan", planID, null, update_json, null, false, false, false, false, transientObj, false, true).result;
            return result;
        } else if ("mark_as_configured".equals(convenienceOperationName) && !(planID == null)) {
            try {
                JSONObject input = apiRequest.inputData.getInputJSON();
                // Expects {"impl_mark_as_configured":{"slide_code":...,"is_plan_finished":...}}; a
                // missing key throws and is answered with the localized failure message.
                String slide_code = input.getJSONObject("impl_mark_as_configured").getString("slide_code");
                UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ImplementationPlan_slides");
                Criteria crit = new Criteria(Column.getColumn("ImplementationPlan_slides", "SLIDE_CODE"), slide_code, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ImplementationPlan_slides", "PLANID"), planID, QueryConstants.EQUAL));
                updtQueryImpl.setCriteria(crit);
                updtQueryImpl.setUpdateColumn("IS_CONFIGURED", true);
                ResourcesUtil.getInstance().update(updtQueryImpl);
                // A finished flag from the client is checked on the server. A lookup capped at one
                // row looks for any slide still unconfigured, and the plan is marked complete only
                // when none is found.
                Boolean is_plan_configured = input.getJSONObject("impl_mark_as_configured").getBoolean("is_plan_finished");
                if (is_plan_configured) {
                    Criteria crit1 = new Criteria(new Column("ImplementationPlan_slides","PLANID"), planID , QueryConstants.EQUAL);
                    Criteria crit2 = new Criteria(new Column("ImplementationPlan_slides", "IS_CONFIGURED"), false, QueryConstants.EQUAL);
                    DataObject slideObj = implUtil.getTableDataObject("ImplementationPlan_slides",new JSONArray(Arrays.asList("ID", "IS_CONFIGURED")),
                                                                        crit1.and(crit2), new Range(0, 1), null);
                    if(slideObj.isEmpty()){
                        implUtil.markPlanAsCompleted(planID);
                    }
                }
            } catch (Exception e) {
                // Any error in this branch, including bad input, becomes a failure message rather
                // than an exception.
                e.printStackTrace();
                APIResult apiResult = new APIResult(apiRequest.er);
                EntityMessages messages = new EntityMessages();
                messages.addLocalizedMesasge(MessageType.FAILED, "sdp.implementation.api.failure");
                apiResult.er.addMessages(messages);
                return apiResult;
            }
            APIResult apiResult = new APIResult(apiRequest.er);
            EntityMessages messages = new EntityMessages();
            messages.addLocalizedSuccessMessage("sdp.implementation.api.configured");
            apiResult.er.addMessages(messages);
            return apiResult;
        } else if ("get_questions".equals(convenienceOperationName) && !(planID == null)) {

            JSONObject questionnare = null;
            Criteria criteria = new Criteria(new Column("ImplementationPlan", "ID"), planID, QueryConstants.EQUAL);
            // The plan's MODULES JSON array drives the questionnaire; without a plan row the
            // response is an empty list.
            DataObject plan_details = implUtil.getTableDataObject("ImplementationPlan", new JSONArray(Arrays.asList("ID", "MODULES")), criteria, null, null);
            if (plan_details.containsTable("ImplementationPlan") && !plan_details.isEmpty()) {
                Row plan_row = plan_details.getFirstRow("ImplementationPlan");
                JSONArray modules = new JSONArray(plan_row.getString("MODULES"));
                questionnare = implUtil.getQuestionnareFromModules(modules);
            }
            JSONArray responsearray = new JSONArray();
            // A null or empty questionnaire is not added, so the list count is 0 in that case.
            if (questionnare != null && !questionnare.isEmpty()) {
                responsearray.put(questionnare);
            }
            EntityOrRelationshipResponse response = new ListResponse("impl_slide", responsearray, new ListInfo(), new EntityMessages(), responsearray.length(), false);
            return new APIResult(response);
        } else if ("build_plan".equals(convenienceOperationName) && !(planID == null)) {
            JSONArray plan = new JSONArray();
            Criteria criteria = new Criteria(new Column("ImplementationPlan_answers", "PLANID"), planID, QueryConstants.EQUAL);
            // Answers are grouped into one JSON object keyed by module, each value parsed from the
            // row's ANSWER JSON array string.
            DataObject plan_details = implUtil.getTableDataObject("ImplementationPlan_answers", new JSONArray(Arrays.asList("ID", "ANSWER", "MODULE")), criteria, null, null);
            if (plan_details.containsTable("ImplementationPlan_answers") && !plan_details.isEmpty()) {
                Iterator iter = plan_details.getRows("ImplementationPlan_answers");
                JSONObject results = new JSONObject();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String module_name = row.getString("MODULE");
                    JSONArray answers = new JSONArray(row.getString("ANSWER"));
                    // If two rows share a module, the later row read replaces the earlier one.
                    results.put(module_name, answers);
                }
                // buildImplPlan receives the plan id converted to a string.
                plan = implUtil.buildImplPlan(results, String.valueOf(planID));
            }
            EntityOrRelationshipResponse response = new ListResponse("impl_plan", plan, new ListInfo(), new EntityMessages(), plan.length(), false);
            return new APIResult(response);
        } else if ("get_sample_entries_data".equals(convenienceOperationName)) {
            //Handled Operation for Sample Entries, this will return the status of sample entries
            JSONObject sampleEntry = new JSONObject();
            // Reports the user type from Wield, the sample scheduler status and whether
            // SAMPLE_ENTRIES is set, which defaults to false when absent.
            sampleEntry.put("wield_type", (Wield.getInstance()).getUserType()).
                        put("scheduler_status", SampleEntriesUtil.getInstance().getSampleSchedulerStatus());
            // Boolean.valueOf yields true only for the text true in any case; anything else,
            // including null, gives false.
            Boolean is_data_added = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES", "false"));
            sampleEntry.put("is_data_populated", is_data_added);
            APIResult apiResult = new APIResult(apiRequest.er);
            apiResult.er.setData(sampleEntry);
            return apiResult;

        } else if ("reset_login_status".equals(convenienceOperationName)) {
            //Handle Operation to reset the first login flag as false
            Boolean status = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp"));
            // The flag is written only when it currently reads true. The response carries an empty
            // message set either way.
            if (status) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp", "false");
            }
            APIResult apiResult = new APIResult(apiRequest.er);
            EntityMessages messages = new EntityMessages();
            apiResult.er.addMessages(messages);
            return apiResult;

        } 
        
        else {
            // Unmatched names, and plan branches reached with a null entity id, are handled by the
            // parent.
            return super.handleOperation(apiRequest);
        }
    }

}
