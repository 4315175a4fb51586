/*
 * Holds the mail server settings form as String fields with a getter/setter pair each, covering
 * incoming fetch and outgoing send over plain, EWS, OAuth and Graph connections, plus proxy flags,
 * debug options, body parsing and error-folder handling. Every value is kept as a String,
 * including ports, intervals, thresholds and on/off flags, and many fields start from defaults so
 * a fresh instance already has values before any setter runs. Most setters store their argument
 * unchanged; the flag setters for proxies, debug, disableNewRequest, requireAuthentication, the
 * error folder and error notification go through the private convertCheckBox, which turns null,
 * blank or "off" into "false" and "on" into "true". setExceptionList strips spaces and quotes, and
 * setErrorFolderThreshold replaces an empty value with "10". Each setter writes only its own
 * field, so calls can come in any order.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends ActionForm and keeps all state in instance String fields, so readers must parse numbers
 * and flags themselves: getIncomingPort() on a fresh instance returns the text "110", not the int
 * 110.
 */
public class EMailDefForm extends ActionForm{
	/**
	 * One logger is shared by all instances and named after this class; setDisableNewRequest,
	 * setExceptionList, setEnableDebug and getEnableDebug write to it.
	 */
	private static Logger logger = Logger.getLogger(EMailDefForm.class.getName());
	/**
	 * Starts null rather than "", so getIncomingHost() returns null until a value is set; the same
	 * holds for userName, userPwd, toEmail and the other null-initialised fields.
	 */
	private String incomingHost = null;
	/**
	 * Default shown until setIncomingPort replaces it; nothing in this class checks that the text
	 * is numeric, so "abc" would be stored as is.
	 */
	private String incomingPort = "110";
	private String userName = null;
	private String userPwd = null;
	private String toEmail = null;
	/**
	 * A count kept as text, "1" by default, and stored raw by its setter.
	 */
	private String fetchInterval = "1";
	/**
	 * A "true"/"false" text flag whose setter does not call convertCheckBox, so an "on" passed in
	 * stays "on".
	 */
	private String retainMailOnServer = "false";
	/**
	 * Unlike retainMailOnServer, this flag is normalised by convertCheckBox in its setter, so "on"
	 * is stored as "true".
	 */
	private String disableNewRequest = "false";
	private String incomingEmailType = null;
	private String addEmailSetting = null;
	private String editEmailSetting = null;
	private String mailType = null;
	/**
	 * Null until setExceptionList runs; once set it never contains spaces or quote characters.
	 */
	private String exceptionList = null;
	/**
	 * Normalised through convertCheckBox by setEnableDebug, and every read is logged at FINE
	 * level.
	 */
	private String enableDebug = "false";
	/**
	 * Default of "2", stored raw by its setter with no range check.
	 */
	private String mailDebugPeriodDays = "2";

	private String outgoingPort = "25";
	private String outgoingEmailType = null;
	/**
	 * The outgoing server fields start as "" while most incoming ones start as null, so a fresh
	 * form gives getOutgoingHost() == "" but getIncomingHost() == null.
	 */
	private String outgoingHost = "";
	private String senderName = "";
	private String fromEmail = "";
	private String altOutgoingHost = "";
	/**
	 * Normalised by convertCheckBox, so a null or "off" argument stores "false".
	 */
	private String requireAuthentication = "false";
	/**
	 * Starts null and is stored raw; unlike requireAuthentication, a null argument keeps null here
	 * instead of becoming "false".
	 */
	private String isSameLogin = null;
	private String smtpUserName = "";
	private String smtpPassword = "";
	private String tlsEnabled = "false";
	private String outgoingTlsEnabled = "false";
	private String parseEnabled = "false";
	private String titleString = null;
	private String parseDelimiter = null;
	/**
	 * Default parse sample made of "##KEY=value##" lines joined by "\n"; setSampleContent replaces
	 * the whole text, and nothing here reads or validates it.
	 */
	private String sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Printer##\n##SUBCATEGORY=Tray1##\n##ITEM=Paper Jam##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Printer##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Printer1##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
	private String incomingEwsUrl = "";
	private String incomingEwsEmailAddress = "";
	private String incomingEwsUsername = "";
	private String incomingEwsPassword = "";
	private String outgoingEwsUrl = "";
	private String outgoingEwsUsername = "";
	private String outgoingEwsPassword = "";
	private String ewsSendersName = "";
	private String ewsReplyAddress = "";
	/**
	 * Null until set; incomingMailOption and outgoingMailOption are independent fields that hold
	 * whatever text the setter received.
	 */
	private String incomingMailOption = null;
	private String outgoingMailOption = null;
	
    
	
	//proxy specific (incoming)
	private String incJavaBasicProxyEnabled = "false";
	/**
	 * Like each of the ten proxy flags in these two groups, starts as "false" and changes only
	 * through a setter that applies convertCheckBox, so it holds "true", "false" or an
	 * unrecognised raw value passed through.
	 */
	private String incJavaOauthProxyEnabled = "false";
	private String incEwsBasicProxyEnabled = "false";
	private String incEwsOauthProxyEnabled = "false";
	private String incGraphOauthProxyEnabled = "false";
	
	//proxy specific (outgoing)
	private String outJavaBasicProxyEnabled = "false";
	private String outJavaOauthProxyEnabled = "false";
	private String outEwsBasicProxyEnabled = "false";
	private String outEwsOauthProxyEnabled = "false";
	private String outGraphOauthProxyEnabled = "false";
    
    
    
    //Oauth specific (incoming)
    private String incAuthType = "";
    /**
     * incAuthType and outAuthType both start empty and are stored raw; this class does not
     * interpret their values.
     */
    private String outAuthType = "";
    private String incJavaOauthHost = "";
    private String incJavaOauthUsername = "";
    private String incJavaOauthEmail = "";
    private String incJavaOauthProto = "";
    /**
     * Each connection variant has its own port field, so the OAuth default "993" and
     * incomingPort's "110" never overwrite each other.
     */
    private String incJavaOauthPort = "993";
    /**
     * Starts "false", while outJavaOauthTls starts "true"; neither setter normalises its value.
     */
    private String incJavaOauthTls = "false";
    private String incJavaOauthClientId = "";
    private String incJavaOauthClientSecret = "";
    private String incJavaOauthAuthUrl = "";
    private String incJavaOauthTokenUrl = "";
    private String incJavaOauthScope = "";
    private String incEwsOauthConnectUrl = "";
    private String incEwsOauthEmail = "";
    private String incEwsOauthUsername = "";
    private String incEwsOauthClientId = "";
    private String incEwsOauthClientSecret = "";
    private String incEwsOauthAuthUrl = "";
    private String incEwsOauthTokenUrl = "";
    private String incEwsOauthScope = "";
    
    //Oauth specific (outgoing)
    private String outJavaOauthHost = "";
    private String outJavaOauthAltHost = "";
    private String outJavaOauthSenderName = "";
    private String outJavaOauthEmail = "";
    private String outJavaOauthUsername = "";
    private String outJavaOauthProto = "";
    private String outJavaOauthTls = "true";
    /**
     * Default "587" for this outgoing variant, kept apart from outgoingPort's "25".
     */
    private String outJavaOauthPort = "587";
    private String outJavaOauthClientId = "";
    private String outJavaOauthClientSecret = "";
    private String outJavaOauthAuthUrl = "";
    private String outJavaOauthTokenUrl = "";
    private String outJavaOauthScope = "";
    private String outEwsOauthConnectUrl = "";
    private String outEwsOauthUsername = "";
    private String outEwsOauthSenderName = "";
    private String outEwsOauthEmail = "";
    private String outEwsOauthClientId = "";
    private String outEwsOauthClientSecret = "";
    private String outEwsOauthAuthUrl = "";
    private String outEwsOauthTokenUrl = "";
    private String outEwsOauthScope = "";
	
    //graph OAuth specific
    private String incGraphEndpoint = "https://graph.microsoft.com/v1.0";
    private String incGraphEmail = "";
    private String incGraphOauthClientId = "";
    private String incGraphOauthClientSecret = "";
    private String incGraphOauthAuthUrl = "";
    private String incGraphOauthTokenUrl = "";
    /**
     * Comma-separated list of scopes; setIncGraphOauthScope replaces the whole list instead of
     * adding to it.
     */
    private String incGraphOauthScope = "Mail.ReadWrite,offline_access";

    private String outGraphEndpoint = "https://graph.microsoft.com/v1.0";
    private String outGraphEmail = "";
    private String outGraphOauthClientId = "";
    private String outGraphOauthClientSecret = "";
    private String outGraphOauthAuthUrl = "";
    private String outGraphOauthTokenUrl = "";
    /**
     * Outgoing default scope list; it holds one more entry than the incoming default and is
     * likewise replaced whole by its setter.
     */
    private String outGraphOauthScope = "Mail.ReadWrite,Mail.Send.Shared,offline_access";

    //Error Folder specific
    private String errorFolderOption = "false";
    /**
     * Null until set and stored raw.
     */
    private String errorFolderName = null;
    /**
     * Default "100" only applies before any call to the setter; passing "" to
     * setErrorFolderThreshold stores "10" instead.
     */
    private String errorFolderThreshold = "100";
    /**
     * Normalised by convertCheckBox in setErrorNotification.
     */
    private String errorNotification = "false";
    

	public String getIncomingEwsEmailAddress() {
		return incomingEwsEmailAddress;
	}
	/**
	 * Stored raw; this address is separate from incEwsOauthEmail, which the OAuth variant uses.
	 */
	public void setIncomingEwsEmailAddress(String incomingEwsEmailAddress) {
		this.incomingEwsEmailAddress = incomingEwsEmailAddress;
	}

	public void setIncomingHost(String incomingHost){
		this.incomingHost = incomingHost;
	}
	public String getIncomingHost(){
		return (this.incomingHost);
	}

	//outgoing host
	public void setOutgoingHost(String outgoingHost){
		this.outgoingHost = outgoingHost;
	}
	public String getOutgoingHost(){
		return (this.outgoingHost);
	}

	public void setUserName(String userName){
		this.userName = userName;
	}
	public String getUserName(){
		return (this.userName);
	}

	//sendername
	public void setSenderName(String senderName){
		this.senderName = senderName;
	}
	public String getSenderName(){
		return (this.senderName);
	}

	/**
	 * The password is held as plain text in this field and returned unchanged by getUserPwd.
	 */
	public void setUserPwd(String userPwd){
		this.userPwd = userPwd;
	}
	public String getUserPwd(){
		return (this.userPwd);
	}

	//from email
	public void setFromEmail(String fromEmail){
		this.fromEmail = fromEmail;
	}
	public String getFromEmail(){
		return (this.fromEmail);
	}

	public void setToEmail(String toEmail){
		this.toEmail = toEmail;
	}
	public String getToEmail(){
		return (this.toEmail);
	}

	public void setFetchInterval(String fetchInterval){
		this.fetchInterval = fetchInterval;
	}
	public String getFetchInterval(){
		return (this.fetchInterval);
	}

	/**
	 * Stores the argument as given, without convertCheckBox, so callers must pass "true" or
	 * "false" themselves.
	 */
	public void setRetainMailOnServer(String retainMailOnServer){
		this.retainMailOnServer = retainMailOnServer;
	}
	public String getRetainMailOnServer(){
		return this.retainMailOnServer;
	}

	/**
	 * Logs the raw argument at INFO before converting it, so "on" appears in the log while "true"
	 * is stored; a null argument is logged as null and stored as "false".
	 */
	public void setDisableNewRequest(String disableNewRequest){
		logger.log(Level.INFO, "setting disableNewRequest...{0}", disableNewRequest);
		this.disableNewRequest = convertCheckBox(disableNewRequest);
	}
	public String getDisableNewRequest(){
		return this.disableNewRequest;
	}

	public void setIncomingEmailType(String incomingEmailType){
		this.incomingEmailType = incomingEmailType;
	}
	public String getIncomingEmailType(){
		return (this.incomingEmailType);
	}

	/**
	 * No parsing or range check happens here; the text goes straight into incomingPort.
	 */
	public void setIncomingPort(String port){
		this.incomingPort = port;
	}

	public String getIncomingPort(){
		return (this.incomingPort);
	}

	// outgoing port
	public void setOutgoingPort(String outgoingPort){
		this.outgoingPort = outgoingPort;
	}

	public String getOutgoingPort(){
		return (this.outgoingPort);
	}

	/**
	 * Stored raw; there is no fixed set of accepted types in this class.
	 */
	public void setOutgoingEmailType(String type){
		this.outgoingEmailType = type;
	}

	public String getOutgoingEmailType() {
		return this.outgoingEmailType;
	}

	// alternate outgoing host
	public void setAltOutgoingHost(String altOutgoingHost){
		this.altOutgoingHost = altOutgoingHost;
	}
	public String getAltOutgoingHost(){
		return (this.altOutgoingHost);
	}

	public void setAddEmailSetting(String addEmailSetting){
		this.addEmailSetting = addEmailSetting;
	}
	public String getAddEmailSetting(){
		return (this.addEmailSetting);
	}

	public void setEditEmailSetting(String editEmailSetting){
		this.editEmailSetting = editEmailSetting;
	}
	public String getEditEmailSetting(){
		return (this.editEmailSetting);
	}

	public void setMailType(String mailType){
		this.mailType = mailType;
	}
	public String getMailType(){
		return (this.mailType);
	}

	// authentication for outgoing
	public void setRequireAuthentication(String requireAuthenticationArg){
		requireAuthentication = convertCheckBox(requireAuthenticationArg);
	}
	public String getRequireAuthentication(){
		return (this.requireAuthentication);
	}

	// outgoing is same ?
	public void setIsSameLogin(String isSameLoginArg){
		isSameLogin = isSameLoginArg;
	}

	public String getIsSameLogin(){
		return (this.isSameLogin);
	}

	// smtp username
	public void setSmtpUserName(String smtpUserNameArg){
		smtpUserName = smtpUserNameArg;
	}
	public String getSmtpUserName(){
		return (this.smtpUserName);
	}

	// smtp password
	public void setSmtpPassword(String smtpPasswordArg){
		smtpPassword = smtpPasswordArg;
	}

	public String getSmtpPassword(){
		return (this.smtpPassword);
	}

	// incoming parse enabled
	public String getParseEnabled(){
		return(parseEnabled);
	}
	/**
	 * Stored raw, so this flag may hold "on" rather than "true" depending on what the caller
	 * sends.
	 */
	public void setParseEnabled(String value){
		parseEnabled = value;
	}

	// incoming title string
	public String getTitleString(){
		return(titleString);
	}
	public void setTitleString(String value){
		titleString = value;
	}

	// incoming parse delimiter
	public String getParseDelimiter(){
		return(parseDelimiter);
	}
	public void setParseDelimiter(String value){
		parseDelimiter = value;
	}

	public String getSampleContent(){
		return(sampleContent);
	}
	/**
	 * Replaces the built-in sample entirely, and null is accepted.
	 */
	public void setSampleContent(String value){
		sampleContent = value;
	}

	public String getTlsEnabled(){
		return(tlsEnabled);
	}
	/**
	 * This incoming TLS flag is independent of outgoingTlsEnabled and of the OAuth TLS fields, and
	 * it is stored raw.
	 */
	public void setTlsEnabled(String value){
		tlsEnabled = value;
	}

	public String getOutgoingTlsEnabled(){
		return (this.outgoingTlsEnabled);
	}
	public void setOutgoingTlsEnabled(String value){
		outgoingTlsEnabled = value;
	}

	/**
	 * Logs the raw list at INFO, then strips characters before storing it.
	 */
	public void setExceptionList(String exceptionList) {
		logger.log(Level.INFO, "setting exceptionList...{0}", exceptionList);
		exceptionList = exceptionList.replaceAll("[ '\"]", "");
		this.exceptionList = exceptionList;
	}
	
	public String getExceptionList() {
		return this.exceptionList;
	}

	/**
	 * Logs at FINE, so the message appears only when that level is enabled for this logger; the
	 * stored value is the converted one.
	 */
	public void setEnableDebug(String enableDebug){
		logger.log(Level.FINE, "setting enableDebug...{0}", enableDebug);
		this.enableDebug = convertCheckBox(enableDebug);
	}
	/**
	 * Each read writes a FINE log entry, so code that calls this getter often produces one entry
	 * per call when FINE is enabled.
	 */
	public String getEnableDebug(){
		logger.log(Level.FINE, "getting enableDebug...{0}", this.enableDebug);
		return this.enableDebug;
	}

	/**
	 * Stored raw; no check that the text is a positive number.
	 */
	public void setMailDebugPeriodDays(String mailDebugPeriodDays){
		this.mailDebugPeriodDays = mailDebugPeriodDays;
	}
	public String getMailDebugPeriodDays(){
		return this.mailDebugPeriodDays;
	}
	
	//Incoming EWS Specific
	public void setIncomingEwsUrl(String url) {
		incomingEwsUrl = url;
	}
	public String getIncomingEwsUrl() {
		return incomingEwsUrl;
	}
	public void setIncomingEwsUsername(String username) {
		incomingEwsUsername = username;
	}
	public String getIncomingEwsUsername() {
		return incomingEwsUsername;
	}
	/**
	 * Kept as plain text and returned unchanged by getIncomingEwsPassword.
	 */
	public void setIncomingEwsPassword(String pwd) {
		incomingEwsPassword = pwd;
	}
	public String getIncomingEwsPassword() {
		return incomingEwsPassword;
	}
	
	// Outgoing EWS specific
	public void setOutgoingEwsUrl(String url) {
		outgoingEwsUrl = url;
	}
	public String getOutgoingEwsUrl() {
		return outgoingEwsUrl;
	}
	public void setOutgoingEwsUsername(String username) {
		outgoingEwsUsername = username;
	}
	public String getOutgoingEwsUsername() {
		return outgoingEwsUsername;
	}
	public void setOutgoingEwsPassword(String pwd) {
		outgoingEwsPassword = pwd;
	}
	public String getOutgoingEwsPassword() {
		return outgoingEwsPassword;
	}
	/**
	 * ewsSendersName and ewsReplyAddress start as "" and are stored raw; they are separate from
	 * the OAuth sender fields.
	 */
	public String getEwsSendersName() {
		return ewsSendersName;
	}
	public void setEwsSendersName(String name) {
		ewsSendersName = name;
	}
	public String getEwsReplyAddress() {
		return ewsReplyAddress;
	}
	public void setEwsReplyAddress(String address) {
		ewsReplyAddress = address;
	}
	
	/**
	 * Returns null on a fresh instance, since the field has no default.
	 */
	public String getIncomingMailOption() {
		return incomingMailOption;
    }

    public void setIncomingMailOption(String incomingMailoption) {
    	this.incomingMailOption = incomingMailoption;
    }

    public String getOutgoingMailOption() {
    	return outgoingMailOption;
    }

    public void setOutgoingMailOption(String outgoingMailoption) {
    	this.outgoingMailOption = outgoingMailoption;
    }

    /**
     * The accessors from here through setOutEwsOauthSenderName are plain reads and writes; port
     * and TLS values among them stay text, and no normalisation is applied.
     */
    public String getIncJavaOauthClientId() {
        return incJavaOauthClientId;
    }

    public void setIncJavaOauthClientId(String incJavaOauthClientId) {
        this.incJavaOauthClientId = incJavaOauthClientId;
    }

    public String getIncJavaOauthClientSecret() {
        return incJavaOauthClientSecret;
    }

    public void setIncJavaOauthClientSecret(String incJavaOauthClientSecret) {
        this.incJavaOauthClientSecret = incJavaOauthClientSecret;
    }

    public String getIncJavaOauthAuthUrl() {
        return incJavaOauthAuthUrl;
    }

    public void setIncJavaOauthAuthUrl(String incJavaOauthAuthUrl) {
        this.incJavaOauthAuthUrl = incJavaOauthAuthUrl;
    }

    public String getIncJavaOauthTokenUrl() {
        return incJavaOauthTokenUrl;
    }

    public void setIncJavaOauthTokenUrl(String incJavaOauthTokenUrl) {
        this.incJavaOauthTokenUrl = incJavaOauthTokenUrl;
    }

    public String getIncJavaOauthScope() {
        return incJavaOauthScope;
    }

    public void setIncJavaOauthScope(String incJavaOauthScope) {
        this.incJavaOauthScope = incJavaOauthScope;
    }
    
    public String getIncJavaOauthHost() {
        return incJavaOauthHost;
    }

    public void setIncJavaOauthHost(String incJavaOauthHost) {
        this.incJavaOauthHost = incJavaOauthHost;
    }

    public String getIncJavaOauthUsername() {
        return incJavaOauthUsername;
    }

    public void setIncJavaOauthUsername(String incJavaOauthUsername) {
        this.incJavaOauthUsername = incJavaOauthUsername;
    }

    public String getIncJavaOauthEmail() {
        return incJavaOauthEmail;
    }

    public void setIncJavaOauthEmail(String incJavaOauthEmail) {
        this.incJavaOauthEmail = incJavaOauthEmail;
    }

    public String getIncJavaOauthProto() {
        return incJavaOauthProto;
    }

    public void setIncJavaOauthProto(String incJavaOauthProto) {
        this.incJavaOauthProto = incJavaOauthProto;
    }

    /**
     * Returns "993" until setIncJavaOauthPort replaces it.
     */
    public String getIncJavaOauthPort() {
        return incJavaOauthPort;
    }

    public void setIncJavaOauthPort(String incJavaOauthPort) {
        this.incJavaOauthPort = incJavaOauthPort;
    }

    public String getIncEwsOauthConnectUrl() {
        return incEwsOauthConnectUrl;
    }

    public void setIncEwsOauthConnectUrl(String incEwsOauthConnectUrl) {
        this.incEwsOauthConnectUrl = incEwsOauthConnectUrl;
    }

    public String getIncEwsOauthEmail() {
        return incEwsOauthEmail;
    }	

    public void setIncEwsOauthEmail(String incEwsOauthEmail) {
        this.incEwsOauthEmail = incEwsOauthEmail;
    }

    public String getIncEwsOauthUsername() {
        return incEwsOauthUsername;
    }

    public void setIncEwsOauthUsername(String incEwsOauthUsername) {
        this.incEwsOauthUsername = incEwsOauthUsername;
    }

    public String getIncEwsOauthClientId() {
        return incEwsOauthClientId;
    }

    public void setIncEwsOauthClientId(String incEwsOauthClientId) {
        this.incEwsOauthClientId = incEwsOauthClientId;
    }

    public String getIncEwsOauthClientSecret() {
        return incEwsOauthClientSecret;
    }

    public void setIncEwsOauthClientSecret(String incEwsOauthClientSecret) {
        this.incEwsOauthClientSecret = incEwsOauthClientSecret;
    }

    public String getIncEwsOauthAuthUrl() {
        return incEwsOauthAuthUrl;
    }

    public void setIncEwsOauthAuthUrl(String incEwsOauthAuthUrl) {
        this.incEwsOauthAuthUrl = incEwsOauthAuthUrl;
    }

    public String getIncEwsOauthTokenUrl() {
        return incEwsOauthTokenUrl;
    }

    public void setIncEwsOauthTokenUrl(String incEwsOauthTokenUrl) {
        this.incEwsOauthTokenUrl = incEwsOauthTokenUrl;
    }

    public String getIncEwsOauthScope() {
        return incEwsOauthScope;
    }

    public void setIncEwsOauthScope(String incEwsOauthScope) {
        this.incEwsOauthScope = incEwsOauthScope;
    }

    public String getOutJavaOauthHost() {
        return outJavaOauthHost;
    }

    public void setOutJavaOauthHost(String outJavaOauthHost) {
        this.outJavaOauthHost = outJavaOauthHost;
    }

    public String getOutJavaOauthEmail() {
        return outJavaOauthEmail;
    }

    public void setOutJavaOauthEmail(String outJavaOauthEmail) {
        this.outJavaOauthEmail = outJavaOauthEmail;
    }

    public String getOutJavaOauthProto() {
        return outJavaOauthProto;
    }

    public void setOutJavaOauthProto(String outJavaOauthProto) {
        this.outJavaOauthProto = outJavaOauthProto;
    }

    /**
     * Returns "true" by default, the only TLS flag here that starts enabled.
     */
    public String getOutJavaOauthTls() {
        return outJavaOauthTls;
    }

    public void setOutJavaOauthTls(String outJavaOauthTls) {
        this.outJavaOauthTls = outJavaOauthTls;
    }

    public String getOutJavaOauthPort() {
        return outJavaOauthPort;
    }

    public void setOutJavaOauthPort(String outJavaOauthPort) {
        this.outJavaOauthPort = outJavaOauthPort;
    }

    public String getOutJavaOauthClientId() {
        return outJavaOauthClientId;
    }

    public void setOutJavaOauthClientId(String outJavaOauthClientId) {
        this.outJavaOauthClientId = outJavaOauthClientId;
    }

    public String getOutJavaOauthClientSecret() {
        return outJavaOauthClientSecret;
    }

    public void setOutJavaOauthClientSecret(String outJavaOauthClientSecret) {
        this.outJavaOauthClientSecret = outJavaOauthClientSecret;
    }

    public String getOutJavaOauthAuthUrl() {
        return outJavaOauthAuthUrl;
    }

    public void setOutJavaOauthAuthUrl(String outJavaOauthAuthUrl) {
        this.outJavaOauthAuthUrl = outJavaOauthAuthUrl;
    }

    public String getOutJavaOauthTokenUrl() {
        return outJavaOauthTokenUrl;
    }

    public void setOutJavaOauthTokenUrl(String outJavaOauthTokenUrl) {
        this.outJavaOauthTokenUrl = outJavaOauthTokenUrl;
    }

    public String getOutJavaOauthScope() {
        return outJavaOauthScope;
    }

    public void setOutJavaOauthScope(String outJavaOauthScope) {
        this.outJavaOauthScope = outJavaOauthScope;
    }

    public String getOutEwsOauthConnectUrl() {
        return outEwsOauthConnectUrl;
    }

    public void setOutEwsOauthConnectUrl(String outEwsOauthConnectUrl) {
        this.outEwsOauthConnectUrl = outEwsOauthConnectUrl;
    }

    public String getOutEwsOauthUsername() {
        return outEwsOauthUsername;
    }

    public void setOutEwsOauthUsername(String outEwsOauthUsername) {
        this.outEwsOauthUsername = outEwsOauthUsername;
    }

    public String getOutEwsOauthEmail() {
        return outEwsOauthEmail;
    }

    public void setOutEwsOauthEmail(String outEwsOauthEmail) {
        this.outEwsOauthEmail = outEwsOauthEmail;
    }

    public String getOutEwsOauthClientId() {
        return outEwsOauthClientId;
    }

    public void setOutEwsOauthClientId(String outEwsOauthClientId) {
        this.outEwsOauthClientId = outEwsOauthClientId;
    }

    public String getOutEwsOauthClientSecret() {
        return outEwsOauthClientSecret;
    }

    public void setOutEwsOauthClientSecret(String outEwsOauthClientSecret) {
        this.outEwsOauthClientSecret = outEwsOauthClientSecret;
    }

    public String getOutEwsOauthAuthUrl() {
        return outEwsOauthAuthUrl;
    }

    public void setOutEwsOauthAuthUrl(String outEwsOauthAuthUrl) {
        this.outEwsOauthAuthUrl = outEwsOauthAuthUrl;
    }

    public String getOutEwsOauthTokenUrl() {
        return outEwsOauthTokenUrl;
    }

    public void setOutEwsOauthTokenUrl(String outEwsOauthTokenUrl) {
        this.outEwsOauthTokenUrl = outEwsOauthTokenUrl;
    }

    public String getOutEwsOauthScope() {
        return outEwsOauthScope;
    }

    public void setOutEwsOauthScope(String outEwsOauthScope) {
        this.outEwsOauthScope = outEwsOauthScope;
    }

    public String getIncJavaOauthTls() {
        return incJavaOauthTls;
    }

    public void setIncJavaOauthTls(String incJavaOauthTls) {
        this.incJavaOauthTls = incJavaOauthTls;
    }

    public String getOutJavaOauthAltHost() {
        return outJavaOauthAltHost;
    }

    public void setOutJavaOauthAltHost(String outJavaOauthAltHost) {
        this.outJavaOauthAltHost = outJavaOauthAltHost;
    }

    public String getOutJavaOauthSenderName() {
        return outJavaOauthSenderName;
    }

    public void setOutJavaOauthSenderName(String outJavaOauthSenderName) {
        this.outJavaOauthSenderName = outJavaOauthSenderName;
    }

    public String getOutJavaOauthUsername() {
        return outJavaOauthUsername;
    }

    public void setOutJavaOauthUsername(String outJavaOauthUsername) {
        this.outJavaOauthUsername = outJavaOauthUsername;
    }

    public String getOutEwsOauthSenderName() {
        return outEwsOauthSenderName;
    }

    public void setOutEwsOauthSenderName(String outEwsOauthSenderName) {
        this.outEwsOauthSenderName = outEwsOauthSenderName;
    }
    
    /**
     * Returns "" on a fresh instance; whoever reads it decides what each value means.
     */
    public String getIncAuthType() {
        return incAuthType;
    }

    public void setIncAuthType(String incAuthType) {
        this.incAuthType = incAuthType;
    }

    public String getOutAuthType() {
        return outAuthType;
    }

    public void setOutAuthType(String outAuthType) {
        this.outAuthType = outAuthType;
    }

    public String getIncJavaBasicProxyEnabled() {
        return incJavaBasicProxyEnabled;
    }

    /**
     * Every proxy setter from here to setOutGraphOauthProxyEnabled converts its argument, so a
     * null argument stores "false" and "On" stores "true".
     */
    public void setIncJavaBasicProxyEnabled(String incJavaBasicProxyEnabled) {
        this.incJavaBasicProxyEnabled = convertCheckBox(incJavaBasicProxyEnabled);
    }

    public String getIncJavaOauthProxyEnabled() {
        return incJavaOauthProxyEnabled;
    }

    public void setIncJavaOauthProxyEnabled(String incJavaOauthProxyEnabled) {
        this.incJavaOauthProxyEnabled = convertCheckBox(incJavaOauthProxyEnabled);
    }

    public String getIncEwsBasicProxyEnabled() {
        return incEwsBasicProxyEnabled;
    }

    public void setIncEwsBasicProxyEnabled(String incEwsBasicProxyEnabled) {
        this.incEwsBasicProxyEnabled = convertCheckBox(incEwsBasicProxyEnabled);
    }

    public String getIncEwsOauthProxyEnabled() {
        return incEwsOauthProxyEnabled;
    }

    public void setIncEwsOauthProxyEnabled(String incEwsOauthProxyEnabled) {
        this.incEwsOauthProxyEnabled = convertCheckBox(incEwsOauthProxyEnabled);
    }

    public String getIncGraphOauthProxyEnabled() {
        return incGraphOauthProxyEnabled;
    }

    public void setIncGraphOauthProxyEnabled(String incGraphOauthProxyEnabled) {
        this.incGraphOauthProxyEnabled = convertCheckBox(incGraphOauthProxyEnabled);
    }

    public String getOutJavaBasicProxyEnabled() {
        return outJavaBasicProxyEnabled;
    }

    public void setOutJavaBasicProxyEnabled(String outJavaBasicProxyEnabled) {
        this.outJavaBasicProxyEnabled = convertCheckBox(outJavaBasicProxyEnabled);
    }

    public String getOutJavaOauthProxyEnabled() {
        return outJavaOauthProxyEnabled;
    }

    public void setOutJavaOauthProxyEnabled(String outJavaOauthProxyEnabled) {
        this.outJavaOauthProxyEnabled = convertCheckBox(outJavaOauthProxyEnabled);
    }

    public String getOutEwsBasicProxyEnabled() {
        return outEwsBasicProxyEnabled;
    }

    public void setOutEwsBasicProxyEnabled(String outEwsBasicProxyEnabled) {
        this.outEwsBasicProxyEnabled = convertCheckBox(outEwsBasicProxyEnabled);
    }

    public String getOutEwsOauthProxyEnabled() {
        return outEwsOauthProxyEnabled;
    }

    public void setOutEwsOauthProxyEnabled(String outEwsOauthProxyEnabled) {
        this.outEwsOauthProxyEnabled = convertCheckBox(outEwsOauthProxyEnabled);
    }

    public String getOutGraphOauthProxyEnabled() {
        return outGraphOauthProxyEnabled;
    }

    public void setOutGraphOauthProxyEnabled(String outGraphOauthProxyEnabled) {
        this.outGraphOauthProxyEnabled = convertCheckBox(outGraphOauthProxyEnabled);
    }
    
	public String getErrorFolderOption() {
		return errorFolderOption;
	}

	/**
	 * Converts the argument, so null or "" turns the option off as "false".
	 */
	public void setErrorFolderOption(String errorFolderOption) {
		this.errorFolderOption = convertCheckBox(errorFolderOption);
	}

	public String getErrorFolderName() {
		return errorFolderName;
	}

	public void setErrorFolderName(String errorFolderName) {
		this.errorFolderName = errorFolderName;
	}

	public String getErrorFolderThreshold() {
		return errorFolderThreshold;
	}

	/**
	 * Only the exact empty string is replaced: "" stores "10", "50" stores "50", "  " is stored as
	 * is, and null is stored as null because "".equals(null) is false.
	 */
	public void setErrorFolderThreshold(String errorFolderThreshold) {
		this.errorFolderThreshold = "".equals(errorFolderThreshold)?"10":errorFolderThreshold;
	}

	public String getErrorNotification() {
		return errorNotification;
	}

	/**
	 * Converted like the other flags, so an absent value becomes "false".
	 */
	public void setErrorNotification(String errorNotification) {
		this.errorNotification = convertCheckBox(errorNotification);
	}

	// incoming endpoint
    public String getIncGraphEndpoint() {
        return this.incGraphEndpoint;
    }

    /**
     * The Graph default exists only at construction; passing null or "" here stores that value
     * rather than restoring the default.
     */
    public void setIncGraphEndpoint(String incGraphEndpoint) {
        this.incGraphEndpoint = incGraphEndpoint;
    }

    // incoming email
    public String getIncGraphEmail() {
        return this.incGraphEmail;
    }

    public void setIncGraphEmail(String incGraphEmail) {
        this.incGraphEmail = incGraphEmail;
    }

    // incoming client id
    public String getIncGraphOauthClientId() {
        return this.incGraphOauthClientId;
    }

    public void setIncGraphOauthClientId(String incGraphOauthClientId) {
        this.incGraphOauthClientId = incGraphOauthClientId;
    }

    // incoming client secret
    public String getIncGraphOauthClientSecret() {
        return this.incGraphOauthClientSecret;
    }

    public void setIncGraphOauthClientSecret(String incGraphOauthClientSecret) {
        this.incGraphOauthClientSecret = incGraphOauthClientSecret;
    }

    // incoming auth endpoint
    public String getIncGraphOauthAuthUrl() {
        return this.incGraphOauthAuthUrl;
    }

    public void setIncGraphOauthAuthUrl(String incGraphOauthAuthUrl) {
        this.incGraphOauthAuthUrl = incGraphOauthAuthUrl;
    }

    // incoming token endpoint
    public String getIncGraphOauthTokenUrl() {
        return this.incGraphOauthTokenUrl;
    }

    public void setIncGraphOauthTokenUrl(String incGraphOauthTokenUrl) {
        this.incGraphOauthTokenUrl = incGraphOauthTokenUrl;
    }

    // incoming scope
    public String getIncGraphOauthScope() {
        return this.incGraphOauthScope;
    }

    /**
     * Replaces the default two-scope list as a single string; no splitting or checks are done on
     * the commas.
     */
    public void setIncGraphOauthScope(String incGraphOauthScope) {
        this.incGraphOauthScope = incGraphOauthScope;
    }

    // outgoing endpoint
    public String getOutGraphEndpoint() {
        return this.outGraphEndpoint;
    }

    public void setOutGraphEndpoint(String outGraphEndpoint) {
        this.outGraphEndpoint = outGraphEndpoint;
    }

    // sender's email
    public String getOutGraphEmail() {
        return this.outGraphEmail;
    }

    public void setOutGraphEmail(String outGraphEmail) {
        this.outGraphEmail = outGraphEmail;
    }

    // outgoing client id
    public String getOutGraphOauthClientId() {
        return this.outGraphOauthClientId;
    }

    public void setOutGraphOauthClientId(String outGraphOauthClientId) {
        this.outGraphOauthClientId = outGraphOauthClientId;
    }

    // outgoing client secret
    public String getOutGraphOauthClientSecret() {
        return this.outGraphOauthClientSecret;
    }

    public void setOutGraphOauthClientSecret(String outGraphOauthClientSecret) {
        this.outGraphOauthClientSecret = outGraphOauthClientSecret;
    }

    // outgoing auth endpoint
    public String getOutGraphOauthAuthUrl() {
        return this.outGraphOauthAuthUrl;
    }

    public void setOutGraphOauthAuthUrl(String outGraphOauthAuthUrl) {
        this.outGraphOauthAuthUrl = outGraphOauthAuthUrl;
    }

    // outgoing token endpoint
    public String getOutGraphOauthTokenUrl() {
        return this.outGraphOauthTokenUrl;
    }

    public void setOutGraphOauthTokenUrl(String outGraphOauthTokenUrl) {
        this.outGraphOauthTokenUrl = outGraphOauthTokenUrl;
    }

    // outgoing scope
    public String getOutGraphOauthScope() {
        return this.outGraphOauthScope;
    }

    /**
     * Stored raw, so clearing it leaves "" rather than the default scope list.
     */
    public void setOutGraphOauthScope(String outGraphOauthScope) {
        this.outGraphOauthScope = outGraphOauthScope;
    }

    /**
     * Shared normaliser for all on/off setters: null, "" or "  " give "false", "OFF" gives
     * "false", "On" gives "true", while "true", "false" or "yes" come back unchanged.
     */
    private String convertCheckBox(String checkbox) {
        // Return false if provided value is null, empty or "off", return true if value is "on" and retain the same value otherwise
        if (checkbox == null || checkbox.trim().isEmpty() || "off".equalsIgnoreCase(checkbox)) {
            // String.valueOf(Boolean.FALSE) yields the text "false", the same form the field
            // defaults use.
            return String.valueOf(Boolean.FALSE);
        } else if ("on".equalsIgnoreCase(checkbox)) {
            return String.valueOf(Boolean.TRUE);
        } else {
            // Passing other values through lets callers that already send "true" or "false" keep
            // them unchanged.
            return checkbox;
        }
    }
    
	/**
	 * Both trust store fields start null and are stored raw by their setters, with no conversion.
	 */
	private String incCustomTrustStore = null;
	private String outCustomTrustStore = null;
	
	public String getIncCustomTrustStore() {
		return incCustomTrustStore;
	}
	public void setIncCustomTrustStore(String incCustomTrustStore) {
		this.incCustomTrustStore = incCustomTrustStore;
	}
	public String getOutCustomTrustStore() {
		return outCustomTrustStore;
	}
	public void setOutCustomTrustStore(String outCustomTrustStore) {
		this.outCustomTrustStore = outCustomTrustStore;
	}
}
