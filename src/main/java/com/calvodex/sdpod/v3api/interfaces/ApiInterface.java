/*
 * Contract the host product fulfils for the framework. It covers messages, encryption, the display
 * and validation of values, caching, dynamic fields, placeholders, lookup of entities by name or
 * path, module checks, and the authorization of operations. Framework code reaches the
 * implementation through ApiInterfaceUtil, which returns null when no implementation is present.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

/**
 * What the API framework asks of the product hosting it (implemented by the product's ApiImpl):
 * messages, crypto, caching, run-time entities, and the check of each operation against the
 * portal's state.
 */
public interface ApiInterface
{
	String getI18nMsg(String i18NKey);

	String getI18nMsg(String i18NKey, Object[] params);

	String getMessageForErrorCode(int errorCode);

	Long getMandatoryUserID() throws Exception;

	String decrypt(String encrypted) throws Exception;

	String decrypt(String encryptedValue, Field field) throws Exception;

	String encrypt(String value) throws Exception;

	String getDisplayValue(Field field, Object value) throws Exception;

	/**
	 * Receives both the original and the formatted value and returns the value to validate; it may
	 * refuse with SDPAPIException.
	 */
	Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException;

	Entity getOptionEntityByUDFField(Field field);

	/**
	 * Receives the entity, the cached object, its id and the operation that changed it.
	 */
	void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception;

	Object getFromCache(Entity entity, Long id);

	void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception;

	Map<String, Field> getDynamicFields(Field udfHolder) throws Exception;

	boolean hasValueForOperation(String placeHolder, EntityOperation oper);

	Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception;

	Entity getEntityByName(String name);

	Entity getEntityByPath(String path);

	boolean isModuleEnabled(String module);

	/**
	 * Refuses (SDPAPIException) an operation the portal does not allow now: on a demo build, or a
	 * write on a retired or licence-expired portal.
	 */
	void authorizeOperation(APIRequest apirequest) throws Exception;
}
