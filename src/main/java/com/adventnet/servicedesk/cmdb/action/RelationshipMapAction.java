/*
 * Serves the CMDB relationship map for one CI. First it checks that the CMDB is enabled, that the
 * CI is active and, under restricted access, that the current user may see the CI. Any failed
 * check forwards to AuthError, and these checks run before either of the two paths below. With
 * action=getChartData it writes the CI's chart JSON straight to the response. Otherwise it loads
 * the CI name and type name and forwards to the showMap view.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public final class RelationshipMapAction 
	{
		private Logger logger = Logger.getLogger(RelationshipMapAction.class.getName());
		
		/**
		 * Returns null once the chart JSON has been written and closed; otherwise it returns
		 * AuthError on a failed check or showMap after loading the CI details.
		 */
		public ActionForward execute(ActionMapping mapping,
										 ActionForm form,
										 HttpServletRequest request,
										 HttpServletResponse response)
		  throws Exception
		  	{
				
			request.setAttribute("tabName","CMDB" );
			String actionStr = request.getParameter("action");
			// Both variables read the same ciId parameter: ciIdStr feeds the access check and
			// chart path, ciId feeds the active check and the query.
			String ciIdStr    = request.getParameter("ciId");
			String ciId = request.getParameter("ciId");
			
			if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
			    request.setAttribute("technicianAllowed", "false");
			    return mapping.findForward("AuthError");
			}
			
			// A missing or empty ciId skips this check, while a non-numeric one makes new Long
			// throw NumberFormatException out of execute.
			if(ciId!=null && !"".equals(ciId) && !CMDBApiUtil.getInstance().isActiveCI(new Long(ciId))) {
			    return mapping.findForward("AuthError");
			}
			
			// The CI's user (uID) decides the rule. If that user is a portal technician, access
			// comes from shared sites, with isUserAllowedForCI as a fallback. Otherwise, or when
			// the CI has no user, isUserAllowedForCI alone decides.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				if(ciIdStr!=null && !("null".equals(ciIdStr)) && !("".equals(ciIdStr))){
			        Object uID   = CMDBUtil.getInstance().getUserId(new Long(ciIdStr));
			        Boolean isUserAllowedToView = false;
				    if(uID!=null){
				    	if(MDHUsers.getInstance().isPortalTechnician(new Long(uID.toString()))) {
				    		ArrayList<Long> siteIDs = TechSiteMappingUtil.getInstance().getAssociatedSites();
							ArrayList<Long> userSites = TechSiteMappingUtil.getInstance().getAssociatedSites(new Long(uID.toString()));
							// retainAll shrinks siteIDs to the sites both sides share, for example
							// current sites [1,2] and user sites [2,3] leave [2], which allows
							// viewing. An empty result means the per-CI check decides.
							siteIDs.retainAll(userSites);
							if(siteIDs.isEmpty()) {
								isUserAllowedToView = false;
							}else {
								isUserAllowedToView = true;
							}
							if(isUserAllowedToView == false) {
								isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
							}	
				    	}else {
	    					isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
				    	}
			        }else{
			        	isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
			        }
				    if(!isUserAllowedToView){
				        return mapping.findForward("AuthError");
				    }
				}
			}

			// The chart path answers with plain-text JSON and never reaches the query below.
			if(actionStr != null && actionStr.equals("getChartData") ) 
				{
					logger.log(Level.INFO," Inside the action : {0} ",actionStr);
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
					Vector alreadyMappedCIs = new Vector();
					// When mappedCIIDS is absent or empty, an empty Vector is passed to
					// getCIChartJSON. Otherwise the value is split by makeVector on commas.
					if(alreadyConnectedCIS != null && !alreadyConnectedCIS.equals(""))
					{
						StringUtil strUtil = new StringUtil();
				        alreadyMappedCIs = strUtil.makeVector(alreadyConnectedCIS,",");
					}
					JSONObject jsonObjMain = new JSONObject();
					try
						{
							jsonObjMain	=  CMDBXmlUtil.getInstance().getCIChartJSON(jsonObjMain, new Long(ciIdStr),alreadyMappedCIs);
							jsonObjMain.put("STATUS", "success");
							pout.print(jsonObjMain.toString());
							pout.close();
						}
					catch(Exception e)
						{
							e.printStackTrace();
							jsonObjMain.put("STATUS", "Falied");
							pout.print(jsonObjMain.toString());
							pout.close();
						}

					// No forward is returned because the response has already been written and
					// closed.
					return null;
				}
			
			// CI is left-joined to EntityDefinition on ENTITY_ID, so the CI row is kept even when
			// no type matches, and the rows are filtered to the one CIID.
			SelectQuery sq = new SelectQueryImpl(new Table("CI"));
			
			String[] base_ciType={"ENTITY_ID"};
			String[] ref_ciType={"ENTITY_ID"};
		    Join ciType_Join1 = new Join("CI", "EntityDefinition", base_ciType, ref_ciType, Join.LEFT_JOIN);
		    sq.addJoin(ciType_Join1);
		    
		    sq.addSelectColumn(Column.getColumn("CI", "CIID"));
			sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
		    sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		    sq.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
		    Criteria cr= new Criteria(Column.getColumn("CI", "CIID"),ciId,QueryConstants.EQUAL);
			sq.setCriteria(cr);
			DataObject dObject = DataAccessUtil.getInstance().get(sq);
			Iterator iterator = dObject.getRows("CI");
			
			// Both names stay empty strings when no matching row comes back.
			String ciName = "";
			if(iterator.hasNext()) 
				{
					Row row = (Row) iterator.next();
					ciName = (String) row.get("CINAME");
				}
			
			iterator = dObject.getRows("EntityDefinition");
			String ciTypeName = "";
			if(iterator.hasNext()) 
				{
					Row row = (Row) iterator.next();
					ciTypeName = (String) row.get("DISPLAY_NAME");
				}
			
			request.setAttribute("ciName",ciName);
			request.setAttribute("typeName",ciTypeName);
			request.setAttribute("ciId",ciId);
			// The map's initial data is set on the request before forwarding, next to the three
			// attributes above.
			CMDBXmlUtil.getInstance().setInitialMapData(request, new Long(ciId));
			return  mapping.findForward("showMap");
			
		}
	}
