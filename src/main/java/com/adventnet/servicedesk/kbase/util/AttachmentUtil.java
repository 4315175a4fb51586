/*
 * Handles the file side of attachments: it locates the store and names, resolves, copies and
 * prunes files in it, and it reads the protection settings of each helpdesk. The store is the
 * Attachment_Path value of AttachmentConfig, else ServiceDeskUtil's default path.
 * checkAndUpdateStorageFlag and getAbsolutePath both apply that rule, so a stored path and a
 * checked store point at the same directory. Helpdesk lookups use the thread's helpdesk, or 1 when
 * none is set.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Attachment files: where they are stored (AttachmentConfig Attachment_Path, else
 * fileAttachments under the server home), unique file names, moving the store, clean-up,
 * password protection per helpdesk (ESMSecureAttachmentConfig) and upload error messages.
 */
public class AttachmentUtil
{
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return INSTANCE;
	}

	private static String config(String parameter)
	{
		return CoreDB.value("SELECT PARAMVALUE FROM AttachmentConfig WHERE PARAMETER = ?", parameter);
	}

	/** A name not yet used in the directory: the name itself, else name_1.ext, name_2.ext, ... */
	public static String checkAndUpdateFileName(String directory, String fileName)
	{
		String name = new File(fileName).getName();
		// Requiring dot > 0 keeps a leading-dot name such as ".profile" whole as the base, with no
		// extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		// With report.pdf and report_1.pdf present, the loop tries report_1.pdf and then
		// report_2.pdf, and returns the latter; the loop has no upper bound.
		for (int i = 1; new File(directory, candidate).exists(); i++)
		{
			candidate = base + "_" + i + ext;
		}
		return candidate;
	}

	/** Whether the configured store is usable; records the answer (AttachmentConfig IS_PATH_AVAILABLE). */
	public boolean checkAndUpdateStorageFlag()
	{
		String path = config("Attachment_Path");
		File store = new File(path != null ? path : ServiceDeskUtil.getInstance().getAttachmentPath());
		// mkdirs is tried only when the path is not already a directory, and the store counts as
		// usable only if it is also writable.
		boolean available = (store.isDirectory() || store.mkdirs()) && store.canWrite();
		// Stores the flag as the text "true" or "false", inserting the row on first use and
		// overwriting it afterwards.
		CoreDB.update("INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE) VALUES ('IS_PATH_AVAILABLE', ?) ON CONFLICT (PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", String.valueOf(available));
		return available;
	}

	/** Copies a store to a new place; false when that fails. */
	public boolean copyAttachmentDirectory(File from, File to)
	{
		try
		{
			if (from.isDirectory())
			{
				FileUtils.copyDirectory(from, to);
			}
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/** Path of a stored attachment relative to the store, made absolute. */
	public String getAbsolutePath(String path)
	{
		File file = new File(path);
		// Absolute paths are returned unchanged; relative ones resolve against the same store that
		// checkAndUpdateStorageFlag tests.
		if (file.isAbsolute())
		{
			return file.getPath();
		}
		String store = config("Attachment_Path");
		return new File(store != null ? store : ServiceDeskUtil.getInstance().getAttachmentPath(), path).getPath();
	}

	/** A password-protected attachment is kept zipped next to the plain name. */
	public static String getPasswordProtectedFileName(String path)
	{
		return path + ".zip";
	}

	/** Deletes an attachment row (Attachments) and, when asked, its file. */
	public void deleteAttachments(Long attachmentId, boolean deleteFile)
	{
		String path = CoreDB.value("SELECT ATTACHMENTPATH FROM Attachments WHERE ATTACHMENTID = ?", attachmentId);
		if (deleteFile && path != null)
		{
			String full = getAbsolutePath(path);
			// Both the plain and the .zip form are removed, since a file may be stored either way;
			// the results of delete are not read.
			new File(full).delete();
			new File(getPasswordProtectedFileName(full)).delete();
		}
		// The row goes even when no file is deleted, for example when deleteFile is false or the
		// path is null.
		CoreDB.update("DELETE FROM Attachments WHERE ATTACHMENTID = ?", attachmentId);
	}

	/** Deletes the files in the directory (and below) last changed before the time. */
	public void deleteDirectoryContents(File directory, long before)
	{
		File[] files = directory.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, so such a call
		// does nothing.
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				deleteDirectoryContents(file, before);
			}
			else if (file.lastModified() < before)
			{
				file.delete();
			}
		}
	}

	/** The text of a description kept as an attachment file. */
	public String readDescriptionAsAttachment(Long attachmentId) throws IOException
	{
		String path = CoreDB.value("SELECT ATTACHMENTPATH FROM Attachments WHERE ATTACHMENTID = ?", attachmentId);
		File file = path == null ? null : new File(getAbsolutePath(path));
		// A missing row or a missing file yields an empty string, and the bytes are decoded as
		// UTF-8.
		return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A size in bytes with its display text. */
	public JSONObject getAttachmentSizeJSON(Long size)
	{
		// 1023 gives "1023 B", 1536 gives "1.50 KB" and 1048576 gives "1.00 MB"; the decimal mark
		// follows the default locale, and a null size throws NullPointerException on unboxing.
		String display = size < 1024 ? size + " B" : size < 1024 * 1024 ? String.format("%.2f KB", size / 1024.0) : String.format("%.2f MB", size / (1024.0 * 1024));
		return new JSONObject().put("value", size).put("display_value", display);
	}

	/** The message of an upload failure code of the security filter. */
	public String getErrorMessage(String errorCode)
	{
		return getErrorMessage(errorCode, true);
	}

	public String getErrorMessage(String errorCode, boolean forPage)
	{
		String key;
		// String.valueOf turns a null code into "null", which lands in the default case instead of
		// failing the switch.
		switch (String.valueOf(errorCode))
		{
			case "FILE_SIZE_MORE_THAN_ALLOWED_SIZE":
			case "MORE_THAN_MAX_LENGTH":
				key = "sdp.attachment.error.filesize";
				break;
			case "INVALID_FILE_EXTENSION":
				key = "sdp.attachment.error.extension";
				break;
			case "UNMATCHED_FILE_CONTENT_TYPE":
				key = "sdp.attachment.error.contenttype";
				break;
			default:
				key = "sdp.attachment.error.upload";
		}
		return ServiceDeskUtil.getInstance().getI18nMessageUserLocale(key);
	}

	public DataObject getSecureAttachmentConfigCacheDO() throws Exception
	{
		return ResourcesUtil.getInstance().get("ESMSecureAttachmentConfig", (Criteria) null);
	}

	/** Whether the thread's helpdesk keeps its attachments password protected. */
	public boolean isAttachmentsStoredAsPasswordProtected()
	{
		// Boolean.TRUE.equals yields false for a missing row or for any value that is not
		// Boolean.TRUE.
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISPASSWORDPROTECTED FROM ESMSecureAttachmentConfig WHERE HELPDESKID = ?", helpdesk()));
	}

	public String getSecurePasswordForHelpDesk()
	{
		return CoreDB.value("SELECT PASSWORD FROM ESMSecureAttachmentConfig WHERE HELPDESKID = ?", helpdesk());
	}

	public boolean isPasswordProtectedAttachmentScheduleRunning()
	{
		return "true".equals(config("PASSWORD_PROTECT_SCHEDULE_RUNNING"));
	}

	/** Runs the file clean-up task, which moves the attachments to the configured store, now. */
	public void setMoveAttachemntSchedule() throws Exception
	{
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("FileCleanupScheduleTask"), 1000L, null, null, -1, null, "CommonActivities");
	}

	private static Long helpdesk()
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdesk != null ? helpdesk : 1L;
	}
}
