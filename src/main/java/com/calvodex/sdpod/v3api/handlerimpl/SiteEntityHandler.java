/*
 * Extends the default entity handling so that a site carries its per-setting configuration. A read
 * appends a settings object built from one SiteConfigSettings query per SETTINGSMAP entry. An add
 * writes an SDOrganization row, copies its ORG_ID into the site row, and writes one settings row
 * for every entry. An edit upserts only the settings the input names and leaves the others as
 * stored.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The site entity: a new site is an organisation (SDOrganization) and a site row of the same id.
 * Its settings (SiteConfigSettings, one row per setting of SiteUtil.SETTINGSMAP) are "settings":
 * {name: {"mode": "own" or "refer", "site": {"id"} of the site whose setting it takes}}, read with
 * the site and written with it; the settings a new site is not given are its own.
 */
public class SiteEntityHandler extends DefaultEntityHandler
{
	public SiteEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception
	{
		EntityBeanObject site = super.convertToJSON(apiRequest, dObj);
		// Settings are looked up by site id, so a missing record or id gets no settings object.
		if (site != null && site.getId() != null)
		{
			JSONObject settings = new JSONObject();
			for (Map.Entry<Integer, String> setting : SiteUtil.SETTINGSMAP.entrySet())
			{
				List<Object[]> stored = CoreDB.rows("SELECT SETTINGDETAIL, REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = ?", site.getId(), setting.getKey().longValue());
				// A missing row or a null detail counts as "own", and a missing or null referred
				// site falls back to the site itself, so every setting name appears in the output
				// even before any row is stored.
				String mode = stored.isEmpty() || stored.get(0)[0] == null ? "own" : (String) stored.get(0)[0];
				Object referred = stored.isEmpty() || stored.get(0)[1] == null ? site.getId() : stored.get(0)[1];
				settings.put(setting.getValue(), new JSONObject().put("mode", mode).put("site", new JSONObject().put("id", referred)));
			}
			site.put("settings", settings);
		}
		return site;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// a site is an organisation (SDOrganization: its name and description) whose id it takes
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		Row organisation = new Row("SDOrganization");
		// Copies only the fields mapped to the SDOrganization table that the input names, each in
		// the form the transformer stores.
		for (Field f : entity.getFields())
		{
			if ("SDOrganization".equalsIgnoreCase(f.getTableName()) && f.getColumnName() != null && input.has(f.getName()))
			{
				organisation.set(f.getColumnName(), getTransformer().getValueToStore(f, input.opt(f.getName())));
			}
		}
		dobj.addRow(organisation);
		// The site row takes the organisation row's ORG_ID as its SITEID, so the two rows share
		// one id.
		Object siteId = organisation.get("ORG_ID");
		dobj.getFirstRow(entity.getTableName()).set("SITEID", siteId);
		JSONObject settings = input.optJSONObject("settings");
		for (Map.Entry<Integer, String> setting : SiteUtil.SETTINGSMAP.entrySet())
		{
			JSONObject given = settings == null ? null : settings.optJSONObject(setting.getValue());
			Row row = new Row("SiteConfigSettings");
			row.set("SITEID", siteId);
			row.set("CONFIGID", setting.getKey().longValue());
			// A setting is referred only when its mode is exactly "refer" and a site object is
			// given. Anything else, including a setting left out of the input, is written as own,
			// with the site itself as REFER_TO_SITE_ID.
			boolean refer = given != null && "refer".equals(given.optString("mode")) && given.optJSONObject("site") != null;
			row.set("SETTINGDETAIL", refer ? "refer" : "own");
			row.set("REFER_TO_SITE_ID", refer ? given.getJSONObject("site").get("id") : siteId);
			dobj.addRow(row);
		}
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		JSONObject settings = apiRequest.inputData.getCurrentBeanObject().optJSONObject("settings");
		for (Map.Entry<Integer, String> setting : SiteUtil.SETTINGSMAP.entrySet())
		{
			JSONObject given = settings == null ? null : settings.optJSONObject(setting.getValue());
			// Settings missing from the input are left untouched, whereas an add writes every
			// setting.
			if (given != null)
			{
				boolean refer = "refer".equals(given.optString("mode")) && given.optJSONObject("site") != null;
				// The upsert on (SITEID, CONFIGID) creates the row when the site has none for this
				// setting and overwrites it otherwise; the referred site's id is read with
				// getLong, so an id that is not numeric throws.
				CoreDB.update("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (?, ?, ?, ?) ON CONFLICT (SITEID, CONFIGID) DO UPDATE SET SETTINGDETAIL = EXCLUDED.SETTINGDETAIL, REFER_TO_SITE_ID = EXCLUDED.REFER_TO_SITE_ID",
					apiRequest.entityId, setting.getKey().longValue(), refer ? "refer" : "own", refer ? given.getJSONObject("site").getLong("id") : apiRequest.entityId);
			}
		}
	}
}
