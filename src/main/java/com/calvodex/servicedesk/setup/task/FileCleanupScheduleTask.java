/*
 * Periodically clears out stale files in two independent phases, each in its own try block so a
 * failure in the first does not skip the second. The first phase prunes old temporary files and,
 * when attachment storage lives outside the server home, copies the default fileAttachments and
 * mediaFiles folders into the configured storage path. The second phase runs only when the storage
 * flag check passes. It takes three batches, each capped at 750 rows: attachments, media and
 * miscellaneous files that are unassociated past expiry or flagged deleted. For each batch it
 * deletes the files on disk, then removes the database rows of the files that are gone.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task engine job whose whole work happens in executeTask, and executeTask keeps no state between
 * runs.
 */
public class FileCleanupScheduleTask implements Task {

    /**
     * Logger.getLogger returns the logger registered under this name, so separate task instances
     * log through the same logger.
     */
    Logger logger = Logger.getLogger(FileCleanupScheduleTask.class.getName());

    /**
     * Each phase catches its own exceptions. A bad config value or an I/O error while copying ends
     * only the first phase, and the database cleanup below still runs.
     */
    @Override
    public void executeTask(TaskContext tc) {
    	logger.log(Level.INFO, "Thread name is : {0}",Thread.currentThread().getName());
        logger.log(Level.INFO, "FileCleanupSchedule start...");
        try {
            // Temporary upload area under the server's bin folder, pruned with the configured
            // retention below.
            String attachmentDirectory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments";
            // The retention value is read as minutes; for example 30 gives a cutoff of now minus
            // 1,800,000 ms. A non-numeric value throws here and ends the first phase before any
            // pruning or copying.
            Long time = Long.parseLong(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("RETAINING_TIME_FOR_TEMPORARY_FILES"));
            Long timeInMilliSeconds = System.currentTimeMillis() - (time * 60000);
            logger.log(Level.INFO, "Deleting files that are added before - {0} ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeInMilliSeconds));
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(attachmentDirectory), timeInMilliSeconds);
            // The API temp folder uses a fixed one-hour cutoff of 3,600,000 ms, whatever retention
            // is configured.
            AttachmentUtil.getInstance().deleteDirectoryContents(new File(AttachmentAPIUtil.TMP_PATH), System.currentTimeMillis() - (60*60*1000));
            
            // Both paths are canonicalized so that relative paths or links to the same folder
            // compare equal. The storage path is only canonicalized when it exists; otherwise its
            // raw string is compared.
            String homeDir = new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath();
            String attachmentStoragePath=ServiceDeskUtil.getInstance().getAttachmentPath();
            if(new File(attachmentStoragePath).exists()) {
			    attachmentStoragePath = new File(attachmentStoragePath).getCanonicalPath();
			}
           	// The copy is needed only when attachments are stored somewhere other than the server
           	// home.
           	if(!homeDir.equals(attachmentStoragePath)) {
				boolean attachment_path_available=AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
				if(attachment_path_available) {
	            	File defaultAttachmentPath=new File(homeDir+java.io.File.separator+"fileAttachments");
	            	File defaultMediaPath=new File(homeDir+java.io.File.separator+"mediaFiles");
	            	// Both flags start true, so a folder that is skipped because it is empty or
	            	// missing counts as moved and does not trigger the failure log.
	            	boolean attachmentsMoved = true;
	            	boolean mediaMoved = true;
	                // listFiles returns null when the path is not a readable directory, so the
	                // null check must come before the length check.
	                if((defaultAttachmentPath.listFiles()!=null) && (defaultAttachmentPath.listFiles().length != 0)) {
	            		logger.log(Level.INFO,"Moving Attachment Files from DefaultPath to AttachmentPath");
	                    attachmentsMoved=AttachmentUtil.getInstance().copyAttachmentDirectory(defaultAttachmentPath,new File(attachmentStoragePath+java.io.File.separator+"fileAttachments"));
	                    logger.log(Level.INFO, "Attachment movement status - {0}", attachmentsMoved);
	                }
	                if((defaultMediaPath.listFiles()!=null) && (defaultMediaPath.listFiles().length != 0)) {
		                logger.log(Level.INFO,"Moving media Files from DefaultPath to AttachmentPath");
	            		mediaMoved=AttachmentUtil.getInstance().copyAttachmentDirectory(defaultMediaPath,new File(attachmentStoragePath+java.io.File.separator+"mediaFiles"));
	                    logger.log(Level.INFO, "Media movement status - {0}", mediaMoved);
		               }
	            	// A failed copy is only logged. The source folders are left as they are, and
	            	// the next run tries again.
	            	if(!attachmentsMoved||!mediaMoved){
	            		logger.log(Level.SEVERE,"Moving  Files from DefaultPath to AttachmentPath getting failed");
	            	}
				  }
			 }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error occurred in FileCleanupSchedule", ex);
        }
        
        try {
        	// The same storage check that gated the copy also gates all database-driven deletion.
        	// When it returns false, no files or rows are touched.
        	if (AttachmentUtil.getInstance().checkAndUpdateStorageFlag()) {
        		// One batch size bounds each of the three queries, so a single run removes at most
        		// that many rows of each kind.
        		Integer batchCount = getFileCleanUpBatchCount();
        		
        		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
	        	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
	        	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
                sql.addSelectColumn(Column.getColumn("SDeskAttachment", "HELPDESKID"));
                // name, size and module for the log of each deleted file
                sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
                sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
                sql.addSelectColumn(Column.getColumn("SDeskAttachment", "MODULE"));
	            // The criteria are combined left to right. A row matches when it is unassociated
	            // and attached before now minus the expiry time, or when it is flagged deleted,
	            // whatever its age.
	            Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);
	            crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDON"), System.currentTimeMillis() - AttachmentAPIUtil.getUnassociatedFileExpiryTimeInMilliSeconds(), QueryConstants.LESS_THAN));
	            crit = crit.or(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), true, QueryConstants.EQUAL));
	            sql.setCriteria(crit);
                sql.setRange(new Range(0, batchCount));
		        // The ascending flag is false, so the newest attachment IDs are taken first within
		        // the batch.
		        sql.addSortColumn(new SortColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), false));
	
				DataObject dObj=DataAccessUtil.getInstance().get(sql);
                // Loaded once per run and looked up by each row's HELPDESKID to decide which file
                // name to try first.
                Map<Long,Boolean> passwordProtectedPortalWise = getIsPasswordProtectedPortalWise();
	            if (dObj != null && !dObj.isEmpty()) {
					List<Long> ids = new ArrayList<>();
					
					ArrayList<String> attachmentsUnableToDelete = new ArrayList<>();
		            Iterator iter = dObj.getRows("SDeskAttachment");
		            while ( iter.hasNext() ) {
	
		            	Row row = (Row) iter.next();
		            	String path = (String) row.get("ATTACHMENTPATH");
						try {
							String fullPath = AttachmentUtil.getInstance().getAbsolutePath(path);
                            String zipFullPath = AttachmentUtil.getPasswordProtectedFileName(fullPath);
                            // Asset builds, and portals that are not password protected, look for
                            // the plain file first and fall back to the protected zip name. All
                            // other rows look for the zip first and fall back to the plain file.
                            if(MDHSettings.getInstance().isAssetBuild() || (row.get("HELPDESKID") != null && !passwordProtectedPortalWise.get(row.getLong("HELPDESKID")))){
                                fullPath = new File(fullPath).exists() ? fullPath : zipFullPath;
                            }else {
                                fullPath = new File(zipFullPath).exists() ? zipFullPath : fullPath;
                            }
							File file = new File(fullPath);
							// A file that is already missing still has its ID added, so its row is
							// removed. A file that cannot be deleted keeps its row and is reported
							// instead.
							if(file.exists()) {
								boolean isDeleted = file.delete();
								if(isDeleted) {
									ids.add(row.getLong("ATTACHMENTID"));
									SDPAPIUtil.logFileDelete(row.getString("ATTACHMENTNAME"), row.getLong("ATTACHMENTSIZE"), row.getString("ATTACHMENTPATH"), row.getString("MODULE"), "FileCleanupScheduleTask");
									// Once the file is gone, its containing folder is also removed
									// if nothing else is left in it.
									file = file.getParentFile();
		                            if (file.isDirectory() && file.list().length == 0) {
		                            	file.delete();
		                            }
								} else {
									attachmentsUnableToDelete.add(row.getLong("ATTACHMENTID").toString());
								}
							} else {
								ids.add(row.getLong("ATTACHMENTID"));
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unassociated attachment files", e);
							ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "FileCleanupSchedule", "Attachment delete failure.\n Path is "+path, e.getMessage(), 1, 3 );
						}
		            }
		            // Removes only the SDeskAttachment rows whose files were deleted or were
		            // already absent.
		            Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), ids.toArray(), QueryConstants.IN);
		            DataAccessUtil.getInstance().delete(criteria);
		            // The IDs of all undeletable files go into one system log entry instead of one
		            // entry per file.
		            if(!attachmentsUnableToDelete.isEmpty()) {
						ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "FileCleanupSchedule", "Unable to Delete Attachments\t\n\nAttachment IDs : "+String.join(", ", attachmentsUnableToDelete), "Unable to delete files; kindly check the permissions for the fileAttachments folder. ", 1, 3 );
		            }
		        }
	            
	            //Removing media files
	            SelectQueryImpl sqImage = new SelectQueryImpl(Table.getTable("MediaDetails"));
	            // Selects every column of MediaDetails and FileInfo so that each media row's file
	            // path can be read from the same DataObject.
	            sqImage.addSelectColumn(Column.getColumn("MediaDetails", "*"));
	            sqImage.addSelectColumn(Column.getColumn("FileInfo", "*"));
	            // Same shape as the attachment criteria: unassociated and added before the expiry,
	            // or flagged deleted.
	            Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);
	            criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "ADDEDON"), System.currentTimeMillis() - AttachmentAPIUtil.getUnassociatedFileExpiryTimeInMilliSeconds(), QueryConstants.LESS_THAN));
	            criteria = criteria.or(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), true, QueryConstants.EQUAL));
	            sqImage.setCriteria(criteria);
	            // A left join keeps media rows even when no matching FileInfo row exists.
	            Join join = new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.LEFT_JOIN);
	            sqImage.addJoin(join);
                sqImage.setRange(new Range(0, batchCount));
		        sqImage.addSortColumn(new SortColumn(Column.getColumn("MediaDetails", "MEDIAID"), false));
	
	            DataObject imgDobj = DataAccessUtil.getInstance().get(sqImage);
	            if (imgDobj != null && !imgDobj.isEmpty()) {
	                Set<Long> mediaIds = new HashSet<>();
	                Set<Long> fileIdTmp = new HashSet<>();
                    Set<Long> fileIds = new HashSet<>();

                    // Caches the image-type fields per module name, so each module's fields are
                    // looked up only once per batch.
                    HashMap<String, List> entityFields = new HashMap<>();

                    // The first pass only collects file IDs, so a single query can find which of
                    // them are still in use.
                    Iterator iter = imgDobj.getRows("MediaDetails");
                    while ( iter.hasNext() ){
                        Row row = (Row) iter.next();
                        fileIdTmp.add(row.getLong("FILEID"));
                    }

                    // A file is in use when some other media row that is not deleted and is
                    // associated with an entity points to it. Such files stay on disk, but the
                    // stale media rows that share them are still removed.
                    Set<Long> usedFiles = getUsedFiles(fileIdTmp);

                    iter = imgDobj.getRows("MediaDetails");
	                while(iter.hasNext()) {
	                    Row row = (Row) iter.next();
                        Row fileRow = InlineImageUtil.getFileRow(imgDobj, row.getLong("FILEID"));

                        Long fileId = row.getLong("FILEID");
                        // Skips files that are in use and files already handled for an earlier
                        // media row with the same FILEID.
                        if (!usedFiles.contains(fileId) && !fileIds.contains(fileId)) {
                            String path = fileRow.getString("PATH");
                            String entity = row.getString("MODULE");
                            String fullPath = InlineImageUtil.getAbsolutePath(path);
                            List imageFields;
                            if (entityFields.containsKey(entity)) {
                                imageFields = entityFields.get(entity);
                            } else {
                                imageFields = InlineImageUtil.getInstance().getImageTypeFields(Entity.getByName(entity));
                                entityFields.put(entity, imageFields);
                            }
                            for (Object f : imageFields) {

                                // Resized copies exist only for fields with an upload module named
                                // module_fieldName, such as a module and a field name joined by an
                                // underscore.
                                ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(entity + "_" + ((Field) f).getName());
                                if (uploadEntity != null) {
                                    File original = new File(fullPath);
                                    String[] strings = original.getName().split("\\.");
                                    // Each configured dimension has a copy named base_WxH.ext
                                    // beside the original; for example photo.png with 100x50 maps
                                    // to photo_100x50.png. Names without a dot are skipped.
                                    for (int d = 0; uploadEntity.dimensions != null && strings.length > 1 && (d < uploadEntity.dimensions.length); d++) {
                                        int width = uploadEntity.dimensions[d].width;
                                        int height = uploadEntity.dimensions[d].height;
                                        File resFile = new File(original.getParentFile(), strings[0] + "_" + width + "x" + height + "." + strings[1]);
                                        if (resFile.exists()) {
                                            resFile.delete();
                                        }
                                    }
                                }
                            }
                            // The result of the delete is not checked. The FileInfo ID is recorded
                            // whether or not the file was actually removed.
                            File file = new File(fullPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            fileIds.add(row.getLong("FILEID"));
                        }
                        // Every fetched media row is queued for deletion, including rows whose
                        // file was kept because it is still in use.
                        mediaIds.add(row.getLong("MEDIAID"));
	                }
	
	                // The media rows are deleted before the FileInfo rows, and each delete runs
	                // only when its set is not empty.
	                if (!mediaIds.isEmpty()) {
	                    Criteria criteria1 = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN);
	                    DataAccessUtil.getInstance().delete(criteria1);
	                }
	                if (!fileIds.isEmpty()) {
	                    Criteria criteria1 = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileIds.toArray(), QueryConstants.IN);
	                    DataAccessUtil.getInstance().delete(criteria1);
	                }
	            }
	
	            // Expired miscellaneous files come from FileAPIUtil, which applies the same batch
	            // cap.
	            DataObject miscellaneousFilesDobj = FileAPIUtil.getInstance().getAllExpiredMiscellaneousFiles(batchCount);
	
	            if (!miscellaneousFilesDobj.isEmpty()) {
	                Set<Long> fileIds = new HashSet<>();
	                Set<Long> miscellaneousFileIds = new HashSet<>();
	                Iterator<Row> iter = miscellaneousFilesDobj.getRows("MiscellaneousFiles");
	                while(iter.hasNext()) {
	                    Row row = iter.next();
	                    Row fileRow = InlineImageUtil.getFileRow(miscellaneousFilesDobj, row.getLong("FILEID"));
	                    String path = fileRow.getString("PATH");
						// The path is canonicalized before the protected zip name is derived. The
						// zip is preferred when it exists, and the plain file is used otherwise.
						String fullPath = new File(AttachmentAPIUtil.getInstance().getAbsolutePath(path)).getCanonicalPath();
						String zipFullPath = AttachmentUtil.getPasswordProtectedFileName(fullPath);
                        fullPath = new File(zipFullPath).exists() ? zipFullPath : fullPath;
                        File file = new File(fullPath);
	                    // Rows are removed when the file was deleted or is already missing. An
	                    // undeletable file leaves both rows in place.
	                    if (!file.exists() || file.delete()) {
	                        fileIds.add(fileRow.getLong("FILEID"));
	                        miscellaneousFileIds.add(row.getLong("ID"));
	                    }
	                }
	                if (!miscellaneousFileIds.isEmpty()) {
	                    Criteria criteria1 = new Criteria(Column.getColumn("MiscellaneousFiles", "ID"), miscellaneousFileIds.toArray(), QueryConstants.IN);
	                    DataAccessUtil.getInstance().delete(criteria1);
	                }
	                // These FileInfo rows are removed after their MiscellaneousFiles rows, and
	                // only for files that are confirmed gone.
	                if (!fileIds.isEmpty()) {
	                    Criteria criteria1 = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileIds.toArray(), QueryConstants.IN);
	                    DataAccessUtil.getInstance().delete(criteria1);
	                }
	            }
        	}
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unassociated attachment flow", ex);
        }
        
        logger.log(Level.INFO, "FileCleanupSchedule end...");
    }

    /**
     * Reads the configured batch size and caps it at 750; for example, 1000 becomes 750 and 200
     * stays 200. A non-numeric value throws, and the catch in executeTask ends the second phase.
     */
    private Integer getFileCleanUpBatchCount() throws Exception {
        Integer batchCount = Integer.parseInt(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("File_Cleanup_Batch_Count"));
        batchCount = Math.min(batchCount, 750);
        return batchCount;
    }

    /**
     * Returns the subset of the given file IDs still referenced by a MediaDetails row that is not
     * deleted and is associated with an entity. DISTINCT and the set together keep each ID only
     * once.
     */
    private Set<Long> getUsedFiles( Set<Long> fileIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MediaDetails"));
        sq.addSelectColumn(Column.getColumn("MediaDetails", "FILEID"));
        sq.setDistinct(true);
        Criteria c = new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), true, QueryConstants.EQUAL));
        c = c.and (new Criteria(Column.getColumn("MediaDetails", "FILEID"), fileIds.toArray(), QueryConstants.IN));
        sq.setCriteria(c);
        Set<Long> usedFiles = SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<Set<Long>>() {
            @Override
            public Set<Long> transform(DataSet ds) throws SQLException {
                Set<Long> usedFiles = new HashSet<>();
                while (ds.next()) {
                    usedFiles.add(ds.getLong("FILEID"));
                }
                return usedFiles;
            }
        });
        return usedFiles;
    }
    
    /**
     * Builds a map from portal HELPDESKID to its password-protection flag, using the cached secure
     * attachment config. A portal without a config row has no entry in the map.
     */
    private Map<Long, Boolean> getIsPasswordProtectedPortalWise() throws Exception{
        DataObject dob = AttachmentUtil.getInstance().getSecureAttachmentConfigCacheDO();
        Map<Long, Boolean> passwordProtectedPortalWise = new HashMap<>();
        for(Iterator i = dob.getRows("ESMSecureAttachmentConfig"); i.hasNext();) {
            Row row = (Row)i.next();
            passwordProtectedPortalWise.put(row.getLong("HELPDESKID"), row.getBoolean("ISPASSWORDPROTECTED"));
        }
        return passwordProtectedPortalWise;
    }
    
    /**
     * Does nothing, so a pass that is already running carries on to the end.
     */
    @Override
    public void stopTask() {

    }

}
