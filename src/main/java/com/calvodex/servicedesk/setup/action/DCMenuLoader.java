/*
 * Builds the menu trees for the DC integration from two sources: a module list fetched over HTTP
 * from the DC server, and local XML menu files under the server home conf folder, which are parsed
 * into JSON. A lazily created singleton keeps the parsed menu JSON in static fields. The filter
 * methods walk each tree recursively, drop entries the current user may not see, and reshape the
 * rest into objects with id, display name and items. Filtering also fills static maps from menu
 * name to URL and description, plus the all-customer set, so the lookup methods at the end only
 * answer for menus some filter pass has visited.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DCMenuLoader {

    /**
     * Created by getInstance on the first call; the constructor reads the MDM XML file at that
     * point.
     */
    public static DCMenuLoader dcMenuLoader = null;
    /**
     * Holds whichever source was read last: the DC response's module URL object after
     * filterMenuJSONFromDC, or the parsed menu XML with a menus key after getDCMenuJsonfromSDP.
     * Both methods overwrite it, so their results depend on each other.
     */
    private static JSONObject dcMenusJson = new JSONObject();
    /**
     * Parsed MDM menu XML shaped as a menus array, or an error or empty object when loading
     * failed.
     */
    private static JSONObject dcMDMMenusJson = new JSONObject();
    /**
     * descMap, allCustomer and actionURLMap are keyed by menu name and filled while filtering. A
     * name seen again overwrites its earlier URL and description.
     */
    private static Map<String, String> descMap = new HashMap<>();
    private static Set<String> allCustomer = new HashSet<>();
    private static Map<String, String> actionURLMap = new HashMap<>();
    /**
     * Both paths are relative to the server home directory returned by ServiceDeskUtil.
     */
    private static String dcmenupath = "conf" + File.separator + "dc-menus.xml";
    private static String dcmdmmenupath = "conf" + File.separator + "dc-mdm-menus.xml";
    private String currentLicense = "";
    private final String toolsAddon = "TOOLSADDON";
    /**
     * True once the MDM XML load finished without throwing, even when the file was missing and an
     * empty object was stored. getDCMDMMenuJson reloads while it is false.
     */
    private boolean isMenuJsonsPopulated = Boolean.FALSE;
    /**
     * True only after filterMenuJSONFromDC built items from a non-empty DC list;
     * getDCMenuJsonfromSDP reloads the XML whenever it is false.
     */
    private boolean isDCMenuJsonsPopulated = Boolean.FALSE;
    private final String sdpUrl = "/DCHomePage.do?feature=";

    private static final Logger LOGGER = Logger.getLogger(DCMenuLoader.class.getName());

    private DCMenuLoader() {
        loadXMLMenudatas();
    }
    
    /**
     * The first call runs the MDM XML load through the constructor; later calls return the same
     * object.
     */
    public static DCMenuLoader getInstance() {
        if (dcMenuLoader == null) {
            dcMenuLoader = new DCMenuLoader();
        }
        return dcMenuLoader;
    }
    
    /**
     * On any exception the stack trace is printed and isMenuJsonsPopulated stays false, so
     * getDCMDMMenuJson retries the load on its next call.
     */
    private void loadXMLMenudatas() {
        try {
            currentLicense = DCCommonUtil.getInstance().getDCLicense();
            String home = ServiceDeskUtil.getInstance().getServerHomeDir();
            String dcMdmMenuXml = home + File.separator + dcmdmmenupath;
            dcMDMMenusJson = loadXMLMenudatas(dcMdmMenuXml);
            isMenuJsonsPopulated = Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the DC server for the module URL tree of the current user. Demo builds use the bundled
     * API key; otherwise the user's own key is fetched. If fetching that key throws, the method
     * returns at once with dc_status and the HTML-encoded user and domain names instead of menus,
     * showing a domain of "-" as Local Authentication.
     */
    public JSONObject getMenusJsonFromDC(HttpServletRequest request){
        JSONObject dcMenuJSON = new JSONObject();
        try{
            boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
            String apiKey = null;
            if (isDemoBuild) {
                apiKey = DCBundlingUtil.getDCAPIKey();
            } else {
                try {
                    apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
                } catch (Exception e) {
                    Long userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
                    String userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
                    String domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
                    dcMenuJSON.put("userName",XSSEncoder.getInstance().encodeHTML(userNameforSDP));
                    if (domainNameforSDP.equalsIgnoreCase("-")) {
                        domainNameforSDP = "Local Authentication";
                    }
                    dcMenuJSON.put("dc_status","usernot available");
                    dcMenuJSON.put("domainName",XSSEncoder.getInstance().encodeHTML(domainNameforSDP));
                    return dcMenuJSON;
                }
            }
            // The POST sends the API key, the ticket tied to this session id and the bundling user
            // agent as headers.
            String servletURL = "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/moduleurl";
            String sessionId = request.getSession().getId();
            String ticket = SDPAuthenticationUtil.getInstance().getTicket(sessionId);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", apiKey);
            headers.put("ticket", ticket);
            headers.put("User-Agent",DCBundlingUtil.DC_USER_AGENT);
            JSONObject responsefromDC = (JSONObject) DCAPIChannel.getInstance().performHttpPost(servletURL, headers, null, null);
            // A response without status makes get throw, which falls into the catch and yields
            // commonerror. On success the nested message_response.moduleurl object becomes the
            // result, and filterMenuJSONFromDC then expects a DCMenuItems array in it.
            String result = responsefromDC.get("status").toString();
            if (result != null && result.equalsIgnoreCase("success")) {
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                dcMenuJSON = responseJSON.getJSONObject("moduleurl");
            } else {
                dcMenuJSON.put("error","commonerror");
            }
        } catch (Exception e) {
            dcMenuJSON.put("error","commonerror");
            LOGGER.log(Level.SEVERE, "Exception while getting desktop central menu list", e);
        }
        return dcMenuJSON;
    }
    
    /**
     * Clears the cached menu JSON, both populated flags and the URL map so the next calls reload;
     * descMap and allCustomer keep their entries.
     */
    public void resetDCMenuMap() {
        dcMenusJson = new JSONObject();
        dcMDMMenusJson = new JSONObject();
        isMenuJsonsPopulated = Boolean.FALSE;
        isDCMenuJsonsPopulated = Boolean.FALSE;
        actionURLMap = new HashMap<>();
    }
    
    /**
     * Parses the given XML file and returns an object whose menus array is taken from
     * DCMenus.DCMenuItems. A missing file gives an empty object, and a parse or shape failure
     * gives an error object. Callers that then read menus fail on getJSONArray and report their
     * own error.
     */
    public JSONObject loadXMLMenudatas(String xmlFile) {
        try {
            File file = new File(xmlFile);
            if (file.exists()) {
                DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
                Document doc = builder.parse(xmlFile);
                Node dcMenuNode = doc.getDocumentElement();
                JSONObject dcMenuObject = convertXmlNodeToJsonObject(dcMenuNode);
                JSONArray menus = dcMenuObject.getJSONObject("DCMenus").getJSONArray("DCMenuItems");
                if (UEMMetaDataUtil.isToolsAddonAvailable) { // move the ADMIN_GS sub-items up into DC_ADMIN
                    for (int i = 0; i < menus.length(); i++) {
                       JSONObject menu = menus.getJSONObject(i);
                       String name = menu.getString("name");
                       if (name.equals("DC_ADMIN") && menu.has("DCMenuItems")) {
                           JSONArray menuItems = menu.getJSONArray("DCMenuItems");
                           // Example: DC_ADMIN items [A, ADMIN_GS, B], with ADMIN_GS holding [x,
                           // y], become [A, B, x, y]. The children are appended at the end first,
                           // then ADMIN_GS is removed at index j, which still points at it because
                           // appending does not shift earlier entries.
                           for (int j = 0; j < menuItems.length(); j++) {
                              JSONObject subMenu = menuItems.getJSONObject(j);
                              String menuName = subMenu.getString("name");
                              if (menuName.equals("ADMIN_GS")) {
                                  if (subMenu.has("DCMenuItems")) {
                                      JSONArray subMenuItems = subMenu.getJSONArray("DCMenuItems");
                                      for(int k = 0;k<subMenuItems.length();k++){
                                        menuItems.put(subMenuItems.getJSONObject(k));
                                      }
                                      menuItems.remove(j);
                                      menu.put("DCMenuItems",menuItems);
                                  }
                                  // The inner and outer breaks stop at the first ADMIN_GS and the
                                  // first DC_ADMIN, so any later entries with those names are left
                                  // as they are.
                                  break;
                              }
                           }
                           break;
                       }
                    }
                }
                return new JSONObject().put("menus", menus);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject().put("error", "commonerror");
        }
        return new JSONObject();
    }
    
    /**
     * Fetches the DC tree, stores it in dcMenusJson and filters each top-level entry with
     * filterMenuJsonDC, keeping only those that come back with an id.
     */
    public JSONObject filterMenuJSONFromDC(HttpServletRequest request) {
        JSONObject filterMenuJson = new JSONObject();
        dcMenusJson = getMenusJsonFromDC(request);
        if (dcMenusJson != null && (!dcMenusJson.has("dc_status") && !dcMenusJson.has("error"))) {
            JSONArray filteredMenus = new JSONArray();
            try {
                JSONArray dcMenusArray = dcMenusJson.getJSONArray("DCMenuItems");
                // An empty DCMenuItems array is reported as notaccess, apart from commonerror; a
                // missing array throws and becomes commonerror in the catch.
                if (dcMenusArray.length() <= 0) {
                    isDCMenuJsonsPopulated = Boolean.FALSE;
                    filterMenuJson.put("error", "notaccess");
                    LOGGER.log(Level.SEVERE, "Exception while gettting DC menus from Desktop Central");
                } else {
                    int len = dcMenusArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject dcMenuJson = dcMenusArray.getJSONObject(i);
                        JSONObject menusJson = filterMenuJsonDC(dcMenuJson, request);
                        if (menusJson.has("id")) {
                            filteredMenus.put(menusJson);
                        }
                    }
                    filterMenuJson.put("items", filteredMenus);
                    isDCMenuJsonsPopulated = Boolean.TRUE;
                }
            } catch (Exception e) {
                isDCMenuJsonsPopulated = Boolean.FALSE;
                filterMenuJson.put("error", "commonerror");
                LOGGER.log(Level.SEVERE, "Exception while gettting DC menus from Desktop Central", e);
            }
        } else {
            // The no-key case (dc_status) is handed back unchanged so the caller can show the user
            // and domain; an error becomes commonerror. Both leave isDCMenuJsonsPopulated false.
            if (!dcMenusJson.has("error")) {
                isDCMenuJsonsPopulated = Boolean.FALSE;
                return dcMenusJson;
            } else {
                isDCMenuJsonsPopulated = Boolean.FALSE;
                filterMenuJson.put("error", "commonerror");
            }
        }
        return filterMenuJson;
    }
    
    /**
     * Builds the menu from the local DC XML rather than the DC server, using filterMenuJson, which
     * applies the role and add-on checks that the DC server path does not.
     */
    public JSONObject getDCMenuJsonfromSDP(HttpServletRequest request) {
        JSONObject filterMenuJson = new JSONObject();
        try {
            // The XML is reloaded when the last DC fetch did not succeed or dcMenusJson holds no
            // XML menus. Otherwise dcMenusJson is reused as is.
            if (!isDCMenuJsonsPopulated || !dcMenusJson.has("menus")) {
                String home = ServiceDeskUtil.getInstance().getServerHomeDir();
                String dcMenuXml = home + File.separator + dcmenupath;
                dcMenusJson = loadXMLMenudatas(dcMenuXml);
            }
            JSONArray filteredMenus = new JSONArray();
            // A missing XML file leaves an object without menus, so this throws and the caller
            // gets commonerror.
            JSONArray dcMenusArray = dcMenusJson.getJSONArray("menus");
            int len = dcMenusArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject dcMenuJson = dcMenusArray.getJSONObject(i);
                JSONObject menusJson = filterMenuJson(dcMenuJson, request);
                if (menusJson.has("id")) {
                    filteredMenus.put(menusJson);
                }
            }
            filterMenuJson.put("items", filteredMenus);
        } catch (Exception e) {
            filterMenuJson.put("error", "commonerror");
            LOGGER.log(Level.SEVERE, "Exception while loading the menus from SDP", e);
        }

        return filterMenuJson;
    }
    
    /**
     * Recursively filters one XML menu entry. An entry passes when isValidRole allows its role
     * and, if the tools add-on is present, its license equals TOOLSADDON ignoring case; without
     * the add-on every license passes. Children go through the same check, so a rejected parent
     * hides its whole subtree. A rejected entry yields an empty object, which callers drop because
     * it has no id.
     */
    public JSONObject filterMenuJson(JSONObject menuJson, HttpServletRequest request) {
        JSONObject filterMenuObject = new JSONObject();
        try {
            if (isValidRole(request, menuJson.getString("role"))) {
                if(!(UEMMetaDataUtil.isToolsAddonAvailable && !menuJson.getString("license").equalsIgnoreCase(toolsAddon))){
                if (menuJson.has("DCMenuItems")) {
                    JSONArray filterItemsArray = new JSONArray();
                    JSONArray menus = menuJson.getJSONArray("DCMenuItems");
                    int len = menus.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject itemJson = menus.getJSONObject(i);
                        JSONObject filterItemJson = filterMenuJson(itemJson, request);
                        if (filterItemJson.has("id")) {
                            filterItemsArray.put(filterItemJson);
                        }
                    }
                    filterMenuObject.put("items", filterItemsArray);
                }
                // A missing role, url or name makes getString throw before id is set, so the
                // exception is logged and callers drop the entry.
                String actionUrl = menuJson.getString("url");
                String actionName = menuJson.getString("name");
                // Registering the URL here is what lets getSelectedMenuURL resolve this menu
                // later.
                actionURLMap.put(actionName, actionUrl);
                if (menuJson.has("descriptiveName")) {
                    descMap.put(menuJson.getString("name"), menuJson.getString("descriptiveName"));
                }
                // Only the text true, in any letter case, adds the menu to allCustomer; any other
                // value or a missing key leaves it out.
                if (menuJson.has("isAllCustomer") && Boolean.parseBoolean(menuJson.getString("isAllCustomer"))) {
                    allCustomer.add(menuJson.getString("name"));
                }
                filterMenuObject.put("id", menuJson.getString("name"));
                filterMenuObject.put("i18n_key", menuJson.getString("i18n"));
                filterMenuObject.put("displayname", menuJson.getString("descriptiveName"));
            }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading the menus from SDP", e);
        }
        return filterMenuObject;
    }
    
    /**
     * Filters the cached MDM XML menus with the same rules as getDCMenuJsonfromSDP, reloading
     * first if the earlier load threw. Errors are swallowed here, so a missing menus array returns
     * an empty object with no items key.
     */
    public JSONObject getDCMDMMenuJson(HttpServletRequest request) {
        JSONObject filterMenuJson = new JSONObject();
        if (!isMenuJsonsPopulated) {
            loadXMLMenudatas();
        }
        JSONArray filteredMenus = new JSONArray();
        try {
            JSONArray dcMenusArray = dcMDMMenusJson.getJSONArray("menus");
            int len = dcMenusArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject dcMDMMenuJson = dcMenusArray.getJSONObject(i);
                JSONObject menusJson = filterMenuJson(dcMDMMenuJson, request);
                if (menusJson.has("id")) {
                    filteredMenus.put(menusJson);
                }
            }
            filterMenuJson.put("items", filteredMenus);
        } catch (Exception e) {
        }
        return filterMenuJson;
    }
    
    /**
     * Recursive counterpart of filterMenuJson for the DC server tree. It applies no role or
     * license checks, and children may sit under DCMenuItems, SUBMenuItems or FeatureItems. All
     * three lists write the same items key, so when several are present FeatureItems replaces
     * SUBMenuItems, which replaces DCMenuItems.
     */
    public JSONObject filterMenuJsonDC(JSONObject menuJson, HttpServletRequest request) {
        JSONObject filterMenuObject = new JSONObject();
        try {
            if (menuJson.has("DCMenuItems")) {
                JSONArray filterItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("DCMenuItems");
                int len = menus.length();
                for (int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterItemJson = filterMenuJsonDC(itemJson, request);
                    if (filterItemJson.has("id")) {
                        filterItemsArray.put(filterItemJson);
                    }
                }
                filterMenuObject.put("items", filterItemsArray);
            }
            if (menuJson.has("SUBMenuItems")) {
                JSONArray filterSubItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("SUBMenuItems");
                int len = menus.length();
                for (int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterSubItemJson = filterMenuJsonDC(itemJson, request);
                    if (filterSubItemJson.has("id")) {
                        filterSubItemsArray.put(filterSubItemJson);
                    }
                }
                filterMenuObject.put("items", filterSubItemsArray);
            }
            if (menuJson.has("FeatureItems")) {
                JSONArray filterFeatureItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("FeatureItems");
                int len = menus.length();
                for (int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterFeatureItemJson = filterMenuJsonDC(itemJson, request);
                    if (filterFeatureItemJson.has("id")) {
                        filterFeatureItemsArray.put(filterFeatureItemJson);
                    }
                }
                filterMenuObject.put("items", filterFeatureItemsArray);
            }
            // Here displayname is read directly from the DC entry. A missing url or name throws
            // before id is set, and callers drop the entry.
            String actionUrl = menuJson.getString("url");
            String actionName = menuJson.getString("name");
            actionURLMap.put(actionName, actionUrl);
            if (menuJson.has("descriptiveName")) {
                descMap.put(menuJson.getString("name"), menuJson.getString("descriptiveName"));
            }
            if (menuJson.has("isAllCustomer") && Boolean.parseBoolean(menuJson.getString("isAllCustomer"))) {
                allCustomer.add(menuJson.getString("name"));
            }
            filterMenuObject.put("id", menuJson.getString("name"));
            filterMenuObject.put("displayname", menuJson.getString("displayname"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing the json object from DC", e);
        }
        return filterMenuObject;
    }
    
    /**
     * Only users holding DCGuest are restricted, and for them only entries whose role is DCAdmin,
     * ignoring case, are refused; every other user passes every role. If the role lookup throws,
     * the entry is refused.
     */
    public boolean isValidRole(HttpServletRequest request, String role) {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")) {
                if (role.equalsIgnoreCase("DCAdmin")) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * Falls back to the home route for a name no filter pass has registered, or after
     * resetDCMenuMap cleared the map.
     */
    public String getSelectedMenuURL(String selectedMenuName) {
        String url = null;
        try {
            url = actionURLMap.get(selectedMenuName);
            if (url == null) {
                url = "/webclient#/uems/home/";
            }
        } catch (Exception e) {
        }
        return url;
    }
    
    
    /**
     * Makes sure an authentication ticket exists for the logged-in user, appends jumpto and
     * integrationMode as the query string, then has SDPAuthenticationUtil add the session's
     * ticket. The appended text starts with ?, so jumpUrl must arrive without a query string. The
     * caller's buffer is changed in place, and a new buffer holding the final URL is returned.
     */
    public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
        String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
        Long loginID = ServiceDeskUtil.getInstance().getLoginId();
        String doaminName = ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
        // The domain from DCPluginUtil replaces the one read on the line above, so only this value
        // reaches checkAndCreateTicket.
        doaminName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
        SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
        sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminName);
        String sessionID = request.getSession().getId();
        jumpUrl.append("?jumpto=true");
        jumpUrl.append("&integrationMode=true");
        String finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(), sessionID);
        jumpUrl = new StringBuffer(finalURL);
        return jumpUrl;
    }
    
    /**
     * Serializes the DOM node to text with an identity Transformer and parses that text with
     * org.json XML.toJSONObject. The root element becomes a top-level key, which is why the caller
     * reads DCMenus first, and repeated sibling elements become a JSONArray. Any failure prints
     * the stack trace and returns an empty object.
     */
    public JSONObject convertXmlNodeToJsonObject(Node node) {
        String xmlString = null;
        JSONObject obj = new JSONObject();
        try {
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(node);
            xformer.transform(source, result);
            xmlString = writer.toString();
            obj = XML.toJSONObject(xmlString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }
    
    /**
     * Always false, whatever name is passed.
     */
    public boolean isAccountBasedPage(String selectedMenuName){
        return false;
    }

    /**
     * Returns null for names that no filter pass has registered with a descriptiveName.
     */
    public String getDescriptiveName(String selectedMenuName){
        return descMap.get(selectedMenuName);
    }

    /**
     * Reads the set filled during filtering; a name never seen there gives false.
     */
    public boolean isAllCustomer(String selectedMenuName){
        return allCustomer.contains(selectedMenuName);
    }
}
