/*
 * Runs the scheduled CSV user import directly and checks its effect on the database through COUNT
 * queries. Each test writes a CSV into a new temp directory and passes the folder and file name in
 * a Properties mapping to userImportSchedule. The mapping pairs each user field with a column
 * header in lower case, while the files use capitalised headers. Every login, name and department
 * carries a nanoTime tag, so rows left by earlier runs or other tests never match the queries.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.servicedesk.asset.util.ScheduledCSVUserImportUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHDB;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduled CSV user import adds the file's requesters, updates known ones, skips a row without name and login, and renames the file. */
public class CSVUserImportTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static long count(String sql, Object... params) throws Exception
	{
		// The COUNT comes back as a Number and is widened to long, so it can be compared with the
		// long literals in the asserts.
		return MDHDB.<Number>value(sql, params).longValue();
	}

	@Test
	public void importsGoodRowsAndSkipsTheBadOne() throws Exception
	{
		// The tag makes this run's logins, names and department unique, so a LIKE on tag% counts
		// only rows this test created.
		String tag = "csv" + System.nanoTime();
		File dir = Files.createTempDirectory("csvimport").toFile();
		// The file has three rows. The first is complete; the second has no login and no first
		// name, only an email, and must be skipped; the third has a quoted first name containing a
		// comma, which must stay one field.
		Files.writeString(new File(dir, "users.csv").toPath(), "Login,Password,First Name,Email,Department\n"
			+ tag + "a,pw1,Ann " + tag + "," + tag + "a@example.com,Sales " + tag + "\n"
			+ ",,,nobody@example.com,\n"
			+ tag + "b,pw2,\"Bo, " + tag + "\",,\n");
		Properties mapping = new Properties();
		mapping.setProperty("filePath", dir.getPath());
		mapping.setProperty("fileName", "users.csv");
		mapping.setProperty("login", "login");
		mapping.setProperty("password", "password");
		mapping.setProperty("firstname", "first name");
		mapping.setProperty("emailid", "email");
		mapping.setProperty("department", "department");
		ScheduledCSVUserImportUtil.getInstance().userImportSchedule(mapping);

		// The count is 2, not 3, because the row without a name and login adds nothing.
		assertEquals(2, count("SELECT COUNT(*) FROM AaaLogin WHERE NAME LIKE ?", tag + "%"));
		assertEquals(1, count("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = ?", "Bo, " + tag));
		assertEquals(1, count("SELECT COUNT(*) FROM AaaLogin l JOIN AaaUserContactInfo uc ON uc.USER_ID = l.USER_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID"
			+ " WHERE l.NAME = ? AND c.EMAILID = ?", tag + "a", tag + "a@example.com"));
		assertEquals(1, count("SELECT COUNT(*) FROM AaaLogin l JOIN UserDepartment ud ON ud.USERID = l.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE l.NAME = ? AND d.DEPTNAME = ?", tag + "a", "Sales " + tag));
		assertFalse("the imported file is renamed", new File(dir, "users.csv").exists());

		// The same file name can be written again because the first run renamed the file away.
		// This row changes only the first name and leaves the email and department empty.
		Files.writeString(new File(dir, "users.csv").toPath(), "Login,Password,First Name,Email,Department\n" + tag + "a,pw1,Ann Renamed " + tag + ",,\n");
		ScheduledCSVUserImportUtil.getInstance().userImportSchedule(mapping);
		assertEquals("a known login is updated, not added again", 2, count("SELECT COUNT(*) FROM AaaLogin WHERE NAME LIKE ?", tag + "%"));
		// The count is joined through the login, so it proves the existing user's first name
		// changed rather than a second user being added.
		assertEquals(1, count("SELECT COUNT(*) FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE l.NAME = ? AND u.FIRST_NAME = ?", tag + "a", "Ann Renamed " + tag));
	}

	/** A known login whose row names another department is moved to it. */
	@Test
	public void aKnownLoginMovesToTheDepartmentOfItsRow() throws Exception
	{
		// A separate tag keeps this login apart from the one in the other test.
		String tag = "csvd" + System.nanoTime();
		File dir = Files.createTempDirectory("csvimport").toFile();
		Properties mapping = new Properties();
		mapping.setProperty("filePath", dir.getPath());
		mapping.setProperty("fileName", "users.csv");
		mapping.setProperty("login", "login");
		mapping.setProperty("password", "password");
		mapping.setProperty("firstname", "first name");
		mapping.setProperty("department", "department");
		// The same login is imported twice, first in department Sales and then in Support. Each
		// run renames the file, so each pass writes a fresh one.
		for (String dept : new String[] {"Sales ", "Support "})
		{
			Files.writeString(new File(dir, "users.csv").toPath(), "Login,Password,First Name,Department\n" + tag + ",pw,Dee " + tag + "," + dept + tag + "\n");
			ScheduledCSVUserImportUtil.getInstance().userImportSchedule(mapping);
		}
		// Only the link to the Support department is counted; this query does not check whether
		// the Sales link remains.
		assertEquals(1, count("SELECT COUNT(*) FROM AaaLogin l JOIN UserDepartment ud ON ud.USERID = l.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE l.NAME = ? AND d.DEPTNAME = ?", tag, "Support " + tag));
	}
}
