/*
 * An unchecked exception for workflow steps. Whether the wrapped cause is to be passed on is
 * stored alongside it.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * A workflow step that cannot run as set up (an action or API call missing what it needs). It may
 * carry the exception that stopped the step, and whether that one is to reach the API caller.
 */
public class WorkFlowException extends RuntimeException
{
	private final Exception exception;
	private final boolean throwException;

	public WorkFlowException(String message)
	{
		this(message, null, false);
	}

	public WorkFlowException(String message, Exception exception, boolean throwException)
	{
		// The cause is also handed to RuntimeException, so it shows in stack traces even when it
		// is not to be passed on.
		super(message, exception);
		this.exception = exception;
		this.throwException = throwException;
	}

	public Optional<Exception> getException()
	{
		return Optional.ofNullable(exception);
	}

	public boolean hasExceptionToBeThrown()
	{
		// Both conditions are needed: a true flag with no wrapped exception still reports false,
		// since there is nothing to pass on.
		return throwException && exception != null;
	}
}
