/*
 * Checks whether hosts answer on the network and does IPv4 address arithmetic for discovery. ping
 * is the entry point for reachability. It honours a DISABLE_PING global setting and first tries a
 * TCP connect through pingHost. If that fails, it runs the OS ping command through executeCommand,
 * parses the text, and falls back to javaPing. The static helpers convert between dotted strings,
 * octet arrays and 32-bit values held in longs, with 0 meaning an invalid address, and build
 * network, range and membership tests from them. performBroadcast sends one UDP datagram to a
 * subnet's broadcast address, and receive gathers the distinct addresses that reply.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.network.util.NetworkUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpUtil extends NetworkUtil {
/**
 * Read once per instance. The OS branches in pingHost, ping and executeCommand test this string
 * for "Linux", "Mac OS X", "SunOS" or a lowercase "windows" or "microsoft".
 */
private String osName = System.getProperty("os.name");
private static List ipList = null;
private static Logger logger = Logger.getLogger(IpUtil.class
        .getName());
private static boolean enableDNS = true;
             private static Integer syncDNSName = new Integer(0);
/**
 * To ping the given host by connecting to port 11000
 * return boolean
 * @param host String 
 * @return boolean
 */
public boolean pingHost(String host) throws Exception {
        Object param[] = new Object[1];
        param[0] = host;
        logger.entering("IpUtil", "pingHost", param);
        
        boolean b = false;
        
        try {
                // Other platforms throw at once, with the same message as a failed connect, so
                // that ping moves on to its command fallback.
                if (!osName.startsWith("Linux") && !osName.startsWith("Mac OS X") && !osName.startsWith("SunOS")) {
                        throw new Exception("Operation Not Supported");
                }
                final Socket s = new Socket();
                
                try {
                        // The connect timeout is 2 milliseconds. Any failure, whether refused or
                        // timed out, becomes an exception, so this method returns true or throws
                        // and never returns false.
                        s.connect(new InetSocketAddress(host,11000),2);
                }catch(Exception e1) {
                
                  throw new Exception("Operation Not Supported");
                }
                finally {
                        if (s!=null) 
                        s.close();
                        
                }                
                b = true;
                        
                return true;
        } catch (IOException e) {
                throw new Exception(e.getMessage(), e);
        } finally {
                // Logs b, which is true only when the connect succeeded.
                logger.exiting("IpUtil", "pingHost", new Boolean(b));
                
               
        }
}

/**
 * Checks whether the host is reachable using Java's InetAddress
 * @param String host
 * @return boolean
 */
public boolean javaPing(String host) throws Exception{
	logger.log(Level.INFO, "Going to Java ping host - {0}",new Object[]{host});
	boolean pingResult = false;
	int count = 0;
	// The loop body runs exactly once, because count reaches 1 after the first pass.
	// InetAddress.isReachable waits up to 5000 ms, and exceptions such as an unknown host leave
	// the result false.
	while(!pingResult && count<1) {
		count++;
		try{
			InetAddress address = InetAddress.getByName(host);
			pingResult = address.isReachable(5000);
			
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Failed in java ping with the error : {0}",new Object[]{e.toString()});
		}
	}
	return pingResult;
}

public String isReachable(String nodeName) throws Exception {
	boolean success = ping(nodeName);
	if (!success) {
		String tempNodeName = nodeName;
		String[] s = tempNodeName.split("\\."); //NO I18N
		if (!nodeName.equals(s[0])) {
			boolean isIPAddress = false;
			try {
				// Only the first label is tested, so "10.host.local" is also treated as an
				// address.
				Integer.valueOf(Integer.parseInt(s[0]));
				isIPAddress = true;
				nodeName = null;
			} catch (NumberFormatException exp) {
				isIPAddress = false;
			}
			if ((!(isIPAddress))) {
				String simpleHostName = s[0];
				success = ping(simpleHostName);
				if (success) {
					nodeName = simpleHostName;
				} else {
					nodeName = null;
				}
			}
		} else {
			nodeName = null;
		}
	}
	return nodeName;
}

	
public boolean ping(String host) throws Exception {
	// Null or blank hosts skip every check and fall through to return false at the end.
	if(host != null && !"".equals(host.trim())) {
    /**
     * If ping is disabled in the global configuration, every host is treated as reachable
     * */
    DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
    // Reads the cached global configuration row whose PARAMETER is DISABLE_PING. A missing row
    // gives null, and probing goes ahead.
    String isPingDisabled = (String)gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_PING", QueryConstants.EQUAL,false));
    
    if (isPingDisabled!=null && isPingDisabled.equalsIgnoreCase("true")) {
    	logger.log(Level.INFO, "***** Ping disabled : *****");
    	return true;
    }
    
	try {
		boolean isValidIP = ScanUtil.getInstance().isValidIp(host);
		if(isValidIP && host.endsWith(".255")) {
			return false;
		}
		// pingHost either returns true or throws, so every connect failure lands in the catch
		// below and takes the command path.
		return pingHost(host);
	} catch (Exception ex) {
	    try {
	    	
        String cmdStr = null;
        String result = null;

        // Each command ends with a space because executeCommand appends the host directly. Linux
        // stops after 5 seconds, Windows waits 5000 ms for the reply, and the Mac OS X command
        // sets no deadline.
        if (!(osName.toLowerCase().contains("windows")|| osName.toLowerCase().contains("microsoft"))) {
            if (osName.indexOf("Linux") != -1) {
                cmdStr = "ping -c 1 -w 5 ";
                result = executeCommand(host, cmdStr);
            } else if (osName.indexOf("Mac OS X") != -1) {
                cmdStr = "ping -c 1 ";
                result = executeCommand(host, cmdStr);
            } else {
                 // Non-Windows systems other than Linux and Mac OS X, SunOS included, end here,
                 // and the exception is rethrown to the caller.
                 throw new Exception("Cannot find the command to execute ping in the server OS : " + osName);
            }
        } else {
            cmdStr = "ping -n 1 -w 5000 ";
            result = executeCommand(host, cmdStr);
        }

		boolean mat = false;
		// Unix output counts as a reply only if it contains all of "bytes from", "icmp_seq",
		// "time" and "ttl". Windows output needs "Reply from" and "time".
		if (!(osName.toLowerCase().contains("windows")|| osName.toLowerCase().contains("microsoft"))) {
            if (osName.indexOf("Linux") != -1) {
            	Pattern lp1 = Pattern.compile("bytes\\p{Blank}from");
            	Pattern lp2 = Pattern.compile("icmp_seq");
            	Pattern lp3 = Pattern.compile("time");
            	Pattern lp4 = Pattern.compile("ttl");
            	Matcher lm1 = lp1.matcher(result);
            	Matcher lm2 = lp2.matcher(result);
            	Matcher lm3 = lp3.matcher(result);
            	Matcher lm4 = lp4.matcher(result);
            	mat  = (lm1.find() && lm2.find() && lm3.find() && lm4.find());
            	} else if (osName.indexOf("Mac OS X") != -1) {
            		Pattern mp1 = Pattern.compile("bytes\\p{Blank}from");
                	Pattern mp2 = Pattern.compile("icmp_seq");
                	Pattern mp3 = Pattern.compile("time");
                	Pattern mp4 = Pattern.compile("ttl");
                	Matcher mm1 = mp1.matcher(result);
                	Matcher mm2 = mp2.matcher(result);
                	Matcher mm3 = mp3.matcher(result);
                	Matcher mm4 = mp4.matcher(result);
                	mat = (mm1.find() && mm2.find() && mm3.find() && mm4.find());
            } 
			} else {
    		Pattern p1 = Pattern.compile("Reply\\p{Blank}from");
        	Pattern p3 = Pattern.compile("time");
        	Matcher m1 = p1.matcher(result);
        	Matcher m3 = p3.matcher(result);
    		mat = m1.find() && m3.find();
    	}
		
		// A failed text match gets a second check through InetAddress reachability before the
		// looser TTL test below.
		if(!mat) {
			logger.log(Level.INFO,"Normal PING failed for the workstation : {0}.  Result of ping : {1}.", new Object[] {host,result});
			mat = javaPing(host);
			logger.log(Level.INFO,"Java PING Result for the workstation : {0}.  Result of ping : {1}.", new Object[] {host,mat});
		}
		
		/**
		 * Treat the host as reachable unless the result lacks a TTL (i.e. the request timed out)
		 */
		if(!mat){
			// Matches either case, so a Windows "TTL=" or a Unix "ttl=" anywhere in the output
			// counts even when the stricter patterns above failed.
			Pattern p5 = Pattern.compile("TTL|ttl");
			Matcher m5 = p5.matcher(result);
			mat = m5.find();
			logger.log(Level.INFO, "ping result is {0}",new Object[]{mat});
		}
		return mat;
	    }catch(Exception ex1){
	    	 throw ex1;
	    }
    }
    }
	return false;
}


/**
 * Runs command plus host through a shell and returns everything the process wrote. Standard output
 * and standard error are mixed line by line in arrival order, each line ending in a newline.
 */
private String executeCommand(String host, String command) throws Exception {
    Object[] param = {host, command};
    logger.entering("IpUtil", "executeCommand", param);
    StringBuffer str = new StringBuffer();
    try {
        String cmdStr = null;
        if(host != null) {
        	// The host goes through SecurityUtil's injection-character removal before it is
        	// concatenated onto the command, because the whole string is handed to bash -c or
        	// cmd.exe /c.
        	host = SecurityUtil.getInstance().removeOSCommandInjectionChars(host);
        	cmdStr = command + host;
        } else {
        	cmdStr = command;
        }
        logger.log(Level.INFO, "Command String formed is {0} ",
                new Object[] { cmdStr });
        SecurityUtil.logRemoteCommand("Scan : Ping before scanning", cmdStr);
        Process process = null;
        ProcessBuilder processBuilder = null;
        if (!(osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("microsoft"))) {               
            processBuilder = new ProcessBuilder("bash", "-c", cmdStr);
            } else {               
                processBuilder  = new ProcessBuilder("cmd.exe", "/c", cmdStr);
            }
        process = processBuilder.start();
        // The helper thread drains the process's standard output into the same StringBuffer while
        // this thread reads standard error. StringBuffer's synchronized append lets both threads
        // write to it, and draining both pipes keeps the child from blocking on a full one.
        ErrReader err = new ErrReader();
        err.sBuf = str;
        err.proc = process;
        err.start();
        BufferedReader ip = new BufferedReader(new InputStreamReader(process
                .getErrorStream()));
        while (true) {

            // While stderr has nothing ready, exitValue shows whether the process has ended. It
            // throws IllegalThreadStateException while the process still runs, which leads to a
            // 100 ms sleep and another check.
            while (!ip.ready()) {
                try {
                    process.exitValue();
                    try {
                        // Waits for the stdout reader to set finished, so all of its lines are in
                        // str before the result is returned.
                        while (!err.finished) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ie) {
                    }
                    ip.close();
                    process.destroy();
                    return str.toString();
                } catch (IllegalThreadStateException itse) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            String tempStr = ip.readLine();
            str.append(tempStr+"\n");
        }

    } catch (IOException e) {
        throw new Exception(e.getMessage(), e);
    } finally {
        logger.exiting("IpUtil", "executeCommand", str);
    }
    

}

/**
 * Despite the name, this thread reads the process's standard output, appending lines to sBuf until
 * the process has exited and no line is ready. sBuf and proc must be set before start(). finished
 * is volatile and is set in finally, so executeCommand's wait ends whether the loop finished
 * normally or by IOException.
 */
class ErrReader extends Thread {
    StringBuffer sBuf=null;
    Process proc = null;
    volatile boolean finished = false;
    public void run() {
        BufferedReader tst = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        try {
            while (true) {
                while ( !tst.ready()) {
                    try {
                        proc.exitValue();
                        return;
                    } catch (IllegalThreadStateException itse) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                String tempStr = tst.readLine() ;
                sBuf.append(tempStr +"\n");
            }
        } catch (IOException e) {
            logger.log(Level.WARNING,"Error running command: {0}",e);
        }
        finally {
            finished = true;
            try {
                tst.close();
            } catch (IOException ie) {
                logger.log(Level.WARNING,"Error closing ErrorStream {0}", ie);        
            }
        }
    }
}




 
 /**
  * Digit characters indexed by their value, filled in the static block at the end of the class.
  */
 private static final char[] DIGIT;
 
 

  private String byteToString(byte bytes[]) {
    if (bytes == null || bytes.length == 0)
      return null;

    char chars[] = new char[bytes.length * 4];
    int i = 0, j;
    boolean flag = false;
    
    for (int k = 0; k < bytes.length; k++) {
      j = bytes[k] & 0xFF;
      if (j > 99) { 
        chars[i++] = DIGIT[j / 100];
        j %= 100;
        chars[i++] = DIGIT[j / 10];
        j %= 10;
      } else if (j > 9) {
        chars[i++] = DIGIT[j / 10];
        j %= 10;
      }
      chars[i++] = DIGIT[j];
      chars[i++] = '.';
    }
    return new String(chars, 0, i - 1);
  }

  /**
   * converts an IPv4 address to its numeric value  
   * @param address
   * @return long Representation of IPv4 address, 0 if invalid    
   * @exception Exception
   */
  public static long getAddrLong(String address) throws Exception {
    logger.entering("IpUtil", "getAddrLong", address);
    int addr[] = getAddrArray(address);
    if (addr == null) {
      logger.log(Level.WARNING, "Invalid network address argument. {0}",
                 new Object[]{address});  
      return 0;
    }
    long laddr = 0;
    
    for( int i = 0; i < 4; i++) {
      laddr |= (((long)addr[i]) << (8 * (3-i))); 
    }
    logger.exiting("IpUtil", "getAddrLong", new Long(laddr));
    return laddr;    
  }
  
  /**
   * Takes a Ipv4 address and converts it into 4 8bit values 
   * @param address - String representation of the IPv4 address 
   * @throws Exception
   * @return Converted IPv4 address. Null if invalid address 
   */
  public static int[] getAddrArray(String address) throws Exception {
    logger.entering("IpUtil", "getAddrArray", address);
    if ((address == null) ) {
      logger.log(Level.WARNING, "NULL Address passed as an argument");
      return null;
    }    
    // StringTokenizer skips empty tokens, so this check rejects anything that does not split into
    // exactly four non-empty parts; "1.2.3" and "1.2.3.4.5" both fail.
    StringTokenizer st = new StringTokenizer(address, ".");
    if (st.countTokens() != 4) {
      logger.log(Level.WARNING, "Address {0} is not an IPv4 Address",
                 address);
      return null;
    }
    int addr[] = new int[4]; 
    try {
      for(int i = 0; i < 4; i++) {
        addr[i] = Integer.parseInt(st.nextToken());      
      }
    } catch (NumberFormatException ne) {
      logger.log(Level.WARNING, 
                 "Invalid IPv4 Address passed as an argument, should be a number");
      return null;
    }
    // parseInt accepts a leading minus sign, so negative values reach this check, which requires
    // every octet to lie in 0 to 255.
    for(int i = 0; i < 4; i++) {
      if ((addr[i] < 0) || (addr[i] > 255)) {
        logger.log(Level.WARNING, 
                   "Invalid IPv4 Address passed as an argument, more than a 8 bit value");
        return null;
      }
    }    
    logger.exiting("IpUtil", "getAddrArray", addr);
    return addr;
  }
  
  /**
   * 
   * @param address
   * @return IPv4 dot-decimal notation for the numeric address 
   * @throws Exception
   * @exception Exception
   */
  public static String convertAddr (long address) throws Exception {
    logger.entering("IpUtil", "convertAddr", new Long(address));        
    int addr[] = new int[4];
    for (int i = 0; i < 4; i++) {
        addr[i] = (int)((address >> (8 * (3-i))) & 0xFF) ;
    }
    String str = addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3];
    return str;
  }
  
  
  /**
    * 
    * @param ipaddr - Machine Ip Address
    * @param netmask - Netmask which applies to ipaddr
    * @throws Exception
    * @return Network Address applicable for ipaddr
    */
  public static String getNetAddr(String ipaddr, String netmask) throws Exception {
    logger.entering("IpUtil", "getNetAddr", new Object[]{ipaddr, netmask});    
    if (ipaddr != null && netmask != null) {
        if (ipaddr.equals(netmask)) {
            netmask = "255.255.255.0";
        }

        if (netmask.equals("255.255.255.255")) {
            netmask = "255.255.255.0";
        }

        if (netmask.equals("0.0.0.0")) {
            netmask = "255.255.255.0";
        }
    }

    long lNetmask = getAddrLong(netmask);
    long address = getAddrLong(ipaddr);
    long lNet = (address) &  lNetmask;
    String convertedAddress = convertAddr(lNet);
    logger.exiting("IpUtil", "getNetAddr", convertedAddress);    
    return convertedAddress;
  }
  
  /**
   * 
   * @param net - Network Address
   * @param netmask - Netmask which applies to Network
   * @throws Exception
   * @return Number of the IP addresses which are in the net
   */
  public static long getNumIPs(String net, String netmask) throws Exception {
    logger.entering("IpUtil", "getNumIPs", new Object[]{net, netmask});
     
    // numeric equivalent for 255.255.255.255
    long allmask = getAddrLong("255.255.255.255");        
    long lNetmask = getAddrLong(netmask);
    if (lNetmask == allmask) {
      return 0;
    }
    long lNet = getAddrLong(net);

    // Flip netmask bits
    long nsize = lNetmask ^ allmask;

    if (  (lNetmask == 0) || (lNet == 0) ||
          (lNetmask > allmask) || (nsize > allmask) ) 
    {
      logger.log(Level.WARNING, 
                 "Invalid network address or netmask.  Net: {0} Mask: {1}",
                 new Object[] {net,netmask});
      return 0;
    }
    
    logger.exiting("IpUtil", "getNumIPs", new Long(nsize));    
    // Distance between net and broadcast
    return nsize;                
  }

  public static String getDefaultNetMask(String net) throws Exception {
    logger.entering("IpUtil", "getDefaultNetMask", net);
    String netMask = null;

    // Null input, input without a dot, or a malformed address returns null before any mask is
    // chosen.
    if ((net == null) || (net.indexOf(".") == -1)) {
      logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}",
                 net);
      return null;
    }
    int addr[] = getAddrArray(net);
    if (addr == null) {
      logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}", net);  
      return null;
    }

    // Class A Network
    if (addr[0] < 128) {
      netMask = "255.0.0.0"; 
    } else if (addr[0] < 192) { // Class B Network
      netMask = "255.255.0.0";
    }
    // Always ends up with a class C mask
    netMask = "255.255.255.0";
    logger.exiting("IpUtil","getDefaultNetMask", netMask);
    return netMask;
  }
    
  public static boolean inNet(String ipaddr, String net, String netmask) 
    throws Exception
  {

    logger.entering("IpUtil", "inNet", new Object[]{ipaddr, net, netmask});    
     
    // numeric equivalent for 255.255.255.255
    long allmask = getAddrLong("255.255.255.255");
    long lNetmask = getAddrLong(netmask);
    long lNet = getAddrLong(net);
    lNet = lNet & lNetmask;
    // Flip netmask bits
    long nsize = lNetmask ^ allmask;
    long laddr = getAddrLong(ipaddr);
    // An invalid ipaddr converts to 0 and is never counted as a member.
    if (laddr == 0) {
      return false;
    }
    // Distance between net and broadcast
    if (  (laddr < (lNet + nsize)) &&
        (laddr >= lNet ) ) 
    {
      return true;
    } 
    return false;
  }   
  
  
  public static boolean isAddressInRange(String ipAddr, String lowAddr, String hiAddr)
    throws Exception
  {
    logger.entering("IpUtil", "isAddressInRange", new Object[]{ipAddr, lowAddr, hiAddr});    
    // With neither bound given, every address matches, even an invalid one.
    if ( (lowAddr == null) && (hiAddr == null) ) {
      return true;
    }
        
    long currentIp = getAddrLong(ipAddr);
    if (currentIp == 0) {
      return false;
    }

    // Both bounds are inclusive. A single null or invalid bound converts to 0. A missing low bound
    // accepts everything up to hiAddr, while a missing high bound makes endIp 0, so no valid
    // address matches.
    long startIp = getAddrLong(lowAddr);
    long endIp = getAddrLong(hiAddr);
    
    if (  (currentIp <= endIp) &&
        (currentIp >= startIp) ) 
    {
      return true;
    }
    return false;
  }  

  public List performBroadcast(String networkAddress, String netmask, 
                               int timeout) 
    throws Exception
  {
    logger.entering("IpUtil", "performBroadcast", 
              new Object[]{networkAddress, netmask, new Integer(timeout)});    
    DatagramSocket socket = new DatagramSocket();
    try {
    
    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
    
    long ipAddress = getAddrLong(networkAddress);
    long netMask = getAddrLong(netmask);
    long broadAddress = ipAddress | (~netMask);
                
    packet.setAddress(InetAddress.getByName(convertAddr(broadAddress)));
    // One zero-filled 100-byte datagram goes to UDP port 7, the echo port, and receive collects
    // the hosts that reply.
    packet.setPort(7);

    // Send Datagram 
    socket.send(packet); 

    // Get Responses
    return receive(socket, timeout); 
    } finally {
      // Closing in finally releases the socket even when sending or receiving throws.
      socket.close();
    }
  }

  /////////////////////////////////
  //    PRIVATE METHODS
  /////////////////////////////////
  
  private  List receive(DatagramSocket socket, int timeout)
  throws SocketException, IOException
{
  // count tallies timeouts over the whole call and is never reset, so collection ends on the sixth
  // timeout. With timeout t, the call lasts at least 6·t ms, and longer while replies keep
  // arriving.
  int count = 0;    
  List database = new ArrayList();

  while (true) 
  {
     try 
     {
    	 
        DatagramPacket packet = new DatagramPacket(new byte[100], 100); 
                     
        // The timeout is in milliseconds. SocketTimeoutException is an InterruptedIOException and
        // is caught below. A timeout of 0 makes receive block with no limit.
        socket.setSoTimeout(timeout);
        socket.receive(packet);           
                     
        String data_Elements = byteToString(packet.getAddress().getAddress());
           
        if (!data_Elements.equals("0.0.0.0") && !database.contains(data_Elements)) 
        {
          database.add(data_Elements.trim()); 
        }                        
     } 
     catch (InterruptedIOException InIOEx) 
     {
        count++; 
        if (count > 5) 
        {
           break;
        }
     }
  }    
  return database;
}

static
{
        // Runs when the class loads, before any instance exists, so the instance method
        // byteToString always finds DIGIT filled.
        DIGIT = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
}


}
