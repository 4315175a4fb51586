package com.adventnet.servicedesk.software.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The software list query of SoftwareUtil, run on the program's database. */
public class SoftwareSelectQueryTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	@Test
	public void searchKeepsTheSoftwareTypeFilter() throws Exception
	{
		// Type 1 is Managed and type 2 Prohibited in the seed.
		CoreDB.update("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) VALUES ('Typed search editor', 1), ('Typed search player', 2)");
		DataObject result = DataAccessUtil.getInstance().get(new SoftwareUtil().getSoftwareSelectQuery(1L, "Typed search", null, null, null));
		List<Object> names = new ArrayList<>();
		for (Iterator<?> rows = result.getRows("SoftwareList"); rows.hasNext();)
		{
			names.add(((Row) rows.next()).get("SOFTWARENAME"));
		}
		assertEquals("[Typed search editor]", names.toString());
	}
}
