/*
 * Sets or shows the per-workstation IS_RDS_PROMPT flag in AgentInfo, only on the IT helpdesk
 * edition. "Save" takes the ids from wsId, or from the list-view resourceIds, writes the flag
 * through changeRDSPromptSettings, and pushes it to DC when the license is not MSP. "getstatus"
 * loads one workstation's flag into the form. Both paths forward to promptconfig.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ChangeRDSSettingsForm;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeRDSSettingsAction 
{

	private Logger logger = Logger.getLogger(ChangeRDSSettingsAction.class.getName());
	private StringUtil strUtil = new StringUtil();
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!MDHSettings.getInstance().isITHelpdesk() ){
			return mapping.findForward("AuthError");
		}
		ChangeRDSSettingsForm f = (ChangeRDSSettingsForm) form;
		String action = request.getParameter("action");
		try{
			if( action != null && "Save".equals(action) ){
				String resourceIds = null;
				String wsId = f.getWsId();
				// A single workstation id takes priority over the list; only the list path marks
				// isFromListView.
				if(wsId != null && !wsId.equals("")){
					resourceIds = wsId;
				}else{
					resourceIds = f.getResourceIds();
					request.setAttribute("isFromListView", "true");
				}
				// The prompt defaults to true; only the exact string "false" turns it off.
				boolean isPrompt = true;
				if( f.getPrompt() != null && f.getPrompt().equals("false")){
					isPrompt = false;
				}
				changeRDSPromptSettings(resourceIds, isPrompt);
				request.setAttribute("isConfigured", "true");
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.wslistview.rds.settings.success");
				ServiceDeskUtil.addSuccessMessage(request, msg);
				 // push the prompt setting to DC as well
				 if(!ServiceDeskUtil.getInstance().isMSPLicense()) {
					 // wsId is null or empty here when the ids came from the list view.
					 DCCommonUtil.getInstance().updateRdsPromptSettingsToDC(request, response, isPrompt,wsId);
				  }
			}
			else if( action != null && "getstatus".equals(action) ){
				String wsId = request.getParameter("wsId");
				if(wsId!= null ){
					// A non-numeric wsId throws here and falls to the catch; a missing row or a
					// null value shows the prompt as true.
					Boolean isPrompt = (Boolean)DBUtilities.getInstance().getResultObject("AgentInfo", new Criteria(Column.getColumn("AgentInfo", "WORKSTATIONID"), new Long(wsId), QueryConstants.EQUAL) , "IS_RDS_PROMPT");
					f.setWsId(wsId);
					if(isPrompt != null ){
						f.setPrompt("" + isPrompt);
					}else{
						f.setPrompt("true");
					}
					logger.log(Level.INFO,"wsId set as {0}",new Object[]{f.getWsId()});
				}else{
					f.setPrompt("true");
				}
			}
		}catch(Exception e){
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.wslistview.rds.settings.failure");
			logger.log(Level.SEVERE,message,e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		return mapping.findForward("promptconfig");
	}
	
	

	/**
	 * Splits ids on ";", so "12;15" becomes [12, 15]. It loads the existing rows with one IN
	 * query, updates each found row or adds a new one, and persists everything with a single
	 * update. A null or empty input does nothing.
	 */
	private void changeRDSPromptSettings(String resourceIds, boolean isPrompt) throws Exception {
		if( resourceIds != null && !"".equals(resourceIds)){
			Vector v = strUtil.makeVector(resourceIds, ";");
			Vector resourcesID = new Vector();
			if( resourceIds != null && resourceIds.indexOf(";") >0 ){
				resourcesID = v;
			}else{
				resourcesID = v;
			} 
			int size = resourcesID.size();
			Long[] resId = new Long[size];
			for (int i = 0; i < size; i++) {
				// Every piece must parse as a long; one bad id throws before any row is written.
				Long rId = new Long((String) resourcesID.get(i));
				resId[i] = rId;
			}
			// comparison 8 selects the rows whose id is in resId
			DataObject aiDO = DataAccessUtil.getInstance().get("AgentInfo" , new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"), resId, QueryConstants.IN));
			for( int j = 0 ; j < size ; j++ ){
				Criteria c = new Criteria(Column.getColumn("AgentInfo","WORKSTATIONID"), resId[j], QueryConstants.EQUAL);
				// A lookup in the loaded rows decides between updating an existing row and adding
				// a new one, so ids without a row are created.
				Long tmpWsId = (Long)aiDO.getValue("AgentInfo", "WORKSTATIONID", c);
				if( tmpWsId != null ){
					Row existRow = aiDO.getRow("AgentInfo", c);
					existRow.set("IS_RDS_PROMPT", isPrompt);
					aiDO.updateRow(existRow);
				}else{
					Row newRow = new Row("AgentInfo");
					newRow.set("WORKSTATIONID", resId[j]);
					newRow.set("IS_RDS_PROMPT", isPrompt);
					aiDO.addRow(newRow);
				}
			}
			ResourcesUtil.getInstance().update(aiDO);
		}
	}
	
}
