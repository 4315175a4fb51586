/*
 * Lists currently locked accounts and unlocks them through the delete operation. Scoping adds
 * three conditions to any admin criteria: the account is locked, the lock's IP matches the
 * bad-login host, and, if an unlock interval is set, the bad login was updated within that
 * interval. delete requires bad-login locking to be enabled, then unlocks the requested IDs and
 * writes a user audit entry. It reports success or failure as messages on the request's response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class LockedAccountHandler extends AdminEntityHandler {

    public LockedAccountHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria cri = query.getCriteria();
        // Starts a new criteria when the parent added none; otherwise the locked condition is
        // ANDed onto it.
        if(cri == null){
            cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
        }else{
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
        }
        // Compares two columns, so each lock row is paired only with the bad-login status of the
        // same IP address.
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"),Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
        int updateInterval = new LoginUtil().getUnlockIntervalTime();
        // An interval of zero or less adds no time filter; an interval of 30 keeps logins updated
        // after now minus 1,800,000 ms (30 × 60 × 1000).
        if(updateInterval>0){
            Long intervalTime = System.currentTimeMillis() - (updateInterval * 60 * 1000);
            cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"),intervalTime,QueryConstants.GREATER_THAN);
        }
        query.setCriteria(cri);
    }

    public APIResult delete(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        try {
            // If the IS_BAD_LOGIN_CONFIGURED setting is missing, it defaults to "false", which
            // rejects the unlock with code 4004.
            if(!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS", "false"))){
                throw new SDPAPIException( "sdp.security.settings.bad.login.configured.errmsg", 4004);
            }
            Long[] entityIDs = new Long[0];
            // Bulk requests take the IDs from the input data; a single request unlocks only the
            // entity ID in the URL.
            if(apiRequest.isBulkOperation()) {
                entityIDs =apiRequest.inputData.getEntityIDs();
            }
            else{
                entityIDs = new Long[]{apiRequest.entityId};
            }
            ArrayList<Long> lockIDs = new ArrayList<>();
            for(Long id : entityIDs) {
                lockIDs.add(id);
            }
            SecuritySettingsUtil.unlockAccounts(lockIDs);

            try{
                JSONObject userAuditObject = new JSONObject();
                userAuditObject.put("module", "authentication");
                userAuditObject.put("sub_module", "login");
                userAuditObject.put("action", "UnLocked");

                userAuditObject.put("isAdminEntity", false);
                UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            messages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
        } catch(Exception e) {
            messages.addFailure(e);
        }
        finally {
            apiRequest.er.addMessages(messages);
        }
        return new APIResult(apiRequest.er);
    }

}
