/*
 * Stand-in for the maker's uploaded file of a multipart request (com.adventnet.iam.security.UploadedFileItem):
 * the temporary file the security filter wrote, its client-side name, size, extension, the content
 * type detected from its bytes and, when the upload broke a rule, the exception saying which.
 */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
	private final String fileName;
	private final File uploadedFile;
	private final long fileSize;
	private final String detectedContentType;
	private final IAMSecurityException exception;

	UploadedFileItem(String fileName, File uploadedFile, long fileSize, String detectedContentType, IAMSecurityException exception)
	{
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.fileSize = fileSize;
		this.detectedContentType = detectedContentType;
		this.exception = exception;
	}

	public String getFileName()
	{
		return fileName;
	}

	/** Null when the upload was refused (see getException). */
	public File getUploadedFile()
	{
		return uploadedFile;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public String getDetectedContentType()
	{
		return detectedContentType;
	}

	/** The part of the name after the last dot, or null when there is none. */
	public String getExtension()
	{
		return SecurityUtil.extensionOf(fileName);
	}

	public IAMSecurityException getException()
	{
		return exception;
	}
}
