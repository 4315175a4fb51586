/*
 * Checks that rows added and deleted through the persistence layer are added to and removed from
 * the search index. One test uses a table with a single generated key and the other a table keyed
 * by two columns. Each test starts the shared test server, adds a row with DataAccess.add and
 * reads its indexed text by key values. It then deletes the row through the same DataObject and
 * expects no indexed text.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.Arrays;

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
		// The indexed text is lower-cased, so the name is looked for as indexed-laptop; the text
		// itself is the failure message.
		assertTrue(text, text != null && text.contains("indexed-laptop"));

		// deleteRow marks the row in the same DataObject and update writes the deletion, which the
		// index must follow.
		dobj.deleteRow(row);
		DataAccess.update(dobj);
		assertNull(LuceneIndexUtil.getInstance().getIndexedText("Resources", row.getPKValues()));
	}

	/** A module's field mapping is a keyed record too (ENTITY_ID, FIELD_ID): it is indexed and unindexed. */
	@Test
	public void addedFieldMappingIsIndexedByItsKey() throws Exception
	{
		SDTestServer.start();
		Long field = CoreDB.insert("INSERT INTO ColumnAliases (API_NAME) VALUES ('ntf_mapped') RETURNING COLUMNALIASESID");
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("EntityFieldMapping");
		// ENTITY_ID and FIELD_ID together form the key, so the index is read with both values in
		// that order.
		row.set("ENTITY_ID", 992801L);
		row.set("FIELD_ID", field);
		dobj.addRow(row);
		DataAccess.add(dobj);
		assertNotNull(LuceneIndexUtil.getInstance().getIndexedText("EntityFieldMapping", Arrays.asList(992801L, field)));

		dobj.deleteRow(row);
		DataAccess.update(dobj);
		assertNull(LuceneIndexUtil.getInstance().getIndexedText("EntityFieldMapping", Arrays.asList(992801L, field)));
		// Removes the alias row the mapping pointed at; the mapping itself was deleted above.
		CoreDB.update("DELETE FROM ColumnAliases WHERE COLUMNALIASESID = ?", field);
	}
}
