/*
 * Validates and prepares notification records. preProcess sets the mode to "E-Mail" when none is
 * given. On ADD it also re-maps attachments copied from another module's record, flags drafts so
 * they are neither sent nor recorded, and strictly checks the attachment ids. validate runs the
 * inherited checks and then the notification checks, unless the request policy or the transient
 * object says to skip them. Those checks require outgoing mail, a "to" list whose entries each
 * carry email_id, and no cc/bcc on SMS. Request-scoped flags pass between these steps through the
 * NotificationTransientObject kept on the APIRequest.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationValidator extends DefaultEntityValidator {
	
	public NotificationValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The cast comes before any check, so a bean that is not a NotificationBean fails with
		// ClassCastException.
		NotificationBean notifyBean = (NotificationBean) currentBean;
		if(!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		// This policy flag bypasses every notification-specific check once the inherited
		// validation has passed.
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		// Flags on this object decide which checks below run. For example, preProcess sets
		// skipSendNotification on drafts, which lets a draft pass without an outgoing mail server.
		NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		if (!notifytrans.getCanSkipNotifyBaseValidation()){
			// The first check passes no account id; only MSP licences retry with an account
			// derived from the to/cc recipients.
			boolean isOutgoingConfigured =  ServiceDeskUtil.getInstance().isOutgoingMailConfigured(null);
			// In MSP, fall back to the outgoing server of the recipients' account
			if (ServiceDeskUtil.isMSPLicense() && !isOutgoingConfigured) {
		        Long accountId = MSPFactory.getMSPDeskUtil().getAccountIdOfOutgoingServer(notifyBean.getEmailTOAsString(), notifyBean.getEmailCCAsString(), apiRequest.userId);
		        isOutgoingConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId);
		    }
		    if(!isOutgoingConfigured && !(notifytrans.getSkipSendNotification())){
		    	throw new SDPAPIException("mail.warning","",4001, new ArrayList());
		    }
		    // A missing or empty "to" list is accepted only while a workflow field-update action
		    // is being validated.
		    if((notifyBean.getEmailTO() == null || notifyBean.getEmailTO().length() == 0) && ! workFlowTransientObject.validationForFieldUpdateAction.isPresent()) {
		    	throw new SDPAPIException("apicodes.4012", 4012, "to");
		    }
		  String mode = notifyBean.getMode();
		  // SMS notifications carry no cc/bcc recipients
		  if (mode != null && "SMS".equalsIgnoreCase(mode)) {
		    if (notifyBean.getEmailBCC() != null && notifyBean.getEmailBCC().length() > 0) {
		      // System notifications reject cc or bcc on SMS with 4001 naming the field, while
		      // other notifications silently drop the field from the bean.
		      if(notifytrans.getIsSystemNotification()) {
		      	throw new SDPAPIException(4001, "bcc");
		      }
		      else {
		    	  notifyBean.remove("bcc");
		      }
		    }
		    if (notifyBean.getEmailCC() != null && notifyBean.getEmailCC().length() > 0) {
		    	if(notifytrans.getIsSystemNotification()) {
		    		throw new SDPAPIException(4001, "cc");
		    	}
		    	else {
		    		notifyBean.remove("cc");
		    	}
		    }
		  }
		  JSONArray emailTo = notifyBean.getEmailTO();
		  for(int i = 0; emailTo != null && i < emailTo.length(); i++) {
			  // optJSONObject yields null for an entry that is not an object, and
			  // JSONObject.NULL.equals(null) is true. So a plain string entry fails here just like
			  // an object without email_id.
			  JSONObject toObj = emailTo.optJSONObject(i);
			  if(JSONObject.NULL.equals(toObj) || !toObj.has("email_id")) {
				  throw new SDPAPIException("apicodes.4012", 4012, "to");
			  }
		  }
		}
		return true;		
	}
	/**
	 * Builds the navigation to the source record's attachments. For example, module "request" with
	 * no plural name configured and id 42 gives "/requests/42/attachments". A missing entity or a
	 * blank plural name falls back to the module name plus "s".
	 */
	protected  ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception{
		ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
		Entity entity = Entity.getByName(copiedFromModule);
		String pluralName = null;
		if(entity != null){
			 pluralName = entity.getPluralName();
		}
		pluralName = (pluralName !=null && !"".equals(pluralName.trim())) ? pluralName : copiedFromModule + "s";
		String urlPath = "/"+ pluralName + "/" + copiedFromModuleID + "/attachments";
		NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
		navInfoList.add(navigationInfo);
		return navInfoList;
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		NotificationBean notifBean = (NotificationBean) currentBean;
		if ( notifBean.getMode() == null )
		{
			notifBean.setMode("E-Mail");
		}
		// The request is taken from APIContext because this hook's signature carries no
		// APIRequest.
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if(EntityOperation.ADD == apiRequest.operation) {
			Long copiedFromModuleID = null;
			String copiedFromModule = null;            
			// A missing copied_from leaves both values null. optLong returns 0 when the id is
			// absent, which is why 0 is rejected below as well as null.
			JSONObject copiedFromObj = notifBean.optJSONObject("copied_from");   
			if(!JSONObject.NULL.equals(copiedFromObj)){
			  copiedFromModuleID = copiedFromObj.optLong("id");
			  copiedFromModule = copiedFromObj.optString("module");  	
			}
			
			// The parent id from the request path is the record the new notification is added to,
			// and it is the target of the re-mapped attachments.
			Long moduleID = apiRequest.navigationInfo.getParentId();
			Long userID = apiRequest.userId;
			// Attachments copied from another module's record are re-mapped to this one
			if(copiedFromModuleID != null && !copiedFromModuleID.equals(0L) && moduleID != null && copiedFromModule !=null && !"".equals(copiedFromModule.trim())) {
			    JSONArray attachArray =  notifBean.getAttachments();
			    if(attachArray != null && attachArray.length() > 0 ) {
			    	ArrayList<NavigationInfo> navInfoList = getModuleNavInfo(moduleID, copiedFromModuleID, copiedFromModule);
			    	attachArray = NotificationV3APIUtil.getInstance(entity.getParentEntityName()).modifyAttachmentsObject(entity, attachArray, moduleID, copiedFromModuleID, userID, copiedFromModule, apiRequest.reqPath,navInfoList);
			    	// A non-empty attachment list that the remapping turns into null or an empty
			    	// array fails the request with 4001 on "attachments".
			    	if(attachArray == null || attachArray.length() == 0) {
			    		throw new SDPAPIException(4001, "attachments");
			    	}
			    	notifBean.setAttachments(attachArray);
			    }
			}
			if (notifBean.getIsDraft()) {
				// The flags stop sending, notification-type replacement, module history and
				// triggers for drafts. They are stored back on the request under
				// "notification_transient_object" so that later steps such as validate see them.
				NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
				notifytrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
				notifytrans.setSkipSendNotification(Boolean.TRUE);
				notifytrans.setIsModuleHistoryNeeded(Boolean.FALSE);
				notifytrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
				apiRequest.setTransientValue("notification_transient_object", notifytrans);
				NotificationV3APIUtil.getInstance().handleDraftAttachments(notifBean, apiRequest.reqPath, apiRequest.userId, entity.getName());
			}
			if(notifBean.getAttachments() != null && !notifBean.getAttachments().isEmpty()) {
				// Passing TRUE makes any invalid attachment id fail the whole add, instead of
				// being dropped.
				validateAttachments(apiRequest, notifBean, Boolean.TRUE);
			}
		}
	}
	
	/**
	 * The bean must already hold an attachments array, because a null array throws here.
	 * getJSONObject also throws on entries that are not objects, and entries without an id are
	 * collected as 0. A drafts path is rewritten to the notifications path so the attachment
	 * module resolves the same way for both.
	 */
	public void validateAttachments(APIRequest request, NotificationBean bean, Boolean restrictOnInvalid) throws Exception {
		JSONArray attachments = bean.getAttachments();
		ArrayList<Long> attachmentsToValidate = IntStream.range(0, attachments.length()).mapToObj(attachments::getJSONObject).map(attachment -> attachment.optLong("id")).collect(Collectors.toCollection(ArrayList::new));
		String requestUrl = request.reqPath;
		if(requestUrl.contains("/drafts")) {
			requestUrl = requestUrl.replaceAll("/drafts", "/notifications");
		}
    	String validModuleNameForAttachment = AttachmentAPIUtil.getModuleName(this.entity, SDPAPIUtil.getNavigationInfo(requestUrl));
		ArrayList<Long> validatedAttachments = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentsToValidate, request.userId, validModuleNameForAttachment, Boolean.FALSE);
		// Only the counts are compared. With 3 attachments of which 2 pass, strict mode throws
		// 4001. Lenient mode replaces the list with two objects that carry only their "id", so any
		// other attachment properties are dropped.
		if(restrictOnInvalid && validatedAttachments.size() != attachments.length()) {
			throw new SDPAPIException(4001, "attachments");
		}
		else if(validatedAttachments.size() != attachments.length()) {
			// Keep only the attachments that passed validation
			JSONArray newAttachments = new JSONArray();
			validatedAttachments.forEach(attachmentID -> newAttachments.put(new JSONObject().put("id", attachmentID)));
			bean.setAttachments(newAttachments);
		}
	}
}
