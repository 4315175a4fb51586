/*
 * Serves the notification-template API: it answers the "subject_dollar_variables" and
 * "content_dollar_variables" operations, adds allowed placeholder lists to metainfo, and tightens
 * authorization, query scoping and edit handling around the generic DefaultEntityHandler
 * behaviour. handleOperation sends dollar-variable requests either to a module-specific
 * WorkFlowRuleUtil or to an in-line chat list, and passes everything else to the parent.
 * getMetaInfoFor calls getAllowedVariables for the subject list, then
 * addContentSpecificNotificationVariables for the content list. Release variables and change-role
 * variables come from a bridge class loaded by name through reflection. The only shared state is
 * the constant keys; user, role and edition checks are read per call from APIContext and
 * ServiceDeskUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler extends DefaultEntityHandler {
	
	/**
	 * Keys of each placeholder object built below: "name" holds the token written into a template
	 * and "display_name" the localized label from the user's resource bundle.
	 */
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "display_name";
	/**
	 * Key under which a metainfo field (subject or content) receives its placeholder array.
	 */
	private static final String ALLOWED_VARIABLES = "allowed_variables";
	
	public NotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
		
		if(apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("subject_dollar_variables") || apiRequest.convenienceOperationName.equals("content_dollar_variables"))) {
			InputData inputData = apiRequest.inputData;
			// The module must come from input_data, so a dollar-variable call without input_data
			// is rejected with 4012 naming that field.
			if(inputData == null) {
				throw new SDPAPIException(4012, "input_data");
			}
			
			JSONObject inputJson = inputData.getInputJSON();
			if(inputJson != null) {
				// optString yields an empty string when "module" is absent; unless
				// WorkFlowRuleUtil has a helper for it, that value is not "chat" either and the
				// call ends in the 4001 below.
				String module = inputJson.optString("module");
				
				Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(module);
				if(workFlowRuleUtil.isPresent()) {
					// When the call targets an existing template, the template is loaded and its
					// module must equal the requested one. For example, asking for "change"
					// variables on a request template raises 4001 instead of listing the wrong
					// set.
					if(apiRequest.entityId != null) {
						NotificationTemplateBean obj = (NotificationTemplateBean) get(apiRequest);
						if (!module.equals(obj.getModuleName()))
							throw new SDPAPIException(4001, "module");
					}
					// The module helper decides whether the caller may list variables before any
					// are built; a refusal raises 4002.
					if(!workFlowRuleUtil.get().isNotificationDollarVariableOperationAuthorized()) {
						throw new SDPAPIException(4002);
					}
					return workFlowRuleUtil.get().populateDollarVariable(apiRequest);
				}else if(("chat").equalsIgnoreCase(module)) {
					// Chat has no workflow helper, so its variables are built here with ${...}
					// placeholders and localized labels.
					EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
					if(apiRequest.convenienceOperationName.equals("subject_dollar_variables") || apiRequest.convenienceOperationName.equals("content_dollar_variables")) {
						// Each variable is a fresh JSONObject handed to the response through
						// setData, in the order written here.
						JSONObject dollarVars = new JSONObject();
						dollarVars.put(NAME,"${group.name}");
						dollarVars.put(DISPLAY_NAME, bnd.getString("common.group"));
						response.setData(dollarVars);				
						
						dollarVars = new JSONObject();
						dollarVars.put(NAME,"${request_chat_association.request.id}");
						dollarVars.put(DISPLAY_NAME, bnd.getString("sdp.inventory.remote.history.requestid"));
						response.setData(dollarVars);				
						
						dollarVars = new JSONObject();
						dollarVars.put(NAME,"${sender.name}");
						dollarVars.put(DISPLAY_NAME, bnd.getString("sdp.admin.sla.addsla.criteria.requester"));
						response.setData(dollarVars);				
						
						// The site placeholder is offered outside MSP/SCP editions, and inside
						// them only when sites are enabled.
						if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isSiteEnabled()) {
							dollarVars = new JSONObject();
							dollarVars.put(NAME,"${site.name}");
							dollarVars.put(DISPLAY_NAME, bnd.getString("sdp.admin.site.listview.sitename"));
							response.setData(dollarVars);				
						}
						dollarVars = new JSONObject();
						dollarVars.put(NAME,"${id}");
						dollarVars.put(DISPLAY_NAME, bnd.getString("sdp.requests.MergeReq.id"));
						response.setData(dollarVars);				
						
						// The transcript is offered only for content, so the subject list for chat
						// has one entry fewer.
						if(apiRequest.convenienceOperationName.equals("content_dollar_variables")) {
							dollarVars = new JSONObject();
							dollarVars.put(NAME,"${transcript}");
							dollarVars.put(DISPLAY_NAME, bnd.getString("chat.transcript"));
							response.setData(dollarVars);				
						}	
					}
					
					// In MSP/SCP editions the finished response goes through the hook below, which
					// does nothing in this class.
					if (ServiceDeskUtil.isMSPOrSCP()) {
						modifyDollarVarsTemplateResponseForChat(response, bnd);
					}
					return new APIResult(response);
				}

				// Reached for any module that neither a workflow helper nor the chat branch
				// handles.
				throw new SDPAPIException(4001, "module");
			}
		} else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metainfo")) {
			// Requester users may not read template metainfo; everyone else falls through to the
			// parent handler.
			if (ServiceDeskUtil.getInstance().isLoggedInUserRequester())
				throw new SDPAPIException(4002);
		}
		
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Public hook for adjusting the chat dollar-variable response in MSP/SCP editions; its body is
	 * empty here, so a subclass must override it to have any effect.
	 */
	public void modifyDollarVarsTemplateResponseForChat(EntityOrRelationshipResponse response, SDResourceBundle bnd) {
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		if(inputData != null) {
			JSONObject inputJson = inputData.getInputJSON();
			if(inputJson != null) {
				String forModule = inputJson.optString("for");
				
				JSONArray allowedVariables = getAllowedVariables(forModule);
				
				// An empty list, from a missing or blank "for" or an unrecognised module, leaves
				// the metainfo exactly as the parent built it.
				if(allowedVariables.length() > 0) {
					//Adding content specific variables 
					JSONObject contentJSON = metaInfo.getJSONObject("fields").getJSONObject("content");
					
					// The content list is derived from the subject list. For change modules it is
					// a copy with extras, so the subject array below stays unchanged.
					contentJSON.put(ALLOWED_VARIABLES, addContentSpecificNotificationVariables(forModule, allowedVariables));
					
					//Adding subject specific variables 
					JSONObject subjectJSON = metaInfo.getJSONObject("fields").getJSONObject("subject");
					
					subjectJSON.put(ALLOWED_VARIABLES, allowedVariables);
				}
			}
		}
		return metaInfo;
	}
	
	/**
	 * Builds the subject placeholder list for one module family, compared case-insensitively:
	 * request and business-rule share one list, the three change kinds share another, and release
	 * kinds come from the bridge. Any other non-blank value gives an empty array.
	 */
	protected JSONArray getAllowedVariables(String forModule) throws Exception {
		JSONArray allowedVariables = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
		// Null or blank input returns the empty array, which getMetaInfoFor treats as nothing to
		// add.
		if(forModule == null || forModule.trim().equals("")) {
			return allowedVariables;
		}
		if(forModule.equalsIgnoreCase("Request") || forModule.equalsIgnoreCase("BR")){ 
			String requestURL = "$RequestLink";
			String requesterMail = "$RequesterMail";
			// With HTML notifications the request-link placeholder itself becomes anchor markup,
			// so inserting it puts a clickable link into the template.
			if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				requestURL = "<a href='$RequestLink'>$RequestLink</a>";
			}
			allowedVariables.put(new JSONObject().put(NAME, "$RequestId").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.requestid")));
            allowedVariables.put(new JSONObject().put(NAME, "$CreatedDate").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.createddate")));
            allowedVariables.put(new JSONObject().put(NAME, "$DueByDate").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate")));
            allowedVariables.put(new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.title")));
            allowedVariables.put(new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.desc")));
            allowedVariables.put(new JSONObject().put(NAME, "$Status").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.status")));
            allowedVariables.put(new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.priority")));
            allowedVariables.put(new JSONObject().put(NAME, "$Mode").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.mode")));
            allowedVariables.put(new JSONObject().put(NAME, "$Level").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.level")));
            allowedVariables.put(new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.category")));
            allowedVariables.put(new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME,  bnd.getString("sdp.common.subcategory")));
            allowedVariables.put(new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME,  bnd.getString("sdp.common.item")));
            allowedVariables.put(new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.queue")));
            allowedVariables.put(new JSONObject().put(NAME, "$RequesterName").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.reqname")));
            allowedVariables.put(new JSONObject().put(NAME, "$FirstName").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.firstName")));
            allowedVariables.put(new JSONObject().put(NAME, "$LastName").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.LastName")));
            allowedVariables.put(new JSONObject().put(NAME, "$MiddleName").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.MiddleName")));
            allowedVariables.put(new JSONObject().put(NAME, requesterMail).put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail")));
            allowedVariables.put(new JSONObject().put(NAME, "$RequesterMobile").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile")));
            allowedVariables.put(new JSONObject().put(NAME, "$RequesterPhone").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone")));
            allowedVariables.put(new JSONObject().put(NAME, "$RequesterDepartment").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.department")));
            allowedVariables.put(new JSONObject().put(NAME, "$Resolution").put(DISPLAY_NAME,  bnd.getString("sdp.requests.viewrequest.resolution")));
            allowedVariables.put(new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.sla.addsla.name")));
            allowedVariables.put(new JSONObject().put(NAME, requestURL).put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink")));
            allowedVariables.put(new JSONObject().put(NAME, "$ProductName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname")));
            allowedVariables.put(new JSONObject().put(NAME, "$Technician").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.technician")));
            allowedVariables.put(new JSONObject().put(NAME, "$RequestType").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.requesttype")));
            allowedVariables.put(new JSONObject().put(NAME, "$DueResponseTime").put(DISPLAY_NAME,  bnd.getString("sdp.request.details.responsetime")));
            allowedVariables.put(new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.site")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitedescription")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.siteaddress")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitecity")));
            allowedVariables.put(new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitepostalcode")));
            allowedVariables.put(new JSONObject().put(NAME, "$OBOUserName").put(DISPLAY_NAME,  bnd.getString("sdp.common.obouser")));
            // Cost and resource placeholders need both the Request module (not BR) and an enabled
            // ServiceCatalog. For example, "BR" with ServiceCatalog on still gets none of the
            // four.
            if(forModule.equalsIgnoreCase("Request") && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            	allowedVariables.put(new JSONObject().put(NAME, "$TotalCost").put(DISPLAY_NAME,  bnd.getString("sdp.common.totalcost")));
            	allowedVariables.put(new JSONObject().put(NAME, "$ServiceCost").put(DISPLAY_NAME,  bnd.getString("sdp.scatalog.servicecost")));
            	allowedVariables.put(new JSONObject().put(NAME, "$ResourceSummaryWithCost").put(DISPLAY_NAME,  bnd.getString("sdp.scatalog.resource.details.withcost")));
            	allowedVariables.put(new JSONObject().put(NAME, "$ResourceSummaryWithoutCost").put(DISPLAY_NAME,  bnd.getString("sdp.scatalog.resource.details.withoutcost")));
            }
                        
            allowedVariables.put(new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.urgency")));
            allowedVariables.put(new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME,  bnd.getString("sdp.problem.impact")));
            allowedVariables.put(new JSONObject().put(NAME, "$ImpactDetails").put(DISPLAY_NAME,  bnd.getString("sdp.problem.impactdetails")));
            
            // The CI name is offered only when the Assets module is enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                allowedVariables.put(new JSONObject().put(NAME, "$CIName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname")));
            }
            
            allowedVariables.put(new JSONObject().put(NAME, "$CreatedBy").put(DISPLAY_NAME,  bnd.getString("sdp.requests.viewrequest.createdby")));
            allowedVariables.put(new JSONObject().put(NAME, "$ITService").put(DISPLAY_NAME,  bnd.getString("sdp.request.serviceaffected")));
            // Account names exist only in MSP/SCP editions.
            if(ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                allowedVariables.put(new JSONObject().put(NAME, "$AccountName").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.account")));
            }
            // Business-rule templates get the rule name as their last entry, after the shared
            // request variables.
            if (forModule.equalsIgnoreCase("BR")) {
            	allowedVariables.put(new JSONObject().put(NAME, "$BusinessRuleName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.brule.name")));
            }
		} else if(forModule.equalsIgnoreCase("change") || forModule.equalsIgnoreCase("change_approval") || forModule.equalsIgnoreCase("change_status")) {
            allowedVariables.put(new JSONObject().put(NAME, "$ChangeID").put(DISPLAY_NAME,  bnd.getString("sdp.change.changeId")));
            allowedVariables.put(new JSONObject().put(NAME, "$CreatedTime").put(DISPLAY_NAME,  bnd.getString("sdp.change.createdtime")));
            allowedVariables.put(new JSONObject().put(NAME, "$ScheduledStartTime").put(DISPLAY_NAME,  bnd.getString("sdp.common.scheduledstarttime")));
            allowedVariables.put(new JSONObject().put(NAME, "$ScheduledEndTime").put(DISPLAY_NAME,  bnd.getString("sdp.tasks.ScheduledEndTime")));
            allowedVariables.put(new JSONObject().put(NAME, "$CompletedTime").put(DISPLAY_NAME,  bnd.getString("sdp.change.completedtime")));
            allowedVariables.put(new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.title")));
            
            allowedVariables.put(new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.priority")));
            allowedVariables.put(new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.category")));
            allowedVariables.put(new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME,  bnd.getString("sdp.common.subcategory")));
            allowedVariables.put(new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME,  bnd.getString("sdp.common.item")));
            allowedVariables.put(new JSONObject().put(NAME, "$ChangeType").put(DISPLAY_NAME,  bnd.getString("sdp.home.globalview.changetype")));
            allowedVariables.put(new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.urgency")));
            allowedVariables.put(new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME,  bnd.getString("sdp.common.description")));
            allowedVariables.put(new JSONObject().put(NAME, "$BackOut").put(DISPLAY_NAME,  bnd.getString("sdp.change.backout")));
            allowedVariables.put(new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME,  bnd.getString("sdp.change.impact")));
            allowedVariables.put(new JSONObject().put(NAME, "$ImpactDesc").put(DISPLAY_NAME,  bnd.getString("sdp.problem.impactdetails")));
            allowedVariables.put(new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.site")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitedescription")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.siteaddress")));
            allowedVariables.put(new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitecity")));
            allowedVariables.put(new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.sitepostalcode")));
            allowedVariables.put(new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME,  bnd.getString("sdp.common.queue")));
            allowedVariables.put(new JSONObject().put(NAME, "$StageName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.change.stage")));
            allowedVariables.put(new JSONObject().put(NAME, "$StatusName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.change.status")));
            allowedVariables.put(new JSONObject().put(NAME, "$RollOut").put(DISPLAY_NAME,  bnd.getString("sdp.change.rollout")));
            allowedVariables.put(new JSONObject().put(NAME, "$CheckList").put(DISPLAY_NAME,  bnd.getString("sdp.change.checklist")));
            allowedVariables.put(new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME,  bnd.getString("sdp.change.sla.slaName")));
            allowedVariables.put(new JSONObject().put(NAME, "$Review").put(DISPLAY_NAME,  bnd.getString("sdp.change.review")));
            allowedVariables.put(new JSONObject().put(NAME, "$Risk").put(DISPLAY_NAME,  bnd.getString("sdp.admin.change.risk")));
            
            //Variables for UAT and release stages
            allowedVariables.put(new JSONObject().put(NAME, "$UATDescription").put(DISPLAY_NAME,  bnd.getString("change.stage.uat.description")));
            allowedVariables.put(new JSONObject().put(NAME, "$UATScheduledStartTime").put(DISPLAY_NAME,  bnd.getString("change.stage.uat.scheduledstart")));
            allowedVariables.put(new JSONObject().put(NAME, "$UATScheduledEndTime").put(DISPLAY_NAME,  bnd.getString("change.stage.uat.scheduledend")));
            allowedVariables.put(new JSONObject().put(NAME, "$UATActualStartTime").put(DISPLAY_NAME,  bnd.getString("change.stage.uat.actualstart")));
            allowedVariables.put(new JSONObject().put(NAME, "$UATActualEndTime").put(DISPLAY_NAME,  bnd.getString("change.stage.uat.actualend")));
            allowedVariables.put(new JSONObject().put(NAME, "$ReleaseDescription").put(DISPLAY_NAME,  bnd.getString("change.stage.release.description")));
            allowedVariables.put(new JSONObject().put(NAME, "$ReleaseScheduledStartTime").put(DISPLAY_NAME,  bnd.getString("change.stage.release.scheduledstart")));
            allowedVariables.put(new JSONObject().put(NAME, "$ReleaseScheduledEndTime").put(DISPLAY_NAME,  bnd.getString("change.stage.release.scheduledend")));
            allowedVariables.put(new JSONObject().put(NAME, "$ReleaseActualStartTime").put(DISPLAY_NAME,  bnd.getString("change.stage.release.actualstart")));
            allowedVariables.put(new JSONObject().put(NAME, "$ReleaseActualEndTime").put(DISPLAY_NAME,  bnd.getString("change.stage.release.actualend")));
            
            // Appends each user-defined change field as "$" plus its column name, so custom fields
            // can be used in templates.
            this.addAdditionalFieldsInMetaInfo("Change_Fields", allowedVariables);
            
            // This test is case-sensitive, unlike the branch test above. "Change_Status" therefore
            // gets the change list without the two status entries.
            if("change_status".equals(forModule)) {
            	allowedVariables.put(new JSONObject().put(NAME, "$StatusComments").put(DISPLAY_NAME,  bnd.getString("sdp.change.statuscomments")));
            	allowedVariables.put(new JSONObject().put(NAME, "$StatusSetBy").put(DISPLAY_NAME,  bnd.getString("sdp.change.statussetby")));
            }
		} else if(forModule.equalsIgnoreCase("release") || forModule.equalsIgnoreCase("release_approval")  || forModule.equalsIgnoreCase("release_status")) {
            // The bridge is loaded by class name and instantiated through reflection. If the class
            // is missing, the exception propagates out of this method.
            Class aeSdpBridge = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)aeSdpBridge.newInstance();
			
			// Release variables come back as a map of token to label; each entry becomes one
			// name/display_name object, in the map's iteration order. The true flag is the one
			// used for this subject list.
			return new JSONArray(sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), forModule, true).entrySet().stream().map(v -> new JSONObject().put(NAME, v.getKey()).put(DISPLAY_NAME, v.getValue())).toArray());
		}
		return allowedVariables;
	}
	
	/**
	 * Reads the user-defined-field DataObject for the dynamic table mapped from tableName and
	 * appends one placeholder per ColumnAliases row. Example: column UDF_CHAR1 with alias "Vendor"
	 * becomes {"name":"$UDF_CHAR1","display_name":"Vendor"}. A null DataObject adds nothing.
	 */
	private void addAdditionalFieldsInMetaInfo(String tableName, JSONArray allowedVariables) throws Exception {
		if(allowedVariables == null) {
			allowedVariables = new JSONArray();
		}
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(tableName));
        if (udfDO != null) {
        	Iterator udfIter = udfDO.getRows("ColumnAliases");
        	while (udfIter.hasNext()) {
        		Row udfRow = (Row) udfIter.next();
        		String columnName = (String) udfRow.get("COLUMNNAME");
        		String displayName = (String) udfRow.get("ALIASNAME");
        		allowedVariables.put(new JSONObject().put(NAME, "$"+columnName).put(DISPLAY_NAME,  displayName));
        	}
        }
	}
	/**
	 * Returns the content placeholder list for notifyFor. Change modules get a copy of the subject
	 * list plus content-only entries. Release modules get a fresh bridge list that does not use
	 * allowedVariables. Any other module gets the same array instance back, so request and
	 * business-rule subject and content share one object.
	 */
	private JSONArray addContentSpecificNotificationVariables(String notifyFor, JSONArray allowedVariables) throws Exception {

		if(notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval") || notifyFor.equalsIgnoreCase("change_status")) {
			// The toString/parse round trip makes an independent copy; appending to it does not
			// touch the subject list that getMetaInfoFor also stores.
			JSONArray contentVariables = new JSONArray(allowedVariables.toString());
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			String changeURL = "$ChangeLink";
			// As with the request link, HTML notifications turn the change-link placeholder into
			// anchor markup.
			if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
			}
			contentVariables.put(new JSONObject().put(NAME, "$ReasonForChange").put(DISPLAY_NAME,  bnd.getString("sdp.admin.change.reasonforchange")));
            contentVariables.put(new JSONObject().put(NAME, changeURL).put(DISPLAY_NAME,  bnd.getString("sdp.admin.notification.change.link")));
            contentVariables.put(new JSONObject().put(NAME, "$DeploymentDetails").put(DISPLAY_NAME,  bnd.getString("sdp.change.deployment.details")));
            contentVariables.put(new JSONObject().put(NAME, "$ChangeRoles").put(DISPLAY_NAME,  bnd.getString("sdp.admin.change.allchangeroles")));
            Class aeSdpBridge = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)aeSdpBridge.newInstance();
            // The bridge supplies one placeholder per active change role; each becomes an entry in
            // keySet order.
            Map<String, String> rolesVariables = sdpBridge.getActiveChangeRolesVariables();
            for(String roleVariable : rolesVariables.keySet()) {
            	contentVariables.put(new JSONObject().put(NAME, roleVariable).put(DISPLAY_NAME,  rolesVariables.get(roleVariable))); 
            }
            contentVariables.put(new JSONObject().put(NAME, "$change_requester.email_id").put(DISPLAY_NAME,  bnd.getString("notification.change.requester.email")));
            contentVariables.put(new JSONObject().put(NAME, "$change_requester.mobile").put(DISPLAY_NAME,  bnd.getString("notification.change.requester.mobile")));
            contentVariables.put(new JSONObject().put(NAME, "$change_requester.phone").put(DISPLAY_NAME,  bnd.getString("notification.change.requester.phone")));
            contentVariables.put(new JSONObject().put(NAME, "$change_requester.reporting_to").put(DISPLAY_NAME,  bnd.getString("notification.change.requester.manager")));
            contentVariables.put(new JSONObject().put(NAME, "$associated_requests").put(DISPLAY_NAME,  bnd.getString("notification.change.associated.requests")));
            // Asset and configuration-item placeholders depend on their modules being enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            	contentVariables.put(new JSONObject().put(NAME, "$Assets").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.asset")));
            }
            if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            	contentVariables.put(new JSONObject().put(NAME, "$ConfigurationItems").put(DISPLAY_NAME,  bnd.getString("common.association.configuration_items")));
            }
            contentVariables.put(new JSONObject().put(NAME, "$Services").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.serviceaffected")));

            // Approval-only placeholders; this test is case-sensitive, so only the exact
            // lower-case "change_approval" gets them.
            if ("change_approval".equals(notifyFor)) {
    			String approvalURL = "$ApprovalLink";
    			if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
    			{
    				approvalURL = "<a href='$ApprovalLink' rel='noopener'>$ApprovalLink</a>";
    			}
                contentVariables.put(new JSONObject().put(NAME, approvalURL).put(DISPLAY_NAME,  bnd.getString("sdp.admin.notification.approvallink")));
                contentVariables.put(new JSONObject().put(NAME, "$ApprovalLevel").put(DISPLAY_NAME,  bnd.getString("common.approvallevel")));
                contentVariables.put(new JSONObject().put(NAME, "$ApproverName").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notification.approvername")));
                // The original-approver placeholder is shown outside MSP/SCP editions, and inside
                // them only when backup approvers are enabled.
                if(!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.getInstance().IS_BACKUP_APPROVER_ENABLED){
                    contentVariables.put(new JSONObject().put(NAME, "$OriginalApprover").put(DISPLAY_NAME,  bnd.getString("sdp.admin.notification.originalapprover")));
                }
            }
            // The email signature is offered for change and change_approval, but not for
            // change_status.
            if(notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval")) {
            	contentVariables.put(new JSONObject().put(NAME, "$EmailSignature").put(DISPLAY_NAME, bnd.getString("sdp.msp.notification.mailSignature")));
            }

			return contentVariables;
		}
		else if (notifyFor.equalsIgnoreCase("release") || notifyFor.equalsIgnoreCase("release_approval")  || notifyFor.equalsIgnoreCase("release_status")) {
			Class aeSdpBridge = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)aeSdpBridge.newInstance();
			
			// Release content variables come from the bridge with the false flag, in contrast to
			// the true flag used for the subject list.
			return new JSONArray(sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), notifyFor, false).entrySet().stream().map(v -> new JSONObject().put(NAME, v.getKey()).put(DISPLAY_NAME, v.getValue())).toArray());
		} else {
			return allowedVariables;
		}
	}
	
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
    	List<String> requiredFields = input.getRequiredFields();
    	if(requiredFields != null && requiredFields.size() > 0 && !requiredFields.contains("type")) {
    		requiredFields.add("type");
    		input.setFieldsRequired(requiredFields);
    	}
    	super.addSelectColumnsToSelectQuery(query, input);
    }

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest))
			return false;
		// Uploads, and access through an attachment or media field, need the HelpdeskConfig role,
		// except for the media GET cases below.
		if(info != null && ("upload".equals(info.operationName) || (info.referringField != null && (info.referringField.getRefEntityName().equals("attachment") || info.referringField.getRefEntityName().equals("media"))))) {
            try {
            	// Inline media on some request templates may be read by users with request roles,
            	// so they can use those templates without HelpdeskConfig. For example,
            	// "Approval_Request_Level3" matches [1-5] for a technician holding AddReqApproval,
            	// while "Approval_Request_Level6" does not.
            	if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && info.originalEntityOperation != null && info.originalEntityOperation.equals(EntityOperation.GET)) {
            		if(info.referringField.getRefEntityName().equals("media")) {
            	            NotificationTemplateBean nBean = (NotificationTemplateBean)eob;
            				DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(nBean.getId());
            				if (tempDO != null && tempDO.containsTable("NotificationContent")) {
            					Row frstRow = tempDO.getFirstRow("NotificationContent");
            					if (frstRow != null) {
            						String moduleVal = frstRow.getString("MODULE");
            						String notType = frstRow.getString("NOTIFICATIONTYPE");
	            					if (moduleVal != null && moduleVal.equalsIgnoreCase("request") && notType != null ) {
	            						if (notType.equalsIgnoreCase("RequestReply_E-Mail") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
	            							return true;
	            						}
	            						else if ( notType.equalsIgnoreCase("RecommendTemplate_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) { 
	            							return true;
	            						} else if (notType.equalsIgnoreCase("RequestForward_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
	            							return true;
	            						} else if (notType.equalsIgnoreCase("ReqTechNotify_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
	            							return true;
	            						}  else if (notType.matches("Approval_Request_Level[1-5]") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval")) {
	            							return true;
	            						}
	            					}
            					}
            				}
            			}
            		}
            	
                }catch(Exception e) {
               // Any exception in this lookup, including a missing referring field, is only
               // printed; control then reaches the HelpdeskConfig check.
               e.printStackTrace();
                	
                }
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) 
            	return false;
        }
		
		// When this entity is reached through another operation, that original operation governs
		// the checks below, including the delete rule.
		EntityOperation operation = apiRequest.operation;
		if(info != null && info.originalEntityOperation != null) {
			operation = info.originalEntityOperation;
		}
		
		if(eob != null) {
			NotificationTemplateBean bean = (NotificationTemplateBean) eob;
			String notificationType = (String) bean.opt("type");
			// The template type drives most rules below. If the bean lacks it, the bean is marked
			// partial and "type" is read again.
			if(notificationType == null) {
				bean.setPartialObject(true);
				notificationType = (String) bean.opt("type");
			}
			// Only custom and business-rule templates can be deleted. For example, a type starting
			// "BusinessRule_SMS_" passes, while "RequestReply_E-Mail" is refused. A null type
			// skips this rule.
			if(operation.equals(EntityOperation.DELETE) && notificationType != null && !notificationType.startsWith("custom_template") && !notificationType.startsWith("BusinessRule_EMail_") && !notificationType.startsWith("BusinessRule_SMS_")) {
				return false;
			}
			// For request templates, requesters see only RequestReply_ types. Other users without
			// HelpdeskConfig are limited to the five listed types. Users with HelpdeskConfig
			// continue to the checks below.
			if(notificationType != null && "request".equalsIgnoreCase(bean.getModuleName())) {
				if (("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()))) { // if Type is Requester
					return notificationType.startsWith("RequestReply_");
				} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) { // Non-requester without HelpdeskConfig role
					ArrayList<String> allowedTemplates = new ArrayList<>();
					allowedTemplates.add("RecommendTemplate_E-Mail");
					allowedTemplates.add("RequestReply_E-Mail");
					allowedTemplates.add("RequestForward_E-Mail");
					allowedTemplates.add("ReqTechNotify_E-Mail"); // No I18N
					allowedTemplates.add("Technician_SMS");
					return allowedTemplates.contains(notificationType);
				}
			}
			// HelpdeskConfig users may use the notes-mention template. Other non-admins pass only
			// if the module's workflow helper authorizes them; a module without a helper is
			// denied.
			if ("notes".equalsIgnoreCase(bean.getModuleName())  && "Request_Notes_Mention".equalsIgnoreCase(notificationType) && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
				return true;
			}else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { // Non-admins are checked against the module's workflow rules
				if(WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).isPresent()) {
					return WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).get().isNotificationTemplateAuthorized( info, definedRoles, bean, apiRequest );
				}
				return false;
			}
		}
		// Reached with no bean (nothing to inspect), or by SDAdmin users after the delete and
		// request-module rules.
		return true;
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return;
		}
		if (!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")) {
			Criteria crit = new Criteria(Column.getColumn("NotificationContent", "MODULE"), "request", QueryConstants.EQUAL, false); // No I18N
			if(query.getCriteria() != null) {
				query.setCriteria(query.getCriteria().and(crit));
			}
			else {
				query.setCriteria(crit);
			}
		}
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject notificationTemplateDO) throws Exception {
		// The parent applies the edit first, also in an edition without the help-desk bridge.
		super.updateDOForEdit(apiRequest, notificationTemplateDO);
		try {
			Class aeSdpBridge = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)aeSdpBridge.newInstance();
			
			// Cleanup then runs on the edited row, and only for
			// request, notes or approval templates whose type the bridge lists as image-supported.
			Row notificationTemplateRow =  notificationTemplateDO.getFirstRow("NotificationContent");
			String notifyType = notificationTemplateRow.getString("NOTIFICATIONTYPE");
			String moduleVal = notificationTemplateRow.getString("MODULE");
			if(moduleVal != null &&( "request".equalsIgnoreCase(moduleVal) || "notes".equalsIgnoreCase(moduleVal) || "approval".equalsIgnoreCase(moduleVal))&& notifyType != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(notifyType)) {
				String subject = notificationTemplateRow.getString("SUBJECT");
				String content = notificationTemplateRow.getString("CONTENT");
				
				// Line breaks are flattened so the subject stays on one line. Example:
				// "Hi\r\nthere" becomes "Hi\r there" and then "Hi there".
				subject = subject.replace("\n", " ");
				subject = subject.replace("\r", "");
				
				content = StringUtil.getInstance().removeJunkInNotification(content);
				
				notificationTemplateRow.set("SUBJECT", subject);
				notificationTemplateRow.set("CONTENT", content);
				// Nothing is written back until both values are cleaned. Any exception before this
				// point, such as a missing bridge or a null subject or content, is printed and
				// leaves the row as the parent's edit left it.
				notificationTemplateDO.updateRow(notificationTemplateRow);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		try {
			Criteria scopeCrit = query.getCriteria();
			
			if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				ArrayList<String> catalogLicenseNotificationTypes = new ArrayList<>(Arrays.asList(new String[]{"Auto_IM_RequestWaiting_Editor", "Auto_IM_RequestWaiting_Requester", "Auto_IM_RequestUpdated_Requester", "Auto_IM_RequestWaiting_Requester_EditorModified", "Auto_IM_RequestWaiting_EditorCancelled", "Auto_IM_RequestWaiting_EditorModified", "ServiceSLAUpdate_Requester_E-Mail", "DCTaskUpdate", "Auto_IM_RequestUpdated_Technician", "ServiceSLAUpdate_Technician_E-Mail", "Approval_Request_Level2", "Approval_Request_Level3", "Approval_Request_Level4", "Approval_Request_Level5", "ApproveIfAlreadyApproved"}));
				Criteria licenseCrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), catalogLicenseNotificationTypes.toArray(), QueryConstants.NOT_IN);
				if(scopeCrit == null) {
					query.setCriteria(licenseCrit);
				}
				else {
					query.setCriteria(scopeCrit.and(licenseCrit));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
