/*
 * Adds nothing to ActionForm except its own serialVersionUID for serialization.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the inventory home page; it carries no fields of its own.
 */
public class WSListViewForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

}
