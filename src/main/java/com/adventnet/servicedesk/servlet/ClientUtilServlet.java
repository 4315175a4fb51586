/*
 * Answers small client requests for the asset and group screens. Each branch is picked by the
 * "mode" parameter plus a matching flag parameter, does one lookup or update, writes a short
 * plain-text, HTML or XML reply, and returns. doPost handles export-and-push, deletion of remote
 * data and the remote-server switch, then passes any other request on to doGet, so the GET modes
 * also work over POST. XML replies are built as DOM trees and turned into text by getString. The
 * CI helpers at the bottom supply the lists of CIs to leave out of the asset and component
 * pickers. Branches are tested in a fixed order and the first match wins.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.ComputerMetricAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ClientUtilServlet extends HttpServlet
{
	/**
	 * One logger for the whole class; both entry points log the requested mode before any branch
	 * runs.
	 */
	private static Logger logger = Logger.getLogger(ClientUtilServlet.class.getName());
	/**
	 * Handles the three write-side modes, then delegates every other request to doGet.
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException
	{
		// Any exception that escapes a branch lands in the outer catch, which only prints the
		// stack trace, so the client then gets whatever was written so far, often an empty body.
		try
		{
			String mode = request.getParameter("mode");
			logger.log(Level.INFO,"##### Inside ClientUtilServlet DoPost ==> "+mode);
			
			String exportAndPushData = request.getParameter("exportAndPushData");
			// The literal is on the left of equals so a missing mode parameter gives false instead
			// of a NullPointerException; the flag must be exactly "true".
			if(("exportAndPushData").equals(mode) && exportAndPushData != null && exportAndPushData.equals("true")){
				try{
					PrintWriter out = response.getWriter();
					DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			        Document xmlDoc = builder.newDocument();
			        Element rootNode = xmlDoc.createElement("ExportWS");
			        // The export runs first; its returned string is both pushed to the server and
			        // echoed back in the ZipFile element.
			        String zipFile  = ExportImportUtil.getInstance().exportDevices();
			        JSONObject paramMap = new JSONObject();
			        // Servlet header lookup ignores case, so "user-Agent" matches the standard
			        // User-Agent header; each key is added to paramMap only when a value exists.
			        String userAgent = request.getHeader("user-Agent");
			    	if(userAgent != null){
			    		paramMap.put("user_agent", userAgent);	
			    	}
			    	
			    	String ipAddress = request.getRemoteAddr();
			    	if(ipAddress != null){
			    		paramMap.put("ip_address", ipAddress);	
			    	}
			    
			        // The push happens before the success XML is built, so if it throws, the catch
			        // below replies with an Exception element instead of ZipFile.
			        ExportImportUtil.getInstance().sendDataToServer(zipFile, paramMap);
			        
			        logger.log(Level.INFO,"No Exceptionnnnnnnnnn");
			        Element zipFileEle = xmlDoc.createElement("ZipFile");
			        rootNode.appendChild(zipFileEle);
			        Text valueText = xmlDoc.createTextNode(zipFile);
			        zipFileEle.appendChild(valueText);
			        String value = getString(rootNode);
			        
					logger.log(Level.SEVERE,"vallllllllllllll "+value);
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					// The attachment disposition makes the browser treat the XML reply as a
					// download named exportAndPushData.xml.
					response.setHeader("Content-disposition", "attachment; filename=exportAndPushData.xml");
					out.print(value);
					out.close();
					return;
				}
				catch (Exception e) {
					logger.log(Level.SEVERE,"Exceptionnnnnnnnnn");
					PrintWriter out = response.getWriter();
					DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			        Document xmlDoc = builder.newDocument();
			        Element rootNode = xmlDoc.createElement("ExportWS");
			        Element zipFileEle = xmlDoc.createElement("Exception");
			        rootNode.appendChild(zipFileEle);
			        // The text node carries the exception message as it is.
			        Text valueText = xmlDoc.createTextNode(e.getMessage());
			        zipFileEle.appendChild(valueText);
			        String value = getString(rootNode);
			        
					logger.log(Level.SEVERE,"vallllllllllllll "+value);
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=exportAndPushData.xml");
					out.print(value);
					out.close();
					e.printStackTrace();
					return;
				}
			}
			
			String deleteRemoteData = request.getParameter("deleteRemoteData");
			if(("confirmRemoteDelete").equals(mode) && deleteRemoteData != null && deleteRemoteData.equals("true")){
				try{
			        
	        	     // The ids arrive as one "##"-separated string; for example "12####on##15"
	        	     // splits into "12", "", "on", "15", and only 12 and 15 are kept.
	        	     String ids  = request.getParameter("param");	        	     
	        	     logger.log(Level.INFO,"param "+ids);
	        	     List idsList = new ArrayList();
	        	     // A missing param gives a null ids string and a NullPointerException here,
	        	     // which the catch below turns into a "Failure" reply.
	        	     String[] tmp = ids.split("##");
	        	                     
	        	     for(String token:tmp)
	        	     {
	        	         if(token!=null && !token.equals("") && !token.equals("on")){        	            
	        	            // A token that is not a number throws NumberFormatException, so the
	        	            // whole request fails before anything is deleted.
	        	            idsList.add(new Long(token));
	        	         }
	        	     }
	        	     // All collected ids are removed from RemoteDataInfo in one delete, using an
	        	     // IN criteria on REMOTEDATAID.
	        	     Criteria deleteCriteria = new Criteria(new Column("RemoteDataInfo","REMOTEDATAID"),idsList.toArray(),QueryConstants.IN);
	        	     ResourcesUtil.getInstance().delete(deleteCriteria);
	        		 
	        		 // The client tests the body text: "Success" here, "Failure" from the catch.
	        		 PrintWriter out = response.getWriter(); 
	     			 response.setContentType("text/html");
	     			 out.print("Success");
	     		 	 logger.log(Level.INFO,"outttttttttttttttt "+out);
	     		 	 out.close();
	     		 	 return;
				}
				catch (Exception e) {
					e.printStackTrace();
					PrintWriter out = response.getWriter(); 
     			 	response.setContentType("text/html");
     			 	out.print("Failure");
     		 	 	logger.log(Level.SEVERE,"outttttttttttttttt "+out);
     		 	 	out.close();
     		 	 	return;
				}
			}
			
			String changeServerType = request.getParameter("changeServerType");
			// Any non-null value is accepted: exactly "true" switches to remote mode, and every
			// other value switches it off.
			if(("changeServerType").equals(mode) && changeServerType != null){
				try{
					if(changeServerType.equals("true")){
						// The static flag and the CommonAssetUtil setting change in memory before
						// the database write, so they stay changed even if the write below throws.
						AssetUtil.isRemote = true;
						CommonAssetUtil.getInstance().setRemoteServer(true);
					}else{
						AssetUtil.isRemote = false;
						CommonAssetUtil.getInstance().setRemoteServer(false);
					}
					// The setting is kept in GlobalConfig under category IsRemoteServer; an
					// existing first row is updated, otherwise a new row is added.
					Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.EQUAL);
				    DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
					if(dataobject.containsTable("GlobalConfig")){
						Row globalConfigRow = dataobject.getFirstRow("GlobalConfig");
						// PARAMVALUE receives the raw parameter text, not the boolean worked out
						// above.
						globalConfigRow.set("PARAMVALUE", changeServerType);
						dataobject.updateRow(globalConfigRow);
						ResourcesUtil.getInstance().update(dataobject);
					}else{
						Row globalConfigRow = new Row("GlobalConfig");
						globalConfigRow.set("CATEGORY", "IsRemoteServer");
						globalConfigRow.set("PARAMETER", "IsRemoteServer");
						globalConfigRow.set("PARAMVALUE", changeServerType);
						dataobject.addRow(globalConfigRow);
						ResourcesUtil.getInstance().add(dataobject);
					}
					// No body is written on success or failure; the client gets an empty response
					// either way.
					return;
				}catch (Exception e) {
					e.printStackTrace();
					return;
				}
		 	 }
			// Only requests that matched no POST branch reach here.
			doGet(request, response);	
		}
	  	catch (Exception e) {
	  		e.printStackTrace();			
	  	}
	}

	/**
	 * Read-only modes; each branch writes its reply and returns, and the guard near the end
	 * returns when nothing matched.
	 */
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException
	{
		try{
			String mode = request.getParameter("mode");
			logger.log(Level.INFO,"##### Inside ClientUtilServlet DoGet ==> "+mode);
			
			String groupName = request.getParameter("groupName");
			// Replies "true" when at least one ResourceGroup row matches the given name, otherwise
			// "false".
			if(("checkGroupName").equals(mode) && groupName != null){		
				PrintWriter out = response.getWriter(); 
				Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL, false);
				DataObject dO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
				String value = null;
				if(dO.containsTable("ResourceGroup")){
					value = "true";
				}
				else{
					value = "false";
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				out.print(value);
				out.close();
				return;
			}
		
			
			String componentId = request.getParameter("componentId");
			// Builds an AssetRow document with isLicenseCountAvailable and isComp, and also
			// NoOfDevices when an IT asset cannot be added.
			if(("checkLicenseCount").equals(mode) && componentId != null){
				PrintWriter out = response.getWriter();
			    DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			    Document xmlDoc = builder.newDocument();
			    Element rootNode = xmlDoc.createElement("AssetRow");
			    // A non-numeric componentId throws here and ends in the outer catch with no reply
			    // written.
			    boolean isITAsset = AssetUtil.getInstance().isITResource(new Long(componentId));
			    String value = null;
				// Items that are not IT resources always report "true", because the license limit
				// is only checked for IT assets.
				if(isITAsset){
					boolean isLicenseCountAvailable = AssetUtil.getInstance().isLicenseCountAvailable();
					if(isLicenseCountAvailable){
						value = "true";
					}
					else{
						value = "false";
						 // The allowed device count is read from the license properties under
						 // NoOfDevices and sent so the client can show the limit.
						 ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
					     String allowedWS = (String) licenseProps.get("NoOfDevices");
					     // NoOfDevices is appended before isLicenseCountAvailable, so in the
					     // failing case the document reads NoOfDevices, isLicenseCountAvailable
					     // "false", isComp.
					     Element noOfDevicesNode = xmlDoc.createElement("NoOfDevices");
					     rootNode.appendChild(noOfDevicesNode);
					     Text valueText = xmlDoc.createTextNode(allowedWS);
					     noOfDevicesNode.appendChild(valueText);
					}
				}
				else{
					value = "true";
				}
				
				Element valueNode = xmlDoc.createElement("isLicenseCountAvailable");
			    rootNode.appendChild(valueNode);
			    Text valueText = xmlDoc.createTextNode(value);
			    valueNode.appendChild(valueText);
			    // A second lookup on the same id decides whether the item is reported as
			    // "Component" or "Asset".
			    boolean isComponent = AssetUtil.getInstance().isComponent(new Long(componentId));
			    String isComp = null;
				if(isComponent){
					isComp = "Component";
				}
				else{
					isComp = "Asset";
				}
				Element valueNode1 = xmlDoc.createElement("isComp");
			    rootNode.appendChild(valueNode1);
			    Text valueText1 = xmlDoc.createTextNode(isComp);
			    valueNode1.appendChild(valueText1);
				value = getString(rootNode);
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename=checkLicenseCount.xml");
				out.print(value);
				out.close();
				return;
			}
			
			String resourceConnectionAsset = request.getParameter("resourceConnectionAsset");
			// Lists the Asset-type CIs that could still be connected to the CI of workstation
			// wsId, sorted by name.
			if(("getResourceConnectionAsset").equals(mode) && resourceConnectionAsset != null){
				String productType = request.getParameter("productType");
				String wsId = request.getParameter("wsId");
				// The workstation id is turned into its CI id, which all the filters below compare
				// against.
				Long ciId = CMDBUtil.getInstance().getConfigurationItemID(new Long(wsId));
				SelectQuery sq = new SelectQueryImpl(Table.getTable("CI")); 
				String[] resource = new String[]{"RESOURCEID"};
				String[] ci_ciId = new String[]{"CIID"}; 
				// CI is inner-joined to Resources on CIID, then left-joined through
				// ComponentDefinition and ComponentType to ResourceType so the TYPE filter can be
				// applied.
				Join resourceJoin = new Join("CI", "Resources", ci_ciId, ci_ciId,Join.INNER_JOIN);
				sq.addJoin(resourceJoin);
				String[] componentDefId = new String[]{"COMPONENTID"};
				Join join_CompDef  = new Join("Resources","ComponentDefinition",componentDefId,componentDefId,Join.LEFT_JOIN);
				sq.addJoin(join_CompDef);
				String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
				Join join_componentType  = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.LEFT_JOIN);
				sq.addJoin(join_componentType);
				String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
				Join join_resourceType  = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
				sq.addJoin(join_resourceType);
	
				// Every CI already related to this one, in either direction, is left out with
				// NOT_IN.
				List connectedCIs = getConnectedAssets(ciId);
				Criteria c = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("CI", "CIID"),connectedCIs.toArray(),QueryConstants.NOT_IN));
				c = c.and(new Criteria(Column.getColumn("CI", "CIID"),ciId,QueryConstants.NOT_EQUAL));
				// productType "0" means any product; any other value must be a numeric
				// COMPONENTID, and a missing productType throws a NullPointerException.
				if(!productType.equals("0")){
					c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),new Long(productType),QueryConstants.EQUAL));
				} 
				sq.setCriteria(c);
				
				// Restricted users get site filtering on CI; under an MSP license a second site
				// filter on Resources is added too, so both can apply.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(),"CI",false);
				}
				
				sq.addSelectColumn(Column.getColumn("CI", "*"));
				sq.addSelectColumn(Column.getColumn("Resources", "*"));
				sq.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
				if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isRestrictedAccess()){
					ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
					ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
				}
				DataObject resourcesDO = DataAccessUtil.getInstance().get(sq);
				DocumentBuilder  builder = SecurityUtil.getDocumentBuilder();
				Document xmlDoc = builder.newDocument();
				Element rootNode = xmlDoc.createElement("resourceConnectionAsset");
				Element objectNode = xmlDoc.createElement("object");
				rootNode.appendChild(objectNode);
				// The object element gets the text "Resources" only when rows came back; each row
				// adds a details sibling of object with key = CIID and value = CINAME.
				if(resourcesDO.containsTable("CI")){
					Iterator resourceRows = resourcesDO.getRows("CI");
					Text objText = xmlDoc.createTextNode("Resources");
					objectNode.appendChild(objText);
					
					while(resourceRows.hasNext()){
						Row resourceRow = (Row)resourceRows.next();
						Long key1 = (Long)resourceRow.get("CIID");
						// The CI itself is skipped again here even though the criteria already
						// exclude it with NOT_EQUAL.
						if(key1.equals(ciId)){
							continue;
						}
						String val = (String)resourceRow.get("CINAME");
						
						Element node2 = xmlDoc.createElement("details");
						rootNode.appendChild(node2);
	
						Element keyNode = xmlDoc.createElement("key");
						node2.appendChild(keyNode);
						Text keyText = xmlDoc.createTextNode(key1.toString());
						keyNode.appendChild(keyText);
	
						Element valueNode = xmlDoc.createElement("value");
						node2.appendChild(valueNode);
						Text valueText = xmlDoc.createTextNode(val);
						valueNode.appendChild(valueText);
					}
				}
	
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition",
						"attachment; filename=getResourceConnectionAsset.xml");
				String value = getString(rootNode);
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return;
			}
			
			String resourceConnectionComponent = request.getParameter("containedComponents");
			// Same shape as the asset picker, but lists Component-type CIs and leaves out those
			// already contained in this CI.
			if(("getContainedComponents").equals(mode) && resourceConnectionComponent != null){
				String productType = request.getParameter("productType");
				String wsId = request.getParameter("wsId");
				Long ciId = CMDBUtil.getInstance().getConfigurationItemID(new Long(wsId));
				SelectQuery sq = new SelectQueryImpl(Table.getTable("CI")); 				
				String[] ci_ciId = new String[]{"CIID"}; 
				Join resourceJoin = new Join("CI", "Resources", ci_ciId, ci_ciId,Join.INNER_JOIN);
				sq.addJoin(resourceJoin);
				String[] resource = new String[]{"RESOURCEID"};
				String[] componentDefId = new String[]{"COMPONENTID"};
				Join join_CompDef  = new Join("Resources","ComponentDefinition",componentDefId,componentDefId,Join.LEFT_JOIN);
				sq.addJoin(join_CompDef);
				String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
				Join join_componentType  = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.LEFT_JOIN);
				sq.addJoin(join_componentType);
				String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
				Join join_resourceType  = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
				sq.addJoin(join_resourceType);
				
				// getComponentsForCI returns CIIDs, which match the CI.CIID column used in the
				// NOT_IN criteria.
				List compList = getComponentsForCI(ciId);
				Criteria c = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Component",QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("CI", "CIID"),compList.toArray(),QueryConstants.NOT_IN));
				c = c.and(new Criteria(Column.getColumn("CI", "CIID"),ciId,QueryConstants.NOT_EQUAL));
				if(!productType.equals("0")){
					c = c.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),new Long(productType),QueryConstants.EQUAL));
				} 
				sq.setCriteria(c);
				sq.addSelectColumn(Column.getColumn("Resources", "*"));
				sq.addSelectColumn(Column.getColumn("CI", "*"));
				sq.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
				
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(),"CI",false);
				}
				
				DataObject resourcesDO = DataAccessUtil.getInstance().get(sq);
				
				DocumentBuilder  builder = SecurityUtil.getDocumentBuilder();
				Document xmlDoc = builder.newDocument();
				Element rootNode = xmlDoc.createElement("containedComponents");
				Element objectNode = xmlDoc.createElement("object");
				rootNode.appendChild(objectNode);
				
				getComponentsForWorkstation(new Long(wsId)); 
				
				// The inner join on Resources means every CI row has a Resources row, so checking
				// for Resources works as a check that any CI rows exist.
				if(resourcesDO.containsTable("Resources")){
					Iterator resourceRows = resourcesDO.getRows("CI");
					Text objText = xmlDoc.createTextNode("Resources");
					objectNode.appendChild(objText);

					while(resourceRows.hasNext()){
						Row resourceRow = (Row)resourceRows.next();
						Long key1 = (Long)resourceRow.get("CIID");
						if(key1.equals(ciId)){
							continue;
						}
						String val = (String)resourceRow.get("CINAME");

						Element node2 = xmlDoc.createElement("details");
						rootNode.appendChild(node2);

						Element keyNode = xmlDoc.createElement("key");
						node2.appendChild(keyNode);
						Text keyText = xmlDoc.createTextNode(key1.toString());
						keyNode.appendChild(keyText);

						Element valueNode = xmlDoc.createElement("value");
						node2.appendChild(valueNode);
						Text valueText = xmlDoc.createTextNode(val);
						valueNode.appendChild(valueText);
					}
				}

				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition",
						"attachment; filename=getContainedComponents.xml");
				String value = getString(rootNode);
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return;
			} 
			
			String exportWS = request.getParameter("exportWS");
			// Same export as exportAndPushData but without the push, and with no return: after the
			// reply is written, control falls through to the later checks, none of which match
			// "exportWSData", so the final guard returns.
			if(("exportWSData").equals(mode) && exportWS != null && exportWS.equals("true")){
				try{
					PrintWriter out = response.getWriter();
					DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			        Document xmlDoc = builder.newDocument();
			        Element rootNode = xmlDoc.createElement("ExportWS");
			        String zipFile  = ExportImportUtil.getInstance().exportDevices();
			        Element zipFileEle = xmlDoc.createElement("ZipFile");
			        rootNode.appendChild(zipFileEle);
			        Text valueText = xmlDoc.createTextNode(zipFile);
			        zipFileEle.appendChild(valueText);
			        String value = getString(rootNode);
			        
					logger.log(Level.SEVERE,"vallllllllllllll "+value);
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=exportWSData.xml");
					out.print(value);
					out.close();
				}
				catch (Exception e) {
					// Error reply in the same ExportWS shape, with an Exception element in place
					// of ZipFile.
					PrintWriter out = response.getWriter();
					DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			        Document xmlDoc = builder.newDocument();
			        Element rootNode = xmlDoc.createElement("ExportWS");
			        Element zipFileEle = xmlDoc.createElement("Exception");
			        rootNode.appendChild(zipFileEle);
			        Text valueText = xmlDoc.createTextNode(e.getMessage());
			        zipFileEle.appendChild(valueText);
			        String value = getString(rootNode);
			        
					logger.log(Level.SEVERE,"vallllllllllllll "+value);
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=exportWSData.xml");
					out.print(value);
					out.close();
					e.printStackTrace();
				}
			}
			
			String scanFailedWS = request.getParameter("scanFailedWS");
			// The scanFailedWS value is passed as the days setting of the "computer_unscanned"
			// filter, and the matching count is written as plain text.
			if(("getScanFailedWS").equals(mode) && scanFailedWS != null){
				// The content type is set before the try block, so it also applies to the
				// "Failure" body.
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
	            try{	            	              
	            	             JSONObject assetFilterBy = new JSONObject();
	            	             assetFilterBy.put("name", "computer_unscanned");
	            	             assetFilterBy.put("days", scanFailedWS);
	            	             Integer count = ComputerMetricAPIUtil.getInstance().getTotalCount(assetFilterBy); 
	            	             PrintWriter out = response.getWriter();
	            	             out.print(String.valueOf(count));
	            	             out.close();
	            	             return;
	            }   	             
	            	catch (Exception e) {
	          	     e.printStackTrace();
	          	     PrintWriter out = response.getWriter();
	          	     out.print("Failure");
	          	     out.close();
	          	     return;
	             }
			}
			
			String fetchGroups = request.getParameter("fetchGroups");
			if(("fetchGroups").equals(mode) && fetchGroups != null && fetchGroups.equals("true")){
				 try{
					 // The groups map goes from group name to Properties holding GroupId and
					 // IsStaticGroup, filtered for the logged-in user.
					 TreeMap groups  = AssetUtil.getInstance().getGroups(ServiceDeskUtil.getInstance().getLoggedInUserID((request)));
					 String dataString = "";
		        	 if(groups.size()!=0){
		        		 dataString = dataString + "<ul class=\"grouplist\">";
		        		 groups.keySet().iterator();
		        		 // A TreeMap's keySet and values iterate in the same key order, so it1 and
		        		 // it2 stay paired row by row.
		        		 Set set = groups.keySet();
		        		 Collection col = groups.values();
		        		 Iterator it1 = set.iterator();	
		        		 Iterator it2 = col.iterator();
		        	
		        		 while(it1.hasNext())
		        		 {
		        			 String groupName_1 = (String)it1.next();
	        					
		        			 Properties prop = (Properties) it2.next();
		        			 Long gId = (Long)prop.get("GroupId");
		        			 // IsStaticGroup is unboxed by the negation; a missing value throws a
		        			 // NullPointerException and the reply becomes "Failure".
		        			 Boolean isStaticGroup = (Boolean) prop.get("IsStaticGroup");
		        			 String className = "";
		        			 if(!isStaticGroup){
		        				 className = "dynamic";
		        			 }
		        			 // Only the group name comes from stored text and it is HTML-encoded;
		        			 // for example group "Lab" with id 7, not static, gives an li with
		        			 // class 'dynamic' linking to Group=7.
		        			 dataString = dataString+"<li class='"+className+"'><a href=\"/GroupListView.do?mode=get&Group="+gId.longValue()+"\">"+XSSEncoder.getInstance().encodeHTML(groupName_1)+"</a></li>";
		        		 }
		        		 dataString = dataString + "</ul>";
		        	 }
		        	 else{
		        		
		        		 // With no groups, a message from the resource bundle is shown, and a
		        		 // second message is added only for users with the ModifyInventoryWS
		        		 // permission.
		        		 SDResourceBundle bnd = new SDResourceBundle(request);

		        		 dataString = dataString+ "<div class=\"nogroupmsg\">";
		        		 dataString = dataString+bnd.getString("sdp.inventory.managegroups.nogroup");
		        		 if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyInventoryWS")){
		        			 dataString = dataString+bnd.getString("ae.assetHome.groups.notAvail");
		        		 }
		        		 dataString = dataString+ "</div>";
		        	 }
	        	
	        	     response.setContentType("text/html");
	        	     response.setCharacterEncoding("UTF-8");
	        	     PrintWriter out = response.getWriter();
	        	     out.print(String.valueOf(dataString));
	        	     out.close();
	                 return;   
				 }
				 catch (Exception e) {
	        		 e.printStackTrace();	        		 
	        		 PrintWriter out = response.getWriter(); 
		 			 response.setContentType("text/html");
		 			 out.print("Failure");
		 		 	 out.close();
		 		 	 return;
					 	
				 }
		}
			
			String resourcesCount = request.getParameter("resourcesCount");
			// Writes the count of resources in the given resourceState as plain text;
			// resourceState is passed on as it is and may be null.
			if(("getResourcesCount").equals(mode) && resourcesCount != null && resourcesCount.equals("true")){
				 response.setContentType("text/plain");
				 response.setCharacterEncoding("UTF-8");
				 try{
					 String resourceState = request.getParameter("resourceState");
					 long rCount = AssetUtil.getInstance().getResourcesCountByState(resourceState);	 
					 PrintWriter out = response.getWriter();
					 out.print(String.valueOf(rCount));
					 out.close();
					 return; 
				 }
				 catch (Exception e) {
					 e.printStackTrace();
					 PrintWriter out = response.getWriter();
					 out.print("Failure");
					 out.close();
					 return;		
				 }
		 	}
	
			String leasedAssetsCount = request.getParameter("leasedAssetsCount");
			// The inverse of the last branch test: any request that matched no mode ends here with
			// nothing written.
			if(!(("getLeasedAssetsCount").equals(mode)) || leasedAssetsCount == null || !leasedAssetsCount.equals("true")){
				return;
			}
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			try{
				// Writes the lease-expired asset count as plain text, or "Failure" if the count
				// throws.
				int lCount = AssetUtil.getInstance().getLeaseExpiredAssets();	 
				PrintWriter out = response.getWriter();
				out.print(String.valueOf(lCount));
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				PrintWriter out = response.getWriter();
				out.print("Failure");
				out.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the element and its subtree to a string with an identity transform: indented,
	 * UTF-8 and XML output method.
	 */
	public static String getString(org.w3c.dom.Element root) throws Exception {
	    StringWriter strWriter = new StringWriter(32000);
	    BufferedWriter writer = new BufferedWriter(strWriter);
	    String encoding = "UTF-8";
	    javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
	    // Both external-access properties are set on the factory before newTransformer, so the
	    // transformer they govern is created with them in place.
	    tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
	    tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
	    javax.xml.transform.Transformer transformer = tf.newTransformer();
	    javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(root);
	    javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(writer);
	    // Output properties are set as one Properties set; the XML declaration names UTF-8, and
	    // the servlet writer does the actual byte encoding.
	    Properties prop = new Properties();
	    prop.put("indent","yes");
	    prop.put("encoding", encoding);
	    prop.put("method", "xml");
	    transformer.setOutputProperties(prop);
	    transformer.transform(source, result);
	    return strWriter.toString();
	}
	/**
	 * Finds a key in a query-string-style text and returns its URL-decoded value, or null if the
	 * text is null or nothing matches.
	 */
	private String getFromParam(String param, String value) {
		String retValue = null;
		try{
			if (param != null) {
	    		String[] params = param.split("&");
	    		if (params != null) {
	    			for (int i = 0; i < params.length; i++) {
	    				// Matching is by prefix, and later matches overwrite earlier ones; for
	    				// "a=1&id=x%20y&id=3" with value "id" the result is "3".
	    				if (params[i].startsWith(value)) {
	    					String[] split = params[i].split("=");
	    					if (split.length >= 2) {
	    						// Only the part between the first and second "=" is kept, so
	    						// "k=a=b" yields "a".
	    						retValue = URLDecoder.decode(split[1], "UTF-8");
	    					}
	    				}
	    			}
	    		}
	    	}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to parse parameter values");
		}
		return retValue;
	}
	/**
	 * Returns the RESOURCEIDs, not CIIDs, of Component-type resources that ResourceAssociation
	 * links to workstation wsId through ASSTTORESOURCEID.
	 */
	private List getComponentsForWorkstation(Long wsId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation")); 
		String[] resource = new String[]{"RESOURCEID"};
		Join j2 = new Join("ResourceAssociation", "Resources", resource, resource, Join.LEFT_JOIN);
		sq.addJoin(j2);
		String[] componentDefId = new String[]{"COMPONENTID"};
		Join join_CompDef  = new Join("Resources","ComponentDefinition",componentDefId,componentDefId,Join.LEFT_JOIN);
		sq.addJoin(join_CompDef);
		String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
		Join join_componentType  = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.LEFT_JOIN);
		sq.addJoin(join_componentType);
		String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
		Join join_resourceType  = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
		sq.addJoin(join_resourceType);
		// The TYPE filter on the last left-joined table drops rows whose chain does not reach a
		// ResourceType, so the left joins behave like inner joins here.
		Criteria c = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Component",QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"),wsId,QueryConstants.EQUAL));
		sq.setCriteria(c);
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		DataObject dataobject = DataAccessUtil.getInstance().get(sq);
		List componentsList = new ArrayList();
		Iterator iterator = dataobject.getRows("Resources");
		while(iterator.hasNext())
		{
			Row componentRow = (Row)iterator.next();
			Long rId = (Long)componentRow.get("RESOURCEID");
			componentsList.add(rId);
		}
		return componentsList;
	}
	
	/** The CIs of the components that the resource of the CI contains. */
	private List getComponentsForCI(Long ciId) throws Exception{ 
		// r is the CI's own resource, a holds the associations where r is the container, and c is
		// each contained resource; components without a CI are dropped so the NOT_IN list holds
		// only real CIIDs.
		return CoreDB.column("SELECT c.CIID FROM Resources r JOIN ResourceAssociation a ON a.ASSTTORESOURCEID = r.RESOURCEID JOIN Resources c ON c.RESOURCEID = a.RESOURCEID"
				+ " WHERE r.CIID = ? AND c.CIID IS NOT NULL", ciId);
	}
	
	/** The CIs related to the CI, on either side of the relationship. */
	private List getConnectedAssets(Long ciId) throws Exception {
		// ciId is bound once for each placeholder; UNION merges both directions of the
		// relationship and removes duplicate ids.
		return CoreDB.column("SELECT DESTINATION_INSTANCE_ID FROM InstanceRelationship WHERE SOURCE_INSTANCE_ID = ?"
				+ " UNION SELECT SOURCE_INSTANCE_ID FROM InstanceRelationship WHERE DESTINATION_INSTANCE_ID = ?", ciId, ciId);
	}
}
