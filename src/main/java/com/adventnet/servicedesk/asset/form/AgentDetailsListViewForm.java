/*
 * Holds four string values for an agent-details list view (an agent filter, a workstation id
 * string, a CI id string and an action name) in fields that start null. The getter and setter
 * pairs store and return them without checking or converting.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AgentDetailsListViewForm extends ActionForm  {
	
	private String agentFilter = null;

	/**
	 * The word after set/get already starts in lowercase, so JavaBeans introspection still reads
	 * this pair as the property agentFilter.
	 */
	public void setagentFilter(String agentFilterArg){
		agentFilter = agentFilterArg;
	}
	public String getagentFilter(){
		return  agentFilter;
	}
	
	private String wsIds = null;
	 
	public void setWsIds(String wsIdsArg){
		wsIds = wsIdsArg;
	}

	public String getWsIds(){
		return wsIds;
	}
	
	private String ciIds = null;
			 
	public void setCiIds(String ciIdsArg){
		ciIds = ciIdsArg;
	}

	public String getCiIds(){
		return ciIds;
	}
	
	private String actionName = null;
	 
	public void setActionName(String actionNameArg){
		actionName = actionNameArg;
	}

	public String getActionName(){
	return actionName;
	}

}
