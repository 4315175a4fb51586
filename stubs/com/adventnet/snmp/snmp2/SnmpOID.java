/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpOID): an object identifier.
 * An identifier without a leading dot is relative to mib-2 (.1.3.6.1.2.1), as the callers write
 * them ("1.2.0" is sysObjectID.0). Shown with a leading dot.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID extends SnmpVar
{
	private static final String MIB2 = ".1.3.6.1.2.1.";

	private final OID oid;

	public SnmpOID(String oid)
	{
		String text = oid.trim();
		this.oid = new OID(text.startsWith(".") ? text.substring(1) : MIB2.substring(1) + text);
	}

	public SnmpOID(OID oid)
	{
		this.oid = new OID(oid);
	}

	public OID toOID()
	{
		return oid;
	}

	@Override
	public Object toValue()
	{
		return toString();
	}

	@Override
	public byte[] toBytes()
	{
		return toString().getBytes();
	}

	@Override
	public String toString()
	{
		return "." + oid.toDottedString();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof SnmpOID)
		{
			return oid.equals(((SnmpOID) other).oid);
		}
		return other instanceof String && (toString().equals(other) || oid.toDottedString().equals(other));
	}

	@Override
	public int hashCode()
	{
		return oid.hashCode();
	}
}
