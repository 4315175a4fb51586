/*
 * A single check that returns true when the value passes and false to refuse it.
 */
package com.calvodex.sdpod.v3api.interfaces;

/**
 * A named check of a field's value beyond its type.
 */
public interface APIFieldCustomValidator
{
	boolean isValid(Object value);
}
