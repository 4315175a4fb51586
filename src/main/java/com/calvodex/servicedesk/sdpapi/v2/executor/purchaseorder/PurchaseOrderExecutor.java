/*
 * Serves purchase order requests for the v2 API, answering only a GET of one record by ID and
 * replying "not supported" to add, GET_ALL, delete and update. performOperation wraps each entity
 * input map as a request and hands it to invokeServerLogic. That method checks the
 * ViewPurchaseOrder role, trims requested includes by further roles, bounds the row count and
 * fetches list-view data through APIUtil. Outputs and status messages are written onto the shared
 * SDPAPIForm, so performOperation itself returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderExecutor extends SDPAPIV2ModuleExecutor{
    private static final Logger LOGGER = Logger.getLogger(PurchaseOrderExecutor.class.getName());
    /**
     * Shared by every executor instance; builds the success and error messages that are appended
     * to each request wrapper.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public PurchaseOrderExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        JSONArray inputData = this.apiForm.getEntityInputArray();
        // With no input entries, one pass still runs using input map 0, so a GET by ID with no
        // body is still handled.
        if (inputData.length() == 0) {
            this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm));
        } else {
            for (int i = 0; i < inputData.length(); ++i) {
                this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(i), this.apiForm));
            }
        }
        return null;
    }

    /**
     * Dispatches on the operation name; every outcome is reported through apiForm.addOutput and
     * addOperationStatus rather than a return value.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        if ("GET".equals(apiForm.getOperationName())) {
            // A GET without an entity ID falls through and records nothing here.
            if (apiForm.getEntityID() != null) {
                // Non-numeric or non-positive IDs come back as null, which later routes to the
                // no-data branch after the role check.
                Long primarykeyColumnValue = this.getPrimaryKeyColumnValue(apiForm.getEntityID());
                String subEntityName = null;
                if (apiForm.getSophisticatedOperation() != null) {
                    subEntityName = apiForm.getSophisticatedOperation();
                    // The sophisticated operation names a sub-entity, which must be a table of
                    // this module; otherwise an error is recorded and the method stops before any
                    // permission check.
                    if(AQBManager.getInstance().getModuleDetails(apiForm.getEntity()).tableDetails.get(subEntityName) == null) {
                        messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "sdp.purchase.request.api.subentity.not.found"));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        return;
                    }
                }
                try {
                    // The role check runs before any data lookup, so a user without
                    // ViewPurchaseOrder gets the authorization failure even for an invalid ID.
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                        throw new UnauthorizedAccessException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
                    }
                    if (primarykeyColumnValue != null) {
                        JSONObject jsonData = null;
                        Boolean isDataFound = true;
                        // Data is fetched only when the input carries list_info, include or
                        // fields_required; a bare GET sets isDataFound to false and ends in the
                        // no-data reply.
                        if(apiForm.getAPIInputData().length()>0) {
                            JSONObject jsonFilter = apiForm.getAPIInputData();
                            if(jsonFilter.has("list_info") || jsonFilter.has("include") || jsonFilter.has("fields_required")) {
                                // Guarantees list_info exists so the getJSONObject call on it
                                // below cannot fail on a missing key.
                                if(!jsonFilter.has("list_info")) {
                                    jsonFilter.put("list_info", new JSONObject());
                                }
                                // Filtered fetches are rejected for sub-entities; those only reach
                                // the empty-object reply further down.
                                if(subEntityName != null) {
                                    messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
                                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                                    return;
                                }
                                JSONArray updatelistViewInclude = new JSONArray();
                                boolean isDataForassociationList = false;
                                if(jsonFilter.has("include")) {
                                    JSONArray listViewIncludes = jsonFilter.getJSONArray("include");
                                    // Keeps prassociation only with the ViewPR role, and
                                    // service_requests or archieved_requests only with
                                    // ViewRequests. For example, ["prassociation","x"] without
                                    // ViewPR becomes [], while ["x"] alone is left untouched
                                    // because no association include was seen.
                                    for (int i = 0; i < listViewIncludes.length(); ++i) {
                                        if ("prassociation".equals(listViewIncludes.get(i))) {
                                            isDataForassociationList = true;
                                            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                                                updatelistViewInclude.put("prassociation");
                                            }
                                        } else if ("service_requests".equals(listViewIncludes.get(i)) || "archieved_requests".equals(listViewIncludes.get(i))) {
                                            isDataForassociationList = true;
                                            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                                                updatelistViewInclude.put(listViewIncludes.get(i));
                                            }
                                        }
                                    }
                                }
                                if(isDataForassociationList) {
                                    jsonFilter.put("include", updatelistViewInclude);
                                }
                                // The client's list_info is replaced, keeping only row_count:
                                // start_index is forced to 1 and row_count defaults to 10000. For
                                // example, 50 stays 50, but 0 or 20000 become 10000. A non-integer
                                // row_count makes parseInt throw NumberFormatException, which
                                // propagates out of this method.
                                JSONObject list_info = new JSONObject().put("row_count", (Object)10000);
                                list_info.put("start_index", (Object)1);
                                if (jsonFilter.getJSONObject("list_info").has("row_count")) {
                                    Integer value = Integer.parseInt(jsonFilter.getJSONObject("list_info").get("row_count").toString());
                                    if (value > 0 && value < 10000) {
                                        list_info.put("row_count", (Object)value);
                                    }
                                }
                                jsonFilter.put("list_info", list_info);
                                jsonData = new APIUtil().getListViewData(jsonFilter, apiForm.getEntity(), subEntityName, primarykeyColumnValue);
                                // The list view returns an array under the entity key; its first
                                // element replaces the array, so the output holds a single record.
                                JSONArray returnedDatas = (JSONArray) jsonData.get(apiForm.getEntity());
                                if(returnedDatas.length() <= 0) {
                                    isDataFound = false;
                                } else {
                                    jsonData.put(apiForm.getEntity(), returnedDatas.get(0));
                                }
                            } else {
                                isDataFound = false;
                            }                            
                        } else {
                            isDataFound = false;
                        }
                        
                        if(isDataFound) {
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                            apiForm.addOutput(jsonData);
                        } else {
                            // Clearing the key sends an empty result into the shared not-found
                            // handling below.
                            primarykeyColumnValue = null;
                        }
                    }
                    if (primarykeyColumnValue == null) {
                        // When there is no sub-entity, or it equals the entity, the reply is an
                        // error. A distinct sub-entity instead gets a success message with an
                        // empty object under its name.
                        if(apiForm.getEntity().equals(subEntityName) || subEntityName == null) {
                            messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "sdp.api.errormessage.no.data.dound"));
                        } else {
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                            JSONObject jsonData = new JSONObject();
                            jsonData.put(subEntityName, new JSONObject());
                            apiForm.addOutput(jsonData);
                        }
                        // The status code is "0" on both branches; success or error is
                        // distinguished only by the message appended to the request.
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                catch (ValidationException ve) {
                    // The exception's error code is used as the message key, with its text as the
                    // message argument.
                    messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "" + ve.getErrorCode(), new Object[] { ve.getMessage() }));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
                catch (UnauthorizedAccessException unAuth) {
                    messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "" + PRConstants.AUTHORIZATION_FAILURE, new Object[] { unAuth.getMessage() }));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
            }
        }
        else if ("add".equals(apiForm.getOperationName()) || "GET_ALL".equals(apiForm.getOperationName()) || "delete".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())) {
            messageUtil.appendMessageForm(sdRequest, this.messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
    }

    /**
     * Turns a requested ID into a positive Long or null: "12" gives 12, while "0", "-3" and "abc"
     * give null. A null ID yields a null Long, whose unboxing in the comparison throws, and the
     * catch maps that to null too.
     */
    private Long getPrimaryKeyColumnValue(Object requestedId) throws Exception {
        try {
            Long keyColumnValue = (requestedId == null) ? null : Long.parseLong(requestedId.toString());
            if (keyColumnValue <= 0) {
                keyColumnValue = null;
            }
            return keyColumnValue;
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public Boolean isValidationNeeded() throws Exception {
        return false;
    }

    @Override
    public String[] getDefaultFields() {
        // No default fields are requested for purchase orders.
        String[] defaultFields = {};
        return defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        // Module name the framework uses for this executor.
        return "purchaseorders";
    }
}
