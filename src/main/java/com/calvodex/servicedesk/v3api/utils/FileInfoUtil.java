/*
 * Stores uploaded media in unique folders under the attachment directory, signs and checks
 * expiring download tokens, and collects the media and attachment ids that records refer to. A
 * token is the URL-safe Base64 of "entity:id:user:expiry", a dot, and the URL-safe Base64
 * HMAC-SHA256 of that text under KEY. The static block fills KEY with random bytes once per class
 * load, so a token verifies only in the JVM that issued it, and not after a restart. Stored paths
 * begin with "..", which getUploadPath maps back onto the attachment directory.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Files kept for API records: where uploads go, and the signed, expiring tokens that let a client
 * fetch a record's file (an image in an HTML field, for example) without its session.
 */
public class FileInfoUtil
{
	/**
	 * How long a file token is valid by default: five minutes.
	 */
	public static final long DEFAULT_TOKEN_VALIDITY = 5 * 60 * 1000L;
	/**
	 * Secret HMAC key: the static block fills it with 32 random bytes, and only sign reads it.
	 */
	private static final byte[] KEY = new byte[32];
	/**
	 * The server's home directory, ending with the separator; legacy inline images and system
	 * images live under it.
	 */
	public static final String HOME_DIR = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator;

	static
	{
		new SecureRandom().nextBytes(KEY);
	}

	public static Long getDefaultExpiryTimeForFileToken()
	{
		return System.currentTimeMillis() + DEFAULT_TOKEN_VALIDITY;
	}

	/**
	 * A token for the record's files: entity, id, user (may be null) and expiry time, signed with
	 * this server's key.
	 */
	public static String getFileToken(String entity, Long entityId, Long userId, Long expiryTime)
	{
		// A null user leaves an empty third part, so entity "request", id 5 and expiry 9000 give
		// "request:5::9000"; the checker lets an empty user part match any user.
		String payload = entity + ":" + entityId + ":" + (userId == null ? "" : userId) + ":" + expiryTime;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + sign(payload);
	}

	/**
	 * Whether the token is one this server gave for the record (and user, when it names one) and has
	 * not expired.
	 */
	public static boolean isValidFileToken(String token, String entity, Long entityId, Long userId)
	{
		if (token == null || token.indexOf('.') < 0)
		{
			return false;
		}
		String payload;
		try
		{
			// Only the text before the first dot is decoded; bad Base64 makes the decoder throw
			// IllegalArgumentException, which is caught below as a refusal.
			payload = new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		// The signature is recomputed from the decoded payload and compared with everything after
		// the first dot, so a payload changed by even one byte fails here.
		if (!sign(payload).equals(token.substring(token.indexOf('.') + 1)))
		{
			return false;
		}
		// The limit -1 keeps trailing empty parts as well, so the part count of four is checked on
		// the text exactly as it was signed.
		String[] parts = payload.split(":", -1);
		// The expiry is inclusive: a token whose expiry equals the current millisecond still
		// passes.
		return parts.length == 4 && parts[0].equals(entity) && parts[1].equals(String.valueOf(entityId))
			&& (parts[2].isEmpty() || parts[2].equals(String.valueOf(userId))) && Long.parseLong(parts[3]) >= System.currentTimeMillis();
	}

	private static String sign(String payload)
	{
		try
		{
			// A new Mac is made on every call because a Mac carries state between init and
			// doFinal; any JCE failure becomes an unchecked IllegalStateException.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether the token is one this server gave for the parent record the path names, for the
	 * current user, and has not expired.
	 */
	public boolean isValidToken(String token, NavigationInfo navigationInfo)
	{
		return navigationInfo != null && navigationInfo.getParentEntity() != null
			&& isValidFileToken(token, navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), APIContext.getLoggedInUserId());
	}

	/**
	 * A new stored path of a media file of the module, ".." standing for the attachment directory
	 * (as "../mediaFiles/module/unique/name", where InlineImageUtil.getAbsolutePath reads it);
	 * createDirectory makes its folder.
	 */
	public static String constructFilePathWithUniqueName(String module, String fileName, boolean createDirectory) throws Exception
	{
		// The millisecond time plus the first 8 characters of a random UUID keeps two uploads made
		// in the same millisecond in separate folders.
		String folder = "mediaFiles" + File.separator + module + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
		if (createDirectory)
		{
			Files.createDirectories(new File(ServiceDeskUtil.getInstance().getAttachmentPath(), folder).toPath());
		}
		// getName keeps only the last component of fileName, so directory parts in the given name
		// never reach the stored path.
		return ".." + File.separator + folder + File.separator + new File(fileName).getName();
	}

	/**
	 * The absolute path of an upload destination, its leading ".." standing for the attachment
	 * directory.
	 */
	protected String getUploadPath(String path) throws Exception
	{
		// When the path starts with "..", its first two characters are dropped and the rest is
		// resolved under the attachment directory; any other path is resolved there as given.
		return new File(ServiceDeskUtil.getInstance().getAttachmentPath(), path.startsWith("..") ? path.substring(2) : path).getPath();
	}

	/**
	 * Collects the media and attachments of the records: a record's media (and attachments) are
	 * the ids in the tables of its fields that refer to media (attachment), in the rows that
	 * refer to the record.
	 */
	public void getFileIds(ArrayList<Long> ids, Entity entity, ArrayList<Long> mediaIds, ArrayList<Long> attachmentIds) throws Exception
	{
		for (Field field : EntityFields.getRefEntityFields(entity))
		{
			String refEntity = field.getRefEntity().getName();
			// Only fields that refer to the media or attachment entity are looked at; every other
			// reference field is skipped.
			ArrayList<Long> fileIds = "media".equals(refEntity) ? mediaIds : "attachment".equals(refEntity) ? attachmentIds : null;
			if (fileIds == null)
			{
				continue;
			}
			// When the field lives in the entity's own table, the identifier column matches the
			// records directly; otherwise the column of the field's table that points to the
			// entity's table is looked up in the metadata.
			String referringColumn = entity.getIdentifierField().getTableName().equals(field.getTableName()) ? entity.getIdentifierField().getColumnName()
				: SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), field.getTableName(), entity);
			SelectQuery sq = new SelectQueryImpl(new Table(field.getTableName()));
			sq.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
			// One IN query is run per file field, over all the given record ids.
			sq.setCriteria(new Criteria(Column.getColumn(field.getTableName(), referringColumn), ids.toArray(), QueryConstants.IN));
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			for (Iterator it = dobj.getRows(field.getTableName()); it.hasNext();)
			{
				Object fileId = ((Row) it.next()).get(field.getColumnName());
				// Null values and ids already in the list are skipped, so each file id is added
				// once across all fields.
				if (fileId != null && !fileIds.contains(fileId))
				{
					fileIds.add(((Number) fileId).longValue());
				}
			}
		}
	}
}
