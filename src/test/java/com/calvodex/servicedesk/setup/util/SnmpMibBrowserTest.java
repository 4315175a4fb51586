/*
 * Writes a small MIB module to a temporary folder and loads it through MibOperations. It checks
 * the parsed tree: the single root, a scalar with its syntax, joined description and numbered OID,
 * and a table with its entry, columns and index. It also checks lookups between names and OIDs. It
 * then loads a second module whose IMPORTS name a module absent from the folder, and expects the
 * load to fail. One MibOperations instance holds the loaded modules, so every lookup depends on
 * the load before it.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.snmp.mibs.MibModule;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/** What the SNMP settings' MIB browser rests on: a MIB file read into nodes, tables and names, its imports read first. */
public class SnmpMibBrowserTest
{
	/**
	 * The trailing -- comment, the description split over two lines and the enumerated INTEGER of
	 * testValue each exercise a separate parsing case.
	 */
	private static final String MIB = "TEST-MIB DEFINITIONS ::= BEGIN\n"
		+ "IMPORTS OBJECT-TYPE, enterprises FROM SNMPv2-SMI DisplayString FROM SNMPv2-TC;\n"
		+ "testMib OBJECT IDENTIFIER ::= { enterprises 99999 } -- a comment\n"
		+ "testName OBJECT-TYPE\n  SYNTAX DisplayString (SIZE (0..255))\n  MAX-ACCESS read-write\n  STATUS current\n"
		+ "  DESCRIPTION \"The name,\n  on two lines.\"\n  ::= { testMib 1 }\n"
		+ "testTable OBJECT-TYPE SYNTAX SEQUENCE OF TestEntry MAX-ACCESS not-accessible STATUS current DESCRIPTION \"t\" ::= { testMib 2 }\n"
		+ "testEntry OBJECT-TYPE SYNTAX TestEntry MAX-ACCESS not-accessible STATUS current DESCRIPTION \"e\" INDEX { testIndex } ::= { testTable 1 }\n"
		+ "TestEntry ::= SEQUENCE { testIndex INTEGER, testValue INTEGER }\n"
		+ "testIndex OBJECT-TYPE SYNTAX INTEGER MAX-ACCESS read-only STATUS current DESCRIPTION \"i\" ::= { testEntry 1 }\n"
		+ "testValue OBJECT-TYPE SYNTAX INTEGER { up(1), down(2) } MAX-ACCESS read-only STATUS current DESCRIPTION \"v\" ::= { testEntry 2 }\n"
		+ "END\n";

	@Test
	public void aMibFileGivesTheTreeTablesAndNames() throws Exception
	{
		Path dir = Files.createTempDirectory("mibs");
		Files.writeString(dir.resolve("TEST-MIB"), MIB);
		MibOperations ops = new MibOperations();
		MibModule module = ops.loadMibModule(dir.resolve("TEST-MIB").toString());
		// Only testMib is a root; every other node hangs below it.
		assertEquals(List.of(module.getMibNodeByName("testMib")), module.getRootNodes());
		MibNode name = module.getMibNodeByName("testName");
		assertTrue(name.isScalar() && name.isWriteable());
		assertTrue(name.getSyntax().getDescription().startsWith("DisplayString"));
		// The line break and the indentation after it collapse into a single space.
		assertEquals("The name, on two lines.", name.getDescription());
		// enterprises is 1.3.6.1.4.1, so testMib is .1.3.6.1.4.1.99999, and testName, its child 1,
		// ends in .99999.1.
		assertEquals(".1.3.6.1.4.1.99999.1", name.getNumberedOIDString());
		MibNode table = module.getMibNodeByName("testTable");
		assertTrue(table.isTable() && module.getMibNodeByName("testEntry").isTableEntry());
		assertEquals(List.of("testIndex", "testValue"), table.getTableItems());
		assertEquals(List.of("testIndex"), module.getMibNodeByName("testEntry").getIndexNames());
		// testValue is a column of the table, so it is not scalar, although its syntax is a plain
		// INTEGER with named values.
		assertFalse(module.getMibNodeByName("testValue").isScalar());

		// The scalar's instance adds .0 to its OID, and getInstanceString gives back that suffix.
		SnmpOID instance = ops.getSnmpOID("testName.0");
		assertEquals(".1.3.6.1.4.1.99999.1.0", instance.toString());
		assertEquals(name, ops.getMibNode(instance));
		assertEquals("0", ops.getInstanceString(instance));
		// Both lookups outside what was loaded must give null rather than throw.
		assertNull("an unknown name", ops.getSnmpOID("noSuchName"));
		assertNull("outside the loaded modules", ops.getMibNode(new SnmpOID(".1.3.6.1.2.1.1.1.0")));

		// TEST-MIB is already loaded, but OTHER-MIB exists nowhere, and the expected message names
		// it.
		Files.writeString(dir.resolve("USER-MIB.txt"), "USER-MIB DEFINITIONS ::= BEGIN\nIMPORTS testMib FROM TEST-MIB x FROM OTHER-MIB;\nEND\n");
		try
		{
			ops.loadMibModule(dir.resolve("USER-MIB.txt").toString());
			fail("a missing imported module accepted");
		}
		catch (IOException e)
		{
			assertEquals("IMPORTS failed: Could not find the file OTHER-MIB", e.getMessage());
		}
	}
}
