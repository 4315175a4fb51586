/*
 * Stand-in for the maker's helpdesk factory (com.calvodex.mdh.MDHFactory): deletes a helpdesk and
 * its rows, and applies owner changes. Licence allocation is refused: no licence is held.
 */
package com.calvodex.mdh;

import com.calvodex.common.dto.DTObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHFactory
{
	private static final Logger LOGGER = Logger.getLogger(MDHFactory.class.getName());

	/** Removes the helpdesk, its owners and its users; the default helpdesk stays. */
	public DTObject deleteHelpdesk(Long helpdeskId)
	{
		MDHSettings settings = MDHSettings.getInstance();
		if (settings.getHelpdeskName(helpdeskId) == null)
		{
			return new DTObject(404, "No helpdesk with id " + helpdeskId, null);
		}
		if (settings.isDefaultHelpdesk(helpdeskId))
		{
			return new DTObject(400, "The default helpdesk cannot be deleted", null);
		}
		MDHThreadLocal.setAdditionalInfo(MDHSettings.DELETION_IN_PROCESS, Boolean.TRUE);
		try
		{
			MDHDB.update("DELETE FROM PortalTechnicians WHERE ID IN (SELECT ID FROM PortalUsers WHERE HELPDESKID = ?)", helpdeskId);
			MDHDB.update("DELETE FROM PortalUsers WHERE HELPDESKID = ?", helpdeskId);
			MDHDB.update("DELETE FROM SDAuthorizedRole WHERE HELPDESKID = ?", helpdeskId);
			MDHDB.update("DELETE FROM HelpDeskOwners WHERE HELPDESKID = ?", helpdeskId);
			MDHDB.update("DELETE FROM HelpDeskDetails WHERE ID = ?", helpdeskId);
			settings.removeAllOwnersRoleCache(helpdeskId);
			return new DTObject(200, null, null);
		}
		finally
		{
			MDHThreadLocal.removeAdditionalInfo(MDHSettings.DELETION_IN_PROCESS);
		}
	}

	/**
	 * For the helpdesk "id": a licence allocation ("isLicenseAllocated") is refused; new owners
	 * ("isOwnersAssigned", the ids in "owners") replace the old ones.
	 */
	public Object updateHelpDesk(JSONObject helpdesk)
	{
		Long helpdeskId = helpdesk.getLong("id");
		if (helpdesk.optBoolean("isLicenseAllocated"))
		{
			LOGGER.log(Level.INFO, "Licence allocation for helpdesk {0} refused: no licence is available", helpdeskId);
			return new DTObject(403, "No licence is available for this helpdesk", null);
		}
		if (helpdesk.optBoolean("isOwnersAssigned"))
		{
			JSONArray owners = helpdesk.optJSONArray("owners");
			if (owners == null || owners.isEmpty())
			{
				return new DTObject(400, "A helpdesk needs at least one owner", null);
			}
			MDHThreadLocal.setAdditionalInfo(MDHSettings.UPDATE_IN_PROCESS, Boolean.TRUE);
			try
			{
				MDHDB.update("DELETE FROM HelpDeskOwners WHERE HELPDESKID = ?", helpdeskId);
				for (int i = 0; i < owners.length(); i++)
				{
					MDHDB.update("INSERT INTO HelpDeskOwners (HELPDESKID, USERID) VALUES (?, ?) ON CONFLICT DO NOTHING", helpdeskId, owners.getJSONObject(i).getLong("id"));
				}
				MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskId);
			}
			finally
			{
				MDHThreadLocal.removeAdditionalInfo(MDHSettings.UPDATE_IN_PROCESS);
			}
		}
		return new DTObject(200, null, null);
	}
}
