/*
 * Before a category entity is added, works out the names of its single-value and multi-select
 * tables, creates any table that does not exist yet, and writes both names back into the bean. A
 * blank name is derived from the category name with spaces turned into underscores, e.g. "Office
 * Chairs" gives "Office_Chairs_001" and "Office_Chairs_Multi_001". Names the caller gave are kept
 * as they are.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class EntityCategoryListener implements EntityListener
{

    public void beforeDBEvent(EntityEvent event) throws Exception
    {
			if(EventType.ADD ==  event.getType()){		
				EntityBeanObject catBean = event.new_beanobj;
				String catTableName = catBean.optString("current_table");
				String catName = catBean.getString("name").trim();
				// optString yields an empty string when the key is missing, so a missing name is
				// derived the same way as a blank one.
				if(catTableName.trim().isEmpty()) {				
					catTableName = catName.replaceAll(" ", "_") + "_001";
				}
				TableDefinition catTableDefinition = MetaDataUtil.getTableDefinitionByName(catTableName);
				if (catTableDefinition == null) {
					CustomModuleUtil.createDynamicTable(catTableName, catBean.getString("base_table"), catBean.getString("pk_column"), Boolean.FALSE, null);
				}
				
				String catMultiSelectTableName = catBean.optString("current_multiselect_table");
				if(catMultiSelectTableName.trim().isEmpty()) {				
					catMultiSelectTableName = catName.replaceAll(" ", "_") + "_Multi_001";
				}
				catTableDefinition = MetaDataUtil.getTableDefinitionByName(catMultiSelectTableName);
				if (catTableDefinition == null) {
					// The boolean passed is the opposite of whether this category's selectable
					// values are saved as text.
					CustomModuleUtil.createDynamicTable(catMultiSelectTableName, catBean.getString("base_table"), catBean.getString("pk_column"), !(AdditionalFieldUtil.saveSelectableValueAsText(catName)), null);
				}
				catBean.put("current_table", catTableName);
				catBean.put("current_multiselect_table", catMultiSelectTableName);
			}
		  }

}
