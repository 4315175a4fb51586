/*
 * Declares no members; all behaviour comes from ActionForm.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AddSoftwareInfoForm extends ActionForm{	
}
