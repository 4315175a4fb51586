/*
 * Holds a notification type, two element values, and a subject and content, each paired with an
 * array of options, all null until set. toString joins the type, subject and content fields into
 * one line.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class NotificationConfigurationForm extends ActionForm {
	private String notifType = null;
	
	public void setNotifType(String notificationTypeArg){
		this.notifType = notificationTypeArg;
	}
	
	public String getNotifType(){
		return this.notifType;
	}

	private String element1 = null;
	public String getElement1() {
		return element1;
	}

	public void setElement1(String element1) {
		this.element1 = element1;
	}
	
	private String element2 = null;
	public String getElement2() {
		return element2;
	}

	public void setElement2(String element2) {
		this.element2 = element2;
	}
	
	private String subject;	
	/**
	 * The subjectOption and contentOption arrays are stored and returned by reference, with no
	 * copy.
	 */
	private String[] subjectOption;
	private String content;
	private String[] contentOption;
	
	
    public void  setSubject(String subjectArg){
   	 this.subject = subjectArg;
    }
    
    public String getSubject(){
   	 return this.subject;
    }
    
    public void setSubjectOption(String[] subjectOptionArg){
   	 this.subjectOption = subjectOptionArg;
    }
    
    public String[] getSubjectOption(){
   	 return this.subjectOption;
    }

    
    public void  setContent(String contentArg){
   	 this.content = contentArg;
    }
    
    public String getContent(){
   	 return this.content;
    }
    
    public void setContentOption(String[] contentOptionArg){
   	 this.contentOption = contentOptionArg;
    }
    
    public String[] getContentOption(){
   	 return this.contentOption;
    }
    
    @Override
	public String toString(){
    	// Each part starts with ", ", so the result opens with a comma, and element1 and element2
    	// are left out. Arrays are appended through string concatenation, which gives their
    	// identity text (type plus hash) rather than their elements, and a null field prints as
    	// null.
    	StringBuffer sb = new StringBuffer();
    	sb.append(", notifType : " + notifType);
    	sb.append(", subject : " + subject);
    	sb.append(", subjectOption : " + subjectOption);
    	sb.append(", content : " + content);
    	sb.append(", contentOption : " + contentOption);
    	return sb.toString();
    }

}
