/*
 * Defines string constants for the JSON key names used with integration service and action
 * definitions, their request and response configuration, fields, status and menu settings, plus a
 * few asset-state literals. Several constants share one value, among them id, name, description,
 * actions and type, so these are told apart only by the object they are read from.
 */
package com.calvodex.sdpod.v3api.integrations;

/**
 * Holds only static final strings, so every member is used without creating an instance.
 */
public class SDPAPIIntegrationConstants {
	
	// Module
	public static final String INTEGRATIONS = "integrations";
	
	// Service
	public static final String SERVICEID = "id";
	public static final String SERVICENAME = "name";
	public static final String SERVICEDESC = "description";
	/**
	 * Same value as ACTIONS below, so either constant reads the same key.
	 */
	public static final String ACTIONSARRAY = "actions";
	
	// Actions
	public static final String ACTIONS = "actions";
	public static final String ACTIONID = "id";
	public static final String ACTIONNAME = "name";
	public static final String ACTIONDESC = "description";
	public static final String REQUESTCONFIGS = "request_configs";
	public static final String RESPONSECONFIGS = "response_configs";
	public static final String REQUESTHEADERS = "request_headers";
	public static final String REQUESTPARAMS = "request_params";
	public static final String URLPARAMS = "url_params";
	public static final String AUTHDETAILS = "auth_details";
	public static final String REQUESTPAYLOAD = "request_payload";
	public static final String REQUESTFIELDS = "request_fields";
	public static final String ENCRYPTME = "encrypt_me";
	public static final String RESPONSEFIELDS = "response_fields";
	public static final String RESPONSESCRIPT = "response_script";
	public static final String HTTP_METHOD = "http_method";
	
	// Payload Type
	public static final String PAYLOADTYPE = "type";
	public static final String PAYLOADDATA = "data";
	
	// Field
	public static final String FIELDID = "id";
	public static final String FIELDLABEL = "label";
	public static final String FIELDDEFAULTVALUE = "default_value";
	public static final String FIELDTYPE = "type";
	
	// Status
	public static final String STATUS = "status";
	public static final String STATUSMSG = "message";
	public static final String STATUSTYPE = "type";
	
	public static final String URL = "url";
	
	
	public static final String PARAM_KEY = "param_key";
	public static final String PARAM_VALUE = "param_value";
	public static final String PARAM_TYPE = "param_type";
	public static final String IS_ENCRYPTED = "is_encrypted";
	
	public static final String AUTH_MECHANISM = "auth_mechanism";
	
	public static final String PAYLOAD_PARAMS = "payload_params";
	
	public static final String RESPONSE = "response";
	
	public static final String EXECUTEACTION = "execute_actions";
	
	public static final String RESPONSE_FORMAT = "response_format";
	/**
	 * These keys use camelCase, unlike the snake_case keys above, and have to be written with
	 * exactly this spelling wherever they are matched.
	 */
	public static final String IS_ENABLED="isEnabled";
	public static final String SERVICECONFIG="configuration";
	public static final String USERID="userID";
	public static final String FIELDSDATAID="fieldsDataID";
	public static final String MODULEID="moduleID";
	public static final String VALUE="value";
	public static final String PASSWORD="password";
	public static final String ACCESSTOKEN="accesstoken";
	
	//Menus
	public static final String ISREQMENUENABLED = "req_menu_enabled";
	public static final String ISTECHMENUENABLED = "tech_menu_enabled";
	public static final String GLOBALCONFIG = "globalConfig";
	public static final String SYNC_TO = "sync_to";
	public static final String DELETE_INSTANCE = "delete_instance";
	public static final String ASSET_STATE = "asset_state";
	public static final String ASSET_STATES = "asset_states"; 
	/**
	 * These three hold values with spaces and capital letters rather than key names.
	 */
	public static final String IN_STORE = "In Store"; 
	public static final String EXPIRED = "Expired"; 
	public static final String DISPOSED = "Disposed"; 
	public static final String ADD_ATTRIBUTE_IF_NOT_EXISTS = "add_attribute_if_not_exists"; 
	
}
