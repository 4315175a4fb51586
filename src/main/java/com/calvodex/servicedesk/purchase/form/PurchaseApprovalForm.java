/*
 * Request parameters for one approval step, read by PurchaseFactory to pick the approval level and
 * decide whether mails go out.
 */
package com.calvodex.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A purchase request's approval step: the request, its approval level, whether and to whom mail goes.
 */
public class PurchaseApprovalForm extends ActionForm
{
	private Long requestId;

	public Long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}

	/**
	 * The level's number within the request; PurchaseFactory uses it only when approvalLevelId is
	 * null, and treats null as level 1.
	 */
	private Long approvalLevel;

	public Long getApprovalLevel()
	{
		return approvalLevel;
	}

	public void setApprovalLevel(Long approvalLevel)
	{
		this.approvalLevel = approvalLevel;
	}

	/**
	 * The level's own row id, which takes precedence over approvalLevel when set.
	 */
	private Long approvalLevelId;

	public Long getApprovalLevelId()
	{
		return approvalLevelId;
	}

	public void setApprovalLevelId(Long approvalLevelId)
	{
		this.approvalLevelId = approvalLevelId;
	}

	/**
	 * Defaults to false, so no mail is sent unless it is set.
	 */
	private boolean enableMailNotify;

	public boolean isEnableMailNotify()
	{
		return enableMailNotify;
	}

	public void setEnableMailNotify(boolean enableMailNotify)
	{
		this.enableMailNotify = enableMailNotify;
	}

	private String module;

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	private String mailIds;

	public String getMailIds()
	{
		return mailIds;
	}

	public void setMailIds(String mailIds)
	{
		this.mailIds = mailIds;
	}
}
