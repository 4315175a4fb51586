/*
 * Drives the scheduled backup through the task engine and checks what it leaves behind.
 * runBackupInto sets the target folder in GlobalConfig, remembers the highest BackupSchedule id
 * and runs the ScheduledBackupTemplate task. backupAfter then reads a column of the first row
 * newer than that id, so the two calls are always used as a pair. decrypt reads the backup file's
 * layout and proves that the recorded password, and only that password, opens it.
 */
package com.adventnet.servicedesk.setup.task;

import static com.adventnet.taskengine.TaskEngineTest.runByName;
import static com.adventnet.taskengine.TaskEngineTest.sql;
import static com.adventnet.taskengine.TaskEngineTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.taskengine.TaskEngineTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduled backup (ScheduledBackupTemplate) run through the task engine. */
public class BackupTaskTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		TaskEngineTest.startProgram();
	}

	private static String backupAfter(String lastId, String column)
	{
		// Takes the lowest BACKUPID above lastId, so the row the run just wrote is read even when
		// earlier tests left rows. For example, with lastId "12" and a new row 13, it reads row
		// 13.
		return value("SELECT " + column + " FROM BackupSchedule WHERE BACKUPID > ? ORDER BY BACKUPID LIMIT 1", Long.valueOf(lastId));
	}

	private static String runBackupInto(String dir) throws Exception
	{
		// Both entries are cleared first so that exactly one BACKUPDIR row exists and an
		// IS_DB_CORRUPTED value left by an earlier run does not carry over.
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER IN ('BACKUPDIR', 'IS_DB_CORRUPTED')");
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BACKUPSCHEDULE', 'BACKUPDIR', ?)", dir);
		// COALESCE turns an empty table into 0, so the very first backup row still counts as
		// newer.
		String lastId = value("SELECT COALESCE(MAX(BACKUPID), 0) FROM BackupSchedule");
		runByName("ScheduledBackupTemplate", null);
		return lastId;
	}

	/** The backup file decrypted with the password: "SDBK1", salt, IV, AES-GCM cipher text. */
	private static byte[] decrypt(File file, String password) throws Exception
	{
		byte[] data = Files.readAllBytes(file.toPath());
		// File layout traced by the offsets: bytes 0 to 4 hold "SDBK1", 5 to 20 a 16-byte salt, 21
		// to 32 a 12-byte GCM IV, and 33 onward the cipher text with its 128-bit tag.
		assertEquals("SDBK1", new String(data, 0, 5, StandardCharsets.US_ASCII));
		byte[] salt = Arrays.copyOfRange(data, 5, 21);
		// The key is 256 bits, derived by PBKDF2 with HMAC-SHA256 over 65536 iterations. Any other
		// password gives another key, and doFinal then fails the tag check.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(data, 21, 33)));
		return cipher.doFinal(data, 33, data.length - 33);
	}

	@Test
	public void backupDumpsTheDatabaseEncryptedWithTheBackupPassword() throws Exception
	{
		File dir = Files.createTempDirectory("sdbackup").toFile();
		String lastId = runBackupInto(dir.getAbsolutePath());
		assertEquals("OK", backupAfter(lastId, "STATUS"));
		File file = new File(backupAfter(lastId, "BACKUPFILEPATH"));
		// Canonical paths are compared so that a linked or relative form of the temporary folder
		// still matches.
		assertEquals(dir.getCanonicalFile(), file.getParentFile().getCanonicalFile());
		// no password configured yet: the default one, which the row records
		String password = backupAfter(lastId, "PASSWORD");
		// The decrypted content must start with "PGDMP", which shows that a database dump was
		// encrypted.
		assertEquals("PGDMP", new String(decrypt(file, password), 0, 5, StandardCharsets.US_ASCII));
		try
		{
			// One extra character changes the derived key, so GCM must reject the tag with
			// AEADBadTagException.
			decrypt(file, password + "x");
			fail("a wrong password decrypted the backup");
		}
		catch (AEADBadTagException expected)
		{
			// refused
		}
		// The fresh folder must hold exactly one .sdbk file after one run.
		assertEquals(1, dir.list((d, name) -> name.endsWith(".sdbk")).length);
	}

	/** A product not rebranded, whose name lacks the maker's prefix, keeps its name: the backup is still taken. */
	@Test
	public void backupOfAProductNotRebrandedIsTaken() throws Exception
	{
		// The rebrand flag is removed for this test only; the finally block puts it back even when
		// the assertion fails.
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'REBRAND' AND PARAMETER = 'IS_REBRANDED'");
		try
		{
			String lastId = runBackupInto(Files.createTempDirectory("sdbackup").toString());
			assertEquals("OK", backupAfter(lastId, "STATUS"));
		}
		finally
		{
			// ON CONFLICT DO NOTHING keeps the restore from failing when the row already exists
			// again.
			sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('REBRAND', 'IS_REBRANDED', 'true') ON CONFLICT DO NOTHING");
		}
	}

	@Test
	public void backupIntoAnUnusableFolderIsLoggedAsFailedAndNotRecorded() throws Exception
	{
		File notADir = File.createTempFile("sdbackup", ".txt");
		// A regular file as the parent means the "sub" folder can never be created.
		String lastId = runBackupInto(new File(notADir, "sub").getAbsolutePath());
		// No BackupSchedule row is written for the failed run, so the column read comes back null.
		assertNull(backupAfter(lastId, "STATUS"));
		// The count arrives as a string. Any nonzero count starts with a digit from 1 to 9, and
		// such a digit sorts after "0"; for example, "3".compareTo("0") is positive.
		assertTrue(value("SELECT COUNT(*) FROM ErrorLog WHERE MODULE = 'Backup' AND MESSAGE = 'Schedule backup Failed or Stuck Partially'").compareTo("0") > 0);
	}
}
