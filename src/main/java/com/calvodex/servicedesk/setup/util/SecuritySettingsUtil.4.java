package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.setup.SSConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SecuritySettingsUtil {
    private JSONObject securitySettingsAllowedValues = null;

    /**
     * The config paths are built from this property. If it is unset, they begin with "null".
     */
    private String serverHome = System.getProperty("server.dir");
    private String separator = File.separator;

    /**
     * Diffs accumulate across calls on the same instance and are never cleared here.
     */
    private ArrayList<FieldDiff> fieldDiffForAdvancedSettings = new ArrayList<>();

    /**
     * restrictionType must be exactly "all", "include" or "exclude". Any other value, including
     * null, is rejected before any field is checked.
     */
    private void handleAddOrUpdateOperationOfRestrictedFields(String restrictionType, JSONArray restrictedFields) throws Exception{
        List<String> allowedRestrictedTypes = Arrays.asList("all", "include", "exclude");
        String restrictedTypeErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"restriction_type"});
        if(!allowedRestrictedTypes.contains(restrictionType)){
            throw new ValidationException(restrictedTypeErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        addOrUpdateUserFieldSettingsEntry(restrictedFields, restrictionType);
    }

    private void addOrUpdateUserFieldSettingsEntry(JSONArray restrictedFieldsArray, String restrictedType) throws Exception{
        Boolean fromWebClient = MDHThreadLocal.isRequestFromWeb();
        String restrictedFieldErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"restricted_fields"});
        // "all" must come with no fields, while "include" and "exclude" need at least one. Both
        // cases fail with the same invalid-value error.
        if(!restrictedType.equals("all") && (restrictedFieldsArray == null || restrictedFieldsArray.length() == 0)){
            throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        if(restrictedType.equals("all") && (restrictedFieldsArray!=null && restrictedFieldsArray.length() != 0)){
            throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        // Web requests get a different message, but only for the unknown-field check below. The
        // two checks above keep the original message.
        if(fromWebClient){
            restrictedFieldErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.technicians.contains.deleted.field");
        }
        Map<String, String> allowedConfigurableFields = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");
        String restrictedFields = null;

        // For "all" the stored field list is null. Otherwise names are comma-joined in input
        // order, e.g. ["a","b"] becomes "a,b", and duplicates are kept.
        if(!restrictedType.equals("all")){
            restrictedFields = "";
            for(int idx = 0; idx < restrictedFieldsArray.length(); idx++){
                String restrictField = restrictedFieldsArray.getString(idx);
                if (!allowedConfigurableFields.containsKey(restrictField)) {
                	throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
                }
            	
                if(!restrictedFields.isEmpty()){
                    restrictedFields += ",";
                }
                restrictedFields += restrictField;
            }
        }

        Criteria cri = new Criteria(Column.getColumn("UserFieldSettings", "RESTRICTED_TYPE"), null, 1);
        cri = cri.and(new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Technician", 0));
        DataObject dObj = DataAccessUtil.getInstance().get("UserFieldSettings", cri);
        // When no technician settings row is found a new one is inserted. Otherwise the first
        // found row is updated through its ID, so later calls overwrite rather than add.
        if(dObj != null && !dObj.containsTable("UserFieldSettings")){
            Row row = new Row("UserFieldSettings");
            row.set("RESTRICTED_FIELDS", restrictedFields);
            row.set("RESTRICTED_TYPE", restrictedType);
            row.set("USER_TYPE", "Technician");
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technician Field Restriction", "Technician Fields Restriction Added", "", 2, 1);
        }
        else {
            // Only the first row's ID is used, so any other matching rows stay untouched.
            Long userFieldSettingsId = (Long) dObj.getFirstValue("UserFieldSettings", "ID");
            UpdateQuery qry = new UpdateQueryImpl("UserFieldSettings");
            qry.setUpdateColumn("RESTRICTED_FIELDS", restrictedFields);
            qry.setUpdateColumn("RESTRICTED_TYPE", restrictedType);
            qry.setUpdateColumn("USER_TYPE", "Technician");
            qry.setCriteria(new Criteria(Column.getColumn("UserFieldSettings", "ID"), userFieldSettingsId, 0));
            ResourcesUtil.getInstance().update(qry);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technician Field Restriction", "Technician Fields Restriction Updated", "", 2, 2);
        }
    }



    /**
     * Lines are joined without separators and tabs are removed before parsing. A missing file
     * throws, but a parse failure is printed and null is returned.
     */
    private JSONObject readSecuritySettingsAllowedValues() throws Exception{
        JSONObject jsonObj = null;
        String path = serverHome + separator + "conf" + separator + "securitysettings.json";
        File file = new File(path);
        if(!file.exists()){
            throw new Exception("File not found : " + file);
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String jsonText = stringBuilder.toString().replaceAll("\t","");
            jsonObj = new JSONObject(jsonText);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            reader.close();
        }
        return jsonObj;
    }

    private JSONObject readSecurityHeaders() throws Exception {
        JSONObject responseHeaders = new JSONObject();
        try {
            // Only headers named in the response_headers list of the allowed-values JSON are
            // returned, so securitySettingsAllowedValues must be loaded first. Any failure is
            // printed, and whatever was collected so far is returned.
            ArrayList allHeadersList = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            // Every DTD or external entity the file references resolves to the local file
            // localhost.dtd in the working directory. That file is created empty if it is absent,
            // so the declared DTD is never fetched.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        File dtdFile = new File("localhost.dtd");
                        dtdFile.createNewFile();
                        InputSource source = new InputSource(new FileInputStream("localhost.dtd"));
                        return source;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
            File file = new File(serverHome + separator + "conf" + separator + "security-defaultresponseheaders.xml");
            if(!file.exists()){
                throw new Exception("File not found : " + file);
            }
            Document document = builder.parse(file);

            String headerName = null;
            String headerValue = null;
            NodeList nodes = document.getElementsByTagName("header");
            for(int i=0; i< nodes.getLength(); i++ ){
                Element initNode = (Element) nodes.item(i);
                headerName = initNode.getAttribute("name").trim();
                if(allHeadersList.contains(headerName)) {
                    headerValue = initNode.getAttribute("value").trim();
                    responseHeaders.put(headerName, headerValue);
                }
            }
            // The cross-origin header is reported as the readable origin list when an
            // allowedOrigins regex exists. Otherwise its stored value, such as "trusted", is kept.
            // Only the first matching regex is used.
            if(responseHeaders.has("Access-Control-Allow-Origin")) {
                NodeList regNodes = document.getElementsByTagName("regex");
                for (int i = 0; i < regNodes.getLength(); i++) {
                    Element regex = (Element) regNodes.item(i);
                    if (regex.getAttribute("name").equals("allowedOrigins")) {
                        String val = regex.getAttribute("value").replaceAll("\\|", ",");
                        String[] specialChars = {".", "-", "/"};
                        for (int j = 0; j < specialChars.length; j++) {
                            // The pattern is a backslash followed by the escaped character, so
                            // only escaped ".", "-" and "/" lose their backslash.
                            val = val.replaceAll("\\\\\\" + specialChars[j], specialChars[j]);
                        }
                        responseHeaders.put("Access-Control-Allow-Origin", val);

                        return responseHeaders;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return responseHeaders;
    }


    /**
     * inpHeaders may hold ADD, UPDATE and DELETE objects mapping header names to values. They are
     * applied in that order to one parsed document, which is then written back. Each change is
     * recorded in fieldDiffForAdvancedSettings, and exceptions are printed and rethrown.
     */
    private void addSecurityHeaders(JSONObject inpHeaders) throws Exception {
        try {
            JSONObject addObj = null, updateObj = null, delObj = null;
            if(inpHeaders.has("ADD")) addObj = inpHeaders.getJSONObject("ADD");
            if(inpHeaders.has("UPDATE")) updateObj = inpHeaders.getJSONObject("UPDATE");
            if(inpHeaders.has("DELETE")) delObj = inpHeaders.getJSONObject("DELETE");

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        File dtdFile = new File("localhost.dtd");
                        dtdFile.createNewFile();
                        InputSource source = new InputSource(new FileInputStream("localhost.dtd"));
                        return source;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
            File file = new File(serverHome + separator + "conf" + separator + "security-defaultresponseheaders.xml");
            if(!file.exists()){
                throw new Exception("File not found : " + file);

            }
            Document document = builder.parse(file);
            // New headers are appended to the first default-response-headers element.
            Node node = document.getElementsByTagName("default-response-headers").item(0);

            String headerName = null;
            String headerValue = null;
            NodeList nodes = document.getElementsByTagName("header");

                if ( addObj != null && addObj.length() > 0) {
                    if (addObj.has("Access-Control-Allow-Origin")) {
                        String originsRegex = addObj.getString("Access-Control-Allow-Origin");
                        if (originsRegex.equals("trusted")) {
                            addObj.put("Access-Control-Allow-Origin", "trusted");
                        } else {
                            String[] specialChars = {".", "-", "/"};
                            for (int i = 0; i < specialChars.length; i++) {
                                originsRegex = originsRegex.replaceAll("\\" + specialChars[i], "\\\\" + specialChars[i]);
                            }
                            originsRegex = originsRegex.replaceAll(" ", "").replaceAll(",", "|");
                            Element headerNode = document.createElement("regex");
                            headerNode.setAttribute("name", "allowedOrigins");
                            headerNode.setAttribute("value", originsRegex);

                            // The regexes wrapper is created under the first security element the
                            // first time an origins regex is stored.
                            if (document.getElementsByTagName("regexes").getLength() <= 0) {
                                Element regexesNode = document.createElement("regexes");
                                regexesNode.appendChild(document.adoptNode(headerNode));
                                document.getElementsByTagName("security").item(0).appendChild(document.adoptNode(regexesNode));
                            } else
                                document.getElementsByTagName("regexes").item(0).appendChild(document.adoptNode(headerNode));

                            addObj.put("Access-Control-Allow-Origin", "allowedOrigins");
                        }
                        // Adding a cross-origin header also removes OPTIONS from the disabled HTTP
                        // methods. For example, "OPTIONS,TRACE" becomes ",TRACE" and then "TRACE",
                        // and "TRACE,OPTIONS" becomes "TRACE".
                        String disableMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS");
                        if(disableMethods.contains("OPTIONS")) {
                            disableMethods = disableMethods.replaceAll("(,)?OPTIONS", "").replaceAll("^,", "");
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", disableMethods);
                        }
                    }
                    Iterator keyIterator = addObj.keys();
                    while (keyIterator.hasNext()) {
                        headerName = (String) keyIterator.next();
                        headerValue = addObj.getString(headerName).trim();
                        addToFieldDiff(fieldDiffForAdvancedSettings, "response_header", "", headerName + " added, Value :" + headerValue);
                        Element headerNode = document.createElement("header");
                        headerNode.setAttribute("name", headerName);
                        headerNode.setAttribute("value", headerValue);
                        if (headerName.equals("Access-Control-Allow-Origin")) {
                            // The cross-origin header carries nested companion headers: the
                            // allowed request headers, and a preflight cache age of 1728000
                            // seconds, which is 20 days.
                            Element coheader = document.createElement("coheader");
                            Element corsAllowedHeaders = document.createElement("header");
                            corsAllowedHeaders.setAttribute("name", "Access-Control-Allow-Headers");
                            corsAllowedHeaders.setAttribute("value", "authtoken, apiclient, portalid");
                            coheader.appendChild(corsAllowedHeaders);
                            Element corsCacheHeader = document.createElement("header");
                            corsCacheHeader.setAttribute("name", "Access-Control-Max-Age");
                            corsCacheHeader.setAttribute("value", "1728000");
                            coheader.appendChild(corsCacheHeader);
                            headerNode.appendChild(coheader);
                        }
                        node.appendChild(document.adoptNode(headerNode));
                    }
                }
                if (updateObj != null && updateObj.length() > 0) {
                    if (updateObj.has("Access-Control-Allow-Origin")) {
                        String originsRegex = updateObj.getString("Access-Control-Allow-Origin");
                        if (originsRegex.equals("trusted")) {
                            updateObj.put("Access-Control-Allow-Origin", "trusted");
                            // Switching the origins to "trusted" drops the first allowedOrigins
                            // regex, so no origin list is kept.
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    regNode.getParentNode().removeChild(regNode);
                                    break;
                                }
                            }
                        } else {
                            String[] specialChars = {".", "-", "/"};
                            for (int i = 0; i < specialChars.length; i++) {
                                originsRegex = originsRegex.replaceAll("\\" + specialChars[i], "\\\\" + specialChars[i]);
                            }
                            originsRegex = originsRegex.replaceAll(" ", "").replaceAll(",", "|");
                            // The first existing allowedOrigins regex is rewritten in place. A new
                            // one is created only when none exists.
                            boolean regexAlreadyAvailable = false;
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    regNode.setAttribute("value", originsRegex);
                                    regexAlreadyAvailable = true;
                                    break;
                                }
                            }
                            if (!regexAlreadyAvailable) {
                                Element headerNode = document.createElement("regex");
                                headerNode.setAttribute("name", "allowedOrigins");
                                headerNode.setAttribute("value", originsRegex);
                                if (document.getElementsByTagName("regexes").getLength() <= 0) {
                                    Element regexesNode = document.createElement("regexes");
                                    regexesNode.appendChild(document.adoptNode(headerNode));
                                    document.getElementsByTagName("security").item(0).appendChild(document.adoptNode(regexesNode));
                                } else
                                    document.getElementsByTagName("regexes").item(0).appendChild(document.adoptNode(headerNode));
                            }
                            updateObj.put("Access-Control-Allow-Origin", "allowedOrigins");
                        }
                    }
                    // nodes is a live list, so it also holds any headers just added by the ADD
                    // step, and an UPDATE entry can change their values too.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element initNode = (Element) nodes.item(i);
                        headerName = initNode.getAttribute("name").trim();
                        if (updateObj != null && updateObj.has(headerName)) {
                            headerValue = updateObj.getString(headerName);
                            addToFieldDiff(fieldDiffForAdvancedSettings, "Response header : " + headerName, initNode.getAttribute("value"), headerValue);
                            initNode.setAttribute("value", headerValue);
                        }
                    }
                }
                if (delObj != null && delObj.length() > 0) {
                    // Headers are deleted from the live "header" list while it is being walked, so
                    // each removal shifts the next element into the current index and it gets
                    // skipped. This loop repeats full passes until every requested name has been
                    // removed from delObj.
                    while (delObj.length() > 0) {
                        if (delObj.has("Access-Control-Allow-Origin")) {
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    regNode.getParentNode().removeChild(regNode);
                                    break;
                                }
                            }
                            // Deleting the cross-origin header removes the origins regex and adds
                            // OPTIONS back to the disabled methods. This reverses what ADD did.
                            String disableMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", "");
                            if(!disableMethods.contains("OPTIONS")) {
                                if(!disableMethods.isEmpty()) disableMethods += ",";
                                disableMethods += "OPTIONS";
                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", disableMethods);
                            }
                        }
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Element initNode = (Element) nodes.item(i);
                            headerName = initNode.getAttribute("name").trim();
                            if (delObj != null && delObj.has(headerName)) {
                                addToFieldDiff(fieldDiffForAdvancedSettings, "response_header", "", headerName + " removed");
                                initNode.getParentNode().removeChild(initNode);
                                delObj.remove(headerName);
                            }
                        }
                    }
                }
            // A regexes wrapper left without any regex child is removed. Whitespace text nodes are
            // ignored when checking.
            int regexesLength = document.getElementsByTagName("regexes").getLength();
            if(regexesLength > 0) {
                Boolean hasChild = false;
                Node regexesElement = document.getElementsByTagName("regexes").item(0);
                NodeList regexesChildList = regexesElement.getChildNodes();
                for(int i = 0; i < regexesChildList.getLength(); i++) {
                    if(regexesChildList.item(i).getNodeName().trim().toLowerCase().equals("regex")) {
                        hasChild = true;
                        break;
                    }
                }
                if (!hasChild) {
                    regexesElement.getParentNode().removeChild(regexesElement);
                }
            }
            // The disable-safe-headers attribute lists whichever of these two headers no longer
            // has a header element. For example, with only X-Frame-Options left it becomes
            // "X-Content-Type-Options", and with neither it becomes
            // "X-Frame-Options,X-Content-Type-Options". The attribute is dropped when both are
            // present.
            ArrayList<String> defaultSafeheaders = new ArrayList<>();
            defaultSafeheaders.add("X-Frame-Options");
            defaultSafeheaders.add("X-Content-Type-Options");
            for(int i=0; i< nodes.getLength(); i++ ) {
                Element initNode = (Element) nodes.item(i);
                headerName = initNode.getAttribute("name").trim();
                //remove the allowed Safe headers from default
                if(defaultSafeheaders.contains(headerName)) defaultSafeheaders.remove(headerName);
            }
            if(defaultSafeheaders.size() > 0) {
                String defaultSafeheadersStr = defaultSafeheaders.toString();
                ((Element)node).setAttribute("disable-safe-headers", defaultSafeheadersStr.substring(1, defaultSafeheadersStr.length()-1).replace(", ",","));
            }
            else{
                ((Element)node).removeAttribute("disable-safe-headers");
            }
            // Edits reach the XML file only here, so an exception in any earlier step leaves the
            // file unchanged.
            writeToFile(document,file);

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }


}
