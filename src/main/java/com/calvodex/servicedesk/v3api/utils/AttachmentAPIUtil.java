/*
 * Works with attachment files under ServiceDeskUtil's attachment path and with their
 * SDeskAttachment rows. New uploads go into a fresh folder under TMP_PATH. checkAttachmentCriteria
 * picks the uploaded ids a record may take, handleAttachments hands them to the record's update
 * API, and deleteHTMLAttachment removes the files and rows. Stored paths may be relative to the
 * attachment folder and are resolved through getAbsolutePath.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments of API records: the files uploaded to the attachment directory (SDeskAttachment rows
 * until a record takes them), the temporary upload folder, and file names.
 */
public class AttachmentAPIUtil
{
	private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

	/**
	 * The folder of uploads not yet kept (emptied of old files by the file clean-up task).
	 */
	public static final String TMP_PATH = ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "tmp";

	/**
	 * An uploaded file that no record took is removed after a day.
	 */
	private static final long UNASSOCIATED_FILE_EXPIRY = 24 * 60 * 60 * 1000L;

	public static AttachmentAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; the L suffix makes the
	 * product a long.
	 */
	public static long getUnassociatedFileExpiryTimeInMilliSeconds()
	{
		return UNASSOCIATED_FILE_EXPIRY;
	}

	public static boolean isFileInTmpFolder(File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links, so a path that only looks inside tmp
		// fails. The appended separator keeps a sibling such as "tmp2" from matching, and the tmp
		// folder itself does not count as inside.
		return file.getCanonicalPath().startsWith(new File(TMP_PATH).getCanonicalPath() + File.separator);
	}

	/**
	 * Deletes the file when it is in the temporary folder (and no other file).
	 */
	public static void deleteTmpFile(File file) throws IOException
	{
		if (isFileInTmpFolder(file))
		{
			// A missing file is not an error; a non-empty directory makes deleteIfExists throw
			// DirectoryNotEmptyException.
			Files.deleteIfExists(file.toPath());
		}
	}

	/**
	 * Whether the password-protected copy (a zip next to the file) of an attachment exists.
	 */
	public static boolean isPasswordProtectedZipFileExist(String filePath)
	{
		// Only checks for a regular file with ".zip" appended to the whole path; "a.pdf" looks for
		// "a.pdf.zip".
		return new File(filePath + ".zip").isFile();
	}

	/**
	 * The module the attachments of a record are kept under: the parent's entity when the record is
	 * reached through one, else the record's.
	 */
	public static String getModuleName(Entity entity, NavigationInfo navigationInfo)
	{
		// navigationInfo may be null, in which case the record's own entity name is used.
		return navigationInfo != null && navigationInfo.getParentEntity() != null ? navigationInfo.getParentEntity().getName() : entity.getName();
	}

	/**
	 * A new folder in the temporary folder, for one upload.
	 */
	public String getUniqueAttachmentTempDirectory() throws IOException
	{
		// A random UUID name keeps concurrent uploads in separate folders; createDirectories also
		// creates TMP_PATH when it is absent and does not fail when the folder exists.
		File dir = new File(TMP_PATH, UUID.randomUUID().toString());
		Files.createDirectories(dir.toPath());
		return dir.getPath();
	}

	/**
	 * The folder uploads are checked against (the server's home).
	 */
	public String getRootContextPath()
	{
		return ServiceDeskUtil.getInstance().getServerHomeDir();
	}

	/**
	 * The absolute path of a stored attachment path (relative to the attachment folder).
	 */
	public String getAbsolutePath(String path)
	{
		File f = new File(path);
		// Example: "req/a.txt" becomes the attachment path joined with req/a.txt, while an
		// absolute path is returned unchanged.
		return f.isAbsolute() ? f.getPath() : new File(ServiceDeskUtil.getInstance().getAttachmentPath(), path).getPath();
	}

	/**
	 * The message of an upload error code (sdp.attachment.upload.error.CODE in the bundle).
	 */
	public String getErrorMessage(String errorCode)
	{
		// The bundle is built for the thread's user, so the text comes from that user's bundle.
		return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.attachment.upload.error." + errorCode);
	}

	/**
	 * The file name, made unique in the folder ("name (1).ext", ...) when a file of that name is
	 * there.
	 */
	public String checkAndUpdateFileName(String folderPath, String fileName)
	{
		// dot > 0 treats a leading dot as part of the base, so ".env" has no extension and becomes
		// ".env (1)". Example: with "a.txt" taken the result is "a (1).txt", then "a (2).txt", and
		// "a.tar.gz" gives "a.tar (1).gz".
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		String name = fileName;
		// Numbers start at 1 and rise until a name is free in the folder.
		for (int i = 1; new File(folderPath, name).exists(); i++)
		{
			name = base + " (" + i + ")" + ext;
		}
		return name;
	}

	/**
	 * The attachments among the ids that exist, are not deleted, were uploaded for the module and
	 * (unless includeAssociated) no record has taken yet.
	 */
	public ArrayList<Long> checkAttachmentCriteria(List<Long> attachmentIds, Long userId, String module, boolean includeAssociated) throws Exception
	{
		ArrayList<Long> valid = new ArrayList<>();
		// Null or empty ids return an empty list without a query.
		if (attachmentIds == null || attachmentIds.isEmpty())
		{
			return valid;
		}
		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN)
			.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), module, QueryConstants.EQUAL, false))
			.and(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), true, QueryConstants.NOT_EQUAL));
		if (!includeAssociated)
		{
			crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), true, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccess.get("SDeskAttachment", crit);
		if (dobj.containsTable("SDeskAttachment"))
		{
			Iterator it = dobj.getRows("SDeskAttachment");
			while (it.hasNext())
			{
				// Ids that fail any test are simply absent, so a result shorter than attachmentIds
				// means some were refused; the order follows the database rows.
				valid.add(((Row) it.next()).getLong("ATTACHMENTID"));
			}
		}
		return valid;
	}

	/**
	 * Deletes the attachments (their rows and files).
	 */
	public void deleteHTMLAttachment(List<Long> attachmentIds) throws Exception
	{
		if (attachmentIds == null || attachmentIds.isEmpty())
		{
			// Null or empty ids do nothing.
			return;
		}
		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN);
		DataObject dobj = DataAccess.get("SDeskAttachment", crit);
		if (dobj.containsTable("SDeskAttachment"))
		{
			Iterator it = dobj.getRows("SDeskAttachment");
			while (it.hasNext())
			{
				String path = ((Row) it.next()).getString("ATTACHMENTPATH");
				if (path != null)
				{
					// Files are removed before the rows, and a file already gone is skipped. If a
					// delete throws, the loop stops and no rows are deleted.
					Files.deleteIfExists(new File(getAbsolutePath(path)).toPath());
				}
			}
			// Rows are deleted with the same criteria, and only when at least one was found.
			DataAccess.delete(crit);
		}
	}

	/**
	 * Gives the attachments to a record: an update of the record's attachment field, through the
	 * record's API handler, as the user.
	 */
	public APIResult handleAttachments(List<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId, String fieldName)
	{
		JSONArray refs = new JSONArray();
		// attachmentIds must not be null; each id becomes {"id": n} in the field's array.
		for (Long id : attachmentIds)
		{
			refs.put(new JSONObject().put("id", id));
		}
		// The update runs as userId on the record's own entity name, with the field set to the id
		// array; the request's result is returned as it is.
		APIRequest request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityId, null, new JSONObject().put(fieldName, refs), userId, true, false, false, false, null, false, false);
		return request.result;
	}
}
