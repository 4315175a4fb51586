/*
 * Reads a comment record's owner and parent ids, and holds what the comment listener gathers for
 * notifications in plain fields. Those fields are not keys of the JSON, so they stay out of the
 * record's JSON form.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment record: its owner (created_by) and the comment it replies to (parent), and what the
 * comment listener gathers for its notifications (the users mentioned, the parent comment, and
 * the record the comment is on).
 */
public class CommentBean extends EntityBeanObject
{
	/**
	 * Never null: it starts empty, and setMentions turns null into a new empty list.
	 */
	private List mentions = new ArrayList();
	private CommentBean parentBean;
	private String parentEntity;
	private Long parentEntityId;

	public Long getCommentOwner()
	{
		return getIDForRefEntity(opt("created_by"));
	}

	public Long getParentID()
	{
		return getIDForRefEntity(opt("parent"));
	}

	public List getMentions()
	{
		return mentions;
	}

	public void setMentions(List mentions)
	{
		// The list passed in is kept, not copied, so later changes to it show through getMentions.
		this.mentions = mentions != null ? mentions : new ArrayList();
	}

	public CommentBean getParentBean()
	{
		return parentBean;
	}

	public void setParentBean(CommentBean parentBean)
	{
		this.parentBean = parentBean;
	}

	public String getParentEntity()
	{
		return parentEntity;
	}

	public void setParentEntity(String parentEntity)
	{
		this.parentEntity = parentEntity;
	}

	public Long getParentEntityId()
	{
		return parentEntityId;
	}

	public void setParentEntityId(Long parentEntityId)
	{
		this.parentEntityId = parentEntityId;
	}
}
