/*
 * Holds the connection settings for a central server as twelve string fields: host name, port,
 * protocol, API key, site names, proxy and secure-connection flags, the submit and fetch button
 * values, IP address and user agent. Each setter stores its argument and each getter returns it.
 * Nothing converts the port to a number or the flags to booleans, so the code that reads them must
 * interpret the text.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CentralServerDetailsForm extends ActionForm {
	
	private String serverName;
	/**
	 * The port is kept as text. A blank or non-numeric value is stored as given and only fails
	 * where something parses it.
	 */
	private String serverPort;
	private String serverProtocol;
	private String apiKey;
	private String site;
	private String isProxyEnabled;
	private String submit;
	private String siteName;
	private String fetch;
	private String secureConnection;
	private String ipaddress;
	private String userAgent;
	
	public void setServerName(String serverName){
		this.serverName=serverName;
	}
	public String getServerName(){
		return serverName;
	}
	public void setServerPort(String serverPort){
		this.serverPort=serverPort;
	}
	public String getServerPort(){
		return serverPort;
	}
	public void setServerProtocol(String serverProtocol){
		this.serverProtocol=serverProtocol;
	}
	public String getServerProtocol(){
		return serverProtocol;
	}
	/**
	 * Although the body only assigns the field, the method declares Exception, so every caller
	 * must catch it or declare it.
	 */
	public void setApiKey(String apiKey) throws Exception{
		this.apiKey=apiKey;
	}
	public String getApiKey(){
		return apiKey;
	}
	public void setSite(String site){
		this.site=site;
	}
	public String getSite(){
		return site;
	}
	public void setIsProxyEnabled(String isProxyEnabled){
		this.isProxyEnabled=isProxyEnabled;
	}
	public String getIsProxyEnabled(){
		return isProxyEnabled;
	}
	public void setSubmit(String submit){
		this.submit=submit;
	}
	public String getSubmit(){
		return submit;
	}
	public void setSiteName(String siteName){
		this.siteName=siteName;
	}
	public String getSiteName(){
		return siteName;
	}
	public void setFetch(String fetch){
		this.fetch=fetch;
	}
	public String getFetch(){
		return fetch;
	}
	
	public void setSecureConnection(String secureConnection){
		this.secureConnection=secureConnection;
	}
	public String getSecureConnection(){
		return secureConnection;
	}
	
	public void setIpaddress(String ipaddress){
		this.ipaddress=ipaddress;
	}
	public String getIpaddress(){
		return ipaddress;
	}
	
	public void setUserAgent(String userAgent){
		this.userAgent=userAgent;
	}
	public String getUserAgent(){
		return userAgent;
	}
}
