/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.CLIProtocolOptions): where and
 * as whom a CLI session logs in.
 */
package com.adventnet.cli.transport;

public interface CLIProtocolOptions
{
	String getRemoteHost();

	int getRemotePort();

	String getLoginName();

	String getPassword();

	/** The shell prompts that end a response (the ends of the prompt lines, as "$" or "#"). */
	String[] getPromptList();
}
