/*
 * Opens SSH or Telnet CLI sessions to Unix-like hosts, sets a known shell prompt, runs discovery
 * commands and turns their output into line vectors or lists of software Properties.
 * setExactPromptAndConnect tries each configured port until one logs in, then sets the prompt
 * "===>" that executeCommand waits for and strips from every result. fetchOS runs uname -s to
 * classify the host, and connectAndGetData or getSoftwareList uses that result to pick a command
 * table or a parser. The commandTimeOut field lives on the shared singleton and is refreshed from
 * global configuration after each successful open. getCommandOutput and several callers close the
 * session they are given, so a session cannot be reused after passing through them.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.telnet.TelnetSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class TelnetHandler 
{
	  private static Logger logger                          =  Logger.getLogger(TelnetHandler.class.getName());
	  /**
	   * Lazily created single instance; getInstance is the only place that assigns it.
	   */
	  private static TelnetHandler telnetHandler            = null;
	  /**
	   * Per-command timeout in milliseconds, used for prompt setup and for the one timeout retry
	   * in getCommandOutput. Because the handler is a singleton, a value loaded by one connect
	   * stays in effect for every later caller until another load replaces it.
	   */
	  private Integer commandTimeOut = 120000;
	  
	  static {
		  //Setting the system wide max connection to 255.
		  CLIResourceManager.getInstance().setSystemWideMaxConnections(255);
		  // Runs once at class load, so the connection limits are in place before any CLISession
		  // is created by this class.
		  CLIResourceManager.getInstance().setMaxConnections(10);
	  }
	  
	  /**
	   * Synchronized so two threads making the first call concurrently still end up with one
	   * shared instance and one commandTimeOut.
	   */
	  public static synchronized TelnetHandler getInstance() 
	  { 
	    if (telnetHandler == null) 
	    {
	      telnetHandler = new TelnetHandler();
	    }
	    
	    return telnetHandler;
	  }
	  
	    
	    public void connectToHost(TelnetSession telnetSession, String hostName)
	    throws Exception
	    {
	    	
	    }
	    
	    /**
	     * Builds a session from credProp keys and tries each port in order until one opens and
	     * takes the prompt setup. An IOException is thrown at once with the login-failure code and
	     * no further port is tried. Other exceptions with a recognised message record an error
	     * code and move on to the next port. Any other exception is rethrown unchanged. The
	     * returned session is open, and the caller must close it.
	     */
	    public CLISession setExactPromptAndConnect(String deviceName, Properties credProp )
		throws Exception
		{		
	        CLISession cliSession = null;
	        String userName = credProp.getProperty("USER_NAME");
	        String passWord = credProp.getProperty("PASSWORD");
	        String tempPromptNotSet = credProp.getProperty("tempPromptNotSet");
	        String appendLoginParameter = credProp.getProperty("appendLoginParameter");
	        String appendToPromptList = credProp.getProperty("appendToPromptList");
	        String privateKey = credProp.getProperty("PRIVATE_KEY");
	        String isTelnetStr = credProp.getProperty("IS_TELNET");
	        // Boolean.valueOf accepts "true" in any case, and anything else means false, so a
	        // missing or unknown value selects SSH.
	        boolean isTelnet = isTelnetStr != null ? Boolean.valueOf(isTelnetStr).booleanValue() : false;
	        String connectionTimeoutStr = credProp.getProperty("SSH_CONNECTION_TIMEOUT");
	        // The timeout applies to Telnet as well as SSH despite the key name. A non-numeric
	        // value throws NumberFormatException here, before any connection is tried.
	        Integer timeOut = connectionTimeoutStr == null ? 120000 : new Integer(connectionTimeoutStr);
	        
	        // These are the prompts recognised at login. appendToPromptList adds exactly one extra
	        // entry; for example, "]" gives five entries.
	        String[] promptList = {"$", ">", "#", "%"};
	        if (appendToPromptList != null) {
	        	promptList = new String[]{"$", ">", "#", "%", appendToPromptList};
	        }
	        
	        
	        // Only the exact, case-sensitive string "true" triggers this, unlike IS_TELNET. Null
	        // or empty credentials are left without the carriage return.
	        if ((appendLoginParameter != null) && (appendLoginParameter.equals("true"))) {
	        	if ((userName != null) && (userName.length() > 0))
	            userName = userName + "\r";
	        	if ((passWord != null) && (passWord.length() > 0))
	            passWord = passWord + "\r";
	        }
	        
	        Vector v = null;
	        
	        String portsList = credProp.getProperty("SSH_TELNET_PORTS");
	        
	        // Without SSH_TELNET_PORTS, a single default port is tried: 23 for Telnet and 22 for
	        // SSH. With "2222,22", port 2222 is tried first and 22 only if 2222 fails with a
	        // recognised error.
	        if (portsList == null) {
	        	v = new Vector();
	        	if (isTelnet) {
	        		v.add("23");
	        	}
	        	else {
	        		v.add("22");
	        	}
	        }

	        if (portsList != null) {
	        	v = new StringUtil().makeVector(portsList, ",");
	        }
	        
	        // errorMsg and tempErrorCode outlive the loop, so the failure reported at the end is
	        // the one from the last port tried.
	        int size = v.size();
	        String errorMsg = "";
	        int tempErrorCode = 0;
	    	
	        for (int i=0; i<size; i++) {
	        	tempErrorCode = 0;
	        	
	        	// This parse sits outside the try, so a non-numeric port entry escapes as a
	        	// NumberFormatException instead of a ServiceDeskException.
	        	int port = Integer.parseInt((String)v.get(i));
		        CLIProtocolOptions protoOptions = null;
		        
		        if (isTelnet) {
			        // For Telnet, both the login and password prompts are matched by ":", so
			        // "login:" and "Password:" each end the wait for their stage.
			        protoOptions  = new TelnetProtocolOptionsImpl( );
			        ((TelnetProtocolOptionsImpl)protoOptions).setRemoteHost( deviceName );
			        ((TelnetProtocolOptionsImpl)protoOptions).setRemotePort( port );
			        ((TelnetProtocolOptionsImpl)protoOptions).setLoginName(userName );
			        ((TelnetProtocolOptionsImpl)protoOptions).setPassword( passWord );
			        ((TelnetProtocolOptionsImpl)protoOptions).setPromptList(promptList);
			        ((TelnetProtocolOptionsImpl)protoOptions).setLoginPrompt(":");
			        ((TelnetProtocolOptionsImpl)protoOptions).setPasswdPrompt(":");
		        }
		        else {
			        protoOptions  = new SshProtocolOptionsImpl( );
			        ((SshProtocolOptionsImpl)protoOptions).setRemoteHost( deviceName );
			        ((SshProtocolOptionsImpl)protoOptions).setRemotePort( port );
			        ((SshProtocolOptionsImpl)protoOptions).setLoginName(userName );
			        // A non-blank private key replaces the password for SSH authentication.
			        // passWord is still passed to executeCommand later for sudo prompts.
			        if(privateKey!=null && !"".equals(privateKey.trim())) {
			        	((SshProtocolOptionsImpl)protoOptions).setPrivateKeyData(privateKey.getBytes());
			        }else {
			        	((SshProtocolOptionsImpl)protoOptions).setPassword( passWord );
			        }
			        ((SshProtocolOptionsImpl)protoOptions).setPromptList( promptList );
		        }
		        
		        // A new session is built for every port attempt, and a failed one is closed in the
		        // catch blocks before the next port.
		        cliSession  = new CLISession(protoOptions);
		        CLISession.setDebug(false);
	
		        // This becomes the default wait for every message that executeCommand sends with
		        // requestTimeout -1.
		        cliSession.setRequestTimeout(timeOut);

		    
		        logger.log(Level.INFO,"set time out for clisession.......");
		        
		        // The transport class name must match the options type built above: the Telnet
		        // transport for TelnetProtocolOptionsImpl and the SSH provider for
		        // SshProtocolOptionsImpl.
		        if (isTelnet) {
		        	cliSession.setTransportProviderClassName("com.adventnet.cli.transport.TelnetTransportImpl");
		        }
		        else {
		        	cliSession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
		        }
		        
		        logger.log(Level.INFO,"Opening CLI Session to {0}",deviceName);
		        
		        try
		        {
		        	logger.log(Level.INFO,"DEBUG Before cliSession open , time out is {0}",cliSession.getRequestTimeout());
		        	cliSession.open();
		        	logger.log(Level.INFO,"After cliSession open");
		        	
		        	// Loaded after open succeeds and before the prompt commands below, which use
		        	// the refreshed value. A configuration change is therefore picked up on the
		        	// next connect.
		        	fecthCommandTimeout();
		        	// Calling bash if available. This would solve all the parsing errors.
		        	String bashSettingOutput = executeCommand(cliSession, passWord, "bash", null, 3000);
		        	// The bash result is only inspected for logging; a host without bash still
		        	// goes on to the prompt setup.
		        	if (bashSettingOutput != null && !"".equals(bashSettingOutput) && bashSettingOutput.indexOf("Command not found")!=-1) {
		        		logger.log(Level.INFO,"Bash not found in this machine. Install bash to avoid parsing errors");
		        	}
		        	

		        	// "\003" is Ctrl-C, so the session can interrupt a command that hangs.
		        	cliSession.setInterruptCmd("\003");
		        	// The mere presence of tempPromptNotSet, whatever its value, skips the PS1 and
		        	// LANG setup.
		        	if (tempPromptNotSet == null) {
			        	// PS1 "===>" gives a prompt unlikely to appear in command output;
			        	// executeCommand sets it as each message's prompt and removes it from
			        	// results. Shells that reject the export-with-assignment form answer with
			        	// "is not an identifier" and get a plain assignment instead.
			        	String promptSettingOutPut = executeCommand(cliSession, passWord, "export PS1=\"===>\"",null, this.commandTimeOut);
		        		
			        	if (promptSettingOutPut!=null && promptSettingOutPut.indexOf("is not an identifier") !=-1) {
			        		promptSettingOutPut = executeCommand(cliSession, passWord, "PS1=\"===>\"",null, this.commandTimeOut);
			        		
			        	} 
		        		
			    	 	// Set only after PS1 has changed, so later reads end at the new prompt
			    	 	// rather than at the login prompt list.
			    	 	cliSession.setCLIPrompt("===>");
			    	 	
			    	 	//Prefer the en_US.utf8 locale when it is available
			            String localeAvailable = executeCommand(cliSession, passWord, "locale -a | grep en_US.utf8",null, 30000);
			            
			            // A grep hit containing "en_US" means the lowercase utf8 locale exists;
			            // otherwise the en_US.UTF-8 spelling is exported.
			            if (localeAvailable!=null && localeAvailable.indexOf("en_US") !=-1) {
			            	logger.log(Level.INFO,"locale :  en_US.utf8");
			            	executeCommand(cliSession, passWord, "export LANG='en_US.utf8'",null, 30000);
			            } else {
			            	executeCommand(cliSession, passWord, "export LANG='en_US.UTF-8'",null, 30000);
			            	logger.log(Level.INFO,"locale :  en_US.UTF-8");
			            }
		        	}
			    	logger.log(Level.INFO,"cliSession opened {0} deviceName {1}",new Object[]{cliSession,deviceName});
		        }
		        catch(IOException ie)
		        {
		        	// An IOException at this stage counts as a login failure for both protocols.
		        	// The lookup result replaces 12001 only when it is non-zero. Throwing here
		        	// also skips the remaining ports.
		        	closeCLISession(cliSession);
		            String errMsg = deviceName+" : Login Failure @ setExactPromptAndConnect(..) , Prompt = "+Arrays.toString(promptList)+" - "+ie.getMessage();
		            logger.log(Level.INFO,"Log message from TelnetHandler : {0}",errMsg);
		            int errorCode = 12001;
		            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_LOGIN_FAILURE");

		            if(tempErrorCode != 0){
		                errorCode = tempErrorCode;
		            }

		            ServiceDeskException sdException = new ServiceDeskException(ie.getMessage(),ie);
		            sdException.setErrorCode(errorCode);
		            throw sdException;
		        }
		        
		        catch (Exception e)
		        {
		        	// The message decides what happens. For example, "Connection refused: connect"
		        	// maps to the Telnet refusal code even over SSH, because it starts with the
		        	// phrase. A key-format error, or a message with "Connection refused"
		        	// elsewhere, maps to the SSH code. The exact text "Connection timed out:
		        	// connect" maps to timed-out. A recognised message lets the loop try the next
		        	// port, and anything else is rethrown as is.
		        	closeCLISession(cliSession);
		            int errorCode = 12001;
		            String logMsg = deviceName+" : Exception @ setExactPromptAndConnect(...) - "+e.getMessage();
		            logger.log(Level.INFO,"Log message from TelnetHandler : {0}",logMsg);
		            e.printStackTrace();
		            errorMsg = e.getMessage();
		            
		            if(errorMsg.startsWith("Connection refused")){
		            	tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_REFUSED");
		            }
		            else if((errorMsg.indexOf("Connection refused")!=-1) || (errorMsg.indexOf("A suitable key format could not be found")!=-1)){
		            	tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SSH_CONNECTION_REFUSED");
		            }else if(errorMsg.indexOf("Exception in login")!=-1){
		            	if (isTelnet) {
		            		tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_REFUSED");
		            	}
		            	else {
		            		tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_SSH_CONNECTION_REFUSED");
		            	}
		            }else if(errorMsg.equals("Connection timed out: connect")){
		            	tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_CONNECTION_TIMED_OUT");
		            }
		            else {
		            	throw e;
		            }
		        }
		        
		        // A zero code here means the session opened and the setup commands ran, so no
		        // further ports are tried.
		        if (tempErrorCode == 0) {
		        	break;
		        }
		        
		        logger.log(Level.INFO,"Error while connecting the device {0} through the port {1}",new Object[]{deviceName,port});
		        logger.log(Level.INFO,"Error is {0}",errorMsg);
	        }
	        
	        // Reached with a non-zero code only when the last port failed with a recognised error.
	        // For example, if ports 22 and 2222 are both refused, 2222's message and code are
	        // thrown.
	        if (tempErrorCode != 0) {
	            ServiceDeskException sdException = new ServiceDeskException(errorMsg);
	            sdException.setErrorCode(tempErrorCode);
	            throw sdException;
	        }

		    return cliSession;
		}
	    
	    /**
	     * Reads PARAMVALUE from the cached GlobalConfig row with CATEGORY Scan_Linux and PARAMETER
	     * SSH_COMMAND_TIMEOUT. A missing row or blank value keeps the current commandTimeOut. Any
	     * failure, including a non-numeric value, is logged and swallowed, so connecting never
	     * fails because of this lookup.
	     */
	    private void fecthCommandTimeout(){
	    	
	    	try{
	    		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
	    		Criteria categoryCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Scan_Linux", QueryConstants.EQUAL);
	    		Criteria paramCrit = categoryCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SSH_COMMAND_TIMEOUT", QueryConstants.EQUAL));
	    		
	    		Row row = gcDO.getRow("GlobalConfig", paramCrit);
	    		if (row != null){
	    					
	    			String timeoutStr = (String)row.get("PARAMVALUE");
	    			// The trimmed value is assigned back inside the condition, so " 90000 " is
	    			// parsed as 90000.
	    			if (timeoutStr != null && !"".equals(timeoutStr = timeoutStr.trim())) {
	    				this.commandTimeOut = new Integer(timeoutStr);		
	    				logger.log(Level.INFO,"Command timeOut set to :{0}" ,this.commandTimeOut);
	    			}
	    		}
	    	}catch(Exception e){
	    		logger.log(Level.SEVERE,"Exception while fetching commandTimeOut from GLOBALCONFIG: ");
	    		e.printStackTrace();
	    	}
	    }
	    
	    public Hashtable getCommandOutput(String hostName, String password, CLISession cliSession, Hashtable commandTable)
	      throws Exception
	    {
	        return (getCommandOutput(hostName, password, cliSession, commandTable, false));
	    }

	    /**
	     * Runs every key of commandTable (its values are ignored) and stores each command's output
	     * as a Vector of lines under the command text as actually run. Hashtable enumeration order
	     * decides the run order. The finally block closes the session even on success, so callers
	     * cannot send anything else on it afterwards.
	     */
	    public Hashtable getCommandOutput(String hostName, String password, CLISession cliSession, Hashtable commandTable, boolean isSudoDisabled)
	      throws Exception
	    {
	      Hashtable outputHash = new Hashtable();
	      try {
	        Enumeration en = commandTable.keys();
	        while (en.hasMoreElements())
	        {
	           String command = (String)en.nextElement();
	
	           String output = null;
	           
	           // replaceAll removes every occurrence, so "sudo dmidecode | sudo grep x" becomes
	           // "dmidecode | grep x", and that stripped text becomes the output key.
	           if(isSudoDisabled && command.contains("sudo ")){ //Strip sudo when it is disabled.
	        	   command = command.replaceAll("sudo ","");
	           }
	           
	           try
	           {
	        	    // -1 leaves the message without its own timeout, so the session-wide request
	        	    // timeout set at connect time applies.
	        	    output = executeCommand(cliSession, password, command, null, -1);
	           }
	           catch (Exception e1)
	           {
	        	   // Only the timeout messages "Read timed out" and "Timed out" (case-insensitive)
	        	   // get a single retry with commandTimeOut. A null message or any other text is
	        	   // rethrown and ends the whole table.
	        	   if ( (e1.getMessage() == null) || (!e1.getMessage().equalsIgnoreCase("Read timed out")) && (!e1.getMessage().equalsIgnoreCase("Timed out"))) {
		                e1.printStackTrace();
		                throw e1;
		            }
	        	 
	        	 logger.log(Level.INFO,"Timeout 1");
	             output = executeCommand(cliSession, password, command, null,this.commandTimeOut);
	         
	           }
	           // One null output aborts every remaining command; the catch below maps this message
	           // to the null-response code.
	           if(output==null) {
		        	throw new Exception("Null Response Received");
	           }
	           
	           Vector vec = convertToVector(hostName, command, output);
	           outputHash.put(command, vec);
	        }
	      }
	      catch (Exception e)
	      {
	        String errMsg = hostName + " : Exception @ getCommandOutput(...) - " + e.getMessage();
	        logger.log(Level.INFO,"Log message from TelnetHandler : {0}",errMsg);
	        // 12001 is the fallback when no message matches or the lookup returns 0. A failure on
	        // the timeout retry also ends up here and is classified by its own message.
	        int errorCode = 12001;
	        int tempErrorCode = 0;
	        if(e.getMessage()!=null){
		        if (e.getMessage().equalsIgnoreCase("Read timed out") || e.getMessage().equalsIgnoreCase("Timed out")) {
		            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_READ_TIMED_OUT");
		        }
		        if(e.getMessage().equals("Null Response Received")){
		            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_NULL_RESPONSE");
		        }
		        if(e.getMessage().equals("Software caused connection abort: socket write error")){
		            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_SOCKET_WRITE_ERROR");
		        }
	        }
	
	        if(tempErrorCode != 0){
	            errorCode = tempErrorCode;
	        }
	
	        ServiceDeskException sdException = new ServiceDeskException(e.getMessage(),e);
	        sdException.setErrorCode(errorCode);
	        throw sdException;
	      }
	      finally {
	    	  closeCLISession(cliSession);
	      }
	      
	      return outputHash;
	    }
	    
    /**
     * Opens a session that is closed before this returns.
     */
    public String fetchOS(String hostName, Properties credProp)
      throws Exception
    {
      // The connect runs outside the try, so a connect failure throws without any close being
      // needed. The inner fetchOS also closes the session on error, and closeCLISession logs
      // rather than throws if that close is repeated.
      CLISession cliSession = setExactPromptAndConnect(hostName, credProp);
      try {
        return fetchOS(hostName, cliSession);
      } finally {
        closeCLISession(cliSession);
      }
    }

    /**
     * Runs uname -s with a 3-second wait and, if the trimmed output is empty, once more with 30
     * seconds. The output is then classified. The session stays open on success but is closed
     * before any error is thrown. The method returns null when the output yields no lines.
     */
    public String fetchOS(String hostName, CLISession cliSession)
      throws Exception
    {
      String os = null;

      try
      {
        String command = "uname -s";
        String output = executeCommand(cliSession, null, command, null, 3000);
        if(output==null) {
        	throw new Exception("Null Response Received");
        }
        if(output.trim().equals("")){
          command = "uname -s";
          output = executeCommand(cliSession, null, command, null, 30000);
          if(output==null) {
          	throw new Exception("Null Response Received");
          }
        }
        
        Vector vec = convertToVector(hostName, command, output);

        if ((vec != null) && (vec.size() > 0))
        {
          // Vector.toString joins all lines as "[line1, line2]", so a match anywhere in the output
          // counts. The checks run in order: sunos, darwin, aix, linux, hp-ux. For example,
          // "Linux" becomes "[linux]" after lowercasing and yields "Linux".
          String osNameBuffer = vec.toString();
          if (osNameBuffer.toLowerCase().indexOf("sunos") >= 0) {
            os = "SunOS";
          }
          else if (osNameBuffer.toLowerCase().indexOf("darwin") >= 0) {
            os = "Darwin";
          }
          else if (osNameBuffer.toLowerCase().indexOf("aix") >= 0) {
            os = "AIX";
          }
          else if (osNameBuffer.toLowerCase().indexOf("linux") >= 0) {
            os = "Linux";
          } else if (osNameBuffer.toLowerCase().indexOf("hp-ux") >= 0) {
              os = "HP-UX";
          }else {
            // An unrecognised system keeps the first raw output line; for example, "FreeBSD" is
            // returned unchanged, and callers treat it as unsupported or as the Linux path.
            os = (String)vec.elementAt(0);
          }
        }
      }
      catch (Exception e)
      {
    	closeCLISession(cliSession);
        String errMsg = hostName + " : Exception @ getCommandOutput(...) - " + e.getMessage();
        logger.log(Level.INFO,"Log message from TelnetHandler : {0}",errMsg);
        int errorCode = 12001;
        int tempErrorCode = 0;
        if(e.getMessage()!=null){
	        // Only the exact, case-sensitive "Read timed out" maps to the timeout code here,
	        // whereas getCommandOutput also accepts "Timed out" and ignores case.
	        if (e.getMessage().equals("Read timed out")) {
	            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_READ_TIMED_OUT");
	        }
	        if(e.getMessage().equals("Null Response Received")){
	            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_NULL_RESPONSE");
	        }
	        if(e.getMessage().equals("Software caused connection abort: socket write error")){
	            tempErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_TELNET_SOCKET_WRITE_ERROR");
	        }
        }

        if(tempErrorCode != 0){
            errorCode = tempErrorCode;
        }

        ServiceDeskException sdException = new ServiceDeskException(e.getMessage(),e);
        sdException.setErrorCode(errorCode);
        throw sdException;
      }

      return os;
    }
    
    public Vector convertToVector(String hostName, String cmd, String str)
    throws Exception
    {
    	return convertToVector(hostName, cmd, str, false);
    }
    
    /**
     * Splits output into lines, dropping a trailing carriage return from each. StringTokenizer
     * skips empty tokens, so "a\n\nb" yields two lines. "a\r\n\r\nb" yields three lines, "a", ""
     * and "b", because the lone "\r" token becomes an empty string. A null str makes
     * StringTokenizer throw, which is rethrown as an Exception naming the host and command.
     */
    public Vector convertToVector(String hostName, String cmd, String str, boolean isTrimLine)
      throws Exception
    {
      Vector outputVector = new Vector();
      try
      {
        StringTokenizer st = new StringTokenizer(str, "\n");

        while (st.hasMoreTokens())
        {
          String lineFromOutput = st.nextToken();
          // Character 13 is '\r'; removing it turns CRLF output from the remote terminal into
          // plain lines.
          if (((int)lineFromOutput.charAt(lineFromOutput.length() - 1) == 13))
          {
            lineFromOutput = lineFromOutput.substring(0, lineFromOutput.length() - 1);
          }
          
          if(isTrimLine){
        	  // Trimming happens after the carriage return is removed, so indented system_profiler
        	  // or swlist lines lose their leading blanks.
        	  outputVector.add(lineFromOutput.trim());
          }
          else{
        	  outputVector.add(lineFromOutput);
          }
        }
      }
      catch (Exception e)
      {
        String errMsg = hostName + " - " + cmd + " - Exception @ convertToVector(...) : " + e.getMessage();
        logger.log(Level.INFO,"Log message from TelnetHandler : {0}",errMsg);
        throw new Exception(errMsg, e);
      }

      return outputVector;
    }
    
    
    /**
     * Sends one command and returns its output with every "===>" removed and the result trimmed,
     * or null when the session returns no data. The prompt "===>" is set on every message, so it
     * assumes the prompt setup in setExactPromptAndConnect has run. Command and prompt echo are
     * turned off so neither appears in the result.
     */
    public static String executeCommand(CLISession cliSession, String password, String command, String messageSuffix, int requestTimeout) throws Exception{
    	logger.log(Level.INFO,"Command Going to be executed : {0}",command);
    	
        CLIMessage msg = new CLIMessage(command);
        msg.setPromptEcho(false);
        msg.setCommandEcho(false);
        msg.setCLIPrompt("===>");
        
        if(messageSuffix!=null){
        	msg.setMessageSuffix(messageSuffix);
        }
        
         // -1 means "use the session default"; any other value overrides it for this message only.
         if( requestTimeout!=-1){
        	 msg.setRequestTimeout( requestTimeout);
         }

         CLIMessage returnMsg = cliSession.syncSend(msg);
         
         boolean isPartialRes = returnMsg.getPartialResponse();
         
         // A partial response means the prompt was not seen in time. The same message is then sent
         // once more with 10 seconds added: for example, 3000 ms becomes 13000 ms, and with -1 the
         // timeout reported on the returned message plus 10000 is used.
         if(isPartialRes){
        	logger.log(Level.INFO, "Going to increase the timeout for Command {0} with timeout {1}",new Object[]{command,requestTimeout});
        	int reqTime = returnMsg.getRequestTimeout();
        	if(requestTimeout!=-1){
        		reqTime=requestTimeout;
        	} 
        	reqTime = reqTime + 10000;
        	msg.setRequestTimeout(reqTime);
        	returnMsg = cliSession.syncSend(msg);
         }
         
         String result = returnMsg.getData();
         
         
         if (result!=null){
        	 //If a sudo command prompts for a password, send the password.
        	 if (command.startsWith("sudo") && result!=null && result.indexOf("assword")>=0 && result.trim().endsWith(":")){
        		 logger.log(Level.INFO,"set the password when it prompts.");
        		 // A sudo command whose output contains "assword" (matching both "Password" and
        		 // "password") and ends in ":" is waiting for a password. The password is
        		 // therefore sent as data on a fresh message, and the reply replaces the earlier
        		 // result.
        		 CLIMessage cliMsg = new CLIMessage(command);
        		 cliMsg.setData(password);
        		 if (requestTimeout!=-1){
        			 cliMsg.setRequestTimeout(requestTimeout);
        		 }
        		 cliMsg.setPromptEcho(false);
        		 cliMsg.setCommandEcho(false);
        		 returnMsg = cliSession.syncSend(cliMsg);
        		 result = returnMsg.getData();
        		 
            	 if (result!=null){
            		 result = result.replaceAll("===>", "");
            		 result = result.trim();	
            	 }
        	 }
        	 
        	 // Runs for every non-null result, so any "===>" left in the text is removed and the
        	 // output is trimmed.
        	 if (result!=null){
        		 result = result.replaceAll("===>", "");
        		 result = result.trim();
        	 }
         }
         
        return result;
    }
    
    /**
     * Accepts null, and logs any exception from close instead of throwing it, so it can run in
     * catch and finally blocks without hiding the original error.
     */
    public static void closeCLISession(CLISession cliSession){
        if(cliSession != null){
            try
            {
                cliSession.close();
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,ex.getMessage(),ex);
            }
        }
    }

    /**
     * Returns a table of command text mapped to a Vector of lines, plus an "OSIdentified" entry on
     * most paths. With VMware credentials and a detected VMware host, data comes from
     * VMWareDataCollectionUtil with SSH output as a best-effort extra. With VMware credentials on
     * a host that isn't detected, nothing is connected and an empty table is returned. Otherwise
     * the OS is detected and a per-OS table runs. The session is closed in finally on every path.
     */
    public Hashtable connectAndGetData(String deviceName, Properties credProp, Hashtable commandTable, boolean isVMWareCredentials)
      throws Exception
    {
      Hashtable outputTable = new Hashtable();
      CLISession cliSession = null;
      String passWord = credProp.getProperty("PASSWORD");
      VMWareDataCollectionUtil vmwareDCU = new VMWareDataCollectionUtil();
      boolean isVMWareMachine = false;
      if (isVMWareCredentials) {
	      isVMWareMachine = vmwareDCU.isVMWareHost(deviceName, credProp);
      }
      String os = null;
      try {
	      if (isVMWareMachine) {
	    	try {
	    		 // A failed connect is only logged here, so getData still runs without any SSH
	    		 // session.
	    		 cliSession = setExactPromptAndConnect(deviceName, credProp);
	    	}catch(Exception e) {
	    		logger.log(Level.INFO,"Exception while trying to establish clisession to host {0}",deviceName);
	    	}
	        outputTable = vmwareDCU.getData(deviceName, credProp);
	        if (cliSession != null) {
		        Hashtable outputT = null;
		        try {
		        	// getCommandOutput closes the session itself, so the close in finally repeats
		        	// it harmlessly.
		        	outputT = getCommandOutput(deviceName, passWord, cliSession, vmwareDCU.getCommandTable());
		        }catch(Exception e) {
	        		logger.log(Level.INFO,"Ignoring error while getting vmware data through SSH connection, error {0}",e.getMessage());
	        	}
		        if (outputT != null && outputT.size() > 0) {
			        Iterator keys = outputT.keySet().iterator();
			        while (keys.hasNext())
			        {
			          String key = (String)keys.next();
			          Vector output = (Vector)outputT.get(key);
			          // Entries from the SSH commands overwrite entries with the same key from
			          // getData.
			          outputTable.put(key, output);
			        }
		        }
	        }
	        outputTable.put("OSIdentified", "VMkernel");
	      } else if (!isVMWareCredentials) {
	        String disableSudoStr = credProp.getProperty("ISSUDODISABLED");
	        // ISSUDODISABLED strips "sudo " only for the Solaris, AIX and HP-UX tables. The Mac
	        // and Linux tables run through the overload without stripping, and on Linux the flag
	        // only skips "sudo su -".
	        boolean isSudoDisabled = disableSudoStr != null ? Boolean.valueOf(disableSudoStr).booleanValue() : false;
	        
	        cliSession = setExactPromptAndConnect(deviceName, credProp);
	        os = fetchOS(deviceName, cliSession);
	        
	        // The default "false" applies when the setting is absent, so Mac and Linux hosts are
	        // refused unless it is explicitly "true".
	        String oldScanEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("OLD_SCAN_ENABLED", "DESKTOPCENTRAL", "false");
	        if ((os != null) && (os.equals("Darwin"))) {
	        	logger.log(Level.INFO,"Is Old scan enabled : {0}",oldScanEnabled);

	        	if(!"true".equals(oldScanEnabled))
	          	{
	        		outputTable.put("OSIdentified", "Mac");
	        		logger.log(Level.INFO,"OS Identified as MAC with SSH credentials... this doesn't seem right");
	        		ServiceDeskException sdException = new ServiceDeskException("MAC device can be scanned with UEM agent only");
	        		sdException.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENTLESS_NOT_SUPPORTED"));
	        		throw sdException;
	          	}
	        	
	        	MacDataCollectionUtil macDCU = new MacDataCollectionUtil();
	        	outputTable = getCommandOutput(deviceName, passWord, cliSession, macDCU.getCommandTable());
	        	outputTable.put("OSIdentified", "Mac");
	        }
	        else if ((os != null) && (os.equals("SunOS"))) {
	          SolarisDataCollectionUtil solarisDCU = new SolarisDataCollectionUtil();
	          outputTable = getCommandOutput(deviceName, passWord, cliSession, solarisDCU.getCommandTable(), isSudoDisabled);
	          outputTable.put("OSIdentified", "SunOS");
	        }
	        else if ((os != null) && (os.equals("AIX"))) {
	          AIXDataCollectionUtil aixDCU = new AIXDataCollectionUtil();
	          outputTable = getCommandOutput(deviceName, passWord, cliSession, aixDCU.getCommandTable(), isSudoDisabled);
	          outputTable.put("OSIdentified", "AIX");
	        }
	        else if ((os != null) && (os.equals("Linux")))
	        {
	        	logger.log(Level.INFO,"Is Old scan enabled : {0}",oldScanEnabled);
	        	if(!"true".equals(oldScanEnabled))
	          	{
	        		logger.log(Level.INFO,"OS Identified as Linux with SSH credentials... this doesn't seem right");
	        		ServiceDeskException sdException = new ServiceDeskException("Linux device can be scanned with UEM agent only");
	        		sdException.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENTLESS_NOT_SUPPORTED"));
	        		throw sdException;
	          	}
	        	logger.log(Level.INFO,"Executing sudo command only for non-root user to avoid the prompt appending along with the command prompt issue");
	            logger.log(Level.INFO,"Executing sudo command only for linux user");
	            if (!isSudoDisabled) {
		            // "sudo su -" starts a root login shell, and executeCommand answers its
		            // password prompt. The output is only inspected for logging, so a host without
		            // sudo rights still continues as the original user.
		            String sudosuOutput = executeCommand(cliSession, passWord, "sudo su -", null, 5000);
		            if(sudosuOutput!=null && sudosuOutput.indexOf("sudo:")!=-1){
		            	logger.log(Level.INFO, "sudo not available in the path, check whether sudo is available in the path");
		            }
		            if(sudosuOutput!=null && sudosuOutput.indexOf("is not in the sudoers file")!=-1){
		            	logger.log(Level.INFO, "Scan user does not have sudo access, please add the user in sudoers list to get complete hardward information");
		            }
		            logger.log(Level.INFO,"sudo su Output  : {0}",sudosuOutput);
	            }
	            logger.log(Level.INFO,"Resetting the prompt to ===> So as to work for the forecoming commandds ");
	            // The root shell has its own prompt and locale, so PS1 and LANG are exported again
	            // to make later reads end at "===>". This also runs when sudo was skipped.
	            executeCommand(cliSession, passWord, "export PS1=\"===>\"",null,30000);
	            executeCommand(cliSession, passWord, "export LANG='en_US.UTF-8'",null,30000);
	            
	          // On this path the caller's commandTable is used, and no "OSIdentified" entry is
	          // added.
	          outputTable = getCommandOutput(deviceName, passWord, cliSession, commandTable);
	          
	        }
	        else if ((os != null) && (os.equals("HP-UX"))) {
	            HPUXDataCollectionUtil hpuxDCU = new HPUXDataCollectionUtil();
	            outputTable = getCommandOutput(deviceName, passWord, cliSession, hpuxDCU.getCommandTable(), isSudoDisabled);
	            outputTable.put("OSIdentified", "HP-UX");
	        }else{
	          logger.log(Level.SEVERE,"OS Version is not supported {0}", os);
	          // A null OS from empty uname output also lands here, giving the message "OS Version
	          // is not supported :null".
	          throw new Exception("OS Version is not supported :" + os);
	        }
        }
      }catch(Exception e) { 
    	logger.log(Level.INFO,"Exception while trying to fetch data using CLI for host {0}",deviceName);
     	throw e;
      }
      finally
      {
        if (cliSession != null) {
		      closeCLISession(cliSession);
	    }
      }
      logger.log(Level.INFO,"cliSession in method connectAndGetData {0} hostName {1}",new Object[]{cliSession,deviceName});
      return outputTable;
    }
    
    /**
     * The connect runs outside the try, so its failure propagates. After that, any exception is
     * logged and swallowed, and whatever list has been built is returned. For example, if the
     * Oracle lookup fails after rpm parsing, the rpm entries are still returned. Any OS other than
     * Darwin, SunOS and AIX, including HP-UX and null, takes the Linux path below.
     */
    public ArrayList getSoftwareList(String nodeName, Properties credProp )
    throws Exception
    {
    	 ArrayList swList = new ArrayList();
     CLISession cliSession = setExactPromptAndConnect(nodeName, credProp);
      try
      {
        String password = credProp.getProperty("PASSWORD");
        String os = fetchOS(nodeName, cliSession);

        if ((os != null) && (os.equals("Darwin"))) {
          swList = getMacSoftwareList(nodeName, cliSession, null);
          return swList;
        }
        if ((os != null) && (os.equals("SunOS"))) {
          swList = getSolarisCmdOutput(nodeName, cliSession, null);
          return swList;
        }
        if ((os != null) && (os.equals("AIX"))) {
          swList = getAIXCmdOutput(nodeName, cliSession);
          return swList;
        }

          String debianRel = "cat /etc/debian_version";
          String debResult = executeCommand(cliSession, password, debianRel, null,30000);
          // matches() needs the whole trimmed output to be a cat error about /etc/debian_version,
          // which means the host is not Debian-based and rpm is used. Since "." does not cross
          // newlines here, multi-line output takes the dpkg branch.
          Pattern failedPattern = Pattern.compile("cat:\\s+(\\/etc\\/debian_version:).*");

          logger.log(Level.INFO,"debug : output of the dbResult :--> {0}",debResult);
          Matcher mat = failedPattern.matcher(debResult);
          logger.log(Level.INFO,"debug :mat.matches() :--> {0}",mat.matches());
          if (mat.matches())
            swList = getRpmCmdOutput(nodeName, cliSession, null);
          else {
            swList = getDebianOutput(nodeName, cliSession, null);
          }
          // The Oracle entry is added only when the oratab lookup produced a Name and Version.
          Properties orProp = getOracleDetailsForLinux(cliSession, password);
          if(!orProp.isEmpty())
          swList.add(orProp);
      }
      catch (Exception e)
      {
        String errMsg = "Exception @ getSoftwareList(...) - " + e.getMessage();
        logger.log(Level.INFO,"Log message from TelnetHandler while getting SoftwareList from the different flavour of Linux OS : {0}",errMsg);
       
      }finally {
    	  closeCLISession(cliSession);
      }
      return swList;
    }
    
    
    /**
     * Takes the second colon-separated field, the home directory, from the first non-comment line
     * of /etc/oratab and uses its last path segment as the version. For example,
     * "/u01/app/oracle/product/11.2.0" gives "11.2.0". Empty output or a cat error returns empty
     * Properties.
     */
    public Properties getOracleDetailsForLinux(CLISession cliSession,String password) throws Exception 
    {
        String oraTabCmd = "cat /etc/oratab|grep -v \"^#\"|cut -d: -f2 -s|head -1";  
        String oracleOutput = executeCommand(cliSession, password, oraTabCmd, null,-1);
        logger.log(Level.INFO,"Oracle command to get version : {0}",oraTabCmd);
        logger.log(Level.INFO,"Oracle command output :{0}",oracleOutput);
        Properties orProp = new Properties();
        if(oracleOutput!=null && !"".equals(oracleOutput)) {
          if(oracleOutput.contains("cat: /etc/oratab:")){
            logger.log(Level.INFO, "Oracle not installed in this machine, check the location of oratab file");
          }else{
          String oraVer = oracleOutput.substring(oracleOutput.lastIndexOf("/")+1, oracleOutput.length());
          logger.log(Level.INFO,"Oracle version is  :{0}",oraVer);
            
            orProp.put("Name", "Oracle");
            orProp.put("Version", oraVer);
          }
        }
        return orProp;
      }

    /**
     * Parses software from stored XML output instead of a live session, passing null sessions to
     * the parsers. SunOS goes to the pkginfo parser. Otherwise, dpkg output is used when present
     * and not a "No such file or directory" error, with rpm as the fallback, including when dpkg
     * parsing yields no entries.
     */
    public ArrayList getSoftwareList(String nodeName, Document xmlDoc)
    throws Exception
    {
    	String osName = XMLUtil.getInstance().getOS(xmlDoc);
    	if (osName!=null && "SunOS".equalsIgnoreCase(osName)){
    		return getSolarisCmdOutput(nodeName, null, xmlDoc);
    	}  	  
        
        ArrayList swList = null;
        String output = XMLUtil.getInstance().getOutputTagValue(xmlDoc, "OS_InformationDebian");
        
        logger.log(Level.INFO,"DEBUG : OS_InformationDebian >> {0}",output);
        // (?s) lets ".*" span lines and (?i) ignores case, so the error text anywhere in
        // multi-line output selects rpm.
        Pattern pat = Pattern.compile("(?s)(?i).*No such file or directory.*"); //No I18N
        
        if (output!=null){
        	Matcher mat = pat.matcher(output);
        	
        	if (!mat.matches()){
        		swList = getDebianOutput(nodeName, null, xmlDoc);
        		
        		if (swList.size()==0){
        			swList = getRpmCmdOutput(nodeName, null, xmlDoc);
        		}
        	} else {
        		swList = getRpmCmdOutput(nodeName, null, xmlDoc);	
        	}
        }
        else {
        	swList = getRpmCmdOutput(nodeName, null, xmlDoc);
        }
        
        return swList;
    }

    /**
     * Output comes from the session when one is given, otherwise from the XML. When both are null,
     * output stays null and convertToVector throws.
     */
    public ArrayList getRpmCmdOutput(String nodeName,CLISession cliSession,Document xmlDoc)
    throws Exception
    {
    	 ArrayList swList = new ArrayList();

      String command = "rpm -qa --queryformat '%{NAME}::%{VERSION}::%{RELEASE}::%{SUMMARY}\n'";
      String output = null;
      if(cliSession!=null){
    	  output = executeCommand(cliSession, null, command, null,30000);
      } else if (xmlDoc!=null){
    	  output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
    	  if (output!=null){
    		  output = output.replaceAll("===>", "");
    		  output = output.trim();	
    	  }
      }
      
      Vector vec = convertToVector(nodeName, command, output);
      
      if ((vec != null) && (vec.size() > 0)) {
        // The first line is dropped before parsing.
        vec.removeElementAt(0);
      }

      for (int i = 0; i < vec.size(); i++)
      {
        Properties swProp = new Properties();
        String sw = (String)vec.get(i);
        // For "bash::4.2.46::34.el7::shell" the name is "bash" and the version is "4.2.46". Lines
        // without "::" are skipped. A line with only one "::" makes substring throw, which ends
        // the parse.
        int nameIndex = sw.indexOf("::");
        if (nameIndex != -1)
        {
          String swName = sw.substring(0, nameIndex);
          int versionIndex = sw.indexOf("::", nameIndex + 2);
          String version = sw.substring(nameIndex + 2, versionIndex);

          swProp.put("Name", swName);
          swProp.put("Version", version);
          swList.add(swProp);
        }
      }
      return swList;
    }

    public ArrayList getDebianOutput(String nodeName, CLISession cliSession, Document xmlDoc)
      throws Exception
    {
      ArrayList swList = new ArrayList();
      
      // tail -n +6 starts output at the sixth line, and the first remaining line is also removed
      // below.
      String command = "dpkg -l | tail -n +6";
      String output = null;
      if(cliSession!=null){
    	  output = executeCommand(cliSession, null, command, null,30000);
      } else if (xmlDoc!=null){
    	  output = XMLUtil.getInstance().getDebianSW(xmlDoc);
    	  if (output!=null){
    		  output = output.replaceAll("===>", "");
    		  output = output.trim();	
    	  }
      }
      
      
      Vector vec = convertToVector(nodeName, command, output);
      
      if ((vec != null) && (vec.size() > 0))
      {
        vec.removeElementAt(0);
      }
      
      // The four groups are taken as status, name, version and the rest. For example, "ii  bash
      // 5.0-6  amd64  GNU shell" gives Name "bash" and Version "5.0-6". Only spaces separate the
      // first three groups, while the last group may also contain tabs.
      Pattern debResult = Pattern.compile("(\\p{Graph}+)[ ]*(\\p{Graph}+)[ ]*(\\p{Graph}+)[ ]*([\\p{Graph}\\p{Blank}]+)");
      
      for (int i = 0; i < vec.size(); i++)
      {
        Properties swProp = new Properties();
        String sw = (String)vec.get(i);
        Matcher debmat = debResult.matcher(sw);
        if(debmat.find()){
        	 if(debmat.groupCount() >= 4){
        	 String swName = debmat.group(2).trim();
                  String version = debmat.group(3);
                 
                   swProp.put("Name", swName);
                   swProp.put("Version", version);
                   swList.add(swProp);
        	 }       	 
        }
      }
      
      return swList;
    }
    
    /**
     * Parses pkginfo -l output as blocks, each starting at a line containing PKGINST. A block
     * covers up to nine following lines, or stops early at the next PKGINST line. Each tag found
     * inside a block fills one property. Only blocks that produced a Name are added.
     */
    private ArrayList getSolarisCmdOutput(String nodeName, CLISession cliSession, Document xml) throws Exception
    {
      ArrayList swList = new ArrayList();
      String command = "pkginfo -l";
      String output = null;
      if(cliSession!=null){
    	  output = executeCommand(cliSession, null, command, null,60000);
      } else if (xml!=null){
    	  output = XMLUtil.getInstance().getInstalledSW(xml);
      }
      
      LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

      Vector vec = convertToVector(nodeName, command, output);

      int i = 0;
      // Stops one line before the end, so a PKGINST on the last line never starts a block.
      while (i < vec.size() - 1) {
        Properties swProp = new Properties();
        String sw = (String)vec.get(i);

        int count = 0;
        if ((!"".equals(sw.trim())) && (sw.indexOf("PKGINST") != -1))
        {
          // When the next PKGINST is found at line j, count becomes j - i, so i jumps straight to
          // it. Otherwise count reaches 9, and lines after the scanned window are skipped one at a
          // time by the else branch.
          for (int j = i + 1; j < i + 10; j++)
          {
            count++;
            String swName = (String)vec.get(j);

            if (swName.indexOf("PKGINST") != -1) {
              count = j - i;
              break;
            }

            // getData with indices 0 and 1 supplies the tag and value. The tag is matched by
            // substring, so the checks run in order and the first match wins.
            String tagName = parserObject.getData(swName, ":", 0);
            String value = parserObject.getData(swName, ":", 1);
            if ((tagName != null) && (tagName.indexOf("NAME") != -1)) {
              swProp.put("Name", value.trim());

              continue;
            }if ((tagName != null) && (tagName.indexOf("VERSION") != -1)) {
              // When the value has no ")", indexOf returns -1 and the start becomes 0. For
              // example, " 1.2.3,REV=abc" is cut just before "REV=", leaving " 1.2.3", which is
              // trimmed to "1.2.3".
              if (value.indexOf("REV=") != -1) {
                value = value.substring(value.indexOf(")") + 1, value.indexOf("REV=") - 1);
              }

              else {
                value = value.substring(value.indexOf(")") + 1, value.length());
              }
              swProp.put("Version", value.trim());
              continue;
            }if ((tagName != null) && (tagName.indexOf("BASEDIR") != -1)) {
              swProp.put("Location", value.trim());
              continue;
            }if ((tagName != null) && (tagName.indexOf("VENDOR") != -1)) {
              swProp.put("Vendor", value.trim());
              continue;
            }if ((tagName != null) && (tagName.indexOf("DESC") != -1)) {
              swProp.put("Description", value.trim());
              continue;
            }if ((tagName != null) && (tagName.indexOf("INSTDATE") != -1))
            {
              value = value.trim();

              // Rearranges a value shaped "MMM dd yyyy HH" into "dd-MMM-yyyy HH:00:00": characters
              // 4-5 become the day, 0-2 the month and 7 onwards the year and hour, with ":00:00"
              // appended to fill the pattern.
              value = value.substring(4, 6) + "-" + value.substring(0, 3) + "-" + value.substring(7, value.length()) + ":" + "00:00";
              
              long longDate = DateTime.dateInLong(value, "dd-MMM-yyyy HH:mm:ss");
              if (new Long(longDate) != null) {
                swProp.put("InstallDate", longDate);
              }
              continue;
            }
          }
        }
        else {
          // A line that doesn't start a block advances the scan by one line.
          count = 1;
        }
        i += count;
        if (swProp.get("Name") != null)
          swList.add(swProp);
      }
      return swList;
    }

    /**
     * Lists applications from system_profiler output. When xmlDoc is non-null, its stored output
     * replaces any output read from the session. Lines are trimmed, and the first line is skipped.
     * Each line recognised as a software name starts a block that ends at the next name found by
     * findNextSoftwareIndex, or at the end of the output when 0 is returned.
     */
    public ArrayList getMacSoftwareList(String nodeName, CLISession cliSession, Document xmlDoc)
      throws Exception
    {
      ArrayList swList = new ArrayList();
      String command = "system_profiler SPApplicationsDataType";
      String output = "";
      if(cliSession!=null){
    	   output = executeCommand(cliSession, null, command, null,40000);
      } 
      if(xmlDoc!=null){
    	  output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
    	  if (output!=null){
    		  output = output.replaceAll("===>", "");
    		  output = output.trim();	
    	  }
      }
      
      LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
      Vector vec = convertToVector(nodeName, command, output,true);
      String outputline="";
      String swName="";
      String desc="";
      String location="";
      String version="";
      String line="";
      int begin = 0;
      int end   = 0;
      Vector swDet = new Vector();
      for(int i=1;i<vec.size();i++){
    	  outputline = (String)vec.get(i);
    	  if(parserObject.isSoftwareNameExists(outputline)){
    		  begin = i;
    		  end = parserObject.findNextSoftwareIndex(vec,begin);
    		  if((end < begin)&&(end == 0)){
    			  end = vec.size();
    		  }
    		  swDet = parserObject.getLinesFromVector(vec,begin,end);
    		  Properties prop = new Properties();
    		  for(int j=0;j<swDet.size();j++){
    			  line = (String)swDet.get(j);
    			  line = line.trim();
    			  if(parserObject.isSoftwareNameExists(line)){
    				  // The name line's last character is dropped, so "Safari:" becomes "Safari".
    				  swName = line.substring(0, line.length()-1);
    				  prop.put("Name",swName);  				  
    			  }
    			  if(line.indexOf("Get Info String:")!= -1){        				
    				  desc = line.substring("Get Info String:".length(),line.length());
    				  prop.put("Description",desc);
    			  }
    			  if(line.indexOf("Location:")!= -1){        	
    				  location = line.substring("Location:".length(),line.length());
    				  prop.put("Location",location);
    			  }
    			  if(line.indexOf("Version:")!= -1){        				
    				  // Label values keep the text after the label, including its leading space,
    				  // so "Version: 13.1" stores " 13.1".
    				  version = line.substring("Version:".length(),line.length());
    				  prop.put("Version",version);
    			  }
    		  }
    		  if(prop.containsKey("Name")){
    			  swList.add(prop);
    		  }
    	  }
      }       
      return swList;
    }

    public ArrayList getAIXCmdOutput(String nodeName, CLISession cliSession)
      throws Exception
    {
      ArrayList swList = new ArrayList();

      String command = " lslpp -h -c";
      String output = executeCommand(cliSession, null, command, null, 40000);
      Vector vec = convertToVector(nodeName, command, output);
      if ((vec != null) && (vec.size() > 0)) {
        for (int i = 1; i < vec.size(); i++)
        {
          Properties swProp = new Properties();
          String sw = (String)vec.get(i);

          int pathIndex = sw.indexOf(":");
          String swPath = sw.substring(0, pathIndex);

          int nameIndex = sw.indexOf(":", pathIndex + 1);
          String swName = sw.substring(pathIndex + 1, nameIndex);

          int versionIndex = sw.indexOf(":", nameIndex + 1);
          String swVersion = sw.substring(nameIndex + 1, versionIndex);
          
          int doubleColonIndex = sw.indexOf("::");
          int statusIndex = sw.indexOf(":", doubleColonIndex + 2);
          int startingIndex = sw.indexOf(":", statusIndex + 1);
          int installDateIndex = sw.indexOf(":", startingIndex + 1);
          String swInstalledDate = sw.substring(startingIndex + 1, installDateIndex);
          
          if ((swInstalledDate != null) && (!swInstalledDate.trim().equals(""))) {
            // The date field is parsed as MM/dd/yy. An empty date leaves InstallDate unset.
            long longDate = DateTime.dateInLong(swInstalledDate, "MM/dd/yy");
            
            if (new Long(longDate) != null)
              swProp.put("InstallDate", longDate);
          }
         
          swProp.put("Name", swName.trim());
          swProp.put("Version", swVersion.trim());
          swProp.put("Location", swPath);
          if (swProp.get("Name") != null)
            swList.add(swProp);
        }
      }
      return swList;
    }
    
    /**
     * Lists HP-UX software from swlist output, with every line containing "#" removed by the grep.
     * When xmlDoc is non-null, its stored output replaces the session output. Each non-empty
     * trimmed line contributes its first two space-separated tokens as Name and Version.
     */
    public ArrayList getHPUXSoftwareList(String nodeName, CLISession cliSession, Document xmlDoc) throws Exception
    {
      ArrayList swList = new ArrayList();
      String command = "swlist | grep -v \"#\"";
      String output = "";

      if (cliSession != null) {
        output = executeCommand(cliSession, null, command, null, 40000);
      }
      if (xmlDoc != null) {
        output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
        if (output != null) {
          output = output.replaceAll("===>", "");
          output = output.trim();
        }
      }

      if (xmlDoc != null) {
        output = XMLUtil.getInstance().getInstalledSW(xmlDoc);
        if (output != null) {
          output = output.replaceAll("===>", "");
          output = output.trim();
        }
      }

      LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
      Vector dataVector = convertToVector(nodeName, command, output, true);
      
      String outputLine = "";
      if ((dataVector != null) && (dataVector.size() > 0)) {
        for (int i = 0; i < dataVector.size(); i++)
        {
          Properties swProp = new Properties();
          outputLine = (String)dataVector.get(i);
          if (!"".equals(outputLine))
          {
            // Each whitespace character becomes one space, so tab-separated columns can be split
            // on " " by getData.
            outputLine = outputLine.replaceAll("\\s", " ");

            parserObject.getData(outputLine, " ", -1).split("\\s+");

            String softName = parserObject.getData(outputLine, " ", 0);
            String softVersion = parserObject.getData(outputLine, " ", 1);
            
            swProp.put("Name", softName);
            swProp.put("Version", softVersion);
            swList.add(swProp);

            Logger.getLogger(TelnetHandler.class.getName()).log(Level.INFO,"Name :{0}::Version::{1}",new Object[] {softName, softVersion});
          }
        }

      }

      return swList;
    }
}
