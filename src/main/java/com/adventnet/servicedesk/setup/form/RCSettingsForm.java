/*
 * Carries four string values for an rds settings form: an id, a name, a description and a save
 * value. Each setter stores its argument and each getter returns it unchanged. All four start
 * null, and nothing is validated or converted.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RCSettingsForm extends ActionForm{


    private String rdsId;
    private String rdsName;
    private String description;
    private String saveRds;

     public void setRdsId(String arg){
                        this.rdsId=arg;
    }
    public String getRdsId(){
                        return this.rdsId;
    }
    
    public void setRdsName(String arg){
                        this.rdsName=arg;
    }
    public String getRdsName(){
                        return this.rdsName;
    }
	public void setDescription(String arg){
		this.description=arg;
	}
	public String getDescription()
	{
		return this.description;
	}
	
	
	public void setSaveRds(String arg){
		this.saveRds=arg;
	}
	public String getSaveRds(){
		return this.saveRds;
	}
}
