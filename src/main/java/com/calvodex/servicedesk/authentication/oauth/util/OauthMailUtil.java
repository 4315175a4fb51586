/*
 * Reads one OauthCredential row by id and returns it as the JSON that the OAuth flow code reads
 * clientid, clientsecret, scope, authurl and tokenurl from. The stored secret is decoded on the
 * way out, so callers get it ready to send.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.List;

import org.json.JSONObject;

/**
 * The OAuth client credentials kept for mail and app sign-in (OauthCredential): client id, the
 * client secret (stored encoded), scope and the provider's authorisation and token URLs.
 */
public class OauthMailUtil
{
	private static final OauthMailUtil INSTANCE = new OauthMailUtil();

	public static OauthMailUtil getInstance()
	{
		return INSTANCE;
	}

	/** The credential as clientid, clientsecret, scope, authurl and tokenurl; an unknown id is refused. */
	public JSONObject getOauthClientJson(Object credId) throws Exception
	{
		// The id may come as any object whose text is a number; for example, "12" or 12L both
		// select credential 12, and "abc" throws NumberFormatException.
		List<Object[]> rows = CoreDB.rows("SELECT CLIENT_ID, CLIENT_SECRET, SCOPE, AUTH_URL, TOKEN_URL FROM OauthCredential WHERE CREDENTIAL_ID = ?", Long.valueOf(credId.toString()));
		if (rows.isEmpty())
		{
			throw new IllegalArgumentException("No OAuth credential " + credId);
		}
		Object[] row = rows.get(0);
		JSONObject json = new JSONObject();
		json.put("clientid", row[0]);
		// The secret column holds an encoded value; decoding it here is what lets OauthUtil pass
		// it straight to the token endpoint.
		json.put("clientsecret", Encoder.convertFromBase((String) row[1]));
		// A null scope becomes "", which keeps the key present in the JSON.
		json.put("scope", row[2] == null ? "" : row[2]);
		json.put("authurl", row[3]);
		json.put("tokenurl", row[4]);
		return json;
	}
}
