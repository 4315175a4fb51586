/*
 * Exercises the cache repository that CacheManager returns, cast to SDPCacheRepositoryImpl.
 * addToCache and getFromCache keep a value per thread helpdesk, while addToCommonCache and
 * getFromCommonCache keep one value for all helpdesks. A write through DataAccessUtil to a table
 * listed with an entry drops entries of both kinds. Every entry is registered against the
 * ChassisTypes list, and clearHelpdesk removes the thread's helpdesk after each test.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The program's cache: values of one helpdesk, values common to all, dropped when their table is written. */
public class SDPCacheRepositoryImplTest
{
	/**
	 * The tables an entry depends on; a write to any of them is what invalidates the entry.
	 */
	private static final List<String> TABLES = Collections.singletonList("ChassisTypes");

	@After
	public void clearHelpdesk()
	{
		MDHThreadLocal.removeHelpdesk();
	}

	@Test
	public void helpdeskValuesStayWithTheirHelpdeskAndCommonOnesAreShared()
	{
		SDPCacheRepositoryImpl cache = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		Row common = new Row("ChassisTypes");
		MDHThreadLocal.setHelpdeskId(1L);
		cache.addToCache("CHASSIS", "first helpdesk", TABLES);
		cache.addToCommonCache("CHASSIS", common, TABLES);
		MDHThreadLocal.setHelpdeskId(2L);
		// Under helpdesk 2 the value stored for helpdesk 1 is not visible, but the common row is.
		assertNull(cache.getFromCache("CHASSIS", TABLES, true));
		assertEquals(common, cache.getFromCommonCache("CHASSIS", TABLES, true));
		MDHThreadLocal.setHelpdeskId(1L);
		// Back on helpdesk 1, the one-argument lookup finds the value stored earlier under the
		// same key.
		assertEquals("first helpdesk", cache.getFromCache("CHASSIS"));
	}

	@Test
	public void writingATableDropsWhatWasReadFromIt() throws Exception
	{
		SDTestServer.start();
		SDPCacheRepositoryImpl cache = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		MDHThreadLocal.setHelpdeskId(1L);
		cache.addToCache("CHASSIS_LIST", "stale", TABLES);
		cache.addToCommonCache("CHASSIS_ROW", new Row("ChassisTypes"), TABLES);
		UpdateQuery update = new UpdateQueryImpl("ChassisTypes");
		update.setUpdateColumn("NAME", "Notebook");
		// The update sets NAME to the value its criteria already match, so no data changes. The
		// assertions rest only on a write reaching ChassisTypes.
		update.setCriteria(new Criteria(Column.getColumn("ChassisTypes", "NAME"), "Notebook", QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(update);
		assertNull(cache.getFromCache("CHASSIS_LIST", TABLES, true));
		assertNull(cache.getFromCommonCache("CHASSIS_ROW", TABLES, true));
	}
}
