/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.MibOperations): the MIB modules
 * loaded (see MibModule), names and numbers of object identifiers through them, and values shown.
 * Identifiers in numbers follow SnmpOID (without a leading dot relative to mib-2).
 */
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class MibOperations
{
	/** The standard nodes above the modules. */
	private static final Map<String, MibNode> STANDARD = new HashMap<>();

	static
	{
		MibNode iso = new MibNode("iso", null, 1, true);
		MibNode org = standard("org", iso, 3);
		MibNode internet = standard("internet", standard("dod", org, 6), 1);
		STANDARD.put("iso", iso);
		standard("directory", internet, 1);
		MibNode mgmt = standard("mgmt", internet, 2);
		MibNode mib2 = standard("mib-2", mgmt, 1);
		standard("system", mib2, 1);
		standard("interfaces", mib2, 2);
		standard("transmission", mib2, 10);
		standard("experimental", internet, 3);
		standard("enterprises", standard("private", internet, 4), 1);
		standard("security", internet, 5);
		standard("snmpModules", standard("snmpV2", internet, 6), 3);
	}

	private static MibNode standard(String label, MibNode parent, int number)
	{
		MibNode node = new MibNode(label, parent, number, true);
		STANDARD.put(label, node);
		return node;
	}

	/** The modules of the SMI itself: their names are the standard nodes, or macros and types. */
	private static final Set<String> SMI = Set.of("SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-CONF", "RFC1155-SMI", "RFC-1212", "RFC-1215", "RFC1065-SMI");

	private final List<MibModule> modules = new ArrayList<>();
	/** The files being read, so that modules importing each other are read once. */
	private final Set<Path> loading = new HashSet<>();

	/**
	 * Reads the module of the file; its names can then be used, and those of later modules under
	 * them. The modules it imports from are read first from the same directory (file named as the
	 * module, or with .txt, .mib or .my), except the SMI modules whose nodes are the standard ones;
	 * a module not found there is refused.
	 */
	public MibModule loadMibModule(String fileName) throws IOException
	{
		Path file = Paths.get(fileName);
		loading.add(file.toAbsolutePath().normalize());
		String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		for (String name : MibModule.imports(text))
		{
			if (SMI.contains(name) || modules.stream().anyMatch(m -> m.getName().equals(name)))
			{
				continue;
			}
			Path dependency = Stream.of("", ".txt", ".mib", ".my").map(ext -> file.resolveSibling(name + ext)).filter(Files::isRegularFile).findFirst()
				.orElseThrow(() -> new IOException("IMPORTS failed: Could not find the file " + name));
			if (loading.add(dependency.toAbsolutePath().normalize()))
			{
				loadMibModule(dependency.toString());
			}
		}
		MibModule module = MibModule.parse(text, this::findNode);
		modules.add(module);
		loading.clear();
		return module;
	}

	private MibNode findNode(String label)
	{
		for (int i = modules.size() - 1; i >= 0; i--)
		{
			MibNode node = modules.get(i).getMibNodeByName(label);
			if (node != null)
			{
				return node;
			}
		}
		return STANDARD.get(label);
	}

	/** The identifier of numbers, or of a name with an optional instance ("sysDescr.0"); null for an unknown name. */
	public SnmpOID getSnmpOID(String oid)
	{
		String text = oid.trim();
		if (text.matches("\\.?\\d+(\\.\\d+)*"))
		{
			return new SnmpOID(text);
		}
		int dot = text.indexOf('.');
		MibNode node = findNode(dot < 0 ? text : text.substring(0, dot));
		if (node == null || (dot >= 0 && !text.substring(dot + 1).matches("\\d+(\\.\\d+)*")))
		{
			return null;
		}
		return new SnmpOID(node.getNumberedOIDString() + (dot < 0 ? "" : text.substring(dot)));
	}

	/** The node of the loaded modules that the identifier names or is an instance of; null when none. */
	public MibNode getMibNode(SnmpOID oid)
	{
		int[] numbers = oid.toOID().getValue();
		MibNode best = null;
		for (MibModule module : modules)
		{
			for (MibNode node : module.nodes())
			{
				int[] prefix = node.getOID();
				if (prefix.length <= numbers.length && (best == null || prefix.length > best.getOID().length) && java.util.Arrays.equals(prefix, 0, prefix.length, numbers, 0, prefix.length))
				{
					best = node;
				}
			}
		}
		return best;
	}

	/** The instance part of the identifier after its node's ("0" for sysDescr.0, "" for the node itself); null without a node. */
	public String getInstanceString(SnmpOID oid)
	{
		MibNode node = getMibNode(oid);
		if (node == null)
		{
			return null;
		}
		String numbers = oid.toString();
		String prefix = node.getNumberedOIDString();
		return numbers.length() > prefix.length() ? numbers.substring(prefix.length() + 1) : "";
	}

	public String toString(SnmpVarBind binding)
	{
		return toString(binding.getVariable(), binding.getObjectID());
	}

	public String toString(SnmpVar value, SnmpOID oid)
	{
		// The oid is ignored in this stub, so the value is shown as SnmpVar text ("NULL" when
		// absent), unlike the library, which formats it by the MIB syntax of the identifier's
		// node.
		return value == null ? "NULL" : value.toString();
	}
}
