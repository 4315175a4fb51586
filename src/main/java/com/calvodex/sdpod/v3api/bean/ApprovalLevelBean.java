/*
 * Reads an approval level record; getStatus reduces the status reference to its id through
 * getIDForRefEntity.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An approval level of a module's record: its status (ApprovalStatus id), its rule and its
 * approvals.
 */
public class ApprovalLevelBean extends EntityBeanObject
{
	public Long getStatus()
	{
		return getIDForRefEntity(opt("status"));
	}
}
