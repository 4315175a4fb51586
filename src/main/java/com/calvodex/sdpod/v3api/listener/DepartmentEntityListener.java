/*
 * Runs after a department is saved and passes the event to DataSyncUtil, the shared module CRUD
 * handler, then writes system log entries or notifies portal admins for adds and deletes. In an
 * ESM directory it walks every helpdesk row, switching the thread's helpdesk and clearing its user
 * id while it does so, and restores both afterwards. Each portal linked to the department gets a
 * cloned event that carries that portal's linked data. On an add, each active helpdesk gets the
 * original event. Transient values set earlier on the request are read here and then cleared.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.DepartmentBean;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class DepartmentEntityListener implements EntityListener{
	
 private static Logger logger = java.util.logging.Logger.getLogger(DepartmentEntityListener.class.getName());
	
    public void afterDBEvent(EntityEvent event) throws Exception
    {
    	// Computed before the early return for MARKED_AS_DELETED, which skips syncing, logging and
    	// notification.
    	Long departmentInstanceId = DepartmentApiUtil.getInstance().getInstanceId(event);
		if (event.getType().equals(EventType.MARKED_AS_DELETED)) {
			return;
		}
    	Long departmentEntityId = CustomModuleUtil.getEntityID("department");
		
		if (MDHThreadLocal.isESMDirectory()) {
			Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
			Long currentUserId = MDHThreadLocal.getUserId();
			try {
				Boolean isAddOperation = event.request.operation.equals(EntityOperation.ADD);
				// The user id stays null for the whole loop and is put back in the finally block.
				MDHThreadLocal.setUserId(null);
				HashMap<Long, HashMap<String, Long>> allLinkedEntities = new HashMap<>();
				// On an add the map stays empty, so each active helpdesk falls to the add branch
				// below; updates and deletes only reach helpdesks with a linked instance.
				if (!isAddOperation) {
					allLinkedEntities = DataSyncUtil.getInstance().getLinkedInstanceDataAcrossAllPortal(departmentInstanceId, departmentEntityId);
				}
				DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
				Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
				while (itr.hasNext()) {
					Long helpdeskId = ((Row) itr.next()).getLong("ID");
					// The helpdesk is switched before the retired or expired check, so a skipped
					// helpdesk still changes the thread's helpdesk until the next row or the
					// finally block.
					MDHThreadLocal.setHelpdeskId(helpdeskId);
					if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
						continue;
					}
					if (allLinkedEntities.containsKey(helpdeskId)) {
						HashMap<String, Long> linkedEntity = allLinkedEntities.get(helpdeskId);
						DepartmentBean existingNewBean = (DepartmentBean) event.new_beanobj; 

						// The beans are cloned so that one portal's linked data is never written
						// onto the event's own beans or another portal's copy; the new bean can be
						// null, and then only the old bean is cloned.
						DepartmentBean newBean = existingNewBean != null ? (DepartmentBean) existingNewBean.clone() : null;
						DepartmentBean oldBean = (DepartmentBean) event.old_ro_beanobj.clone();
						EntityEvent clonedEvent = new EntityEvent(event.request, oldBean, newBean, event.getEntityMessages());
						// The old bean arrives read-only and must be made writable before its
						// linked data is set.
						oldBean.markreadonly(false);
						if(newBean != null) {
							newBean.setLinkedInstanceData(linkedEntity);
						}
						oldBean.setLinkedInstanceData(linkedEntity);
						DataSyncUtil.getInstance().handleModuleCRUDListener(clonedEvent);
					} else if (isAddOperation) {
						DataSyncUtil.getInstance().handleModuleCRUDListener(event);
					}

				}
			} catch (Exception e) {
				// Failures are logged and rethrown, so the caller sees the error while finally
				// still restores the helpdesk and user.
				logger.severe("Error in DepartmentEntityListener : " + e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
				MDHThreadLocal.setUserId(currentUserId);
			}
		}else{
			DataSyncUtil.getInstance().handleModuleCRUDListener(event);
		}
    	
		String departmentName = DepartmentApiUtil.getInstance().getDepartmentName(event);
		APIRequest apiRequest = event.request;
		// Adds are logged, and so are deletes that did not move the department to an inactive
		// state; for a delete that did, admins of the portals in UsedPortalIdsList are notified
		// and no log entry is written.
		if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.DELETE && apiRequest.getTransientValue("MovedToInactiveState") == null)) {
			DepartmentDOUtil.getInstance().addSystemLogEntries(departmentInstanceId, departmentName, apiRequest.operation);
		}
		if (apiRequest.operation == EntityOperation.DELETE && apiRequest.getTransientValue("MovedToInactiveState") != null) {
			Object usedPortalIdsList = apiRequest.getTransientValue("UsedPortalIdsList");
			if (usedPortalIdsList != null) {
				DepartmentDOUtil.getInstance().notifyPortalAdmins((ArrayList) usedPortalIdsList, departmentInstanceId);
			}
		}
		// Removing transient objects
		apiRequest.setTransientValue("UsedPortalIdsList", null);
		apiRequest.setTransientValue("MovedToInactiveState", null);
    }

	public boolean isNotificationNeededForDeleteFailure() {
		return true;
	}

}
