/*
 * Text helpers for parsing command output held as a Vector of lines. They find the first line
 * containing a key, pick a column out of a line, copy ranges of lines, and find lines ending with
 * a colon as section starts. Two converters turn an eight-character hex address into dotted
 * decimal and a hex MAC string into colon-separated pairs. No state is kept apart from the shared
 * instance that getInstance creates on first use.
 */
package com.adventnet.servicedesk.asset.discovery;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxDiscoveryParser {

    static LinuxDiscoveryParser ldpObject = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LinuxDiscoveryParser getInstance() {
        if (ldpObject == null) {
            ldpObject = new LinuxDiscoveryParser();
        }
        return ldpObject;
    }
    
    
    /**
     * Linear scan for the first line containing keyString anywhere. Returns null when the vector
     * is null or no line matches.
     */
    public String getOutputLine (Vector dataVector, String keyString) {
        int lineCount = 0;
        if (dataVector != null) {
            for ( ; lineCount < dataVector.size() ; lineCount++) {
            
                String currentLine = (String) dataVector.elementAt(lineCount);
                if (currentLine.indexOf(keyString) != -1) {
                    return currentLine;
                }
            }
        }
        return null;
    }
    
    /**
     * colCount is a zero-based column index. Every character of token acts as a delimiter, and a
     * null token means whitespace. Example: ("eth0 Link encap:Ethernet", null, 2) gives
     * "encap:Ethernet", while colCount 3 finds too few tokens and gives null. An exception while
     * tokenizing yields "***".
     */
    public String getData(String outputLine, String token, int colCount) {
     
        String valueObtainedString = null;
        if (outputLine == null) {
            return null;
        }
      
        try {
           StringTokenizer outTok = null;
           if (token != null) { 
               outTok = new StringTokenizer(outputLine, token);
           } 
           else{
               outTok = new StringTokenizer(outputLine);
           }
             
           if (outTok.countTokens() < colCount+1) {
             return null;
           }
           
           for (int j = 0; j < colCount; j++) {
                outTok.nextToken();
           }
           valueObtainedString = outTok.nextToken();
        }
        catch(Exception e) {
           valueObtainedString = "***"; 
        }
        return valueObtainedString.trim();             
    }
    
    /**
     * True only for a non-empty vector whose first line does not start with checkString. Null or
     * empty input gives false.
     */
    public boolean isValidOutput(Vector outputVector, String checkString) {
        boolean result = false;
        if (outputVector != null && outputVector.size() > 0) {
            String dataLine = (String) outputVector.elementAt(0);
            if (!dataLine.startsWith(checkString)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Copies the lines from begin through end - 1 into a new Vector. Indexes outside the source
     * vector throw.
     */
    public Vector getLinesFromVector (Vector vec, int begin, int end) {
        
        Vector retVector = new Vector();
        String line = "";
       
        for (int i=begin;i<end;i++) {
            line = (String) vec.get(i);
            retVector.add(line);
        }
        return retVector;
    }
    
    public boolean isSoftwareNameExists(String sourcestring){
    	
    	// A line counts as a section name when its last character is a colon.
    	Pattern re = Pattern.compile(".*:$");
    	Matcher m = re.matcher(sourcestring);
    	if(m.find()){
    	 return true;	
    	}
    	else{
    		return false;
    	}
    	
    }
    
    /**
     * Searches from begin + 1 for the next colon-terminated line. It returns 0 when none follows;
     * a real match is always above 0 because the search starts past index 0.
     */
    public int findNextSoftwareIndex(Vector vec, int begin){
    	
    	int end=0;
    	String line = "";
    	
    	for(int i=begin+1;i<vec.size();i++){
    		
    		 line = (String) vec.get(i);
    		 
    		 if(isSoftwareNameExists(line)){
    			end=i;
    			break; 
    		 }
    	}  
    	return end;
    }
    
    public boolean validateDataVector(Vector dataVector)
    {
      Boolean status = false;  
      if (dataVector == null || dataVector.size() < 1) {
            Logger.getLogger(LinuxDiscoveryParser.class.getName()).log(Level.INFO, "Data Vector may be null or empty");
            return status;
      }
      status = true;
      return status;  
    
    }

    public String convertHexToValidIP(String hexdecimalIP)
    {
       String validIp = "";
       // Anything other than exactly eight characters without dots, null included, is returned
       // unchanged. Each two-character pair is parsed as hex, so "C0A8010A" gives "192.168.1.10."
       // with a trailing dot. A non-hex pair throws NumberFormatException.
       if (hexdecimalIP == null || hexdecimalIP.length() != 8 || hexdecimalIP.contains("."))
       {
           Logger.getLogger(LinuxDiscoveryParser.class.getName()).log(Level.INFO, "Not a valid hexadecimal number");
           return hexdecimalIP;
       }
        int x=0;
        int y=2;
        while ( x < hexdecimalIP.length())
        {
            String temp = hexdecimalIP.substring(x, x+y);
            int i=Integer.parseInt(temp,16);
            validIp = validIp+ i + ".";          
            x=x+y;
        }

        return validIp;
    }

    public String formatMacAddress(String macAddress) {
       String macString = "";
        StringBuilder buff = new StringBuilder();
        if (macAddress != null) {
            // Skips the first two characters, then takes pairs: i++ and ++i select substring(i, i
            // + 2) and advance i by two. Example: "0x001A2B3C4D5E" gives "00:1A:2B:3C:4D:5E". Null
            // gives an empty string.
            for (int i = 2; i<macAddress.length();) {
                buff.append(macAddress.substring(i++, ++i));
                if (i < macAddress.length()) {
                    buff.append(":");
                }
            }
            macString = buff.toString();
        }
       return macString;
    }
}
