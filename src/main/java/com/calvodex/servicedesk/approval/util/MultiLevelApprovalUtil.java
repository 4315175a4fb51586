package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.cache.CacheManager;

/**
 * Multi-level approvals: the approval statuses (ApprovalStatus ids) that the approval levels and
 * the approvals of requests and purchases take; a user's pending-approvals count is cached
 * (PENDING_APPROVALS_COUNT_<user id>) and dropped at his sign-in so that it is counted afresh.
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

	public void dropPendingApprovalsCountCacheForUser(Long userId)
	{
		CacheManager.getCacheRepository().removeFromCache("PENDING_APPROVALS_COUNT_" + userId);
	}
}
