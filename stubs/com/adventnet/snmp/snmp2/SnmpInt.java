/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpInt): an INTEGER value;
 * toValue() gives an Integer.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;

public class SnmpInt extends SnmpVar
{
	private final int value;

	public SnmpInt(Integer32 variable)
	{
		super(variable);
		this.value = variable.getValue();
	}

	@Override
	public Object toValue()
	{
		return Integer.valueOf(value);
	}
}
