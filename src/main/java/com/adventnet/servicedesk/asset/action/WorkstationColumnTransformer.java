/*
 * Renders the workstation list view by letting the default transformer fill each header and cell
 * first, then overwriting rendered attributes such as "VALUE" and "CSSCLASS" per column. Each
 * column is identified by its property name, or by its COLUMNALIAS configuration when that name is
 * null. Cells turn the lease flag into Yes/No, parse BIOS date strings into user-formatted dates,
 * derive ownership from AllocatedTo, OwnerResourceId and DEPTID, and prefix the workstation name
 * with an icon chosen from the OS text. Column visibility is decided separately from permission,
 * print preview, the component type in the view state and the MSP license.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkstationColumnTransformer extends SDDefaultTransformer {
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(WorkstationColumnTransformer.class.getName());
   private DataObject daob;
	public void renderHeader (TransformerContext tableContext) {
        super.renderHeader(tableContext);
        try {
              String propName = tableContext.getPropertyName();
              if (propName == null) {
                  propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
              }
              if ("Assign".equals(propName)) {
                 tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"20\" height=\"1\">");
              }
              tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
        }
        catch ( Exception ex) {
        	// Any error is logged at INFO with its message only, and the header keeps whatever was
        	// rendered up to that point.
        	logger.log(Level.INFO,"Exception occurs while rendering headercells of the Workstation List view  : {0}",ex.getMessage());
        }
   }
	
   public void renderCell(TransformerContext tableContext) throws Exception {

	      String propName = tableContext.getPropertyName();

	      if (propName == null)
	      {
	         propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
	      }

	      // The default rendering runs first, so every put below overrides the value it produced.
	      super.renderCell(tableContext);

	      if(propName.equals("IsLeased"))
	      {
	          // Any non-null associated value shows "Yes", and null shows "No".
	          Long resourceId = (Long)tableContext.getAssociatedPropertyValue("IsLeased");
	          if(resourceId!=null){

	            tableContext.getRenderedAttributes().put("VALUE","Yes");
	          }
	          else
	          {
	            tableContext.getRenderedAttributes().put("VALUE","No");
	          }
	      }

	      if(propName.equals("BiosDate"))
	      {
	          String biosDate = (String) tableContext.getAssociatedPropertyValue("BiosDate");
	          String biosDateFormat = null;
	          Long biosDateLong = null;
	          // Values longer than 10 characters are read as a compact date whose first eight
	          // characters are year, month and day; a value starting with "20190315" becomes
	          // "2019-03-15".
	          if(biosDate.length() > 10)
	          {
	            biosDateFormat = biosDate.substring(0,4) + "-" + biosDate.substring(4,6) + "-" + biosDate.substring(6,8) ;
	            biosDateLong = new Long(com.adventnet.servicedesk.common.DateTime.dateInLong(biosDateFormat, "yyyy-MM-dd"));

	          }
	          else if(biosDate.length() > 1 && biosDate.length() <= 10)
	          {
	            biosDateFormat = biosDate.replaceAll("/", "-");
	            biosDateLong = new Long(com.adventnet.servicedesk.common.DateTime.dateInLong(biosDateFormat, "MM-dd-yyyy"));

	          }
	          // Empty or one-character values set no timestamp, so the default rendering stays;
	          // otherwise ACTUAL_VALUE is dropped and VALUE becomes the date formatted for the
	          // current user, with "N/A" passed as the fallback.
	          if(biosDateLong != null){
	            tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
	            tableContext.getRenderedAttributes().put("VALUE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),biosDateLong,"N/A"));
	          }
              
	      }
               // The icon class is chosen by precedence: a user allocation, then an owning asset
               // (both use "associateicon"), then a department, else "noassociateicon".
               if ("Assign".equals(propName)) {
                       if(tableContext.getAssociatedPropertyValue("AllocatedTo")!=null){
                               tableContext.getRenderedAttributes().put("CSSCLASS","associateicon");
                               }
                       else if(tableContext.getAssociatedPropertyValue("OwnerResourceId")!=null){
                               tableContext.getRenderedAttributes().put("CSSCLASS","associateicon");
                               }
                               else if(tableContext.getAssociatedPropertyValue("DEPTID")!=null){
                               tableContext.getRenderedAttributes().put("CSSCLASS","associateDepticon");
                               }
                        else{
                               tableContext.getRenderedAttributes().put("CSSCLASS","noassociateicon");
                        }
               }
               else if("Owner".equals(propName)){

                       // The owner-resource check is a separate if, so when both AllocatedTo and
                       // OwnerResourceId are set the owning asset's name wins. The department
                       // name, bracketed as "[ Finance ]", is used only when there is no owning
                       // asset.
                       String value = "";
                       String dispValue = "&nbsp;";
                       if(tableContext.getAssociatedPropertyValue("AllocatedTo")!=null){

                               value =(String)tableContext.getAssociatedPropertyValue("Owner");
                               tableContext.getRenderedAttributes().put("VALUE",value);
                       }
                       if(tableContext.getAssociatedPropertyValue("OwnerResourceId")!=null){

                               value =(String)tableContext.getAssociatedPropertyValue("OwnerResource");
                               tableContext.getRenderedAttributes().put("VALUE",value);
                       }
                       else if(tableContext.getAssociatedPropertyValue("DEPTID")!=null){
                       value =(String)tableContext.getAssociatedPropertyValue("DEPTNAME");
                       value = "[ "+value+" ]";
                       dispValue = "[ "+dispValue+" ]";
                       tableContext.getRenderedAttributes().put("VALUE",value);
                       }
           }
        else if("AllocatedTo".equals(propName)){
            // The same order applies here: "Asset" replaces "User", "Department" is used only
            // without an owning asset, and with none of the three the default value stays.
            if(tableContext.getAssociatedPropertyValue("AllocatedTo")!=null){
                    tableContext.getRenderedAttributes().put("VALUE","User");
                    }
            if(tableContext.getAssociatedPropertyValue("OwnerResourceId")!=null){
                    tableContext.getRenderedAttributes().put("VALUE","Asset");
                    }
                    else if(tableContext.getAssociatedPropertyValue("DEPTID")!=null){
                    tableContext.getRenderedAttributes().put("VALUE","Department");
                    }
        } 
        else if("Workstation".equals(propName)){
                    // The first matching OS test wins, so "Red Hat Enterprise Linux" gets the Red
                    // Hat icon before the generic linux test. Only the windows/microsoft and linux
                    // tests ignore case, and a null OS keeps the generic icon.
                    String value = "";
                    value =(String)tableContext.getAssociatedPropertyValue("OS");
                    String dispValue = "/images/allsystem.svg";
                    if(value != null) {
                    if(value.toLowerCase().contains("windows") || value.toLowerCase().contains("microsoft")) {
                    dispValue = "/images/windows.svg";
                    }
                    else if(value.contains("Red Hat")) {
                    dispValue = "/images/redhat.svg";
                    }
                    else if(value.contains("Debian")) {
                    dispValue = "/images/debian.svg";
                    }
                    else if(value.contains("Mac") || value.contains("macOS")) {
                    dispValue = "/images/apple.svg";
                    }
                    else if(value.toLowerCase().contains("linux")) {
                    dispValue = "/images/linux.svg";
                    }
                    else if(value.contains("SunOS")) {
                    dispValue = "/images/solaris.svg";
                    }
                    else if(value.contains("AIX")) {
                    dispValue = "/images/aix.png";
                    }
                    else if(value.contains("CentOS")) {
                    dispValue = "/images/centosicnsmall.svg";
                    }
                    else if(value.contains("openSUSE")) {
                    dispValue = "/images/opensuse.svg";
                    }
                    }
                    // With a subModule parameter the name is wrapped in a span whose id is "Div_"
                    // followed by the workstation id, and ACTUAL_VALUE is dropped.
                    String subModule = tableContext.getRequest().getParameter("subModule");
                    if(subModule!=null){
                    StringBuffer val=new StringBuffer();
                    val.append("<span id='Div_");
                    val.append(tableContext.getAssociatedPropertyValue("WORKSTATIONID"));
                    val.append("'>");
                    val.append(tableContext.getPropertyValue());
                    val.append("</span>");

                    tableContext.getRenderedAttributes().put("VALUE",val.toString());
                    tableContext.getRenderedAttributes().remove("ACTUAL_VALUE");
                    }
                    // The icon image is prepended to VALUE when set; otherwise it is prepended to
                    // TRIMMED_VALUE.
                    if(tableContext.getRenderedAttributes().get("VALUE")!=""){
                        String displayValue = (String) tableContext.getRenderedAttributes().get("VALUE");
                        String iconStr = "<img src='"+dispValue+"' class='icon-sm mr5'>";
                        displayValue= iconStr+displayValue;
                        tableContext.getRenderedAttributes().put("VALUE",displayValue);
                    }
                    else if(tableContext.getRenderedAttributes().get("ACTUAL_VALUE")!=""){
                        String displayValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
                        String iconStr = "<img src='"+dispValue+"' class='icon-sm mr5'>";
                        displayValue= iconStr+displayValue;
                        tableContext.getRenderedAttributes().put("TRIMMED_VALUE",displayValue);
                    }
        }
        else if(!ServiceDeskUtil.getInstance().isAssetBuild()){
        	if("User".equals(propName)){
        		if(ServiceDeskUtil.isMSPLicense()){
        			Long userId = (Long)tableContext.getAssociatedPropertyValue("AllocatedTo");      
        			String reqName = (String)tableContext.getRenderedAttributes().get("VALUE");
        			
        			reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName,userId);
        			
        			tableContext.getRenderedAttributes().put("VALUE",reqName);
        		}
        		UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
        	}
        	
        } 
   }
   
   /**
    * Returns false to hide a column. A column is hidden when Assign lacks the ModifyInventoryWS
    * permission, when a lease column belongs to a component type, or when Region appears under an
    * MSP license.
    */
   @Override
protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {

	       // The property name and display name are read by position from the column configuration
	       // row.
	       String propName = (String) tableContext.getColumnConfigRow().get(3);
	       String displayName = (String) tableContext.getColumnConfigRow().get(4);
	       HttpServletRequest request = tableContext.getViewContext().getRequest();
           // The print-preview flag is taken from the request attribute first and falls back to
           // the request parameter.
           String isPrintPreview = (String)request.getAttribute("isPrintPreview");
           if(isPrintPreview == null)
           {
                   isPrintPreview = request.getParameter("isPrintPreview");
           }
   	
	     try
	     {
	       if (propName == null)
	       {
	         propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
	       }

	       if ("Assign".equals(propName))
	     	  
	       {
               ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyInventoryWS");
               if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyInventoryWS"))
               {
                 return false;
               }
	       }
	       if ("Installation Date".equals(propName)) { // installation date column is hidden in print preview
	            if (isPrintPreview!=null && isPrintPreview.equals("true"))
	            {
	               return false;
	            }
	         // The Installation Date column returns here and skips the remaining checks.
	         return true;
	       }
               if(propName != null)
		{
                   // Lease columns are hidden when the view's TypeID state names a component type.
                   // A non-numeric TypeID throws, which the catch below turns into showing the
                   // column.
                   if("LeaseEnd".equals(propName) || "IsLeased".equals(propName) || "LeaseStart".equals(propName))
                   {
                      ViewContext viewCtx = tableContext.getViewContext();
                      String typeID = (String)viewCtx.getStateParameter("TypeID");
                      if(typeID != null && !typeID.trim().equals(""))
                      {
                         String resourceType = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(typeID));
                         if(resourceType != null && "Component".equals(resourceType))
                         {
	                         return false;
	                 } 
                      }
                   }
                }

               ServiceDeskUtil.getInstance();
			   if(ServiceDeskUtil.isMSPLicense()){
					if("Region".equals(propName)){
						return false;
					}
				}
                   
	     }  catch (Exception e) {
	                   logger.log(Level.SEVERE, "Exception while fetching permission for the user.", e);
	     }

	     return true;
   }
}
