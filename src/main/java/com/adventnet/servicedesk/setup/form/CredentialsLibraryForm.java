/*
 * Holds one credential entry as separate String fields, grouped by access method: SNMP, SNMP v3
 * with its authentication and encryption settings, SSH/Telnet with an optional private key, VM,
 * HTTP, RDS, and a generic user name and password. Each field has one getter and one setter that
 * return or assign it directly. No accessor validates, converts or links fields. Every field
 * starts as null, so each getter returns null until its setter runs. Ports, timeouts, retry counts
 * and values such as usePublicKeyAuth and saveCredential are all kept as text, and any parsing is
 * left to the code that reads them.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Adds state only and overrides no superclass method, so whatever ActionForm does with an instance
 * is unchanged.
 */
public class CredentialsLibraryForm extends ActionForm {
	/**
	 * The entry id and protocol id are both plain strings; nothing here checks that they agree
	 * with each other or that they parse as numbers.
	 */
	private String credentialId = null;
	private String protocolId = null;
	private String name = null;
	private String description = null;
	private String snmpRead = null;
	/**
	 * The first SNMP group has its own port, timeout and retry fields, separate from the v3 ones
	 * below, so reading one group never falls back to the other.
	 */
	private String snmpPort = null;
	private String snmpTimeOut = null;
	private String snmpRetries = null;
	private String snmpV3UserName = null;
	private String snmpV3ContextName = null;
	private String snmpV3AuthProtocol = null;
	private String snmpV3AuthPwd = null;
	private String snmpV3EncryptProtocol = null;
	private String snmpV3EncryptPwd = null;
	private String snmpV3Port = null;
	private String snmpV3Timeout = null;
	private String snmpV3Retries = null;
	/**
	 * The generic user name and password are separate from the SSH/Telnet, VM and RDS pairs, and
	 * each pair is set and read on its own.
	 */
	private String userName = null;
	private String password = null;
	private String sshTelnetPort = null;
	private String sshTelnetTimeout = null;
	private String sshTelnetUsername = null;
	private String sshTelnetPassword = null;
	/**
	 * This is a flag kept as a String rather than a boolean, so null is the unset state, and which
	 * text means enabled is decided by whoever reads it.
	 */
	private String usePublicKeyAuth = null;
	/**
	 * The whole private key text is held in this one field, with no size limit or format check.
	 */
	private String sshPrivateKey = null;
	private String vmUsername = null;
	private String vmPassword = null;
	private String httpPort = null;
	private String httpTimeout = null;
	private String saveCredential = null;

	//RDS
    private String rdsDomainName = null;
    private String rdsUserName= null;
    private String rdsPassword = null;
    
	public String getCredentialId() {
		return credentialId;
	}
	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}
	public String getHttpTimeout() {
		return httpTimeout;
	}
	public void setHttpTimeout(String httpTimeout) {
		this.httpTimeout = httpTimeout;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getProtocolId() {
		return protocolId;
	}
	public void setProtocolId(String protocolId) {
		this.protocolId = protocolId;
	}
	public String getSaveCredential() {
		return saveCredential;
	}
	public void setSaveCredential(String saveCredential) {
		this.saveCredential = saveCredential;
	}
	public String getSnmpPort() {
		return snmpPort;
	}
	public void setSnmpPort(String snmpPort) {
		this.snmpPort = snmpPort;
	}
	public String getSnmpRead() {
		return snmpRead;
	}
	public void setSnmpRead(String snmpRead) {
		this.snmpRead = snmpRead;
	}
	public String getSnmpRetries() {
		return snmpRetries;
	}
	public void setSnmpRetries(String snmpRetries) {
		this.snmpRetries = snmpRetries;
	}
	/**
	 * The bean property here is snmpTimeOut with a capital O, while the v3 field is snmpV3Timeout,
	 * so renaming either accessor changes the property name seen through bean introspection.
	 */
	public String getSnmpTimeOut() {
		return snmpTimeOut;
	}
	public void setSnmpTimeOut(String snmpTimeOut) {
		this.snmpTimeOut = snmpTimeOut;
	}
	public String getSnmpV3AuthProtocol() {
		return snmpV3AuthProtocol;
	}
	public void setSnmpV3AuthProtocol(String snmpV3AuthProtocol) {
		this.snmpV3AuthProtocol = snmpV3AuthProtocol;
	}
	public String getSnmpV3AuthPwd() {
		return snmpV3AuthPwd;
	}
	public void setSnmpV3AuthPwd(String snmpV3AuthPwd) {
		this.snmpV3AuthPwd = snmpV3AuthPwd;
	}
	public String getSnmpV3ContextName() {
		return snmpV3ContextName;
	}
	public void setSnmpV3ContextName(String snmpV3ContextName) {
		this.snmpV3ContextName = snmpV3ContextName;
	}
	public String getSnmpV3EncryptPwd() {
		return snmpV3EncryptPwd;
	}
	public void setSnmpV3EncryptPwd(String snmpV3EncryptPwd) {
		this.snmpV3EncryptPwd = snmpV3EncryptPwd;
	}
	public String getSnmpV3EncryptProtocol() {
		return snmpV3EncryptProtocol;
	}
	public void setSnmpV3EncryptProtocol(String snmpV3EncryptProtocol) {
		this.snmpV3EncryptProtocol = snmpV3EncryptProtocol;
	}
	public String getSnmpV3Port() {
		return snmpV3Port;
	}
	public void setSnmpV3Port(String snmpV3Port) {
		this.snmpV3Port = snmpV3Port;
	}
	public String getSnmpV3Retries() {
		return snmpV3Retries;
	}
	public void setSnmpV3Retries(String snmpV3Retries) {
		this.snmpV3Retries = snmpV3Retries;
	}
	public String getSnmpV3Timeout() {
		return snmpV3Timeout;
	}
	public void setSnmpV3Timeout(String snmpV3Timeout) {
		this.snmpV3Timeout = snmpV3Timeout;
	}
	public String getSnmpV3UserName() {
		return snmpV3UserName;
	}
	public void setSnmpV3UserName(String snmpV3UserName) {
		this.snmpV3UserName = snmpV3UserName;
	}
	public String getSshTelnetPassword() {
		return sshTelnetPassword;
	}
	public void setSshTelnetPassword(String sshTelnetPassword) {
		this.sshTelnetPassword = sshTelnetPassword;
	}
	public String getSshTelnetPort() {
		return sshTelnetPort;
	}
	public void setSshTelnetPort(String sshTelnetPort) {
		this.sshTelnetPort = sshTelnetPort;
	}
	public String getSshTelnetTimeout() {
		return sshTelnetTimeout;
	}
	public void setSshTelnetTimeout(String sshTelnetTimeout) {
		this.sshTelnetTimeout = sshTelnetTimeout;
	}
	/**
	 * The property is sshTelnetUsername with a lower-case n, unlike userName and rdsUserName, so
	 * any code that looks the property up by name must use this exact spelling.
	 */
	public String getSshTelnetUsername() {
		return sshTelnetUsername;
	}
	public void setSshTelnetUsername(String sshTelnetUsername) {
		this.sshTelnetUsername = sshTelnetUsername;
	}
	public String getSshPrivateKey() {
		return sshPrivateKey;
	}
	public void setSshPrivateKey(String sshPrivateKey) {
		this.sshPrivateKey = sshPrivateKey;
	}
	public String getUsePublicKeyAuth() {
		return usePublicKeyAuth;
	}
	public void setUsePublicKeyAuth(String usePublicKeyAuth) {
		this.usePublicKeyAuth = usePublicKeyAuth;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getVmPassword() {
		return vmPassword;
	}
	public void setVmPassword(String vmPassword) {
		this.vmPassword = vmPassword;
	}
	public String getVmUsername() {
		return vmUsername;
	}
	public void setVmUsername(String vmUsername) {
		this.vmUsername = vmUsername;
	}
	public String getRdsDomainName() {
		return rdsDomainName;
	}
	public void setRdsDomainName(String rdsDomainName) {
		this.rdsDomainName = rdsDomainName;
	}
	public String getRdsUserName() {
		return rdsUserName;
	}
	public void setRdsUserName(String rdsUserName) {
		this.rdsUserName = rdsUserName;
	}
	public String getRdsPassword() {
		return rdsPassword;
	}
	public void setRdsPassword(String rdsPassword) {
		this.rdsPassword = rdsPassword;
	} 	
}
