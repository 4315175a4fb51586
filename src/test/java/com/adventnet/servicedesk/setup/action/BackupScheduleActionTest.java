package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.tools.BackUp;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/** The backup schedule page (/BackupSchedule.do): who may use it, the checks of a new schedule and the next run it answers. */
public class BackupScheduleActionTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	/** The password as the browser sends it: RSA-encrypted with the server's public key. */
	private static String rsa(String password) throws Exception
	{
		byte[] key = Base64.getDecoder().decode(SecurityUtil.getInstance().getRSAPublicKey());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	private static String save(String location, String password) throws Exception
	{
		return save(location, password, "");
	}

	private static String save(String location, String password, String more) throws Exception
	{
		String body = "module=save_schedule&backupstatus=enabled&backupLocation=" + URLEncoder.encode(location, StandardCharsets.UTF_8)
			+ "&backupPassword=" + URLEncoder.encode(rsa(password), StandardCharsets.UTF_8) + more;
		return SDTestServer.request("POST", "/BackupSchedule.do", body, "application/x-www-form-urlencoded")[1];
	}

	@Test
	public void onlyOrganizationAdminsReachTheSchedule() throws Exception
	{
		SDTestServer.signIn("guest");
		assertTrue(SDTestServer.request("POST", "/BackupSchedule.do", "module=save_schedule", "application/x-www-form-urlencoded")[1].contains("Not permitted"));
	}

	@Test
	public void newSchedulesWithABadLocationOrPasswordAreRefused() throws Exception
	{
		SDTestServer.signIn("administrator");
		String outside = new File(System.getProperty("java.io.tmpdir"), "sd-backup-test").getAbsolutePath();
		// inside the application home only backup/ and trimmedbackup/ may hold backups
		assertTrue(save(new File(System.getProperty("server.home"), "conf").getAbsolutePath(), "Secret#42").startsWith("errorBackupLocation#"));
		assertEquals("Incorrect format supplied for backup password.", save(outside, "two words"));
		assertTrue(save(outside, BackUp.getInstance().getDefaultBackupPassword()).startsWith("errorBackupPassword#"));
		assertEquals("400", SDTestServer.request("GET", "/BackupSchedule.do?module=save_schedule", null, null)[0]);
	}

	@Test
	public void aValidScheduleIsSavedAndPutOnTheTaskEngine() throws Exception
	{
		SDTestServer.signIn("administrator");
		String outside = new File(System.getProperty("java.io.tmpdir"), "sd-backup-test").getAbsolutePath();
		// an hour from now: the first run may lie no further ahead than the daily backup's day
		LocalDateTime start = LocalDateTime.now().plusHours(1);
		String answer = save(outside, "Secret#42", "&notifyPassword=No&database=true&mailto=admin%40example.org&days=1&hours=" + start.getHour() + "&minutes=" + start.getMinute()
			+ "&backupStartDate=" + start.toLocalDate() + "&clientTimeZoneOffset=0");
		// the next run in the user's date and time format, read back for the page in ISO form
		long next = CoreDB.<java.sql.Timestamp>value("SELECT i.SCHEDULE_TIME FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'").getTime();
		assertEquals("success#" + ServiceDeskUtil.getTimeAsString(1L, next, "N/A"), answer);
		String page = SDTestServer.request("GET", "/BackupSchedule.do", null, null)[1];
		assertTrue(page, page.matches("(?s).*id=\"attr-FORMATTEDNEXTBACKUPTIME\">\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:00<.*"));
		assertEquals(outside, CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUPDIR'"));
		assertEquals("ScheduledBackupTemplate", CoreDB.value("SELECT t.TASK_NAME FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID"
			+ " JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'"));
	}
}
