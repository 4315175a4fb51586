/*
 * Runs one scheduled backup. It checks the configured directory, dumps the database to a temporary
 * file with pg_dump, encrypts that file into a timestamped .sdbk file and always deletes the
 * temporary dump. The outcome, a file path or an error message, goes to BackupUtil, whose result
 * is cleared at the start of each run. setBackupConfiguration must be called before
 * scheduledBackup; otherwise the run fails with "No backup directory configured".
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scheduled backup: dumps the program's PostgreSQL database with pg_dump (custom format) into
 * the configured backup directory and encrypts the dump with the backup password (AES-GCM, key by
 * PBKDF2). File layout: "SDBK1", 16-byte salt, 12-byte IV, cipher text.
 */
public class BackUp
{
	private static final Logger LOGGER = Logger.getLogger(BackUp.class.getName());
	private static final BackUp INSTANCE = new BackUp();
	private static final String DEFAULT_PASSWORD = "Backup@123";
	/**
	 * The ASCII marker written as the first bytes of every backup file, so a reader can recognise
	 * the format before reading salt and IV.
	 */
	static final byte[] MAGIC = "SDBK1".getBytes(StandardCharsets.US_ASCII);

	/** False when the last corruption check found the database marked corrupted. */
	public static boolean dbhealthstatus = true;

	/**
	 * Volatile, so a configuration set on one thread is seen by the task thread. scheduledBackup
	 * copies it to a local once, so a single run uses a single map.
	 */
	private volatile Map configuration = null;
	/**
	 * Set only after a successful encryption, so a failed run keeps the previous password.
	 */
	private volatile String password = null;

	public static BackUp getInstance()
	{
		return INSTANCE;
	}

	public String getDefaultBackupPassword()
	{
		return DEFAULT_PASSWORD;
	}

	/** The BACKUPSCHEDULE settings (PARAMETER to PARAMVALUE) of the next runs. */
	public void setBackupConfiguration(Map configuration)
	{
		this.configuration = configuration;
	}

	/** The password the last backup was encrypted with. */
	public String getPassword()
	{
		return password;
	}

	/** Whether the database is marked corrupted (GlobalConfig BACKUPSCHEDULE / IS_DB_CORRUPTED). */
	public boolean checkIsDbCorrupted()
	{
		String flag = CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "BACKUPSCHEDULE", "IS_DB_CORRUPTED");
		boolean corrupted = Boolean.parseBoolean(flag);
		// Also updates the shared dbhealthstatus flag. A missing value, or anything other than
		// "true" ignoring case, counts as healthy.
		dbhealthstatus = !corrupted;
		return corrupted;
	}

	/**
	 * Writes one backup. On success BackupUtil gives the file; on failure its errorMsg gives the
	 * reason and the file path is null.
	 */
	public void scheduledBackup(TaskContext context)
	{
		// Clears the previous result first, so a reader of BackupUtil never mistakes an older
		// run's file for this one.
		BackupUtil.getInstance().setResult(null, null);
		Map conf = configuration;
		String dir = conf == null ? null : (String) conf.get("BACKUPDIR");
		if (dir == null || dir.trim().isEmpty())
		{
			BackupUtil.getInstance().setResult(null, "No backup directory configured");
			return;
		}
		File folder = new File(dir.trim());
		File dump = null;
		try
		{
			// An existing directory is reused. Otherwise mkdirs creates it with its parents, and a
			// failure aborts before any dump.
			if (!folder.isDirectory() && !folder.mkdirs())
			{
				throw new Exception("Cannot create backup directory " + folder);
			}
			String secret = new BackUpRestorePasswordProvider().getScheduledBackupConfiguredPassword();
			// The millisecond part of the stamp gives runs within the same second distinct file
			// names.
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
			// The unencrypted dump is written inside the backup directory itself, and the finally
			// block deletes it whether or not encryption succeeded.
			dump = File.createTempFile("sdbackup", ".dump", folder);
			runPgDump(dump);
			File target = new File(folder, "backup_" + stamp + ".sdbk");
			encrypt(dump, target, secret);
			password = secret;
			BackupUtil.getInstance().setResult(target.getAbsolutePath(), null);
			LOGGER.log(Level.INFO, "Backup written to {0}", target);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Backup failed", ex);
			BackupUtil.getInstance().setResult(null, ex.getMessage());
		}
		finally
		{
			// The result of delete is ignored, so a dump that cannot be deleted stays in the
			// folder.
			if (dump != null)
			{
				dump.delete();
			}
		}
	}

	private static void runPgDump(File out) throws Exception
	{
		String url;
		String user;
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			// The JDBC URL and user are taken from a live connection, so pg_dump targets the
			// database the program is using. The connection is closed before pg_dump starts.
			url = con.getMetaData().getURL();
			user = con.getMetaData().getUserName();
		}
		// jdbc:postgresql://host:port/db?params
		java.net.URI uri = new java.net.URI(url.substring("jdbc:".length()));
		ProcessBuilder pb = new ProcessBuilder("pg_dump", "-Fc", "-h", uri.getHost() == null ? "localhost" : uri.getHost(),
			"-p", String.valueOf(uri.getPort() < 0 ? 5432 : uri.getPort()), "-U", user, "-f", out.getAbsolutePath(), uri.getPath().substring(1));
		String dbPassword = databasePassword();
		if (dbPassword != null)
		{
			// The password goes through the PGPASSWORD environment variable, so it stays off the
			// command line. Without it, pg_dump relies on its own authentication sources.
			pb.environment().put("PGPASSWORD", dbPassword);
		}
		// Merging stderr into stdout and reading all of it keeps pg_dump from blocking on a full
		// pipe. It also gives the error text for the exception.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// readAllBytes returns only once pg_dump closes its output, so the 30-minute wait follows
		// that. A timeout or non-zero exit becomes an exception carrying the output.
		if (!p.waitFor(30, TimeUnit.MINUTES) || p.exitValue() != 0)
		{
			throw new Exception("pg_dump failed: " + output.trim());
		}
	}

	/** db.password of conf/database_params.properties, or the system property of that name. */
	private static String databasePassword() throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = BackUp.class.getClassLoader().getResourceAsStream("conf/database_params.properties"))
		{
			if (in != null)
			{
				props.load(in);
			}
		}
		// A db.password system property overrides the file's value. The result is null when
		// neither is set.
		return System.getProperty("db.password", props.getProperty("db.password"));
	}

	static void encrypt(File in, File out, String secret) throws Exception
	{
		// A fresh random salt and IV are drawn for every file. The salt makes each file's key
		// different, and GCM must never reuse an IV with the same key.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit authentication tag; the cipher appends it after the cipher text when the
		// stream is finished.
		cipher.init(Cipher.ENCRYPT_MODE, key(secret, salt), new GCMParameterSpec(128, iv));
		try (OutputStream os = Files.newOutputStream(out.toPath()))
		{
			// This header order is the file format. A reader must take the 5-byte marker, 16 salt
			// bytes and 12 IV bytes, 33 bytes in all, before the cipher text.
			os.write(MAGIC);
			os.write(salt);
			os.write(iv);
			// Closing the CipherOutputStream runs doFinal, which writes the GCM tag. Without that
			// close the file would lack the tag and would not decrypt.
			try (CipherOutputStream cos = new CipherOutputStream(os, cipher); InputStream is = Files.newInputStream(in.toPath()))
			{
				is.transferTo(cos);
			}
		}
	}

	static SecretKeySpec key(String secret, byte[] salt) throws Exception
	{
		// PBKDF2 with HMAC-SHA256, 65536 iterations and 256 output bits gives an AES-256 key.
		// Decryption must use the same salt, count and length to derive the same key.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 65536, 256)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
