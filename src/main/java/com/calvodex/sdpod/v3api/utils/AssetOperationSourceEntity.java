/*
 * Maps operation source names to ids and back; the stored implementation reads them from
 * OperationSource.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The sources of asset operations, by name ("SCAN", "INTEGRATION", "CSV", "CLIENT",
 * "MOBILE CLIENT", "API", "OTHERS") and id.
 */
public interface AssetOperationSourceEntity
{
	Long getID(String name);

	String getName(Long id);
}
