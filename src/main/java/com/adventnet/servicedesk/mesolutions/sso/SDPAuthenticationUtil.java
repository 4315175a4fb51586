/*
 * Keeps an in-memory registry of single-sign-on tickets in two synchronized static maps: one from
 * session ID to ticket ID, and one from ticket ID to a Ticket record holding the user, IP address
 * and domain. createAuthendicationTicket reads the logged-in user and domain and passes them to
 * checkAndCreateTicket. That method skips sessions that already have a ticket; otherwise it
 * encrypts a fresh random value, stores it through addTicket and maps the session to it.
 * validateTicket and isValidTicket look tickets up by ID, removeSession drops both entries, and
 * appendTicketToPluginURL adds the session's ticket and a product code to an outgoing URL.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAuthenticationUtil {
	// Ticket ID, Ticket Object
	public static Map ticketCacheMap = Collections.synchronizedMap(new HashMap());
	// Session ID, Ticket ID
	public static Map sessionToTicketMap = Collections.synchronizedMap(new HashMap());

	public static final String SDP_TICKET = "SDPTICKET"; 
	private static SDPAuthenticationUtil sdpAuthUtil = null;

	private static Logger logger = Logger.getLogger(SDPAuthenticationUtil.class.getName());

	private static final SecureRandom TICKET_RANDOM = new SecureRandom();

	/**
	 * Draws 32 random bytes and writes each as two lowercase hex digits, giving a 64-character
	 * string; masking with 0xff makes a byte of -1 print as "ff" instead of the sign-extended
	 * "ffffffff".
	 */
	private static String newTicketValue() {
		byte[] bytes = new byte[32];
		TICKET_RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance on later calls.
	 */
	public static SDPAuthenticationUtil getInstance() {
		if (sdpAuthUtil == null) {
			sdpAuthUtil = new SDPAuthenticationUtil();
		}
		return sdpAuthUtil;
	}

	public void checkAndCreateTicket(HttpServletRequest request, HttpServletResponse response,String userName,String domainName) {
		// getSession() creates a session when the request has none, so there is a session ID to
		// key the ticket by.
		String sessionId = request.getSession().getId();
		if (sessionId != null && sessionToTicketMap.size() > 0) {
			if (sessionToTicketMap.containsKey(sessionId)) {
				logger.log(Level.SEVERE, "Already ticket exists for the current session hence no need to creart a new ticket. ");				
				return;
			}
		}
		// The stored ticket ID is the encrypted form of the random value, so that encrypted string
		// is what validateTicket, isValidTicket and appendTicketToPluginURL later work with.
		String newTicket = getEncrypted(newTicketValue());
		logger.log(Level.SEVERE, "Created New Ticket");

		String ipAddress = request.getRemoteAddr();
		addTicket(newTicket, ipAddress, request,userName,domainName);
		sessionToTicketMap.put(request.getSession().getId(), newTicket);
	}

	public void addTicket(String ticketId, String ipAddress,HttpServletRequest request,String userName,String domainName) {
		Ticket tick = new Ticket();
		tick.ticketId = ticketId;
		tick.principal = userName;
		tick.ipaddress = ipAddress;
		tick.domainName = domainName;
		ticketCacheMap.put(ticketId, tick);
	}

	public void removeTicket(String ticketID) {
		ticketCacheMap.remove(ticketID);
	}

	/**
	 * Unknown IDs yield only RESULT=false; known ones yield RESULT=true plus loginUser, domainName
	 * when one was stored, and the release and build numbers from SDDataManager.
	 */
	public Properties validateTicket(String ticket) {
		Properties prop = new Properties();
		Ticket tick = (Ticket) ticketCacheMap.get(ticket);

		//The ticket is invalid. 
		if (tick == null) {
			prop.setProperty("RESULT", "false");
		} else {
			prop.setProperty("RESULT", "true"); 
			prop.setProperty("loginUser", tick.principal);
			if(tick.domainName != null) {
				prop.setProperty("domainName",tick.domainName);
			}
			SDDataManager sdm = SDDataManager.getInstance();
			String productVersion = sdm.getReleaseNumber();
			String buildNumber = sdm.getBuildNumber();
			prop.setProperty("SDP_VERSION", productVersion);
			prop.setProperty("SDP_BUILD_NUMBER", buildNumber);
		}
		return prop;
	}

	public String getTicket(String sessID) {
		return (String) sessionToTicketMap.get(sessID);
	}
	
	public boolean isValidTicket(String s) {
        Ticket ticket= (Ticket) ticketCacheMap.get(s);
        return (ticket != null);
    }

	/**
	 * Removes the session's mapping and then its Ticket, returning the removed ticket ID, or
	 * returning null with nothing changed when the session has no ticket.
	 */
	public String removeSession(String sessID) {
		String ticketID = (String) sessionToTicketMap.get(sessID);
		if (ticketID != null) {
			sessionToTicketMap.remove(sessID);
			removeTicket(ticketID);
		}
		return ticketID;
	}

	public String getEncrypted(String input) {
		return CryptoUtil.encrypt(input);
	}

	// Creates a ticket for the logged-in user's current session
	public void createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response) {
		// Any failure while reading the login or domain is logged and swallowed, so the caller
		// carries on without a ticket being created.
		try {
			String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();	

			Long loginID = ServiceDeskUtil.getInstance().getLoginId();
			ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
			String domainName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
			SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();

			sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName,domainName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in createAuthendicationTicket() : " , e);
		}
	}
	
	
	/**
	 * Parameters are appended with a leading "&", so finalURL should already carry a query string;
	 * for example "/x?a=1" with ticket T on a non-asset build becomes
	 * "/x?a=1&ticket=T&pname=SDPEE", and an asset build uses pname=AE instead. With no ticket for
	 * the session, only the pname parameter is added.
	 */
	public String appendTicketToPluginURL(String finalURL,String sessionID){
		
		String ticket = this.getTicket(sessionID);
		StringBuffer stf = new StringBuffer(finalURL);
		if(ticket != null){
			   stf.append("&ticket=").append(ticket);
		    }
		
		try{
		    stf.append("&"+PRODUCT_PARAM_NAME + "=");
		 
		    stf.append(ServiceDeskUtil.getInstance().isAssetBuild()?"AE":PRODUCT_CODE );
		 
		}catch(Exception e){
			logger.log(Level.SEVERE, " Problem while Setting PRODOUCT_PARAME_NAME param");
			e.printStackTrace();
		}
		
		return stf.toString();
        }
	
	
	public static final String PRODUCT_CODE = "SDPEE";
	public static final String PRODUCT_PARAM_NAME = "pname";
}
