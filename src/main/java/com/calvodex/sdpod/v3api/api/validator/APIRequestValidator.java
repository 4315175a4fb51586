/*
 * Serves only as a namespace for ValidationType; the private constructor keeps it from being
 * instantiated.
 */
package com.calvodex.sdpod.v3api.api.validator;

/**
 * The checks a request can be asked to run even when its policy skips authorisation or basic
 * validation (APIRequestPolicy.getValidations).
 */
public class APIRequestValidator
{
	private APIRequestValidator()
	{
	}

	public enum ValidationType
	{
		/**
		 * The user's roles are checked against the roles the entity defines for the operation.
		 */
		ROLE_CHECK
	}
}
