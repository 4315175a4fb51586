/*
 * Defines the contract for a module's version 2 API handler: a subclass is built around one
 * SDPAPIForm, reads the call from it in performOperation and writes results back onto the same
 * form, which the caller then reads.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * The executor of a module's API (v2) calls: it performs the call described by the form and
 * leaves its outputs and operation statuses on the form.
 */
public abstract class SDPAPIV2ModuleExecutor
{
	protected SDPAPIForm apiForm;

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		this.apiForm = apiForm;
	}

	public abstract Object performOperation() throws Exception;

	/** Whether the fields of the answer are checked against the module's. */
	public abstract Boolean isValidationNeeded() throws Exception;

	/** The fields answered when the call names none. */
	public abstract String[] getDefaultFields();

	/** The module's name in the answers. */
	public abstract String getSingularModuleName() throws Exception;
}
