/*
 * Holds the values of a notify page as a plain bean, with one String per field and a matching
 * getter and setter. Each field is null until set, and nothing here checks or parses the values:
 * to and ccAddress keep the address text exactly as given, with no splitting into separate
 * addresses.
 */
package com.adventnet.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of a notify page: the record (id, module), the mail (to, ccAddress, subject, desc), the
 * recipient user (userID), the kind of notification (notifyTo) and the submit button.
 */
public class NotifyForm extends ActionForm
{
	/**
	 * Kept as given; the form only stores it, and its meaning is left to the code that reads it.
	 */
	private String submit;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	private String id;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	private String to;

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	private String ccAddress;

	public String getCcAddress()
	{
		return ccAddress;
	}

	public void setCcAddress(String ccAddress)
	{
		this.ccAddress = ccAddress;
	}

	private String userID;

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	private String subject;

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	private String desc;

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	private String module;

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	private String notifyTo;

	public String getNotifyTo()
	{
		return notifyTo;
	}

	public void setNotifyTo(String notifyTo)
	{
		this.notifyTo = notifyTo;
	}
}
