/*
 * Builds the audit-history view for mail-related admin entities by turning raw diff values into
 * readable text. For each diff, transformHistoryDiffJson finds the field definition and rewrites
 * current_value and previous_value according to the field's type or name, using message keys,
 * English resource bundle lookups or parser lookup maps. It then replaces the field name with an
 * object holding display_name and name. transformHistoryJson gives add and delete entries the
 * entity's display name. getHistoryScopeCriteria limits which audit rows mail entities see. The
 * bridge object and English bundle are cached in static fields after first use.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailHandler extends AdminEntityHandler
{
	private static final String MAILSCHEDULEFIELD = "mail_schedule";
	private static final String SPAMRULEFIELD = "spam_rule";
	private static final String MOVEMAILS_OPTION_FIELD = "move_mails";
	private static final String MOVEMAILS_RESULT_FIELD = "move_mails_result";
	private static final String MAIL_SCHEDULE_REASON   = "reason";
	private static final String MAIL_CUSTOM_TRUSTSTORE   = "is_custom_truststore_enabled";
	private static final String APPEND_PARSER_INFO = "append_parser_info";
	private static final String EXCLUDED_FIELDS = "excluded_fields";
	private static final String EXCLUDED_ACTIONS = "excluded_actions";
	private static final String ZIA_PARSER_ACK = "zia_parser_ack";
	private static final String ZIA_PARSER_NOPREDIC_ACK = "zia_parser_nopredic_ack";
	
	/**
	 * Field names that, on the email_parser entity, are resolved against the zia_parser entity's
	 * field definitions before falling back to email_parser's own.
	 */
	private static final List<String> ZIAEMAILPARSERFIELDS = Arrays.asList("enabled", "subject", "excluded_fields", "excluded_actions", "append_parser_info", "parser_info", "send_acknowledge", "zia_parser_ack", "zia_parser_nopredic_ack");
	private static AeSdpBridgeInterface aeSdpBridgeInterface = null;
	private static ResourceBundle bundle = null;
	
    public MailHandler(Entity entity)
    {
        super(entity);
    }
    @Override
	protected boolean isHistoryToBeCapturedForDelete ()
    {
    	return false;
    }
    
    @Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		// Collects display_name (only when a field definition is found) and name; it replaces the
		// plain "field" string at the end.
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field");
		Field field = null;
		// For email_parser, parser fields such as "subject" are looked up in zia_parser first. A
		// null result falls through to the entity's own fields below.
		if("email_parser".equalsIgnoreCase(entity.getName()) && ZIAEMAILPARSERFIELDS.contains(fieldName.toLowerCase())) {
			field = EntityFields.getFieldByName(Entity.getByName("zia_parser"),fieldName);
		}
		if(field==null) {
			field = EntityFields.getFieldByName(entity,fieldName);
		}
		
		if (field != null)
		{
			fieldObject.put("display_name", field.getDisplayValue());
			if (FieldType.BOOLEAN == field.getFieldType())
			{
				// Boolean changes show only the new state as a word, so the old value is dropped.
				histDiff.remove("previous_value");
				boolean currentValue = Boolean.parseBoolean(histDiff.getString("current_value"));
				if (MAILSCHEDULEFIELD.equals(field.getName()))
				{
                	if (currentValue){
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.started"));
					}
                	else {
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.stopped"));
					}
				}
				else if (SPAMRULEFIELD.equals(field.getName()))
				{
                    	// spam_rule shows the same "updated" text whatever the boolean value is.
                    	histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
				}
				else if (MOVEMAILS_OPTION_FIELD.equals(field.getName()))
				{
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.invoked"));
				}
				else
				{
					if (currentValue){
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.common.enabled"));
					}
					else {
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.disabled"));
					}
				}
			}
			else if (FieldType.PASSWORD == field.getFieldType())
			{
				histDiff.remove("previous_value");
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
			}
			else if(MOVEMAILS_RESULT_FIELD.equals(field.getName())){
				try
				{
					int movemails_result = histDiff.getInt("current_value");
					String resultString =null;
					if(1 == movemails_result)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.success");
					}
					else if(2==movemails_result)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure");
						
					}
					else if(3==movemails_result)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure.1");
					}
					else if(4==movemails_result)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.info.1");
					}
					if(resultString ==null)
					{
						return null;
					}
					histDiff.put("current_value", resultString);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return null;
				}	
			}
			else if (MAIL_SCHEDULE_REASON.equals(field.getName()))
			{
				try
				{
					int currentValue = histDiff.getInt("current_value");
					String resultString =null;
					if(1 == currentValue)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.user");
					}
					else if(2==currentValue)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.changes");
						
					}
					else if(3==currentValue)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.error");
					}
					else if(4==currentValue)
					{
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.invalid.portal");
					}
					if(resultString ==null)
					{
						return null;
					}
					histDiff.put("current_value", resultString);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return null;
				}	
			}
			else if(MAIL_CUSTOM_TRUSTSTORE.equals(field.getName())) {
				// Only null versus non-null matters here. A null current_value shows "disabled",
				// while any present value, even "false", shows "enabled".
				histDiff.put("current_value", histDiff.isNull("current_value") ? SDResourceBundle.getI18nMsg("common.disabled") : SDResourceBundle.getI18nMsg("common.enabled"));
				histDiff.remove("previous_value");
			}
			else if(APPEND_PARSER_INFO.equals(field.getName())) {
				// Both sides are translated. optString gives "" for a missing key, which is
				// skipped. For example, "template" becomes the template message, and an
				// unrecognised value is written back unchanged.
				String[] keys = {"current_value","previous_value"};
				for(String key : keys) {
					String value = histDiff.optString(key);
					if(!value.isEmpty()) {
						switch(value) {
							case "all":
								value = SDResourceBundle.getI18nMsg("zia.parser.config.all.notifications");
								break;
							case "template":
								value = SDResourceBundle.getI18nMsg("zia.parser.config.template");
								break;
							case "none":
								value = SDResourceBundle.getI18nMsg("common.none");
								break;
						}
						histDiff.put(key, value);
					}
				}
			}
			else if(EXCLUDED_FIELDS.equals(field.getName())) {
				try {
					String[] keys = {"current_value","previous_value"};
					// Maps each supported field key to its label source. Keys starting with udf_
					// use that value directly. Other keys treat it as an English bundle key. Keys
					// absent from the map are shown raw.
					HashMap<String, String> supportedFields = getAeSdpBridgeInterface().getZiaParserSupportedFields(true);
					for(String key : keys) {
						String value = histDiff.optString(key);
						if(!value.isEmpty()) {
							// The stored value is a comma-separated key list. For example,
							// "subject,udf_x" becomes "<subject label>, <udf_x label>".
							List<String> excludedFieldsList = Arrays.asList(value.split(","));
							StringBuilder sb = new StringBuilder();
							for(String excludedField : excludedFieldsList) {
								String displayName = supportedFields.get(excludedField);
								if(displayName!=null && !displayName.isEmpty()) {
									displayName = excludedField.startsWith("udf_")? displayName : getEnglishResourceBundle().getString(displayName);
								}
								else {
									displayName = excludedField;
								}
								sb.append(", ").append(displayName);
							}
							//removing the leading comma and space
							value = sb.length() > 0 ? sb.substring(2) : sb.toString();
							histDiff.put(key, value);
						}
					}
				} catch(Exception e) {}
			}
			else if(EXCLUDED_ACTIONS.equals(field.getName())) {
				try {
					String[] keys = {"current_value","previous_value"};
					Map<String, Map<String, Object>> actionsMap = getAeSdpBridgeInterface().getZiaParserSupportedActionsMap();
					for(String key : keys) {
						String value = histDiff.optString(key);
						if(!value.isEmpty()) {
							List<String> excludedActionsList = Arrays.asList(value.split(","));
							StringBuilder sb = new StringBuilder();
							for(String excludedAction : excludedActionsList) {
								Map<String, Object> actionMap = actionsMap.get(excludedAction);
								// Each excluded action's ACTION_DISPLAY_KEY is resolved in the
								// English bundle to get its label.
								String displayName = getEnglishResourceBundle().getString((String) actionMap.get("ACTION_DISPLAY_KEY"));
								sb.append(", ").append(displayName);
							}
							//removing the leading comma and space
							value = sb.length() > 0 ? sb.substring(2) : sb.toString();
							histDiff.put(key, value);
						}
					}
				} catch(Exception e) {}
			}
			else if(ZIA_PARSER_ACK.equals(field.getName()) || ZIA_PARSER_NOPREDIC_ACK.equals(field.getName())) {
				// Acknowledgement settings show only "updated", with no old or new value.
				histDiff.remove("previous_value");
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
			}
		}
		// This runs even when no field definition was found, so the diff still carries the raw
		// name.
		fieldObject.put("name", fieldName);
		histDiff.put("field", fieldObject);
		return histDiff;
	}
    
    /**
     * Creates the bridge implementation by reflection on first call, then reuses it from the
     * static field for all handlers.
     */
    private AeSdpBridgeInterface getAeSdpBridgeInterface() throws Exception {
		if(aeSdpBridgeInterface == null) {
			Class clazz = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			aeSdpBridgeInterface = (AeSdpBridgeInterface) clazz.newInstance();
		}
		return aeSdpBridgeInterface;
	}
    
	/**
	 * Loads the English bundle once. Parser labels in history are always resolved in English, not
	 * the user's locale.
	 */
	private ResourceBundle getEnglishResourceBundle() throws Exception {
		if(bundle == null)
			bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
		return bundle;
	}

	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception
	{
		// Adds HISTORYDIFFID after the caller's sort columns, so diffs are ordered by id within
		// the caller's ordering.
		sortColumns.add(new SortColumn("AdminAuditHistoryDiff", "HISTORYDIFFID", true));
		return sortColumns;
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
	{
		String operation = historyRowData.getString("OPERATION");
		// For add and delete entries that have diffs, the first diff's field label is replaced
		// with the entity's display name. That label is read from the result of the parent
		// transform.
		if (operation.equals("delete") || operation.equals("add"))
		{
			JSONArray diff = historyJson.getJSONArray("diff");
			if (diff != null && diff.length() > 0)
			{
				historyJson = super.transformHistoryJson(historyJson, historyRowData);
				diff.getJSONObject(0).getJSONObject("field").put("display_name",historyJson.getJSONObject("entity").getString("display_name"));
				// Puts the edited diff array back so the returned object holds it.
				historyJson.put("diff", diff);
				return historyJson;
			}
		}
		return super.transformHistoryJson(historyJson, historyRowData);
	}
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
	{
		// mail entities are scoped by whether the audit row has a helpdesk id
		if(MailUtilities.getInstance().isOutgoingMailEntity(entity) || MailUtilities.getInstance().isIncomingMailEntity(entity) ||  "common_mail_property".equals(entity.getName()))
		{
			// A null-compare on HELPDESKID: the ESM directory sees only rows without a helpdesk
			// id, and any other context sees only rows that have one.
			Criteria cri = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null,
					MDHThreadLocal.isESMDirectory() ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
			return cri;
		}
		return super.getHistoryScopeCriteria(navigationInfo);
	}
    
}
