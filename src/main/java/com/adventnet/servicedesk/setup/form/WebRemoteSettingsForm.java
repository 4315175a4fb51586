package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form for the web remote settings page. The int fields serverPort, rdpDefaultPort and cleanUpDays
 * read 0 when never set. The String fields read null when never set. This class checks no ranges
 * or formats.
 */
public class WebRemoteSettingsForm extends ActionForm
{
    private String protocol;
    private String serverName;
    private int serverPort;
    private String webRDP;
    private int rdpDefaultPort;
    private String webSSH;
    private String sshDefaultPort;
    private String sessionRecording;
    private String credSSP;
    private int cleanUpDays;
    private String save;

    //Getter Setter for protocol
    public String getProtocol(){return protocol;}
    public void setProtocol(String protocol){this.protocol=protocol;}
    //Getter Setter for serverName
    public String getServerName(){return serverName;}
    public void setServerName(String serverName){this.serverName=serverName;}
    //Getter Setter for serverPort
    public int getServerPort(){return serverPort;}
    public void setServerPort(int serverPort){this.serverPort=serverPort;}
    //Getter Setter for webRDP
    public String getWebRDP(){return webRDP;}
    public void setWebRDP(String webRDP){this.webRDP=webRDP;}
	    //Getter Setter for rdpDefaultPort
    public int getRdpDefaultPort(){return rdpDefaultPort;}
    public void setRdpDefaultPort(int rdpDefaultPort){this.rdpDefaultPort=rdpDefaultPort;}
    //Getter Setter for webSSH
    public String getWebSSH(){return webSSH;}
    public void setWebSSH(String webSSH){this.webSSH=webSSH;}
	    //Getter Setter for sshDefaultPort
    public String getSshDefaultPort(){return sshDefaultPort;}
    public void setSshDefaultPort(String sshDefaultPort){this.sshDefaultPort=sshDefaultPort;}
    //Getter Setter for sessionRecording
    public String getSessionRecording(){return sessionRecording;}
    public void setSessionRecording(String sessionRecording){this.sessionRecording=sessionRecording;}
	//Getter Setter for credSSP
    public String getCredSSP(){return credSSP;}
    public void setCredSSP(String credSSP){this.credSSP=credSSP;}
    //Getter Setter for cleanUpDays
    public int getCleanUpDays(){return cleanUpDays;}
    public void setCleanUpDays(int cleanUpDays){this.cleanUpDays=cleanUpDays;}
	//Getter setter for save
	public String getSave(){return save;}
	public void setSave(String save){this.save=save;}
}
