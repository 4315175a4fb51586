/*
 * Holds the per-request switches that the rest of the request pipeline reads. They are plain
 * public flags set by whoever builds the request, plus a source that starts as INTERNAL and a set
 * of validation types kept apart from the skip flags.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;

import java.util.EnumSet;
import java.util.Set;

/**
 * How a request is to be served: from a client over HTTP or internal, which checks it skips, whether
 * it is an import and whether a delete cascades.
 */
public class APIRequestPolicy
{
	/**
	 * Where a request comes from.
	 */
	public enum RequestSourceEnum
	{
		WEB_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT, INTERNAL
	}

	public boolean fromClient;
	public boolean skipAuthorization;
	public boolean skipBasicValidation;
	public boolean isImport;
	public boolean isRetrospectiveImport;
	public boolean isCascadeDelete;
	public boolean trackInputKeys;
	public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL;
	/**
	 * Starts empty, and getValidations hands out this same set, so callers add validation types to
	 * it in place.
	 */
	private final Set<APIRequestValidator.ValidationType> validations = EnumSet.noneOf(APIRequestValidator.ValidationType.class);

	/**
	 * The checks that run even when authorisation or validation is skipped.
	 */
	public Set<APIRequestValidator.ValidationType> getValidations()
	{
		return validations;
	}
}
