/*
 * Seeds the attachment store with four real files and their database rows (a deleted attachment,
 * unassociated media, associated media and an expired export), plus an expired row whose file was
 * never written. It then runs the cleanup task through the task engine and polls the run's status
 * before checking which files and rows remain. The helpers file and media build the fixtures.
 * removeFiles deletes the test folders after each test, whatever the outcome.
 */
package com.calvodex.servicedesk.setup.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** FileCleanupScheduleTask run by name through the task engine. */
public class FileCleanupScheduleTaskTest
{
	/** Deleted attachments, old unassociated media and expired files (also those already gone) go with their rows; associated media stay. */
	@Test
	public void cleanupRemovesDeletedUnassociatedAndExpiredFilesOnly() throws Exception
	{
		SDTestServer.start();
		String store = ServiceDeskUtil.getInstance().getAttachmentPath();
		File attachment = file(store, "cleanup/attachment.txt");
		File oldMedia = file(store, "mediaFiles/cleanup/old.png");
		File usedMedia = file(store, "mediaFiles/cleanup/used.png");
		File export = file(store, "cleanup/export.csv");
		// ISDELETED is TRUE and the path is absolute, so both the file and its row are expected to
		// go.
		Long attachmentId = CoreDB.insert("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, MODULE, ATTACHEDON, ISDELETED) VALUES ('attachment.txt', ?, 1, 'user', ?, TRUE) RETURNING ATTACHMENTID",
			attachment.getPath(), System.currentTimeMillis());
		// Media rows store a relative path starting with ../ before mediaFiles; the assertions
		// below require the task to resolve it to the file made under the store.
		Long oldId = media("../mediaFiles/cleanup/old.png", false);
		Long usedId = media("../mediaFiles/cleanup/used.png", true);
		Long exportFile = CoreDB.insert("INSERT INTO FileInfo (PATH, NAME) VALUES (?, 'export.csv') RETURNING FILEID", export.getPath());
		// An EXPIRY_TIME of 1 is earlier than any current time, so this export is expected to be
		// removed with its row.
		Long exportId = CoreDB.insert("INSERT INTO MiscellaneousFiles (FILEID, MODULE, EXPIRY_TIME) VALUES (?, 'user', 1) RETURNING ID", exportFile);
		// No file is ever written for gone.csv, so this row checks that a file already missing
		// neither keeps its row nor fails the run.
		Long goneFile = CoreDB.insert("INSERT INTO FileInfo (PATH, NAME) VALUES (?, 'gone.csv') RETURNING FILEID", new File(store, "cleanup/gone.csv").getPath());
		Long goneId = CoreDB.insert("INSERT INTO MiscellaneousFiles (FILEID, MODULE, EXPIRY_TIME) VALUES (?, 'user', 1) RETURNING ID", goneFile);

		String className = ResourcesUtil.getInstance().getTaskClassName("FileCleanupScheduleTask");
		// The highest run id before starting lets the poll pick only this test's run, not an
		// earlier run of the same class; COALESCE gives 0 on an empty table.
		Long lastRun = CoreDB.longValue("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(className, 0L, null, null, -1, null, null);
		String state = null;
		// Polls every 100 ms for at most 600 tries, about a minute, and stops at either final
		// state. A null state (no run row yet) keeps polling, and on timeout the last state read
		// is what the assertion reports.
		for (int i = 0; i < 600 && !"SUCCEEDED".equals(state) && !"FAILED".equals(state); i++)
		{
			Thread.sleep(100);
			state = CoreDB.value("SELECT STATUS FROM TaskEngine_Run WHERE CLASS_NAME = ? AND RUN_ID > ? ORDER BY RUN_ID LIMIT 1", className, lastRun);
		}
		assertEquals("SUCCEEDED", state);

		assertFalse(attachment.exists() || oldMedia.exists() || export.exists());
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachmentId));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MediaDetails WHERE MEDIAID = ?", oldId));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MiscellaneousFiles WHERE ID IN (?, ?)", exportId, goneId));
		// IS_ENTITY_ASSOCIATED true keeps this file and its MediaDetails row.
		assertTrue(usedMedia.exists());
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MediaDetails WHERE MEDIAID = ?", usedId));
	}

	/** The test's files; and the store's copy into itself, which the task makes while the store lies inside the home directory. */
	@After
	public void removeFiles()
	{
		String store = ServiceDeskUtil.getInstance().getAttachmentPath();
		for (String dir : new String[] { "cleanup", "mediaFiles/cleanup", "fileAttachments" })
		{
			FileUtils.deleteQuietly(new File(store, dir));
		}
	}

	private static File file(String store, String path) throws Exception
	{
		File file = new File(store, path);
		// Nested folders are created first; each file holds one byte.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		return file;
	}

	private static Long media(String path, boolean associated)
	{
		// Each media row gets its own FileInfo row carrying the relative path; ADDEDON 0 makes the
		// unassociated one old.
		Long fileId = CoreDB.insert("INSERT INTO FileInfo (PATH, NAME) VALUES (?, 'm.png') RETURNING FILEID", path);
		return CoreDB.insert("INSERT INTO MediaDetails (FILEID, MODULE, ADDEDBY, ADDEDON, IS_ENTITY_ASSOCIATED) VALUES (?, 'user', 1, 0, ?) RETURNING MEDIAID", fileId, associated);
	}
}
