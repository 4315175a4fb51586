/*
 * Stand-in for the maker's multi-factor enrolment migration
 * (com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler), which moves a login's two-factor
 * enrolment into the multi-factor store before the multi-factor sign-in. The second-factor
 * providers are not rebuilt (see SDTFAUtil): a login has no enrolment, so the migration is refused.
 */
package com.calvodex.ads.fw.authentication.mfa;

public class MFAMigrationHandler
{
	public static void migrateTFAtoMFAEnrollment(String loginName, String domainName)
	{
		throw new UnsupportedOperationException("No two-factor enrolment of " + loginName + " to migrate");
	}
}
