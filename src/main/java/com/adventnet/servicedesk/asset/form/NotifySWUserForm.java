/*
 * Holds the to, subject, desc and swName values of the software-user mail as plain strings. Each
 * sits behind a getter and setter that neither checks nor converts, and a value never set stays
 * null.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the mail to the users of a software title.
 */
public class NotifySWUserForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String to;
	private String subject;
	private String desc;
	private String swName;

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getSwName()
	{
		return swName;
	}

	public void setSwName(String swName)
	{
		this.swName = swName;
	}
}
