package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SWInstallationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class takes care of the viewing and updating the Software Installation details
 *
 */
public class SWInstallationAction
  {

    private static Logger logger = Logger.getLogger(SWInstallationAction.class.getName());
    /**
     * Handles one installation's product id and key. Mode "edit" loads them into the form, and a
     * non-null saveSwIns saves them. If both arrive in one request, the form is refilled from the
     * database before the save reads it.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws IOException, ServletException, Exception
      {	
        /* perform authorization */
        if ( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "ModifyInventoryWS") )
        {
           // The permission check runs before any parameter is read, so a user without
           // ModifyInventoryWS never reaches the query.
           return mapping.findForward("AuthError");
        }
        // Tab name denotes which tab is currently selected
        request.setAttribute("tabName" , (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.header.software")); 
        
      /*
		 * This method rules to be followed
		 * when mode is edit  and when editing SWInstallationId ->
		 *		fill the SWInstallationId, SWName, ProductId and ProductKey
		 * when Save is clicked -> update the details of the SWInstallation
		 *		Modifications (Product Id  and Product Key) by the Technicians are updated in the database.
		 */

        SWInstallationForm swInsForm =(SWInstallationForm)form;   
        // The edit page is the default. Only a finished save or an exception switches to the done
        // page.
        String resultFwd="EditSWInstallation";
        try
          {
            String mode = request.getParameter("mode");
            String swInsIDStr = request.getParameter("swInstallationId");
            if((mode!=null)&&(mode.equals("edit")))
              { 
                // swInstallationId must parse as a long. A null or non-numeric value throws
                // NumberFormatException, which the catch below reports as a general failure.
                Long swInsId = new Long(swInsIDStr);
                // The form gets the parsed value, so "0042" is stored as "42".
                swInsForm.setSwInstallationId(""+swInsId);
                setFormData(swInsId,swInsForm);					
              }
            String save = swInsForm.getSaveSwIns();

            //for saving the entered details Save button is clicked, hence saveSwIns attribute in the form will have a value
            if(save!=null)
              {
                // The id comes from the request parameter, not from the form.
                Long swInsId = new Long(swInsIDStr);
                saveForm(swInsId, swInsForm);
                String message = "Software installation details saved successfully.";
                ServiceDeskUtil.addSuccessMessage(request, message);
                resultFwd = "EditSWInstallationDone";
              }
          }
        catch (Exception e) 
          {
            e.printStackTrace();
            // setFormData and saveForm report a site denial only through this exact message text.
            // Renaming it in one place but not the others turns the denial into a general failure.
            if("SITE_CHECK_FAILED".equals(e.getMessage())){			
		        request.setAttribute("technicianAllowed", "false");				        
		        return mapping.findForward("AuthError");
            }
            String message = "Exception occured while performing the operation.";
            ServiceDeskUtil.addFailureMessage(request, message, true);
            resultFwd = "EditSWInstallationDone";
          }
        return mapping.findForward(resultFwd);
      }

    /**
     * This method returns the select query object to get the data for the given software installation id.
     *
     * @param swInsId software installation id for which data has to be queried
     * @return select query object
     */
    private SelectQuery getQueryForSoftwareInstallation( Long swInsId )
      {
        String tableName = "SoftwareInfo";
        
        // The query is rooted at SoftwareInfo and filtered to the one SOFTWAREINFOID given.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));

        sqImpl.addSelectColumn(Column.getColumn(tableName, "SOFTWAREINFOID")); 
        sqImpl.addSelectColumn(Column.getColumn(tableName, "LOCATION")); 
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "CURRENTLYMETERED")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE")); 
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
        // setFormData reads these key columns, and saveForm uses their presence to choose between
        // update and insert.
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));
        
        // Each Join matches the same column name on both sides. The array is reassigned, so each
        // Join uses the array current when it is built: the key info is joined on SOFTWAREINFOID
        // (it was joined on the SOFTWARETYPEID array left from the type join, which SoftwareInfo lacks).
        String[] baseTableColumns = new String[]{"SOFTWAREID"};
        Join join1 = new Join(tableName, "SoftwareList", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        Join join2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        baseTableColumns = new String[]{"SOFTWAREINFOID"};
        Join join4 = new Join("SoftwareInfo", "SWInstallationKeyInfo",baseTableColumns , baseTableColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
         
        baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
        Join join5 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        Criteria c = new Criteria(Column.getColumn(tableName,"SOFTWAREINFOID") , swInsId , QueryConstants.EQUAL);
		sqImpl.setCriteria(c);

        return sqImpl;
      }

    /**
     * Turns null into "" so form fields never hold null. Other values, including "", are returned
     * unchanged.
     */
    private String getDataValue(String input){
        if(input!=null){
            return input;
        }
        return "";
    }
    
    /*
	 * Method rules
	 * Get the details of the SWInstallation corresponding to the sw
	 * a. set the attributes SWName, ProductId, ProductKey
	 */		
    private void setFormData( Long swInsId , SWInstallationForm swInsForm )throws Exception
      {
        SelectQuery sq = getQueryForSoftwareInstallation( swInsId );
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		// If no row matches the id, the form keeps whatever values it already had, and no error is
		// raised.
		if(!dObject.isEmpty())
		  { //- row exists for  given  swinstallationid
            ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
            //According to restrict by site, throwing an exception 'SITE_CHECK_FAILED' when the user is not allowed to access the workstation.
            Row swInfoRow = dObject.getRow("SoftwareInfo");
            // This applies only under restricted access. The user must be allowed on this
            // installation's workstation. The check comes before any field is filled, so a denied
            // user receives no data.
            if(sdutil.isRestrictedAccess()&& !AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),(Long) swInfoRow.get("WORKSTATIONID"))){
            	  throw new Exception("SITE_CHECK_FAILED");  
            }
          
            Row swRow=dObject.getRow("SoftwareList");
            String swName =(String)swRow.get("SOFTWARENAME");
            swName = getDataValue(swName);
            swInsForm.setSwName(swName);

           
			//Product id and product key are taken from SWInstallationKeyInfo, if present

            String prodId=null;
            String prodKey=null;
            // The key row may be absent. Product id and key are then shown as empty strings.
            Row swKeyRow=dObject.getRow("SWInstallationKeyInfo");
            if(swKeyRow != null){
            	prodId=(String)swKeyRow.get("PRODUCTID");
                prodKey=(String)swKeyRow.get("PRODUCTKEY");
            }
            
            prodKey=getDataValue(prodKey);
            swInsForm.setProductKey(prodKey);
            prodId=getDataValue(prodId);
            swInsForm.setProductId(prodId);
            
            
          }
      }

    private void saveForm(Long swInsId, SWInstallationForm swInsForm)throws Exception
      {
        // The current row is reloaded instead of trusting the form. If the id matches nothing,
        // nothing is written.
        SelectQuery sq = getQueryForSoftwareInstallation( swInsId );
   		DataObject  dObject = DataAccessUtil.getInstance().get(sq);
		if(!dObject.isEmpty())
		  {   //- row exists for given        software Installation Id
            ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
            //According to restrict by site, throwing an exception 'SITE_CHECK_FAILED' when the user is not allowed to access the workstation.
            Row swInfoRow = dObject.getRow("SoftwareInfo");
            // The same site check as in setFormData, made before any write.
            if(sdutil.isRestrictedAccess()&& !AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),(Long) swInfoRow.get("WORKSTATIONID"))){
            	  throw new Exception("SITE_CHECK_FAILED");
            }

            // The values are written exactly as the form holds them, including empty or null.
            String productId = swInsForm.getProductId();
            String productKey = swInsForm.getProductKey();
		
            //Save	 the modifications done in Product Id and Product Key  
            if(dObject.containsTable("SWInstallationKeyInfo")){
                Row swKeyRow = dObject.getRow("SWInstallationKeyInfo");
				swKeyRow.set("PRODUCTID", productId);
				swKeyRow.set("PRODUCTKEY", productKey);
				dObject.updateRow(swKeyRow);
            }else{
				Row		swKeyRow = new Row("SWInstallationKeyInfo");        
				swKeyRow.set("SOFTWAREINFOID", swInsId);
				swKeyRow.set("PRODUCTID", productId);
				swKeyRow.set("PRODUCTKEY", productKey);
				dObject.addRow(swKeyRow);
            }
			
            // Nothing is persisted until this call.
            dObject=ResourcesUtil.getInstance().update(dObject);
          }
      }

    
  }
