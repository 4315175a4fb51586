/*
 * Fixed name sets that the software handlers check with contains. Set.of makes them unchangeable,
 * and calling contains(null) on them throws NullPointerException.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Set;

/**
 * Field and entity sets of the software sub entities of assets.
 */
public final class SoftwareAPIConstants
{
	private SoftwareAPIConstants()
	{
	}

	/** Software sub entities of an asset whose changes go into the asset's history. */
	public static final Set<String> HISTORY_NEEDED_SUBENTITIES = Set.of("software_installation", "service_pack_installation", "mobile_application_installation");

	/** The installation fields a sync rule may keep in step. */
	public static final Set<String> SOFTWARE_INSTALLATION_SYNC_RULE_FIELDS = Set.of("software", "suite_installation");

	/** The software fields an installation offers to user-defined fields that refer to software. */
	public static final Set<String> SOFTWARE_INSTALLATION_UDF_REFER_FIELDS = Set.of("name", "product_version", "type", "category", "manufacturer");
}
