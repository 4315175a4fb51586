/*
 * Drives an admin-only, multi-step import of organizational roles from an Excel workbook, and
 * serves the related downloadable files. step1 only forwards to the upload page. step2 clears the
 * user's upload folder, copies the uploaded workbook into it, and exposes the header names and
 * per-sheet row counts for the mapping page. step3 gathers the remaining request parameters as
 * column mappings, locates the stored workbook through getXLSFileName, and hands the chosen sheet
 * to RoleUtils.addRolesFromXLS. The download operations stream a file from ../importxls/roles,
 * building the sample workbook first if it is absent. Most errors return the user to step1 with a
 * message attribute.
 */
package com.adventnet.servicedesk.orgroles.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;

public final class ImportRoleAction {
   
   public ActionForward execute(
           ActionMapping mapping,
           ActionForm form,
           HttpServletRequest request,
           HttpServletResponse res)

           throws Exception {
       // Users without the SDOrgAdmin role are redirected, and null is returned so the framework
       // performs no forward of its own.
       if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
       {
       	res.sendRedirect("/jsp/AuthError.jsp");
              return null;
       }
    
       // An operation value matching none of the branches below, including a missing parameter,
       // leaves this default forward in place; the constant-first equals calls are null-safe.
       String forward="AuthError";
        
        String userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request).toString();
        
        XLSParser xlsParser = new XLSParser();
        SDResourceBundle bnd = new SDResourceBundle(request);
        try{
	       	String operation=request.getParameter("operation");
	        if("step1".equals(operation)){
	            forward=operation;
	        }
	        else if("step2".equals(operation)){
	        	String fileName="";
                String filePath="";
                // Deletes this user's earlier uploads before saving the new one, so the folder
                // holds only the file being imported now.
                cleanup(userID);
                if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
                	ArrayList<UploadedFileItem> fileList=(ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                	// Only the first uploaded item is used; an upload error on it returns to step1
                	// with the localized message from AttachmentUtil.
                	UploadedFileItem uploadedFileItem = fileList.get(0);
                	if(uploadedFileItem.getException() != null ){
                    	String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());//NO I18N 
                    	request.setAttribute("operation_failed_simple" , str);//NO I18N
                    	return mapping.findForward("step1");//NO I18N
                    }
                	else{
                	// The path is per user, ./Attachments/ImportOrgRolesAdmin/<userID>/, and the
                	// name returned by checkAndUpdateFileName is the one written to disk and
                	// published as the xlsfile attribute.
                	fileName="ImportOrgRoles_"+userID+".xls"; 
                	filePath = "."+File.separator+"Attachments"+File.separator+"ImportOrgRolesAdmin"+File.separator+userID+File.separator;
                	new File(filePath).mkdirs();
                            AttachmentUtil.getInstance();

                            fileName=AttachmentUtil.checkAndUpdateFileName(filePath,fileName);
                	try {
                        FileUtils.copyFile(
		                                uploadedFileItem.getUploadedFile(),
		                                new File(filePath,fileName)
		                        );
                               // Records the upload with its size, path, user and client IP; the
                               // download path below logs with false in the last argument where
                               // this one passes true.
                               long sizeInBytes = uploadedFileItem.getFileSize();
                                               long sizeOfFile = (long) new Long(sizeInBytes);
                                               SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request),fileName,sizeOfFile,filePath,ServiceDeskUtil.getInstance().getUserId(),"Admin.OrganizationalRoles.ImportXLS",SDPAPIUtil.getClientIP(request),true);
                                       
                    } catch (Exception e) {
                           
                        e.printStackTrace();
                        	request.setAttribute("operation_failed_simple" , bnd.getString("sdp.common.file.notmoved"));//NO I18n
                        	return mapping.findForward("step1");//NO I18N
                    }
                    
                    request.setAttribute("xlsfile", fileName);
                }
                }
                // The saved copy is reopened from disk rather than read from the upload, so
                // parsing works on exactly the stored file.
                FileInputStream fis=null;
                   try {
                	   fis = new FileInputStream(new File(filePath,fileName));
                       Sheet xlsSheet = xlsParser.getSheet(fis);
                       Vector headerVecClone=xlsParser.getHeaders(xlsSheet);
                        if(headerVecClone == null || headerVecClone.isEmpty()){
                       	operation="step1";// No I18N
                           request.setAttribute("operation_failed_simple",bnd.getString("sdp.request.import.noHeader"));//No
                       }

                       // Empty header names are removed from the clone while iterating the
                       // original, which avoids a ConcurrentModificationException. Vector.remove
                       // drops one "" per pass, so ["Role","","Email"] becomes ["Role","Email"].
                       Vector headerVec = (Vector)headerVecClone.clone();
                           Iterator itr = headerVecClone.iterator();
                           while(itr.hasNext()){
                           	StringBuffer emptyHeaders=new StringBuffer();// it will list down the Empty Headers in Sheet
                           	Object s =  itr.next();
                           	emptyHeaders.append(s);
                           	
                           	if("".equals(s.toString())){
                           		headerVec.remove(s.toString());
                           	}
                           	emptyHeaders.append(",");
                           }

                           	ArrayList headers=new ArrayList(headerVec);
                       
                
                    		//To get count of multiple sheet
                    	StringBuffer allsheetcount=new StringBuffer();
                    	fis = new FileInputStream(new File(filePath,fileName));
                    		// The sheet count is read from the parser's xlsSheetCount field after
                    		// the file was parsed above.
                    		int  totalSheetCount =  xlsParser.xlsSheetCount;	


                    		int rowCount=0;
                    		// Each sheet's row count is added as "sheetNumber=rows," using 1-based
                    		// numbers; for example, sheets with 10 and 4 rows give "1=10,2=4,".
                    		// The workbook is opened through jxl again on each pass.
                    		for (int i = 0; i < totalSheetCount; i++) {						
                    			Workbook workbook = Workbook.getWorkbook(new File(filePath,fileName));
                    			Sheet sheet = workbook.getSheet(i);
                    			rowCount =xlsParser.getCurrentSheetRowCount(sheet);				
                    			
                    			allsheetcount.append(i+1);
                    			allsheetcount.append('=');
                    			allsheetcount.append(rowCount);
                    			allsheetcount.append(',');
                    			
                    		}
                    		request.setAttribute("totalsheetcount",totalSheetCount);
                    		request.setAttribute("rowcount",allsheetcount);
                            request.setAttribute("headers",headers);
                    }
                    catch(BiffException biEx){
                  	  String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                  	operation="step1";// No I18N
                  	request.setAttribute("operation_failed_simple",str);//No
                    }
                    catch (Exception e) {
                       bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                       operation="step1";// No I18N
                       request.setAttribute("operation_failed_simple",e);//No
                   } finally {
                       if (fis != null) {
                           fis.close();
                       }
                   }
                   // operation may have been reset to step1 by the header check or the catches
                   // above, so both the attribute and the forward follow that outcome.
                   request.setAttribute("forward",operation);//No I18n
                   forward=operation;
	        }
	        else if("step3".equals(operation)){
                Properties importProp = new Properties();
                String  column =null,value=null;
                ObjectOutputStream oos = null;
                // Every parameter except operation and chooseXLS, sheetcount included, is copied
                // into importProp as the column mapping that addRolesFromXLS receives.
                Enumeration e = request.getParameterNames();
               
                while(e.hasMoreElements())
                {
                	column = (String) e.nextElement();

                    if("operation".equals(column) || "chooseXLS".equals(column))//No i18n
                        continue;
                        value =  request.getParameter(column);
                        importProp.put(column, value);
                }

                try{

                        String xlsfile = getXLSFileName();// No I18N
                        int sheetNo=0;
                        // sheetcount is 1-based from the form, and "-1" keeps the first sheet; for
                        // example, "3" selects index 2.
                        if(!"-1".equals(request.getParameter("sheetcount").toString())){
				        	sheetNo=Integer.parseInt(request.getParameter("sheetcount").toString());
				    		sheetNo--;
				    	}
                
					Sheet sheetHeader;
					// Header names always come from the first sheet, while data rows come from the
					// chosen sheet, so every sheet is read against the first sheet's columns.
					sheetHeader = xlsParser.getSheet(new FileInputStream(xlsfile), 0);
					Sheet xlsSheet=xlsParser.getSheet(new FileInputStream(xlsfile), sheetNo);
	            	ArrayList headers=new ArrayList(xlsParser.getHeaders(sheetHeader));				

                

                RoleUtils ru=RoleUtils.getInstance();
                // On success, the forward name is whatever RoleUtils returns after adding the
                // roles.
                forward = ru.addRolesFromXLS(request,xlsfile,sheetNo,xlsSheet,headers,importProp);

                }catch (Exception ex) {
                ex.printStackTrace();

                bnd.getString("sdp.inventory.importAssetAction.parseFailure");

                } finally {
                    if (oos != null) {
                        oos.close();
                    }
                }
            }
	        else if("failedRolesListWithErrors".equals(operation) || "failedRolesList".equals(operation) || "sampleXLS".equals(operation)){
               
		    		// failedRolesListWithErrors is served as CSV and the other two operations as
		    		// XLS. The file path is built from the operation name, e.g.
		    		// ../importxls/roles/failedRolesList.xls.
		    		String extension=".xls";

		    		if("failedRolesListWithErrors".equals(operation)){
		    			extension=".csv";
		    		}
	                File file=new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append(operation).append(extension).toString());

                    
		    		// Only the sample is generated when missing; a missing failure list makes
		    		// FileInputStream throw, and the outer catch forwards to step1.
		    		if("sampleXLS".equals(operation) && !file.exists()){
	                String filePath=new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).toString();
		    			File inputPath=new File(filePath);
	                       inputPath.mkdirs();
                           // The sample layout is: row 0 holds four localized column names, row 1
                           // the help text for each column, and rows 2 to 4 example roles. Writing
                           // it to disk lets later requests reuse it.
                           WritableWorkbook workbook = Workbook.createWorkbook(file);
                            WritableSheet excelSheet = workbook.createSheet("Sample Roles", 0);
                            excelSheet = workbook.getSheet(0);
                            ArrayList headers = new ArrayList();
                            ArrayList firstRow = new ArrayList();
                            ArrayList secondRow = new ArrayList();
                            ArrayList thirdRow = new ArrayList();
                            ArrayList fourthRow = new ArrayList();

                            headers.add(bnd.getString("sdp.admin.orgrole.import.key1"));
                            headers.add(bnd.getString("sdp.admin.orgrole.import.key2"));
                            headers.add(bnd.getString("sdp.admin.orgrole.import.xlsheader3"));
                            headers.add(bnd.getString("sdp.admin.orgrole.import.xlsheader4"));
                           
                       
                            for (int i = 0; i < headers.size(); i++) {
                                Label label = new Label(i, 0,headers.get(i).toString());
                                excelSheet.addCell(label);
                            }
                            firstRow.add(bnd.getString("sdp.admin.orgrole.import.key1help"));
                            firstRow.add(bnd.getString("sdp.admin.orgrole.import.key2help"));
                            firstRow.add(bnd.getString("sdp.admin.orgrole.import.key3help"));
                            firstRow.add(bnd.getString("sdp.admin.orgrole.import.key4help"));

                            secondRow.add("CEO");
                            secondRow.add("ceo@company.example");
                            secondRow.add("");
                            secondRow.add("");

                            thirdRow.add("Site Incharge");
                            thirdRow.add("site.incharge@company.example");
                            thirdRow.add("New York");
                            thirdRow.add("");

                            fourthRow.add("Department Incharge");
                            fourthRow.add("department.incharge@company.example");
                            fourthRow.add("Administration");
                            fourthRow.add("Chicago");

                            // All four row lists hold four entries, so indexing every list by
                            // firstRow's size stays in range.
                            for (int i = 0; i < firstRow.size(); i++) {
                                Label label1 = new Label(i, 1, firstRow.get(i).toString());
                                Label label2 = new Label(i, 2,secondRow.get(i).toString());
                                Label label3 = new Label(i, 3,thirdRow.get(i).toString());
                                Label label4 = new Label(i, 4,fourthRow.get(i).toString());
                                excelSheet.addCell(label1);
                                excelSheet.addCell(label2);
                                excelSheet.addCell(label3);
                                excelSheet.addCell(label4);
                            }
                            
                            // For MSP or SCP setups, RoleUtils alters the sheet before it is
                            // written.
                            if(ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                			excelSheet = RoleUtils.getInstance().modifySampleXLSSheet(excelSheet);
                            }
                            workbook.write();
                            workbook.close();
                        
             		
		    		}


                    InputStream is;
                    is = new FileInputStream(file);
	                   // Reads the whole file into an array sized from file.length(). The loop
	                   // stops when the array is full or read returns -1; an early end of stream
	                   // leaves offset below the length and throws before anything is sent.
	                   byte[] bytes = new byte[(int) file.length()];
	                   int offset = 0;
                   int numRead = 0;
	                   while (offset < bytes.length
	                           && (numRead = is.read(bytes, offset, bytes.length
	                                   - offset)) >= 0) {
	                       offset += numRead;
	                   }

	                   if (offset < bytes.length) {
	                       throw new Exception("file too large.");
	                   }
	                   is.close();
	                   
	                   // The Content-disposition header makes the browser save the bytes as
	                   // operation plus extension, and max-age=0 keeps caches from serving a stale
	                   // copy.
	                   res.setContentLength(bytes.length);
	                   res.setHeader("Content-disposition", "attachment; filename="+operation+extension);
	                   res.setHeader("Pragma", "public");
	                   res.setHeader("Cache-Control", "max-age=0");
	                   OutputStream outi = res.getOutputStream();
	                   outi.write(bytes);

                   outi.close();
                   SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request),file.getName(),file.length(),file.getParent(),ServiceDeskUtil.getInstance().getUserId(),"Admin.OrganizationalRoles.Download",SDPAPIUtil.getClientIP(request),false);

                   // Returns null because the response body has already been written directly.
                   return null;

            }
	}catch(Exception e){
		 // Any failure not handled inside a branch sends the user back to step1.
		 forward="step1";
		e.printStackTrace();

	}
        return mapping.findForward(forward);
   }

   /**
    * Rebuilds the per-user upload path and parses the file once to confirm it opens. It returns
    * the path string, for example
    * "./Attachments/ImportOrgRolesAdmin/<id>/ImportOrgRoles_<id>.xls", or null after printing the
    * exception when opening or parsing fails. The stream is closed in the finally block either
    * way.
    */
   private String getXLSFileName() throws Exception {
	   File xlsFile = null;
	   
	   String fileName="ImportOrgRoles_"+ServiceDeskUtil.getInstance().getUserId()+".xls"; //No i18n
	
	   String filePath = "."+File.separator+"Attachments"+File.separator+"ImportOrgRolesAdmin"+File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator;// No I18n

	   FileInputStream fis=null;
		XLSParser xlsParser = new XLSParser();

	   try{
           File path = new File(filePath);
           xlsFile = new File(path,fileName);
           fis = new FileInputStream(xlsFile);
           xlsParser.getSheet(fis);
           return filePath + fileName;
       } catch (Exception e) {
           e.printStackTrace();
       }
       finally{
           if(fis != null){
        	   fis.close();
           }
       }
       return null;
   }
   
   
   /**
    * Deletes this user's whole upload directory, including everything inside it.
    */
   public void cleanup(String userID) throws Exception {
 
	   String path="."+File.separator+"Attachments"+File.separator+"ImportOrgRolesAdmin"+File.separator+userID;
	   delete(new File(path));
   }
   
   /**
    * Works depth-first, removing children before their directory, because File.delete does not
    * remove a non-empty directory; a plain file, or a path that does not exist, is just passed to
    * delete.
    */
   public void delete(File f) {
       if(f.isDirectory()) {
           for (File c: f.listFiles())
               delete(c);
       }
      
       f.delete();
  }
   
}
