/*
 * Holds the settings of a network discovery: name, description, scan and rediscovery intervals
 * with their units, and the scan and cancel button values. The getters and setters store
 * everything as strings. toString gives a readable summary of every field. getProperties copies
 * the network settings into a new java.util.Properties, leaving out the button values and any
 * unset optional field.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.Properties;

public class NetworkDiscoveryForm extends ActionForm {

	private String name;

	public void setName(String nameArg){
		name = nameArg;
	}

	public String getName(){
		return name;
	}

	private String description;

	public void setDescription(String descriptionArg){
		description = descriptionArg;
	}

	public String getDescription(){
		return description;
	}

	private String scanInterval;

	public void setScanInterval(String scanIntervalArg){
		scanInterval = scanIntervalArg;
	}

	public String getScanInterval(){
		return scanInterval;
	}

	private String scanUnit;

	public void setScanUnit(String scanUnitArg){
		scanUnit = scanUnitArg;
	}

	public String getScanUnit(){
		return scanUnit;
	}

	private String reDiscInterval;

	public void setReDiscInterval(String reDiscIntervalArg){
		reDiscInterval = reDiscIntervalArg;
	}

	public String getReDiscInterval(){
		return reDiscInterval;
	}

	private String discUnit;

	public void setDiscUnit(String discUnitArg){
		discUnit = discUnitArg;
	}

	public String getDiscUnit(){
		return discUnit;
	}

	private String scan;

	public void setScan(String scanArg){
		scan = scanArg;
	}

	public String getScan(){
		return scan;
	}

	private String cancel;

	public void setCancel(String cancelArg){
		cancel = cancelArg;
	}

	public String getCancel(){
		return cancel;
	}

	/**
	 * Every field appears in a fixed order, and null fields print as "null". For example, name
	 * "LAN" with every other field null starts "Network Name :LAN, Description :null".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Network Name :").append(name).append(", Description :").append(description);
		sb.append(", Scan Interval :").append(scanInterval).append(", Scan Unit :").append(scanUnit);
		sb.append(", Re Discovery Interval :").append(reDiscInterval).append(", Discovery Unit :").append(discUnit);
		sb.append(", Scan Button :").append(scan).append(", Cancel Button :").append(cancel);
		return sb.toString();
	}

	/**
	 * Each call builds a new Properties. Only "network" is always added; the five optional keys
	 * are added only when their field is non-null. For example, name "LAN" and scanInterval "5"
	 * with the rest null give two entries: network=LAN and scanInterval=5.
	 */
	public Properties getProperties(){
		Properties prop = new Properties();
		// Properties is a Hashtable, and Hashtable.put throws NullPointerException for a null
		// value. So name must be set before this method is called, unlike the optional fields
		// guarded below.
		prop.put("network",name);
		if(scanInterval !=null){
			prop.put("scanInterval",scanInterval);
		}
		if(scanUnit !=null){
			prop.put("scanUnit",scanUnit);
		}
		if(reDiscInterval !=null){
			prop.put("reDiscInterval",reDiscInterval);
		}
		if(discUnit !=null){
			prop.put("discUnit",discUnit);
		}
		if(description !=null){
			prop.put("description",description);
		}
		return prop;
	}
}
