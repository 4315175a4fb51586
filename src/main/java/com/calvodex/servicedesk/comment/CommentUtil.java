/*
 * Handles comments at three points. handleMentions runs before the write and parks the mention ids
 * and the parent comment on the request as transient values. handleCustomtriggers runs the
 * workflow trigger rules after the write. sendNotifications, called from CommentNotificationJob,
 * turns the mentions and the parent's owner into one bell notification per type.
 */
package com.calvodex.servicedesk.comment;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments on records: the users a comment mentions, the trigger rules of comments, and the bell
 * notifications of a comment to the users it mentions and to the owner of the comment it replies
 * to.
 */
public class CommentUtil
{
	private static final CommentUtil INSTANCE = new CommentUtil();

	public static CommentUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Before a comment is stored: the users it mentions (its "mentions", [{id}], not stored with
	 * it) go to the request as "mentions" (their ids), and the comment it replies to ("parent") as
	 * "parentCommentBean".
	 */
	public void handleMentions(EntityEvent event) throws Exception
	{
		EntityBeanObject comment = event.new_beanobj;
		APIRequest request = event.request;
		List<Long> mentions = new ArrayList<>();
		// remove takes the mentions out of the bean, so only the copy kept here survives and they
		// are never stored with the comment.
		Object given = comment.remove("mentions");
		for (int i = 0; given instanceof JSONArray && i < ((JSONArray) given).length(); i++)
		{
			Object user = ((JSONArray) given).get(i);
			// Each entry may be an object with an id or a bare id, so {"id":5} and "5" both give
			// 5. Any other text that is not a number throws.
			mentions.add(user instanceof JSONObject ? ((JSONObject) user).getLong("id") : Long.valueOf(user.toString()));
		}
		request.setTransientValue("mentions", mentions);
		// The parent is loaded under the comment's own entity name, so a reply's parent must be a
		// comment of the same kind.
		Long parentId = comment.getIDForRefEntity(comment.opt("parent"));
		if (parentId != null)
		{
			request.setTransientValue("parentCommentBean", SDPAPIUtil.getEntityBeanObject(event.getEntity().getName(), parentId));
		}
	}

	/** Runs the trigger rules that the workflow configuration has for comments. */
	public void handleCustomtriggers(EntityEvent event) throws Exception
	{
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(event.getEntity().getName());
		if (util.isPresent())
		{
			// With no old bean the event is a creation, so the rules see ADD; otherwise they see
			// UPDATE.
			EntityOperation op = event.old_ro_beanobj == null ? EntityOperation.ADD : EntityOperation.UPDATE;
			util.get().invokeWorkFlow(WorkFlowConfig.WorkFlowType.TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, event.new_beanobj, event.old_ro_beanobj, op, null);
		}
	}

	/**
	 * The comment's bell notifications about the record it is on: "comment-mention" to the users
	 * it mentions, "comment-reply" to the owner of the comment it replies to; never to the
	 * comment's own owner.
	 */
	public void sendNotifications(CommentBean comment, NavigationInfo navigationInfo, List<String> notificationTypes) throws Exception
	{
		Long owner = comment.getCommentOwner();
		for (String type : notificationTypes)
		{
			// Each type gets a fresh set, so duplicate mentions collapse into one recipient, kept
			// in the order they were first mentioned.
			Set<Long> users = new LinkedHashSet<>();
			if ("comment-mention".equals(type))
			{
				for (Object user : comment.getMentions())
				{
					users.add(Long.valueOf(user.toString()));
				}
			}
			else if ("comment-reply".equals(type) && comment.getParentBean() != null && comment.getParentBean().getCommentOwner() != null)
			{
				users.add(comment.getParentBean().getCommentOwner());
			}
			// The owner is removed after collecting, so a self-mention or a reply to one's own
			// comment notifies nobody. Owner 7 mentioning 7 and 9 notifies only 9.
			users.remove(owner);
			// A type other than the two known ones leaves the set empty, and nothing is sent.
			if (!users.isEmpty())
			{
				TechnicianSpaceUtil.getInstance().addNotification(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), type, owner, users);
			}
		}
	}
}
