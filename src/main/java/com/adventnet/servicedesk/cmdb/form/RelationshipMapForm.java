/*
 * A form bean for the relationship map screen that carries a delete value, the checked checkbox
 * values and a CI type id, each through a plain getter and setter.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RelationshipMapForm extends ActionForm
	{
		private String delete;
		private String[] checkbox;
		private String ciTypeId;
		
		public void setDelete(String deleteArg)
			{
				this.delete=deleteArg;
			}
		public String getDelete()
			{
				return this.delete;
			}
		/**
		 * The array reference is stored as passed, so the caller's later changes to it show
		 * through.
		 */
		public void setCheckbox(String[] selectedListArg)
			{
				this.checkbox=selectedListArg;
			}
		public String[] getCheckbox()
			{
				return this.checkbox;
			}
		public void setCiTypeId(String ciTypeId){
			this.ciTypeId = ciTypeId;
		}
		public String getCiTypeId(){
			return this.ciTypeId;
		}
	}
