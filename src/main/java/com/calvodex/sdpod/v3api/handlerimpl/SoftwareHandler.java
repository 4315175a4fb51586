/*
 * Routes three convenience UPDATE operations on software to the software utilities and passes
 * every other request to the default handling. The ids come from the input's entity id list, or
 * else from the request's single id. Compliance accepts any number of ids. The two reconcile
 * operations check update authorization, need exactly two ids, and turn a false result or a
 * failing call into an SDPAPIException.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of software: the operations of the software pages on several software at once.
 * _validate_reconcile and _reconcile take the software kept and the one merged into it (the ids in
 * that order) through SoftwareUtil; _calculate_compliance calculates the compliance of the given
 * software. A refusal of the reconcile answers its message.
 */
public class SoftwareHandler extends DefaultEntityHandler
{
	public SoftwareHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		String op = apiRequest.convenienceOperationName;
		if (apiRequest.operation != EntityOperation.UPDATE || !("_validate_reconcile".equals(op) || "_reconcile".equals(op) || "_calculate_compliance".equals(op)))
		{
			return super.handleOperation(apiRequest);
		}
		// Input ids win over the request's id: input [5, 9] gives [5, 9], no input ids with
		// entityId 5 gives [5], and with neither the request is refused with 4007.
		Long[] ids = apiRequest.inputData != null && apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : apiRequest.entityId != null ? new Long[] { apiRequest.entityId } : null;
		if (ids == null)
		{
			throw new SDPAPIException(4007);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(op);
		if ("_calculate_compliance".equals(op))
		{
			new CalculateCompliance().calculate(ids);
		}
		else
		{
			checkAuthorization(apiRequest, EntityOperation.UPDATE, null, true);
			if (ids.length != 2)
			{
				throw new SDPAPIException(4007);
			}
			boolean valid;
			try
			{
				valid = "_reconcile".equals(op) ? SoftwareUtil.getInstance().softwaresReconcile(ids[0], ids[1]) : SoftwareUtil.getInstance().validationSoftwaresReconcile(ids[0], ids[1]);
			}
			catch (Exception e)
			{
				// An SDPAPIException, or an exception with no message, is rethrown as it is; any
				// other message becomes a 4000 error carrying that message.
				throw e instanceof SDPAPIException || e.getMessage() == null ? e : new SDPAPIException(e.getMessage(), 4000, null, true);
			}
			if (!valid)
			{
				throw new SDPAPIException("sdp.software.reconcile.error.message", 4000);
			}
			// Only the validation answers with data, the two software records in id order; the
			// reconcile itself answers with the messages object alone.
			if ("_validate_reconcile".equals(op))
			{
				JSONArray softwares = new JSONArray();
				for (Long id : ids)
				{
					softwares.put(get(id));
				}
				er.setData(new JSONObject().put("softwares", softwares));
			}
		}
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
}
