/*
 * Runs follow-up work after a site is added or updated. afterDBEvent may open its own transaction,
 * then sends a renamed or new site name to DCCommonUtil. It then runs the per-helpdesk work either
 * once, for the helpdesk already set on the thread, or once for each non-retired helpdesk, with
 * user validation skipped and the thread-local values restored afterwards. The per-helpdesk work
 * writes any extra rows (settings rows on an MDH add), clears custom support groups for sites
 * whose groups mode is "refer", and pushes a setting newly switched to "refer" down to the child
 * sites that refer to this one. It also adds copied operational hours when that setting's mode is
 * not "refer".
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class SiteEntityListener implements EntityListener
{
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        APIRequest request = event.request;
        // The request decides whether this listener owns a transaction. When it does not, the work
        // joins the caller's context and nothing is committed or rolled back here.
        Boolean canBeginTxn = request.beginNewTxn;
        TransactionManager txnMgr = null;

        String newSiteName = event.new_beanobj.getString("name");
        String oldSiteName = event.old_ro_beanobj == null ? null : event.old_ro_beanobj.getString("name");

        try
        {
            if (canBeginTxn)
            {
                txnMgr = ResourcesUtil.getInstance().getUserTransaction();
                txnMgr.begin();
            }

            // On add the old bean is null, so oldSiteName is null, equals returns false, and the
            // new site is pushed with a null old name. On update, only a real rename triggers the
            // push.
            if (!newSiteName.equals(oldSiteName))
            {
                DCCommonUtil.getInstance().updateSitesToDC(newSiteName, oldSiteName, event.new_beanobj.getLong("id"));
            }

            // A positive helpdesk id on the thread scopes the work to that one instance. Null,
            // zero or a negative id falls through to the loop over all helpdesks.
            if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() > 0){
                instanceLevelAfterDBEvent(event); // if corresponding instance id exists
            } else {
                Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
                // Both values are saved so the finally block can restore them even if one
                // helpdesk's update throws. Without it, the thread would keep the last looped
                // helpdesk id and the forced skip-validation flag.
                Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
                Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
                try {
                    MDHThreadLocal.setUserSkipValidation(true);
                    for (Object helpDeskKey : helpdeskDetails.keySet()){
                        // Retired helpdesks are skipped. Every other helpdesk gets the same event
                        // replayed with its id set on the thread.
                        if (!MDHSettings.getInstance().isRetiredHelpdesk((Long) helpDeskKey)) {
                            MDHThreadLocal.setHelpdeskId((Long) helpDeskKey);
                            instanceLevelAfterDBEvent(event);
                        }
                    }
                } finally {
                    MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                    MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
                }
            }

            // Only a transaction begun above is committed here.
            if (txnMgr != null)
            {
                txnMgr.commit();
            }
        }
        catch (Exception e)
        {
            // On any failure, the listener's own transaction is rolled back and the exception is
            // rethrown so the caller still sees it. Without an own transaction, the exception just
            // propagates.
            if (txnMgr != null)
            {
                txnMgr.rollback();
            }
            throw e;
        }
    }

    /**
     * Runs in whichever helpdesk is currently set on the thread: it first writes the extra rows,
     * then does the change handling that does not go through the DataObject.
     */
    private void instanceLevelAfterDBEvent(EntityEvent event) throws Exception {
        DataObject dataObject = getDOForAfterDBEvent(event);
        // An empty DataObject, for example from an add when MDH is not set up, skips the database
        // call entirely.
        if (dataObject.getTableNames().size() != 0)
        {
            DataAccessUtil.getInstance().update(dataObject);
        }

        handlePostDOUpdate(event);
    }

    private DataObject getDOForAfterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        DataObject dataObject = new WritableDataObject();
        // Add only merges settings rows. Update merges the edit rows and also deletes custom
        // support groups, as a direct side effect, for every targeted site whose
        // settings.groups.mode is "refer" in any letter case.
        if (EntityOperation.ADD == apiRequest.operation) {
            dataObject.merge(getDOForAddOperation(event));
        } else if (EntityOperation.UPDATE == apiRequest.operation) {
            dataObject.merge(getDOForEditOperation(event));
            // Single-site update: the input holds one "site" object, and the request's entityId
            // names the site to clear.
            if(apiRequest.inputData.getEntityId()!=null && apiRequest.inputData.getInputJSON().optJSONObject("site") != null){
                if(apiRequest.inputData.getInputJSON().getJSONObject("site").optJSONObject("settings")!=null && apiRequest.inputData.getInputJSON().getJSONObject("site").optJSONObject("settings").optJSONObject("groups")!=null && apiRequest.inputData.getInputJSON().getJSONObject("site").optJSONObject("settings").optJSONObject("groups").getString("mode").equalsIgnoreCase("refer")){
                    SiteUtil.getInstance().deleteCustomSiteSupportGroups(apiRequest.entityId);
                }
            }
            else if(apiRequest.inputData.getEntityIDs()==null){
                // With no id list, each element of "sites" carries its own "id", and each element
                // is checked and cleared on its own.
                for(int j=0;j<apiRequest.inputData.getInputJSON().getJSONArray("sites").length();j++)
                {
                    if(apiRequest.inputData.getInputJSON().optJSONArray("sites").optJSONObject(j).optJSONObject("settings") != null && (apiRequest.inputData.getInputJSON()).getJSONArray("sites").getJSONObject(j).optJSONObject("settings").optJSONObject("groups")!=null && apiRequest.inputData.getInputJSON().getJSONArray("sites").getJSONObject(j).optJSONObject("settings").optJSONObject("groups").getString("mode").equalsIgnoreCase("refer"))
                    {
                        SiteUtil.getInstance().deleteCustomSiteSupportGroups((apiRequest.inputData.getInputJSON())
                                .getJSONArray("sites").getJSONObject(j).getLong("id"));
                    }
                }
            }
            else {
                // With an id list, only the first "sites" element's settings are read, and that
                // one decision applies to every listed id. For example, ids [4, 7] with
                // sites[0].settings.groups.mode "Refer" clears both sites.
                if(apiRequest.inputData.getInputJSON().optJSONArray("sites").optJSONObject(0).optJSONObject("settings") != null && apiRequest.inputData.getInputJSON().optJSONArray("sites").optJSONObject(0).optJSONObject("settings").optJSONObject("groups")!=null && apiRequest.inputData.getInputJSON().optJSONArray("sites").optJSONObject(0).optJSONObject("settings").optJSONObject("groups").getString("mode").equalsIgnoreCase("refer"))
                {
                    for(int j=0;j<apiRequest.inputData.getEntityIDs().length;j++)
                    {
                        SiteUtil.getInstance().deleteCustomSiteSupportGroups(apiRequest.inputData.getEntityIDs()[j]);
                    }
                }
            }
        }
        return dataObject;
    }

    private DataObject getDOForAddOperation(EntityEvent event) throws Exception
    {
        DataObject dataObject = new WritableDataObject();
        Long siteID = event.new_beanobj.getLong("id");
        // Settings rows for a new site are built only when MDH is set up. Otherwise the empty
        // DataObject makes the caller skip the update.
        if (MDHSettings.getInstance().isMDHSetup()) {
            dataObject.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(null, siteID));
        }
        return dataObject;
    }

    private DataObject getDOForEditOperation(EntityEvent event) throws Exception
    {
        DataObject dataObject = new WritableDataObject();

        return dataObject;
    }

    private void handleRegionChange(EntityEvent event) throws Exception
    {
    }

    /**
     * For each setting in SETTINGSMAP whose mode changed to refer, the new value is pushed to
     * child sites referring to this one. Groups, sla and technicians are collected per child site
     * and sent after the loop, each child receiving only the settings it refers to.
     */
    private void handleParentSiteSettingChange(EntityEvent event) throws Exception
    {
        // The diff's old and new values are JSONObjects keyed by configuration name. Every name in
        // SETTINGSMAP must be present in both, or getJSONObject throws and the event fails.
        FieldDiff fieldDiff = event.differingValues.get("settings");
        Iterator iterator = SiteUtil.SETTINGSMAP.entrySet().iterator();
        ArrayList<String> groupSLATech = new ArrayList<>();
        groupSLATech.add("groups");
        groupSLATech.add("sla");
        groupSLATech.add("technicians");
        Map<Long, JSONObject> groupSLATechBRInputByChild = new LinkedHashMap<>();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String configName = (String) entry.getValue();

            JSONObject oldSettings = ((JSONObject) fieldDiff.getOldValue()).getJSONObject(configName);
            JSONObject newSettings = ((JSONObject) fieldDiff.getNewValue()).getJSONObject(configName);

            Long siteID = event.new_beanobj.getLong("id");
            int configID = SiteUtil.getInstance().getConfigIdForName(configName);
            // Only a switch into "refer" from another mode acts. An unchanged "refer", or a change
            // away from "refer", sends nothing to the children.
            if (!oldSettings.getString("mode").equals(newSettings.getString("mode")) && newSettings.getString("mode").equals("refer"))
            {
                // The children are the sites whose mode for this configuration is "refer" and that
                // point at this site's id.
                ArrayList<Long> childIDSiteArray = SiteUtil.getInstance().getSitesForConfig(configID, "refer", siteID);
                if (childIDSiteArray.size() != 0)
                {
                    JSONObject newInput = new JSONObject();
                    newInput.put(configName, newSettings);
                    if (groupSLATech.contains(configName)) {
                        // Each referring child collects only the groups/sla/technicians
                        // settings it refers to, for the update after the loop.
                        for (Long childID : childIDSiteArray) {
                            if (!groupSLATechBRInputByChild.containsKey(childID)) {
                                groupSLATechBRInputByChild.put(childID, new JSONObject());
                            }
                            groupSLATechBRInputByChild.get(childID).put(configName, newSettings);
                        }
                        // Skips the per-configuration bulk update below, because these three
                        // settings go out in the merged per-child requests after the loop.
                        continue;
                    }
                    JSONObject newInputSettings = new JSONObject();
                    newInputSettings.put("settings", newInput);
                    // Any other configuration goes out as one bulk update covering all its
                    // referring children. A non-success status throws, which makes afterDBEvent
                    // roll back the transaction it began.
                    APIRequest bulkUpdateRequest = SDPAPIUtil.invokeBulkUpdateAPI("site", childIDSiteArray.toArray(new Long[childIDSiteArray.size()]), null, newInputSettings,MDHThreadLocal.getUserId(), true, true, true, false, null, false, true);
                    if(bulkUpdateRequest.result.er.getFinalStatus() != MessageType.SUCCESS)
                    {
                        throw new Exception("Error in updating child's referring sites");
                    }
                }
            }
        }
        // Example: child 12 refers for groups and sla, and child 15 refers for sla only. Child 12
        // gets one request holding both settings and child 15 gets one holding sla, sent in
        // first-seen order.
        for (Map.Entry<Long, JSONObject> childEntry : groupSLATechBRInputByChild.entrySet()) {
            JSONObject newInputSettings = new JSONObject();
            newInputSettings.put("settings", childEntry.getValue());
            APIRequest bulkUpdateRequest = SDPAPIUtil.invokeBulkUpdateAPI("site", new Long[]{childEntry.getKey()}, null, newInputSettings,MDHThreadLocal.getUserId(), true, true, true, false, null, false, true);
            if(bulkUpdateRequest.result.er.getFinalStatus() != MessageType.SUCCESS)
            {
                throw new Exception("Error in updating child's referring sites");
            }
        }
    }

    private void handlePostDOUpdate(EntityEvent event) throws Exception
    {
        APIRequest apiRequest = event.request;
        // Region and settings diffs are handled only on update. The operational hours step below
        // runs for add as well.
        if (EntityOperation.UPDATE == apiRequest.operation)
        {
            if (event.differingValues.containsKey("region"))
            {
                handleRegionChange(event);
            }

            if (event.differingValues.containsKey("settings"))
            {
                handleParentSiteSettingChange(event);
            }
        }
        // The check reads the site as submitted. Any operational_hours mode other than "refer"
        // copies operational hours to the site, while a missing section does nothing.
        JSONObject settingsObj = apiRequest.inputData.getCurrentBeanObject().optJSONObject("settings");
          if(settingsObj != null && settingsObj.has("operational_hours")){
        Long siteID = event.new_beanobj.getLong("id");
        String mode = settingsObj.getJSONObject("operational_hours").getString("mode");
            if(!mode.equals("refer")){
                AdminOperationalUtil.getInstance().addOperationalHoursToCopySite(siteID);
            }
        }
    }
}
