package com.calvodex.servicedesk.network.util;

/**
 * Base of the network utilities of the discovery (IpUtil): the address arithmetic, ping and
 * broadcast helpers live in the subclasses.
 */
public class NetworkUtil
{
}
