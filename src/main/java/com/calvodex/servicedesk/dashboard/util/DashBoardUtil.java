/*
 * Writes dashboard changes to the user audit and builds the JSON of the asset home's built-in pie
 * widgets, both through a shared instance. The audit method packs its arguments into one JSON
 * object for UserAuditUtil. The widget method walks the fixed widget list, reads each chart from
 * AssetDashboardUtil, and copies its PieDataProperties slices into JSON.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import com.adventnet.servicedesk.asset.util.AssetDashboardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboards and home page settings: the user audit of their changes.
 */
public class DashBoardUtil
{
	private static final DashBoardUtil INSTANCE = new DashBoardUtil();

	public static DashBoardUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Records in the user audit that the user did the action on the named setting of the module.
	 */
	public void addUserAuditLog(String module, String name, String action, HttpServletRequest request, Long moduleId) throws Exception
	{
		JSONObject audit = new JSONObject();
		audit.put("module", module);
		audit.put("name", name);
		audit.put("action", action);
		// With org.json, putting a null moduleId removes the key instead of storing null.
		audit.put("module_id", moduleId);
		audit.put("mode", "application");
		UserAuditUtil.getInstance().addUserAuditLogs(audit, request);
	}

	/** The built-in widgets of the asset home, in the order they are laid out. */
	private static final String[] ASSET_WIDGETS = {"WSByProcessorType", "WSUnaudited", "SWVendorsByVolume", "MicrosoftCompliance", "AllSWCompliance", "SWVendorNC", "SWByCategory", "SWRarelyUsed"};

	/**
	 * The built-in widgets of the asset home with their pie slices (name, and "slices": label,
	 * value, colour, tool tip, link), or only the named one. A widget whose data cannot be read
	 * is listed with an "error" instead of slices. The account does not narrow the widgets in the
	 * single-site edition.
	 */
	public List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request, Long accountId, String widgetName) throws Exception
	{
		List<JSONObject> widgets = new ArrayList<>();
		for (String name : ASSET_WIDGETS)
		{
			// A null widgetName returns all eight widgets. A name not in the list returns an empty
			// list.
			if (widgetName != null && !widgetName.equals(name))
			{
				continue;
			}
			JSONObject widget = new JSONObject().put("name", name);
			// The try wraps one widget at a time, so a failing chart adds an entry with an error
			// and the loop goes on to the rest.
			try
			{
				Map chart = AssetDashboardUtil.getInstance().getChartDataForWidget(request, name);
				JSONArray slices = new JSONArray();
				// A chart without pieDataProperties still gets an empty slices array.
				Object pie = chart.get("pieDataProperties");
				if (pie != null)
				{
					for (Object o : (List) pie)
					{
						PieDataProperties slice = (PieDataProperties) o;
						slices.put(new JSONObject().put("label", slice.label).put("value", slice.value).put("color", slice.color)
								.put("toolTipText", slice.toolTipText).put("link", slice.link));
					}
				}
				widget.put("slices", slices);
			}
			catch (Exception ex)
			{
				Logger.getLogger(DashBoardUtil.class.getName()).log(Level.WARNING, "Widget " + name + " not read", ex);
				// String.valueOf turns a null exception message into the text "null", so the error
				// key is always set.
				widget.put("error", String.valueOf(ex.getMessage()));
			}
			widgets.add(widget);
		}
		return widgets;
	}
}
