/*
 * Drives a setup plan from the module definitions in conf/impl-plan.json, which are loaded once
 * when the class loads. getQuestionnareFromModules hands out the questions of the chosen modules,
 * and buildImplPlan turns the answers into stored slide rows and marks the plan ongoing.
 * checkIfSettingConfigured tells whether a slide's GlobalConfig setting has been made, and
 * markPlanAsCompleted closes the plan. Each module definition is expected to hold "questions" and
 * "slides", and each slide a "slide_code" and optionally "setting" and "when".
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The implementation plan that guides a new installation: from the answers to the questions of
 * the modules chosen (conf/impl-plan.json), the slides of the settings to make
 * (ImplementationPlan, ImplementationPlan_answers, ImplementationPlan_slides). A slide is
 * configured once its setting (GlobalConfig parameter, category) has a value.
 */
public class ImplAssistUtil
{
	/**
	 * Declared before INSTANCE so the definitions exist first; a missing or malformed file fails
	 * class initialization, so no method here can run without it.
	 */
	private static final JSONObject MODULES = read();

	private static final ImplAssistUtil INSTANCE = new ImplAssistUtil();

	public static ImplAssistUtil getInstance()
	{
		return INSTANCE;
	}

	private static JSONObject read()
	{
		try (InputStream in = ImplAssistUtil.class.getClassLoader().getResourceAsStream("conf/impl-plan.json"))
		{
			// A missing resource gives a null stream, whose NullPointerException is caught below
			// and rethrown as IllegalStateException, like a parse error.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("conf/impl-plan.json cannot be read", e);
		}
	}

	/** Whether the sample entries are loaded (the plan then only shows). */
	public Boolean checkIfSampleDataAdded()
	{
		// Boolean.valueOf is true only for "true" in any case; any other value reads as false.
		return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES", "false"));
	}

	public String getPlanStatus(Long planId)
	{
		return CoreDB.value("SELECT STATUS FROM ImplementationPlan WHERE ID = ?", planId);
	}

	public void markPlanAsCompleted(Long planId)
	{
		CoreDB.update("UPDATE ImplementationPlan SET STATUS = 'completed' WHERE ID = ?", planId);
	}

	/** Whether this program has the module of a slide. */
	public boolean checkIfModuleSupported(String module)
	{
		return MODULES.has(module);
	}

	/** The text in the user's language when it is a key of the message bundle. */
	public String translateString(String text)
	{
		return SDPAPIUtil.getI18NString(text);
	}

	/** Whether the setting of the slide has a value ("0", as a time not yet set, is none). */
	public boolean checkIfSettingConfigured(String slideCode)
	{
		// A slide code found in no module, or a slide without "setting", counts as not configured.
		JSONArray setting = slide(slideCode) == null ? null : slide(slideCode).optJSONArray("setting");
		if (setting == null)
		{
			return false;
		}
		// The setting is [parameter, category], passed in the same order as the other GlobalConfig
		// reads here.
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(setting.getString(0), setting.getString(1));
		// For example "15" counts as configured, while null, "  ", "FALSE" and " 0 " do not.
		return value != null && !value.trim().isEmpty() && !"false".equalsIgnoreCase(value) && !"0".equals(value.trim());
	}

	private static JSONObject slide(String slideCode)
	{
		// Returns the first match in module key order, so a slide code repeated across modules
		// resolves to whichever module is visited first.
		for (String module : MODULES.keySet())
		{
			JSONArray slides = MODULES.getJSONObject(module).getJSONArray("slides");
			for (int i = 0; i < slides.length(); i++)
			{
				if (slideCode.equals(slides.getJSONObject(i).getString("slide_code")))
				{
					return slides.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The rows of the table: the columns given, matching the criteria, within the range, sorted. */
	public DataObject getTableDataObject(String table, JSONArray columns, Criteria criteria, Range range, SortColumn sort) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		// Only the listed columns of the table are selected; range and sort are applied only when
		// given.
		for (int i = 0; i < columns.length(); i++)
		{
			query.addSelectColumn(Column.getColumn(table, columns.getString(i)));
		}
		query.setCriteria(criteria);
		if (range != null)
		{
			query.setRange(range);
		}
		if (sort != null)
		{
			query.addSortColumn(sort);
		}
		return ResourcesUtil.getInstance().get(query);
	}

	/** The questions of the modules, by module. */
	public JSONObject getQuestionnareFromModules(JSONArray modules)
	{
		JSONObject questions = new JSONObject();
		for (int i = 0; i < modules.length(); i++)
		{
			// Module names not in the definitions are left out rather than failing.
			JSONObject module = MODULES.optJSONObject(modules.getString(i));
			if (module != null)
			{
				questions.put(modules.getString(i), module.getJSONArray("questions"));
			}
		}
		return questions;
	}

	/**
	 * Makes the plan's slides from the answers (option ids by module): each slide of a module
	 * that needs no answer or whose answer was given, in order; the plan becomes ongoing.
	 */
	public JSONArray buildImplPlan(JSONObject answers, String planId)
	{
		// A planId that is not a number throws NumberFormatException before anything is deleted.
		Long plan = Long.valueOf(planId);
		// Clears the plan's earlier slides first, so building again replaces them instead of
		// adding duplicates.
		CoreDB.update("DELETE FROM ImplementationPlan_slides WHERE PLANID = ?", plan);
		JSONArray built = new JSONArray();
		for (String module : answers.keySet())
		{
			JSONObject definition = MODULES.optJSONObject(module);
			if (definition == null)
			{
				continue;
			}
			JSONArray given = answers.getJSONArray(module);
			JSONArray slides = definition.getJSONArray("slides");
			for (int i = 0; i < slides.length(); i++)
			{
				JSONObject slide = slides.getJSONObject(i);
				// A slide with "when" is kept only when that option id is among the module's
				// answers; the check uses equals against a String, so the answers must hold the
				// ids as strings.
				if (slide.has("when") && !given.toList().contains(slide.getString("when")))
				{
					continue;
				}
				// Copies the slide through its text so that removing keys leaves the shared
				// definitions unchanged. The stored slide keeps only what is shown, without its
				// setting, condition and code.
				JSONObject text = new JSONObject(slide.toString());
				text.remove("setting");
				text.remove("when");
				text.remove("slide_code");
				// ORDER_ID counts slides across all modules from 1, in visiting order. The same
				// built.length() + 1 is stored and returned, because the put below evaluates it
				// before the slide is added.
				Long id = CoreDB.insert("INSERT INTO ImplementationPlan_slides (PLANID, SLIDE_CODE, MODULE, SLIDE, ORDER_ID, IS_CONFIGURED) VALUES (?, ?, ?, ?, ?, FALSE) RETURNING ID",
					plan, slide.getString("slide_code"), module, text.toString(), built.length() + 1);
				built.put(new JSONObject().put("id", id).put("slide_code", slide.getString("slide_code")).put("module", module).put("slide", text.toString()).put("order_id", built.length() + 1).put("is_configured", false));
			}
		}
		// The status changes only after every slide has been inserted.
		CoreDB.update("UPDATE ImplementationPlan SET STATUS = 'ongoing' WHERE ID = ?", plan);
		return built;
	}
}
