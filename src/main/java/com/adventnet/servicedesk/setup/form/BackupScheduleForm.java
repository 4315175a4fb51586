/*
 * Holds the settings of a scheduled backup as bean properties, with some getters that compute
 * their value instead of only returning the field. Status, database and day count are taken from
 * the active database server when it is Postgres, overriding anything set. The backup location and
 * start date fall back to defaults when unset. The Postgres checks print any exception and fall
 * back to the stored field.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BackupScheduleForm extends ActionForm {

  /**
   * Starts as enabled, so a form that never gets a status reads as enabled on any server.
   */
  private String backupstatus = "enabled";

  public void setBackupstatus( String backupstatus){
    this.backupstatus = backupstatus;
  }
  public String getBackupstatus(){
	  // Backup is always enabled on Postgres
	  try {
		  // The constant is on the left, so a null server name simply fails the match; on Postgres
		  // the stored value is ignored.
		  if ("postgres".equals(ConnectionUtil.getActiveDBServer())) {
			  return "enabled";
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
    return backupstatus;
  }

  private String mailto = "";

  public void setMailto( String  s){
    mailto=s;
  }
  public String getMailto(){
    return mailto;
  }

  private String notifyPassword = "";

  public void setNotifyPassword( String  s){
    notifyPassword=s;
  }
  public String getNotifyPassword(){
    return notifyPassword;
  }

  private String  passwordMailto = null;

  public void setPasswordMailto( String  s){
	  // Null or blank input is ignored, so this setter can fill the field but never clear it;
	  // setPasswordMailto("  ") leaves the earlier address in place.
	  if ((s != null) && (!"".equals(s.trim()))) {
		  passwordMailto = s;
	  }
  }
  public String getPasswordMailto(){
    return passwordMailto;
  }

  private String attachment = null;
  public void setAttachment(String attachment){
    this.attachment = attachment;
  }
  public String getAttachment(){
    return attachment;
  }
  public boolean isAttachmentEnabled(){
    // Any non-null attachment counts as enabled, an empty string included.
    if(getAttachment()!=null){
      return true;
    }
    else{
      return false;
    }
  }
  public boolean isDatabaseEnabled(){
    // Goes through getDatabase(), so on Postgres this is true whatever setDatabase received.
    if(getDatabase()!=null){
      return true;
    }
    else{
      return false;
    }
  }
  private String database = null;
  public void setDatabase(String  database){
    this.database = database;
  }
  public String getDatabase(){
	  try {
		  if ("postgres".equals(ConnectionUtil.getActiveDBServer())) {
			  return "database";
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
    return database;
  }

  private String  backupLocation = null;
  public void setBackupLocation( String  s){
    backupLocation=s;
  }
  public String getBackupLocation(){
	  // Default to a "backup" folder next to the user directory
	  if (backupLocation==null || backupLocation.trim().equals("")){
		  backupLocation = new File(ResourcesUtil.getUserDir()).getParent() + File.separator + "backup";
		  try {
			  File file = new File(backupLocation);
			  file.mkdirs();
		  }
		  catch (Exception ex) {
			  ex.printStackTrace();
		  }
	  }
    return backupLocation;
  }

  /**
   * hours, minutes and days are kept as text and never parsed here; their defaults are 0, 0 and 1.
   */
  private String hours = "0";
  public void setHours( String  s){
    hours=s;
  }
  public String getHours(){
    return hours;
  }

  private String minutes = "0";
  public void setMinutes( String  s){
    minutes=s;
  }
  public String getMinutes(){
    return minutes;
  }

  private String days = "1";
  public void setDays( String  s){
	  days=s;
  }
  public String getDays(){
	  // On Postgres the schedule is read from the global config
	  try {
		  if ("postgres".equals(ConnectionUtil.getActiveDBServer())) {
			  // On Postgres the configured value replaces the field, so a value given to setDays
			  // lasts only until the next read.
			  days = String.valueOf(GlobalConfigUtil.getInstance()
							  .getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
			  return days;
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return days;
  }

  private String backupStartDate = null;

  public void setBackupStartDate( String  s){
	  backupStartDate=s;
  }
  public String getBackupStartDate(){
	  // With no start date set, today's date is formatted as yyyy-MM-dd in the default time zone
	  // and returned without being stored, so each call recomputes it; an empty string is returned
	  // as is.
	  if ( backupStartDate == null)
	  {
		 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		 GregorianCalendar cal=new GregorianCalendar(Locale.US) ;
		 Date date = new Date();
		 cal.setTime(date);
		 return format.format(cal.getTime());
	  }
    return backupStartDate;
  }

  private String cleanupInterval = "";

  public String getCleanupInterval(){
	return cleanupInterval;
  }

  public void setCleanupInterval(String  cleanupInterval){
	this.cleanupInterval = cleanupInterval;
  }

  private String backupPassword = null;

  public String getBackupPassword(){
	return backupPassword;
  }

  public void setBackupPassword(String  backupPassword){
	this.backupPassword = backupPassword;
  }

  private String errorMessage = null;
  
  /**
   * This pair does not use get and set names, so bean introspection does not see the error message
   * as a property.
   */
  public String viewErrorMsg(){
	  return errorMessage;
  }
  
  public void updateErrorMsg( String errMsg){
	  errorMessage = errMsg;
  }
	

}
