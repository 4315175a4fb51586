/*
 * Turns scan-result XML into the objects and tables that asset and software processing work with.
 * parseAndCreateDocument restores placeholder tokens to entity references and parses the text into
 * a DOM Document. The other public methods read that Document and pull out sections: hardware,
 * software, error details, workstation name, scan-agent attributes and single text values. Most of
 * them reduce an element to a Properties of its attributes through getInfoProperty, or to a list
 * of such Properties, one per attributed child, through getInfoList and its variants.
 * getHardwareInfo and getSoftwareInfo catch any failure while extracting, log the fields
 * parseErrorMsg finds, and throw a ServiceDeskException with a scan-script error code.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

    /**
     * Lazily created by getInstance. The constructor is public, so other instances can still exist
     * alongside this one.
     */
    private static XMLUtil util = null;
    
    private static Logger logger = Logger.getLogger(XMLUtil.class.getName());

    public XMLUtil() throws Exception {
    }

    /**
     * Returns the shared instance.
     *
     * @return XMLUtil
     */
    public static synchronized XMLUtil getInstance() throws Exception {
        if (util == null) {
            util = new XMLUtil();
        }

        return util;
    }

    /**
     * Reads the stream, restores the escaped markup characters and parses the content into a document.
     *
     * @param xmlFileStream
     *
     * @return
     *
     * @throws Exception
     */
    public Document parseAndCreateDocument(InputStream xmlFileStream) throws Exception {
        Document doc = null;

        try {
            logger.log(Level.INFO,"parseAndCreateDocument started ...");
            BufferedReader br = new BufferedReader(new InputStreamReader(xmlFileStream));
            String readLine = br.readLine();
            StringBuffer xmldata = new StringBuffer();
            String xmlContent = null;
            // Each line is re-joined with "\n", so CR/LF endings become LF and the text always
            // ends with a newline, even if the stream did not.
            while (readLine != null) {
                xmldata.append(readLine);
                xmldata.append("\n");
                readLine = br.readLine();
            }

            xmlContent = xmldata.toString();
            // Placeholder tokens become entity references, which the parser then turns into
            // literal characters. For example, Name="A ###AND### B" becomes Name="A &amp; B", and
            // the attribute value is read as "A & B". The arguments are regular expressions, which
            // is why the '[' token is escaped.
            xmlContent = xmlContent.replaceAll("###AND###","&amp;");
            xmlContent = xmlContent.replaceAll("###\\[###","&lt;");
            xmlContent = xmlContent.replaceAll("###]###","&gt;");
            xmlContent = xmlContent.replaceAll("###DQ###", "&quot;");

            InputStream is = new ByteArrayInputStream(xmlContent.getBytes());

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Both factory settings are made before the factory is handed to applyXXEFix, which
            // returns the builder used for parsing.
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docBuilderFactory);
            doc = docBuilder.parse(is);
        } catch (Exception exp) {
            throw exp;
        }

        return doc;
    }

    /**
     * Copies every attribute of the node into a Properties, name to value, in the order the
     * attribute map lists them. A node without attributes, such as a text node, gives an empty
     * Properties. XML forbids duplicate attribute names, so no entry overwrites another.
     */
    public Properties getInfoProperty(Node node) throws Exception {
        Properties prop = new Properties();

        if (node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();

            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                String attributeName = attribute.getNodeName();
                String attributeValue = attribute.getNodeValue();
                prop.setProperty(attributeName, attributeValue);
            }
        }

        return prop;
    }

    /**
     * Builds one Properties per direct child that has attributes, in document order. Whitespace
     * text nodes and attribute-less child elements are skipped, so an element with no attributed
     * children gives an empty list.
     */
    public ArrayList getCPUInfoList(Node node) throws Exception {
        ArrayList resultArrayList = new ArrayList();
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        int length = nodeList.getLength();

        for (i = 0; i < length; i++) {
            Node childNode = nodeList.item(i);

            String nodeName = childNode.getNodeName();
            String nodeValue = childNode.getNodeValue();
            if (childNode.hasAttributes()) {
                Properties prop = getInfoProperty(childNode);
                resultArrayList.add(prop);
            }
        }

        return resultArrayList;
    }

    /**
     * Works the same way as getCPUInfoList: one Properties per attributed direct child, in
     * document order.
     */
    public ArrayList getMotherBoardInfoList(Node node) throws Exception {
        ArrayList resultArrayList = new ArrayList();
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        int length = nodeList.getLength();

        for (i = 0; i < length; i++) {
            Node childNode = nodeList.item(i);

            if (childNode.hasAttributes()) {
                Properties prop = getInfoProperty(childNode);
                resultArrayList.add(prop);
            }
        }

        return resultArrayList;
    }

    /**
     * Unlike the sibling list builders, this one falls back to the node itself. When the node has
     * no children at all, its own attributes become the single list entry.
     */
    public ArrayList getMonitorInfoList(Node node) throws Exception {
        ArrayList resultArrayList = new ArrayList();
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        int length = nodeList.getLength();

        // Any child counts here, including a whitespace text node. So <Monitor a="1">\n</Monitor>
        // takes the loop branch and yields an empty list, while <Monitor a="1"/> yields [{a=1}].
        if (length > 0) {
            for (i = 0; i < length; i++) {
                Node childNode = nodeList.item(i);

                if (childNode.hasAttributes()) {
                    Properties prop = getInfoProperty(childNode);
                    resultArrayList.add(prop);
                }
            }
        } else {
            Properties prop = getInfoProperty(node);
            resultArrayList.add(prop);
        }

        return resultArrayList;
    }

    /**
     * The general list builder used for most hardware sections and for software sections: one
     * Properties per attributed direct child, in document order.
     */
    public ArrayList getInfoList(Node node) throws Exception {
        ArrayList resultArrayList = new ArrayList();
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        int length = nodeList.getLength();

        for (i = 0; i < length; i++) {
            Node childNode = nodeList.item(i);

            String nodeName = childNode.getNodeName();
            String nodeValue = childNode.getNodeValue();
            if (childNode.hasAttributes()) {
                Properties prop = getInfoProperty(childNode);
                resultArrayList.add(prop);
            }
        }

        return resultArrayList;
    }

    /**
     * Returns null only for a null prop; any other input gives a NetworkInfo. Only the keys
     * present in prop are set on it.
     */
    public NetworkInfo getNetworkInfo(Properties prop) {
        if (prop == null) {
            return null;
        }
        String name = null;
        String index = null;
        String macAddress = null;
        String domain = null;
        String host = null;
        String dhcpEnabled = null;
        String dhcpObtained = null;
        String dhcpExpiry = null;
        String dhcpServer = null;
        String ipAddress = null;

        String gateway = null;

        String dnsServer = null;

        String subnet = null;

        NetworkInfo nwInfo = new NetworkInfo();

        name = prop.getProperty("Name");
        if (name != null) {
            nwInfo.setName(name);
        }
        index = prop.getProperty("Index");
        if (index != null) {
            nwInfo.setIndex(index);
        }
        macAddress = prop.getProperty("MACAddress");
        if (macAddress != null) {
            nwInfo.setMacAddress(macAddress);
        }

        domain = prop.getProperty("DNSDomain");
        if (domain != null) {
            nwInfo.setDomain(domain);
        }
        host = prop.getProperty("DNSHostName");
        if (host != null) {
            nwInfo.setHost(host);
        }

        dhcpEnabled = prop.getProperty("DHCPEnabled");
        if (dhcpEnabled != null) {
            nwInfo.setDhcpEnabled(dhcpEnabled);
        }
        dhcpObtained = prop.getProperty("DHCPLeaseObtained");
        if (dhcpObtained != null) {
            nwInfo.setDhcpObtained(dhcpObtained);
        }
        dhcpExpiry = prop.getProperty("DHCPLeaseExpires");
        if (dhcpExpiry != null) {
            nwInfo.setDhcpExpiry(dhcpExpiry);
        }
        dhcpServer = prop.getProperty("DHCPServer");
        if (dhcpServer != null) {
            nwInfo.setDhcpServer(dhcpServer);
        }

        ipAddress = prop.getProperty("IpAddress");
        if (ipAddress != null && !"".equals(ipAddress.trim())) {
            StringTokenizer stIP = new StringTokenizer(ipAddress, "-");
            while (stIP.hasMoreTokens()) {
                nwInfo.setIpAddress(stIP.nextToken());
            }
        }

        gateway = prop.getProperty("Gateway");
        if (gateway != null && !"".equals(gateway.trim())) {
            StringTokenizer stgw = new StringTokenizer(gateway, "-");
            while (stgw.hasMoreTokens()) {
                nwInfo.setGateway(stgw.nextToken());
            }
        }

        dnsServer = prop.getProperty("DnsServer");
        if (dnsServer != null && !"".equals(dnsServer.trim())) {
            StringTokenizer stDnsServer = new StringTokenizer(dnsServer, "-");
            while (stDnsServer.hasMoreTokens()) {
                nwInfo.setDnsServer(stDnsServer.nextToken());
            }
        }

        subnet = prop.getProperty("Subnet");
        if (subnet != null && !"".equals(subnet.trim())) {
            StringTokenizer stSubnet = new StringTokenizer(subnet, "-");
            while (stSubnet.hasMoreTokens()) {
                nwInfo.setSubnet(stSubnet.nextToken());
            }
        }
        return nwInfo;
    }

    /**
     * Converts a list of attribute Properties into NetworkInfo objects, keeping the order. Null
     * list entries are dropped because getNetworkInfo returns null for them. Any entry that is not
     * a Properties fails the cast.
     */
    public ArrayList getNetworkInfo(ArrayList list) throws Exception {

        int length = list.size();

        ArrayList resultArrayList = new ArrayList();

        int i = 0;
        for (i = 0; i < length; i++) {
            Properties prop = (Properties)list.get(i);
            NetworkInfo nwInfo = getNetworkInfo(prop);
            if (nwInfo != null) {
                resultArrayList.add(nwInfo);
            }
        }

        return resultArrayList;
    }

    /**
     * Combines getInfoProperty and getNetworkInfo for each attributed child of the node.
     * getInfoProperty never returns null, so every attributed child yields one NetworkInfo.
     */
    public ArrayList getNetworkInfo(Node node) throws Exception {
        ArrayList resultArrayList = new ArrayList();
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        int length = nodeList.getLength();

        for (i = 0; i < length; i++) {
            Node childNode = nodeList.item(i);

            String nodeName = childNode.getNodeName();
            String nodeValue = childNode.getNodeValue();
            if (childNode.hasAttributes()) {
                Properties prop = getInfoProperty(childNode);
                NetworkInfo nwInfo = getNetworkInfo(prop);
                if (nwInfo != null) {
                    resultArrayList.add(nwInfo);
                }
            }

        }
        return resultArrayList;
    }

    /**
     * Copies recognised attributes onto a new ComputerSystemInfo and leaves absent ones unset. The
     * numeric fields go through Long.valueOf or Long.parseLong, so a non-numeric value throws
     * NumberFormatException. Inside getHardwareInfo, that exception becomes a
     * ServiceDeskException.
     */
    public ComputerSystemInfo getComputerSystemInfo(Properties prop) throws Exception {
        ComputerSystemInfo csInfo = new ComputerSystemInfo();
        String name = null;
        String manufacturer = null;
        String model = null;
        String userName = null;
        String totalPhysicalMemory = null;
        String serviceTag = null;
        String workGroup = null;
        String domainName = null;
        String biosName = null;
        String biosManufacturer = null;
        String biosVersion = null;
        String smBiosVersion = null;
        String biosDate = null;
        String dnsDomain = null;
        String dnsHostName = null;
        String memorySlotsCount = null;
        String domainRole = null;
        String logicalCPUCount = null;
        String primaryIPAddress = null;
        String loggedOnUser = null;
        String chassisType = null ;
        String agentVersion;
        String agentInstallTime; 

        String lastContactTime = null;
        String lastBootTime = null;
        String remoteOffice = null;
        name = prop.getProperty("Name");
        if (name != null) {
            csInfo.setName(name);
        }
        manufacturer = prop.getProperty("Manufacturer");
        if (manufacturer != null) {
            csInfo.setManufacturer(manufacturer);
        }

        model = prop.getProperty("Model");
        if (model != null) {
            csInfo.setModel(model);
        }
        userName = prop.getProperty("UserName");
        if (userName != null) {
            csInfo.setUserName(userName);
        }

        totalPhysicalMemory = prop.getProperty("TotalPhysicalMemory");
        if (totalPhysicalMemory != null) {
            csInfo.setTotalPhysicalMemory(totalPhysicalMemory);
        }
        serviceTag = prop.getProperty("ServiceTag");
        if (serviceTag != null) {
            csInfo.setServiceTag(serviceTag);
        }

        workGroup = prop.getProperty("WorkGroup");
        if (workGroup != null) {
            csInfo.setWorkGroup(workGroup);
        }
        domainName = prop.getProperty("DomainName");
        if (domainName != null) {
            csInfo.setDomainName(domainName);
        }

        biosName = prop.getProperty("BiosName");
        if (biosName != null) {
            csInfo.setBiosName(biosName);
        }

        biosManufacturer = prop.getProperty("BiosManufacturer");
        if (biosManufacturer != null) {
            csInfo.setBiosManufacturer(biosManufacturer);
        }
        biosVersion = prop.getProperty("BiosVersion");
        if (biosVersion != null) {
            csInfo.setBiosVersion(biosVersion);
        }

        smBiosVersion = prop.getProperty("SMBiosVersion");
        if (smBiosVersion != null) {
            csInfo.setSmBiosVersion(smBiosVersion);
        }

        biosDate = prop.getProperty("BiosDate");
        if (biosDate != null) {
            csInfo.setBiosDate(biosDate);
        }
        dnsDomain = prop.getProperty("DNSDomain");
        if (dnsDomain != null) {
            csInfo.setDnsDomainName(dnsDomain);
        }
        dnsHostName = prop.getProperty("DNSHostName");
        if (dnsHostName != null) {
            csInfo.setDnsHostName(dnsHostName);
        }
        memorySlotsCount = prop.getProperty("MemorySlotsCount");
        if (memorySlotsCount != null) {
            csInfo.setMemorySlotsCount(memorySlotsCount);
        }
        
        String isLaptop1 = prop.getProperty("IsLaptop");
        String isLaptop2 = prop.getProperty("isLaptop");
        chassisType = prop.getProperty("ChassisType");

        // The chassis type comes from the first attribute present, in this order: "IsLaptop", then
        // "isLaptop", then "ChassisType". For example, with isLaptop="1" and ChassisType="3", the
        // value "1" is stored.
        if (isLaptop1 != null) {
            csInfo.setChassisType(isLaptop1);
        } else if (isLaptop2 != null) {
            csInfo.setChassisType(isLaptop2);
        }
        else if(chassisType != null) {
            csInfo.setChassisType(chassisType);
        }
        domainRole = prop.getProperty("DomainRole");
        if (domainRole != null) {
            csInfo.setDomainRole(domainRole);
        }
        logicalCPUCount = prop.getProperty("LogicalCPUCount");
        if (logicalCPUCount != null) {
            csInfo.setLogicalCPUCount(Long.valueOf(logicalCPUCount));
        }
        primaryIPAddress = prop.getProperty("primaryIPAddress");
        if (primaryIPAddress != null) {
            String[] ips = primaryIPAddress.split(",");
            if(ips.length > 0) {
                // prefer the first IPv4 address, otherwise keep the first entry
                String finalIP = ips[0]; 
                String regex = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
                Pattern patternObj = Pattern.compile(regex);
                for(int i=0; i < ips.length; i++) {
                    Matcher matcherObj = patternObj.matcher(ips[i]);
                    if(matcherObj.matches()) {
                        finalIP = ips[i];
                        break;
                    }
                }
                csInfo.setPrimaryIP(finalIP);
            }
        }
        agentVersion = prop.getProperty("AgentVersion");
        if(agentVersion != null) {
            csInfo.setAgentVersion(agentVersion);
        }
        agentInstallTime = prop.getProperty("AgentInstallDate");
        if(agentInstallTime != null) {
            csInfo.setAgentInstalledTime(Long.parseLong(agentInstallTime));
        }

        remoteOffice = prop.getProperty("RemoteOffice");
        if(remoteOffice != null) {
            csInfo.setRemoteOffice(remoteOffice);
        }
        lastContactTime = prop.getProperty("LastContactTime");
        if(lastContactTime != null) {
            csInfo.setLastContactTime(Long.parseLong(lastContactTime));
        }
        loggedOnUser = prop.getProperty("LoggedOnUser");
        if(loggedOnUser != null) {
            csInfo.setLoggedOnUser(loggedOnUser);
        }
        lastBootTime = prop.getProperty("LastBootTime");
        if(lastBootTime != null) {
            csInfo.setLastBootTime(Long.parseLong(lastBootTime));
        }
        // to check if it is a virtual machine 
        String isVirtualMachine1 = prop.getProperty("isVirtualMachine");
        // Boolean.parseBoolean gives true only for "true" in any case; any other present value
        // stores false.
        if(isVirtualMachine1 != null) {
            csInfo.setIsVirtualMachine(Boolean.parseBoolean(isVirtualMachine1));
        }
        return csInfo;
    }

    /**
     * Copies recognised attributes onto a new OperatingSystemInfo. The only derived value is the
     * architecture, which is inferred from the OS name when the attribute is unusable.
     */
    public OperatingSystemInfo getOperatingSystemInfo(Properties prop) throws Exception {
        OperatingSystemInfo osInfo = new OperatingSystemInfo();
        String name = null;
        String version = null;
        String productId = null;
        String buildNumber = null;
        String servicePackMajor = null;
        String servicePackMinor = null;
        String totalPhysicalMemory = null;
        String freePhysicalMemory = null;
        String totalVirtualMemory = null;
        String freeVirtualMemory = null;
        String osArchitecture = null;
        String osLicenseType = null;
        String osLicenseStatus = null;
        String osSystemDrive = null;
        name = prop.getProperty("Name");
        if (name != null) {
            osInfo.setName(name);
        }
        version = prop.getProperty("Version");
        if (version != null) {
            osInfo.setVersion(version);
        }
        buildNumber = prop.getProperty("BuildNumber");
        if (buildNumber != null) {
            osInfo.setBuildNumber(buildNumber);
        }
        servicePackMajor = prop.getProperty("ServicePackMajorVersion");
        if (servicePackMajor != null) {
            osInfo.setServicePackMajor(servicePackMajor);
        }
        servicePackMinor = prop.getProperty("ServicePackMinorVersion");
        if (servicePackMinor != null) {
            osInfo.setServicePackMinor(servicePackMinor);
        }

        productId = prop.getProperty("SerialNumber");
        if (productId != null) {
            osInfo.setProductId(productId);
        }
        totalPhysicalMemory = prop.getProperty("TotalVisibleMemorySize");
        if (totalPhysicalMemory != null) {
            osInfo.setTotalPhysicalMemory(totalPhysicalMemory);
        }
        freePhysicalMemory = prop.getProperty("FreePhysicalMemory");
        if (freePhysicalMemory != null) {
            osInfo.setFreePhysicalMemory(freePhysicalMemory);
        }
        totalVirtualMemory = prop.getProperty("TotalVirtualMemorySize");
        if (totalVirtualMemory != null) {
            osInfo.setTotalVirtualMemory(totalVirtualMemory);
        }
        freeVirtualMemory = prop.getProperty("FreeVirtualMemory");
        if (freeVirtualMemory != null) {
            osInfo.setFreeVirtualMemory(freeVirtualMemory);
        }

        osArchitecture = prop.getProperty("OSArchitecture");
        // An attribute that is missing, blank or just "-" counts as unusable. In that case the
        // name is searched instead, as long as a name was given.
        if (osArchitecture != null && !"".equals(osArchitecture.trim()) && !"-".equals(osArchitecture.trim())) {
            osInfo.setOsArchitecture(osArchitecture);
        }else if(name != null) {
            // derive the architecture from the OS name
            String regex1 = "([x||X][3][2])";
            // Each bracket is a character class, so "[x||X]" matches 'x', 'X' or '|', and "[b||B]"
            // matches 'b', 'B' or '|'. The patterns therefore match substrings such as "x32",
            // "32-bit", "X64" or "64-Bit".
            String regex2 = "([3][2][-][b||B][i||I][t||T])";
            String regex3 = "([x||X][6][4])";
            String regex4 = "([6][4][-][b||B][i||I][t||T])";
            Pattern pattern1 = Pattern.compile(regex1);
            Matcher matcher1 = pattern1.matcher(name);
            Pattern pattern2 = Pattern.compile(regex2);
            Matcher matcher2 = pattern2.matcher(name);
            Pattern pattern3 = Pattern.compile(regex3);
            Matcher matcher3 = pattern3.matcher(name);
            Pattern pattern4 = Pattern.compile(regex4);
            Matcher matcher4 = pattern4.matcher(name);
            // find() searches for a substring anywhere in the name, and the 32-bit patterns are
            // tried first. "Some OS 64-bit" gives "64-bit". A name that contains both "x32" and
            // "x64" gives "32-bit". A name with neither leaves the architecture unset.
            if(matcher1.find() || matcher2.find()) {
                osInfo.setOsArchitecture("32-bit");
            }else if(matcher3.find() || matcher4.find()) {
                osInfo.setOsArchitecture("64-bit");
            }
        }

        osLicenseType = prop.getProperty("LicenseType");
        if (osLicenseType != null) {
            osInfo.setLicenseType(osLicenseType);
        }

        osLicenseStatus = prop.getProperty("LicenseStatus");
        if (osLicenseStatus != null) {
            osInfo.setLicenseStatus(osLicenseStatus);
        }

        osSystemDrive = prop.getProperty("SystemDrive");
        if (osSystemDrive != null) {
            osInfo.setSystemDrive(osSystemDrive);
        }
        return osInfo;
    }

    /**
     * Returns a Hashtable keyed by section tag name. The value type depends on the section:
     * ComputerSystemInfo, OperatingSystemInfo, a list of Properties, a list of NetworkInfo, or a
     * single Properties. Only the first Hardware_Info element is read.
     */
    public Hashtable getHardwareInfo(Document xmlDocument) throws Exception {
        Hashtable returnHt = new Hashtable();
        try {
            NodeList hwNodeList = xmlDocument.getElementsByTagName("Hardware_Info");
            // If there is no Hardware_Info element, item(0) is null. The next call then throws,
            // and the catch turns that into the scan-script ServiceDeskException.
            Node hwNode = hwNodeList.item(0);
            NodeList nodeList = hwNode.getChildNodes();
            int i = 0;
            int length = nodeList.getLength();
            logger.log(Level.INFO,"Length ===>  {0}",length);
            for (i = 0; i < length; i++) {
                Node childNode = nodeList.item(i);
    
                String nodeName = childNode.getNodeName();
                String nodeValue = childNode.getNodeValue();
                logger.log(Level.INFO,"Name  ==> {0}", nodeName);
                // Text nodes and tags not listed here are ignored. If a tag repeats, the later put
                // replaces the earlier value under the same key.
                if (nodeName.equals("Computer")) {
                    Properties prop = getInfoProperty(childNode);
                    ComputerSystemInfo csInfo = getComputerSystemInfo(prop);
                    returnHt.put("Computer", csInfo);
                } else if (nodeName.equals("OperatingSystem")) {
                    Properties prop = getInfoProperty(childNode);
                    OperatingSystemInfo osInfo = getOperatingSystemInfo(prop);
                    returnHt.put("OperatingSystem", osInfo);
                } else if (nodeName.equals("CPU")) {
                    ArrayList list = getCPUInfoList(childNode);
                    returnHt.put("CPU", list);
                } else if (nodeName.equals("MotherBoard")) {
                    ArrayList list = getMotherBoardInfoList(childNode);
                    returnHt.put("MotherBoard", list);
                } else if (nodeName.equals("HardDisk")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("HardDisk", list);
                } else if (nodeName.equals("LogicDrive")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("LogicDrive", list);
                } else if (nodeName.equals("PhysicalDrive")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("PhysicalDrive", list);
                } else if (nodeName.equals("Network")) {
                    ArrayList list = getNetworkInfo(childNode);
                    returnHt.put("Network", list);
                } else if (nodeName.equals("KeyBoard")) {
                    Properties prop = getInfoProperty(childNode);
                    returnHt.put("KeyBoard", prop);
                } else if (nodeName.equals("Mouse")) {
                    Properties prop = getInfoProperty(childNode);
                    returnHt.put("Mouse", prop);
                } else if (nodeName.equals("Monitor")) {
                    ArrayList list = getMonitorInfoList(childNode);
                    returnHt.put("Monitor", list);
                } else if (nodeName.equals("Printer")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("Printer", list);
                } else if (nodeName.equals("VideoCard")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("VideoCard", list);
                } else if (nodeName.equals("SoundCard")) {
                    Properties prop = getInfoProperty(childNode);
                    returnHt.put("SoundCard", prop);
                } else if (nodeName.equals("SerialPort")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("SerialPort", list);
                } else if (nodeName.equals("ParallelPort")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("ParallelPort", list);
                } else if (nodeName.equals("USB")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("USB", list);
                } else if (nodeName.equals("MemoryModule")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("MemoryModule", list);
                } else if (nodeName.equals("HotFix")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("HotFix", list);
                } else if (nodeName.equals("UsersAccount")) {
                    ArrayList list = getInfoList(childNode);
                    returnHt.put("UsersAccount", list);
                } else if (nodeName.equals("Resources_Info")) {
                    Properties prop = getInfoProperty(childNode);
                    ArrayList list = new ArrayList();
                    list.add(prop);
                    returnHt.put("Resources_Info", list);
                }
            }
            
            
            //Agent Task Info
            hwNodeList = xmlDocument.getElementsByTagName("AgentTaskInfo");
            // These three sections are read from anywhere in the document, not just under
            // Hardware_Info. Each is stored only when its element exists: item(0) is null when the
            // tag is absent.
            if(hwNodeList != null){
                hwNode = hwNodeList.item(0);
                if(hwNode != null){
                    // AgentTaskInfo is stored as a list of its attributed children. ScanAgentInfo
                    // and scanScriptInfo are each stored as the element's own attributes.
                    ArrayList list = getInfoList(hwNode);
                    if(list != null){
                     returnHt.put("AgentTaskInfo", list);
                    }
                }
                
            }
            
            //Scan Agent Info
            
             hwNodeList = xmlDocument.getElementsByTagName("ScanAgentInfo");
             if(hwNodeList != null){
                hwNode = hwNodeList.item(0);
                if(hwNode != null){
                     Properties list = getInfoProperty(hwNode);
                     if(list != null){
                      returnHt.put("ScanAgentInfo", list);
                     }
                }
             } 
            
            
            //Scan Script Info
            
            hwNodeList = xmlDocument.getElementsByTagName("scanScriptInfo");
            if(hwNodeList != null){
                hwNode = hwNodeList.item(0);
                if(hwNode != null){
                    Properties prop = getInfoProperty(hwNode);
                    returnHt.put("scanScriptInfo", prop);
                }
                    
            }
            
        } catch(Exception e){
            e.printStackTrace();
            // parseErrorMsg always returns a Properties, so the getProperty calls below are safe
            // even when the document has no error section. Absent fields are logged as null.
            Properties errProp = parseErrorMsg(xmlDocument);
            logger.log(Level.INFO,"=====================================");
            logger.log(Level.SEVERE,"Exception while getting the data from the machine : {0}.",errProp.getProperty("Name"));
            logger.log(Level.SEVERE,"ERROR CODE : {0}  AND DESCRIPTION : {1}",new Object[]{errProp.getProperty("code"),errProp.getProperty("description")});
            logger.log(Level.SEVERE,"CAUSE : {0} AND RESOLUTION : {1}",new Object[]{errProp.getProperty("cause"),errProp.getProperty("solution")});
           logger.log(Level.INFO,"=====================================");
            ServiceDeskException sde = new ServiceDeskException("Problem while running the scan script.");
            // The original exception is not attached to sde. Callers see only the message and the
            // error code looked up by key.
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_RUNNING_SCAN_SCRIPT"));
            throw sde;
        }
        return returnHt;
    }

    /**
     * Collects the software sections of the first Software_Info element into a table keyed by
     * section. SoftwareUtil then turns that table into the final list, together with osProp.
     * Extraction failures become the same scan-script ServiceDeskException that getHardwareInfo
     * throws.
     */
    public ArrayList getSoftwareInfo(Document xmlDocument, Properties osProp) throws Exception {
        Hashtable swResultTable = new Hashtable();
        try {
            NodeList hwNodeList = xmlDocument.getElementsByTagName("Software_Info");
            Node hwNode = hwNodeList.item(0);
            NodeList nodeList = hwNode.getChildNodes();
            int i = 0;
            int length = nodeList.getLength();
            logger.log(Level.INFO,"Length ===>  {0}",length);
            for (i = 0; i < length; i++) {
                Node childNode = nodeList.item(i);
    
                String nodeName = childNode.getNodeName();
                String nodeValue = childNode.getNodeValue();
                logger.log(Level.INFO,"Name  ==> {0}", nodeName);
                ArrayList softwareList = null;
                if (nodeName.equals("InstalledProgramsList")) {
                    softwareList = getInfoList(childNode);
    
                    if (softwareList != null) {
                        logger.log(Level.INFO,"############# size of List ===> {0}",softwareList.size());
                        swResultTable.put("InstalledProgramsList", softwareList);
                    }
                } else if (nodeName.equals("MicrosoftOfficeKeys")) {
                    logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@ Inside MicrosoftOfficeKeys");
                    ArrayList keyList = getInfoList(childNode);
                    // Key entries are re-indexed by their "Key" attribute. Entries without it are
                    // dropped, and a repeated key keeps the later entry. An empty list adds no
                    // table at all.
                    if(keyList != null && keyList.size()  >0 ){
                        logger.log(Level.INFO,"@@@@@@@@@@@@@@@@@ keyList size ==> {0}", keyList.size());
                        Hashtable keyTable = new Hashtable();
                        for(int idx=0; idx<keyList.size(); idx++){
                            Properties prop = (Properties)keyList.get(idx);
                            String key  = prop.getProperty("Key");
                            if(key != null){
                                keyTable.put(key, prop);
                            }
                        }
                        swResultTable.put("MicrosoftOfficeKeys",keyTable);
                    } else {
                        logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@ keyList is NULL");
                    }
                } else if (nodeName.equals("WindowsKey")) {

                    Properties prop = getInfoProperty(childNode);
                    swResultTable.put("WindowsKey", prop);
                } 
                else if (nodeName.equals("OracleInfo")) {

                    // This section is stored under a key that differs from its tag name, so
                    // lookups in swResultTable must use the stored key.
                    ArrayList keyList = getInfoList(childNode);
                    swResultTable.put("OracleKey", keyList);
                }
            }
        } catch(Exception e){
            Properties errProp = parseErrorMsg(xmlDocument);
            logger.log(Level.INFO,"=====================================");
            logger.log(Level.SEVERE,"Exception while getting the data from the machine : {0}.",errProp.getProperty("Name"));
            logger.log(Level.SEVERE,"ERROR CODE : {0}  AND DESCRIPTION : {1}",new Object[]{errProp.getProperty("code"),errProp.getProperty("description")});
            logger.log(Level.SEVERE,"CAUSE : {0} AND RESOLUTION : {1}",new Object[]{errProp.getProperty("cause"),errProp.getProperty("solution")});
           logger.log(Level.INFO,"=====================================");
            ServiceDeskException sde = new ServiceDeskException("Problem while running the scan script.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_RUNNING_SCAN_SCRIPT"));
            throw sde;
        }
        
        ArrayList softwareFinalInformation = null;
        // Calls through the same instance, including the shared one from getInstance, run this
        // step one at a time. Calls through separately constructed instances do not wait on each
        // other.
        synchronized(this){
            try {
                softwareFinalInformation = SoftwareUtil.getInstance().getFinalProgramsInfoAsList(swResultTable, osProp);
            } catch (Exception e) {
                throw e;
            }

        }
        return softwareFinalInformation;
    }
    
    /**
     * Never returns null. When no Error element can be read, the result holds only Name="-".
     * Otherwise it holds the attributes of the last Error child of the first Exception_Msg
     * element.
     */
    public Properties parseErrorMsg(Document xmlDocument){
        Properties retProp = null;
        
        try{
            NodeList errorNL = xmlDocument.getElementsByTagName("Exception_Msg");
            if(errorNL != null){
                Node errorNode = errorNL.item(0);
                
                // When Exception_Msg is absent, errorNode is null and this call throws. The catch
                // below turns that into the Name="-" fallback.
                NodeList nodeList = errorNode.getChildNodes();
                int length = nodeList.getLength();
                for (int i=0; i < length; i++) {
                    Node childNode = nodeList.item(i);
        
                    String nodeName = childNode.getNodeName();
                    
                    String value = null;
                    // The loop does not stop at the first match, so with several Error children
                    // the last one wins.
                    if (nodeName.equals("Error")) {
                        retProp = getInfoProperty(childNode);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while parsing Error message from xml data :{0}",e.getMessage());
            retProp = null;
        }
        if(retProp == null){
            retProp = new Properties();
            retProp.setProperty("Name", "-");
        }else{
            String wsName = null;
            try{
                // When a workstation name can be found, it replaces any Name attribute from the
                // Error element. If getWorkstationName throws, the exception is swallowed and the
                // Error element's own Name, if any, is kept.
                wsName = getWorkstationName(xmlDocument);
            }catch(Exception e){
                
            }
            if(wsName != null){
                retProp.setProperty("Name", wsName);
            }
        }
        return retProp;
    }
    /**
     * Adds a check on top of getWorkstationNameFromXML. A missing name, or the sentinel
     * "no_computer_name" in any letter case, raises an Exception instead of being returned.
     */
    public String getWorkstationName(Document xmlDocument) throws Exception{
        String wsName = getWorkstationNameFromXML(xmlDocument);
        if(wsName == null || "no_computer_name".equalsIgnoreCase(wsName)){
            logger.log(Level.SEVERE,"WMI is corrupted in this device, so could not scan.");
            throw new Exception("WMI is corrupted in this device, so could not scan.");
        }else{
            return wsName;
        }           
    }

    /**
     * Tries up to three sources in order. First, the Name attribute of Computer children under the
     * first Computer_Info element. Second, if there is no Computer_Info at all, the ComputerName
     * attribute of the first child of AgentTaskInfo. Finally, the text value of a ComputerName
     * tag. Any exception along the way makes the result null without trying later sources.
     */
    public String getWorkstationNameFromXML(Document xmlDocument){
        String wsName = null;
        try {
            NodeList ciNodeList = xmlDocument.getElementsByTagName("Computer_Info");
            
            Node compNode=null;
            if (ciNodeList != null){
                compNode = ciNodeList.item(0);
            }
            if (compNode != null){
                NodeList nodeList = compNode.getChildNodes();
                int length = nodeList.getLength();
                    logger.log(Level.INFO,"length : {0}",length);
                    for (int i=0; i<length; i++) {
                        Node childNode = nodeList.item(i);
                        String nodeName = childNode.getNodeName();
                         // The loop keeps going after a match, so if there are several Computer
                         // children, the last one's Name is used.
                         if (nodeName.equals("Computer")){
                            wsName = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                            logger.log(Level.INFO,"Computer Name in XML is - {0}",wsName);
                        }
                    } 
            } else {
                ciNodeList = xmlDocument.getElementsByTagName("AgentTaskInfo");
                if(ciNodeList != null){
                    compNode = ciNodeList.item(0);
                    if(compNode != null){
                        NodeList nodeList = compNode.getChildNodes();
                        // item(0) is the very first child node. If whitespace precedes the
                        // element, that child is a text node with no attributes, and the lookup
                        // throws into the catch, giving null.
                        Node childNode = nodeList.item(0);
                        wsName = childNode.getAttributes().getNamedItem("ComputerName").getNodeValue();
                         logger.log(Level.INFO,"Computer Name in XML is - {0}",wsName);
                    }
                }
            }
            // The text fallback is reached only when the earlier branches finished without an
            // exception and found nothing.
            if (wsName == null){
                wsName = getOutputTagValue(xmlDocument, "ComputerName");
                logger.log(Level.INFO,"DEBUG : get computer name as {0}",wsName);
            }

        } catch(Exception e) {
            logger.log(Level.INFO,"Exception while getting computer name from the xml data :");
            e.printStackTrace();
            wsName = null;
        }
        
        return wsName;
    }

    /**
     * True when at least one MobilePlatform element exists anywhere in the document. Any exception
     * leaves the result false.
     */
    public boolean isMobileDevice(Document xmlDocument){
        boolean isMobileDevice = false; 
        try {
            NodeList ciNodeList = xmlDocument.getElementsByTagName("MobilePlatform");
            if (ciNodeList != null && ciNodeList.getLength() > 0){
                isMobileDevice = true;
            }
        } catch(Exception e) {
            logger.log(Level.INFO,"Exception while identifying the xml data is for mobile device");
            e.printStackTrace();
        }
        return isMobileDevice;
    }
   
    /**
     * Collects every element with the given tag name into a table. Its shape depends on whether
     * the element has children. An element with child nodes is stored as a list of its attributed
     * children, under its parent's tag name. An element without children is stored as its own
     * attributes, under its own tag name. For example, an empty <ScanAgentInfo Agent="x"/> gives
     * {ScanAgentInfo={Agent=x}}.
     */
    public Hashtable getPrimaryNodeData(Document xmldoc,String primaryNode) throws Exception
    {
       Hashtable retHash = new Hashtable();
            
       if(xmldoc!=null)
       {
           NodeList nodeList = xmldoc.getElementsByTagName(primaryNode);
           if(nodeList!=null)
           {
               int noofnodes = nodeList.getLength();
               Node node;
               for(int i=0;i<noofnodes;i++)
               {
                   node = nodeList.item(i);			 			  
                   String key = nodeList.item(i).getParentNode().getNodeName();
                   // These comparisons ignore case, but getElementsByTagName does not. So the
                   // overrides only apply when the caller's spelling already matches the element
                   // names.
                   if("AgentTaskInfo".equalsIgnoreCase(primaryNode)){
                      key = "AgentTaskInfo";
                   }
                    if("Computer_Info".equalsIgnoreCase(primaryNode)){
                      key = "Computer";
                   }
                   //check if the node has child nodes.If yes have all the child nodes into a list and put in the retHash.Else put the attributes directly to the retHash
                   NodeList childnodes = node.getChildNodes();
                   int noofchildnodes = childnodes.getLength();
                   // Any child node counts, including whitespace, so <ScanAgentInfo
                   // a="1">\n</ScanAgentInfo> takes this branch and is stored as an empty list
                   // under its parent's name.
                   if(noofchildnodes>0)
                   {
                       ArrayList al = getInfoList(node);
                       retHash.put(key,al);
                       // For these two tags, only the first matching element that has children is
                       // returned. Later matches are not visited.
                       if(("AgentTaskInfo".equalsIgnoreCase(primaryNode))||("Computer_Info".equalsIgnoreCase(primaryNode))) {
                            return retHash;
                       }
                   }
                   
                   else
                   {
                       key = node.getNodeName();
                       Properties prop = getInfoProperty(node);
                       retHash.put(key,prop);	    
                   }  
               }		
           }
       }
       return retHash;
    }	

	/*Checks for the presence of the DELTASCAN element, which marks the data as delta data.
    * Otherwise considered normal*/
    public boolean isDeltaData(Document xmldoc) throws Exception
    {
    	// A null document gives false rather than an exception.
    	boolean result = false;
		if(xmldoc!=null){
			NodeList nodeList = xmldoc.getElementsByTagName("DELTASCAN");
	    	int noofnodes = nodeList.getLength();
			   if(noofnodes>0){
	    		result = true;
	        }	
    	}
    	return result;
    }
	
	//This function is used to identify whether the scan has been initiated from SDP Scan or not.
	public boolean isSDPScan(Document xmldoc)  throws Exception{

		// The result defaults to true, including for a null document. It turns false only when a
		// childless ScanAgentInfo element carries an Agent attribute.
		boolean result = true;
		if(xmldoc!=null)
        {
			
			Hashtable ht = getPrimaryNodeData(xmldoc,"ScanAgentInfo");
			String scanAgent = null;
			if(!ht.isEmpty()){    
				// If ScanAgentInfo has child nodes, getPrimaryNodeData stores it under its
				// parent's name. This lookup then finds nothing, and the result stays true.
				Properties prop = (Properties)ht.get("ScanAgentInfo");
				if(prop != null)
					scanAgent = prop.getProperty("Agent");
			}
			if(scanAgent != null)
				result = false;  
      
        }
        return result;
	}


    /*
     * returns the service tag from scan data
     */
    public String getServiceTag(Document xmldoc) throws Exception
    {
           String serviceTag = null;
           if(xmldoc!=null)
           {
                // A Node element, if present, takes priority. Its first occurrence supplies the
                // tag, and Hardware_Info/Computer is consulted only when there is no Node element
                // at all.
                NodeList nodes =xmldoc.getElementsByTagName("Node");

            
                if(nodes.getLength()==0)
                {
                     Element hiElement = (Element)xmldoc.getElementsByTagName("Hardware_Info").item(0);
                     if(hiElement !=null)
                     {
                         Element cElement =(Element)hiElement.getElementsByTagName("Computer").item(0);
                         if(cElement!=null)
                         {
                            // The result is null only when the document or the elements are
                            // missing. A present element without a ServiceTag attribute gives
                            // DOM's result for a missing attribute, not null.
                            serviceTag = cElement.getAttribute("ServiceTag");
                         }
                     }
                }
                else
                {
                    Element element = (Element)nodes.item(0);
                    serviceTag = element.getAttribute("ServiceTag");
                }
           }
           return serviceTag;
    }	
    
    public String getInstalledSW(Document xmlDoc) throws Exception
    {
        return getOutputTagValue(xmlDoc,"Installed_Softwares");
    }
	
	public String getDebianSW(Document xmlDoc) throws Exception
	{
		return getOutputTagValue(xmlDoc,"debian_softwares");
	}
    
    public String getOS(Document xmlDoc) throws Exception
    {
        return getOutputTagValue(xmlDoc,"OS_Category");
    }

    /**
     * Reads the second child node of the first element with the given name, and returns its
     * trimmed text content. For <ComputerName>\n  <Value> pc1 </Value></ComputerName>, the first
     * child is the whitespace text node and the second is Value, so the result is "pc1". The
     * result is null when the tag is absent or has fewer than two children.
     */
    public String getOutputTagValue(Document xmlDoc,String nodeName) throws Exception
    {
        String output = null;
                NodeList nl = xmlDoc.getElementsByTagName(nodeName);
        if(nl!=null)
        {
             org.w3c.dom.Node node = nl.item(0);
             if(node!=null)
             {
              	NodeList childNodes = node.getChildNodes();
              	if(childNodes!=null)
              	{
                   node = childNodes.item(1);
                   if(node!=null)
                   {
                       output = node.getTextContent().trim();
                   }
                    
                }
            }
	    }
        return output;      
    }
	
	/**
	 * Builds a flat key-to-value table from the children of the first Hardware_Info element. Each
	 * child supplies a pair from its first two child nodes. For example, <Row><K>RAM</K><V> 8
	 * </V></Row> adds RAM -> "8".
	 */
	public Hashtable getHWDataOfLinux(Document xmlDoc) throws Exception
	{	logger.log(Level.INFO,"get HW entered:");
		Hashtable hwHash = new Hashtable();
		
		NodeList nl = xmlDoc.getElementsByTagName("Hardware_Info");

		String key = null;
	    String value = null;
		if(nl!=null)
        {
            org.w3c.dom.Node node = nl.item(0);
            if(node!=null)
            {
             		NodeList childNodes = node.getChildNodes();
              		if(childNodes!=null)
              		{
						int noofnodes = childNodes.getLength();
						for(int i=0;i<noofnodes;i++)
						{
	                   		node = childNodes.item(i);
		                   if(node!=null)
		                   {
							   NodeList childs = node.getChildNodes();							   
							   // Children with fewer than two child nodes are skipped. Whitespace
							   // between the key and value elements would shift which nodes are
							   // read as key and value.
							   if(childs!=null && childs.getLength()>1){
	                       			key = childs.item(0).getTextContent();
								value = childs.item(1).getTextContent();
								// Pairs with an empty key or empty value are skipped. Only the
								// value is trimmed, and a repeated key keeps the later value.
								if(key!=null && value!=null && !"".equals(key) && !"".equals(value)){
									hwHash.put(key,value.trim());
								}								
							}
						}
	                    
		        	}
				}
		}
		}
		return hwHash;
	}	
    
    /**
     * Returns the MachineID attribute of a childless ScanAgentInfo as a Long, or null when it is
     * absent or empty. A non-numeric value throws NumberFormatException to the caller.
     */
    public Long getOtherAppMachineId(Document xmldoc) throws Exception{
    	   
	 	Long mcId = null;
	 	if(xmldoc!=null)
        {
        	Hashtable ht = getPrimaryNodeData(xmldoc,"ScanAgentInfo");
    		String machineIdStr = null;
    		
    		if(!ht.isEmpty()){
    		
				Properties prop = (Properties)ht.get("ScanAgentInfo");		
				machineIdStr = prop.getProperty("MachineID");
				if(machineIdStr != null && !"".equals(machineIdStr)){
					logger.log(Level.INFO, "Other APP MachineID :: {0}", machineIdStr);
					mcId = Long.parseLong(machineIdStr);
				}
			}   
        }
    	return mcId;
    }
    
    /**
     * Reads the jobId attribute of ScanAgentInfo the same way as getOtherAppMachineId: null when
     * absent or empty, and NumberFormatException when it is not numeric.
     */
    public Long getDCJobId(Document xmldoc) throws Exception{
    	 Long jobId = null;
    	 
    	if(xmldoc!=null)
         {
         	Hashtable ht = getPrimaryNodeData(xmldoc,"ScanAgentInfo");
     		String jobIdStr = null;
     		
     		if(!ht.isEmpty()){
     		
				Properties prop = (Properties)ht.get("ScanAgentInfo");		
				jobIdStr = prop.getProperty("jobId");
				if(jobIdStr != null && !"".equals(jobIdStr)){
					logger.log(Level.INFO, "DCJobId ::{0}", jobIdStr);
					jobId = Long.parseLong(jobIdStr);
				}
			}  
         }	
    	return jobId;
    }

   
    /**
     * Returns the currentScanTime attribute of ScanAgentInfo as an unparsed string. Null stands
     * for a null document, a missing element, or an empty or absent attribute.
     */
    public String getDCCurrentScanTime(Document xmldoc) throws Exception{

    	if(xmldoc!=null)
         {
         	Hashtable ht = getPrimaryNodeData(xmldoc,"ScanAgentInfo");
     		
     		
     		if(!ht.isEmpty()){
     		
				Properties prop = (Properties)ht.get("ScanAgentInfo");		
				String currTime = prop.getProperty("currentScanTime");
				if(currTime != null && !"".equals(currTime))
					return currTime;
			}  
         }	
    	return null;
    }

    /**
     * Works like getDCCurrentScanTime but reads the previousScanTime attribute.
     */
    public String getDCPreviousScanTime(Document xmldoc) throws Exception{
    		 
    	if(xmldoc!=null)
         {
         	Hashtable ht = getPrimaryNodeData(xmldoc,"ScanAgentInfo");
     		
     		
     		if(!ht.isEmpty()){
     		
				Properties prop = (Properties)ht.get("ScanAgentInfo");		
				String prevTime = prop.getProperty("previousScanTime");
				if(prevTime != null && !"".equals(prevTime))
					return prevTime;
			}  
         }	
    	return null;
    }
    
    /**
     * Reads isVirtualMachine from the first Computer under the first Hardware_Info element.
     * Boolean.valueOf gives true only for "true" in any case. A missing document, element or
     * attribute yields false.
     */
    public Boolean getIsVirtualMachine(Document xmlDoc) throws Exception{
        String isVirtualMachine = null;
        Boolean isVirtual = false;
        if(xmlDoc != null){
            Element hiElement = (Element)xmlDoc.getElementsByTagName("Hardware_Info").item(0);
            if(hiElement !=null)
            {
                Element cElement =(Element)hiElement.getElementsByTagName("Computer").item(0);
                if(cElement != null)
                {
                    isVirtualMachine = cElement.getAttribute("isVirtualMachine");
                    isVirtual = Boolean.valueOf(isVirtualMachine);
                }
            }
        }
        return isVirtual;
    }
}
