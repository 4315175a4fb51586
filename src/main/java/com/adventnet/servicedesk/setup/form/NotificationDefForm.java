/*
 * Holds one notification definition: id, type name, edit marker, comments, enable value, a column
 * list string, two field arrays and a module. Each is declared beside its getter and setter and is
 * null until set. The class is final, and its accessors do no checking or conversion.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class NotificationDefForm extends ActionForm {

	private String notifyID = null;
	public String getNotifyID()
	{
		return notifyID;
	}
	public void setNotifyID(String id)
	{
		this.notifyID = id;
	}
	
	private String notifyTypeName =null;
	public String getNotifyTypeName() {
		return notifyTypeName;
	}
	public void setNotifyTypeName(String notifyTypeName) {
		this.notifyTypeName = notifyTypeName;
	}
	
	private String edit = null;
	public String getEdit()
	{
		return edit;
	}
	public void setEdit(String edit)
	{
		this.edit = edit;
	}
	
	private String comments =null;
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	/**
	 * enable is text, not a boolean, and null means it was never set.
	 */
	private String enable =null;
	public String getEnable() {
		return enable;
	}
	public void setEnable(String enable) {
		this.enable = enable;
	}
	
private String colList = null;
    public String getColList() {
	return this.colList;
    }

    public void setColList(String collist) {
	this.colList = collist;
    }
	
    /**
     * dbFields and showFields are separate arrays, and nothing here keeps their lengths or order
     * aligned. Both are stored and returned by reference.
     */
    private String[] dbFields = null;

    public String[] getDbFields(){
	   return dbFields;
    }

    public void setDbFields(String[] dbFields){
	   this.dbFields = dbFields;
    }
	
    private String[] showFields = null;
    public String[] getShowFields(){
	   return showFields;
    }

    public void setShowFields(String[] showFields){
	   this.showFields = showFields;
    }

    private String module = null;
    
	    public String getModule(){
		   return module;
	    }

	    public void setModule(String module){
		   this.module= module;
	    }

}
