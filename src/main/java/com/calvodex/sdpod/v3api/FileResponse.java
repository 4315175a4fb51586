/*
 * Extends the common response with the file's location, name, content type, cache control and an
 * authentication id. These values are only stored here and read back by whoever writes the file
 * out.
 */
package com.calvodex.sdpod.v3api;

/**
 * A response that is a file: the dispatcher streams the file at filePath with its name, content
 * type and cache control instead of writing JSON.
 */
public class FileResponse extends EntityOrRelationshipResponse
{
	private String filePath;
	private String fileName;
	private String contentType;
	private String cacheControl;
	/**
	 * A boxed Long, so null means none was set.
	 */
	private Long authenticationID;

	public FileResponse(String name)
	{
		// Never bulk, so any response_status it renders is a single object.
		super(name, false);
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getCachecontrol()
	{
		return cacheControl;
	}

	public void setCachecontrol(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public Long getAuthenticationID()
	{
		return authenticationID;
	}

	public void setAuthenticationID(Long authenticationID)
	{
		this.authenticationID = authenticationID;
	}
}
