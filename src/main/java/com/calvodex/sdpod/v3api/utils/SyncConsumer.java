/*
 * Consumes queued sync messages in which each JSONArray entry is one sync bean. For each entry,
 * DataSyncUtil gets a fresh current sync object filled from the entry, MDHThreadLocal gets the
 * entry's helpdesk and user, and then consumeMQueueData processes it. The thread's previous
 * helpdesk and user are captured before the loop and restored after every entry, even one that
 * fails, and the sync object is reset. Failures are logged at INFO with their stack trace and do
 * not stop the remaining entries; messages that are not a JSONArray are ignored.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mfw.message.MessageListener;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncConsumer implements MessageListener {
    private static final Logger LOGGER = Logger.getLogger("SyncRule");


    public void onMessage(Object message) {
        LOGGER.log(Level.INFO, "SyncConsumer called ");
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long currentUserID = MDHThreadLocal.getUserId();

        if (message instanceof JSONArray) {
            JSONArray messageObjs = (JSONArray) message;

            for (int i = 0; i < messageObjs.length(); i++) {
                JSONObject messageObj = messageObjs.getJSONObject(i);
                try {
                    Long helpdeskID = messageObj.optLong("helpdesk");
                    Long userID = messageObj.optLong("userid");

                    // A new sync object is initialised first and then filled with the source
                    // module, helpdesk, user and instance before consumption.
                    DataSyncUtil.getInstance().initCurrentSyncObject();
                    DataSyncUtil.getInstance().setSourceModuleID(messageObj.optLong("source_module"));
                    DataSyncUtil.getInstance().setHelpdeskID(helpdeskID);
                    DataSyncUtil.getInstance().setUserID(userID);

                    // optJSONObject returns null when currentbean is absent, so such an entry
                    // fails here and is only logged.
                    DataSyncUtil.getInstance().setInstanceID(messageObj.optJSONObject("currentbean").optLong("id"));

                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                    // A user ID of 0, which optLong returns when userid is absent, is stored as
                    // null.
                    MDHThreadLocal.setUserId(userID == 0 || userID == JSONObject.NULL ? null : userID);

                    DataSyncUtil.getInstance().consumeMQueueData(messageObj);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception while processing sync bean " + ex.getMessage());
                    StackTraceElement[] traceElements = ex.getStackTrace();
                    Arrays.stream(traceElements).forEach(traceElement -> LOGGER.log(Level.INFO, " at " + traceElement.toString()));
                } finally {

                    MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
                    MDHThreadLocal.setUserId(currentUserID);

                    DataSyncUtil.getInstance().resetCurrentSyncObject();
                }
            }
        }
    }
}
