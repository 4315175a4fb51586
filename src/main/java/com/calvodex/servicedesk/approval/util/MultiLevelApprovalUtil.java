package com.calvodex.servicedesk.approval.util;

/**
 * Multi-level approvals: the approval statuses (ApprovalStatus ids) that the approval levels and
 * the approvals of requests and purchases take.
 */
public class MultiLevelApprovalUtil
{
	public static final Long to_be_sent = 1L;

	public static final Long pending = 2L;

	public static final Long approved = 3L;

	public static final Long denied = 4L;

	public static final Long pending_clarification = 5L;

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance()
	{
		return INSTANCE;
	}
}
