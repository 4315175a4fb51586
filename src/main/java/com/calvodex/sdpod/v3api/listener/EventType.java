/*
 * The kinds of record change that a listener reads from an event's type.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to a record: added, updated, deleted, or marked as deleted (moved to trash).
 */
public enum EventType
{
	ADD, UPDATE, DELETE, MARKED_AS_DELETED
}
