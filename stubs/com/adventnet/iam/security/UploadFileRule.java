/*
 * Stand-in for the maker's upload rule (com.adventnet.iam.security.UploadFileRule): field name,
 * allowed content-type family (e.g. "image_inline") or explicit content types, maximum size in KB
 * (-1 for none), allowed extensions, a file-name rule and whether EXIF data is stripped from images.
 */
package com.adventnet.iam.security;

public class UploadFileRule
{
	final String fieldName;
	final String allowedContentTypeName;
	final Long maxSizeInKB;
	final String[] allowedExtensions;
	final String[] allowedContentTypes;
	ParameterRule fileNameRule;
	boolean removeExif;

	public UploadFileRule(String fieldName, String allowedContentTypeName, Long maxSizeInKB, String[] allowedExtensions, String[] allowedContentTypes, String fileNameRegex)
	{
		this.fieldName = fieldName;
		this.allowedContentTypeName = allowedContentTypeName;
		this.maxSizeInKB = maxSizeInKB;
		this.allowedExtensions = allowedExtensions;
		this.allowedContentTypes = allowedContentTypes;
		if (fileNameRegex != null)
		{
			this.fileNameRule = new ParameterRule(fieldName, "String");
			this.fileNameRule.setAllowedValueRegex(fileNameRegex);
		}
	}

	public void setFileNameRule(ParameterRule fileNameRule)
	{
		this.fileNameRule = fileNameRule;
	}

	public void setRemoveExif(boolean removeExif)
	{
		this.removeExif = removeExif;
	}
}
