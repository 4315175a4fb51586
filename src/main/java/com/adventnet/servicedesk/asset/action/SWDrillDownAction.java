/*
 * Turns a drill-down click into a filtered list view. When columnNames is present, it stores the
 * search columns and search value in the SoftwareView view state and forwards to
 * /SoftwareListView.do. SWType and SWComplainceType ids are added to that path when both a type
 * and a compliance value were found. The search value comes from the raw query string: a
 * columnValues parameter of up to three parts separated by "#$#" (compliance, manufacturer, type),
 * where localized compliance labels become fixed English names. Without columnNames, it forwards
 * to the workstation list using filterColumn and filterValue with operator 2.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SWDrillDownAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        ViewContext viewCtx = ViewContext.getViewContext("SoftwareView", "SoftwareView", request);
        String columnNames = request.getParameter("columnNames");

        if (columnNames != null) {
            viewCtx.setStateParameter("SEARCH_COLUMN", request.getParameter("columnNames"));
            int indexOfComp = -1;
            int indexOfType = -1;
            int indexOfMfg=-1;
            String[] columnNameArr;
            String swtype = null;
            String swCompType = null;
            String swManufacturer = null;
            // indexOf("Type") also matches inside "ComplianceType", so the split and prefix scan
            // happen whenever ComplianceType appears.
            if (columnNames.indexOf("ComplianceType") != -1 && columnNames.indexOf("Type") != -1) {
                columnNameArr = columnNames.split(",");
                for (int i = 0;i < columnNameArr.length;i++) {
                    if (columnNameArr[i].startsWith("ComplianceType")) {                   
                        indexOfComp = i;
                   
                    }else if (columnNameArr[i].startsWith("Type")) {
                        indexOfType = i;
                    }else if(columnNameArr[i].startsWith("Manufacturer")){
                        indexOfMfg = i;
                    }
                }
            }
            // columnValues is taken from the raw query string and URL-decoded as UTF-8. Only the
            // text between the first and second "=" is used, and each matching parameter
            // overwrites SEARCH_VALUE, so the last one wins.
            String[] params = request.getQueryString().split("&");
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("columnValues")) {
                    String paramValue = URLDecoder.decode(params[i].split("=")[1], "UTF-8");
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    String paramString = null;

                    // The "$" is escaped for the regex. String.split never returns null and gives
                    // at least one element, so the compliance part is always set. For example,
                    // "X#$#M#$#T" gives compliance X, manufacturer M and type T, and SEARCH_VALUE
                    // "X#$#M#$#T" after the label mapping below.
                    String[] pValues = paramValue.split("#\\$#");
                    if (pValues != null && pValues.length > 0) {
                        swCompType = paramValue.split("#\\$#")[0];
                        // A compliance value that equals one of the localized labels is replaced
                        // by its fixed English name; any other text passes through unchanged.
                        if (bnd.getString("sdp.asset.software.underlicensed").equals(swCompType)) {
                            swCompType = "Under Licensed";
                        } else if (bnd.getString("sdp.asset.software.overlicensed").equals(swCompType)) {
                            swCompType = "Over Licensed";
                        } else if (bnd.getString("sdp.asset.software.compliant").equals(swCompType)) {
                            swCompType = "Compliant";
                        }
                        paramString = swCompType;
                    }
                    if (pValues != null && pValues.length > 1) {
                        swManufacturer = paramValue.split("#\\$#")[1];
                        paramString+="#$#"+swManufacturer;
                    }                     
                    if (pValues != null && pValues.length > 2) {
                        swtype = paramValue.split("#\\$#")[2];
                        paramString+="#$#"+swtype;
                    }
                    viewCtx.setStateParameter("SEARCH_VALUE", paramString);
                }
            }
            if (request.getParameter("pieChartSectionIndex") != null) {
                viewCtx.setStateParameter("PIESECTIONINDEX", request.getParameter("pieChartSectionIndex"));
            }
            ActionForward af = new ActionForward("/SoftwareListView.do");
            String path = af.getPath();
            // Ids are added only when a type arrived, which needs three parts. They come from name
            // lookups, so resolved ids 3 and 1 give
            // /SoftwareListView.do?SWType=3&SWComplainceType=1.
            if (swtype != null && swCompType != null) {
                Long swCompTypeL = new SoftwareUtil().getSWComplianceTypeId(swCompType);
                Long swtypeL = new SoftwareRepository().getSoftwareTypeId(swtype);
                path = path + "?SWType="+ swtypeL+"&SWComplainceType="+swCompTypeL;
                af= new ActionForward(path);
            }
            
            return af;
        } else {
            // The filter column and value are copied into the URL as received, with FO fixed to
            // "2" and cSearch=true.
            String filterColumn = request.getParameter("filterColumn");
            String filterValue = request.getParameter("filterValue");
            String filterOperator = new Long(2).toString();
            return new ActionForward("/WorkstationListView.do?mode=get&cSearch=true&FC=" + filterColumn + "&FO=" + filterOperator + "&FV=" + filterValue);
        }
    }
}
