/*
 * Reads mail settings from the MailSettings category of global configuration on every call, and
 * recognises the mail-server API entities by their exact, case-sensitive entity name; a null
 * entity is neither.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Mail settings that other parts read: the checks on images inlined in incoming mails, and which
 * API entities are the mail server settings.
 */
public class MailUtilities
{
	private static final MailUtilities INSTANCE = new MailUtilities();
	private static final String CATEGORY = "MailSettings";

	public static MailUtilities getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Whether images inlined in mails are stored without the size, pixel and type checks (setting
	 * SKIP_INLINE_VALIDATION, off by default).
	 */
	public boolean getSkipInlineValidation()
	{
		// Unset means false, so the checks run; any value other than "true", ignoring case, also
		// keeps them on.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_INLINE_VALIDATION", CATEGORY, "false"));
	}

	/**
	 * The largest image a mail may inline, in MB (setting INLINE_IMAGE_MAX_SIZE, 3 by default); -1
	 * for no limit.
	 */
	public Long getInlineImageMaxSizeUploadForMail()
	{
		// Surrounding spaces are trimmed; text that is not a number throws NumberFormatException
		// rather than falling back to 3.
		return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("INLINE_IMAGE_MAX_SIZE", CATEGORY, "3").trim());
	}

	public boolean isOutgoingMailEntity(Entity entity)
	{
		return entity != null && "outgoing_mail_server".equals(entity.getName());
	}

	public boolean isIncomingMailEntity(Entity entity)
	{
		return entity != null && "incoming_mail_server".equals(entity.getName());
	}
}
