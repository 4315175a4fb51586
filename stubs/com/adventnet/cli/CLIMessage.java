/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.CLIMessage): a command sent to a CLI
 * session, and the session's response to it.
 */
package com.adventnet.cli;

public class CLIMessage
{
	private String data;
	private boolean promptEcho = true;
	private boolean commandEcho = true;
	private String cliPrompt;
	private String messageSuffix;
	private int requestTimeout = -1;
	private boolean partialResponse;

	public CLIMessage(String data)
	{
		this.data = data;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	/** Whether the response keeps the prompt that ended it. */
	public boolean getPromptEcho()
	{
		return promptEcho;
	}

	public void setPromptEcho(boolean promptEcho)
	{
		this.promptEcho = promptEcho;
	}

	/** Whether the response keeps the echo of the command. */
	public boolean getCommandEcho()
	{
		return commandEcho;
	}

	public void setCommandEcho(boolean commandEcho)
	{
		this.commandEcho = commandEcho;
	}

	public String getCLIPrompt()
	{
		return cliPrompt;
	}

	public void setCLIPrompt(String cliPrompt)
	{
		this.cliPrompt = cliPrompt;
	}

	/** Sent after the command instead of the line end. */
	public String getMessageSuffix()
	{
		return messageSuffix;
	}

	public void setMessageSuffix(String messageSuffix)
	{
		this.messageSuffix = messageSuffix;
	}

	/** Milliseconds to wait for the prompt; -1 takes the session's. */
	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/** True when the wait ended before the prompt came: the data is what had arrived. */
	public boolean getPartialResponse()
	{
		return partialResponse;
	}

	public void setPartialResponse(boolean partialResponse)
	{
		this.partialResponse = partialResponse;
	}
}
