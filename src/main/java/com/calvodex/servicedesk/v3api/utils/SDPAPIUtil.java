/*
 * Runs v3 API requests inside the server without HTTP: every invoke* overload feeds the private
 * invoke, which resolves the entity, builds InputData and an APIRequest, and hands the request to
 * execute. execute makes the request the thread's current API request, runs runPreChecks and the
 * entity's handler, and turns any exception into a failure response. It then restores whichever
 * request was current before, so calls can nest inside a running request. Callers read the outcome
 * from request.result, which isAPICallSuccessfull and the getJSON* helpers unpack. The remaining
 * static helpers cover criteria, paths, inactive fields, memory units, date and duration display,
 * message texts and file logging.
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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-process face of the v3 API: invoke* build an APIRequest and serve it through the same
 * pipeline as the /api/v3 dispatcher (pre-checks, then the entity handler), and the helpers the
 * handlers share (criteria, messages, licence and demo checks, values).
 */
public class SDPAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	/**
	 * Shared instance for callers that want an object; every method is static, so it holds no
	 * state.
	 */
	private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();
	/**
	 * Loaded once, on first use, by getAPICodes under the class lock; it stays empty when the
	 * resource is missing or unreadable.
	 */
	private static Properties apiCodes;

	public static SDPAPIUtil getInstance()
	{
		return INSTANCE;
	}

	// ------------------------------------------------------------------ the pipeline

	/**
	 * The checks every request passes before its handler: the host's authorizeOperation (a demo
	 * build, or a write on a retired or licence-expired portal, is refused) and the handler's licence
	 * check (7001). While the host is not in the build a write is refused: for a retired or
	 * licence-expired portal as the host refuses it, else because nothing can authorise it.
	 */
	public static void runPreChecks(APIRequest request, APIHandler handler) throws Exception
	{
		// When no host implementation is found, reads still pass and every other operation fails
		// with 4002; the retired-portal case only picks a more specific message key.
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
		if (api != null)
		{
			// With a host present, the host alone decides on authorisation and refuses by
			// throwing; this method adds no demo or portal check of its own.
			api.authorizeOperation(request);
		}
		else if (request.operation != EntityOperation.GET)
		{
			if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()))
			{
				throw new SDPAPIException("sdp.api.retiredportal", 4002);
			}
			throw new SDPAPIException(4002);
		}
		// The licence check runs after authorisation and only for handlers that are
		// DefaultEntityHandler instances; other handlers skip it.
		if (handler instanceof DefaultEntityHandler && !((DefaultEntityHandler) handler).isApiAllowedForCurrentLicense(request))
		{
			throw new SDPAPIException(7001);
		}
	}

	/**
	 * Serves a built request: pre-checks and the entity's handler, with the request as the thread's
	 * API request for the length of it. A refusal or failure is left in request.result.
	 */
	public static APIRequest execute(APIRequest request)
	{
		// Saving the current request lets an in-process call made while another request is running
		// hand that request back in the finally block.
		APIRequest previous = APIContext.getAPIRequest();
		APIContext.setAPIrequest(request);
		try
		{
			request.prepareResponse();
			// The handler comes from the entity resolved when the request was built; a failure
			// here, in the pre-checks or in the handler ends in the catch below.
			APIHandler handler = request.entity.getHandlerInstance();
			runPreChecks(request, handler);
			handler.handleAPICall(request);
			// A handler that filled request.er but set no result gets a result built from it, so
			// callers can read request.result.
			if (request.result == null && request.er != null)
			{
				request.setResult(new APIResult(request.er));
			}
		}
		catch (Exception e)
		{
			request.endTxn();
			// The response is flagged bulk when the request is; for example, a bulk add of three
			// records refused with 7001 answers three identical failure entries.
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.getEntityOrRelationshipName(), request.isBulkOperation());
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			// a refused bulk request answers the refusal for each of its records
			for (int i = request.isBulkOperation() && request.inputData.getBeanObjectArrayInInput() != null ? request.inputData.getBeanObjectArrayInInput().length : 1; i > 0; i--)
			{
				er.addMessages(em);
			}
			request.setResult(new APIResult(er));
		}
		finally
		{
			// With no previous request the thread's request is removed rather than left set, so
			// this request does not outlive the call.
			if (previous != null)
			{
				APIContext.setAPIrequest(previous);
			}
			else
			{
				APIContext.removeAPIRequest();
			}
		}
		return request;
	}

	private static Entity entityOf(String name) throws SDPAPIException
	{
		// The entity is looked up by name first, then by path name; when neither matches the call
		// fails with 4007.
		Entity entity = Entity.getByName(name);
		if (entity == null)
		{
			entity = Entity.getByPath(name);
		}
		if (entity == null)
		{
			throw new SDPAPIException(4007);
		}
		return entity;
	}

	/**
	 * Builds and serves an in-process request. input: a JSONObject (one record, or input_data with
	 * list_info), or a JSONArray (the records of a bulk request).
	 */
	private static APIRequest invoke(String entityName, Long id, Long[] ids, EntityOperation op, Object input, NavigationInfo nav, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport, String convenienceOp, String convenienceParam)
	{
		return invoke(entityName, id, ids, op, input, nav, reqPath, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, convenienceOp, convenienceParam, false);
	}

	/**
	 * Full form; the shorter overload passes isCascadeDelete as false, and among the shown callers
	 * only invokeBulkDelete can set it.
	 */
	private static APIRequest invoke(String entityName, Long id, Long[] ids, EntityOperation op, Object input, NavigationInfo nav, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport, String convenienceOp, String convenienceParam, boolean isCascadeDelete)
	{
		Entity entity;
		try
		{
			entity = entityOf(entityName);
		}
		catch (SDPAPIException e)
		{
			// An unknown entity never reaches execute: the request is built without input data and
			// returned with a single 4007 failure in its result.
			APIRequest request = APIRequest.getInstance(null, nav, skipAuthorization, op, isImport, userId);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			request.setResult(new APIResult(er));
			return request;
		}
		// A parsed path whose parent is the requested entity itself names the record rather than a
		// parent, so it is dropped; a path to record 5 of the same entity gives no navigation.
		if (nav == null && reqPath != null)
		{
			nav = getNavigationInfo(reqPath);
			if (nav != null && nav.getParentEntity() != null && nav.getParentEntity().getName().equals(entity.getName()))
			{
				nav = null;
			}
		}
		InputData data;
		if (input instanceof JSONArray)
		{
			data = new InputData((JSONArray) input, entity, ids, isImport);
		}
		else if (op == EntityOperation.GET || op == EntityOperation.DELETE)
		{
			// Reads and deletes set the id and the ids even when they are null, and their input is
			// only list or query data.
			data = new InputData(entity, (JSONObject) input);
			data.setEntityId(id);
			data.setEntityIDs(ids);
		}
		else
		{
			data = new InputData((JSONObject) input, entity, id);
			// For adds and updates the ids are set only when given, which leaves whatever the
			// InputData constructor set in place.
			if (ids != null)
			{
				data.setEntityIDs(ids);
			}
		}
		// The policy flags and the convenience operation are set after getInstance, before execute
		// reads them.
		APIRequest request = APIRequest.getInstance(data, nav, skipAuthorization, op, isImport, userId);
		request.entityId = id;
		request.requestPolicy.skipBasicValidation = skipBasicValidation;
		request.requestPolicy.trackInputKeys = trackKeys;
		request.requestPolicy.fromClient = fromClient;
		request.convenienceOperationName = convenienceOp;
		request.convenienceOperationParam = convenienceParam;
		if (reqPath != null)
		{
			request.reqPath = reqPath;
		}
		if (transientValues != null)
		{
			// Transient values reach the handler through the request, with their keys turned into
			// strings by String.valueOf.
			for (Object key : transientValues.keySet())
			{
				request.setTransientValue(String.valueOf(key), transientValues.get(key));
			}
		}
		// The flag is only ever switched on here; false leaves the policy's default.
		if (isCascadeDelete)
		{
			request.requestPolicy.isCascadeDelete = true;
		}
		execute(request);
		// JSONArray input is always answered per record, even when the array holds one element.
		return input instanceof JSONArray ? answerPerRecord(request, true) : request;
	}

	/**
	 * A request whose records or ids were given as an array (the bulk forms) answers response_status
	 * with one entry per record, even for a single record; a request on one record answers one
	 * object.
	 */
	private static APIRequest answerPerRecord(APIRequest request, boolean givenAsArray)
	{
		// The response sits in request.result or, when no result was set, directly in request.er;
		// both are checked so the flag reaches whichever exists.
		EntityOrRelationshipResponse er = request.result != null ? request.result.er : request.er;
		// When givenAsArray is false, or there is no response at all, the request is returned
		// unchanged.
		if (givenAsArray && er != null)
		{
			er.setBulk(true);
		}
		return request;
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map transientValues)
	{
		// There is no input: the record id alone selects what is read.
		return invoke(entityName, id, null, EntityOperation.GET, null, null, reqPath, userId, skipAuthorization, skipBasicValidation, false, fromClient, transientValues, false, null, null);
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, JSONObject inputData, String reqPath, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map transientValues)
	{
		return invoke(entityName, id, null, EntityOperation.GET, inputData, null, reqPath, userId, skipAuthorization, skipBasicValidation, false, fromClient, transientValues, false, null, null);
	}

	/**
	 * A list: listInfo is the list_info object (or input_data holding one).
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation)
	{
		// A bare list_info object is wrapped as {list_info: ...}; an object that already holds
		// list_info, or null, passes through unchanged.
		JSONObject input = listInfo != null && !listInfo.has("list_info") ? new JSONObject().put("list_info", listInfo) : listInfo;
		// Boolean.TRUE.equals turns a null flag into false, here and in every boxed overload
		// below.
		return invoke(entityName, null, null, EntityOperation.GET, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, false, null, false, null, null);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo nav, String reqPath, String convenienceOp, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Map transientValues, Object unused1, Object unused2, Boolean fromClient)
	{
		// Same wrapping; this form also passes a navigation object, the convenience operation and
		// fromClient.
		JSONObject input = inputData != null && !inputData.has("list_info") ? new JSONObject().put("list_info", inputData) : inputData;
		return invoke(entityName, null, null, EntityOperation.GET, input, nav, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, Boolean.TRUE.equals(fromClient), transientValues, false, convenienceOp, null);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo nav, String reqPath, String convenienceOp, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Map transientValues, Object unused1, Object unused2, Boolean fromClient, Boolean isImport)
	{
		JSONObject input = inputData != null && !inputData.has("list_info") ? new JSONObject().put("list_info", inputData) : inputData;
		return invoke(entityName, null, null, EntityOperation.GET, input, nav, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), convenienceOp, null);
	}

	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded)
	{
		// No ids and no navigation object are given: an add works on the single input object, with
		// any parent taken from reqPath.
		return invoke(entityName, null, null, EntityOperation.ADD, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), null, null);
	}

	public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded, Boolean beginNewTxn)
	{
		return invokeAddAPI(entityName, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, validationNeeded);
	}

	public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded)
	{
		return invoke(entityName, null, null, EntityOperation.ADD, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), null, null);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded)
	{
		// One record: id is the record id and ids stays null.
		return invoke(entityName, id, null, EntityOperation.UPDATE, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), null, null);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded, Boolean beginNewTxn)
	{
		return invokeUpdateAPI(entityName, id, reqPath, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, validationNeeded);
	}

	/**
	 * Updates the records of ids, each with the same input.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String reqPath, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded)
	{
		// Passes ids != null as givenAsArray, so even a one-element ids array is answered as a
		// bulk response.
		return answerPerRecord(invoke(entityName, null, ids, EntityOperation.UPDATE, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), null, null), ids != null);
	}

	/**
	 * Updates several records, each given with its id.
	 */
	public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport, Boolean validationNeeded)
	{
		Long[] ids = new Long[input.length()];
		for (int i = 0; i < input.length(); i++)
		{
			// An element without an id leaves null in its slot, so positions still line up with
			// the input; an id that is not a whole number makes Long.valueOf throw
			// NumberFormatException to the caller.
			ids[i] = input.getJSONObject(i).has("id") ? Long.valueOf(input.getJSONObject(i).get("id").toString()) : null;
		}
		// The JSONArray goes in as the bulk input together with the collected ids.
		return invoke(entityName, null, ids, EntityOperation.UPDATE, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), null, null);
	}

	public static APIRequest invokeDeleteAPI(String entityName, Long id, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Map transientValues)
	{
		// The single id is also passed as a one-element ids array.
		return invoke(entityName, id, new Long[]{id}, EntityOperation.DELETE, null, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, Boolean.TRUE.equals(fromClient), transientValues, false, null, null);
	}

	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Map transientValues, Boolean isCascadeDelete)
	{
		// With exactly one id, that id is also given as the record id; with null ids neither is
		// set.
		APIRequest request = invoke(entityName, ids != null && ids.length == 1 ? ids[0] : null, ids, EntityOperation.DELETE, null, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, Boolean.TRUE.equals(fromClient), transientValues, false, null, null, Boolean.TRUE.equals(isCascadeDelete));
		// isCascadeDelete only sets the request-policy flag; what it cascades to is decided by the
		// handler.
		return answerPerRecord(request, ids != null);
	}

	/**
	 * A request as the current user on the record (or records) of the ids.
	 */
	public static APIRequest invokeAPICall(String entityName, Long[] ids, EntityOperation op)
	{
		// No reqPath and no skipped checks: authorisation and basic validation run as usual.
		return invoke(entityName, ids != null && ids.length == 1 ? ids[0] : null, ids, op, null, null, null, null, false, false, false, false, null, false, null, null);
	}

	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation op, JSONObject input, String reqPath, boolean skipAuthorization, Map transientValues)
	{
		// The id also becomes a one-element ids array, and no user id is passed.
		return invoke(entityName, id, id != null ? new Long[]{id} : null, op, input, null, reqPath, null, skipAuthorization, false, false, false, transientValues, false, null, null);
	}

	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation op, JSONObject input, NavigationInfo nav, String reqPath, String convenienceOp, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Long userId, boolean trackKeys, Map transientValues, boolean isInternal)
	{
		return invoke(entityName, id, id != null ? new Long[]{id} : null, op, input, nav, reqPath, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, false, convenienceOp, null);
	}

	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation op, JSONObject input, NavigationInfo nav, String reqPath, String convenienceOp, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Long userId, boolean trackKeys, Map transientValues, boolean isInternal, boolean isImport)
	{
		return invoke(entityName, id, id != null ? new Long[]{id} : null, op, input, nav, reqPath, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, convenienceOp, null);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long[] ids, String reqPath, EntityOperation op, JSONObject input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, String operationName, String operationParam, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport)
	{
		// A single id is also passed as the record id, and ids != null forces the per-record
		// response.
		return answerPerRecord(invoke(entityName, ids != null && ids.length == 1 ? ids[0] : null, ids, op, input, null, reqPath, userId, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), Boolean.TRUE.equals(fromClient), transientValues, Boolean.TRUE.equals(isImport), operationName, operationParam), ids != null);
	}

	/**
	 * The same with the operation name before the flags.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long[] ids, String reqPath, EntityOperation op, JSONObject input, Long userId, String operationName, String operationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, Map transientValues, Boolean isImport)
	{
		return invokeConvenienceOperation(entityName, ids, reqPath, op, input, userId, skipAuthorization, skipBasicValidation, operationName, operationParam, trackKeys, fromClient, transientValues, isImport);
	}

	/**
	 * The same on one record (or none).
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String reqPath, EntityOperation op, JSONObject input, Long userId, String operationName, String operationParam, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport)
	{
		// ids is a one-element array of the id, or null, and the response is not forced into bulk
		// form.
		return invoke(entityName, id, id != null ? new Long[]{id} : null, op, input, null, reqPath, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, operationName, operationParam);
	}

	public static APIRequest invokeBulkOperation(String entityName, Long[] ids, EntityOperation op, JSONArray input, NavigationInfo nav, String reqPath, String convenienceOp, boolean skipAuthorization, boolean skipBasicValidation, Object unused1, Object unused2, Object unused3, boolean trackKeys, boolean fromClient, Map transientValues, boolean isImport, boolean validationNeeded)
	{
		// Unlike the other overloads, this one always passes a null user id, and the response is
		// marked bulk whenever ids or input are given.
		return answerPerRecord(invoke(entityName, null, ids, op, input, nav, reqPath, null, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientValues, isImport, convenienceOp, null), ids != null || input != null);
	}

	public static boolean isAPICallSuccessfull(APIRequest request)
	{
		// Same lookup as answerPerRecord: the result's response first, else request.er; no
		// response at all counts as a failure.
		EntityOrRelationshipResponse er = request.result != null ? request.result.er : request.er;
		return er != null && !er.isFailed();
	}

	/**
	 * The record of a GET (null when the call failed), else the whole response of the call.
	 */
	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation op, JSONObject input)
	{
		return getJSONObjectForEntity(entityName, id, op, input, null, false, null);
	}

	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation op, JSONObject input, NavigationInfo nav, boolean skipAuthorization, Map transientValues)
	{
		// Runs with no user id and no reqPath; skipAuthorization is the only check that can be
		// turned off here.
		APIRequest request = invoke(entityName, id, id != null ? new Long[]{id} : null, op, input, nav, null, null, skipAuthorization, false, false, false, transientValues, false, null, null);
		// For a GET only the record data is returned; a failed GET, or data that is not a single
		// object, gives null.
		if (op == EntityOperation.GET)
		{
			if (!isAPICallSuccessfull(request))
			{
				return null;
			}
			Object data = request.result.er.getData();
			return data instanceof JSONObject ? (JSONObject) data : null;
		}
		// Other operations return the whole result JSON as getResultJSON builds it for that
		// operation.
		return request.result.getResultJSON(op);
	}

	/**
	 * The records of a list (empty when the call failed).
	 */
	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String reqPath, boolean skipAuthorization, boolean skipBasicValidation)
	{
		APIRequest request = invokeListAPICall(entityName, listInfo, reqPath, null, skipAuthorization, skipBasicValidation);
		if (!isAPICallSuccessfull(request))
		{
			return new JSONArray();
		}
		Object data = request.result.er.getData();
		// A JSONObject[] is copied into a JSONArray element by element; any other data shape gives
		// an empty array.
		return data instanceof JSONObject[] ? new JSONArray(data) : data instanceof JSONArray ? (JSONArray) data : new JSONArray();
	}

	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception
	{
		// Goes straight to the handler, without pre-checks or authorisation; a handler that is not
		// an EntityHandler throws ClassCastException.
		return ((EntityHandler) entityOf(entityName).getHandlerInstance()).get(id);
	}

	public static EntityBeanObject getRefEntityPartialData(Entity entity, Long id) throws Exception
	{
		// Same shortcut, for handlers that are PreDefaultEntityHandler instances.
		return ((PreDefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
	}

	/**
	 * The parent an API path leads to: for .../&lt;plural&gt;/&lt;id&gt; that record, for
	 * .../&lt;id&gt;/&lt;field&gt; the field under its record; null for a path that does not parse.
	 */
	public static NavigationInfo getNavigationInfo(String url)
	{
		try
		{
			URIParseResult result = EntityLocator.getURIParseResult(url);
			// A path ending at a collection already yields its parent navigation; a path ending at
			// a record makes that record the parent, with the parsed navigation as its
			// grandparent.
			if (result.entityId == null)
			{
				return result.navigationInfo;
			}
			return new NavigationInfo(result.entity, result.entityId, null, result.navigationInfo);
		}
		catch (SDPAPIException e)
		{
			return null;
		}
	}

	public static String getPath(APIRequest request)
	{
		return request.reqPath;
	}

	// ------------------------------------------------------------------ checks

	/**
	 * Whether the product licence covers the module ("asset", "Assets", "custom_module", ...). The
	 * licence cannot be had and its stand-in holds none, so no module is licensed.
	 */
	public static boolean validateLicenseForEntity(String module)
	{
		LOGGER.log(Level.INFO, "Module {0} is not licensed", module);
		return false;
	}

	/**
	 * On a demo build only reads are allowed.
	 */
	public static boolean isAPIAllowedInDemoSetup(Entity entity, EntityOperation operation)
	{
		return operation == EntityOperation.GET;
	}

	/**
	 * Both criteria (ANDed); either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second)
	{
		if (first == null)
		{
			return second;
		}
		return second == null ? first : first.and(second);
	}

	/**
	 * Both criteria, ANDed when isAnd, else ORed; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd)
	{
		if (first == null)
		{
			return second;
		}
		return second == null ? first : isAnd ? first.and(second) : first.or(second);
	}

	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList)
	{
		return APIFrameworkUtil.getAuthInfoForCustomOperation(entity, operation, navigationInfo, operationName, isGetList);
	}

	/**
	 * The records of the field's entity that belong to the parent record (their column referring to
	 * the parent holds its id).
	 */
	public static List<Long> getChildIDsForParent(Long parentID, Entity parentEntity, Field field) throws Exception
	{
		Entity child = field.getRefEntity();
		Field childId = child.getIdentifierField();
		// The child table's column that refers to the parent table comes from the metadata and is
		// matched to parentID with EQUAL.
		String refColumn = SDPMetaDataUtil.getReferringColumnName(parentEntity.getTableName(), child.getTableName(), parentEntity);
		DataObject dobj = DataAccess.get(child.getTableName(), new Criteria(Column.getColumn(child.getTableName(), refColumn), parentID, QueryConstants.EQUAL));
		List<Long> ids = new ArrayList<>();
		// A result with no matching rows may not contain the table at all, so the check leaves the
		// list empty when there are no children.
		if (dobj.containsTable(child.getTableName()))
		{
			Iterator it = dobj.getRows(child.getTableName());
			while (it.hasNext())
			{
				// getLong reads the child's identifier column, which is the value the list holds.
				ids.add(((Row) it.next()).getLong(childId.getColumnName()));
			}
		}
		return ids;
	}

	/**
	 * The API path of a record, from a slash: its parents' paths (a parent without an id gives its
	 * plural name only), then the parent's field that holds the record (else the entity's plural
	 * name) and the id. The caller (MediaTransformer) passes false and joins it to "/api/v3", so the
	 * slash stays: "/oauth_providers/images/7".
	 */
	public static String constructPath(NavigationInfo navigationInfo, Entity entity, String operation, String id, String suffix, boolean leadingSlash)
	{
		StringBuilder path = new StringBuilder();
		Deque<NavigationInfo> parents = new ArrayDeque<>();
		// push puts each ancestor at the head of the deque, so the loop below starts from the
		// outermost parent.
		for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo())
		{
			parents.push(nav);
		}
		for (NavigationInfo nav : parents)
		{
			// Following the example above, a parent id of 3 turns the same call into
			// "/oauth_providers/3/images/7".
			path.append('/').append(nav.getParentEntity().getPluralName()).append(nav.getParentId() != null ? "/" + nav.getParentId() : "");
		}
		path.append('/').append(navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : entity.getPluralName());
		// An empty id adds nothing, as does a null operation or suffix; the suffix is appended
		// without a slash.
		if (id != null && !id.isEmpty())
		{
			path.append('/').append(id);
		}
		if (operation != null)
		{
			path.append('/').append(operation);
		}
		if (suffix != null)
		{
			path.append(suffix);
		}
		return path.toString();
	}

	/**
	 * The field that marks the entity's records inactive ("inactive" or "deleted"), or null.
	 */
	public static Field getInactiveField(Entity entity)
	{
		// Names are tried in this order and the first field found wins, so an entity with both
		// inactive and is_active reports inactive.
		for (String name : new String[]{"inactive", "deleted", "is_active"})
		{
			Field f = entity.getFieldByName(name);
			if (f != null)
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * The value of the inactive field that means inactive (false for is_active, else true).
	 */
	public static Boolean getInactiveValueForField(String fieldName)
	{
		// Any name other than is_active, including null, gives true.
		return !"is_active".equals(fieldName);
	}

	/**
	 * The tables of the entity's short-form fields.
	 */
	public static List<String> getPartialFieldTables(Entity entity)
	{
		List<String> tables = new ArrayList<>();
		for (Field f : entity.getFields())
		{
			// Identifier fields count as well as partial fields, and tables keep the order of
			// first appearance with no repeats.
			if ((f.isPartialField() || f.isIdentifier()) && f.getTableName() != null && !tables.contains(f.getTableName()))
			{
				tables.add(f.getTableName());
			}
		}
		return tables;
	}

	/**
	 * Whether the entity's list may join tables defined at run time (its metadata says so).
	 */
	public static boolean isDynamicTableJoinAllowed(Entity entity)
	{
		// A missing metadata key means false.
		return entity.getMeta().optBoolean("dynamic_table_join", false);
	}

	/**
	 * A memory value {value, unit} in the field's base unit ("base_unit", bytes by default); an
	 * unknown unit or a bad value is refused with 4001.
	 */
	public static Long validateMemoryFieldAndGetBaseValue(JSONObject memory, Field field) throws SDPAPIException
	{
		// A null object, or one without a value, gives null rather than an error.
		if (memory == null || !memory.has("value"))
		{
			return null;
		}
		List<String> units = SDPAPIConstants.MEMORY_ALLOWED_UNITS;
		// A missing unit means bytes; units are positions in MEMORY_ALLOWED_UNITS, each taken as
		// 1024 times the one before it.
		int unit = units.indexOf(memory.optString("unit", "bytes"));
		int base = units.indexOf(field.getMeta().optString("base_unit", "bytes"));
		double value;
		try
		{
			// The value may be a number or numeric text; anything else is refused with 4001 naming
			// the field.
			value = Double.parseDouble(memory.get("value").toString());
		}
		catch (NumberFormatException e)
		{
			throw new SDPAPIException(4001, field.getName());
		}
		// Negative values and unit names outside the allowed list are refused; zero passes.
		if (unit < 0 || base < 0 || value < 0)
		{
			throw new SDPAPIException(4001, field.getName());
		}
		// The factor is 1024 raised to the index difference: 1.5 given two positions above the
		// base unit gives round(1.5 × 1048576) = 1572864, and a unit below the base divides and
		// rounds to the nearest whole number.
		return Math.round(value * Math.pow(1024, unit - base));
	}

	/**
	 * A time as the user sees it: {value, display_value}.
	 */
	public static JSONObject getClientDateTimeObj(Object millis) throws Exception
	{
		// null stays null rather than becoming JSONObject.NULL.
		return millis == null ? null : getDateTimeObject(millis);
	}

	public static String getClientDate(Long millis)
	{
		// Formats in the JVM's default time zone and locale.
		return millis == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
	}

	public static String getClientTime(Long millis)
	{
		// 12-hour clock with an AM/PM marker.
		return millis == null ? null : new SimpleDateFormat("hh:mm a").format(new Date(millis));
	}

	// ------------------------------------------------------------------ messages and values

	public static String getI18NString(String key)
	{
		return getI18NString(key, (Object[]) null);
	}

	/**
	 * The text of a key in the product bundle in the user's locale (with its arguments), else in the
	 * API codes (apicodes.NNNN), else the key itself.
	 */
	public static String getI18NString(String key, Object[] args)
	{
		// A null key gives null before any bundle is touched.
		if (key == null)
		{
			return null;
		}
		// A bundle answer equal to the key is taken as missing, which sends the lookup on to the
		// API codes.
		String text = new SDResourceBundle(APIContext.getLoggedInUserId()).getString(key);
		if (key.equals(text))
		{
			String code = getAPICodes().getProperty(key);
			if (code != null)
			{
				text = code;
			}
		}
		// Single quotes are doubled first because MessageFormat reads a lone quote as the start of
		// quoted text, which would drop it and leave the arguments after it unfilled; "can't {0}"
		// keeps its apostrophe.
		return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
	}

	public static String getI18NString(String key, String[] args)
	{
		return getI18NString(key, (Object[]) args);
	}

	private static synchronized Properties getAPICodes()
	{
		// A failed load still leaves apiCodes non-null, so it is never retried and lookups fall
		// back to the key.
		if (apiCodes == null)
		{
			apiCodes = new Properties();
			// The resource is read from the class path with the class's own loader, and
			// try-with-resources closes the stream.
			try (InputStream in = SDPAPIUtil.class.getClassLoader().getResourceAsStream("conf/api/api-codes.properties"))
			{
				if (in != null)
				{
					apiCodes.load(in);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Cannot read the API codes", e);
			}
		}
		return apiCodes;
	}

	public static Long getLoggedInUser()
	{
		Long userId = APIContext.getLoggedInUserId();
		// Falls back to ServiceDeskUtil's user when no API request user is set.
		return userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
	}

	/**
	 * The client address: the first of X-Forwarded-For, else the remote address.
	 */
	public static String getClientIP(HttpServletRequest request)
	{
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty())
		{
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	public static String encrypt(String value)
	{
		return CryptoUtil.encrypt(value);
	}

	/**
	 * A value as text for history and messages: a reference's name, a date's display value.
	 */
	public static String getDisplayValue(Field field, Object value) throws Exception
	{
		// Both Java null and JSONObject.NULL count as no value.
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			// JSON values prefer display_value, then name, then value, and finally the object's
			// own JSON text.
			return obj.has("display_value") ? obj.optString("display_value") : obj.has("name") ? obj.optString("name") : obj.optString("value", obj.toString());
		}
		if (field != null && FieldType.isDate(field.getFieldType()))
		{
			// Dates go through the field type's display form, and the cast needs that form to be a
			// JSONObject holding display_value.
			return ((JSONObject) field.getFieldType().getValueToDisplay(value, field)).getString("display_value");
		}
		return value.toString();
	}

	public static JSONObject getDateTimeObject(Object value) throws Exception
	{
		Object v = FieldType.DATETIME.getValueToDisplay(value, null);
		// A display form that is not a JSONObject gives null.
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception
	{
		// Without a field the value is shown as a date-time.
		return (field != null ? field.getFieldType() : FieldType.DATETIME).getValueToDisplay(value, field);
	}

	public static Object getDoubleObject(Object value)
	{
		if (value == null)
		{
			// null becomes JSONObject.NULL, here and in getTimeDiffObject, so it can go straight
			// into a JSON response.
			return JSONObject.NULL;
		}
		// Text is parsed with Double.valueOf, so non-numeric text throws NumberFormatException.
		return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
	}

	/**
	 * A duration in milliseconds as {value, display_value} (hours and minutes).
	 */
	public static Object getTimeDiffObject(Object value)
	{
		if (value == null)
		{
			return JSONObject.NULL;
		}
		long ms = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		// Integer division drops the seconds: 5400000 ms is 90 minutes, shown as "01:30"; hours do
		// not wrap at 24, so 100 hours show as "100:00".
		long minutes = ms / 60000;
		return new JSONObject().put("value", String.valueOf(ms)).put("display_value", String.format("%02d:%02d", minutes / 60, minutes % 60));
	}

	/**
	 * Records a file read or written through the API in the log.
	 */
	public static void logFileIO(String requestPath, String fileName, Long size, String filePath, Long userId, String operation, String clientIP, boolean isUpload)
	{
		// The placeholder order differs from the parameter order: clientIP fills {5}, requestPath
		// {6} and operation {7}.
		LOGGER.log(Level.INFO, "File {0}: {1} ({2} bytes) at {3} by user {4} from {5} via {6} [{7}]", new Object[]{isUpload ? "upload" : "download", fileName, size, filePath, userId, clientIP, requestPath, operation});
	}

	public static void logFileDelete(String fileName, Long size, String filePath, String module, String deletedBy)
	{
		LOGGER.log(Level.INFO, "File deleted: {0} ({1} bytes) at {2} of {3} by {4}", new Object[]{fileName, size, filePath, module, deletedBy});
	}
}
