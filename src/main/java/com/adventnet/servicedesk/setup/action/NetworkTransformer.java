/*
 * Customizes cells of the network scan list view. After the default rendering, it replaces the
 * value of the editNetwork, scanNetwork, status and Name columns with HTML anchors, icons and CSS
 * classes that carry the network id. The scan column shows a stop-scan link with the latest
 * running audit id while the row's status is IN_PROGRESS, and a start-scan link otherwise. Range
 * scans show their FromIP - ToIP span in place of the name. Network names are HTML-encoded before
 * they enter markup.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class NetworkTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(NetworkTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        // Default rendering runs first, so the branches below only override or remove the
        // attributes they need.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        if (propName != null) {
            // The editNetwork property holds the network id, which is reused in per-row CSS
            // classes. For id 12, the status cell gets scan_status_12 and the scan cell gets
            // scan_icon_12.
            Long networkId = (Long) tableContext.getAssociatedPropertyValue("editNetwork"); // NO I18N
            String nwName = (String) tableContext.getAssociatedPropertyValue("Name"); // NO I18N
            if ("editNetwork".equals(propName)) { 
                String tag = "<a href=\"/\" data-id=\"editnetwork\" data-networkid=" + networkId + "></a>";// NO I18N
                tableContext.getRenderedAttributes().put("VALUE", tag); 
                tableContext.getRenderedAttributes().put("CSSCLASS","editicon");
                // LINK is removed so the cell shows only the edit anchor, not the default link.
                tableContext.getRenderedAttributes().remove("LINK");
            } else if ("scanNetwork".equals(propName)) { 
                tableContext.getRenderedAttributes().put("CSSCLASS","admin_scannowicon scan_icon_"+networkId); // NO I18N
                if("IN_PROGRESS".equalsIgnoreCase((String) tableContext.getAssociatedPropertyValue("status"))){
                	String title = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.asset.scan.lastscan.details"),IAMEncoder.encodeHTML(String.valueOf(nwName))); 
                	// The stop link carries the id of the latest running scan for this network in
                	// data-audittokenid.
                	Long lastAuditId = DiscoveryUtil.getInstance().getLatestRunningScanForNetwork(networkId);
					String tag = "<a href=\"/\" data-id=\"scannetwork\" data-networkid="+ networkId + " data-audittokenid="+lastAuditId+">";// NO I18N
                	tableContext.getRenderedAttributes().put("VALUE", tag+"<img width=\"15\" height=\"13\" title=\""+title+"\" src=\"/images/admin_stopscanicon.gif\" border=\"0\" vspace=\"0\" hspace=\"4\" complete=\"complete\"/></a>");
                }else{
                	boolean isRangeScan = (Boolean) tableContext.getAssociatedPropertyValue("IsRangeScan");
                	String title = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.nwscan.start"),IAMEncoder.encodeHTML(nwName)); // NO I18N
                	String siteIdStr = "-1";
					
                	if(isRangeScan) {
                		nwName = tableContext.getAssociatedPropertyValue("FromIP") + " - " + tableContext.getAssociatedPropertyValue("ToIP"); // NO I18N
                	}
                	String tag = "<a href=\"/\" data-id=\"scannetworkrange\" data-networkid="+ tableContext.getAssociatedPropertyValue("scanNetwork") + " data-networkname=\"" + IAMEncoder.encodeHTML(String.valueOf(nwName)) +"\" data-siteid="+siteIdStr+" data-siteenabled=\"false\">"; // NO I18N
					// Site id is -1 in both tags, which differ only in data-siteenabled. That
					// attribute is true when sites are enabled and AssetUtil.isRemote is false.
					if(ServiceDeskUtil.getInstance().isSiteEnabled() && !AssetUtil.isRemote){
						tag = "<a href=\"/\" data-id=\"scannetworkrange\" data-networkid="+ tableContext.getAssociatedPropertyValue("scanNetwork") + " data-networkname=\"" + IAMEncoder.encodeHTML(String.valueOf(nwName)) +"\" data-siteid="+siteIdStr+" data-siteenabled=\"true\">"; // NO I18N
					}
                    tableContext.getRenderedAttributes().put("VALUE", tag+"<img width=\"19\" height=\"13\" vspace=\"0\" hspace=\"4\" border=\"0\" title=\""+title+"\" class=\"admin_scannowicon\" src=\"/images/spacer.gif\"></a>"); // NO I18N
                }
            } else if("status".equals(propName)) {
            	// ACTUAL_VALUE is dropped so the icon and label replace the raw status. A status
            	// other than the three handled keeps the default rendered value.
            	tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
            	tableContext.getRenderedAttributes().put("CSSCLASS","scan_status_"+networkId); // NO I18N
            	if("UNDISCOVERED".equalsIgnoreCase((String) tableContext.getAssociatedPropertyValue("status"))) {
            		String img = "<img src=\"/images/spacer.gif\" class=\"cspr icon-sm dis-undiscover\"/>"; // NO I18N
            		tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.yettoscan"));
            	}else if("DISCOVERED".equalsIgnoreCase((String) tableContext.getAssociatedPropertyValue("status"))) {
            		String img = "<img src=\"/images/spacer.gif\" class=\"cspr icon-sm dis-discovered\"/>"; // NO I18N
            		tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.scanned"));
            	}else if("IN_PROGRESS".equalsIgnoreCase((String) tableContext.getAssociatedPropertyValue("status"))) {
            		String img = "<img src=\"/images/spacer.gif\" class=\"cspr icon-sm dis-inprogress\"/>"; // NO I18N
            		tableContext.getRenderedAttributes().put("VALUE",img+"&nbsp;"+ResourcesUtil.getInstance().getResourceBundle(tableContext.getRequest()).getString("sdp.admin.network.listview.discoverystatus.inprogress"));
            	}
            }else if("Name".equals(propName)) { //NO I18N
            	boolean isRangeScan = (Boolean) tableContext.getAssociatedPropertyValue("IsRangeScan");
            	String tag = "<a href=\"/\" data-id=\"editnetworkname\" data-networkid="+ tableContext.getAssociatedPropertyValue("NetworkId") + ">";// NO I18N
            	tableContext.getRenderedAttributes().put("VALUE",tag+IAMEncoder.encodeHTML(String.valueOf(tableContext.getAssociatedPropertyValue("Name")))+"</a>"); // NO I18N
            	// For range scans, the link text becomes the encoded IP span, overwriting the name
            	// link set just above.
            	if(isRangeScan) {
            		tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
            		tableContext.getRenderedAttributes().put("VALUE",tag+IAMEncoder.encodeHTML(tableContext.getAssociatedPropertyValue("FromIP") + " - " + tableContext.getAssociatedPropertyValue("ToIP"))+"</a>");  // NO I18N
            	}
            }
        }
    }
}
