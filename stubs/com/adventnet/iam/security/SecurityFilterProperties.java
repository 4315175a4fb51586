/*
 * Stand-in for the maker's security-filter settings (com.adventnet.iam.security.SecurityFilterProperties):
 * the settings of the SecurityFilter serving the request's web application, from its init parameters.
 */
package com.adventnet.iam.security;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties
{
	static final String CONTEXT_ATTRIBUTE = SecurityFilterProperties.class.getName();
	private static final SecurityFilterProperties DEFAULTS = new SecurityFilterProperties(null);

	private final boolean nameBasedDetection;
	final long maxUploadSize;

	SecurityFilterProperties(FilterConfig config)
	{
		String byName = config == null ? null : config.getInitParameter("tika-name-based-detection");
		String maxSize = config == null ? null : config.getInitParameter("max-upload-size");
		this.nameBasedDetection = byName == null || Boolean.parseBoolean(byName);
		this.maxUploadSize = maxSize == null ? 50L * 1024 * 1024 : Long.parseLong(maxSize.trim());
	}

	public static SecurityFilterProperties getInstance(HttpServletRequest request)
	{
		Object props = request == null ? null : request.getServletContext().getAttribute(CONTEXT_ATTRIBUTE);
		return props instanceof SecurityFilterProperties ? (SecurityFilterProperties) props : DEFAULTS;
	}

	/** Whether content-type detection also looks at the file name, not just the bytes. */
	public boolean isTikaFileContentAndNameBasedDetectionEnabled()
	{
		return nameBasedDetection;
	}
}
