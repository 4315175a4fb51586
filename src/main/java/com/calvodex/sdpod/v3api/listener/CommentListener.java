/*
 * Handles comment side effects around the database write. For adds and updates on non-dynamic
 * parents, `handleMentions` runs before the write. After the write, the mentions and parent
 * comment stored on the request are copied onto the bean with the parent entity details, then
 * custom triggers run and mention or reply notifications go out. A comment saved through the
 * `reply` convenience operation also gets a user audit entry.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListener implements EntityListener {


    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {

        EventType eventType = entityEvent.getType();

        if ((eventType == EventType.ADD||eventType == EventType.UPDATE) && !entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity()) {
            CommentUtil.getInstance().handleMentions(entityEvent);
        }

    }
    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {

        APIRequest apiRequest = entityEvent.request;
        EventType eventType = entityEvent.getType();

        CommentBean bean = (CommentBean) (Object) entityEvent.new_beanobj;

        boolean isDyanmicEntity = entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity();

        if ((eventType == EventType.ADD || eventType == EventType.UPDATE) && !isDyanmicEntity) {

            // These values are read back from the request's transient store, where they were set
            // before this callback.
            bean.setMentions((List) apiRequest.getTransientValue("mentions"));
            bean.setParentBean((CommentBean) apiRequest.getTransientValue("parentCommentBean"));

            String parentEntity = entityEvent.getNavigationInfo().getParentEntity().getName();
            bean.setParentEntity(parentEntity);
            bean.setParentEntityId(entityEvent.getNavigationInfo().getParentId());

            CommentUtil.getInstance().handleCustomtriggers(entityEvent);

            ArrayList<String> notTypes = new ArrayList<>();
            notTypes.add("comment-mention");

            // A reply notification is added only when the parent comment's owner is not among the
            // mentions. A mentioned parent owner therefore gets only the mention notification.
            if (bean.getParentBean() != null && !bean.getMentions().contains(bean.getParentBean().getCommentOwner())) {
                notTypes.add("comment-reply");
            }

            // Notification failures are printed and swallowed, so the save is not failed and the
            // audit step below still runs.
            try {
                //Queue the notifications as a job when the scheduler is running
                if (JobScheduler.isJobSchedulerRunning()) {

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("ENTITY_NAME", "Comment");
                    jsonObject.put("NOTIFY_FROM", "CommentAPI");
                    jsonObject.put("ENTITY_ID", bean.getId());
                    jsonObject.put("path",APIFrameworkUtil.getPath(entityEvent.getNavigationInfo(),entityEvent.getEntity(),bean.getId()));
                    jsonObject.put("mentions", new JSONArray(bean.getMentions()));

                        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                        // The JSON input carries ids, the path and the mentions, while the bean
                        // and notification types travel in the object store.
                        jobInputObjectStore.addObject("commentBean", bean);
                        jobInputObjectStore.addObject("notTypes", notTypes);
                        JobInput jobInput = new JobInput(jsonObject);

                        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
                }
                else {
                            // Without a running scheduler, notifications are sent inline in this
                            // call.
                            CommentUtil.getInstance().sendNotifications(bean, entityEvent.getNavigationInfo(), notTypes);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }

        // Runs for any event type and for dynamic parents too, whenever the request's convenience
        // operation is `reply`.
        if ("reply".equals(apiRequest.convenienceOperationName)) {

            JSONObject userAudit = new JSONObject();

            userAudit.put("action", eventType);
            // For dynamic parents the bean's parent entity was never set above, so the navigation
            // parent's name is used instead.
            userAudit.put("module", isDyanmicEntity ? entityEvent.getNavigationInfo().getParentEntity().getName() : bean.getParentEntity());
            userAudit.put("module_id", entityEvent.getNavigationInfo().getParentId());
            userAudit.put("mode", "application");
            userAudit.put("sub_module", "comment_reply");
            userAudit.put("sub_module_id", bean.getId());

            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }
    }

}
