/*
 * Holds a file's name and path and reads its size from the file system on each call.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.File;

/**
 * A file that a field's value refers to: its name, path and size.
 */
public class FileObject
{
	private final String fileName;
	private final String filePath;

	public FileObject(String fileName, String filePath)
	{
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public long getSize()
	{
		// File.length gives 0 when no file is at the path.
		return new File(filePath).length();
	}
}
