/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpVar): a value read from an
 * agent, over an SNMP4J variable. equals(String) compares the shown text, as the callers do with
 * "NULL".
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpVar
{
	private final Variable variable;

	protected SnmpVar()
	{
		this.variable = null;
	}

	protected SnmpVar(Variable variable)
	{
		this.variable = variable;
	}

	/** The value of an SNMP4J variable: an SnmpInt for integers, an SnmpOID for identifiers. */
	public static SnmpVar of(Variable variable)
	{
		if (variable instanceof Integer32)
		{
			return new SnmpInt((Integer32) variable);
		}
		if (variable instanceof OID)
		{
			return new SnmpOID((OID) variable);
		}
		return new SnmpVar(variable);
	}

	public Object toValue()
	{
		if (variable instanceof OctetString)
		{
			return toString();
		}
		return variable == null || variable instanceof Null ? null : variable.toLong();
	}

	/** The raw bytes of a string value (a MAC address), else those of its text. */
	public byte[] toBytes()
	{
		return variable instanceof OctetString ? ((OctetString) variable).getValue() : toString().getBytes();
	}

	/** Printable strings as text, other octet strings as hex, absent values as "NULL". */
	@Override
	public String toString()
	{
		if (variable == null || variable instanceof Null)
		{
			return "NULL";
		}
		if (variable instanceof OctetString && !((OctetString) variable).isPrintable())
		{
			return ((OctetString) variable).toHexString();
		}
		return variable.toString();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof String)
		{
			return toString().equals(other);
		}
		return other instanceof SnmpVar && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
