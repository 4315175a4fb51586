package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 REST API on /api/v3/*: signs the caller in (the session's credential, or an authtoken
 * header or parameter) in the portal of the portalid header (else the default one), parses the path into entity, id, parent and convenience operation, maps the
 * HTTP method to the operation, reads input_data (its list_info, the ids of a bulk request, the
 * parameters and uploaded files), serves the request through the same pipeline as the in-process
 * calls (pre-checks, then the entity's handler) and writes the result with its status code, or
 * streams the file of a file response.
 */
public class APIDispatcherServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(APIDispatcherServlet.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		EntityOperation op = EntityOperation.getOperationForMethod(req.getMethod());
		if (op == null)
		{
			writeError(resp, EntityOperation.GET, 405, new SDPAPIException(4007), null);
			return;
		}
		Credential credential = getCredential(req);
		if (credential == null)
		{
			writeError(resp, op, 401, new SDPAPIException(4002), null);
			return;
		}
		AuthUtil.setUserCredential(credential);
		MDHThreadLocal.setUserId(credential.getUserId());
		try
		{
			String portal = req.getHeader("portalid");
			MDHThreadLocal.setHelpdeskId(portal != null ? MDHSettings.getInstance().getHelpdeskId(portal) : MDHSettings.getInstance().getDefaultHelpdeskId());
			APIRequest request = buildRequest(req, op, credential.getUserId());
			com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.execute(request);
			if (request.result != null && request.result.er != null && op != EntityOperation.GET && op != EntityOperation.DELETE
				&& request.inputData.getInputJSON().opt(request.entity.getPluralName()) instanceof JSONArray)
			{
				// The records were given as an array (the bulk path), even one: a status per record.
				request.result.er.setBulk(true);
			}
			writeResult(resp, request);
		}
		catch (SDPAPIException e)
		{
			writeError(resp, op, e.getErrorCode() == 4007 ? 404 : 400, e, null);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "API request failed: " + req.getRequestURI(), e);
			writeError(resp, op, 500, e, null);
		}
		finally
		{
			AuthUtil.flushCredentials();
			MDHThreadLocal.removeUser();
			MDHThreadLocal.removeHelpdesk();
		}
	}

	/**
	 * The session's credential, else the credential of a valid authtoken (header or parameter).
	 */
	private Credential getCredential(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session != null && session.getAttribute(AuthUtil.SESSION_CREDENTIAL) instanceof Credential)
		{
			return (Credential) session.getAttribute(AuthUtil.SESSION_CREDENTIAL);
		}
		String token = req.getHeader("authtoken");
		if (token == null)
		{
			token = req.getParameter("authtoken");
		}
		if (token == null || token.trim().isEmpty())
		{
			return null;
		}
		try
		{
			DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(token.trim(), req.getHeader("apiclient"), "v3");
			return keyDO == null || keyDO.isEmpty() ? null : SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Authtoken check failed", e);
			return null;
		}
	}

	private APIRequest buildRequest(HttpServletRequest req, EntityOperation op, Long userId) throws Exception
	{
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		URIParseResult parsed = EntityLocator.getURIParseResult(path);
		JSONObject input = readInputData(req);
		Long[] ids = parseIds(req.getParameter("ids"));
		InputData data;
		Object records = input.opt(parsed.entity.getPluralName());
		if (op != EntityOperation.GET && op != EntityOperation.DELETE && records instanceof JSONArray)
		{
			data = new InputData((JSONArray) records, parsed.entity, ids, false);
		}
		else if (op == EntityOperation.ADD || op == EntityOperation.UPDATE || (op == EntityOperation.GET && (input.optJSONObject(parsed.entity.getName()) != null || input.has("for"))))
		{
			// a get by the record's own values (e.g. a personalization's key) carries the record, and
			// a get for a purpose (e.g. the variables list "for" webhooks) carries it on
			data = new InputData(input, parsed.entity, parsed.entityId);
			if (ids != null)
			{
				data.setEntityIDs(ids);
			}
		}
		else
		{
			data = new InputData(parsed.entity, input);
			data.setEntityId(parsed.entityId);
			if (ids != null)
			{
				data.setEntityIDs(ids);
			}
		}
		data.setParams(req.getParameterMap());
		data.setContextParam(req.getParameter("context"));
		Object files = req.getAttribute("MULTIPART_FORM_REQUEST");
		if (files instanceof List)
		{
			data.setFileList((List) files);
		}
		APIRequest request = APIRequest.getInstance(data, parsed.navigationInfo, false, op, false, userId);
		request.entityId = parsed.entityId;
		request.convenienceOperationName = parsed.convenienceOperationName;
		request.convenienceOperationParam = parsed.convenienceOperationParam;
		request.reqPath = parsed.reqPath;
		request.firstTokenInPath = parsed.firstTokenInPath;
		request.requestPolicy.fromClient = true;
		String client = req.getHeader("apiclient");
		request.requestPolicy.requestSource = client != null && client.startsWith("sdp_mobile") ? APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT
			: req.getSession(false) != null ? APIRequestPolicy.RequestSourceEnum.WEB_CLIENT : APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
		if (req.getHeader("If-Modified-Since") != null)
		{
			request.setTransientValue("If-Modified-Since", req.getHeader("If-Modified-Since"));
		}
		if (request.requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT)
		{
			request.setTransientValue("fromMobileClient", true);
		}
		if (req.getHeader("If-None-Match") != null)
		{
			request.setTransientValue("If-None-Match", req.getHeader("If-None-Match"));
		}
		return request;
	}

	/**
	 * input_data from the parameter, else from a JSON body; a malformed one is refused with 4001.
	 */
	private JSONObject readInputData(HttpServletRequest req) throws IOException, SDPAPIException
	{
		String text = req.getParameter("input_data");
		if (text == null && req.getContentType() != null && req.getContentType().toLowerCase().startsWith("application/json"))
		{
			text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!text.trim().isEmpty())
			{
				try
				{
					JSONObject body = new JSONObject(text);
					return body.optJSONObject("input_data") != null ? body.getJSONObject("input_data") : body;
				}
				catch (JSONException e)
				{
					throw new SDPAPIException(4001, "input_data");
				}
			}
		}
		if (text == null || text.trim().isEmpty())
		{
			return new JSONObject();
		}
		try
		{
			return new JSONObject(text);
		}
		catch (JSONException e)
		{
			throw new SDPAPIException(4001, "input_data");
		}
	}

	private Long[] parseIds(String ids) throws SDPAPIException
	{
		if (ids == null || ids.trim().isEmpty())
		{
			return null;
		}
		List<Long> list = new ArrayList<>();
		for (String id : ids.split(","))
		{
			try
			{
				list.add(Long.valueOf(id.trim()));
			}
			catch (NumberFormatException e)
			{
				throw new SDPAPIException(4001, "ids");
			}
		}
		return list.toArray(new Long[0]);
	}

	private void writeResult(HttpServletResponse resp, APIRequest request) throws IOException
	{
		APIResult result = request.result;
		if (result == null)
		{
			writeError(resp, request.operation, 500, new SDPAPIException(4004), request.getEntityOrRelationshipName());
			return;
		}
		int status = result.getFinalHttpStatusCode(request.operation);
		if (result.er instanceof FileResponse && status < 300)
		{
			FileResponse file = (FileResponse) result.er;
			File f = new File(file.getFilePath());
			if (!f.isFile())
			{
				writeError(resp, request.operation, 404, new SDPAPIException(4007), null);
				return;
			}
			resp.setStatus(status);
			resp.setContentType(file.getContentType() != null ? file.getContentType() : "application/octet-stream");
			if (file.getFileName() != null)
			{
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName().replace("\"", "") + "\"");
			}
			if (file.getCachecontrol() != null)
			{
				resp.setHeader("Cache-Control", file.getCachecontrol());
			}
			try (OutputStream out = resp.getOutputStream())
			{
				Files.copy(f.toPath(), out);
			}
			return;
		}
		resp.setStatus(status);
		if (status == 304)
		{
			return;
		}
		if (result.er.getETag() != null)
		{
			resp.setHeader("ETag", result.er.getETag());
		}
		writeJSON(resp, result.getResultJSON(request.operation));
	}

	private void writeError(HttpServletResponse resp, EntityOperation op, int status, Exception e, String name) throws IOException
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		EntityMessages em = new EntityMessages();
		em.addFailure(e);
		er.addMessages(em);
		resp.setStatus(status);
		writeJSON(resp, er.getResultJSON(op));
	}

	private void writeJSON(HttpServletResponse resp, JSONObject body) throws IOException
	{
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(body.toString());
	}
}
