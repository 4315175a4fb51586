/*
 * Stand-in for the maker's sign-in database helper (com.adventnet.authentication.util.AuthDBUtil):
 * reads a login's account rows (AaaLogin, AaaAccount, AaaUser) and password rows (AaaPassword
 * through AaaAccPassword, newest first: "currentPass" and "oldPass") and builds credentials from
 * them. One account per login: the service name that callers pass does not select among accounts.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHDB;

import java.util.List;

public class AuthDBUtil
{
	static final String ACCOUNT_SQL = "SELECT l.LOGIN_ID, l.USER_ID, l.NAME, l.DOMAINNAME, a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE LOWER(l.NAME) = LOWER(?) AND UPPER(COALESCE(l.DOMAINNAME, '-')) = ?";

	/** "-" for a local login (null, empty, "None" or "-"), else the domain in upper case. */
	static String domain(String domainName)
	{
		return domainName == null || domainName.trim().isEmpty() || "None".equalsIgnoreCase(domainName) || "-".equals(domainName) ? "-" : domainName.trim().toUpperCase();
	}

	/** The login's AaaLogin, AaaAccount and AaaUser rows; empty when there is no such login. */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
	{
		WritableDataObject dob = new WritableDataObject();
		List<Row> logins = MDHDB.rows("AaaLogin", "AaaLogin", "SELECT l.* FROM AaaLogin l WHERE LOWER(l.NAME) = LOWER(?) AND UPPER(COALESCE(l.DOMAINNAME, '-')) = ?", loginName, domain(domainName));
		if (logins.isEmpty())
		{
			return dob;
		}
		Row login = logins.get(0);
		dob.addStoredRow(login);
		for (Row r : MDHDB.rows("AaaAccount", "AaaAccount", "SELECT * FROM AaaAccount WHERE LOGIN_ID = ?", login.get("LOGIN_ID")))
		{
			dob.addStoredRow(r);
		}
		for (Row r : MDHDB.rows("AaaUser", "AaaUser", "SELECT * FROM AaaUser WHERE USER_ID = ?", login.get("USER_ID")))
		{
			dob.addStoredRow(r);
		}
		return dob;
	}

	/** A credential without roles for the account in the rows of getAccountDO. */
	public static WritableCredential constructCredential(DataObject accountDO) throws Exception
	{
		Row login = accountDO.getFirstRow("AaaLogin");
		Row account = accountDO.getFirstRow("AaaAccount");
		if (login == null || account == null)
		{
			throw new IllegalArgumentException("No login account to build a credential from");
		}
		return new WritableCredential(login.getLong("USER_ID"), account.getLong("ACCOUNT_ID"), login.getString("NAME"), login.getString("DOMAINNAME"));
	}

	/** The first row of the table whose column holds the value, or null. */
	public static Row getRowMatching(String tableName, String columnName, Object value) throws Exception
	{
		TableDefinition td = MetaDataUtil.getCachedDefinition(tableName, columnName);
		if (td == null || td.getColumnDefinitionByName(columnName) == null)
		{
			throw new IllegalArgumentException("Unknown column " + tableName + "." + columnName);
		}
		List<Row> rows = MDHDB.rows(td.getTableName(), tableName, "SELECT * FROM " + td.getTableName() + " WHERE " + columnName + " = ? LIMIT 1", value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The account's password rows: AaaLogin, AaaAccount, the current password's AaaPasswordProfile,
	 * the newest AaaPassword as "currentPass" and the earlier ones as "oldPass". Empty when the
	 * login has no password.
	 */
	public static DataObject getAccountPasswordDO(String loginName, String serviceName, String domainName) throws Exception
	{
		WritableDataObject dob = new WritableDataObject();
		List<Row> accounts = MDHDB.rows("AaaAccount", "AaaAccount", ACCOUNT_SQL, loginName, domain(domainName));
		if (accounts.isEmpty())
		{
			return dob;
		}
		Long accountId = accounts.get(0).getLong("ACCOUNT_ID");
		List<Row> passwords = MDHDB.rows("AaaPassword", "oldPass", "SELECT p.* FROM AaaPassword p JOIN AaaAccPassword ap ON ap.PASSWORD_ID = p.PASSWORD_ID WHERE ap.ACCOUNT_ID = ? ORDER BY p.CREATEDTIME DESC, p.PASSWORD_ID DESC", accountId);
		if (passwords.isEmpty())
		{
			return dob;
		}
		dob.addStoredRow(accounts.get(0));
		Row current = Row.fromDatabase("AaaPassword", "currentPass", passwords.get(0).getValues());
		dob.addStoredRow(current);
		for (Row old : passwords.subList(1, passwords.size()))
		{
			dob.addStoredRow(old);
		}
		for (Row r : MDHDB.rows("AaaPasswordProfile", "AaaPasswordProfile", "SELECT * FROM AaaPasswordProfile WHERE PASSWDPROFILE_ID = ?", current.get("PASSWDPROFILE_ID")))
		{
			dob.addStoredRow(r);
		}
		return dob;
	}
}
