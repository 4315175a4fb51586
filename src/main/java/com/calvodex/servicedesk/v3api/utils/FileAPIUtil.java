/*
 * Checks download tokens for miscellaneous files and picks expired files in batches for cleanup,
 * reusing the token signing and checking inherited from FileInfoUtil. A token check binds the
 * token to the logged-in user of the current API request, so the same token fails for another user
 * unless it was issued with no user.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Miscellaneous files (files a module hands out for download, such as exports): their download
 * tokens and their expiry.
 */
public class FileAPIUtil extends FileInfoUtil
{
	private static final FileAPIUtil INSTANCE = new FileAPIUtil();

	public static FileAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Whether the key is a token this server gave for the file (entity "file_<module>") and the
	 * current user, not yet expired.
	 */
	public boolean isValidToken(String key, String entityToken, Long fileId)
	{
		// The file id takes the record-id slot of the token, so only a token made by getFileToken
		// for this entity name and this file id passes.
		return isValidFileToken(key, entityToken, fileId, APIContext.getLoggedInUserId());
	}

	/**
	 * The miscellaneous files whose expiry time has passed (-1 never expires), with their FileInfo
	 * rows, oldest first, at most batchCount.
	 */
	public DataObject getAllExpiredMiscellaneousFiles(Integer batchCount) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("MiscellaneousFiles"));
		sq.addSelectColumn(Column.getColumn("MiscellaneousFiles", "*"));
		sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
		// -1 marks a file that never expires, and -1 is below any current time, so the second
		// criterion is what keeps such files out of the batch.
		Criteria criteria = new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN);
		sq.setCriteria(criteria.and(new Criteria(Column.getColumn("MiscellaneousFiles", "EXPIRY_TIME"), -1L, QueryConstants.NOT_EQUAL)));
		sq.addJoin(new Join("MiscellaneousFiles", "FileInfo", new String[] { "FILEID" }, new String[] { "FILEID" }, Join.INNER_JOIN));
		sq.addSortColumn(new SortColumn(Column.getColumn("MiscellaneousFiles", "ID"), true));
		// The batch is capped at batchCount rows in ID order, and the same rows come back on later
		// calls until they are removed.
		sq.setRange(new Range(0, batchCount));
		return DataAccessUtil.getInstance().get(sq);
	}
}
