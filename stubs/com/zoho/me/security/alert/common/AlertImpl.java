/*
 * Stand-in for the maker's security-alert client (com.zoho.me.security.alert.common.AlertImpl): it
 * passed the product's contact-collection details to the maker's alert service. That service is
 * not here; the stand-in gathers the details it would send (the ContactCollection record) and
 * answers them as the response.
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
			PreparedStatement ps = con.prepareStatement("SELECT NAME, EMAIL, PHONE, COUNTRY_ID, STATE_ID FROM ContactCollection");
			ResultSet rs = ps.executeQuery())
		{
			if (rs.next())
			{
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					details.put(rs.getMetaData().getColumnName(i).toUpperCase(), rs.getObject(i));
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
