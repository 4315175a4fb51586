package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import org.junit.Test;

/** The notification service started with the program hears every persistence change. */
public class AssetNotificationServiceTest
{
	@Test
	public void addedAssetIsIndexedAndItsDeletionUnindexed() throws Exception
	{
		SDTestServer.start();
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("Resources");
		row.set("RESOURCENAME", "Indexed-Laptop");
		dobj.addRow(row);
		DataAccess.add(dobj);
		String text = LuceneIndexUtil.getInstance().getIndexedText("Resources", row.getPKValues());
		assertTrue(text, text != null && text.contains("indexed-laptop"));

		dobj.deleteRow(row);
		DataAccess.update(dobj);
		assertNull(LuceneIndexUtil.getInstance().getIndexedText("Resources", row.getPKValues()));
	}
}
