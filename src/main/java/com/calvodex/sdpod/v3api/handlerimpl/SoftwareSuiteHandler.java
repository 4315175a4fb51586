/*
 * Adds suite parts to software records. On add it writes an optional SuiteScanRule row and one
 * SuiteSoftwares row per listed component. On edit, and only when suite_components is present, it
 * loads the stored component rows, deletes them and rewrites them from the input. setComponents
 * serves both paths.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of software_suite: a software (SoftwareList) made of other software. Its components are
 * the SuiteSoftwares rows (SUITESOFTWAREID the suite, SOFTWAREID the component) and its scan rule
 * (how many components make an installation of the suite) the SuiteScanRule row. suite_components
 * gives the whole list of components: an add or update keeps exactly those.
 */
public class SoftwareSuiteHandler extends DefaultEntityHandler
{
	public SoftwareSuiteHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		// The suite id comes from the SoftwareList row the default conversion built, so that row
		// must exist before the rule and component rows refer to it.
		Object suiteId = dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
		// A missing rule_value, or one that is explicitly null, writes no rule row.
		if (input.has("rule_value") && !input.isNull("rule_value"))
		{
			Row rule = new Row("SuiteScanRule");
			rule.set("SOFTWAREID", suiteId);
			rule.set("RULEVALUE", input.getLong("rule_value"));
			dobj.addRow(rule);
		}
		setComponents(dobj, suiteId, input);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		if (input.has("suite_components"))
		{
			// Merging the stored rows into the data object first lets deleteRows mark them for
			// deletion, so a component left out of the list is removed, and an empty list removes
			// all of them.
			dobj.merge(DataAccess.get("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), apiRequest.entityId, QueryConstants.EQUAL)));
			dobj.deleteRows("SuiteSoftwares", null);
			setComponents(dobj, apiRequest.entityId, input);
		}
	}

	private void setComponents(DataObject dobj, Object suiteId, EntityBeanObject input) throws Exception
	{
		JSONArray components = input.optJSONArray("suite_components");
		Set<Long> ids = new LinkedHashSet<>();
		for (int i = 0; components != null && i < components.length(); i++)
		{
			Object component = components.get(i);
			// A component may be an object with an id or a bare id. The linked set drops repeats
			// and keeps the first order, so [3, {id:7}, 3] gives rows for 3 and 7.
			ids.add(component instanceof JSONObject ? ((JSONObject) component).getLong("id") : components.getLong(i));
		}
		for (Long id : ids)
		{
			Row row = new Row("SuiteSoftwares");
			row.set("SUITESOFTWAREID", suiteId);
			row.set("SOFTWAREID", id);
			dobj.addRow(row);
		}
	}
}
