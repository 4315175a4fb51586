/*
 * Stand-in for the maker's request security filter (com.adventnet.iam.security.SecurityFilter),
 * mapped on every URL in web.xml. For each request it: wraps the request in a
 * SecurityRequestWrapper and makes it the thread's current request; signs a user in on a POST to
 * /j_security_check (j_username, j_password, optional domain) with the login's stored password
 * (a locked account is refused with "Account locked");
 * puts the signed-in user's Credential (from the HTTP session) and the helpdesk (parameter
 * PORTALID, else the default helpdesk) on the thread; and, for a multipart request, stores each
 * uploaded file in a temporary file and puts the list of UploadedFileItem in the request
 * attribute MULTIPART_FORM_REQUEST. A file larger than the limit (init parameter
 * max-upload-size, bytes) or with an extension that the attachment settings (AttachmentConfig
 * BlackList_Or_WhiteList, FileExtensions) refuse is listed with its exception and no file. When
 * the request ends, a transaction that it left open on the thread is rolled back and released.
 */
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.internal.TransactionManagerImpl;
import com.calvodex.mdh.MDHDB;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

public class SecurityFilter implements Filter
{
	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
	public static final String MULTIPART_ATTRIBUTE = "MULTIPART_FORM_REQUEST";
	/** The request attribute through which Jetty takes a multipart configuration for requests that no servlet configured. */
	private static final String CONTAINER_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";
	private static final String SIGN_IN_PATH = "/j_security_check";
	private static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));

	private SecurityFilterProperties properties;

	@Override
	public void init(FilterConfig config)
	{
		properties = new SecurityFilterProperties(config);
		config.getServletContext().setAttribute(SecurityFilterProperties.CONTEXT_ATTRIBUTE, properties);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req);
		HttpServletResponse response = (HttpServletResponse) res;
		List<UploadedFileItem> uploads = new ArrayList<>();
		try
		{
			SecurityUtil.setCurrentRequest(request);
			if (SIGN_IN_PATH.equals(SecurityUtil.getRequestPath(request)))
			{
				signIn(request, response);
				return;
			}
			String contentType = request.getContentType();
			boolean multipart = contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
			if (multipart)
			{
				// before any parameter is read, so that the container parses the parts
				request.setAttribute(CONTAINER_MULTIPART_CONFIG, new MultipartConfigElement(TMP_DIR.getPath(), -1L, -1L, 1024 * 1024));
			}
			bindContext(request);
			if (multipart)
			{
				readUploads(request, uploads);
				if (!uploads.isEmpty())
				{
					request.setAttribute(MULTIPART_ATTRIBUTE, uploads);
				}
			}
			chain.doFilter(request, response);
		}
		finally
		{
			for (UploadedFileItem item : uploads)
			{
				if (item.getUploadedFile() != null)
				{
					Files.deleteIfExists(item.getUploadedFile().toPath());
				}
			}
			TransactionManagerImpl.getInstance().rollbackLeftOver();
			MDHThreadLocal.remove();
			AuthUtil.flushCredentials();
			SecurityUtil.setCurrentRequest(null);
		}
	}

	private void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		if (!"POST".equalsIgnoreCase(request.getMethod()))
		{
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		Credential credential;
		try
		{
			HttpSession old = request.getSession(false);
			if (old != null)
			{
				old.invalidate();
			}
			credential = AuthUtil.signIn(request.getSession(true), request.getParameter("j_username"), request.getParameter("j_password"), request.getParameter("domain"), request.getRemoteAddr());
		}
		catch (AuthUtil.AccountLockedException locked)
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Account locked");
			return;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Sign-in failed", e);
			credential = null;
		}
		if (credential == null)
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong login name or password");
			return;
		}
		response.sendRedirect(request.getContextPath() + "/");
	}

	/** The signed-in user and the helpdesk of the request onto the thread. */
	private void bindContext(HttpServletRequest request)
	{
		MDHThreadLocal.remove();
		MDHThreadLocal.setRequestFromWeb(true);
		HttpSession session = request.getSession(false);
		Object credential = session == null ? null : session.getAttribute(AuthUtil.SESSION_CREDENTIAL);
		if (credential instanceof Credential)
		{
			AuthUtil.setUserCredential((Credential) credential);
			MDHThreadLocal.setUserId(((Credential) credential).getUserId());
		}
		try
		{
			Long helpdesk = null;
			String portal = request.getParameter("PORTALID");
			if (portal != null && portal.trim().matches("\\d{1,18}"))
			{
				Long asked = Long.valueOf(portal.trim());
				helpdesk = MDHSettings.getInstance().getHelpdeskName(asked) != null ? asked : null;
			}
			MDHThreadLocal.setHelpdeskId(helpdesk != null ? helpdesk : MDHSettings.getInstance().getDefaultHelpdeskId());
		}
		catch (IllegalStateException databaseNotReady)
		{
			LOGGER.log(Level.FINE, "No helpdesk for the request: {0}", databaseNotReady.getMessage());
		}
	}

	private void readUploads(HttpServletRequest request, List<UploadedFileItem> uploads) throws IOException, ServletException
	{
		String[] extensionRule = extensionRule();
		for (Part part : request.getParts())
		{
			String fileName = part.getSubmittedFileName();
			if (fileName == null)
			{
				continue;
			}
			fileName = new File(fileName.replace('\\', '/')).getName();
			IAMSecurityException refused = null;
			String ext = SecurityUtil.extensionOf(fileName);
			if (part.getSize() > properties.maxUploadSize)
			{
				refused = new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
			}
			else if (extensionRule != null && ("WHITELIST".equalsIgnoreCase(extensionRule[0]) != (ext != null && Arrays.asList(extensionRule).subList(1, extensionRule.length).contains(ext))))
			{
				refused = new IAMSecurityException("INVALID_FILE_EXTENSION");
			}
			if (refused != null)
			{
				uploads.add(new UploadedFileItem(fileName, null, part.getSize(), null, refused));
				part.delete();
				continue;
			}
			File file = File.createTempFile("upload", ext == null ? ".tmp" : "." + ext, TMP_DIR);
			try (InputStream in = part.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			part.delete();
			uploads.add(new UploadedFileItem(fileName, file, file.length(), SecurityUtil.getMimeTypeUsingTika(file, properties.isTikaFileContentAndNameBasedDetectionEnabled() ? fileName : null), null));
		}
	}

	/** {BLACKLIST|WHITELIST, extension...} from the attachment settings, or null when every file is allowed. */
	private static String[] extensionRule()
	{
		List<Map<String, Object>> rows;
		try
		{
			rows = MDHDB.query("SELECT PARAMETER, PARAMVALUE FROM AttachmentConfig WHERE PARAMETER IN ('BlackList_Or_WhiteList', 'FileExtensions')");
		}
		catch (IllegalStateException noSettings)
		{
			return null;
		}
		String type = null;
		String extensions = "";
		for (Map<String, Object> row : rows)
		{
			if ("BlackList_Or_WhiteList".equals(row.get("PARAMETER")))
			{
				type = (String) row.get("PARAMVALUE");
			}
			else if (row.get("PARAMVALUE") != null)
			{
				extensions = ((String) row.get("PARAMVALUE")).toLowerCase(Locale.ROOT);
			}
		}
		if (type == null || type.trim().isEmpty())
		{
			return null;
		}
		List<String> rule = new ArrayList<>();
		rule.add(type.trim());
		for (String e : extensions.split(","))
		{
			if (!e.trim().isEmpty())
			{
				rule.add(e.trim().replaceFirst("^\\.", ""));
			}
		}
		return rule.toArray(new String[0]);
	}

	@Override
	public void destroy()
	{
	}
}
