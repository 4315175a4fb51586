/*
 * Bean carrying agent scan settings from a form: two boolean modes that start false and nine
 * strings that start null, each with a setter and a get-prefixed getter. No value is checked or
 * converted on the way in or out.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AgentScanDefForm extends ActionForm
{
/**
 * The two modes are separate flags, so nothing here stops both from being true or both false;
 * their getters use the get prefix, not is.
 */
private boolean agentMode=false;	
private boolean agentLessMode=false;
private String saveButton;
private String serverName;
private String serverIP;
/**
 * Ports are held as strings; a caller that needs numbers must parse them and deal with blank or
 * non-numeric input.
 */
private String serverPort;
private String protocol;
private String agentPort;
private String scanAtBoot;
private String updateMSI;
private String methods;

	public void setAgentMode(boolean boolValue)
	{
		this.agentMode=boolValue;
	}

	public boolean getAgentMode()
	{
		return this.agentMode;
	}

	public void setAgentLessMode(boolean boolValue)
	{
		this.agentLessMode=boolValue;
	}

	public boolean getAgentLessMode()
	{
		return this.agentLessMode;
	}

	public void setSaveButton(String saveButtonArg)
	{
		this.saveButton=saveButtonArg;
	}

	public String getSaveButton()
	{
		return this.saveButton;
	}

	public void setServerName(String serverNameArg)
	{
		this.serverName=serverNameArg;
	}

	public String getServerName()
	{
		return this.serverName;
	}
	
	public void setServerIP(String serverIPArg)
	{
		this.serverIP=serverIPArg;
	}

	public String getServerIP()
	{
		return this.serverIP;
	}
	
	public void setServerPort(String serverPortArg)
	{
		this.serverPort=serverPortArg;
	}

	public String getServerPort()
	{
		return this.serverPort;
	}
	
	public void setProtocol(String protocolArg)
	{
		this.protocol=protocolArg;
	}

	public String getProtocol()
	{
		return this.protocol;
	}
	
	public void setAgentPort(String agentPortArg)
	{
		this.agentPort=agentPortArg;
	}

	public String getAgentPort()
	{
		return this.agentPort;
	}

	public void setScanAtBoot(String scanAtBootArg)
	{
		this.scanAtBoot=scanAtBootArg;
	}

	public String getScanAtBoot()
	{
		return this.scanAtBoot;
	}

	public void setUpdateMSI(String updateMSIArg)
	{
		this.updateMSI=updateMSIArg;
	}

	public String getUpdateMSI()
	{
		return this.updateMSI;
	}

	public void setMethods(String methodsArg)
	{
		this.methods=methodsArg;
	}

	public String getMethods()
	{
		return this.methods;
	}
}
