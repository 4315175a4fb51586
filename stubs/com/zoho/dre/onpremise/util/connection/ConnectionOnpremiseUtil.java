/*
 * Stand-in for the maker's connections of custom scripts and widgets
 * (com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil): the connections to outside
 * services, each under a link name with the headers that authorise its calls, kept in the table
 * DRE_Connection.
 */
package com.zoho.dre.onpremise.util.connection;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

public final class ConnectionOnpremiseUtil
{
	private ConnectionOnpremiseUtil()
	{
	}

	/** {connection: {id, link_name, headers}} of the connection with that link name; an unknown name is refused. */
	public static JSONObject getConnectionInfo(String linkName) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT CONNECTION_ID, AUTH_HEADERS FROM DRE_Connection WHERE LINK_NAME = ?"))
		{
			ps.setString(1, linkName);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					throw new IllegalArgumentException("No connection named " + linkName);
				}
				JSONObject headers = rs.getString(2) == null ? new JSONObject() : new JSONObject(rs.getString(2));
				return new JSONObject().put("connection", new JSONObject().put("id", rs.getLong(1)).put("link_name", linkName).put("headers", headers));
			}
		}
	}
}
