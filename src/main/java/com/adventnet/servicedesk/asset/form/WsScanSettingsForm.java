/*
 * Carries the fields of the scan-settings form as plain strings: the workstation and CI ids, the
 * isCI flag, rdsId, agentAction, and one field for each submit choice (save, saveandScan,
 * saveandInstall). Each field has a getter and setter with no checks or conversion, so callers
 * read ids and flags as text and parse them themselves.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the scan-credential settings of one or many assets and CIs.
 */
public class WsScanSettingsForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String wsId;
	private String ciId;
	/**
	 * isCI is kept as text, not a boolean, so callers compare its value themselves.
	 */
	private String isCI;
	private String rdsId;
	private String agentAction;
	private String save;
	private String saveandScan;
	private String saveandInstall;

	public String getWsId()
	{
		return wsId;
	}

	public void setWsId(String wsId)
	{
		this.wsId = wsId;
	}

	public String getCiId()
	{
		return ciId;
	}

	public void setCiId(String ciId)
	{
		this.ciId = ciId;
	}

	public String getIsCI()
	{
		return isCI;
	}

	public void setIsCI(String isCI)
	{
		this.isCI = isCI;
	}

	public String getRdsId()
	{
		return rdsId;
	}

	public void setRdsId(String rdsId)
	{
		this.rdsId = rdsId;
	}

	public String getAgentAction()
	{
		return agentAction;
	}

	public void setAgentAction(String agentAction)
	{
		this.agentAction = agentAction;
	}

	public String getSave()
	{
		return save;
	}

	public void setSave(String save)
	{
		this.save = save;
	}

	public String getSaveandScan()
	{
		return saveandScan;
	}

	public void setSaveandScan(String saveandScan)
	{
		this.saveandScan = saveandScan;
	}

	public String getSaveandInstall()
	{
		return saveandInstall;
	}

	public void setSaveandInstall(String saveandInstall)
	{
		this.saveandInstall = saveandInstall;
	}
}
