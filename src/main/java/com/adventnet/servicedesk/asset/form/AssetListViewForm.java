/*
 * Holds the state of an asset list view as plain strings and string arrays: selected rows, button
 * values, paging bounds, type and group choices, and workstation and CI ids. Each setter stores
 * its argument as given and each getter returns the field, with no parsing or validation. The one
 * piece of logic is toString, which summarises the selection, the delete value and the paging
 * bounds for display or logging.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class AssetListViewForm extends ActionForm  {

	/**
	 * Stores the reference the caller passes, not a copy, so later changes to that array show
	 * through getSelectedList and toString.
	 */
	private String selectedList[];

	public void setSelectedList(String []selectedListArg){
		this.selectedList = selectedListArg;
	}

	public String[] getSelectedList(){
		return this.selectedList;
	}


	private String delete;

	public void setDelete(String delete){
		this.delete =  delete ;
	}

	public String getDelete(){
		return this.delete;
	}

	/**
	 * This array is separate from selectedList: setCheckbox writes only here, whatever its
	 * parameter is called, and toString does not read it.
	 */
	private String checkbox[];

	public void setCheckbox(String []selectedListArg){
		this.checkbox = selectedListArg;
	}

	public String[] getCheckbox(){
		return this.checkbox;
	}
	
	private String discover;

	public void setDiscover(String discoverArg){
		this.discover =  discoverArg ;
	}

	public String getDiscover(){
		return this.discover;
	}

	public void setType(String type){
	}
	
	public String getType(){
		return this.type;
	}

	private String type;
	
	private String newAsset;

	public void setNewAsset(String newAssetArg){
		this.newAsset =  newAssetArg ;
	}

	public String getNewAsset(){
		return this.newAsset;
	}

	private String typeId;

	public void setTypeId(String typeId)
	{
		this.typeId = typeId;
	}

	public String getTypeId()
	{
		return this.typeId;
	}

    private String componentType;

        public void setComponentType(String componentTypeArg){
                this.componentType =  componentTypeArg ;
        }

        public String getComponentType(){
                return this.componentType;
    }
    
    private String assetType;

        public void setAssetType(String assetTypeArg){
                this.assetType =  assetTypeArg ;
        }

        public String getAssetType(){
     return this.assetType;
    }
        
        /**
         * fromIndex and toIndex stay raw text; any numeric parsing or range check happens in the
         * code that reads them.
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
        
        private String group;

        public void setGroup(String group)
        {
                this.group = group;
        }

        public String getGroup()
        {
                return this.group;
        }
        
         private String addToGroup;
        
        public void setAddToGroup(String addToGroup)
        {
                this.addToGroup = addToGroup;
        }
        
        public String getAddToGroup()
        {
                return this.addToGroup;
        }
       
        private String wsId;

        public void setWsId(String wsId)
        {
        	this.wsId = wsId;
        }

        public String getWsId()
        {
                return this.wsId;
        }
        
        /**
         * Each selected id is followed by a comma, so the last comma runs into the next label, and
         * null fields print as "null". For example, selectedList {"3","7"} with delete null,
         * fromIndex "1" and toIndex "25" gives "Selected Asset : 3,7,, Delete button : null, From
         * Index :1, toIndex : 25".
         */
        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append("Selected Asset : ");
            if(selectedList != null && selectedList.length != 0 ){
                for(int i=0;i<selectedList.length;i++){
                    sb.append(selectedList[i]).append(",");
                }
            }
            sb.append(", Delete button : ").append(delete).append(", From Index :").append(fromIndex).append(", toIndex : ").append(toIndex);
            return sb.toString();
        }
        
        private String ciId;

        public void setCiId(String idArg){
        	ciId = idArg;
        }
        	
        public String getCiId(){
        	return  ciId;
        }
        
        /**
         * Starts null rather than a flag value, so a caller can tell "never set" from an explicit
         * string.
         */
        private String isCI=null;
        
        public void setIsCI(String isCI)
        {
        	this.isCI=isCI;
        }
        
        public String getIsCI()
        {
        	return isCI;
        }
}
