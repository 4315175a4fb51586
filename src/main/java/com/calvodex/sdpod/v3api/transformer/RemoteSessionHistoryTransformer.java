/*
 * Reshapes a remote session history record into a history entry with display markup. The user
 * becomes "by", the start time becomes "time" with separate date and time strings, and "diff"
 * collects three HTML fragments for the tool, the status and the user comment. Values taken from
 * the record are passed through escapeHtml before they go into markup. The raw session fields are
 * removed at the end.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSessionHistoryTransformer extends EntityTransformer {

	public RemoteSessionHistoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		SDResourceBundle resources = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(entityJSON != null) {					
			
			entityJSON.put("display_operation_name", "Remote Session Taken");
			entityJSON.put("className", "sdp-glyph sdp-glyph-edit2");
			JSONArray details = new JSONArray();
			
			// JSONObject.get throws on a missing key, so the record must carry user, start_time,
			// rds_methods, is_success, comments, file_name, rds_audit_id and user_comment.
			entityJSON.put("by", entityJSON.get("user"));
			
			// "time" and "start_time" hold the same object, so the date and time added through
			// "time" remain after "start_time" is removed.
			entityJSON.put("time", entityJSON.get("start_time"));
			String dateTimeString = (String) ((JSONObject)entityJSON.get("start_time")).get("display_value");			
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
			// The display value must match the "MMM d, yyyy hh:mm a" pattern in US English, or
			// parse throws ParseException. It is then split into a date-only string and a 12-hour
			// time string.
			Date datetimeObject = dateFormat.parse(dateTimeString);
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
			String dateFormatted = dateFormatter.format(datetimeObject);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
			String timeFormatted = timeFormatter.format(datetimeObject);			
			((JSONObject)entityJSON.get("time")).put("date", dateFormatted);
			((JSONObject)entityJSON.get("time")).put("time", timeFormatted);	
		
			// Tool names other than the two listed leave the tool fragment empty.
			String type = "";
			if (((JSONObject)entityJSON.get("rds_methods")).get("name").equals("UEM Product")) {
				type = "<span class='update'>Remote Control Tool : </span>";
				type += "<span style='font-weight:bold;'> UEM Product </span>";
				
			} else if (((JSONObject)entityJSON.get("rds_methods")).get("name").equals("Web Remote")) {
				type = "<span class='update'>Remote Control Tool : </span>";
				type += "<span style='font-weight:bold;'> Web Remote </span>";
			} 
			JSONObject currentValueObject1 = new JSONObject();
			currentValueObject1.put("current_value", type);
			// put stores a single object. Each later accumulate turns "diff" into an array, so it
			// ends with three entries in the order tool, status, comment.
			entityJSON.put("diff", currentValueObject1);
			
			String sts = "";
			if ((boolean)entityJSON.get("is_success")) {			
				sts = "<span class='update'>Status : </span>";
				sts += "<span aria-hidden='true' class='sdp-glyph sdp-glyph-success-green'></span><span style='font-weight:bold;'> Success</span>";
				// The play link appears only for successful sessions that have both a file name
				// and an audit id. The id is escaped before it goes into the href.
				if(entityJSON.get("file_name") != JSONObject.NULL && entityJSON.get("rds_audit_id") != JSONObject.NULL) {
					sts += " - <a href='/WebRemote.do?action=player&amp;protocol=rdp&amp;auditId="+escapeHtml(entityJSON.get("rds_audit_id")) + "' title='Play Video' target='_blank' rel='noopener noreferrer'>";
					sts += "<span class='sdp-glyph sdp-glyph-play'></span>"+" Play Video</a>";
				}	
			} else {
				sts = "<span class='update'>Status : </span><span aria-hidden='true' class='sdp-glyph sdp-glyph-failure-red'></span><span style='font-weight:bold;'> Failed - </span>";
				sts += escapeHtml(entityJSON.get("comments"));
			}		
			JSONObject currentValueObject2 = new JSONObject();
			currentValueObject2.put("current_value", sts);			
			entityJSON.accumulate("diff", currentValueObject2);
			
			String cmt = "<span class='update'>User Comment(s) : </span><span style='font-weight:bold;'> ";
			cmt += escapeHtml(entityJSON.get("user_comment")) + "</span>";
			JSONObject currentValueObject3 = new JSONObject();
			currentValueObject3.put("current_value", cmt);
			entityJSON.accumulate("diff", currentValueObject3);
			
			// The raw fields are removed only after every fragment has read them.
			entityJSON.remove("start_time");
			entityJSON.remove("comments");
			entityJSON.remove("user");
			entityJSON.remove("user_comment");
			entityJSON.remove("rds_methods");
			entityJSON.remove("rds_audit_id");
			entityJSON.remove("is_success");
			entityJSON.remove("file_name");
			entityJSON.remove("end_time");
		}
	}

	/**
	 * String.valueOf turns null, and JSONObject.NULL, into the text "null", which is then escaped
	 * like any other text. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
