/*
 * Gives the framework only the signed-in user's id.
 */
package com.calvodex.sdpod.v3api.interfaces;

/**
 * The signed-in user as the host gives it to the framework.
 */
public interface ApiCredential
{
	Long getUserId();
}
