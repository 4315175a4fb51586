/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpVarBind): an identifier
 * with its value.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind
{
	private final SnmpOID objectID;
	private final SnmpVar variable;

	public SnmpVarBind(VariableBinding binding)
	{
		this.objectID = new SnmpOID(binding.getOid());
		this.variable = SnmpVar.of(binding.getVariable());
	}

	public SnmpOID getObjectID()
	{
		return objectID;
	}

	public SnmpVar getVariable()
	{
		return variable;
	}

	@Override
	public String toString()
	{
		return objectID + " = " + variable;
	}
}
