/*
 * Handles a request on a workstation's software page: it sets page flags, enforces restricted
 * access, and may delete selected software installations or hotfix records before forwarding to
 * the add form or back to the details page. Both delete paths read the selected IDs from the
 * form's checkbox array and limit deletion to the workstation given by the wsId parameter.
 * Exceptions from either path are caught in execute and turned into failure messages. A rollback
 * is requested in the finally block on every path through the try.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.form.ViewSWDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewSWDetailsAction {
    private static Logger logger = Logger.getLogger(ViewSWDetailsAction.class.getName());
    public ActionForward execute( ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response )
        throws IOException, ServletException, Exception {
        
        // The tab label comes from the request's resource bundle, so it follows the user's locale.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
            ViewSWDetailsForm userForm = (ViewSWDetailsForm)form;
            
            // These three flags tell the view that the page shows a workstation, not an asset or a
            // component.
            request.setAttribute( "isWorkstation", new Boolean(true) );
            request.setAttribute( "isAsset", new Boolean(false) );
            request.setAttribute( "isComponent", new Boolean(false) );
            String deleteSp=request.getParameter("deleteSp");
            String action=request.getParameter("action");
            String wsIdStr=request.getParameter("wsId");
            // The form keeps the raw wsId so that handleDelete and the redirect at the end can
            // reuse it.
            userForm.setWsId(wsIdStr);
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                // This parse runs before the try block, so a missing or non-numeric wsId throws
                // NumberFormatException straight out of execute.
                boolean isUserAllowedToViewAsset=AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsIdStr));
                if(!isUserAllowedToViewAsset) {
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("AuthError");
                }
            }
            try{
                // The action is matched ignoring case, while deleteSp must be exactly "true".
                if("deleteServicePacks".equalsIgnoreCase(action)){
                    if(deleteSp!=null && "true".equals(deleteSp)){
                        deleteHotfixes(request, userForm,wsIdStr);
                    }
                }
                else if("deleteSoftware".equalsIgnoreCase(action)){
                   // The success message is added whenever handleDelete returns normally,
                   // including its early returns for an empty selection or a missing id.
                   if (userForm.getDelete() != null) {
                   	   handleDelete(request, userForm);
                   	   String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.deleteMsg");
                   	   ServiceDeskUtil.addSuccessMessage(request,msg);
                	}
                }
            }
            catch( DataAccessException dae ) {
                // Database errors trigger a rollback, then AssetUtil maps the error code to a page
                // message, with the given default text as a fallback.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
                logger.log(Level.SEVERE, "Exception : ", dae);
                Hashtable ht = new Hashtable();
								ht.put("Default_Message", "Database exception while deleting software from the workstation.");
                AssetUtil.handleException( dae.getErrorCode(), request, ht );
            }
            catch( Exception e ) {
            	// Any other exception, including those rethrown by handleDelete and
            	// deleteHotfixes, yields a localized failure message.
            	String message =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.deleteProblemMsg");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
            }
            finally{
                ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
            }
            
            // The add request wins over the details page and is checked only after any delete
            // processing.
            if( userForm.getAdd() != null )
            {
                logger.log(Level.INFO, "To associate Software with WS.");
                return mapping.findForward( "showaddform" );
            }
            ActionForward af = mapping.findForward( "showdetails" );
            String path = af.getPath();
            // The query string is appended to the mapped path, so a path "/details" with wsId 42
            // becomes "/details?wsId=42".
            path = path + "?wsId=" + userForm.getWsId();
            af = new ActionForward(path); 
            return af;
        }
    
    /**
     * Deletes the checked software installations of the form's workstation inside one user
     * transaction.
     */
    private void handleDelete( HttpServletRequest request,
                               ViewSWDetailsForm form) throws Exception {
        String[] selectedList = form.getCheckbox();

        // With nothing checked the method returns quietly and deletes nothing.
        if(selectedList == null || selectedList.length == 0){
            // checkbox is unselected.
            return;
        }

        String wsIdStr = form.getWsId();

        // A missing workstation id adds a failure message and returns without throwing.
        if(wsIdStr == null || wsIdStr.equals("")){
            String message =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.idMissingMsg");
			ServiceDeskUtil.addFailureMessage(request, message, false);
            return;
        }

        ArrayList swIdList = new ArrayList(selectedList.length);

        for(int i = 0; i < selectedList.length; i++){
            // A non-numeric checkbox value throws NumberFormatException, which execute's general
            // catch reports.
            swIdList.add(Long.valueOf(selectedList[i]));
        }

        // validates that the workstation id is numeric
        new Long(wsIdStr);
        // only the installations of this workstation are deleted
        swIdList.retainAll(CoreDB.column("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID = ?", new Long(wsIdStr)));
        try {
           ResourcesUtil.getInstance().getUserTransaction().begin();
           // Only IDs that survived the workstation filter above are passed, together with the
           // value 100.
           SoftwareUtil.getInstance().deleteSoftwareForWsByCount( swIdList, 100 );
           ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch(Exception e) {
           // The failure is rolled back here and rethrown so that execute can report it.
           e.printStackTrace();
           AssetUtil.rollback();
           throw e;
        }
       }

     /**
      * Deletes the checked hotfix rows of one workstation by building a criteria from the selected
      * IDs.
      */
     private void deleteHotfixes(HttpServletRequest request,ViewSWDetailsForm hotfixForm,String wsIdStr) throws Exception
    {
        try
        {
            String[] spInfoIdStr = hotfixForm.getCheckbox();
            int size = spInfoIdStr.length;
            logger.log(Level.INFO,"Length of spInfoIdStr[] : {0}", size);
            // An empty selection deletes nothing and adds no message.
            if(size>0)
            {
                Long spInfoIdLong[] = new Long[size];
                for(int i=0 ; i<size ; i++)
                {
                    String idStr = spInfoIdStr[i];
                    Long idLong = new Long(idStr);
                 spInfoIdLong[i] = idLong;
                }
                Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID"), spInfoIdLong, QueryConstants.IN);
                // The two criteria are joined with AND, so IDs {5, 7} with wsId 42 delete only
                // rows whose id is 5 or 7 and whose workstation is 42.
                c = c.and(new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), new Long(wsIdStr), QueryConstants.EQUAL));
                 ResourcesUtil.getInstance().delete(c);
                // This text is fixed English and is not read from the resource bundle.
                String msg = "Selected Service packs successfully deleted for the workstation.";
                ServiceDeskUtil.addSuccessMessage(request,msg);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            String msg = "Exception occured while deleting the service pack(s) for the workstation.";
            // The failure message is added before rethrowing, and execute's general catch then
            // adds its own message as well.
            ServiceDeskUtil.addFailureMessage(request,msg, true);
            throw e;
        }
    }

}
