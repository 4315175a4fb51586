/*
 * Handles submissions from the asset list form after checking the ViewInventoryWS role. The form's
 * buttons are tested in a fixed order: new asset, add to group, discover, delete. The first one
 * that is set decides the action, and a request with none of them simply redisplays the list.
 * Deleting needs DeleteInventoryWS as well, removes the selected assets and moves their associated
 * resources to "In Store". Grouping writes StaticGroup rows. Results are shown through success or
 * failure messages set on the request.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AssetListViewAction {
	private Logger logger = Logger.getLogger(AssetListViewAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
		{
			// Without the view role, the request goes straight to AuthError and no button is
			// handled.
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		AssetListViewForm f = (AssetListViewForm) form;

		request.setAttribute("searchModule","Asset");

		if(f.getNewAsset() != null) 
		{
			// The button field is cleared so the same form does not trigger this branch again.
			// typeId is passed on only when it is neither null nor the text "null".
			f.setNewAsset(null);
			if (f.getTypeId() != null && !f.getTypeId().equals("null"))
			{
				request.setAttribute("typeId",f.getTypeId());
			}
			return mapping.findForward("newAssetForm");
		}
		
		// Both success and failure return to the list view, with a message saying which one
		// happened.
		if(f.getAddToGroup() != null) 
		{
			try 
			{
				String groupId = f.getGroup();
				// A missing or non-numeric group id throws here. The catch prints it and redisplays
				// the list with a failure message.
				handleGrouping(new Long(groupId),f);
				AssetUtil.addSuccessMessage(request,"Asset added to group successfully");
				return mapping.findForward("assetListView");
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.creategroups.jserrormessage");
				AssetUtil.addFailureMessage(request,msg);
				return mapping.findForward("assetListView");
			}
		}

		if(f.getDiscover() != null){
			logger.log(Level.INFO,"Discover button invoked.");
			// The field is cleared before the forward, as in the new asset branch.
			f.setDiscover(null);
			 return mapping.findForward("discoverNetworkElement");
			}

		if(f.getDelete() != null) 
		{
			// Deleting needs a second role on top of the view role checked above.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS"))
			{
				return mapping.findForward("AuthError");
			}
			try 
			{
				// The field is cleared before the delete runs, so a failed delete leaves it unset
				// too.
				f.setDelete(null);
				handleDelete(f);
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.assetsDeleted");
				AssetUtil.addSuccessMessage(request,msg);
			}
			catch(DataAccessException dae) 
			{
				// The database error code is mapped to an error string. When one is found, the
				// localized prefix is joined with its message; asset builds use the "ae." key
				// instead. If building the message fails, the plain localized text is used.
				logger.log(Level.SEVERE,"Error code : {0}",dae.getErrorCode()+"");
				try 
				{
					String errorStr =  ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(dae.getErrorCode()));
					logger.log(Level.SEVERE,"Error String : {0}",errorStr);
					if(errorStr != null)
					{
						String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException")+""+ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
						if(ServiceDeskUtil.getInstance().isAssetBuild())
						{
							message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException")+""+ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
						}
						logger.log(Level.SEVERE,message,dae);
						AssetUtil.addFailureMessage(request,message);
					}
					else
					{
						String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException");
						if(ServiceDeskUtil.getInstance().isAssetBuild())
						{
							message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException");
						}
						logger.log(Level.SEVERE,message,dae);
						AssetUtil.addFailureMessage(request,message);
					}
				}
				catch(Exception innerE) 
				{
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException");
					if(ServiceDeskUtil.getInstance().isAssetBuild())
					{
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException");
					}
					logger.log(Level.SEVERE,message,innerE);
					AssetUtil.addFailureMessage(request,message);
				}
			}
			catch(Exception e) 
			{
				// Any other failure is logged and the user is pointed to the log with a generic
				// message.
				logger.log(Level.SEVERE,"Exception while deleting assets.",e);
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.referLogMsg");
				AssetUtil.addFailureMessage(request,msg);
			}
		}
		return mapping.findForward("assetListView");
	}

	/**
	 * Deletes the checked assets; an empty or missing selection does nothing. Each id's
	 * immediately associated resources are gathered before deleteAssets runs, and afterwards each
	 * of them is set to "In Store" by the current user.
	 */
	private void handleDelete(AssetListViewForm f) throws Exception 
	{
		String selectedList[] = f.getCheckbox();
		AssetUtil assetUtilObj = AssetUtil.getInstance();
		if(selectedList == null || selectedList.length == 0) 
		{
			return;
		}

			ArrayList idList = new ArrayList();
			ArrayList associatedResourcesIds = new ArrayList();
			// each selected id is parsed, so a non-numeric id fails here
			for(int i=0;i<selectedList.length;i++) 
			{
				Long assetId = new Long(selectedList[i]);
				idList.add(assetId);
				// Lists are simply appended, so a resource linked to two selected assets appears
				// twice and its state is set twice.
				associatedResourcesIds.addAll(AssetApiUtil.getInstance().getImmediateAssociatedResources(assetId, false));
			}
			
			assetUtilObj.deleteAssets(idList);
			
			//Retirement - associated resources moved to in store
			Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			for(int i=0;i<associatedResourcesIds.size();i++)
			{
				Long rId = (Long)associatedResourcesIds.get(i);
				assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
            }
	}

	/**
	 * Adds each selected asset to the group with one StaticGroup row holding GROUPID and
	 * RESOURCEID. All rows are saved in a single add call, and an empty selection returns before
	 * anything is written.
	 */
	private void handleGrouping(Long groupId, AssetListViewForm f) throws Exception 
	{
		DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();
		
		String[] selectedList = f.getSelectedList();
		if(selectedList == null || selectedList.length == 0) 
		{
			return;
		}
		
		for (int i = 0; i < selectedList.length; i++) 
		{
			
			Long assetId = new Long (selectedList[i]);
			Row row = new Row("StaticGroup");
			row.set("GROUPID", groupId);
			row.set("RESOURCEID", assetId);
			groupDO.addRow(row);
			
		}
		ResourcesUtil.getInstance().add(groupDO);
	}
}
