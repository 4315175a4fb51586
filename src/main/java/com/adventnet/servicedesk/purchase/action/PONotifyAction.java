/*
 * Handles the purchase-order notify form. Without a submit it just forwards to "success". On
 * submit it reads the form and attachment ids, marks the PO "Ordered" when notifyTo asks for it,
 * and rewrites the content. When enableNotify is "true" it mails the content with the PO print
 * template and filtered attachments. A returned message ID leads to a Notification row and a
 * Notify_PO link. Results go back to the view only as request attributes and success or failure
 * messages.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.action.NotifyAction;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PONotifyAction extends NotifyAction
{
	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(PONotifyAction.class.getName());

	public PONotifyAction() throws Exception{
		sdUtil = ServiceDeskUtil.getInstance();
		notificationFactory=NotificationFactory.getInstance();
	}

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) 
	{
		NotifyForm f 		=  (NotifyForm) (Object) form;

		// These attributes are set on both paths, so the forwarded page always has the module, PO
		// id and attach flag.
		String module 		=  request.getParameter("notifyModule");
		request.setAttribute("modulename",module);
		String id			= request.getParameter("id");
		request.setAttribute("purchaseOrderID", id);
		request.setAttribute("tobeAttached", "true");
		String notifyTo		= request.getParameter("notifyTo");

		if(f.getSubmit()!=null)
		{
			// The submit flag is cleared here and the id at the end, after their values are read.
			f.setSubmit(null);
			// A null or non-numeric form id throws NumberFormatException here, outside any try, so
			// it leaves execute.
			Long purchaseOrderId		= new Long(f.getId());
			String toAddress	=   f.getTo();
			String ccAddress	= 	f.getCcAddress();
			String userID		=	f.getUserID();
			String title		=	f.getSubject();
			String content		= 	f.getDesc();
			String module1			=	f.getModule();
			String notifyTo1			= 	f.getNotifyTo();


			String enableNotify		=	request.getParameter("enableNotify");	
			ArrayList<Long> attachmentIds = new ArrayList<Long>();                                       
			if(request.getParameter("att_file_id") != null){
				String[] attachmentIdArray = request.getParameterValues("att_file_id");
				// Each att_file_id value is parsed to a Long, and a non-numeric one throws out of
				// execute.
				for(int i = 0;i < attachmentIdArray.length;i++){
					attachmentIds.add(i,new Long(attachmentIdArray[i]));
				}                                        
			}  
			POUtil pou = new POUtil();
			try{
				// If the notifyTo parameter is missing, equals throws, and the catch below records
				// postatuschange "failed".
				if (notifyTo.equals("Ordered")){
					request.setAttribute("description", f.getDesc());
					request.setAttribute("mail_ids", "");
					request.setAttribute("subject", "");
					logger.log(Level.INFO, ">>>> UPDATING  PO STATUS    >>>>>>>  ");
					pou.updatePOStatus(purchaseOrderId,"Ordered",request,sdUtil.getLoggedInUserID(request),false,null,null);	
					request.setAttribute("postatuschange", "success");
					request.setAttribute("actiontype", "statusChangeOnly");		
			request.setAttribute("postatuschange", "success");
				}		
			}catch(Exception ex){
			// A failed status update only sets this attribute, and the notification steps below
			// still run.
			request.setAttribute("postatuschange", "failed");
			}
			request.setAttribute("notifymodule", "PONotifications");

			String messageID = null;
			try{
				// The rewritten content is used both for the mail and for the Notification row
				// below.
				content = pou.getModifiedContent(content);
				
				// The id list is replaced by what checkAttachmentCriteria returns for the current
				// user and module "purchase_order".
				attachmentIds = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentIds,ServiceDeskUtil.getInstance().getUserId(),"purchase_order",false);
				Long uID = ServiceDeskUtil.getInstance().getUserId();


				if(enableNotify != null && enableNotify.equals("true")){
					// The mail uses poprintpreview.html under the root directory's
					// custom/customtemplate folder, with the PO id. Its message ID decides the
					// branch below.
					messageID = pou.sendMail( toAddress, title,content,SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator+"poprintpreview.html",purchaseOrderId.toString(),uID,attachmentIds,request,ccAddress);
					AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachmentIds);
					request.setAttribute("actiontype","notifytoo");
				}


			} 
			catch(ServiceDeskException e) 
			{
				String msg = "Exception while trying to send notification for "+module1+" ID : "+purchaseOrderId;
				logger.log(Level.SEVERE, msg , e );
				Hashtable ht = new Hashtable();
				// These are the messages handleException may pick from by error code, with
				// Default_Message as the fallback text.
				ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
				ht.put("ER_GETTING_FROM_ADDRESS","Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
				ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
				ht.put("Default_Message", "Problem while sending E-mail.");
				sdUtil.handleException(e.getErrorCode(), request, ht);
				request.setAttribute("status","failed");
				// Errors for module "Request" are logged under "Asset", and all other modules
				// under their own name.
				if(module1.equals("Request"))
				{
					sdUtil.populateErrorLog("Asset", msg + " " + e.getMessage(), "");
				}
				else
				{
					sdUtil.populateErrorLog(module1, msg + " " + e.getMessage(), "");
				}				
			}
			catch(Exception exp) 
			{
				exp.printStackTrace();
			}

			// A null messageID covers both a disabled and a failed send. Only a failed send is
			// reported as a mail failure.
			if(messageID!=null){
				Long notificationID = null;
				try
				{
					Long recipientId = null;
					// A blank or missing userID leaves the recipient null.
					if(userID!=null && !userID.trim().equals("")){
						recipientId = new Long(userID);
					}
					notificationID    = notificationFactory.populateNotificationTable(recipientId,sdUtil.getLoggedInUserID(request),title,content,notifyTo1,messageID,toAddress,ccAddress,null,null,"PONotifications");
				}
				catch(Exception sde)
				{			
					String msg = "Exception while trying to populate table Notification, for notification sent for "+module1+" ID : "+purchaseOrderId;
					sde.printStackTrace();
					logger.log(Level.SEVERE, msg );
					sdUtil.populateErrorLog(module1, msg, "");
				}
				// The Notify_PO link is written only when the Notification row was created.
				// Failures in either step are logged, but status is still set to "success".
				if(notificationID	!=null)
				{
					try
					{
						sdUtil.populateNotifyPO(notificationID,purchaseOrderId,false);
					}
					catch(Exception  sde)
					{
						String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : "+purchaseOrderId;
						logger.log(Level.SEVERE, msg );
						sdUtil.populateErrorLog("PurchaseOrder", msg + " " + sde.getMessage(), "");
					}
				}
				request.setAttribute("status","success");

				request.setAttribute("module",module1);

				try{
					ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.successNote"));
				}catch(Exception res){
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil", res);
				}
			}
			else if(enableNotify != null && enableNotify.equals("true"))
			{
				// A null message ID counts as a failure only when sending was enabled. With
				// sending disabled, no status attribute is set.
				request.setAttribute("status","failed");
				try{
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.send.errmsg"),true);
				}catch(Exception res){
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil", res);
				}
			}
			f.setId(null);

			return mapping.findForward("success");
		}
		else
		{
			// Without a submit, nothing is read or changed.
			return mapping.findForward("success");	
		}		

	}
}
