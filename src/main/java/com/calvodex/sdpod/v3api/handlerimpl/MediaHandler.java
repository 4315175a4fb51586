/*
 * Stores uploaded images and videos as media records under a parent entity, serves them back as
 * files, and decides which existing media a parent record may reference. On upload, add checks the
 * request, builds one bean per uploaded file and hands them to the inherited add; that flow later
 * calls handleHTMLContent, which moves each file to its stored path. getEntity loads the media and
 * file rows, checks type and permission, may answer 304 from cache settings, and returns the file
 * at an optional resolution. The two allowed-value checks either reuse a referenced media id or
 * copy the media to a new id, depending on owner, module and association.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.v3api.impl.ApiCredentialImpl;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * add and handleHTMLContent share state only through the request: the transient value
 * imageTypeField, and the uploadedFileItem and path keys that add puts on each bean.
 */
public class MediaHandler extends FileInfoHandler {

    private static final Logger LOGGER = Logger.getLogger(MediaHandler.class.getName());

    public MediaHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void add(APIRequest apiRequest) {
        InputData inputdata = apiRequest.inputData;
        Field imgField = null;
        // Only the first value of a repeated field parameter is used.
        String field_name = inputdata.getParams().containsKey("field") ? ((String[]) inputdata.getParams().get("field"))[0] : null;
        if (field_name != null) {
            imgField = InlineImageUtil.getInstance().getImageTypeField(apiRequest.navigationInfo.getParentEntity(), field_name);
            // An unknown field name records a failure on the response and leaves imageTypeField
            // unset; add does not return here.
            if (imgField == null) {
                LOGGER.log(Level.SEVERE, "Invalid image field name present in the input");
                EntityMessages messages = new EntityMessages();
                messages.addFailure(new SDPAPIException(4001, "field"));
                apiRequest.er.addMessages(messages);
            } else {
                apiRequest.setTransientValue("imageTypeField", imgField);
            }
        } else {
            List<Field> mediaFields = InlineImageUtil.getInstance().getImageTypeFields(apiRequest.navigationInfo.getParentEntity());
            // With no field parameter, the parent's image field is implied only when it has
            // exactly one; with zero or several, an ADD goes on with no imageTypeField while an
            // UPDATE stops here.
            if (mediaFields.size() == 1) {
                apiRequest.setTransientValue("imageTypeField", mediaFields.get(0));
            } else if (apiRequest.operation == EntityOperation.UPDATE) {
                LOGGER.log(Level.SEVERE, "Update operation is not supported");
                EntityMessages messages = new EntityMessages();
                messages.addFailure(new SDPAPIException(4007));
                apiRequest.er.addMessages(messages);
                return;
            }
        }
        try {
        	 List<UploadedFileItem> fileList = apiRequest.inputData.getFileList();
            // The request path picks the shape: a videos request needs exactly two files and an
            // images request exactly one, so, for example, one file sent to a videos path falls to
            // the else branch and fails with 4001.
            if(apiRequest.reqPath.endsWith("/videos") && fileList.size()==2) {
            	int i=0; 
            	EntityBeanObject[] eboArr = new EntityBeanObject[2];
            	for (UploadedFileItem fileItem : fileList) {
            		String contentType = fileItem.getDetectedContentType();
            		// Only files whose detected type starts with image get the pixel check; other
            		// files, such as the video itself, are stored unchecked.
            		if (contentType.startsWith("image")){
	                    /* Validate Image File*/
	                    if (!InlineImageUtil.isValidImage(fileItem.getUploadedFile())) {
	                        throw new SDPAPIException(APICodes.CodeEnum.PIXEL_SIZE_LIMIT_EXCEEDED.getCode());
	                    }
	                }
            		 EntityBeanObject obj = EntityBeanObject.getNewBeanObject(entity);
                     // Each bean gets a unique stored path built from the parent entity name and
                     // the original file name, so two uploads named alike do not share a path.
                     obj.put("path", InlineImageUtil.constructFilePathWithUniqueName(apiRequest.navigationInfo.getParentEntity().getName(), fileItem.getFileName(), false));
                     obj.put("type", contentType);
                     obj.put("module", apiRequest.navigationInfo.getParentEntity().getName());
                     obj.put("uploadedFileItem", fileItem);
                     obj.put("name", fileItem.getFileName());
                     obj.put("size", fileItem.getFileSize());
                     eboArr[i++]=obj;
            	}
            	 // Both beans are set together, so the inherited add handles the pair as one
            	 // batch.
            	 apiRequest.inputData.setEntityBeanObjects(eboArr);
            }else if(apiRequest.reqPath.endsWith("/images") && fileList.size()==1) {
            	EntityBeanObject eb = EntityBeanObject.getNewBeanObject(entity);
                UploadedFileItem fileItem = ((com.adventnet.iam.security.UploadedFileItem) inputdata.getFileList().get(0));
                /* Validate Image File*/
                if (!InlineImageUtil.isValidImage(fileItem.getUploadedFile())) {
                    throw new SDPAPIException(APICodes.CodeEnum.PIXEL_SIZE_LIMIT_EXCEEDED.getCode());
                }
                eb.put("path", InlineImageUtil.constructFilePathWithUniqueName(apiRequest.navigationInfo.getParentEntity().getName(), fileItem.getFileName(), false));
                eb.put("type", fileItem.getDetectedContentType());
                eb.put("module", apiRequest.navigationInfo.getParentEntity().getName());
                eb.put("uploadedFileItem", fileItem);
                eb.put("name", fileItem.getFileName());
                eb.put("size", fileItem.getFileSize());
                // added_on is set only when this request is an update.
                if (apiRequest.operation == EntityOperation.UPDATE) {
                    eb.put("added_on", System.currentTimeMillis());
                }
                apiRequest.inputData.setEntityBeanObject(eb);
            }else {
            	LOGGER.log(Level.SEVERE, "Invalid media input");
                throw new SDPAPIException(4001);
            }

            // The inner try keeps the profile-picture flag on the thread local only for the length
            // of super.add; the finally removes it even when the add throws, so later work on the
            // same thread does not see it.
            try {
                // If this is profile update, inform MDH to update the image in MDHThread
                if ("oauth_provider".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
                    MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
                }
                super.add(apiRequest);
            } finally {
                if ("oauth_provider".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
                    MDHThreadLocal.removeAdditionalInfo("user_profile_pic_add");
                }
            }
        } catch (Exception apiex) {
            LOGGER.log(Level.SEVERE, "Exception while adding image ", apiex);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(apiex);
            apiRequest.er.addMessages(messages);
        }
    }

    @Override
    public void edit(APIRequest apiRequest) {
        // Edits go through add, where the UPDATE branches (single implied field, added_on) live.
        add(apiRequest);
    }

    @Override
    protected void validateURL(APIRequest apiRequest) throws Exception {
        // An update names no media: it uploads the new image of the parent's image field.
        if (apiRequest.operation != EntityOperation.UPDATE) {
            // Other operations still run the parent's URL checks.
            super.validateURL(apiRequest);
        }
    }

    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = null;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        try {
            // The id is wrapped as a one-element list; an empty DataObject means no media exists
            // with that id.
            DataObject obj = InlineImageUtil.getInstance().getImageDO(Collections.singletonList(id));
            if (obj.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Invalid media ID given");
                throw new SDPAPIException(4007);
            }
            Row mediaRow = obj.getFirstRow("MediaDetails");
            // The file row is found through the media row's FILEID and supplies the stored content
            // type.
            Row fileRow = InlineImageUtil.getFileRow(obj, mediaRow.getLong("FILEID"));
            String type = fileRow.getString("TYPE");
            // The part before the first slash is the type family: for TYPE image/png the prefix is
            // image, so the path must contain image.
            if (!apiRequest.reqPath.contains(type.substring(0, type.indexOf("/")))) { // request path must match the media type, e.g. no image through videos
                LOGGER.log(Level.SEVERE, "Media type mismatch");
                throw new SDPAPIException(4007);
            }
            EntityBeanObject entityJSON = InlineImageUtil.getInstance().getMediaBean(mediaRow, fileRow);

            // Permission is checked on a GET auth info built for this entity; a failure throws
            // 4002, which the catch below reports.
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                LOGGER.log(Level.SEVERE, "User does not have permission to access this media");
                throw new SDPAPIException(4002);
            }

            // cacheControl stays null unless the parent module has a cache config and the media
            // maps to a field of that parent; a null value means no 304 and no Cache-Control
            // header.
            MediaCacheConfig.CacheControl cacheControl = null;

            if (!apiRequest.inputData.getParams().containsKey("key")  // if url contains "key" param means it's not directly access by user (e.g img tag or some other place where logged in user os not associated to to download)
                    && MediaCacheConfig.MODULE_VS_CONFIG.containsKey(apiRequest.navigationInfo.getParentEntity().getName()) && apiRequest.navigationInfo.getParentId() != null) // if it's child API and it's main module need to be cached
            {
                Field field = InlineImageUtil.getInstance().getFieldFromImageId(id, apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getParentId());
                if (field != null) {
                    cacheControl = InlineImageUtil.getCacheControlConfig(apiRequest.navigationInfo.getParentEntity().getName(), field.getName());
                    // A 304 is sent only for non-system images under a no-cache config when the
                    // client sent If-Modified-Since: with that header worth T ms and a no-cache
                    // window of 60000 ms, a request at T+30000 gets 304 and one at T+70000 gets
                    // the file.
                    if (cacheControl != null && cacheControl.isNoCache() && !InlineImageUtil.isSystemImage(mediaRow)
                            && apiRequest.getTransientValue("If-Modified-Since") != null
                            && System.currentTimeMillis() < InlineImageUtil.getRFCtoMS((String) apiRequest.getTransientValue("If-Modified-Since")) + cacheControl.getNoCacheTimeinMs()) {
                        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
                        APIResult res = new APIResult(er);
                        res.setHttpStatusCode(304);
                        return res;
                    }
                }
            }

            Map input = apiRequest.inputData.getParams();
            // The res parameter names a stored resolution variant; without it the original file is
            // served.
            String resolution = (input != null && input.containsKey("res")) ? ((String[]) input.get("res"))[0] : null;
            String path = InlineImageUtil.getAbsolutePath(entityJSON.getString("path"));
            File file = new File(path);
            String fileName = file.getName();

            if (StringUtils.isNotEmpty(resolution)) {
                File originalFile = file;
                String[] strings = fileName.split("\\.");
                // The variant name puts the resolution before the extension: abc.png with res
                // small becomes abc_small.png; only the first two dot-separated parts are used.
                fileName = strings[0] + "_" + resolution + "." + strings[1];
                // The file name is swapped inside the stored relative path, then resolved to an
                // absolute path again.
                path = InlineImageUtil.getAbsolutePath(entityJSON.getString("path").replaceAll(file.getName(), fileName));
                file = new File(path);
                // The variant must resolve to the same folder as the original, so a res value
                // holding path separators or .. that lands elsewhere is rejected with 4007.
                if (!isInSameFolder(originalFile, file)) {
                    LOGGER.log(Level.SEVERE, "Invalid media resolution given");
                    throw new SDPAPIException(4007);
                }
            }
            // Checked after any resolution change, so a missing variant is rejected instead of
            // falling back to the original.
            if (!file.exists()) {
                LOGGER.log(Level.SEVERE, "Media file does not exist in the specified location");
                throw new SDPAPIException(4007);
            }

            FileResponse fileResponse = new FileResponse(entity.getName());
            // The download name and content type come from the media bean, not from the physical
            // file, whose name may carry the unique suffix or resolution.
            fileResponse.setFileName(entityJSON.getString("name"));
            fileResponse.setFilePath(path);
            fileResponse.setContentType(entityJSON.getString("type"));

            if (cacheControl != null) // System images cache can be forced
            {
                // System images get the config's separate system cache string; all others get the
                // normal one.
                if (InlineImageUtil.isSystemImage(mediaRow)) {
                    fileResponse.setCachecontrol(cacheControl.getSystemCacheControlString());
                } else {
                    fileResponse.setCachecontrol(cacheControl.getCacheControlString());
                }
            }
            return new APIResult(fileResponse);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "An unexpected error occurred in fetching the image.", exception);
            messages = new EntityMessages(id);
            messages.addFailure(exception);
            apiRequest.er.addMessages(messages);
            return new APIResult(apiRequest.er);
        }
    }

    /**
     * Compares canonical parent directories, so . and .. segments and symbolic links are resolved
     * before the check; a file with no parent directory counts as outside. IOException from
     * canonicalisation reaches getEntity's catch.
     */
    private static boolean isInSameFolder(File base, File candidate) throws IOException {
        File baseDir = base.getCanonicalFile().getParentFile();
        File candidateDir = candidate.getCanonicalFile().getParentFile();
        return baseDir != null && baseDir.equals(candidateDir);
    }

    @Override
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
        // The uploaded item was placed on the bean by add; its absence means no file came with the
        // request and fails with 4004.
        com.adventnet.iam.security.UploadedFileItem fileItem = (com.adventnet.iam.security.UploadedFileItem) entityJSON.opt("uploadedFileItem");
        if (fileItem != null) {
            ImageUtil.UploadEntity uploadEntity = null;
            if (apiRequest.getTransientValue("imageTypeField") != null) {
                Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
                Field imgField = (Field) apiRequest.getTransientValue("imageTypeField");
                // The upload module key is the parent entity name, an underscore and the field
                // name, so parent X with field Y looks up X_Y; with no imageTypeField it stays
                // null.
                uploadEntity = (imgField != null) ? ImageUtil.UploadEntity.getModule(parentEntity.getName() + "_" + imgField.getName()) : null;
            }
            // The file is written to the unique path chosen in add.
            InlineImageUtil.getInstance().moveFileToPhysicalLocation(fileItem, entityJSON.getString("path"), uploadEntity);
        } else {
            LOGGER.log(Level.SEVERE, "No files available to copy");
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        // Only a GET of one media id uses the custom rules below, which pass null as definedRoles
        // to the parent check; every other operation sets the parent operation and falls through
        // to the normal check with the given roles.
        if (apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null) {
            Map input = apiRequest.inputData.getParams();
            String key = (input != null && input.containsKey("key")) ? ((String[]) input.get("key"))[0] : null;
            boolean isAuthorized = false;
            // A valid key authorizes on its own, without the parent permission check.
            if (StringUtils.isNotEmpty(key)) {
                /* used for anonymous image access */
                isAuthorized = InlineImageUtil.getInstance().isValidToken(key, apiRequest.navigationInfo);
                // A bad key with a user in MDHThreadLocal falls back to a normal check for that
                // user; a bad key with no such user returns false at once.
                if (!isAuthorized && MDHThreadLocal.getUserId() != null) {

                    /* Key is not valid: fall back to authorizing the user held in MDHThreadLocal. */
                    boolean flushCredentials = false;
                    try {
                        LOGGER.log(Level.INFO, "image key is not valid so calling isAuthorized...");
                        // When the request runs as the system user, the thread-local user's
                        // credentials are loaded and its user id put on the request, so the normal
                        // check runs for that user.
                        if (apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) { // Request runs as the system user,
                            // so load the credentials of the thread local user
                            LOGGER.log(Level.INFO, "Loading credential...");
                            Long userId = MDHThreadLocal.getUserId();
                            String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId) + "";
                            Credential credential = (Credential) ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
                            flushCredentials = true;
                            apiRequest.userId = credential.getUserId();
                            apiRequest.setCredential(new ApiCredentialImpl());
                        }
                        // Normal flow.
                        isAuthorized = super.isAuthorized(info, null, entityJSON, apiRequest);
                    } finally {
                        // Credentials are flushed only when they were loaded here, and only if one
                        // is still set, so a request that kept its own credentials is left
                        // untouched.
                        if (flushCredentials) {
                            if (AuthUtil.getUserCredential() != null) {
                                AuthUtil.flushCredentials();
                            }
                        }
                    }
                } else if (!isAuthorized && MDHThreadLocal.getUserId() == null) {
                    LOGGER.log(Level.SEVERE, "User id not available in the MDHThreadLocal");
                    return false;
                }
            } else if (apiRequest.navigationInfo.getParentId() != null) { // child operation uses parent's module level authorization
                String module = entityJSON.getString("module");
                boolean associated = entityJSON.getBoolean("is_entity_associated");
                boolean moduleCheck = module.equals(apiRequest.navigationInfo.getParentEntity().getName()) || apiRequest.navigationInfo.getParentEntity().isDescendantOf(Entity.getByName(module)) || Entity.getByName(module).isDescendantOf(apiRequest.navigationInfo.getParentEntity());
                isAuthorized = moduleCheck && associated && super.isAuthorized(info, null, entityJSON, apiRequest);
            } else {
                // Without a parent id the module check is one-way, same module or parent descends
                // from it. The uploader may read their own unassociated media, and associated
                // media added by the mandatory user goes to the parent check; any other case stays
                // false.
                long addedBy = entityJSON.getLong("added_by");
                String module = entityJSON.getString("module");
                boolean associated = entityJSON.getBoolean("is_entity_associated");
                boolean moduleCheck = module.equals(apiRequest.navigationInfo.getParentEntity().getName()) || apiRequest.navigationInfo.getParentEntity().isDescendantOf(Entity.getByName(module));
                if (moduleCheck && addedBy == apiRequest.userId && !associated) {
                    isAuthorized = true;
                } else if (moduleCheck && addedBy == ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID() && associated) {
                    isAuthorized = super.isAuthorized(info, null, entityJSON, apiRequest);
                }
            }
            return isAuthorized;
        } else {
            // A parent with no id means the media is sent as part of creating the parent, so ADD
            // is checked; otherwise UPDATE is checked on the parent.
            info.parentOpertionToCheck = (info.parentInfo.getParentId() == null) ? EntityOperation.ADD : EntityOperation.UPDATE;
        }
        return super.isAuthorized(info, definedRoles, entityJSON, apiRequest);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // For the two allowed-values operations the incoming criteria are replaced, not extended:
        // only associated media of the referring module added by the system user with ADDEDON
        // equal to 1 are listed.
        if ("allowed_values".equals(apiRequest.convenienceOperationName) || "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)) {
            Criteria c1 = new Criteria(Column.getColumn("MediaDetails", "ADDEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.EQUAL);
            Criteria c2 = c1.and(new Criteria(Column.getColumn("MediaDetails", "MODULE"), referringEntity.getName(), QueryConstants.EQUAL));
            Criteria c3 = c2.and(new Criteria(Column.getColumn("MediaDetails", "ADDEDON"), 1l, QueryConstants.EQUAL));
            return c3.and(new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"), true, QueryConstants.EQUAL));
        }
        return crit;
    }

    /**
     * Left empty, so adding or changing media writes no history entry onto the parent.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        Long id = ((EntityBeanObject) thisEntityJSON).getId();
        // The lookup is skipped when the skipImgRefEntityValidation transient value is the string
        // true, or when the id equals the value already stored; string comparison makes two nulls
        // count as equal, so id 5 against stored 5 returns 5 with no query.
        if (!Boolean.parseBoolean((String) request.getTransientValue("skipImgRefEntityValidation")) && !String.valueOf(id).equals(String.valueOf(currentValueInDB))) {
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
            query.addSelectColumn(new Column("MediaDetails", "*"));
            DataObject obj = DataAccessUtil.getInstance().get(query);
            // An id not found by the allowed-values query fails with 4001 naming the field.
            if (obj.isEmpty()) {
                throw new SDPAPIException(4001, referringField.getName());
            }

            Row row = obj.getRow("MediaDetails");
            Long addedBy = row.getLong("ADDEDBY");
            String module = row.getString("MODULE");
            boolean isEntityAssociated = row.getBoolean("IS_ENTITY_ASSOCIATED");
            // Within the same module, media added by the mandatory user, associated and with
            // ADDEDON 1 is copied; the requester's own unassociated media is reused by id; other
            // associated media is copied if the referring handler allows it. From another module
            // only the last rule applies, and anything else fails with 4001.
            if (module.equals(request.entity.getName())) {
                if (addedBy.equals(ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID()) && (isEntityAssociated) && row.getLong("ADDEDON").equals(1L)) {
                    // A copy gets a new media id under this request's images path, owned by the
                    // requesting user, so the referring record does not share the source media
                    // row.
                    JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                    return jsonObject.getLong("id");
                } else if (addedBy.equals(request.userId) && !isEntityAssociated) {
                    return id;
                } else if ((isEntityAssociated) && ((DefaultEntityHandler) referringEntity.getHandlerInstance()).canCopyMediaTypeValue(row, referringField, referringEntityId)) {
                    JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                    return jsonObject.getLong("id");
                }
            } else if ((isEntityAssociated) && ((DefaultEntityHandler) referringEntity.getHandlerInstance()).canCopyMediaTypeValue(row, referringField, referringEntityId)) {
                JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                return jsonObject.getLong("id");
            }
            throw new SDPAPIException(4001, referringField.getName());
        }
        return id;
    }

    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray jsonArray = new JSONArray();
        EntityBeanObject ebo;
        Long mediaID;
        APIRequest request = APIContext.getAPIRequest();
        try {
            // The identifier field's table is the one whose rows are read from the query result
            // below.
            Field identifierField = EntityFields.getIdentifierField(entity);
            JSONArray clonedArray = new JSONArray();
            // The primary image id is taken from the whole input before it is split, so it may
            // name either an already-stored or a new media.
            Long primaryImage = InlineImageUtil.getInstance().getPrimaryImageId(thisEntityJSONArray);
            // Ids already stored on the record are kept as sent; only the rest go on to the query.
            // With no stored values, the whole input goes on.
            if (thisEntityJSONArray != null && (thisEntityJSONArray.length() > 0) && (currentValuesInDB != null && !currentValuesInDB.isEmpty())) {
                for (int i = 0, len = thisEntityJSONArray.length(); i < len; i++) {
                    EntityBeanObject thisBean = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
                    Long thisId = thisBean.getId();
                    if (currentValuesInDB.contains(thisId)) {
                        jsonArray.put(thisBean);
                    } else {
                        clonedArray.put(thisBean);
                    }
                }
            } else {
                clonedArray = thisEntityJSONArray;
            }

            // A null input, or one whose every id is already stored, returns without querying.
            if (thisEntityJSONArray == null || jsonArray.length() == thisEntityJSONArray.length()) {
                return jsonArray;
            }
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB, APIContext.getAPIRequest());
            query.addSelectColumn(new Column("MediaDetails", "*"));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dataObject.getRows(identifierField.getTableName());
            while (iterator.hasNext()) {
                Row row = ((Row) iterator.next());
                mediaID = row.getLong("MEDIAID");
                Long addedBy = row.getLong("ADDEDBY");
                String module = row.getString("MODULE");
                boolean isEntityAssociated = row.getBoolean("IS_ENTITY_ASSOCIATED");
                ebo = EntityBeanObject.getNewBeanObject(entity);
                // Each returned row follows the same rules as the single-value check: reuse the
                // requester's unassociated media or copy allowed media to a new id.
                if (module.equals(request.entity.getName())) {
                    if (addedBy.equals(ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID()) && (isEntityAssociated) && row.getLong("ADDEDON").equals(1L)) {
                        JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                        ebo = EntityBeanUtil.getTempObject(entity, jsonObject.getLong("id"));
                        jsonArray.put(ebo);
                    } else if (addedBy.equals(request.userId) && !isEntityAssociated) {
                        ebo = EntityBeanUtil.getTempObject(entity, mediaID);
                        jsonArray.put(ebo);
                    } else if ((isEntityAssociated) && ((DefaultEntityHandler) referringEntity.getHandlerInstance()).canCopyMediaTypeValue(row, referringField, referringEntityId)) {
                        JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                        ebo = EntityBeanUtil.getTempObject(entity, jsonObject.getLong("id"));
                        jsonArray.put(ebo);
                    }
                    // The primary flag is matched on the source media id but set on the resulting
                    // bean, so a copied primary image stays primary under its new id.
                    if ((primaryImage) != null && primaryImage.equals(mediaID)) {
                        ebo.put("primary", true);
                    }
                } else if ((isEntityAssociated) && ((DefaultEntityHandler) referringEntity.getHandlerInstance()).canCopyMediaTypeValue(row, referringField, referringEntityId)) {
                    JSONObject jsonObject = InlineImageUtil.copyMedia(row.getLong("FILEID"), request.reqPath + "/images", request.userId);
                    ebo = EntityBeanUtil.getTempObject(entity, jsonObject.getLong("id"));
                    jsonArray.put(ebo);
                    if ((primaryImage) != null && primaryImage.equals(mediaID)) {
                        ebo.put("primary", true);
                    }
                }
            }
            // Every input must yield exactly one output: with 3 inputs, 1 already stored and 2
            // rows both allowed, the count is 3 and passes; if one row is refused the count is 2
            // and the call fails with 4001.
            if (jsonArray.length() != thisEntityJSONArray.length()) {
                throw new SDPAPIException(4001, referringField.getName());
            }
            return jsonArray;
        } catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Unexpected error occurred in checkAllowedValueAndGetIDs of MediaHandler", exception);
            throw new SDPAPIException(4004);
        }
    }
}
