/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl):
 * SSH login settings: a password, or a private key (PEM/OpenSSH text) with the password as its
 * passphrase.
 */
package com.adventnet.cli.transport.ssh;

import com.adventnet.cli.transport.CLIProtocolOptions;

public class SshProtocolOptionsImpl implements CLIProtocolOptions
{
	private String remoteHost;
	private int remotePort = 22;
	private String loginName;
	private String password;
	private byte[] privateKeyData;
	private String[] promptList = {"$", "#", ">"};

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

	public byte[] getPrivateKeyData()
	{
		return privateKeyData;
	}

	public void setPrivateKeyData(byte[] privateKeyData)
	{
		this.privateKeyData = privateKeyData;
	}

	public String[] getPromptList()
	{
		return promptList;
	}

	public void setPromptList(String[] promptList)
	{
		this.promptList = promptList;
	}
}
