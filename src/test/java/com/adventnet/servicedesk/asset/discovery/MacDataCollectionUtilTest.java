package com.adventnet.servicedesk.asset.discovery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** A Mac's command answers, collected under the command table's commands and read back. */
public class MacDataCollectionUtilTest
{
	@Test
	public void printersAreReadFromThePrinterCommandsOutput() throws Exception
	{
		MacDataCollectionUtil mac = MacDataCollectionUtil.getInstance();
		// The scan puts each command's output lines under the command as the table gives it.
		Hashtable<Object, Object> outputTable = new Hashtable<>();
		for (Object entry : mac.getCommandTable().entrySet())
		{
			if ("Printer_Info".equals(((Map.Entry<?, ?>) entry).getValue()))
			{
				outputTable.put(((Map.Entry<?, ?>) entry).getKey(), new Vector<>(Arrays.asList("Printers:", "", "    Office LaserJet:", "",
						"      Status: Idle", "      Default: Yes", "      PPD: HP LaserJet 400", "")));
			}
		}
		ArrayList printers = mac.getPrinterInfo(outputTable);
		assertEquals(1, printers.size());
		Properties printer = (Properties) printers.get(0);
		assertEquals("Office LaserJet HP LaserJet 400", printer.get("Name") + " " + printer.get("Network"));
	}
}
