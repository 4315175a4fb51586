/*
 * Stores inline images and videos used in HTML fields of API entities and rewrites the media URLs
 * in that HTML so they point under the owning entity's request path. Uploaded files are copied to
 * disk and recorded first as a FileInfo row, then as a MediaDetails row whose generated id forms
 * the content URL. handleHTMLContent is the main path: it pulls media URLs out of the content,
 * loads their MediaDetails rows (switching helpdesk context for media held elsewhere), lets
 * handleURLs re-point, copy or strip each one, adds mapping rows to the caller's DataObject and
 * flags the media as associated. Static helpers share the singleton from getInstance, and
 * handleHTMLContent reads the static field directly, so getInstance must have run before it is
 * called.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageUtil extends FileInfoUtil {
	/**
	 * Singleton created on the first getInstance call. Static methods such as handleHTMLContent
	 * use this field directly rather than calling getInstance.
	 */
	private static InlineImageUtil inlineImageUtil = null;
	private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
	/**
	 * HOME_DIR is inherited from the parent class; this resolves to the webapps/ROOT folder
	 * beneath it.
	 */
	public static final String SYS_ROOT_DIR = HOME_DIR + "webapps" + File.separator + "ROOT" + File.separator;
	/**
	 * Maps an entity name to how long an image token for that entity stays valid, in milliseconds.
	 * Entities not listed fall back to the parent's default token expiry in getExpiryTimeForImage.
	 */
	private static Map<String, Long> entityVsImgExpiryTimeMap = new HashMap<>();// image expiry time in ms
	private static int buf_len = 1024;
	public static final String CONTENT_URL = "content-url"; 
	public static final String INLINE_MEDIA = "mediaFiles"; 
	public static final String INLINE_IMAGES = "inlineimages";
	public static final String MEDIA = "media";
	public static final String API_V3 = "/api/v3";
	public static final String IMG_MAX_SIZE = "3";
	public static final String IMAGE_TOKEN = "image_token";
	public static final String ASSOCIATED = "associatedRegex";
	public static final String UNASSOCIATED = "unassociatedRegex";
	public static final String IMAGES = "images";
	public static final String VIDEOS = "videos";
	public static final String IMAGE = "image";
	public static final String KEY="key";
	/**
	 * Matches API media URLs made of lowercase letters, digits, underscores and slashes, ending in
	 * images or videos and a numeric id, e.g. "/api/v3/requests/12/images/345" matches with group
	 * 1 "images" and group 2 "345". Used by updateInlineMediaModule to decide which URLs to
	 * rewrite.
	 */
	public static final Pattern INLINE_IMAGE_URL_PATTERN=Pattern.compile("/api/v3/[a-z0-9_/]+/(images|videos)/(\\d+)");
	/**
	 * SimpleDateFormat keeps mutable state between calls, so getMStoRFC and getRFCtoMS lock on
	 * this shared instance. Times are formatted in the JVM's default time zone.
	 */
	public static final SimpleDateFormat RFC_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
	public static final String SKIP_IMG_REF_ENTITY_VALIDATION = "skipImgRefEntityValidation";
	
	static {
		// User-related entities get 1 minute (60000 ms); every other listed entity gets 5 minutes
		// (300000 ms).
		entityVsImgExpiryTimeMap.put("orguser", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("user", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("technician", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("option", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("portal", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("custom_module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_amenity", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_criticality", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("software", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("room_layout", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_campus", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_structure", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_building", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_nonbuilding", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_floor", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_room", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("space_roompartition", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("solution", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("problem", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("problem_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("impact_details", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("root_cause", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("symptoms", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("request_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("archive_request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("archive_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("archive_task", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("archive_task_comment", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("product", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("product_type", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("request_maintenance", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("request_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("archive_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release_stage_data", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release_descriptive_field", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("release_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("change_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("change", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("change_descriptive_field", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("user_notification_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("user_personalization", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		entityVsImgExpiryTimeMap.put("service_category", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
		// After this wrap any later put throws UnsupportedOperationException, so the table is
		// fixed once the class is loaded.
		entityVsImgExpiryTimeMap = Collections.unmodifiableMap(entityVsImgExpiryTimeMap);
	}

    /**
     * Created on the first call and the same instance is returned afterwards.
     */
    public static InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * Collects fields whose referenced entity is named "media" and which are not standalone CRUD
     * fields. It compares by name, whereas isApiMediaField compares against the registered media
     * entity instance.
     */
    public List<Field> getImageTypeFields(Entity entity) {
        List<Field> fieldList = new ArrayList<>();
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        fields.forEach(field -> {
            if (field.getRefEntity().getName().equals(MEDIA) && ! field.isStandaloneCRUD()) {
                fieldList.add(field);
            }
        });
        return fieldList;
    }
    
    /**
     * Returns null both when the entity has no field of that name and when the field does not
     * reference the media entity, because isApiMediaField handles a null field.
     */
    public Field getImageTypeField(Entity entity, String fieldName) {
        Field imageField = EntityFields.getFieldByName(entity, fieldName);
        if (isApiMediaField(imageField)) {
            return imageField;
        }
        return null;
    }

    /**
     * Returns an absolute timestamp, not a duration: for "request" at a current time of 1,000,000
     * ms the result is 1,300,000 ms. Unknown names get the parent's default token expiry.
     */
    public static Long getExpiryTimeForImage(String entityName) {
		Long expiryTime = entityVsImgExpiryTimeMap.get(entityName);
		if (expiryTime != null) {
			return System.currentTimeMillis() + expiryTime;
		}
        return FileInfoUtil.getDefaultExpiryTimeForFileToken();
    }
    
    /**
     * A null expiry is replaced by the per-entity expiry from getExpiryTimeForImage before the
     * parent builds the token.
     */
    public String getImageToken(String entity, Long entityId, Long userId, Long expirytime) {
        if (expirytime == null) {
            expirytime = getExpiryTimeForImage(entity);
        }
        return FileInfoUtil.getFileToken(entity, entityId, userId, expirytime);
    }

    /**
     * Copies the file, leaving the source in place, to the validated upload path. When an upload
     * entity with dimensions is given, it also writes one resized copy per dimension beside it,
     * e.g. "logo.png" with 64x64 gives "logo_64x64.png". The name is split on dots and only the
     * first two parts are used.
     */
    private File moveFileToPhysicalLocation(File sourceFile, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
        String fullPath = getUploadPath(destinationPath);
        // Takes the directory part of the target path by cutting at the last separator so mkdirs
        // can create every missing parent before the copy.
        File mkdir = new File(fullPath.substring(0, fullPath.lastIndexOf(File.separator)));
        //To make sure all the parent directories are created
        mkdir.mkdirs();
        File file = new File(fullPath);
        FileUtils.copyFile(sourceFile, file);

        if (uploadEntity != null) {
            BufferedImage bufferedImage = ImageIO.read(file);
            String[] strings = file.getName().split("\\.");
            for (int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
                int width = uploadEntity.dimensions[d].width;
                int height = uploadEntity.dimensions[d].height;
                ImageUtil.getInstance().resizeAndWrite(bufferedImage, width, height, file.getParent() + File.separator + strings[0] + "_" + width + "x" + height + "." + strings[1]);
            }
        }
        return file;
    }

    /**
     * If the upload layer recorded an error for this item, its code is turned into a readable
     * message and thrown with code 4001 and the file name. Otherwise the uploaded temp file is
     * copied by the private overload.
     */
    public File moveFileToPhysicalLocation(UploadedFileItem uploadedFileItem, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
        if (uploadedFileItem.getException() != null) {
            String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode(), false);
            throw new SDPAPIException(str, 4001, uploadedFileItem.getFileName(), false);
        }
        return moveFileToPhysicalLocation(uploadedFileItem.getUploadedFile(), destinationPath, uploadEntity);
    }

    /**
     * Inserts a MediaDetails row for an existing FILEID, reads back the generated MEDIAID and
     * builds the content URL from it. For url "/requests/5", field "images" and id 77 the result
     * is {"id":77,"content-url":"/api/v3/requests/5/images/77"}.
     */
    public static JSONObject populateMediaDetails(Long fileId, String module, Long userId, String url, String field) throws Exception {

        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("MediaDetails");

        row.set("FILEID", fileId);
        row.set("ADDEDBY", userId);
        row.set("MODULE", module);
        row.set("ADDEDON", System.currentTimeMillis());

        dataObject.addRow(row);
        dataObject = DataAccessUtil.getInstance().update(dataObject);
        Long mediaId = (Long) dataObject.getFirstValue("MediaDetails", "MEDIAID");
        url = API_V3 + url + "/" + field + "/" + mediaId;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", mediaId);
        jsonObject.put(CONTENT_URL, url);
        return jsonObject;
    }

    /**
     * Records the stored file in FileInfo with the path as passed, its size in bytes and a MIME
     * type detected from the file content. The returned row carries the generated FILEID that
     * populateMediaDetails needs.
     */
    public static Row populateFileDetails(File file, String filePath) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("FileInfo");
        row.set("PATH", filePath);
        row.set("NAME", file.getName());
        row.set("SIZE", Files.size(file.toPath()));
        row.set("TYPE", SecurityUtil.getMimeTypeUsingTika(file, file.getName()));
        dataObject.addRow(row);
        dataObject = DataAccessUtil.getInstance().update(dataObject);

        return dataObject.getRow("FileInfo");
    }

    /**
     * Stores an inline image received in mail and returns an image response. Validation and
     * storage failures do not propagate: they come back as a FAILED message with code 4001 holding
     * the error text, file name, size, content type and extension. The temporary copy is removed
     * in the finally block.
     */
    public EntityOrRelationshipResponse uploadStreamAsImageForMail(String reqPath, BufferedInputStream inputStream, String fileName, Long userId) throws Exception {
        File imageTmpFile = null;
        // Content type and size are read before the stream is copied, because the copy consumes it
        // and the error payload below still reports both values.
        String contentType = SecurityUtil.getMimeTypeUsingTika(inputStream, null);
        Long fileSize = (long) inputStream.available();
        try {
			// When inline validation is skipped by mail settings, the empty, size, pixel and
			// upload-rule checks are all bypassed and the stream is copied straight to disk.
			if (MailUtilities.getInstance().getSkipInlineValidation()) {
	            imageTmpFile = copyStreamToFile(fileName, contentType, inputStream);
			} else {
	            if (fileSize == 0) {
	                throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED");
	            }
	            
	            Long maximumImageSize = MailUtilities.getInstance().getInlineImageMaxSizeUploadForMail();
	            
            	// A configured maximum of -1 turns the size check off. The scaled value held in
            	// maximumImageSize after this block is also what the UploadFileRule receives
            	// below.
            	if(maximumImageSize != -1) {
            		maximumImageSize = maximumImageSize * 1024;
            		if (inputStream.available() > maximumImageSize * 1024) {
            			throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
            		}
            	}
             
	            imageTmpFile = copyStreamToFile(fileName, contentType, inputStream);

	            // isValidImage returns false when width times height exceeds the configured pixel
	            // limit, and also when the image header cannot be read.
	            if (!isValidImage(imageTmpFile)) {
	                throw new SDPAPIException("apicodes.21002", APICodes.CodeEnum.PIXEL_SIZE_LIMIT_EXCEEDED.getCode());
	            }

	            String fieldName = "input_image";
	            String allowedContentTypeName = "image_inline";
	            String[] allowedExtensions = new String[] { "gif", "png", "jpeg", "jpg", "bmp" };
	            // Only gif, png, jpeg, jpg and bmp extensions are accepted under the image_inline
	            // content type, and the file name must match the "filename" rule with at most 100
	            // characters.
	            UploadFileRule uploadFileRule = new UploadFileRule(fieldName, allowedContentTypeName, maximumImageSize, allowedExtensions, null, "filename");

	            ParameterRule fileNameRule = new ParameterRule();
	            fileNameRule.setAllowedValueRegex("filename");
	            fileNameRule.setMaxLength(100);
	            uploadFileRule.setFileNameRule(fileNameRule);
	            // EXIF removal follows the global security setting. If that setting cannot be
	            // read, removal is turned off and the upload still goes on.
	            try {
	                uploadFileRule.setRemoveExif(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS")));
	            } catch (Exception e) {
	                uploadFileRule.setRemoveExif(false);
	                logger.log(Level.SEVERE, "Exception while setting remove exif for uploading files", e);
	            }
	            // Throws when the file breaks the rule; the catch block below turns that into a
	            // failure message.
	            SecurityUtil.validateFileViaApi(uploadFileRule, imageTmpFile, imageTmpFile.getName(), AttachmentAPIUtil.getInstance().getRootContextPath());
			}
            // A null field means no resized variants are written for mail images.
            JSONObject result = copyMedia(imageTmpFile, reqPath, userId, null);
            EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(IMAGE);
            entityOrRelationshipResponse.setData(result);
            entityOrRelationshipResponse.addMessages(new EntityMessages());
            return entityOrRelationshipResponse;
        } catch (Exception e) {
            // Expected validation failures are logged by message only; anything else is logged
            // with its stack trace.
            if(e instanceof IAMSecurityException || e instanceof SDPAPIException) {
                logger.log(Level.SEVERE, "Invalid file passed :: uploadStreamAsImageForMail :: {0}",e.getMessage());
            }
            else {
                logger.log(Level.SEVERE, "Exception while uploading inline image :: uploadStreamAsImageForMail :: ", e);
            }
            EntityMessages messages = new EntityMessages();
            EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(IMAGE);
            JSONObject errJson = new JSONObject();
            errJson.put("message", e.getMessage());
            errJson.put("name",fileName);
            errJson.put("size",fileSize);
            errJson.put("contentType",contentType);
            // A name without a dot yields the whole name as the extension, since lastIndexOf
            // returns -1 and substring(0) keeps everything.
            errJson.put("extension",fileName.substring(fileName.lastIndexOf(".") + 1));
            messages.addMessageObject(MessageType.FAILED, 4001,  errJson);
            entityOrRelationshipResponse.addMessages(messages);
            return entityOrRelationshipResponse;
        } finally {
            // Only copies inside the temp folder are deleted, so a file stored elsewhere is never
            // removed here.
            if (imageTmpFile != null && AttachmentAPIUtil.isFileInTmpFolder(imageTmpFile)) {
                AttachmentAPIUtil.deleteTmpFile(imageTmpFile);
            }
        }
    }

    /**
     * Writes the stream to a fresh unique temp directory so same-named uploads cannot collide. A
     * name with no dot gets the MIME subtype appended, e.g. "photo" with "image/png" becomes
     * "photo.png". mkdirs also creates an empty directory at the file's own path, which the
     * REPLACE_EXISTING copy then replaces with the file.
     */
    private File  copyStreamToFile(String fileName, String contentType, BufferedInputStream inputStream) throws Exception {
        fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        fileName = (!fileName.isEmpty() && !fileName.contains(".") && !contentType.isEmpty()) ? fileName.concat(".").concat(contentType.substring(contentType.indexOf("/") + 1)) : fileName;
        String attachmentTmpPath = AttachmentAPIUtil.getInstance().getUniqueAttachmentTempDirectory();
        File imageTmpFile = new File(attachmentTmpPath + File.separator + fileName);
        imageTmpFile.mkdirs();
        Files.copy(inputStream, imageTmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return imageTmpFile;
    }

    /**
     * Creates only a new MediaDetails row that points at the existing FileInfo row, so no bytes
     * are copied. For reqPath "/requests/5/images", field is "images", url is "/requests/5" and
     * the module is the navigation parent entity name.
     */
    public static JSONObject copyMedia(Long fileId, String reqPath, Long userId) throws Exception {
        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
        String field = reqPath.substring(reqPath.lastIndexOf("/") + 1);
        String url = reqPath.substring(0, reqPath.lastIndexOf("/"));
        return populateMediaDetails(fileId, navigationInfo.getParentEntity().getName(), userId, url, field);
    }

    /**
     * Physically copies the file to a unique path under the parent entity's name, then records
     * FileInfo and MediaDetails. When the path carries a parent id, that id is also dropped from
     * the URL: "/requests/5/images" gives url "/requests" and a content URL like
     * "/api/v3/requests/images/77", which handleHTMLContent later re-points with getUpdatedURL.
     */
    private static JSONObject copyMedia(File sourceFile, String reqPath, Long userId, Field field) throws Exception {
        if (!sourceFile.exists()) {
            logger.log(Level.SEVERE, "File to be copied not present in the specified directory: {0}", sourceFile.getName());
            throw new SDPAPIException(4004);
        }
        ImageUtil.UploadEntity uploadEntity = null;
        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);

        String destinationImgPath = constructFilePathWithUniqueName(navigationInfo.getParentEntity().getName(), sourceFile.getName(),false);
        String mediaKey = reqPath.substring(reqPath.lastIndexOf("/") + 1);
        String url = reqPath.substring(0, reqPath.lastIndexOf("/"));
        //If the entity is detail entity, removing entityId from the URL
        if (navigationInfo.getParentId() != null) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        if (field != null) {
            // Resized variants are looked up by the key "<entity>_<field>".
            uploadEntity = ImageUtil.UploadEntity.getModule(field.getEntity().getName() + "_" + field.getName());
        }
        File copiedFile = getInstance().moveFileToPhysicalLocation(sourceFile, destinationImgPath, uploadEntity);
        Row fileRow = populateFileDetails(copiedFile, destinationImgPath);
        return populateMediaDetails(fileRow.getLong("FILEID"), navigationInfo.getParentEntity().getName(), userId, url, mediaKey);
    }

    /**
     * The stored relative path is resolved, and checked against the allowed roots, by
     * getAbsolutePath before the copy.
     */
    public static JSONObject copyMedia(String filePath, String reqPath, Long userId) throws Exception {
        String sourceFilePath = getAbsolutePath(filePath);
        File sourceFile = new File(sourceFilePath);
        return copyMedia(sourceFile, reqPath, userId, null);
    }

    /**
     * Looks up the entity and HTML field by name and delegates to the overload below.
     */
    public static String handleHTMLContent(DataObject dobj, String entityName, Long entityId, String fieldName, long userId, String content, String reqPath) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Field htmlField = EntityFields.getFieldByName(entity, fieldName);
        return handleHTMLContent(dobj, entity, entityId, htmlField, userId, content, reqPath);
    }

    /**
     * Returns the rewritten HTML and, when it changed, also writes it back into dobj along with
     * any media mapping rows. Empty or null content is returned untouched. For a new entity the
     * generated id is filled into dobj first and appended to reqPath, so associated URLs include
     * the id.
     */
    public static String handleHTMLContent(DataObject dobj, Entity entity, Long entityId, Field htmlField, long userId, String content, String reqPath) throws Exception {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        Long mediaHelpdeskId = null;
        Map<String, String> inlineURLs = new HashMap<>();
        Map<String, String> imgSrcVsToken=new HashMap<>();
        String originalContent = content;
        // Fills inlineURLs with each image URL mapped to its linked video URL, or null, and
        // imgSrcVsToken with each source mapped to its access token.
        content = HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs, imgSrcVsToken);
        if (entityId == null) {
            dobj = DataAccessUtil.getInstance().fillGeneratedValues(dobj);
            Field identifierField = EntityFields.getIdentifierField(entity);
            entityId = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());
            //Append the newly generated entity id to the request path
            reqPath += "/" + entityId;
        }

        if (!inlineURLs.isEmpty()) {
            ArrayList<Long> associateIds = new ArrayList<>();
            // The media helpdesk is decided from the first media id only. It is reset to null when
            // it matches the current helpdesk, which means no context switch is needed.
            List<Long> mediaIDs = inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
            if (!mediaIDs.isEmpty()) {
                mediaHelpdeskId = MDHSettings.getInstance().getHelpdeskId(mediaIDs.get(0));
                if (MDHThreadLocal.getHelpdesk().equals(mediaHelpdeskId)) {
                    mediaHelpdeskId = null;
                }
            }
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            DataObject mediaDO;
            // The helpdesk context is switched only to load media rows, and the finally block
            // restores it so the rest of the method runs under the caller's helpdesk even if the
            // query fails.
            try {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                }
                mediaDO = inlineImageUtil.getImageDO(mediaIDs);
            } finally {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
                }
            }
            // For reqPath "/requests/5", tokens is "/requests", so the associated pattern is
            // "/api/v3/requests/5/images/(\d+)" and the unassociated one is
            // "/api/v3/requests/images/(\d+)", the form copyMedia gives fresh uploads.
            String tokens = reqPath.substring(0, reqPath.lastIndexOf("/"));
            //To validate the image urls
            Map<String, Pattern> imgRegex = new HashMap<>();
            imgRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/images/(\\d+)"));
            imgRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tokens + "/images/(\\d+)"));

            //To validate the video urls
            Map<String, Pattern> videoRegex = new HashMap<>();
            // Video patterns are added only when the entity has an API videos field.
            if (inlineImageUtil.hasApiVideoField(entity)) {
                videoRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/videos/(\\d+)"));
                videoRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tokens + "/videos/(\\d+)"));
            }

            // Caches the authorization result per media parent entity (name_id), so canCopyInlineMedia is called only once for each.
            Map<String, Boolean> moduleAuthorisationMap = new HashMap<>();

            // A failure on one URL is logged and that URL is left as it is; the loop goes on with
            // the rest.
            for (Map.Entry<String, String> URLs : inlineURLs.entrySet()) {
                Row imageRow;
                Long helpdeskId = mediaHelpdeskId;
                String imageURL = URLs.getKey();
                String videoURL = URLs.getValue();
                try {
                    // Old-style /inlineimages/ paths are always copied into new media under this
                    // entity and replaced with the new URL.
                    if (imageURL.startsWith("/inlineimages/")) {
                        String contentUrl = makeCopy(imageURL, reqPath, userId, dobj, entity, entityId, IMAGES, associateIds);
                        content = content.replaceAll(imageURL, inlineImageUtil.getUpdatedURL(contentUrl, reqPath));
                    } else {
                        // The media id is the last path segment of the URL.
                        Long imageID = Long.parseLong(imageURL.substring(imageURL.lastIndexOf("/") + 1));
                        imageRow = inlineImageUtil.getImageRow(mediaDO, imageID);
                        Row fileInfoRow = null;
                        // A row missing from the batch result may live in another helpdesk, so its
                        // helpdesk is looked up and it is fetched there. getMediaDO returns null
                        // when that helpdesk is the current one.
                        if (imageRow == null) {
                            helpdeskId = MDHSettings.getInstance().getHelpdeskId(imageID);
                            DataObject dataObject = getInstance().getMediaDO(imageID, helpdeskId, currentHelpdeskId);
                            if (dataObject != null && !dataObject.isEmpty()) {
                                imageRow = dataObject.getFirstRow("MediaDetails");
                                fileInfoRow = getFileRow(dataObject, imageRow.getLong("FILEID"));
                            }
                        } else {
                            fileInfoRow = getFileRow(mediaDO, imageRow.getLong("FILEID"));
                        }
                        // Only URLs whose id was collected in API form and resolved to a row are
                        // processed; the rest are stripped from the content.
                        if (imageRow != null && mediaIDs.contains(imageID)) {
                            content = inlineImageUtil.handleURLs(entityId, imageID, userId, entity, dobj, imageRow, fileInfoRow, imageURL, content, reqPath, imgRegex, associateIds, true, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
                            // A video is handled only after the image it is paired with has been
                            // accepted.
                            if (videoURL != null) {
                                long videoID = Long.parseLong(videoURL.substring(videoURL.lastIndexOf("/") + 1));
                                Row videoRow = inlineImageUtil.getImageRow(mediaDO, videoID);
                                if (videoRow == null) {
                                    helpdeskId = MDHSettings.getInstance().getHelpdeskId(videoID);
                                    DataObject dataObject = getInstance().getMediaDO(videoID, helpdeskId, currentHelpdeskId);
                                    if (dataObject != null && !dataObject.isEmpty()) {
                                        videoRow = dataObject.getFirstRow("MediaDetails");
                                        fileInfoRow = getFileRow(dataObject, videoRow.getLong("FILEID"));
                                    }
                                } else {
                                    fileInfoRow = getFileRow(mediaDO, videoRow.getLong("FILEID"));
                                }
                                if (videoRow != null && mediaIDs.contains(videoID)) {
                                    content = inlineImageUtil.handleURLs(entityId, videoID, userId, entity, dobj, videoRow, fileInfoRow, videoURL, content, reqPath, videoRegex, associateIds, false, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
                                } else {
                                    content = content.replaceAll(videoURL, "");
                                }
                            }
                        } else {
                            content = content.replaceAll(imageURL, "");
                        }
                    }
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, exception, () -> String.format("Unexpected error occurred in handling the html content for - %s:%s", imageURL, videoURL));
                }
            }
            // Every reused or newly copied media id collected above is flagged as associated in a
            // single update.
            inlineImageUtil.markAsAssociated(associateIds);
        }
		// Mapping rows may already be in dobj, but the HTML column is written back only when the
		// text changed.
		if(!content.equals(originalContent)) {
			// Template HTML values live in TemplateFieldValues keyed by template id and the field
			// id taken from ColumnAliases for the HTML column. An existing row is updated,
			// otherwise a new one is added.
			if(entity.isDescendantOf(Entity.getByName("template"))) {
			    DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(htmlField.getTableName());
			    Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), htmlField.getColumnName(), QueryConstants.EQUAL));
			    Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");
			    Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityId , QueryConstants.EQUAL);
			    criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			    Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues", criteria);
			    if(templateFieldValuesRow == null){
			        templateFieldValuesRow = new Row("TemplateFieldValues");
			        templateFieldValuesRow.set("TEMPLATE_ID", entityId);
			        templateFieldValuesRow.set("FIELD_ID", fieldId);
			        templateFieldValuesRow.set("DEFAULT_VALUE", content);
					dobj.addRow(templateFieldValuesRow);
			    }
			    else {
			        templateFieldValuesRow.set("DEFAULT_VALUE", content);
			        dobj.updateRow(templateFieldValuesRow);
			    }
			    
			}
			else {
				// Uses the identifier column when the HTML field is in the identifier table,
				// otherwise the column that refers to it. The row already in dobj is updated if
				// found, else the value is written with updateBlindly.
				String refColumn = entity.getIdentifierField().getTableName().equals(htmlField.getTableName()) ? entity.getIdentifierField().getColumnName() : null;
				if(refColumn == null) {
				 refColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), htmlField.getTableName(), entity);
				}
				Row r = new Row(htmlField.getTableName());
				r.set(refColumn, entityId);
				
				if(dobj.containsTable(htmlField.getTableName()) && dobj.findRow(r) != null)
				{
					r = dobj.findRow(r);
					r.set(htmlField.getColumnName(), content);
					dobj.updateRow(r);
				}
				else
				{
					r.set(htmlField.getColumnName(), content);
					dobj.updateBlindly(r);
				}
			}
		}
        return content;
    }

    /**
     * Returns null when the media belongs to the current helpdesk, which handleHTMLContent treats
     * as not found. Otherwise it loads the row under the media's helpdesk and restores the
     * caller's helpdesk afterwards.
     */
    private DataObject getMediaDO(Long mediaId, Long mediaHelpdeskId, Long currentHelpdeskId) throws Exception {
        DataObject dataObject = null;
        if (!mediaHelpdeskId.equals(currentHelpdeskId)) {
            try {
                MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                dataObject = inlineImageUtil.getImageDO(Collections.singletonList(mediaId));
            } finally {
                MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
            }
        }
        return dataObject;
    }

    /**
     * Three outcomes. A URL in unassociated form whose row is unassociated and added by this user
     * is re-pointed to reqPath and mapped in place. An associated URL already in this entity's
     * form and module is kept unchanged. Any other associated URL is copied if authorized and
     * stripped if not, and anything left over is stripped.
     */
    private String handleURLs(Long entityId, Long mediaId, Long userId, Entity entity, DataObject dobj, Row mediaRow, Row fileInfoRow, String url, String content, String reqPath, Map<String, Pattern> regex, ArrayList<Long> associateIds, boolean isImage, Map<String, Boolean> moduleAuthorizationMap, Field htmlField, Map<String, String> imgSrcVsToken, Long mediaHelpdeskId) throws Exception {
        String mediaField = isImage ? IMAGES : VIDEOS;
        if (regex.get(UNASSOCIATED).matcher(url).matches() && isUnassociated(userId, mediaRow)) {
            content = content.replaceAll(url, getUpdatedURL(url, reqPath));
            populateMappingTable(dobj, entity, entityId, mediaId, mediaField);
            associateIds.add(mediaId);
        } else if (mediaRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
            // Already owned by this entity, so neither a mapping row nor a copy is made.
            if (regex.get(ASSOCIATED).matcher(url).matches() && mediaRow.getString("MODULE").equals(entity.getName())) {
                return content;
            } else {
                boolean isValidURL = false;
                Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
                try {
                    if (mediaHelpdeskId != null) {
                        MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                    }
                    // validateURL rejects media that is not reachable under that URL.
                    // Authorization is cached per parent entity and id, e.g. key "request_5", so
                    // several images from one source are checked once.
                    NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(url.replace(API_V3, StringUtils.EMPTY));
                    APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName(MEDIA), new Long[] { mediaId });
                    String authorizationKey = mediaNavigationInfo.getParentEntity().getName() + "_" + mediaNavigationInfo.getParentId();
                    if (!moduleAuthorizationMap.containsKey(authorizationKey)) {
                        // The destination entity's handler decides whether the media may be
                        // copied.
                        isValidURL = ((DefaultEntityHandler) entity.getHandlerInstance()).canCopyInlineMedia(url, reqPath, mediaRow.getLong("MEDIAID"), imgSrcVsToken, mediaNavigationInfo, userId);
                        moduleAuthorizationMap.put(authorizationKey, isValidURL);
                    } else {
                        isValidURL = moduleAuthorizationMap.get(authorizationKey);
                    }
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, exception, () -> String.format("Unexpected error occurred while authorizing for copying - %s so this url is skipped", url));
                }finally {
                	if (mediaHelpdeskId != null) {
                        MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
                   }
                }
                if (isValidURL) {
                    Long fileId = mediaRow.getLong("FILEID");
                    String contentUrl;
                    //Media from another helpdesk is copied from its file path
                    if (mediaHelpdeskId != null) {
                        contentUrl = makeCopy(fileInfoRow.getString("PATH"), reqPath, userId, dobj, entity, entityId, mediaField, associateIds);
                    } else {
                        contentUrl = makeCopy(fileId, reqPath, userId, dobj, entity, entityId, mediaField, associateIds);
                    }
                    content = content.replaceAll(url, getUpdatedURL(contentUrl, reqPath));
                } else {
                    content = content.replaceAll(url, StringUtils.EMPTY);
                }
            }
        } else {
            content = content.replaceAll(url, StringUtils.EMPTY);
        }
        return content;
    }

    /**
     * getImageDO excludes rows flagged ISDELETED, so deleted media yields no MediaDetails row
     * here.
     */
    public EntityBeanObject getMediaBean (Long mediaId) throws Exception {
        DataObject obj = getImageDO(Collections.singletonList(mediaId));
        Row mediaRow = obj.getFirstRow("MediaDetails");
        Row fileRow = getFileRow(obj, mediaRow.getLong("FILEID"));
        return getMediaBean(mediaRow, fileRow);
    }

    /**
     * Copies MediaDetails and FileInfo columns into the media bean's fields, with MEDIAID as its
     * id.
     */
    public EntityBeanObject getMediaBean(Row mediaRow, Row fileRow) throws Exception {
        EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(MEDIA));
        beanObject.setId(mediaRow.getLong("MEDIAID"));
        beanObject.put("path", fileRow.get("PATH"));
        beanObject.put("name", fileRow.get("NAME"));
        beanObject.put("size", fileRow.get("SIZE"));
        beanObject.put("is_deleted", mediaRow.get("ISDELETED"));
        beanObject.put("type", fileRow.get("TYPE"));
        beanObject.put("added_by", mediaRow.get("ADDEDBY"));
        beanObject.put("added_on", mediaRow.get("ADDEDON"));
        beanObject.put("module", mediaRow.get("MODULE"));
        beanObject.put("is_entity_associated", mediaRow.get("IS_ENTITY_ASSOCIATED"));
        return beanObject;
    }

    /**
     * Copies by stored file path, then adds the mapping row and records the new id for
     * markAsAssociated. Returns the copy's content URL.
     */
    private static String makeCopy(String filePath, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityId, String fieldName, ArrayList<Long> associateIds) throws Exception {
        JSONObject imgResult = copyMedia(filePath, reqPath + "/" + fieldName, userId);
        long newImageID = imgResult.getLong("id");
        String contentUrl = imgResult.getString(CONTENT_URL);
        getInstance().populateMappingTable(dobj, entity, entityId, newImageID, fieldName);
        associateIds.add(newImageID);
        return contentUrl;
    }

    /**
     * Same as above but reuses the existing FileInfo row by fileId instead of copying the file.
     */
    private static String makeCopy(Long fileId, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityId, String fieldName, ArrayList<Long> associateIds) throws Exception {
        JSONObject imgResult = copyMedia(fileId, reqPath + "/" + fieldName, userId);
        long newImageID = imgResult.getLong("id");
        String contentUrl = imgResult.getString(CONTENT_URL);
        getInstance().populateMappingTable(dobj, entity, entityId, newImageID, fieldName);
        associateIds.add(newImageID);
        return contentUrl;
    }

    /**
     * Only keys starting with "/api/v3/" contribute ids, each image id followed by its paired
     * video id if there is one. Old /inlineimages/ keys are skipped, and a non-numeric last
     * segment throws NumberFormatException.
     */
    private List<Long> getMediaIdFromMediaUrl(Map<String, String> urls) {
        List<Long> mediaIds = new ArrayList<>();
        for (Map.Entry<String, String> url : urls.entrySet()) {
            if(url.getKey().startsWith(API_V3 + "/")) {
                mediaIds.add(Long.valueOf(url.getKey().substring(url.getKey().lastIndexOf("/") + 1)));
                if(url.getValue() != null) {
                    mediaIds.add(Long.parseLong(url.getValue().substring(url.getValue().lastIndexOf("/") + 1)));
                }
            }
        }
        return mediaIds;
    }

    /**
     * Keeps the last two segments of the URL: "/api/v3/requests/images/77" with reqPath
     * "/requests/5" gives "/api/v3/requests/5/images/77".
     */
    private String getUpdatedURL(String url, String reqPath) {
        int index = url.substring(0, url.lastIndexOf("/")).lastIndexOf("/");
        String mediaTokens = url.substring(index);
        return API_V3 + reqPath + mediaTokens;
    }

    /**
     * The left join keeps media rows even when no FileInfo row matches. Rows flagged ISDELETED are
     * excluded.
     */
    public DataObject getImageDO(List<Long> imageIDs) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("MediaDetails"));
        sq.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIDs.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        Join join = new Join("MediaDetails", "FileInfo", new String[] { "FILEID" }, new String[] { "FILEID" }, Join.LEFT_JOIN);
        sq.addJoin(join);
        return DataAccessUtil.getInstance().get(sq);
    }

    private Row getImageRow(DataObject dobj, long id) throws Exception {
        Criteria c = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), id, QueryConstants.EQUAL);
        return dobj.getRow("MediaDetails", c);
    }

    public static Row getFileRow(DataObject dobj, long fileId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL);
        return dobj.getRow("FileInfo", c);
    }

    /**
     * True only when the media is not yet associated and was added by this user; otherwise the
     * reason is logged at INFO.
     */
    private boolean isUnassociated(long userId, Row imageRow) throws Exception {
        boolean isValid;
        if (!imageRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
            if (imageRow.getLong("ADDEDBY").equals(userId)) {
                isValid = true;
            } else {
                isValid = false;
                logger.log(Level.INFO, "added_by column value ({0}) mismatch with the current user ({1})", new Object[] { imageRow.getLong("ADDEDBY"), userId });
            }
        } else {
            isValid = false;
            logger.log(Level.INFO, "{0} - This image is already associated with an entity", imageRow.getLong("MEDIAID"));
        }
        return isValid;
    }

    /**
     * Sets IS_ENTITY_ASSOCIATED for all given ids in one update; a result of zero rows is logged.
     */
    public void markAsAssociated (List<Long> imageIds) throws DataAccessException, SDPAPIException {
        UpdateQuery s = new UpdateQueryImpl("MediaDetails");

        Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), imageIds.toArray(), QueryConstants.IN);
        s.setCriteria(c);

        s.setUpdateColumn("IS_ENTITY_ASSOCIATED", true);

        int i = DataAccessUtil.getInstance().update(s);
        if (i == 0) {
            logger.log(Level.SEVERE, "is_entity_associated column value is not getting updated while associating the images");
        }
    }
    
    /**
     * Adds a row linking the entity id to the media id in the field's table. It is only added to
     * dobj and saved when the caller commits it.
     */
    public DataObject populateMappingTable(DataObject dobj, Entity entity, long entityID, long imageID, String fieldName) throws Exception {
        Field imageField = EntityFields.getFieldByName(entity, fieldName);
        String imageTable = imageField.getTableName();
        String imageColumn = imageField.getColumnName();
        String referringColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), imageTable, entity);

        Row r1 = new Row(imageTable);
        r1.set(referringColumn, entityID);
        r1.set(imageColumn, imageID);
        dobj.addRow(r1);
        return dobj;
    }

    public String appendImageToken(String htmlContent, String entity, Long entityId) throws Exception {
    	return appendImageToken(htmlContent, entity, entityId , null);
	}

    /**
     * One token, with the entity's default expiry, is appended as ?key=<token> to every img src
     * and data-video-id that starts with "/api/v3/". Jsoup is used only to find those values; the
     * replacement is done on the raw HTML by matching the quoted value, so the rest of the markup
     * is kept as it is.
     */
    public String appendImageToken(String htmlContent, String entity, Long entityId, Long userId) throws Exception {
        Document htmlDoc = Jsoup.parse(htmlContent);
        Elements imageElements = htmlDoc.getElementsByTag("img");

		String imageToken = getImageToken(entity, entityId, userId);

		for(Element image : imageElements) {
			String imageSrc = image.attr("src").startsWith(API_V3 + "/") ? image.attr("src") : null;
			String videoSrc = image.attr("data-video-id").startsWith(API_V3 + "/") ? image.attr("data-video-id") : null;

			if (imageSrc != null) {
				String imgURL = imageSrc + "?" + KEY + "=" + imageToken;
				htmlContent = htmlContent.replaceAll("\"" + imageSrc + "\"", "\"" + imgURL + "\"");
			}

			if(videoSrc != null) {
				String videoURL = videoSrc + "?" + KEY + "=" + imageToken;
				htmlContent = RegExUtils.replaceAll(htmlContent, "\"" + videoSrc + "\"", "\"" + videoURL + "\"");
			}
		}
		return htmlContent;
	}
    
    /**
     * Rewrites every API image src to sit under reqPath while keeping its "/images/<id>" tail,
     * e.g. "/api/v3/request_templates/3/images/9" with "/requests/5" becomes
     * "/api/v3/requests/5/images/9".
     */
    public String convertTemplateToAllowedValuesUrl(String htmlContent, String reqPath) throws Exception {
    	if (StringUtils.isNotEmpty(htmlContent)) {
			Document htmlDoc = Jsoup.parse(htmlContent);
			Elements imageElements = htmlDoc.getElementsByTag("img");

			for (Element image : imageElements) {
				String imageSrc = image.attr("src").startsWith(API_V3 + "/") ? image.attr("src") : null;
				if (StringUtils.isNotEmpty(imageSrc)) {
					htmlContent = htmlContent.replace(imageSrc,
							API_V3 + reqPath + imageSrc.substring(imageSrc.indexOf("/images/")));
				}
			}
		}
    	return htmlContent;
    }

	public String getImageToken(String entity, Long entityId, Long userId) {
		return getImageToken(entity, entityId, userId,null);
	}

	/**
	 * Soft-deletes the media and attachments linked to this entity by setting ISDELETED. When
	 * isPortalSpecific is true only rows with a non-null HELPDESKID are affected.
	 */
	public void markAssociatedFilesAsDeleted(Long id, Entity entity, boolean isPortalSpecific) throws Exception {

		ArrayList<Long> mediaIds = new ArrayList<>();
		ArrayList<Long> attachmentsIds = new ArrayList<>();
		getFileIds(new ArrayList<>(Arrays.asList(id)), entity, mediaIds, attachmentsIds); //fetch media And attachment Ids
			if (!mediaIds.isEmpty()) {
				UpdateQuery s = new UpdateQueryImpl("MediaDetails");
				Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN);
			if (isPortalSpecific) {
				c = c.and(new Criteria(new Column("MediaDetails", "HELPDESKID"), null, QueryConstants.NOT_EQUAL));
				}
				s.setCriteria(c);

				s.setUpdateColumn("ISDELETED", true);

				DataAccessUtil.getInstance().update(s);
			}
			if (!attachmentsIds.isEmpty()) {
				UpdateQuery s = new UpdateQueryImpl("SDeskAttachment");
				Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attachmentsIds.toArray(), QueryConstants.IN);
			if (isPortalSpecific) {
				c=	c.and(new Criteria(new Column("SDeskAttachment", "HELPDESKID"), null, QueryConstants.NOT_EQUAL));
				}
				s.setCriteria(c);

				s.setUpdateColumn("ISDELETED", true);

				DataAccessUtil.getInstance().update(s);
			}
	}

	/**
	 * Paths starting with /inlineimages/ resolve under HOME_DIR. Otherwise the first dot and the
	 * character after it are replaced by the attachment home, e.g. "../files/a.png" becomes
	 * "<attachmentHome>/files/a.png", and the server home is used if that file does not exist. The
	 * result is always passed through validateFilePath.
	 */
	public static String getAbsolutePath(String path) throws Exception {
		if (path.startsWith("/inlineimages/")) {
			return validateFilePath(HOME_DIR + path);
		}
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir();
		defaultPath = defaultPath.replace("..\\", "\\..");
		String fullPath = StringUtils.EMPTY;
		fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
		File checkIfPresent = new File(fullPath);
		if (!checkIfPresent.exists()) {
			fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(defaultPath));
		}
		return validateFilePath(fullPath);
	}

	@Override
	protected String getUploadPath(String path) throws Exception {
		String fullPath = super.getUploadPath(path);
		return validateFilePath(fullPath);
	}

	/**
	 * Existing files must resolve, after canonicalization removes ".." and links, under
	 * HOME_DIR/mediaFiles, HOME_DIR/inlineimages, HOME_DIR/custom or the attachment path's
	 * mediaFiles folder, or an exception is thrown. A path that does not exist yet is returned
	 * without this check.
	 */
	public static String validateFilePath(String filePath) throws Exception {
		File file = new File(filePath);
		if (file.exists()) {
			File mediaFileStorage = new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + INLINE_MEDIA);
			String defaultPath = new File(HOME_DIR + INLINE_MEDIA).getCanonicalPath();
			String oldInlineImagesPath = new File(HOME_DIR + INLINE_IMAGES).getCanonicalPath();
			String systemImagePath = new File(HOME_DIR + "custom").getCanonicalPath();
			String canonicalFilePath = file.getCanonicalPath();
			if (!canonicalFilePath.startsWith(defaultPath) && !canonicalFilePath.startsWith(oldInlineImagesPath) && !canonicalFilePath.startsWith(systemImagePath) && !canonicalFilePath.startsWith(mediaFileStorage.getCanonicalPath())) {
				logger.log(Level.SEVERE, "Media file path validation failed - {0}", canonicalFilePath);
				throw new Exception("Unsolicited media path detected");
			}
		}
		return filePath;
	}


	/**
	 * Each collection media field other than "images" with a non-empty array must mark one entry
	 * primary, or a 4012 error naming "<field>.primary" is thrown. On update every PRIMARY flag in
	 * that table is cleared before the chosen row is set. The choices are kept as a transient
	 * value like "photos:12|".
	 */
	public void handlePrimaryImages(APIRequest request, DataObject dataObject) throws Exception {
		EntityBeanObject input = request.inputData.getCurrentBeanObject();
		List<Field> imageFields = getInstance().getImageFields(request.entity);
		String primaryImages = StringUtils.EMPTY;

		for (Field field : imageFields) {
			if (!field.getName().equals(IMAGES) && field.isCollection() && !input.isNull(field)) {
				JSONArray obj = (JSONArray) input.get(field);
				if (obj != null && !obj.isEmpty()) {
					Long primaryId = getInstance().getPrimaryImageId(obj);
					if (primaryId == null) {
						throw new SDPAPIException(4012, field.getName() + ".primary");
					}
					primaryImages += field.getName() + ":" + primaryId + "|";
					if (request.operation == EntityOperation.UPDATE) {
						dataObject.set(field.getTableName(), "PRIMARY", false);
					}

					Criteria c = new Criteria(Column.getColumn(field.getTableName(), "MEDIAID"), primaryId, QueryConstants.EQUAL);
					Row imageRow = dataObject.getRow(field.getTableName(), c);
					imageRow.set("PRIMARY", true);
					dataObject.updateRow(imageRow);
				}

			}
		}

		request.setTransientValue("primaryImages", primaryImages);

	}

	/**
	 * Finds which media field of the entity holds imageID. It returns null for modules without
	 * cache config and returns the single media field directly when the entity has no HTML fields.
	 * Otherwise one query left-joins every field table on the entity id, and the first field whose
	 * column holds the id is returned.
	 */
	public Field getFieldFromImageId(Long imageID, Entity entity, Long entityId) throws Exception {
		Field field = null;
		Map moduleVsConf = (Map) MediaCacheConfig.MODULE_VS_CONFIG.get(entity.getName());

		if (moduleVsConf == null) {
			return null;
		}
		List<Field> fields = getInstance().getImageTypeFields(entity);
		if (fields.size() == 1 && EntityFields.getHtmlFields(entity).isEmpty()) {
			return fields.get(0);
		}
		String identifierTable = entity.getIdentifierField().getTableName();
		String identifierColumn = entity.getIdentifierField().getColumnName();
		SelectQuery sq = new SelectQueryImpl(new Table(identifierTable));
		sq.addSelectColumn(Column.getColumn(identifierTable, identifierColumn));
		ArrayList<String> tablenames = new ArrayList<>();
		tablenames.add(identifierTable);
		for (Field field1 : fields) {
			String tableName = field1.getTableName();
			String columnName = field1.getColumnName();
			sq.addSelectColumn(Column.getColumn(tableName, columnName));

			// A field in a table already joined only adds its column; the criteria limits the
			// query to this entity id.
			if (identifierTable.equals(tableName) || tablenames.contains(tableName)) {
				Criteria criteria = new Criteria(Column.getColumn(identifierTable, identifierColumn), entityId, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				continue;
			}
			tablenames.add(tableName);
			String referringColumnName = SDPMetaDataUtil.getReferringColumnName(identifierTable, tableName, entity);
			Join join = new Join(identifierTable, tableName, new String[]{identifierColumn}, new String[]{referringColumnName}, Join.LEFT_JOIN);
			Criteria entityIdCrit = new Criteria(Column.getColumn(tableName, referringColumnName), entityId, QueryConstants.EQUAL);
			join.setCriteria(entityIdCrit);
			sq.addJoin(join);
		}
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		for (Field field2 : fields) {
			String tableName = field2.getTableName();
			String columnName = field2.getColumnName();
			Criteria criteria1 = (new Criteria(Column.getColumn(tableName, columnName), imageID, QueryConstants.EQUAL));
			Row row = dobj.getRow(tableName, criteria1);
			if (row != null) {
				return field2;
			}

		}
		return field;
	}

	/**
	 * Returns "/" only when neither side already has a slash at the join point.
	 */
	public String appendForwardSlash(String firstToken, String secondToken) {

		if (!firstToken.trim().endsWith("/") && !secondToken.trim().startsWith("/")) {
			return "/";
		}
		return "";
	}

	/**
	 * For "requests", id 5 and image 9 the result is "/api/v3/requests/5/images/9"; with a null id
	 * it is "/api/v3/requests/images/9".
	 */
	public String getCacheContentURL(String parentEntityPath, Long parentEntityID, Long imageID) {
		if (parentEntityID == null) {
			return API_V3 + appendForwardSlash(API_V3, parentEntityPath) + parentEntityPath + appendForwardSlash(parentEntityPath, IMAGES) + IMAGES + "/" + imageID;
		} else {
			return API_V3 + appendForwardSlash(API_V3, parentEntityPath) + parentEntityPath + appendForwardSlash(parentEntityPath, StringUtils.EMPTY) + parentEntityID + "/" + IMAGES + "/" + imageID;
		}
	}

	/**
	 * Compares against the registered media entity instance rather than by name.
	 */
	public static boolean isApiMediaField(Field field) {
		return field != null && field.getRefEntity() != null && field.getRefEntity() == Entity.getByName("media");
	}

	public boolean hasApiImageField(Entity entity) {
		Field image = entity.getFieldByName(IMAGES);
		return image != null && image.getRefEntity() != null && image.getRefEntity() == Entity.getByName("media");
	}

	public boolean hasApiVideoField(Entity entity) {
		Field video = entity.getFieldByName(VIDEOS);
		return video != null && video.getRefEntity() != null && video.getRefEntity() == Entity.getByName("media");
	}

    /**
     * True only for media fields named exactly "images" or "videos".
     */
    public static boolean isImageOrVideoField(Field field) {
		return field != null && field.getRefEntity() != null && field.getRefEntity() == Entity.getByName("media") && (field.getName().equals(IMAGES) || field.getName().equals(VIDEOS));
    }

	/**
	 * A row counts as a system image only when ADDEDON and ADDEDBY are both 1.
	 */
	public static boolean isSystemImage(Row imageRow) {
    	Long addedOn = imageRow.getLong("ADDEDON");
    	Long addedBy = imageRow.getLong("ADDEDBY");
		return addedOn.equals(1L) && addedBy.equals(1L);
	}
	public List<Field> getImageFields(Entity entity) {
    	List<Field> fields  = EntityFields.getRefEntityFields(entity);
		List<Field> imageFields = new ArrayList<>();
		for(Field field : fields) {
			if (isApiMediaField(field)) {
				imageFields.add(field);
			}
		}
		return imageFields;
	}

	/**
	 * Returns the id of the first entry with primary true, or null if none is marked. Every entry
	 * must be a JSONObject.
	 */
	public Long getPrimaryImageId(JSONArray arr) {
		for (Object obj : arr) {
			JSONObject jsonObj = (JSONObject) obj;
			if (!jsonObj.isNull("primary") && jsonObj.getBoolean("primary")) {
				return jsonObj.getLong("id");
			}
		}
		return null;
	}

	public static String getMStoRFC() {
		long date = System.currentTimeMillis();
		synchronized (RFC_DATE_FORMAT) {
			return RFC_DATE_FORMAT.format(date);
		}
	}

	public static Long getRFCtoMS(String string) throws ParseException {
		synchronized (RFC_DATE_FORMAT) {
			return RFC_DATE_FORMAT.parse(string).getTime();
		}
    }

	/**
	 * Builds the legacy storage path recursively from the innermost entity outwards. With no
	 * navigation, "request" and id 5 give "/request/5/". A "note" with id 3 under request 5 that
	 * has a reference field gives "note/3/", and the recursion then prefixes "/request/5/", giving
	 * "/request/5/note/3/".
	 */
	private String constructFilePath(NavigationInfo navInfo, Entity entity, Long id, String path)
			throws SDPAPIException {
		if (navInfo == null) {

			String entityDir = entity.getName();
			String entityPath = File.separator + entityDir;
			if (entityPath.trim().isEmpty()) {
				entityPath = File.separator;
			}
			if (id != null) {
				path = entityPath + File.separator + id.toString() + File.separator + path;
			} else {
				path = entityPath + File.separator + path;
			}
			return path;
		} else {

			Entity parentEntity = navInfo.getParentEntity();
			Long parentEntityId = navInfo.getParentId();

			Field relField = navInfo.getRefField();
			
			if(relField != null) {
			String entityDir = entity.getName();
				if (id != null) {
				path = entityDir + File.separator + id.toString() + File.separator + path;
				} else {
				path = entityDir + File.separator + path;
				}
			}
			return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path);
		}
	}

	/**
	 * Deletes depth-first so each directory is empty before delete is called on it.
	 */
	private void deleteDirectoryContents(File directory) throws Exception {
		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectoryContents(file);
			}
			file.delete();
		}
	}

	/**
	 * Removes the entity's legacy inlineimages directory and everything in it.
	 */
	public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id) throws Exception {

		String dirPath = constructFilePath(navigationInfo, entity, id, "");
		File directory = new File(HOME_DIR + INLINE_IMAGES + dirPath);
		if (directory.exists()) {
			if (directory.isDirectory()) {
				getInstance().deleteDirectoryContents(directory);
			}
			directory.delete();
		}

	}

	public boolean deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Serves a legacy inline image from the entity's folder, throwing 4007 when the file does not
	 * exist.
	 */
	public APIResult getImageResponse(String fileName, Entity entity, Long entityId, NavigationInfo navigationInfo) throws Exception {
		FileResponse fileResponse = new FileResponse(entity.getName());
		fileResponse.setFileName(fileName);
		String filePath = HOME_DIR + INLINE_IMAGES + constructFilePath(navigationInfo, entity, entityId, "") + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			throw new SDPAPIException(4007);
		}
		fileResponse.setFilePath(file.getCanonicalPath());
		return new APIResult(fileResponse);
	}

	/**
	 * The cookie holds "<module>_<id>" encrypted, is sent only for /inlineimages/ paths and
	 * expires after 30 seconds.
	 */
	public static void setCookieForNonLoginImageAccess(HttpServletResponse response, String moduleName, Long moduleId) {
		String encryptedKey = SDPAPIUtil.encrypt(moduleName + "_" + moduleId);
		Cookie cookie = new Cookie("imageKey", encryptedKey);
		cookie.setPath("/inlineimages/");
		cookie.setMaxAge(30); // Set the cookie validity to 30 seconds
		response.addCookie(cookie);
	}
	
	/**
	 * Copies a media file into HOME_DIR plus destinationDir and returns destinationDir plus the
	 * file name, so destinationDir should end with a separator. The parent entity's handler
	 * decides whether conversion is allowed. Any missing row, missing file, denial or exception
	 * gives "".
	 */
	public String convertAPIToStaticUrl(String apiUrl, String destinationDir) {
		try {
			NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(apiUrl.startsWith(API_V3+"/")?apiUrl.replace(API_V3, ""):apiUrl);
			String mediaId = apiUrl.substring(apiUrl.lastIndexOf("/") + 1);
			DataObject obj = getInstance().getImageDO(Collections.singletonList(Long.parseLong(mediaId)));
            if (obj.isEmpty()) {
            	logger.log(Level.SEVERE, "Media Files is not present for the given media id: {0}", mediaId);
            	return "";
            }
            Row row = obj.getRow("MediaDetails");
			if (!((DefaultEntityHandler)navigationInfo.getParentEntity().getHandlerInstance()).isImageAPIToStaticUrlConversionAllowed(row, apiUrl, destinationDir)) {
				return "";
			}
            Row fileRow = getFileRow(obj, row.getLong("FILEID"));
            String mediaPath = fileRow.getString("PATH");
            File newFile = new File(HOME_DIR + destinationDir);
            newFile.mkdirs();
            String sourceFilePath = getAbsolutePath(mediaPath);
            File sourceFile = new File(sourceFilePath);
            if (!sourceFile.exists()) {
                logger.log(Level.SEVERE, "File to be copied not present in the specified directory: {0}", sourceFile.getName());
                return "";
            }
            FileUtils.copyFileToDirectory(sourceFile, newFile);
            return destinationDir + sourceFile.getName();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while converting API To StaticUrl : ", e);
        }
        return "";
	}



	/**
	 * Checks whether inline media may be copied for mail requests and notifications.
	 * The system user skips the permission check; other users go through canCopyInlineMedia.
	 */
	public boolean canCopyInlineMediaForNotification(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {

		// The system user skips the permission check.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return true;
		}

		return canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}


	/**
	 * Checks whether the media can be read through the media API. When a userId is given,
	 * the check is done for that user; a token found for the url is passed as the key parameter.
	 */

	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		// Builds a GET request for the media entity and asks its handler to authorize it. A token
		// captured for this URL is passed as the key parameter, so links shared with a token can
		// be authorized.
		InputData inputData = new InputData(Entity.getByName(MEDIA));
		inputData.setEntityId(mediaId);
		if (imgSrcVsToken.containsKey(imageUrl)) {
			Map params = new HashMap<>();
			params.put(KEY, new String[] { imgSrcVsToken.get(imageUrl) });
			inputData.setParams(params);
		}
		APIRequest apiRequest = APIRequest.getInstance(inputData, mediaNavigationInfo, false, EntityOperation.GET);

		if(userId != null) {
			apiRequest.userId = userId;
		}

		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName(MEDIA), EntityOperation.GET, mediaNavigationInfo, null, false);
		EntityBeanObject mediaBean = getMediaBean(mediaId);
		return ((DefaultEntityHandler) apiRequest.entity.getHandlerInstance()).isAuthorized(authInfo, null, mediaBean, apiRequest);
	}
	/**
	 * Reads only the header size of the first image. The pixel count is computed as a long, so
	 * 50000x50000 gives 2,500,000,000 without overflowing int, and is compared with the configured
	 * Pixel_Size_Limit. Files with no image reader pass, read errors return false and the stream
	 * is always closed.
	 */
	public static boolean isValidImage(File file) throws Exception {
		boolean isValidImage = true;
		ImageInputStream imageStream = ImageIO.createImageInputStream(file);

		try {
			Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(imageStream);
			if (imageReaders.hasNext()) {
				ImageReader imageReader = imageReaders.next();
				imageReader.setInput(imageStream);
				int imageHeight = imageReader.getHeight(0);
				int imageWidth = imageReader.getWidth(0);
				long pixelSize = (long) imageHeight * imageWidth;
				if (pixelSize > Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Pixel_Size_Limit", "ImageUpload"))) {
					isValidImage =  false;
					imageReader.dispose();
					logger.log(Level.SEVERE, "Pixel size limit exceeded: {0}", pixelSize);
				}
				imageReader.dispose();
			}
			return isValidImage;
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Unexpected error occurred while validating the pixel size", exception);
			 return false;
		} finally {
			if (imageStream != null) {
				imageStream.close();
			}
		}
	}

	/**
	 * Returns null when either the module or the field has no cache-control entry.
	 */
	public static MediaCacheConfig.CacheControl getCacheControlConfig(String module, String field) {
		Map<String, MediaCacheConfig.CacheControl> fieldVsCacheControl = (Map) MediaCacheConfig.MODULE_VS_CONFIG.get(module);
		if (fieldVsCacheControl != null) {
			MediaCacheConfig.CacheControl cc = fieldVsCacheControl.get(field);
			if (cc != null) {
				return cc;
			}
		}
		return null;
	}

	/**
	 * True for non-empty text not ending in "/": "/requests/5" gives true, "/requests/5/" and ""
	 * give false.
	 */
	public boolean isSlashNeeded(String contentUrl) {
		return StringUtils.isNotEmpty(contentUrl) && contentUrl.lastIndexOf("/") + 1 != contentUrl.length();
	}
	/**
	 * Acts only in the mail flow. It reassigns referenced media to the entity's module and
	 * uploader, then moves matching API URLs under reqPath: "/api/v3/requests/images/77" with
	 * reqPath "/requests/5" becomes "/api/v3/requests/5/images/77".
	 */
	public String updateInlineMediaModule(String content, String reqPath, Long uploadedUser) throws Exception {
		if ((MDHThreadLocal.getAdditionalInfo("mailflow") != null) && (Boolean)MDHThreadLocal.getAdditionalInfo("mailflow")) {
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(reqPath+ (isSlashNeeded(reqPath) ? "/" : StringUtils.EMPTY) +IMAGES);
			HashMap <String, String> inlineURLs = new HashMap<>();
			HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);
			List<Long> mediaIDs = inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
			updateMediaModule(mediaIDs, navInfo.getParentEntity().getName(), uploadedUser);
			for (Iterator iterator = inlineURLs.entrySet().iterator(); iterator.hasNext();) {
			    Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				String imageURL = entry.getKey();
				String videoURL = entry.getValue();
				if(INLINE_IMAGE_URL_PATTERN.matcher(imageURL).matches()) {
				String newImageURL = API_V3+reqPath + (isSlashNeeded(reqPath) ? "/" : StringUtils.EMPTY) + IMAGES + imageURL.substring(imageURL.lastIndexOf("/"));
				content=content.replace(imageURL, newImageURL);
				}
				if(videoURL != null && INLINE_IMAGE_URL_PATTERN.matcher(videoURL).matches()) {
					String newvideoURL = API_V3+reqPath + (isSlashNeeded(reqPath)? "/" :StringUtils.EMPTY) + VIDEOS + videoURL.substring(videoURL.lastIndexOf("/"));
					content=content.replace(videoURL, newvideoURL);
				}
			}
		}
		return content;
	}

	/**
	 * Loads the media rows, sets only the non-null values and saves them all in one update; an
	 * empty list does nothing.
	 */
	private void updateMediaModule(List<Long> mediaIds, String module, Long uploadedUser) throws Exception {
		if (mediaIds.isEmpty()) {
			return;
		}
		DataObject attachDo = getImageDO(mediaIds);
		Iterator i = attachDo.getRows("MediaDetails");
		while (i.hasNext()) {
			Row r = (Row) i.next();
			if (module != null) {
				r.set("MODULE", module);
			}
			if (uploadedUser != null) {
				r.set("ADDEDBY", uploadedUser);
			}
			attachDo.updateRow(r);
		}
		DataAccessUtil.getInstance().update(attachDo);
	}

}
