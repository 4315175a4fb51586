/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.TelnetProtocolOptionsImpl):
 * Telnet login settings, with the texts that the login and password prompts end with.
 */
package com.adventnet.cli.transport;

public class TelnetProtocolOptionsImpl implements CLIProtocolOptions
{
	private String remoteHost;
	private int remotePort = 23;
	private String loginName;
	private String password;
	private String[] promptList = {"$", "#", ">"};
	private String loginPrompt = "login:";
	private String passwdPrompt = "Password:";

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String[] getPromptList()
	{
		return promptList;
	}

	public void setPromptList(String[] promptList)
	{
		this.promptList = promptList;
	}

	public String getLoginPrompt()
	{
		return loginPrompt;
	}

	public void setLoginPrompt(String loginPrompt)
	{
		this.loginPrompt = loginPrompt;
	}

	public String getPasswdPrompt()
	{
		return passwdPrompt;
	}

	public void setPasswdPrompt(String passwdPrompt)
	{
		this.passwdPrompt = passwdPrompt;
	}
}
