/*
 * Serves the download and upload operations of the file entity and passes other operations to
 * FileInfoHandler. Download loads the file record and checks expiry and access, either through a
 * key token or through the handler of the file's module. It then confirms the file exists on disk
 * and returns a FileResponse with its name, path and authentication id. Upload maps the "for"
 * parameter to a FileUpload constant, which gives the folder under the root directory and the
 * naming rule. It moves the first uploaded file there and returns its name and content_url.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for file upload/download
 */
public class FileHandler extends FileInfoHandler {

    public FileHandler(Entity entity) {
        super(entity);
    }

    private static final Logger logger = Logger.getLogger(FileHandler.class.getName());


    /*
     * Download is authorized by the "key" token if given, otherwise by the handler of the file's module.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if("download".equals(apiRequest.convenienceOperationName)){

            // expiry_time.value is compared with the current time in milliseconds, and -1 means it
            // never expires. For example, a value of 1000 is in the past and is not -1, so 4007 is
            // thrown.
            Long expiryTime = eob.getJSONObject("expiry_time").getLong("value");
            if ((expiryTime < System.currentTimeMillis()) && (-1 != expiryTime)){throw new SDPAPIException(4007);}
            Map input = apiRequest.inputData.getParams();
            // Only the first value of the key parameter is used.
            String key = (input != null && input.containsKey("key")) ? ((String[]) input.get("key"))[0] : null;
            boolean authorized ;
            if(StringUtils.isNotEmpty(key)) {
                // The token is validated against "file_" plus the record's module and the
                // requested entity id, so it only opens that file.
                String entityToken = "file_".concat(eob.getString("module"));
                authorized = FileAPIUtil.getInstance().isValidToken(key, entityToken, apiRequest.entityId);
            } else {
                // fallback to the authorization of the module's handler when no token is given
                DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(eob.getString("module")).getHandlerInstance();
                authorized = handler.isAuthorizedForMiscFileDownload(eob,apiRequest);
            }
            return authorized;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        if( "download".equals(apiRequest.convenienceOperationName)) {
            // isAuthorized is called here directly, with an AuthInfo built for a GET custom
            // operation; a false result becomes 4002.
            EntityBeanObject fileBean = get(apiRequest.entityId);
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity,EntityOperation.GET,apiRequest.navigationInfo,apiRequest.convenienceOperationName,false);
            if(!isAuthorized(authInfo,null,fileBean,apiRequest)) {
                throw new SDPAPIException(4002);
            }

            FileResponse fileResponse = new FileResponse(this.entity.getName());
            fileResponse.setFileName(fileBean.getString("name"));
            Long authId = fileBean.isNull("authentication_id")? null: fileBean.getLong("authentication_id");
            String filePath = AttachmentAPIUtil.getInstance().getAbsolutePath(fileBean.getString("path"));
            // With an authentication_id, existence is checked as a password-protected zip at the
            // path; without one, as a plain file.
            if ((authId == null && !new File(filePath).exists()) ||( authId != null && !AttachmentAPIUtil.isPasswordProtectedZipFileExist(filePath))) {
                 LOGGER.log(Level.SEVERE, "file does not exist in the specified location");
                 throw new SDPAPIException(4004);
             }
            fileResponse.setAuthenticationID(authId);
            fileResponse.setFilePath(filePath);
            return new APIResult(fileResponse);
        }
        else if( "upload".equals(apiRequest.convenienceOperationName)) {

            if(apiRequest.inputData.getParams().containsKey("for")) {
                Map input = apiRequest.inputData.getParams();
                // valueOf is case-sensitive, so the value must match a constant name exactly. An
                // unknown or missing value fails inside the try and becomes 4001.
                String module = (input != null && input.containsKey("for")) ? ((String[]) input.get("for"))[0] : null;
                // Only the first uploaded file is handled.
                UploadedFileItem fileItem =(UploadedFileItem) apiRequest.inputData.getFileList().get(0) ;

                FileUpload fileUpload;
                try{
                    fileUpload  = FileUpload.valueOf(module);
                }catch(Exception e){
                    throw new SDPAPIException(4001);
                }

                if(! fileUpload.isAuthorized(apiRequest,module,fileItem)){
                    throw new SDPAPIException(4002);
                }

                String destPath = fileUpload.getDestinationPath();
                String absolutePath = SDDataManager.getInstance().getRootDir() + destPath;
                File destFile = new File(absolutePath);
                destFile.mkdirs();
                String fileName = fileItem.getFileName();
                int dotIndex = fileName.lastIndexOf(".");
                // The extension keeps its dot: "Logo.PNG" gives ".PNG". It is lowercased only for
                // generated names.
                String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                if(fileUpload.getKeepOrignalName()) {
                    // With keepOrignalName, the client's name is passed through
                    // AttachmentUtil.checkAndUpdateFileName for the canonical destination folder.
                    fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(destFile.getCanonicalPath(), fileName);
                }
                else {
                    // Otherwise the name is a random UUID with its dashes removed, plus the
                    // lowercased extension, for example 32 hex characters followed by ".png".
                    fileName = UUID.randomUUID().toString().replaceAll("-", "") + extension.toLowerCase();
                }

                Path destDir = destFile.toPath().toAbsolutePath().normalize();
                Path targetFile = destDir.resolve(fileName).normalize();
                // The normalized target must stay inside the destination folder and must not be
                // the folder itself. A name like ../x therefore gets 4001.
                if (!targetFile.startsWith(destDir) || targetFile.equals(destDir)) {
                    throw new SDPAPIException(4001);
                }

                // REPLACE_EXISTING overwrites any file of the same name already in the folder.
                Path movedFile = Files.move(fileItem.getUploadedFile().toPath(),targetFile,
                        StandardCopyOption.REPLACE_EXISTING);

                if(movedFile!=null) {
                    JSONObject result = new JSONObject();
                    result.put("name",fileName);
                    // content_url is the relative destination path plus the stored name, not the
                    // absolute path on disk.
                    result.put("content_url",destPath+movedFile.getFileName());
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("file");
                    er.addMessages(new EntityMessages());
                    er.setData(result);
                    return new APIResult(er);
                }
                else {
                    logger.log(Level.INFO,"unable to upload file to path - {0}",destPath);
                    throw new SDPAPIException(4004);
                }
            }
            else {
                throw new SDPAPIException(4001);
            }
        }
        else {
            return super.handleOperation(apiRequest);
        }
    }

    private enum FileUpload {

        LOGINCUSTOMIZATION("custom/login/",true),
        /**
         * $(current_user) is a placeholder filled in by getDestinationPath for each request.
         */
        REPORTANISSUE("bin/Attachments/Support/$(current_user)/",true);

        private final String destinationPath;
        private final Boolean keepOrignalName;


        FileUpload(String toFilePath,Boolean keepOrignalName){
            this.destinationPath = toFilePath;
            this.keepOrignalName = keepOrignalName;
        }

        public Boolean getKeepOrignalName() {
            return keepOrignalName;
        }

        public String getDestinationPath() throws Exception {
            String transformedPath = this.destinationPath;
            // Each PLACEHOLDER_REGEX match is replaced by PlaceHolderUtil.autoFill's value for an
            // ADD operation. String.replace swaps every occurrence of that placeholder at once.
            Matcher matcher = AdditionalFieldUtil.PLACEHOLDER_REGEX.matcher(transformedPath);
            while (matcher.find()) {
                String placeHolder = matcher.group();
                String replacedValue = PlaceHolderUtil.autoFill(placeHolder, null, EntityOperation.ADD).toString();
                transformedPath = transformedPath.replace(placeHolder, replacedValue);
            }
            return transformedPath;
        }

        protected boolean isAuthorized(APIRequest request,String module,UploadedFileItem file){
            return true;
        }
    }
}
