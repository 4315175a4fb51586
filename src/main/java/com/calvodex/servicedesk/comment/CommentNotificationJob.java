/*
 * Sends the notifications of one comment as a scheduled job. The job reads the stored comment and
 * notification types, rebuilds the reference to the record from the comment's parent entity name
 * and id, and hands both to CommentUtil.sendNotifications.
 */
package com.calvodex.servicedesk.comment;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.jobexecutors.AEJobExecutorImpl;

import java.util.List;

/**
 * The one-time job (COMMENT_NOTIFICATION_JOB) that CommentListener queues for a comment: sends
 * its notifications about the record it is on; the comment (with that record) and the kinds of
 * notification are kept in the job's object store ("commentBean", "notTypes").
 */
public class CommentNotificationJob extends AEJobExecutorImpl
{
	public CommentNotificationJob(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception
	{
		CommentBean comment = (CommentBean) jobInfoObject.getJobInputObjectStore().getObject("commentBean");
		// The object store returns an Object, so this cast is unchecked. A missing entry gives
		// null, which fails in the loop of sendNotifications.
		List<String> types = (List<String>) jobInfoObject.getJobInputObjectStore().getObject("notTypes");
		// Only the entity and the record id are set, because sendNotifications reads only
		// getParentEntity and getParentId.
		NavigationInfo record = new NavigationInfo(Entity.getByName(comment.getParentEntity()), comment.getParentEntityId(), null, null);
		CommentUtil.getInstance().sendNotifications(comment, record, types);
	}
}
