/*
 * Stand-in for the maker's licence of the helpdesks (com.calvodex.mdh.MDHLicense). The licence
 * cannot be had and this stand-in holds none: no technician is licensed in any helpdesk, no module
 * is licensed, and the edition is the plain single-site one (not MSP, not SCP, not multi-helpdesk).
 */
package com.calvodex.mdh;

public class MDHLicense
{
	private static final MDHLicense INSTANCE = new MDHLicense();

	public static MDHLicense getInstance()
	{
		return INSTANCE;
	}

	public static boolean isMSPLicense()
	{
		return false;
	}

	public static boolean isSCPLicense()
	{
		return false;
	}

	public boolean isMDHLicense()
	{
		return false;
	}

	/** Whether the licence grants the module: no licence is held, so no module is granted. */
	public boolean isModuleLicensed(String module)
	{
		return false;
	}

	/** Licensed technicians of the helpdesk: none. */
	public int getTechnicianCount(Long helpdeskId)
	{
		return 0;
	}
}
