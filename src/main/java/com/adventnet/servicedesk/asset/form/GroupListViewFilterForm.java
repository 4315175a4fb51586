/*
 * Holds the state of a group list view and its filter: component, asset and group types, a group
 * name and a group id string, paging bounds, checked rows, and delete, pop-up and add-to-group
 * values. It also holds the name and description of a new group. Setters store their arguments and
 * getters return them. setGroup, setPopUp and getPopUp also print the value to standard output on
 * each call.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class GroupListViewFilterForm extends ActionForm  {

        private String componentType;

        public void setComponentType(String componentTypeArg){
                this.componentType =  componentTypeArg ;
        }

        public String getComponentType(){
                return this.componentType;
    }


	private String group;

        public void setGroup(String group)
        {
                // Each call writes the incoming value to standard output before storing it.
                System.out.println("setTypeeeeeee "+group);
                this.group = group;
        }

        public String getGroup()
        {
                return this.group;
        }
        
        /**
         * groupIds is one string rather than an array, so any splitting into separate ids happens
         * in the code that reads it.
         */
        private String groupIds;

        public void setGroupIds(String groupIds)
        {
                this.groupIds = groupIds;
        }

        public String getGroupIds()
        {
                return this.groupIds;
        }
        
         private String assetType;

        public void setAssetType(String assetTypeArg){
                this.assetType =  assetTypeArg ;
        }

        public String getAssetType(){
     return this.assetType;
    }
       
          /**
           * The paging bounds are stored as raw text without parsing or range checks.
           */
          private String fromIndex;

        public void setFromIndex(String fromIndexArg){
            fromIndex = fromIndexArg;
        }

        public String getFromIndex(){
            return fromIndex;
        }
	
        private String toIndex;

        public void setToIndex(String toIndexArg){
        	toIndex = toIndexArg;
        }

        public String getToIndex(){
            return toIndex;
        }
         /**
          * The array reference is kept as passed, so changes the caller makes to the array later
          * still show through getCheckbox.
          */
         private String[] checkbox;

        public void setCheckbox(String []checkbox) {
                this.checkbox = checkbox;
        }

        public String[] getCheckbox(){
                return this.checkbox;
    }

        private String delete;

        public void setDelete(String deleteArg){
                this.delete =  deleteArg ;
        }

        public String getDelete(){
                return this.delete;
        }
        
         private String popUp;

        public void setPopUp(String popUp)
        {
                // Both the setter and the getter for popUp print the value to standard output, so
                // every read and write of this property leaves a line there.
                System.out.println("popUp setPopUp "+popUp);
                this.popUp = popUp;
        }

        public String getPopUp()
        {
        	System.out.println("getPopUp "+popUp);
                return this.popUp;
        }
        
        private String addResourcesToGroup;

        public void setAddResourcesToGroup(String addResourcesToGroup)
        {
                this.addResourcesToGroup = addResourcesToGroup;
        }

        public String getAddResourcesToGroup()
        {
                return this.addResourcesToGroup;
        }
        
         private String newGroup;

        public void setNewGroup(String newGroup)
        {
                this.newGroup = newGroup;
        }

        public String getNewGroup()
        {
                return this.newGroup;
        }
        
         private String newGroupDescription;

        public void setNewGroupDescription(String newGroupDescription)
        {
                this.newGroupDescription = newGroupDescription;
        }

        public String getNewGroupDescription()
        {
                return this.newGroupDescription;
        }        
	
	 /**
	  * groupType is separate from group and componentType, and nothing here checks it against
	  * them.
	  */
	 private String groupType;

        public void setGroupType(String groupType)
        {
            this.groupType = groupType;
        }
        
        public String getGroupType()
        {
            return this.groupType;
        }

	
	
}
