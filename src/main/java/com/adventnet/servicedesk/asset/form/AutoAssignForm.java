/*
 * Holds the inputs of an auto-assign action: the checked row values as a string array and a
 * Boolean flag about keeping the user's site on the asset. The accessors store and return values
 * unchanged.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AutoAssignForm extends ActionForm {
        private String [] checkbox ;
        
        public void setCheckbox(String [] checkbox)
        {
                this.checkbox =checkbox;
        }
        
        public String [] getCheckbox()
        {
                return this.checkbox;
        }
        
        /**
         * This is a boxed Boolean that starts false, but the setter accepts null, and then the
         * getter returns null. Code that unboxes the result must allow for that.
         */
        private Boolean retainUserSiteToAsset = false;
        
        public void setRetainUserSiteToAsset(Boolean retainUserSiteToAsset)
        {
                this.retainUserSiteToAsset =retainUserSiteToAsset;
        }
        
        public Boolean getRetainUserSiteToAsset()
        {
                return this.retainUserSiteToAsset;
        }
        

        private Boolean suggestedUsersOnly = false;
}
