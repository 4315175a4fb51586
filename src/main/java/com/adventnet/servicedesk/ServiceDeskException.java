/*
 * Checked exception of the service desk that can carry an integer error code beside the usual
 * message and cause, with the code set separately from construction.
 */
package com.adventnet.servicedesk;

/**
 * A failure of the service desk with an optional numeric error code (see
 * ServiceDeskUtil.getAdventNetErrorCode).
 */
public class ServiceDeskException extends Exception
{
	/**
	 * Stays -1 until setErrorCode is called, since none of the constructors sets it.
	 */
	private int errorCode = -1;

	public ServiceDeskException()
	{
		super();
	}

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ServiceDeskException(Throwable cause)
	{
		super(cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
