/*
 * Stand-in for the maker's security-alert client (com.zoho.me.security.alert.common.AlertImpl): it
 * passed the product's contact-collection details to the maker's alert service. That service is
 * not here; the stand-in gathers the details it would send (GlobalConfig, category
 * ContactCollection) and answers them as the response.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertImpl
{
	private static final Logger LOGGER = Logger.getLogger(AlertImpl.class.getName());

	public String populateContactDetails()
	{
		JSONObject details = new JSONObject();
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ?"))
		{
			ps.setString(1, "ContactCollection");
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					details.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Cannot read the contact details", ex);
			return "failed";
		}
		return details.toString();
	}
}
