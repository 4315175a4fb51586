/*
 * Imports directory users into the service desk from a comma-separated list of login names, one
 * directory search per entry. Each entry's properties go to ADUtil.processUserData, and any
 * manager links are gathered and resolved in a single pass after the loop. In manual mode the
 * instance counts added, updated and failed users. After every entry it publishes a JSON progress
 * object under the session attribute ADI_PROGRESS. In login mode it skips the counters and
 * progress and returns the directory's sAMAccountName instead.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADImporter {

  private static Logger logger = Logger.getLogger(ADImporter.class.getName());

  /**
   * Domain, counters and failed list are per-import state; initialize resets them before each
   * manual import, so one instance should run one import at a time.
   */
  private String domainName;
  private Long domainId;
  private int totalRequestersCount;
  private int addedRequestersCount;
  private int updatedRequestersCount;
  private int failedRequestersCount;
  private List<String> failedUsersList;

  /**
   * Session that receives the ADI_PROGRESS attribute; in manual mode it must be non-null, because
   * setOperations synchronizes on it.
   */
  private HttpSession session;
  /**
   * Holds either translated text or, when the resource bundle cannot be loaded, the raw key
   * "sdp.api.errormessage.unknownerror".
   */
  private String errMsg;//No I18N

  public ADImporter() {

  }

  /**
   * In login mode the counters and failedUsersList are left untouched, which works because the
   * login path never updates them afterwards.
   */
  private void initialize(String domainName, Long domainId, HttpSession session, boolean isFromLogin) {
    this.domainName = domainName;
    this.domainId = domainId;
    this.session = session;
    if (!isFromLogin) {
      this.totalRequestersCount = 0;
      this.addedRequestersCount = 0;
      this.updatedRequestersCount = 0;
      this.failedRequestersCount = 0;
      this.failedUsersList = new ArrayList<String>();
    }
  }

  public String importSelectedUsers(String domainName, Long domainId, String loginName, HttpSession session, boolean isFromLogin) {
    String returnLoginName = loginName;
    try {
      // An empty loginName still yields one empty entry, so the total count is 1, and duplicate
      // names are counted twice.
      String[] userList = loginName.split(",");//No I18N
      Properties selectedProps = SDADMappingUtil.getInstance().getSDADMapping(domainName);
      ArrayList<String> attributes = ADUtil.getInstance().getAttributeListForDomain(domainName, null);
      LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
      Boolean escapeAllCharacters = false;
      if (domainId == null) {
        domainId = ADUtil.getInstance().getDomainIDFromCache(domainName);
      }
      initialize(domainName, domainId, session,isFromLogin);
      // Clearing ADI_PROGRESS first keeps a reader from seeing a previous import's figures.
      if (!isFromLogin) {
        setOperations(null);
        setTotalRequestersCount(userList.length);
      }
      for (int i = 0; i < userList.length; i++) {
        String modifiedUserName = null;
        String searchString;
        if (userList[i].contains("@" + domainName.toLowerCase())) {
          escapeAllCharacters = true;
          searchString = "(&(objectClass=user)(objectCategory=person)(userPrincipalName=";//No I18N
        } else {
          escapeAllCharacters = false;
          searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=";//No I18N
        }

        try {
          // The name is escaped before it is joined into the filter, which the "))" suffix then
          // closes.
          modifiedUserName = ADUtil.getInstance().escapeLDAPCharacters(userList[i], escapeAllCharacters, null);
          Properties userProps = ADSyncUtil.getObjectUsingSearchString(domainName, searchString + modifiedUserName + "))", attributes);//No I18N
          if (userProps != null) {
            // A search error stops the whole loop. Later users stay uncounted, so users_left
            // remains above zero, but errMsg is set so the final status is still logged.
            if (userProps.get("ERROR_MESSAGE") != null) {
              if (!isFromLogin) {
                try {
                  Long userId = ServiceDeskUtil.getInstance().getUserId();
                  String errorKey = ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"));
                  ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                  if(errorKey != null){
                    setErrorMessage(bnd.getString(ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"))));
                  }
                  else{
                    // An error text with no known message key falls back to the generic
                    // internal-error text.
                    setErrorMessage(bnd.getString("sdp.api.internalerror"));
                  }
                } catch (Exception exception) {
                  setErrorMessage("sdp.api.errormessage.unknownerror");//No I18N
                  logger.log(Level.SEVERE, "Error in getting user resource bundle", exception);//No I18N
                }
              }
              logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(userList[i]), userProps.get("ERROR_MESSAGE")});//No I18N
              // The finally block still runs on this break, so progress is published for the entry
              // that failed.
              break;
            } else {
              HashMap result = ADUtil.getInstance().processUserData(userProps, domainId, domainName, selectedProps);
              if (!isFromLogin) {
                // Any status other than "added" or "updated" counts as a failure and records the
                // raw entry.
                if ("added".equals(result.get("userStatus"))) {//No I18N
                  upDateAddedRequestersCount();
                } else if ("updated".equals(result.get("userStatus"))) {//No I18N
                  upDateOverWrittenRequestersCount();
                } else {
                  //user failed status
                  upDateFailedRequestersCount(userList[i]);
                }
              }
              else{
                // The first sAMAccountName value becomes the return value, so the caller gets the
                // directory's spelling of the name.
                returnLoginName = (String) ((List) userProps.get("sAMAccountName")).get(0);
              }
              String manager_dn = (String) result.get("manager_dn");//No I18N
              Long userId = (Long) result.get("userid");//No I18N
              // Only users with a manager DN and a user id are linked, and failed users are
              // skipped.
              if (!"failed".equals(result.get("userStatus")) && manager_dn != null && userId != null) {//No I18N
                ADUtil.getInstance().setManagerAssociations(managerAssociations, manager_dn, userId);
              }
            }
          } else {
            // A null result from the search is counted as a failure but does not stop the loop,
            // unlike an error message.
            if (!isFromLogin) {
              //user failed status
              upDateFailedRequestersCount(userList[i]);
            }
            logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: user properties returned from AD is null", SecurityUtil.getInstance().getMaskedContent(userList[i]));//No I18N
          }
        } catch (Exception e) {
          if (!isFromLogin) {
            //user failed status
            upDateFailedRequestersCount(userList[i]);
          }
          logger.log(Level.SEVERE, "Error in importing user - " + SecurityUtil.getInstance().getMaskedContent(userList[i]), e);
        } finally {
          if (!isFromLogin) {
            // Progress is pushed after every entry, whatever the outcome. The name is HTML-encoded
            // because it is shown back to the user.
            updateImportStatus(XSSEncoder.getInstance().encodeHTML(userList[i]));
          }
        }
      }

      // Managers are resolved once, after every user in the batch has been processed.
      if (!managerAssociations.isEmpty()) {
        logger.log(Level.INFO, "AD: Manager Processing:");//No I18N
        ADUtil.getInstance().managerFieldUpdate(managerAssociations, attributes, domainName, domainId, selectedProps, "AD");//No I18N
      }
      return returnLoginName;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Error in importing users by login name", e);
      if (!isFromLogin) {
        try {
          Long userId = ServiceDeskUtil.getInstance().getUserId();
          ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
          setErrorMessage(bnd.getString("sdp.api.errormessage.unknownerror"));
        } catch (Exception exception) {
          setErrorMessage("sdp.api.errormessage.unknownerror");//No I18N
          logger.log(Level.SEVERE, "Error in getting user resource bundle", exception);//No I18N
        }
      }
    }
    return returnLoginName;
  }

  public String getDomainName() {
    return this.domainName;
  }

  public Long getDomainId() {
    return this.domainId;
  }

  private HttpSession getSession() {
    return this.session;
  }

  private void setTotalRequestersCount(int requesters) {
    this.totalRequestersCount = requesters;
  }

  public int getTotalRequestersCount() {
    return this.totalRequestersCount;
  }

  public int getAddedRequestersCount() {
    return this.addedRequestersCount;
  }

  private void upDateAddedRequestersCount() {
    this.addedRequestersCount ++;
  }

  public int getOverWrittenRequestersCount() {
    return this.updatedRequestersCount;
  }

  private void upDateOverWrittenRequestersCount() {
    this.updatedRequestersCount ++;
  }

  public int getFailedRequestersCount() {
    return this.failedRequestersCount;
  }

  /**
   * Keeps duplicates and input order; the list is null in login mode, so this must only run in
   * manual mode.
   */
  private void upDateFailedRequestersCount(String requester) {
    this.failedRequestersCount ++;
    failedUsersList.add(requester);
  }

  public List<String> getFailedUsersList() {
    return this.failedUsersList;
  }

  public String getErrorMessage() {
    return this.errMsg; //No I18N
  }

  private void setErrorMessage(String message) {
    this.errMsg = message; //No I18N
  }

  /**
   * Synchronizing on the session orders these writes against other code that locks the same
   * session; a null status resets the progress.
   */
  private void setOperations(JSONObject status) {
    HttpSession session = getSession();
    synchronized(session) {
      session.setAttribute("ADI_PROGRESS", status);//No I18N
    }
  }

  /**
   * users_left = total − (added + updated + failed); e.g. 5 entries with 2 added, 1 updated and 1
   * failed leave 1.
   */
  private void updateImportStatus(String lastImportedUser) {

    JSONObject status = new JSONObject();
    status.put("added_users", getAddedRequestersCount());//No I18N
    status.put("updated_users", getOverWrittenRequestersCount());//No I18N
    status.put("failed_users", getFailedRequestersCount());//No I18N
    status.put("users_left", getTotalRequestersCount() - (getAddedRequestersCount() + getOverWrittenRequestersCount() + getFailedRequestersCount()));//No I18N
    status.put("last_imported_user", lastImportedUser);//No I18N

    //For Loging purpose
    if (status.getInt("users_left") == 0 || getErrorMessage() != null) {//No I18N
      if(!getFailedUsersList().isEmpty())
      {
        try {
          HashMap<String, List<String>> failedUsersMap = new HashMap<String, List<String>>();
          failedUsersMap.put(getDomainName(), getFailedUsersList());
          // One system log entry is created per finished run with failures, and the failed users
          // go to a CSV stored under its id.
          Long errorId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin","Active Directory","DomainName:"+getDomainName()+"\n"+getFailedUsersList().size()+" users got failed during AD import.\nManual Import","",2,4);//No I18N
          ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorId);
          // errId is set only when both calls succeed; a failure here is just logged and the
          // status is still published.
          status.put("errId", errorId);//No I18N
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Error in sending error log", e);//No I18N
        }
      }
      // With org.json, putting a null errMsg removes the key, so a run without errors carries no
      // errMsg field.
      status.put("errMsg", getErrorMessage());//No I18N
    }
    setOperations(status);
  }
}
