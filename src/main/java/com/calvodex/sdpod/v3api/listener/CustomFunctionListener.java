/*
 * Generates or clears a callback auth token for custom functions before they are saved, and keeps
 * bot actions in step with functions whose module is "zia". beforeDBEvent sets the token on add
 * and on updates that touch is_callback_exposed, and for deletes checks whether a bot action still
 * uses the function. That check stores the action id in a field that afterDBEvent reads to delete
 * the bot action once the function row is gone. Updates to "zia" functions push name and
 * description to the bot action after the save.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CustomFunctionListener implements EntityListener{
	
	/**
	 * Carries the bot action id from beforeDBEvent to afterDBEvent of the same delete; null means
	 * no bot action is removed.
	 */
	private Long ziaBotActionId = null;
	
	@Override	 
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EntityBeanObject newBeanObj = event.new_beanobj;
		Map<String, FieldDiff> diffMap = event.differingValues;

		// Every add gets a token decision, but an update only does when is_callback_exposed is
		// among the changed fields, so other updates leave the stored token as it is.
		if(event.getType().equals(EventType.ADD) || (event.getType().equals(EventType.UPDATE) && diffMap!=null && diffMap.containsKey("is_callback_exposed"))){

			if(newBeanObj.optBoolean("is_callback_exposed")){
				
				// The key is the dashless random UUID (32 hex characters), then api_name, then the
				// helpdesk id; for api_name "notify" and helpdesk 5 it ends in "notify5". It is
				// uppercased and then passed through SDPAPIUtil.encrypt.
				String key = UUID.randomUUID().toString().replaceAll("-", "") + newBeanObj.getString("api_name") + MDHThreadLocal.getHelpdesk().toString();
                key = SDPAPIUtil.encrypt(key.toUpperCase());
                newBeanObj.put("auth_token",key);
			}
			else{
				// A function that is not exposed has its token cleared to JSON null.
				newBeanObj.put("auth_token",JSONObject.NULL);
			}		
		} 
		else if(event.getType().equals(EventType.DELETE))
		{
			EntityBeanObject oldBeanObj = event.old_ro_beanobj;
			// The module must be present and not JSON null before its name is read; otherwise no
			// bot check is made.
			if(oldBeanObj.has("module") && !oldBeanObj.get("module").equals(JSONObject.NULL)){
				String module = oldBeanObj.getJSONObject("module").optString("name");
				if("zia".equalsIgnoreCase(module))
				{
					// Reset first, so an id left from an earlier delete is never reused for this
					// one.
					ziaBotActionId = null;
					Long customFunctionId = oldBeanObj.getId();
					
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					JSONObject customAction = sdpBridge.getCustomFunctionUsedInBot(customFunctionId);
					
					// While a bot action still uses the function, the delete is refused with code
					// 4000 and nothing is stored for afterDBEvent.
					if(customAction.getBoolean("is_action_in_use"))
					{
						SDResourceBundle bnd = new SDResourceBundle(event.request.userId);
						throw new SDPAPIException(bnd.getString("dre.delete.function.error",new String[]{" "}), 4000);
					}
					if(customAction.has("action_id")){
						ziaBotActionId = (Long) customAction.get("action_id");
					}
				}							
			}
		}	
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if(event.getType().equals(EventType.DELETE))
		{
			EntityBeanObject oldBeanObj = event.old_ro_beanobj;
			if(oldBeanObj.has("module") && !oldBeanObj.get("module").equals(JSONObject.NULL)){
				
				String module = oldBeanObj.getJSONObject("module").optString("name");
				// Removes the bot action only when beforeDBEvent recorded its id.
				if("zia".equalsIgnoreCase(module) && ziaBotActionId != null)
				{
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.deleteZiaBotAction(ziaBotActionId);
				}							
			}
		} else if(event.getType().equals(EventType.UPDATE)){
			EntityBeanObject newBeanObj = event.new_beanobj;
			if(newBeanObj.has("module") && !newBeanObj.get("module").equals(JSONObject.NULL)){
				String module = newBeanObj.getJSONObject("module").optString("name");
				if("zia".equalsIgnoreCase(module))
				{
					// Runs on every update of a "zia" function, whichever fields changed.
					JSONObject customFunctionObject = new JSONObject();
					customFunctionObject.put("id", newBeanObj.getId());
					customFunctionObject.put("name", newBeanObj.get("name"));
					customFunctionObject.put("description", newBeanObj.get("description"));
					customFunctionObject.put("user_id", event.request.userId);
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.updateZiaBotAction(customFunctionObject);
				}							
			}
		}
		
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	

}
