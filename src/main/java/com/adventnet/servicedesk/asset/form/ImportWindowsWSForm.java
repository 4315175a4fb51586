/*
 * Extends UDFForm rather than ActionForm and adds one string property, checkSubmit, with a plain
 * getter and setter.
 */
package com.adventnet.servicedesk.asset.form;

import com.adventnet.servicedesk.UDFForm;

public final class ImportWindowsWSForm extends UDFForm  {



    private String checkSubmit = null;
    public String getCheckSubmit() {
        return checkSubmit;
    }
    public void setCheckSubmit(String checkSubmit) {
        this.checkSubmit = checkSubmit;
    }
}
