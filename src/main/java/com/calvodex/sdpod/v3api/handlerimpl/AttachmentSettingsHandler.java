package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentSettingsHandler extends AdminEntityHandler {
	private Logger logger = Logger.getLogger((AttachmentSettingsHandler.class).getName());

	public AttachmentSettingsHandler(Entity e) {
		super(e);
	}
    
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		
		return getConfigurations(apiRequest);
	}
	@Override
	public void edit(APIRequest apiRequest) {
		
		saveAttachmentSettings(apiRequest);
	}
	
	
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		
		if(fieldOrColName.equalsIgnoreCase("validationapproach")) {
			
			curVal = curVal.equals("LENIENT") ? SDPAPIUtil.getI18NString("attachment.validation.lenient") : SDPAPIUtil.getI18NString("attachment.validation.strict");
			prevVal = prevVal.equals("STRICT") ? SDPAPIUtil.getI18NString("attachment.validation.strict") : SDPAPIUtil.getI18NString("attachment.validation.lenient");
		}
		
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
	    APIResult apiresult = null;
	    String convenienceName = apiRequest.convenienceOperationName;
	    if ("extensions".equals(convenienceName)) {
	      apiresult = getAllowedExtensions(apiRequest);
	    } else if ("upload_new_extension".equals(convenienceName)) {
	      apiresult = updateCustomExtensions(apiRequest);
	    } else if (apiRequest.convenienceOperationName.equals("update_storage_flag")) {
	      boolean is_available = AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
	      if (!is_available) throw new SDPAPIException(APICodes.CodeEnum.ATTACHMENT_PATH_NOT_AVAILABLE.getCode());
	      
	      EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(this.entity.getName());
	      er.addMessages(new EntityMessages());
	      apiresult = new APIResult(er);
	    } else {
	      return super.handleOperation(apiRequest);
	    } 
	    return apiresult;
	}
		
	private APIResult getAllowedExtensions(APIRequest apiRequest) throws Exception {
		
		ListResponse er = null;
		ListInfo listInfo = apiRequest.inputData.listInfoObj;
		
		if(listInfo != null) {
			int rowCount = 0 ;
			JSONArray jArr = new JSONArray();
			boolean hasManyRows = false;
			int startIndex = listInfo.getStartIndex()-1; // -1 for handling startindex 0 and 1
			int limit =  startIndex + listInfo.getRowCount();
			List<String> extensionList = new LinkedList<>(SecurityUtil.getInstance().getExtnVsMimeTypeList().keySet());
			DataObject dobj = DataAccessUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "CustomExtenstionsAndTypes", QueryConstants.EQUAL));
			Row row = dobj.getRow("AttachmentConfig");
			if(row != null)
			{
				JSONObject jObj =  new JSONObject(row.getString("PARAMVALUE").toString());
				for(String key : jObj.keySet())
				{
					if(!extensionList.contains(key))
					{
						extensionList.add(key);
					}
				}
			}
			extensionList.sort(null);
			if(listInfo.getSearchRule() != null) {
				
				String searchVal = apiRequest.inputData.getInputJSON().getJSONObject("list_info")
						                                                    .getJSONArray("search_criteria")
						                                                    .getJSONObject(0)
						                                                    .getJSONArray("values")
						                                                    .getString(0);
				
				searchVal = searchVal.toLowerCase();
				int matchIndex = 0;
				for(String extn:extensionList) {
					
					if(extn.contains(searchVal)) {
						
						if(matchIndex++ < startIndex) {
							continue;
						}
						if(rowCount == limit - startIndex) {		// if more rows exists
							hasManyRows = true;
							break;
						}
						JSONObject jObj = new JSONObject();
						jObj.put("name", extn);
						jObj.put("id", extn);
						jArr.put(jObj);

						rowCount++;
					}
				}
			} else {
				
				if(extensionList.size() < limit) {
					limit = extensionList.size();
				}
				
				for (int i = startIndex; i < limit; i++) {
					JSONObject obj = new JSONObject();
					String extn = extensionList.get(i);
					obj.put("name", extn);
					obj.put("id", extn);
					jArr.put(obj);
				}
				rowCount = limit - startIndex;

				hasManyRows = limit < extensionList.size();
			}

			er = new ListResponse("extensions", jArr, listInfo, new EntityMessages(), rowCount, hasManyRows);
		}
		return new APIResult(er);
	}

	
	private APIResult getConfigurations(APIRequest apiRequest) {
		
		EntityOrRelationshipResponse er = null;
		try {
			JSONObject jObj = new JSONObject();

			jObj.put("attachment_path", GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment"));
			jObj.put("attachment_size", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment"));
			DataObject dobj = DataAccessUtil.getInstance().get("AttachmentConfig", (Criteria) null);

			jObj.put("mode", (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "Strict_Or_Lenient", QueryConstants.EQUAL)));
			String type = (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "BlackList_Or_WhiteList", QueryConstants.EQUAL));

			if ((type != null) && (!type.equalsIgnoreCase(""))) {
				if (type.equalsIgnoreCase("WHITELIST")) {
					type = "Include"; // No I18N
				} else {
					type = "Exclude"; // No I18N
				}
			} else {
				type = "All Files"; // No I18N
			}
			jObj.put("filter_type", type);

			String extns = (String) dobj.getValue("AttachmentConfig", "PARAMVALUE", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "FileExtensions", QueryConstants.EQUAL));
			if ((extns != null) && (!extns.isEmpty())) {
				jObj.put("extensions", extns.split(","));
			} else {
				jObj.put("extensions", new String[0]);
			}

			jObj.put("default_path", new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath());// No I18N
			jObj.put("restart_required", SecurityUtil.getInstance().isAttachmentConfigChanged());
			
			er = new EntityOrRelationshipResponse("attachment_settings");
			er.setData(jObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new APIResult(er);
	}

	private void saveAttachmentSettings(APIRequest apiRequest) {

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment_settings");
		try {
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
			JSONObject input = apiRequest.inputData.getInputJSON();
			JSONObject response = new JSONObject();

			List<Object> extnsArr = input.getJSONArray("extensions").toList(); // contains List of string

			SelectQuery sql = new SelectQueryImpl(Table.getTable("AttachmentConfig"));
			sql.addSelectColumn(Column.getColumn("AttachmentConfig", "*"));
			Criteria blackOrWhiteList = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "BlackList_Or_WhiteList", QueryConstants.EQUAL);
			Criteria fileExtension = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "FileExtensions", QueryConstants.EQUAL);
			Criteria mode = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "Strict_Or_Lenient", QueryConstants.EQUAL);
			Criteria customExtns = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "CustomExtenstionsAndTypes", QueryConstants.EQUAL);

			sql.setCriteria(blackOrWhiteList.or(fileExtension).or(mode).or(customExtns));
			DataObject attachmentconfigDO = DataAccessUtil.getInstance().get(sql);

			if (!input.getString("filter_type").equals("All Files")) {

				if (extnsArr.size() == 0) {
					logger.log(Level.SEVERE, "Invalid file extension given : " + extnsArr);
					throw new SDPAPIException("sdp.security.invalid.file.extension", 4001, "extensions");
				} else {
					List<String> totalExtensions = new LinkedList<>(SecurityUtil.getInstance().getExtnVsMimeTypeList().keySet());
					Row row = attachmentconfigDO.getRow("AttachmentConfig", customExtns);
					if(row != null)
					{
						JSONObject jObj =  new JSONObject(row.get("PARAMVALUE").toString());
						for(String key : jObj.keySet())
						{
							if(!totalExtensions.contains(key))
							{
								totalExtensions.add(key);
							}	
						}
					}
					extnsArr.removeAll(totalExtensions);
					if (extnsArr.size() > 0) {
						logger.log(Level.SEVERE, "Invalid file extension given : " + extnsArr);
						throw new SDPAPIException("sdp.security.invalid.file.extension", 4001, "extensions");
					}
				}

			}
			EntityMessages em = new EntityMessages();
			String attachmentSize = input.get("attachment_size").toString();
			if (!attachmentSize.equals("")) {

				Integer attSize = new Integer(attachmentSize);
                
				if (!GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment", "10").equalsIgnoreCase(attSize.toString())) {

					fieldDiffArrayList.add(new FieldDiff("attachmentsize", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment", "10"), attSize));
				}

				GlobalConfigUtil.getInstance().updateGlobalConfigValue("AttachmentSize", "FileAttachment", attachmentSize);
				response.put("attachment_size", attachmentSize); // No I18N

			}
			boolean isMoved = false;
			// ----------- Move Attachment path in persitence----------------
			String attachmentPath = input.getString("attachment_path");
			attachmentPath = new File(attachmentPath).getCanonicalPath();
			logger.log(Level.INFO, "The attachment path from UI : {0}", attachmentPath);
			String oldPath = ServiceDeskUtil.getInstance().getAttachmentPath();
			if (new File(oldPath).exists()) {
			    oldPath = new File(oldPath).getCanonicalPath();
			    // Converting the old path into canonical path(standardized path) to compare it with the new path as the new path will be converted to standardized path in other use cases
			}

			logger.log(Level.INFO, "old attachmentpath is : {0}", oldPath);
			try {
				Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", QueryConstants.EQUAL);
				Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", QueryConstants.EQUAL));
				DataObject dob1 = DataAccessUtil.getInstance().get("GlobalConfig", globalConfigCrit2);
				Row globalConfigRow1 = dob1.getRow("GlobalConfig", globalConfigCrit2);
				String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
				defaultAttachmentPath = new File(defaultAttachmentPath).getCanonicalPath();
				attachmentPath = attachmentPath.replaceAll("\\u0000", "");
				File attachmentPathFile = new File(attachmentPath);
				boolean isValidPath = false;
				if (attachmentPathFile.exists()) {

					String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;// No I18N
					String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;// No I18N
					if (newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0) {
						isValidPath = true;
					}
				}

				String testFile = "checkForPresence";// No I18N
				File checkIfPresent = new File(attachmentPath + File.separator + testFile);
				if (attachmentPathFile.exists() && isValidPath && checkIfPresent.mkdirs()) {
					checkIfPresent.delete();
					logger.log(Level.SEVERE, " Path is present and available for saving the attachments.", testFile);// No I18N
					if (!attachmentPath.equals(defaultAttachmentPath)) {

						try {
							logger.log(Level.INFO, "Setting Move Attachments schedule");
							AttachmentUtil.getInstance().setMoveAttachemntSchedule();
						} catch (Exception ex) {
							ex.printStackTrace();
							logger.log(Level.SEVERE, "Exception while trying for Move Attachment task " + ex);
							try {
								ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
							}
						}
					}
				} else {

					// The location may not be accessible. Take some recovery action
					if ((oldPath != null) && (oldPath.length() != 0) && (!oldPath.equals(attachmentPath)) && (!oldPath.equals(defaultAttachmentPath))) {
						attachmentPath = oldPath;
						em.addLocalizedMesasge(MessageType.WARNING, "sdp.admin.settings.failure.attachmentpathconfig.oldpath");// No I18N
						logger.log(Level.SEVERE, " Path is not accessible for saving the attachments, so it should be in previous path", testFile);// No I18N
					} else {

						attachmentPath = defaultAttachmentPath;
						em.addLocalizedMesasge(MessageType.WARNING, "sdp.admin.settings.failure.attachmentpathconfig");// No I18N
						logger.log(Level.SEVERE, " Path is not accessible for saving the attachments.", testFile);// No I18N
					}
				}
				logger.log(Level.INFO, attachmentPath + "old path file attach:" + oldPath);
				if (oldPath != null && oldPath.length() != 0 && !oldPath.equals(attachmentPath)) {
				    File oldPathFile = new File(oldPath + File.separator + "fileAttachments");// No I18N
					File destFile = new File(attachmentPath + File.separator + "fileAttachments");// No I18N
					File oldPathMediaFiles = new File(oldPath + File.separator + "mediaFiles"); // No I18N
					File destMediaFiles = new File(attachmentPath + File.separator + "mediaFiles"); // No I18N
					
					if(!oldPathFile.exists() && !input.optBoolean("force_update")) {
					    logger.log(Level.SEVERE, "Existing attachment path ("+oldPathFile.getPath()+") is not available");
					    throw new SDPAPIException(APICodes.CodeEnum.OLD_ATTACHMENT_PATH_NOT_AVAILABLE.getCode());
					}
					
					if (oldPathFile.exists() && (destFile.getCanonicalPath().toString().contains(oldPathFile.getCanonicalPath().toString()))) {
					    throw new Exception();
					} else {
					    try {
					        logger.log(Level.INFO, "Moving Attachment Files from old path to new path");
					        boolean attachmentMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(oldPathFile, destFile);
					        logger.log(Level.INFO, "Attachment movement status - " + attachmentMoved);
					        logger.log(Level.INFO, "Moving media Files from old path to new path");
					        boolean mediaMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(oldPathMediaFiles, destMediaFiles);
                            logger.log(Level.INFO, "Media movement status - " + mediaMoved);
					        isMoved = attachmentMoved && mediaMoved; 
					    } catch (Exception e) {
					        throw new SDPAPIException("sdp.attachment.movement.failed.msg", 4004);
					    }

					    logger.log(Level.INFO, oldPathFile + "moved or not : {0}", isMoved);
					    if (isMoved) {
					        oldPathFile.delete(); 
					        oldPathMediaFiles.delete(); 
					        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Self-Service Portal", "Updated attachment Path.", "", 2, 2);// No I18N
					    } else {
					        throw new SDPAPIException("sdp.attachment.movement.failed.msg", 4004);
					    }
					    fieldDiffArrayList.add(new FieldDiff("attachmentpath", globalConfigRow1.get("PARAMVALUE"), attachmentPath));
					}
				}

				if (!attachmentPath.equals(oldPath)) {
					logger.log(Level.INFO, attachmentPath + "old path file attach 1:" + oldPath + defaultAttachmentPath);
					globalConfigRow1.set("PARAMVALUE", attachmentPath);
					dob1.updateRow(globalConfigRow1);
					ResourcesUtil.getInstance().update(dob1);

					AttachmentUtil.getInstance().checkAndUpdateStorageFlag();
				}
				response.put("attachment_path", attachmentPath);
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving Attachment_Path in settings ", e);// No I18N
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Self-Service Portal", "Error while saving the Self-Service Portal settings.", e.toString(), 1, 2);// No I18N
				throw e;
			}
			// -------------------------------------------------------
			Row row = attachmentconfigDO.getRow("AttachmentConfig", blackOrWhiteList); // No I18N
			String filterType = input.getString("filter_type");
			String existingFilterType = (String) row.get("PARAMVALUE");
			existingFilterType = "BLACKLIST".equals(existingFilterType) ? "Exclude" : "".equals(existingFilterType) ? "All Files" : "Include";
			if (!filterType.equalsIgnoreCase(existingFilterType)) {
				fieldDiffArrayList.add(new FieldDiff("filtertype","All Files".equals(existingFilterType) ? "No Restriction" : existingFilterType,"All Files".equals(filterType) ? "No Restriction" : filterType));
			}
			if (filterType.equals("All Files")) {
				filterType = "";
			} else {
				filterType = "Exclude".equals(filterType) ? "BLACKLIST" :"WHITELIST";
			}
			row.set("PARAMVALUE", filterType);
			attachmentconfigDO.updateRow(row);

			row = attachmentconfigDO.getRow("AttachmentConfig", fileExtension);
			if (filterType.equals("")) {
			    if(!"".equalsIgnoreCase((String) row.get("PARAMVALUE"))) {
			        fieldDiffArrayList.add(new FieldDiff("extension", row.get("PARAMVALUE"), filterType));
			    }
				row.set("PARAMVALUE", "");
			} else {
				String extns = input.getJSONArray("extensions").toString().replaceAll("\\[|\\]|\"", "").replaceAll(",( )*", ",");// No I18N

				if (!extns.equalsIgnoreCase((String) row.get("PARAMVALUE"))) {
				    String existingExtns = (String) row.get("PARAMVALUE");
					
					ArrayList<String> newaddedextns  =  "".equals(extns) ? new ArrayList<String>() : new ArrayList<>( Arrays.asList(extns.split(","))); // to avoid adding an empty string to the arraylist.
					ArrayList<String> oldExtns = "".equals(existingExtns) ? new ArrayList<String>() :new ArrayList<>( Arrays.asList(existingExtns.split(",")));	
				    newaddedextns.removeAll(oldExtns);
				    if (!newaddedextns.isEmpty()) {
				        fieldDiffArrayList.add(new FieldDiff("extension", "", newaddedextns.toString().replaceAll("\\[|\\]|\"", "")));
					}
				    
				    newaddedextns  =  "".equals(extns) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(extns.split(",")));		
			        oldExtns.removeAll(newaddedextns);
			        if (!oldExtns.isEmpty()) {
			            fieldDiffArrayList.add(new FieldDiff("extension", oldExtns.toString().replaceAll("\\[|\\]|\"", ""), ""));
			        }
			       
				}

				row.set("PARAMVALUE", extns);
			}
			attachmentconfigDO.updateRow(row);

			/*****************************
			 * Updating Strict or Lenient Mode
			 ******************************/
			String modeChange = (String) input.get("mode");
			row = attachmentconfigDO.getRow("AttachmentConfig", mode);

			String oldModeChange = (String) row.get("PARAMVALUE");
			if (!modeChange.equals(oldModeChange)) {

				row.set("PARAMVALUE", modeChange);
				attachmentconfigDO.updateRow(row);
				fieldDiffArrayList.add(new FieldDiff("validationapproach", oldModeChange, modeChange));
			}

			ResourcesUtil.getInstance().update(attachmentconfigDO);
			
			if (fieldDiffArrayList.size() > 0) {
				
				HashMap<String, Object> paramMap = new HashMap();
				paramMap.put("module", apiRequest.entity.getName());
				paramMap.put("entityId", 1L);
				paramMap.put("operation", "edit");
				paramMap.put("isCommonData", "true");
				paramMap.put("name", "Attachment settings have been successfully updated\t");

				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Attachment Settings", "Attachment Settings are updated", null, 2, 2);// No I18N
			response.put("filter_type", input.getString("filter_type"));
			response.put("extensions", input.getJSONArray("extensions"));
			response.put("restart_required", SecurityUtil.getInstance().isAttachmentConfigChanged());
	
			er.setData(response);
			er.addMessages(em);
			
			apiRequest.er.merge(er);
		

		} catch (Exception e) {
			e.printStackTrace();
			EntityMessages em = new EntityMessages();
		 	em.addFailure(e); 
		 	
		 	er.addMessages(em);
			apiRequest.er.merge(er);
		}
	}

	
	private APIResult updateCustomExtensions(APIRequest apiRequest) throws Exception {

		List<UploadedFileItem> files = apiRequest.inputData.getFileList();

		if (files != null && files.size() > 0) {

			try {
				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
				UploadedFileItem uploadedFileItem = files.get(0);
				if (uploadedFileItem.getException() != null) {

					String errorMsg = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
					logger.log(Level.INFO, errorMsg);
					throw new SDPAPIException(errorMsg, 4001);
				}

				if (uploadedFileItem.getExtension() == null) {
					logger.log(Level.SEVERE, "File uploaded without extension");
					throw new SDPAPIException("sdp.admin.attachment.settings.file.without.extension", 4001, "extensions");
				} else {
					String extn = uploadedFileItem.getExtension().toLowerCase();
					JSONObject customExtnsAndMimes = null;
					HttpServletRequest req = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
					String fileNameUsedForMimeTypeDetection = SecurityFilterProperties.getInstance(req).isTikaFileContentAndNameBasedDetectionEnabled() ? uploadedFileItem.getFileName() : null;
					String contentType = com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(uploadedFileItem.getUploadedFile(), fileNameUsedForMimeTypeDetection);
					Criteria cri = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "CustomExtenstionsAndTypes", QueryConstants.EQUAL);
					DataObject dObj = DataAccessUtil.getInstance().get("AttachmentConfig", cri);
					Row rowObj = dObj.getRow("AttachmentConfig");
					if (rowObj != null) {
						
						customExtnsAndMimes = new JSONObject(rowObj.getString("PARAMVALUE"));
						
						JSONArray mimes = customExtnsAndMimes.optJSONArray(extn);
						if(mimes == null) {

							customExtnsAndMimes.put(extn, new JSONArray());
							mimes = customExtnsAndMimes.getJSONArray(extn);
						}
						boolean typeFound = false;
						for (int i = 0; i < mimes.length(); i++) {

							if (contentType.equals(mimes.get(i))) {
								typeFound = true;
								break;
							}
						}
						if(typeFound) {
							
							logger.log(Level.INFO, "Content type already exists : "+contentType);
							throw new SDPAPIException(SDPAPIUtil.getI18NString("common.already_exsist", new Object[] { SDPAPIUtil.getI18NString("webhook.content_type") }),4001);
						}
						mimes.put(contentType);
						if(customExtnsAndMimes.toString().length() > 3000) {
						    throw new SDPAPIException("sdp.admin.notification.email.autosuggesttoken.edit.save.lengtherror",4001);
						}
						fieldDiffArrayList.add(new FieldDiff("extension", "", "New extension \"" + extn+"\" added"));
						UpdateQueryImpl uq = new UpdateQueryImpl("AttachmentConfig");
						uq.setCriteria(cri);
						uq.setUpdateColumn("PARAMVALUE", customExtnsAndMimes.toString());
						ResourcesUtil.getInstance().update(uq);
					} else {

						fieldDiffArrayList.add(new FieldDiff("extension", "", "New extension \"" + extn +"\" added"));
						customExtnsAndMimes = new JSONObject();
						customExtnsAndMimes.put(extn, new JSONArray().put(contentType));
						dObj = ResourcesUtil.getInstance().constructDataObject();
						rowObj = new Row("AttachmentConfig");
						rowObj.set("PARAMVALUE", customExtnsAndMimes.toString());
						rowObj.set("PARAMETER", "CustomExtenstionsAndTypes");
						dObj.addRow(rowObj);
						ResourcesUtil.getInstance().add(dObj);
					}
					if (fieldDiffArrayList.size() > 0) {

						HashMap<String, Object> paramMap = new HashMap();
						paramMap.put("module", apiRequest.entity.getName());
						paramMap.put("entityId", 1L);
						paramMap.put("operation", "edit");
						paramMap.put("isCommonData", "true");
						paramMap.put("name", "Attachment settings have been successfully updated\t");

						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Attachment Settings", "New extension [EXTENSION: " + extn + ", CONTENTTYPE: " + contentType + "] added.", null, 2, 1);
				}
			} catch (SDPAPIException se) {
				se.printStackTrace();
				throw se;
			} catch (Exception e) {
				e.printStackTrace();
				throw new SDPAPIException(4004);
			}

			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			JSONObject jObj = new JSONObject();
			jObj.put("restart_required", SecurityUtil.getInstance().isAttachmentConfigChanged());
			er.setData(jObj);
			return new APIResult(er);
		}
		return null;
	}
}
