/*
 * Returns the scheduled-backup password in two steps: GlobalConfig holds a PasswordInfo id, and
 * that row's DOMAINPASSWORD is returned. A blank id or a missing row falls back to BackUp's
 * default.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The password of the scheduled backups: the PasswordInfo row whose id GlobalConfig
 * SCHEDULE_BACKUP_PASSWORD / "-" keeps, or the default password while none is set.
 */
public class BackUpRestorePasswordProvider
{
	public String getScheduledBackupConfiguredPassword()
	{
		String id = CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "SCHEDULE_BACKUP_PASSWORD", "-");
		if (id != null && !id.trim().isEmpty())
		{
			// The id is trimmed before parsing; text that is not a number makes Long.valueOf throw
			// NumberFormatException.
			String password = CoreDB.value("SELECT DOMAINPASSWORD FROM PasswordInfo WHERE PASSWORDID = ?", Long.valueOf(id.trim()));
			if (password != null)
			{
				return password;
			}
		}
		return BackUp.getInstance().getDefaultBackupPassword();
	}
}
