/*
 * Holds the settings of an export/import schedule: submit and site values, a remote schedule
 * status, a mail recipient, hour, minute and day counts, a start date, and a delete value with
 * checked rows. The getters and setters are plain, with two exceptions. Several fields start with
 * non-null defaults, and getRemoteScheduleStartDate makes a value from the current date when none
 * has been set.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class ExportImportForm extends ActionForm  {



    private String submit = null;
    public String getSubmit() {
        return submit;
    }
    public void setSubmit(String submit) {
        this.submit = submit;
    }

    private String site = null;
    public String getSite() {
        return site;
    }
    public void setSite(String site) {
        this.site = site;
    }

   
    private String remoteScheduleStatus = null;
    public void setRemoteScheduleStatus(String remoteScheduleStatus) {
        this.remoteScheduleStatus = remoteScheduleStatus;
    }
    public String getRemoteScheduleStatus() {
        return remoteScheduleStatus;
    }

    
    /**
     * These defaults mean a fresh form reads as no recipient, zero hours, zero minutes and one
     * day. They stay as strings, so callers parse them.
     */
    private String mailto = "";
    public void setMailto(String mailto) {
        this.mailto = mailto;
    }
    public String getMailto() {
        return mailto;
    }

    private String hours = "0";
    public void setHours(String hours) {
        this.hours = hours;
    }
    public String getHours() {
        return hours;
    }

    private String minutes = "0";
    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }
    public String getMinutes() {
        return minutes;
    }

    private String days = "1";
    public void setDays(String days) {
        this.days = days;
    }
    public String getDays() {
        return days;
    }

    private String remoteScheduleStartDate = null;
    private String delete;
    private String[] checkbox;
    public void setRemoteScheduleStartDate(String remoteScheduleStartDate) {
        this.remoteScheduleStartDate = remoteScheduleStartDate;
    }
    /**
     * The date fallback is computed on every call and never stored, so two reads on either side of
     * midnight can return different dates. An explicit value, even an empty string, is returned as
     * given.
     */
    public String getRemoteScheduleStartDate() {
        if(remoteScheduleStartDate==null) { // No I18N
             // The pattern gives a four-digit year, then a two-digit month and a two-digit day
             // joined by hyphens. The formatter uses the JVM's default time zone, and the
             // Locale.US calendar only carries the current instant through.
             java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd"); // No I18N
             java.util.GregorianCalendar gc = new java.util.GregorianCalendar(java.util.Locale.US);
             java.util.Date mydate = new java.util.Date();
             gc.setTime(mydate);
             return sdf.format(gc.getTime());
        }
        return remoteScheduleStartDate;
    }
    
    public void setDelete(String delete){
		this.delete =  delete ;
	}

	public String getDelete(){
		return this.delete;
	}

    public void setCheckbox(String[] selectedListArg)
    {
            this.checkbox = selectedListArg;
    }

    public String[] getCheckbox()
    {
            return this.checkbox;
    }
	

}
