/*
 * Holds the values of a remote-desktop settings change: a workstation id, the save button value, a
 * resource id string and a prompt value. Each one is stored and returned through a plain getter
 * and setter pair.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ChangeRDSSettingsForm extends ActionForm {
    
    private String wsId ;
    private String save ;
    private String resourceIds;
    private String prompt ;
    
    /**
     * The constructor does no work, so all four fields stay null until their setters run.
     */
    public ChangeRDSSettingsForm() {
    }
    
    /**
     * Method setWsId
     * @param wsId String
     */
    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    /**
     * Method getWsId
     * @return String
     */
    public String getWsId() {
        return wsId;
    }
    
    public void setSave(String save) {
        this.save = save;
    }

    /**
     * Method getSave
     * @return String
     */
    public String getSave() {
        return save;
    }
    
    public void setResourceIds(String resourceIds) {
        this.resourceIds = resourceIds;
    }

    /**
     * Method getResourceIds
     * @return String
     */
    public String getResourceIds() {
        return resourceIds;
    }

    public void setPrompt(String argPrompt) {
        this.prompt = argPrompt;
    }

    public String getPrompt() {
        return prompt;
    }
}
