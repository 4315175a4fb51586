/*
 * Data holder for one network adapter of a scan. Single-valued facts are replaced by their
 * setters, while the four address lists only grow, because each of their setters appends. Readers
 * get the stored lists themselves, so values are read back in the order they were set.
 */
package com.adventnet.servicedesk.asset;

import java.util.ArrayList;
import java.util.List;

/**
 * One network adapter of a scanned workstation; an adapter may carry several IP addresses,
 * gateways, DNS servers and subnets.
 */
public class NetworkInfo
{
	/**
	 * Scalar facts start null and are overwritten by each set.
	 */
	private String name;
	/**
	 * The index, DHCP state and DHCP times are kept as given text; none of them is parsed or
	 * checked.
	 */
	private String index;
	private String macAddress;
	private String domain;
	private String host;
	private String dhcpEnabled;
	private String dhcpObtained;
	private String dhcpExpiry;
	private String dhcpServer;
	/**
	 * The lists are final and created empty, so their getters never return null.
	 */
	private final List<String> ipAddress = new ArrayList<String>();
	private final List<String> gateway = new ArrayList<String>();
	private final List<String> dnsServer = new ArrayList<String>();
	private final List<String> subnet = new ArrayList<String>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIndex()
	{
		return index;
	}

	public void setIndex(String index)
	{
		this.index = index;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getDhcpEnabled()
	{
		return dhcpEnabled;
	}

	public void setDhcpEnabled(String dhcpEnabled)
	{
		this.dhcpEnabled = dhcpEnabled;
	}

	public String getDhcpObtained()
	{
		return dhcpObtained;
	}

	public void setDhcpObtained(String dhcpObtained)
	{
		this.dhcpObtained = dhcpObtained;
	}

	public String getDhcpExpiry()
	{
		return dhcpExpiry;
	}

	public void setDhcpExpiry(String dhcpExpiry)
	{
		this.dhcpExpiry = dhcpExpiry;
	}

	public String getDhcpServer()
	{
		return dhcpServer;
	}

	public void setDhcpServer(String dhcpServer)
	{
		this.dhcpServer = dhcpServer;
	}

	/** The ipAddress values in the order given. */
	public List<String> getIpAddress()
	{
		// The stored list itself is returned, so changes a caller makes to it change this adapter.
		return ipAddress;
	}

	/** Adds one value: a card may have several. */
	public void setIpAddress(String value)
	{
		// Nothing is replaced or deduplicated: setting the same address twice stores it twice, and
		// a null is stored as an element.
		ipAddress.add(value);
	}

	/** The gateway values in the order given. */
	public List<String> getGateway()
	{
		return gateway;
	}

	/** Adds one value: a card may have several. */
	public void setGateway(String value)
	{
		gateway.add(value);
	}

	/** The dnsServer values in the order given. */
	public List<String> getDnsServer()
	{
		return dnsServer;
	}

	/** Adds one value: a card may have several. */
	public void setDnsServer(String value)
	{
		dnsServer.add(value);
	}

	/** The subnet values in the order given. */
	public List<String> getSubnet()
	{
		return subnet;
	}

	/** Adds one value: a card may have several. */
	public void setSubnet(String value)
	{
		subnet.add(value);
	}
}
