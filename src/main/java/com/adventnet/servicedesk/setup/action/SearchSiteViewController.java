/*
 * Builds the filtered query behind the site list view, used for plain site listings and for
 * per-configuration site pickers. fetchAndCacheSelectQuery starts from the base query for the
 * view's custom view name and then layers criteria onto it: an optional name search, a non-deleted
 * filter, role-based site restrictions, a join to SiteConfigSettings for the requested config ID,
 * and filters on "refer" settings. Search text is written back into the view state, so later calls
 * on the same view reuse it when the request carries none.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

public class SearchSiteViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(SearchSiteViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        Criteria searchSiteCrit = null;
        Criteria critConfig = null;

        Integer configID = 0;

        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");

         SelectQuery listViewSiteQuery = this.getSelectQuery(customViewId,viewCtx);
        // getParameter returns null when configID is absent, so toString throws
        // NullPointerException; non-numeric text throws NumberFormatException.
        configID = new Integer(viewCtx.getRequest().getParameter("configID").toString());

        // Unsupported config IDs fall back to the plain site listing
        if (configID >  8 && configID.intValue() != 102 && configID.intValue() != 101) {
            // Example: configID 9 or 50 becomes 0, while 101, 102 and every value up to 8
            // (negatives included) are kept as given.
            configID = 0;
        }

        Long userConfigID = new Long(viewCtx.getRequest().getParameter("userConfigID").toString());
        String contextSearch = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        if(contextSearch == null) {
            contextSearch = (String)viewCtx.getStateParameter("forwardedFrom");
        }

        if(contextSearch != null) {
            contextSearch = contextSearch.trim();					
            viewCtx.setStateParameter("forwardedFrom", contextSearch);	
            // searchSiteCrit stays null when there is no search text from either source.
            searchSiteCrit = this.getSiteSearchCriteria(contextSearch);
        }

        // Deleted sites are excluded in every case; later access criteria are merged onto this
        // one.
        critConfig = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL);

        // if user donot have SDAdmin previlege then other search cases are filtered based on Site access restriction
        if(((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && configID != 0 && configID != 102) || (configID == 0 || configID == 101) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData"))
                && ((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configID <= 4 || configID >= 7)))) {

                // Config IDs 1 to 7 restrict through the site-admin helper with a fixed 7. Other
                // IDs that reach this block (0, 8, 101 and negatives; 102 never gets here) use the
                // general site restriction for userConfigID.
                if(configID >= 1 && configID <= 7) { // To restrict the user from getting the sites that he has no access

                    // Only config 3 restricts by the logged-in user's ID; the other branches use
                    // userConfigID from the request.
                    if(configID == 3) {
                        Long userID = ServiceDeskUtil.getInstance().getUserId();

                        // Without either "not in any site" role, the plain restriction is merged
                        // as is.
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site",userID)) {

                                critConfig= SDPAPIUtil.mergeCriteria(critConfig, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(userID, "SiteDefinition", "SITEID", 7), true);

                        } else {

                                Criteria cr1 = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(userID, "SiteDefinition", "SITEID", 7);
                                // This relies on the helper returning an IN criterion whose value
                                // is a DerivedColumn wrapping a subquery; any other value type
                                // throws ClassCastException.
                                SelectQuery selectQuery = ((DerivedColumn)cr1.getValue()).getSubQuery();
                                Criteria cr2 = selectQuery.getCriteria();

                                Criteria referSiteCriteria = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),null,QueryConstants.EQUAL);
                                referSiteCriteria = referSiteCriteria.and(new Criteria(Column.getColumn("UserSiteMapping","SITEID"),null,QueryConstants.EQUAL));
                                referSiteCriteria = referSiteCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),7,QueryConstants.EQUAL));

                                // The subquery is widened to also return sites whose config-7
                                // setting has no referred site and no UserSiteMapping row, so
                                // users with the "not in any site" roles also see those sites.
                                cr2 = cr2.or(referSiteCriteria);

                                selectQuery.setCriteria(cr2);

                                // The IN criterion is rebuilt on the modified subquery rather than
                                // reusing cr1.
                                critConfig = SDPAPIUtil.mergeCriteria(critConfig, new Criteria(Column.getColumn("SiteDefinition","SITEID"), new DerivedColumn("SITEID", selectQuery),QueryConstants.IN), true);
                        }

                    } else {
                            critConfig= SDPAPIUtil.mergeCriteria(critConfig, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteriaForSDSiteAdmin(userConfigID, "SiteDefinition", "SITEID", 7), true);
                    }
                } else {
                        critConfig = SDPAPIUtil.mergeCriteria(critConfig, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userConfigID, "SiteDefinition", "SITEID"), true);
                }
        }

        if(critConfig != null) {
                // The name search, possibly null, is appended to the access criteria.
                searchSiteCrit = critConfig.and(searchSiteCrit);
        }

        // Config IDs 0 and 102 skip the join, so they list sites without per-config settings rows.
        if(userConfigID != null && configID != 0 && configID != 102) {

                listViewSiteQuery.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));

                listViewSiteQuery.addSelectColumn(Column.getColumn("SiteConfigSettings","*"));

                if(configID == 101) {
                        // Config 101 reads the same settings rows as config 7.
                        critConfig = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),7,QueryConstants.EQUAL);
                } else {
                        critConfig = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),configID,QueryConstants.EQUAL);
                }

                searchSiteCrit = critConfig.and(searchSiteCrit);
        }


        // Keep site settings that are not "refer", or that refer to a site
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && configID > 0 && configID < 9) {
            if((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")&&(!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")))||(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")&&(configID <= 4 || configID >= 7)))) {

                    Criteria cri1 = null;
                    Criteria cri2 = null;

                    cri1 = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", QueryConstants.EQUAL);
                    cri1 = cri1.and(new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"), null, QueryConstants.NOT_EQUAL));

                    cri2 = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer" , QueryConstants.NOT_EQUAL);

                    searchSiteCrit = searchSiteCrit.and(cri1.or(cri2));
            }
        } else if (!ServiceDeskUtil.getInstance().isAssetBuild() && configID == 101) {
            // For config 101, rows whose setting is "refer" are dropped entirely, whatever site
            // they refer to.
            Criteria cri1 = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
            searchSiteCrit = searchSiteCrit.and(cri1);

        }

        listViewSiteQuery.setCriteria(searchSiteCrit);
        return listViewSiteQuery;
    }

    /**
     * Wraps the trimmed text in "*" wildcards so it matches anywhere in AaaOrg.NAME; for example
     * "north" becomes "*north*".
     */
    private Criteria getSiteSearchCriteria(String searchText) throws Exception {

            String siteKeyword = "*"+searchText+"*";

            Criteria siteNameCrit = new Criteria(Column.getColumn("AaaOrg", "NAME"), siteKeyword, QueryConstants.LIKE ,false);

            return siteNameCrit;
    }

    /**
     * The title is the product name regardless of the view context.
     */
    public String getTitle(ViewContext vc){

    return SDDataManager.getInstance().getProductName();
  }
}
