/*
 * Holds the values of an organization setup form as plain properties: name, description, postal
 * address, contact details, a logo-submit value and an image-selection flag. A second group holds
 * an item being added or updated (name, description, item id, category, resource type, deleted
 * flag, asset), and a third holds wizard navigation values. Each setter stores its argument and
 * each getter returns it, with no validation or conversion, so whatever was written, including
 * null, is read back. Only setFormValuesNull touches several fields at once; it clears most of the
 * item group so one instance can serve the next add or update.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class OrgDefForm extends ActionForm {

     /**
      * The organization fields start null, so each getter returns null until its setter has run;
      * nothing here substitutes an empty string.
      */
     private String organizationName     = null;
     private String organizationDesc     = null;
     private String doorNumber           = null;
     private String street               = null;
     private String landmark             = null;
     private String city                 = null;
     private String postalCode           = null;
     private String state                = null;
     private String country              = null;
     private String organizationEmail    = null;
     private String organizationPhone    = null;
     private String organizationFax      = null;
     private String organizationUrl      = null;
     private String organizationID       = null;
     /**
      * Backs the OrganizationLogoSubmit property, because its accessors are
      * getOrganizationLogoSubmit and setOrganizationLogoSubmit. Code that binds by property name
      * must use that name, not olSubmit.
      */
     private String olSubmit             = null;
     /**
      * Primitive flag, so it reads false rather than null until it is set. Its getter is named
      * getImageSelect, not isImageSelect.
      */
     private boolean imageSelect         = false;
	 /**
	  * Fields with no initializer, such as this one and category, resourceType, isDeleted and the
	  * wizard fields, still start null as object fields.
	  */
	 private String region;
     /**
      * setFormValuesNull clears this item group back to null, together with category. It leaves
      * resourceType, isDeleted and asset alone even though they describe the same item.
      */
     private String name                = null;
     private String description         = null;
     private String itemID              = null;
     private String divToShow           = null;
     private String updateButton        = null;
     private String updateAndAddNew     = null;
     private String addButton           = null;
     private String addAndAddNew        = null;
	 private String category;
	 private String resourceType;
 	 private String isDeleted;

     private String asset;
	 /**
	  * The wizard navigation values are not touched by setFormValuesNull, so they persist across
	  * item resets on the same instance.
	  */
	 private String previousButton;
	 private String nextButton;
     private String exitButton;
     private String setUpModule;
     private String showWizard;
	 private String isFirstLogin;
	

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
    
    public void setOrganizationName(String arg){
                        this.organizationName=arg;
    }

    public String getOrganizationName(){
                        return this.organizationName;
    }
    
    public void setOrganizationDesc(String arg){
                        this.organizationDesc=arg;
    }

    public  String getOrganizationDesc(){
                        return this.organizationDesc;
    }
    

    public void setDoorNumber(String arg){
                        this.doorNumber=arg;
    }

    public  String getDoorNumber(){
                        return this.doorNumber;
    }
    

    public void setStreet(String arg){
                        this.street=arg;
    }

    public  String getStreet(){
                        return this.street;
    }
    

    public void setLandmark(String arg){
                        this.landmark=arg;
    }

    public  String getLandmark(){
                        return this.landmark;
    }
    

    public void setCity(String arg){
                        this.city=arg;
    }

    public  String getCity(){
                        return this.city;
    }
    

    public void setPostalCode(String arg){
                        this.postalCode=arg;
    }

    public  String getPostalCode(){
                        return this.postalCode;
    }

    public void setState(String arg){
                        this.state=arg;
    }

    public  String getState(){
                        return this.state;
    }
    

    public void setCountry(String arg){
                        this.country=arg;
    }

    public  String getCountry(){
                        return this.country;
    }
    

    public void setOrganizationEmail(String arg){
                        this.organizationEmail=arg;
    }

    public  String getOrganizationEmail(){
                        return this.organizationEmail;
    }
    

    public void setOrganizationPhone(String arg){
                        this.organizationPhone=arg;
    }

    public  String getOrganizationPhone(){
                        return this.organizationPhone;
    }
    

    public void setOrganizationFax(String arg){
                        this.organizationFax=arg;
    }

    public  String getOrganizationFax(){
                        return this.organizationFax;
    }
    
    public void setOrganizationUrl(String arg){
                        this.organizationUrl=arg;
    }

    public String getOrganizationUrl(){
                        return this.organizationUrl;
    }
    
    public void setOrganizationID(String arg){
                        this.organizationID=arg;
    }

    public String getOrganizationID(){
                        return this.organizationID;
    }
    
    public void setOrganizationLogoSubmit(String arg){
                        this.olSubmit=arg;
    }

    public String getOrganizationLogoSubmit(){
                        return this.olSubmit;
    }
	
    public void setImageSelect(boolean arg){
                        this.imageSelect=arg;
    }

    public boolean getImageSelect(){
                        return this.imageSelect;
    }
	
	public String getName(){
		return name;
	}
	public String getDescription(){
		return description;
	}
	public String getItemID(){
		return itemID;
	}
	public String getDivToShow(){
		return divToShow;
	}
	public String getAddButton(){
		return addButton;
	}
	public String getAddAndAddNew(){
		return addAndAddNew;
	}
	public String getUpdateButton(){
		return updateButton;
	}
	public String getUpdateAndAddNew(){
		return updateAndAddNew;
	}
	
	
	public void setName(String nameArg){
		this.name=nameArg;
	}
	public void setDescription(String descriptionArg){
		this.description=descriptionArg;
	}
	public void setItemID(String arg){
		this.itemID=arg;
	}
	public void setDivToShow(String arg){
		this.divToShow=arg;
	}
	public void setAddButton(String arg){
		this.addButton=arg;
	}
	public void setAddAndAddNew(String arg){
		this.addAndAddNew=arg;
	}
	public void setUpdateButton(String arg){
		this.updateButton=arg;
	}
	public void setUpdateAndAddNew(String arg){
		this.updateAndAddNew=arg;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	public String getCategory() {
		return category;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	public String getResourceType() {
		return resourceType;
	}

     
     public void setAsset(String arg){
                        this.asset=arg;
    }

    public String getAsset(){
                        return this.asset;
    }
	
	
	/**
	 * Clears name, description, itemID, divToShow, the four add/update button values and category.
	 * The organization fields, region, resourceType, isDeleted, asset, the logo and image values
	 * and the wizard fields all keep their values. For example, after an add with category "A" and
	 * resourceType "B", this call leaves category null but resourceType still "B".
	 */
	public void setFormValuesNull()
	{
		name					=null;
		description				=null;

		itemID					=null;
		divToShow				=null;

		updateButton			=null;
		updateAndAddNew			=null;

		addButton				=null;
		addAndAddNew			=null;
		category				=null;
	}
  public String getIsDeleted(){
		return isDeleted;
	}

	
	public void setIsDeleted(String arg){
		this.isDeleted=arg;
	}

	public String getPreviousButton(){
		return previousButton;
	}

	
	public void setPreviousButton(String arg){
		this.previousButton=arg;
	}

	public String getNextButton(){
		return nextButton;
	}

	
	public void setNextButton(String arg){
		this.nextButton=arg;
	}
    public String getExitButton(){
		return exitButton;
	}

	
	public void setExitButton(String arg){
		this.exitButton=arg;
	}
	public String getSetUpModule(){
		return setUpModule;
	}

	
	public void setSetUpModule(String arg){
		this.setUpModule=arg;
	}
	public String getShowWizard(){
		return showWizard;
	}

	
	public void setShowWizard(String arg){
		this.showWizard=arg;
	}

	public String getIsFirstLogin(){
		return isFirstLogin;
	}

	
	/**
	 * Writes the same isFirstLogin field as setIsFirstLogin, so getIsFirstLogin returns whichever
	 * of the two setters ran last.
	 */
	public void setSetIsFirstLogin(String arg){
		this.isFirstLogin=arg;
	}

	public void setIsFirstLogin(String arg){
		this.isFirstLogin=arg;
	}

}
