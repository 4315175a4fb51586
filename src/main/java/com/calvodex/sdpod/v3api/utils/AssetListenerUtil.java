/*
 * Records, for asset delete events only, two ids that later steps of the same request need once
 * the asset row is gone. It stores them as transient values on the event's request. One shared
 * instance serves all callers and holds no state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

/**
 * What the asset listener needs to know before an asset changes.
 */
public class AssetListenerUtil
{
	private static final AssetListenerUtil INSTANCE = new AssetListenerUtil();

	public static AssetListenerUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Before an asset is deleted: the asset it was used by ("parentId", whose cost is then worked
	 * out again) and its open loan ("loan_id", then closed), kept on the request.
	 */
	public void preProcess(EntityEvent event) throws Exception
	{
		// Any other event type, or an old record that is not an asset, leaves the request
		// untouched.
		if (!EventType.DELETE.equals(event.getType()) || !(event.old_ro_beanobj instanceof AssetBean))
		{
			return;
		}
		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;
		Long parentId = oldBean.getUsedByAssetID();
		if (parentId != null)
		{
			event.request.setTransientValue("parentId", parentId);
		}
		// The loan is looked up here, before the delete goes through. No open loan (null) means no
		// "loan_id" key is set.
		Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(oldBean.getId());
		if (loanId != null)
		{
			event.request.setTransientValue("loan_id", loanId);
		}
	}
}
