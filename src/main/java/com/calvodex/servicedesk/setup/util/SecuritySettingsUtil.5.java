package com.calvodex.servicedesk.setup.util;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecuritySettingsUtil {

    private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

    private JSONObject securitySettingsAllowedValues = null;
    private JSONObject serverConfiguration = null;

    private String serverHome = System.getProperty("server.dir");
    private String separator = File.separator;

    private ArrayList<FieldDiff> fieldDiffForGeneralSettings = new ArrayList<>();

    /**
     * Opening the FileWriter truncates the file before the transform runs. Transform errors are
     * printed, not rethrown, and the writer is always flushed and closed.
     */
    private void writeToFile(Document document, File writeFile) throws Exception{

        FileWriter writer = new FileWriter(writeFile);

        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            // An empty string forbids every protocol for external DTD and stylesheet access during
            // the transform.
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // Only the root element is serialized, so nodes outside it, such as a DOCTYPE or
            // top-level comments, are not written back.
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites sslEnabledProtocols and ciphers in server.xml. Parse or write errors are printed
     * and swallowed, so the caller cannot tell whether the file changed.
     */
    private void updateTlsCiphers(String tls, String ciphers) throws Exception {

        try {

            String filePath = serverHome+ separator + "conf" + separator + "server.xml";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = new File(filePath);
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);

            // Both diffs are recorded with an empty old value, even if no Connector below matches.
            addToFieldDiff(fieldDiffForGeneralSettings,"tls","",tls);
            addToFieldDiff(fieldDiffForGeneralSettings,"ciphers","",ciphers);

            Element rootElement = document.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            for(int i = 0; i < nodeList.getLength(); i++) {
                Element prop = (Element) nodeList.item(i);
                // Only a Connector that has ciphers and sslEnabledProtocols and uses this protocol
                // class is touched. Every other Connector is left as it is.
                if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("protocol") && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(prop.getAttribute("protocol"))) {
                    prop.setAttribute("sslEnabledProtocols", tls);
                    prop.setAttribute("ciphers", ciphers);
                }
            }

            writeToFile(document, file);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies port, scheme and TLS/cipher changes. Every change here takes effect only after a
     * restart, which is flagged through old_server_config.properties and SUCCESS_AND_WARNING.
     */
    private DataTransferObject setProtocolConfig(DataTransferObject dto, JSONObject inputJson) throws Exception {

        try {

            int oldServerPort = getWebServerPort();
            int webServerPort = 0;
            String oldScheme = getRequestScheme();
            String scheme = null;

            if(inputJson.has("port")) {
                Integer strWebPort = inputJson.getInt("port");
                if (strWebPort == null) {
                    webServerPort = oldServerPort;
                } else {
                    webServerPort = strWebPort;
                }
            }else{
                webServerPort = oldServerPort;
            }

            if(inputJson.has("protocol")) {
                scheme = inputJson.getString("protocol");
                // An empty string or the literal "null" from the client clears the scheme.
                if ("".equals(scheme) || "null".equals(scheme)) {
                    scheme = null;
                }
            }else{
                scheme = oldScheme;
            }
            
            if (webServerPort != oldServerPort || !scheme.equals(oldScheme)) {
                invokeChangeWebServerPort(webServerPort, scheme);
                if (webServerPort != oldServerPort) {
                    addToFieldDiff(fieldDiffForGeneralSettings,"server_port", String.valueOf(oldServerPort), String.valueOf(webServerPort));
                }
                if (!scheme.equals(oldScheme)) {
                    addToFieldDiff(fieldDiffForGeneralSettings,"sever_protocol",oldScheme,scheme);
                }
                // The properties file keeps the values the running server started with. They are
                // written only on the first change, so later edits keep the original pair. For
                // example, on 8080/http, changing to 8443/https stores WebPort=8080 and
                // RequestScheme=http.
                if (getPropertyValue("WebPort") == null) {
                    Map<String, String> serverDetails = new HashMap<>();
                    serverDetails.put("WebPort", Integer.toString(oldServerPort));
                    serverDetails.put("RequestScheme", oldScheme);
                    writeServerDetailsInProp(serverDetails);
                    dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                } else if (Integer.valueOf(getPropertyValue("WebPort")).equals(webServerPort) && getPropertyValue("RequestScheme").equals(scheme)) {

                    ArrayList deleteAttr = new ArrayList();
                    deleteAttr.add("WebPort");
                    deleteAttr.add("RequestScheme");
                    removeAttributeFromRestartProperties(deleteAttr);
                }
            }

            if("https".equals(scheme)){
                if(inputJson.has("supported_tls") && inputJson.has("supported_ciphers")) {
                    JSONArray tls_list = inputJson.getJSONArray("supported_tls");
                    JSONArray ciphers_list = inputJson.getJSONArray("supported_ciphers");
                    boolean isChanged = Boolean.FALSE;
                    // A switch from http to https always rewrites TLS and ciphers, because
                    // server.xml values were not in effect under http.
                    if(!oldScheme.equals(scheme)) {
                        isChanged = Boolean.TRUE;
                    } else{
                        isChanged = hasChangesInServerConfig(jsonArrayToArrayList(tls_list), jsonArrayToArrayList(ciphers_list));
                    }
                    if(isChanged) {
                        // join() quotes each element, so quotes are stripped.
                        // ["TLSv1.2","TLSv1.3"] becomes TLSv1.2,TLSv1.3.
                        updateTlsCiphers(tls_list.join(",").replaceAll("\"", ""), ciphers_list.join(",").replaceAll("\"", ""));
                        // The marker is written once and never cleared here, so any later TLS edit
                        // still counts as pending.
                        if (getPropertyValue("ModifyTLSandCiphers") == null) {
                            Map<String, String> map = new HashMap<>();
                            map.put("ModifyTLSandCiphers", "true");
                            writeServerDetailsInProp(map);
                            dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                        }
                    }
                }
            }

            return dto;

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only names in the allowed lists are compared, so values outside them never count as a
     * change. An empty input list skips its check. Any error, including missing supported_tls or
     * supported_ciphers keys, yields false.
     */
    private boolean hasChangesInServerConfig(ArrayList tls_list, ArrayList ciphers_list) throws Exception {
        try {

            JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
            JSONArray allowedTls = ssObj.getJSONObject("tls_and_ciphers").getJSONArray("tls_version");
            JSONArray allowedCiphers = ssObj.getJSONObject("tls_and_ciphers").getJSONArray("ciphers");

            JSONObject serverDetails = readServerTLSCiphersConfig(new JSONObject());

            ArrayList selectedTls = jsonArrayToArrayList(serverDetails.getJSONArray("supported_tls"));
            ArrayList selectedCiphers = jsonArrayToArrayList(serverDetails.getJSONArray("supported_ciphers"));

            if(tls_list.size() > 0) {
                String tlsName = null;
                for (int i = 0; i < allowedTls.length(); i++) {
                    tlsName = allowedTls.getString(i);
                    if (tls_list.contains(tlsName) && !selectedTls.contains(tlsName)) {
                        return true;
                    } else if (!tls_list.contains(tlsName) && selectedTls.contains(tlsName)) {
                        return true;
                    }
                }
            }

            if(ciphers_list.size() > 0) {
                String ciphers = null;
                for (int i = 0; i < allowedCiphers.length(); i++) {
                    ciphers = allowedCiphers.getString(i);
                    if (ciphers_list.contains(ciphers) && !selectedCiphers.contains(ciphers)) {
                        return true;
                    } else if (!ciphers_list.contains(ciphers) && selectedCiphers.contains(ciphers)) {
                        return true;
                    }
                }
            }
            return false;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops at the first element that getString rejects and keeps the elements converted before
     * it.
     */
    private ArrayList jsonArrayToArrayList(JSONArray array) throws Exception {
        ArrayList list = new ArrayList();
        try{
            for (int i=0; i<array.length(); i++) {
                list.add(array.getString(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads port and protocol from TrayIconInfo.xml. The last SDP-PROPERTIES element wins, and an
     * absent attribute gives "". A missing or unreadable file gives an empty object.
     */
    private JSONObject readServerConfig() throws Exception {

        JSONObject serverDetails = new JSONObject();
        try{

            File file = new File(serverHome+ separator + "conf" + separator + "TrayIconInfo.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
            Element rootElement = document.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("SDP-PROPERTIES");
            for(int i = 0; i < nodeList.getLength(); i++) {
                Element prop = (Element) nodeList.item(i);
                serverDetails.put("port", prop.getAttribute("WebPort"));
                serverDetails.put("protocol", prop.getAttribute("RequestScheme"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Fills the given object. Under http it uses the default TLS and cipher lists, otherwise the
     * matching server.xml Connector. If no Connector matches, the TLS and cipher keys stay absent.
     * selfSigned is "false" only for HTTPS with a certificate that is not self-signed, and it is
     * absent when readServerXMLFile returns null.
     */
    public JSONObject readServerTLSCiphersConfig(JSONObject serverDetails) throws Exception {

        try{

            if("http".equals(getRequestScheme())){
                JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
                JSONObject defaultValues = ssObj.getJSONObject("default_values");
                serverDetails.put("supported_tls",defaultValues.getJSONArray("tls_version"));
                serverDetails.put("supported_ciphers",defaultValues.getJSONArray("ciphers"));
            }else {
                String filePath = serverHome+ separator + "conf" + separator + "server.xml";
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                File file = new File(filePath);
                org.w3c.dom.Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
                Element rootElement = document.getDocumentElement();
                NodeList nodeList = rootElement.getElementsByTagName("Connector");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element prop = (Element) nodeList.item(i);
                    if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("protocol") && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(prop.getAttribute("protocol"))) {
                        // The split does no trimming. "TLSv1.2, TLSv1.3" yields " TLSv1.3" with a
                        // leading space.
                        serverDetails.put("supported_tls", new JSONArray(prop.getAttribute("sslEnabledProtocols").split(",")));
                        serverDetails.put("supported_ciphers", new JSONArray(prop.getAttribute("ciphers").split(",")));
                    }
                }

                HashMap<String, String> serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
                if (serverXMLProperties != null) {
                    JSONObject summaryJSON = ImportSSLUtil.getInstance().getSummaryInformation(serverXMLProperties);
                    if (summaryJSON.getBoolean("isHTTPS") && !summaryJSON.getBoolean("isSelfSigned")) {
                        logger.log(Level.INFO, "selfsigned set false");
                        serverDetails.put("selfSigned", "false");
                    } else {
                        logger.log(Level.INFO, "selfsigned is set true");
                        serverDetails.put("selfSigned", "true");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Returns 0 if serverConfiguration is missing or has no readable port.
     */
    private int getWebServerPort() throws Exception {
        int port = 0;
        try {
            port = serverConfiguration.getInt("port");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * Returns null if serverConfiguration is missing or has no readable protocol.
     */
    public String getRequestScheme() throws Exception {
        String scheme = null;
        try {
            scheme = serverConfiguration.getString("protocol");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheme;
    }

    /**
     * Returns null when the file is absent, the key is absent or the file cannot be read.
     */
    public String getPropertyValue(String propName) throws Exception {

        String propVal = null;
        Properties prop = new Properties();
        InputStream input = null;
        try {
            File file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                return propVal;
            }
            input = new FileInputStream(file);
            prop.load(input);
            propVal = prop.getProperty(propName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return propVal;
    }

    /**
     * Returns null only when the file is absent. A load failure gives an empty key set.
     */
    public Set<Object> getAllPropertyValuesOfOldServerConfig() throws Exception {

        Properties prop = new Properties();
        InputStream input = null;
        try {
            File file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                return null;
            }
            input = new FileInputStream(file);
            prop.load(input);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return prop.keySet();
    }

    /**
     * The merged file is written by hand, without Properties.store escaping. New entries come
     * first and existing ones after. If a key is both new and existing, both lines are kept and
     * Properties.load takes the later, existing value. Callers here write a key only when it is
     * absent.
     */
    public void writeServerDetailsInProp(Map map) throws Exception {

        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {

            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                file.createNewFile();
            }else{
                InputStream input = null;
                try {
                    input = new FileInputStream(file);
                    prop.load(input);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The file is reopened for writing only after its old contents were loaded into prop,
            // since opening it truncates the file.
            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();

            for(Object name : map.keySet()){
                sb.append(name.toString()+"="+map.get(name).toString());
                sb.append("\n");
            }
            
            for(Object propName : prop.stringPropertyNames()){
                sb.append(propName.toString()+"="+ prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            // getBytes uses the platform default charset.
            output.write(sb.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(output != null){
                try {
                    output.flush();
                    output.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the listed keys and rewrites the rest. If the file is missing or unreadable, prop
     * stays empty, so an empty file is written and then deleted.
     */
    public void removeAttributeFromRestartProperties(ArrayList attributeList) throws Exception {
        
        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {

            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                prop.load(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            
            for(Object name : attributeList){
                if(prop.containsKey(name)) {
                    prop.remove(name.toString());
                }
            }

            for(Object propName : prop.stringPropertyNames()){
                sb.append(propName.toString()+"="+ prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            output.write(sb.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(output != null){
                try {
                    output.flush();
                    output.close();
                    // no pending restart settings left, so drop the file
                    if(file != null){
                        if(prop.isEmpty()){
                            file.delete();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any existing old_server_config.properties in the working directory means a restart is
     * pending. Its contents are not checked.
     */
    public static boolean isRestartServerRequired() throws Exception {

        try {
            File file = new File(System.getProperty("user.dir") + File.separator + "old_server_config.properties");
            if(file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

}
