/*
 * Builds the HTML checkbox tree a page uses to pick Active Directory organizational units to
 * import, or a script snippet that reports an error. A caller constructs the importer with the
 * connection details and then calls startOUImport. That method rejects a blank domain, asks
 * OUHandler for the OU list as Properties rows, and has constructOUTree render them depth-first as
 * nested tables. Every emitted script tag carries the nonce read when the object is built. Any
 * failure is logged and turned into a JSON call to a page function.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OUImporter
{
	private String domainName = null;
	private String serverName = null;
	private String userName = null;
	private String passWord = null;
	private String objectType = null;
	private boolean isRefresh = false;
	private boolean isFullSync = false;
	/**
	 * Read once from the request current at construction, so the object should be built on the
	 * thread serving the page that will run these scripts.
	 */
	private String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
	private static Logger logger = Logger.getLogger(OUImporter.class.getName());
	
	public OUImporter(String formDomainName,String formServerName,String formUserName,String formPassWord,String objectTypeArg,boolean formRefresh,boolean isFullSync)
	{
		this.domainName = formDomainName;
		this.serverName = formServerName;
		this.userName = formUserName;
		this.passWord = formPassWord;
		this.objectType = objectTypeArg;
		this.isRefresh = formRefresh;
		this.isFullSync = isFullSync;
	}
	
	public String startOUImport()
	{
		String resultHtml = "";
		try
		{
			// A null domain or one that is empty after trimming raises ER_NO_AD_SERVER; the catch
			// below converts it through getErrorOutput.
			boolean nullDC = domainName == null;
			boolean emptyDC = domainName != null && "".equals(domainName.trim());
			if(nullDC || emptyDC)
			{
				ServiceDeskException sde = new ServiceDeskException("ER_NO_AD_SERVER");
				throw sde;
			}
			OUHandler ouHandler = new OUHandler();
			ArrayList ouList = ouHandler.processOUInfo(this.serverName,this.domainName,this.userName,this.passWord,this.objectType,this.isRefresh,this.isFullSync);
			StringBuffer htmlStr = constructOUTree(ouList);
			if(htmlStr != null)
			{
				resultHtml = htmlStr.toString();
			}
		}
		catch(ServiceDeskException sde)
		{
			logger.log(Level.SEVERE, "ServiceDesk Exception while Processing Domain OUs", sde);
			resultHtml = getErrorOutput(sde);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while Processing Domain OUs", ex);
			String errorMsg = "Exception occurred while enumerating Organizational Units.";
			// Exceptions other than ServiceDeskException always get this fixed English text rather
			// than a localized message.
			resultHtml = "<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("function", "showErrorMsg").put("message",errorMsg)+"</script>";
		}
		return resultHtml;
	}
	
	/**
	 * Starts from the generic error script as a default, then refines it. If the exception message
	 * maps through ADUtil to a key, the text comes from the current user's locale bundle.
	 * Otherwise the numeric code is mapped to a name. ER_NO_AD_SERVER produces a
	 * proceedDirectDomainDiscovery call instead of an error, and other names get their message
	 * text. If no mapping exists or a lookup throws, the default script is returned.
	 */
	public String getErrorOutput(ServiceDeskException sde)
	{
		String errorMsg = "Exception occurred while enumerating Organizational Units.";
		String outputData = "<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("function", "showErrorMsg").put("message",errorMsg)+"</script> ";
		try
		{
			String errorCode = sde.getMessage();
			String sdpErrorCode = ADUtil.getInstance().getErrorMessageKey(errorCode);
			if(sdpErrorCode != null)
			{
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				errorMsg = bnd.getString(sdpErrorCode);
				outputData = "<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("function", "showErrorMsg").put("message",errorMsg)+"</script> ";
			}
			else
			{
				// The int code is boxed because the lookup takes an Integer.
				String errorCodeMsg = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
				if(errorCodeMsg != null)
				{
					if(errorCodeMsg.equals("ER_NO_AD_SERVER"))
					{
						outputData = "<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("function", "proceedDirectDomainDiscovery")+"</script>";
					}
					else
					{
						errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCodeMsg);
						outputData = "<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("function", "showErrorMsg").put("message",errorMsg)+"</script>";
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occured while getting errorstirng for SDException", sde);
		}
		return outputData;
	}
	
	/**
	 * Emits one table per node: a connector image, a folder icon, a checkbox whose value is the
	 * HTML-encoded node key, and the encoded name. A cell with id CE_<key> then holds the child
	 * tables.
	 */
	private StringBuffer constructOUTree(ArrayList ouList) throws Exception
	{
		StringBuffer htmlStr = new StringBuffer();
		int ouCount = 0;
		if(ouList != null)
		{
			ouCount = ouList.size();
		}
		OUHandler ouHandler = new OUHandler();
		TreeNode rootNode = ouHandler.getOUsASTreeNode(ouList);
		
		// OUs flagged isNodeImported as "true" (case-insensitive, trimmed) have their ouId
		// collected. Blank ids are skipped. The checkbox test below compares these ids with tree
		// node keys, so both must hold the same values.
		ArrayList checkedNodeList = new ArrayList();
		Properties ouProp = null;
		String isNodeImported = null;
		String ouId = null;
		int i =0; 
		int ouListSize = ouList.size();
		for(i=0;i<ouListSize;i++)
		{
			ouProp = (Properties) ouList.get(i);
			isNodeImported = ouProp.getProperty("isNodeImported");
			if(isNodeImported != null && "true".equalsIgnoreCase(isNodeImported.trim()))
			{
				ouId = ouProp.getProperty("ouId");
				if(ouId != null && !"".equals(ouId.trim()))
				{
					checkedNodeList.add(ouId);
				}
			}
		}

		ArrayList childList = null;
		int childLen = 0;
		TreeNode thisNode = rootNode;
		boolean isFirstLevel = false;
		
		String mainKey = "main";
		String nodeKey = thisNode.getNodeKey();
		String ouName = null;
		String rootNodeName = (String) thisNode.getNodeValue();
		String parentNodeName = null;
		i = 1;
		// Walks the tree depth-first, emitting one nested table per node
		while (thisNode != null) 
		{
			isFirstLevel = false;
			ouName = (String) thisNode.getNodeValue();
			nodeKey = thisNode.getNodeKey();
			String nodeKeyHtml = XSSEncoder.getInstance().encodeHTML(nodeKey);
			// A node whose name equals the root's name, ignoring case, counts as first level, and
			// its CE_ cell is never hidden.
			if(ouName.equalsIgnoreCase(rootNodeName))
				isFirstLevel = true;
			else
			{
				parentNodeName = (String) thisNode.getParent().getNodeValue();
				if(parentNodeName != null && "ROOT_NODE".equalsIgnoreCase(parentNodeName.trim()))
					isFirstLevel = false;
			}
			htmlStr.append("<table id=\"tn\" cellpadding=\"0\" cellspacing=\"0\">");
			htmlStr.append("<tr align='left'>");
			htmlStr.append("<td width='10'>");
			boolean isLastChild = false;
			if (!thisNode.isRoot()) 
			{
				// The node is treated as its parent's last child when the parent reports no
				// further child, which selects the j/jn images instead of the jb ones.
				isLastChild = !thisNode.getParent().hasNextChild();
			}
			if (thisNode.isRoot()) 
			{
				htmlStr.append("<img id=\"ceimg_"+nodeKeyHtml+"\" src='images/m.gif' class=\"cursorptr\">");
			} 
			else if (isLastChild) 
			{
				if (!thisNode.isLeaf()) 
				{
					// Above 5000 OUs, expandable nodes show the "p" image and their CE_ cells get
					// class "hide", so the tree starts collapsed. For example, 5000 OUs render
					// expanded and 5001 collapsed.
					if(ouCount > 5000)
					{
						htmlStr.append("<img id=\"ceimg_"+nodeKeyHtml+"\" src='images/jn-p.gif' class=\"cursorptr\">");
					}
					else
					{
						htmlStr.append("<img id=\"ceimg_"+nodeKeyHtml+"\" src='images/jn-m.gif' class=\"cursorptr\">");
					}
				} 
				else 
				{
					htmlStr.append("<img src='images/j.gif' align='center'>");
				}
			} 
			else 
			{
				if (!thisNode.isLeaf()) 
				{
					if(ouCount > 5000)
					{
						htmlStr.append("<img id=\"ceimg_"+nodeKeyHtml+"\" src='images/jb-p.gif' class=\"cursorptr\">");
					}
					else
					{
						htmlStr.append("<img id=\"ceimg_"+nodeKeyHtml+"\" src='images/jb-m.gif' class=\"cursorptr\">");
					}
				} 
				else 
				{
					htmlStr.append("<img src='images/jb.gif' align='center'>");
				}
			}
			htmlStr.append("</td>");
			htmlStr.append("<td>");
			if (thisNode.isRoot()) 
			{
				htmlStr.append("<img src='images/rf.gif'>");
			} 
			else 
			{
				htmlStr.append("<img src='images/f.gif'>");
			}
			// Only keys collected from imported OUs render pre-checked.
			if(checkedNodeList.contains(nodeKey))
			{
				htmlStr.append("<input type='checkbox'  name=\"selectedOUs\" value='"+nodeKeyHtml+"' id='ID_"+nodeKeyHtml+"' checked='true'>");
			}
			else
			{
				htmlStr.append("<input type='checkbox' name=\"selectedOUs\" id='ID_"+nodeKeyHtml+"' value='"+nodeKeyHtml+"'>");
			}
			htmlStr.append(XSSEncoder.getInstance().encodeHTML(ouName));
			
			childLen = 0;
			childList = thisNode.getChildren();
			if(childList != null)
				childLen = childList.size();
			if(childLen > 0)
			{
				TreeNode childNode = null;
				ArrayList<String> childs = new ArrayList<>();
				for(int j=0;j<childLen;j++)
				{
					childNode = (TreeNode) childList.get(j);
					childs.add(childNode.getNodeKey());
				}
				// Only nodes with children emit this script, a JSON object holding the node key
				// and the list of its children's keys.
				htmlStr.append("<script nonce=\""+sdpNonce+"\">"+new JSONObject().put("key", nodeKey).put("value", childs)+"</script>");
			}
			htmlStr.append("</td>");
			htmlStr.append("</tr>");
			if (thisNode.hasNextChild()) 
			{
				htmlStr.append("<tr>");
				boolean nextSibling = false;
				if(!thisNode.isRoot())
				{
					nextSibling = thisNode.getParent().hasNextChild();
				}
				if (nextSibling && !thisNode.isRoot()) 
				{
					// The vertical-line background is drawn only when the parent still has
					// children after this node.
					htmlStr.append("<td width='10' BACKGROUND='images/jl.gif'>");
				} 
				else 
				{
					htmlStr.append("<td>");
				}
			}
			htmlStr.append("</td>");
			if (!isFirstLevel) 
			{
				if(ouCount > 5000)
				{
					htmlStr.append("<td valign='top' id=\"CE_"+nodeKeyHtml+"\" class=\"hide\">");
				}
				else
				{
					htmlStr.append("<td valign='top' id=\"CE_"+nodeKeyHtml+"\">");
				}
			} 
			else 
			{
				htmlStr.append("<td id=\"CE_"+nodeKeyHtml+"\" valign='top'>");
			}
			// Descends into the next child if there is one; otherwise climbs toward the root.
			TreeNode childNode = thisNode.getNextChildNode();
			if (childNode != null) 
			{
				thisNode = childNode;
			} 
			else 
			{
				// Close the tables of finished subtrees until an ancestor with a remaining child is found
				TreeNode parentNode = thisNode.getParent();
				// Each ancestor with no remaining child closes one more open table while climbing.
				while (parentNode != null && !parentNode.hasNextChild()) 
				{
					parentNode = parentNode.getParent();
					htmlStr.append("</td>");
					htmlStr.append("</tr>");
					htmlStr.append("</table>");
				}
				// One more table is closed before moving on to the ancestor's next child. When no
				// ancestor has one left, the traversal ends.
				if (parentNode != null && parentNode.hasNextChild()) 
				{
					thisNode = parentNode.getNextChildNode();
					htmlStr.append("</td>");
					htmlStr.append("</tr>");
					htmlStr.append("</table>");
				} 
				else 
				{
					thisNode = null;
				}
			}
		}
		return htmlStr;
	}
}
