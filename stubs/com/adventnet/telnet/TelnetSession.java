/*
 * Stand-in for the maker's Telnet library (com.adventnet.telnet.TelnetSession): the product only
 * names the type; sessions are opened through com.adventnet.cli.CLISession.
 */
package com.adventnet.telnet;

public class TelnetSession
{
}
