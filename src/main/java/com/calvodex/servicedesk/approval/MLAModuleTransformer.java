/*
 * Holds one no-op method; every module registered through MultiLevelApprovalUtil.register gets an
 * instance of it, so none of them changes the entity bean, list info or extra info passed in.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/**
 * A module's part in shaping approval, level and history output, run by ApprovalTransformer after
 * the shared changes (registered as "approval_transformer"). The modules of this build show their
 * approvals as the shared transformer leaves them.
 */
public class MLAModuleTransformer
{
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
	{
	}
}
