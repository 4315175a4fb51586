/*
 * Serves the CI relationship map page and its data and export requests, choosing the work by the
 * "operation" request parameter after a chain of access checks on the session user and the
 * requested CI. With no operation (or "showRelD3") it sets request attributes and forwards to the
 * view page. "getData" and "getRelatedCIData" write JSON built by getData, and "export" turns a
 * client-supplied base64 SVG into a PNG, or a PDF wrapping that PNG. The export runs execute,
 * convertToPng, modifyDataURL, getFilepathForMediaId, then optionally convertToPdf. convertToPng
 * creates a per-export temporary directory of copied images and deletes it in its finally block.
 */
package com.calvodex.servicedesk.cmdb.action;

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
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds no per-request state besides the logger; every request value lives in locals of the
 * methods below.
 */
public final class RelationshipMapD3Action
{
	private Logger logger = Logger.getLogger(RelationshipMapD3Action.class.getName());
	
    /**
     * Returns null when it has written the response body itself, otherwise a forward whose name
     * starts as "d3view" and may become "AuthError". Checks before the try block throw out of this
     * method, while failures inside it are only logged.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
	    String operation = request.getParameter("operation");
	    String forward = "d3view";
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long userId = (Long) request.getSession().getAttribute("userID");
        
        // The session user must hold at least one of the two CI view roles; userId comes from the
        // "userID" session attribute.
        if (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI", userId)))
        {
            return mapping.findForward("AuthError");
        }
        String ciidStr = request.getParameter("ciId");
        // A ciId, when given, must name an active CI; a non-numeric value throws
        // NumberFormatException here, outside the try block.
        if(ciidStr!= null && !"".equals(ciidStr) && !CMDBApiUtil.getInstance().isActiveCI(Long.parseLong(ciidStr)))
        {
            return mapping.findForward("AuthError");
        }
        // These role checks use the no-argument overload, which asks ServiceDeskUtil about its
        // current user rather than the session userId above. A user with only ViewAssociatedCI is
        // refused unless a GET of the CI through the API, made as that user, succeeds.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI") && (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")) && ciidStr!= null && !"".equals(ciidStr))
        {
        	Entity.getByName("cmdb");
        	APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("cmdb", Long.parseLong(ciidStr), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
        	if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
        	{
        		return mapping.findForward("AuthError");
        	}
        }
        // Under restricted access the CI's linked user decides the rule: a portal technician's CI
        // is visible when that technician shares a site with the viewer, and any other case falls
        // back to the per-CI permission check.
        if(ciidStr != null && !"".equals(ciidStr) && ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
        	Object uID = CMDBUtil.getInstance().getUserId(new Long(ciidStr));
            Boolean isUserAllowedToView = false;
            if(uID != null) {
            	// uID is an Object, so it is parsed through its string form before each lookup.
            	if(MDHUsers.getInstance().isPortalTechnician(Long.parseLong(uID.toString()))) {
            		isUserAllowedToView = TechSiteMappingUtil.getInstance().isCommonSiteExistWithTechnicians(Long.parseLong(uID.toString()), ServiceDeskUtil.getInstance().getUserId());
            		if(!isUserAllowedToView) {
            			isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
                	}
            	}
            	else {
            		isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
            	}
            }
            else {
        		isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciidStr));
        	}
            if(!isUserAllowedToView) {
            	return mapping.findForward("AuthError");
            }
        }
	    
		// Set on every path that reaches this point; isNewView defaults to false and is only
		// switched on for a page opened without a ciId.
		request.setAttribute("tabName", bnd.getString("sdp.header.cmdb"));
		request.setAttribute("isNewView", false);
        // "showRelD3" is treated exactly like a missing operation, so both render the map page.
        if((operation!=null) && ("showRelD3".equals(operation))){
	    		operation=null;
	    }
	    try
	    {
    	    if (operation == null)
    	    {
    	    	forward = "d3view";
				Long viewId = null;
	    		String ciIdStr = request.getParameter("ciId");
	    		if(ciIdStr != null && !ciIdStr.equals(""))
				{
	    			Long ciId = Long.parseLong(ciIdStr);
	    			request.setAttribute("ciId",ciId);
					if(request.getParameter("viewId") != null && !request.getParameter("viewId").equals(""))
					{
	    				viewId = Long.parseLong(request.getParameter("viewId"));
	    			}
					// When the user may not open the view, forward becomes AuthError, but the
					// editable flag is still set; the forward alone decides what is shown.
					if(viewId != null) 
					{
						if(BusinessViewUtil.getInstance().isAllowed(userId, viewId))
						{
							request.setAttribute("viewId",viewId);
						}
						else
						{
							forward = "AuthError";
						}
						if(BusinessViewUtil.getInstance().isEditable(userId, viewId))
			        	{
			        		request.setAttribute("editable","true");
			        	}
			        	else
			        	{
			        		request.setAttribute("editable","false");
			        	}
					}
				}
	    		else
	    		{
	    			request.setAttribute("isNewView", true);
	    		}
			}
    		else
    		{
    			// A saved view is loaded when viewId is given and permitted; otherwise the map is
    			// built from ciId and the comma-separated mappedCIIDS.
    			if(operation.equals("getData")) //To load the BusinessView
    			{
    				JSONObject viewData = null;
					if(request.getParameter("viewId") != null && !request.getParameter("viewId").equals(""))
					{
						Long viewId = Long.parseLong(request.getParameter("viewId"));
						if(BusinessViewUtil.getInstance().isAllowed(userId, viewId))
						{
							viewData = BusinessViewUtil.getInstance().loadView(viewId);
						}
						else
						{
							forward = "AuthError";
						}
					}
					else
					{
						// A missing ciId makes parseLong throw; the outer catch logs it and the
						// "d3view" forward is returned.
						Long ciId = Long.parseLong(request.getParameter("ciId"));
						String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
						viewData = this.getData(ciId, alreadyConnectedCIS, false, userId);
					}
					
					// The views this user may open are sent with either kind of view data, so the
					// page can offer a switch between them.
					JSONArray listOfViews = BusinessViewUtil.getInstance().getUserPermittedViews(userId, null);
					
    				// The body is the object {viewData, listOfViews}, written only when view data
    				// was produced; the method returns null either way.
    				if(viewData != null)
    				{
						JSONObject data = new JSONObject();
    					data.put("viewData", viewData);
						data.put("listOfViews", listOfViews);
						response.setCharacterEncoding("UTF-8");
						response.setContentType("application/json");
						response.setHeader("Content-disposition", "attachment; filename=CIData.json");
						response.getWriter().write(data.toString());
    				}
					
    				return null;
    			}
    			else if(operation.equals("getRelatedCIData")) //To get the related CI for the provided list of CI.
    			{
	    				// Passing true leaves the base CI out of the node list, so only the
	    				// relationships of ciId come back.
	    				Long ciId = Long.parseLong(request.getParameter("ciId"));
	    				String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
						
						JSONObject data = this.getData(ciId, alreadyConnectedCIS, true, userId);
	    				if(data != null)
	    				{
							response.setCharacterEncoding("UTF-8");
							response.setContentType("application/json");
							response.setHeader("Content-disposition", "attachment; filename=RelatedCIData.json");
							response.getWriter().write(data.toString());
	    				}
						return null;
    			}
    			else if(operation.equals("export"))
    			{
    				// The export header needs the current time as text, the user's name and the CI
    				// owner's name.
    				Long ciId = Long.parseLong(request.getParameter("ciId"));
    				// for date
    				Calendar cal= Calendar.getInstance();
    				String date = ServiceDeskUtil.getTimeAsString(userId,cal.getTimeInMillis(),"-");
    				// for user name
    				String exportedBy = ServiceDeskUtil.getInstance().getUserName(userId);
    				// for owner
    				JSONObject ownerDetails = BusinessViewUtil.getInstance().getOwnerDetails(ciId);
    				String managedBy = "-";
    				// managedBy stays "-" when the owner details carry no "name" key.
    				if(ownerDetails.has("name"))
    				{
    					managedBy = ownerDetails.getString("name");
    				}
    				
    				String datauri = request.getParameter("datauri");
    				Float imageWidth = Float.parseFloat(request.getParameter("imageWidth"));
    				Float imageHeight = Float.parseFloat(request.getParameter("imageHeight"));
    				// exportType is compared in lower case, so "PDF" and "pdf" both give a PDF;
    				// any other value gives a PNG.
    				String fileType = request.getParameter("exportType").toLowerCase().equals("pdf")? "pdf" : "png";
    				String fileName = request.getParameter("exportFileName");
    				// An empty or absent exportFileName becomes "Business View".
    				fileName = fileName != null && !fileName.equals("")? fileName : "Business View";
    				
    				JSONObject headerData = new JSONObject();
    				headerData.put("date",date);
    				headerData.put("exportedBy",exportedBy);
    				headerData.put("managedBy",managedBy);
    				headerData.put("title",fileName);
    				
    				byte imageBytes[] = null;
    				if(fileType.equals("png"))
    				{
    					ByteArrayOutputStream image = this.convertToPng(datauri,imageWidth, headerData,request);
						imageBytes = image.toByteArray();
    					response.setHeader("Content-type", "image/png");
    				}
    				else
    				{
    					// The PDF is built from the same rendered PNG, so both formats carry the
    					// same header band.
    					ByteArrayOutputStream image = this.convertToPng(datauri,imageWidth, headerData,request);
    					ByteArrayOutputStream pdf = convertToPdf(image.toByteArray(),imageWidth,imageHeight);
    					imageBytes = pdf.toByteArray();
    					response.setHeader("Content-type", "application/pdf");
    				}
					// The whole file is buffered in memory, so its exact length is known before
					// any byte is written.
					response.setContentLength(imageBytes.length);
    				// For exportFileName "Core Network" and type "pdf" the attachment is named
    				// "Core Network_<date>.pdf", after directory-traversal characters are removed
    				// from the name.
    				response.setHeader("Content-disposition","attachment; filename=\"" + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName)+"_"+date+"."+fileType+"\"");
    				response.setHeader("Pragma","public");
    				response.setHeader("Cache-Control","max-age=0");
    				
    				OutputStream outi = response.getOutputStream();
    				outi.write(imageBytes);
    				outi.close();
    				// Records the download with request path, file name, byte count, user and
    				// client IP.
    				SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), fileName+"_"+date+"."+fileType, new Long(imageBytes.length), null, ServiceDeskUtil.getInstance().getUserId(), "Export CI Relationship", SDPAPIUtil.getClientIP(request), false);
    				return null; // the file is the response: no page follows it
    			}
    		}
	    }
	    catch (Exception e)
	    {
	        // Only the operation name is logged; control then reaches the forward chosen so far,
	        // so an export that fails returns a page rather than a file.
	        logger.log(Level.INFO,"BusinessView operation failed : {0} Exception ", new Object[] { operation });
	    }
	    return mapping.findForward(forward);
    }
	
	/**
	 * Turns mappedCIIDS into a Vector and asks CMDBXmlUtil for the relationship JSON, whose
	 * "nodes" array is extended here. Unless onlyRelatedCIs is true, the base CI is appended as
	 * one more node and its name is stored under "baseCIName". For a CI with three related nodes,
	 * the result holds four nodes and the base node is marked hasChildren and expanded.
	 */
	private JSONObject getData(Long ciId, String alreadyConnectedCIS, Boolean onlyRelatedCIs, Long userId) throws Exception
	{
		Vector alreadyMappedCIs = new Vector();
		if(alreadyConnectedCIS != null && !alreadyConnectedCIS.equals(""))
		{	
			StringUtil strUtil = new StringUtil();
			alreadyMappedCIs = strUtil.makeVector(alreadyConnectedCIS, ",");
		}
		JSONObject data = CMDBXmlUtil.getInstance().getCIRelationshipDetailsAsJSON(ciId, alreadyMappedCIs, userId);
		if(!onlyRelatedCIs){
			JSONObject baseCI = CMDBXmlUtil.getInstance().getCIDetails(ciId);
			// The count is taken before the base CI is added, so it reflects related nodes only.
			if(data.getJSONArray("nodes").length() > 0)
			{
				baseCI.put("hasChildren", true);
				baseCI.put("expanded", true);
			}
			else
			{
				baseCI.put("hasChildren", false);
			}
			
			data.put("baseCIName", baseCI.get("name"));
			data.getJSONArray("nodes").put(baseCI);
		}
		return data;
    }
	
	/**
	 * Decodes and parses the SVG, copies its images into a fresh directory and points them there,
	 * then prepends a header band. The edited DOM is serialized and rendered to PNG by Batik. Any
	 * failure is printed and rethrown as a plain Exception carrying only the message, and the
	 * directory is removed whether or not rendering succeeds.
	 */
	public ByteArrayOutputStream convertToPng(String svg, Float imageWidth, JSONObject headerData, HttpServletRequest request) throws TranscoderException,IOException,Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		ByteArrayOutputStream resultByteStream = new ByteArrayOutputStream();
		String path = null;
		try 
		{
			// The svg argument must be bare base64; the basic decoder throws
			// IllegalArgumentException on characters such as those of a "data:" prefix.
			byte[] image = Base64.getDecoder().decode(svg);
			ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
			
			//Get document builder
			DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
			Document doc = docBuilder.parse(imageStream);
			
			// Get unique name and path for directory
			String randomName = UUID.randomUUID().toString();
			randomName = "businessview_export_"+randomName;
			path = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"custom"+File.separator+"customimages"+File.separator+randomName;
			
			// Point images in the document to local copies of their media files
			modifyDataURL(doc,randomName,path);
			
			Element root = doc.getDocumentElement();
			String svgNS = "http://www.w3.org/2000/svg";
			Element header = doc.createElementNS(svgNS,"g");
			
			//Title
			Element titleBg = doc.createElementNS(svgNS,"rect");
			// The band spans the full image width, and its height of 60 holds the two text rows at
			// y 20 and 40.
			titleBg.setAttribute("width",imageWidth.toString());
			titleBg.setAttribute("height","60");
			titleBg.setAttribute("fill","#eaeaea");
			
			Element titleNode = doc.createElementNS(svgNS,"text");
			titleNode.setAttribute("x","10");
			titleNode.setAttribute("y","20");
			String titleString = bnd.getString("ae.cmdb.businessview.header")+": "+headerData.getString("title");
			Text titleText = doc.createTextNode(titleString);
			titleNode.appendChild(titleText);

			//Date 
			Element timeNode = doc.createElementNS(svgNS,"text");
			timeNode.setAttribute("x","10");
			timeNode.setAttribute("y","40");
			String timeString = bnd.getString("ae.cmdb.businessview.createdat")+": "+headerData.getString("date");
			Text timeText = doc.createTextNode(timeString);
			timeNode.appendChild(timeText);
			
			//managedBy
			Element managedByNode = doc.createElementNS(svgNS,"text");
			// With text-anchor "end" this x is the right edge of the text, so an 800-wide image
			// right-aligns the owner line at x 780.
			managedByNode.setAttribute("x",new Float(imageWidth - 20).toString());
			managedByNode.setAttribute("y","20");
			managedByNode.setAttribute("text-anchor", "end");
			String managedByString = bnd.getString("ae.cmdb.itServ.manageBy")+": "+headerData.getString("managedBy");
			Text managedBytext = doc.createTextNode(managedByString);
			managedByNode.appendChild(managedBytext);
			
			//exportedBy
			Element exportedByNode = doc.createElementNS(svgNS,"text");
			exportedByNode.setAttribute("x",new Float(imageWidth - 20).toString());
			exportedByNode.setAttribute("y","40");
			exportedByNode.setAttribute("text-anchor", "end");
			String exportedByString = bnd.getString("ae.cmdb.businessview.exportedby")+": "+headerData.getString("exportedBy");
			Text exportedByText = doc.createTextNode(exportedByString);
			exportedByNode.appendChild(exportedByText);
			
			header.appendChild(titleBg);
			header.appendChild(titleNode);
			header.appendChild(timeNode);
			header.appendChild(managedByNode);
			header.appendChild(exportedByNode);
			
			// Inserted before every existing child, the header is painted first and any later
			// content drawn in that area appears over it.
			Node firstChild = root.getFirstChild();
			root.insertBefore(header,firstChild);
			
			//Create transcoder input from modified document
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Source xmlSource = new DOMSource(doc);
			Result outputTarget = new StreamResult(outputStream);
			// The DOM is serialized back to bytes because the transcoder reads a stream. The
			// empty-string attributes disallow external DTD and stylesheet access during the
			// transform.
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = tf.newTransformer();
			transformer.transform(xmlSource, outputTarget);
			transformer.setOutputProperty("indent", "yes");
			InputStream processedInputStream = new ByteArrayInputStream(outputStream.toByteArray());

			
			TranscoderInput transcoderInput = new TranscoderInput(processedInputStream);
			transcoderInput.setURI(new File(path).toURI().toString()); // batik loads the images' local copies only from the document's own location
			TranscoderOutput transcoderOutput = new TranscoderOutput(resultByteStream);
			PNGTranscoder pngTranscoder = new PNGTranscoder();
			
			//Add style and background to image
			pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_ALTERNATE_STYLESHEET,"/svgrelationshipmap.css");
			// A white background fills areas the SVG leaves transparent, which would otherwise
			// stay transparent in the PNG.
			pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR,Color.white);
			
			// Convert SVG to PNG and write the result to the ByteArrayOutputStream
			pngTranscoder.transcode(transcoderInput, transcoderOutput);
			resultByteStream.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		finally 
		{
			//Delete Directory
			if(path != null)
			{
				// modifyDataURL writes only plain files directly into this directory, so deleting
				// one level of children empties it before the directory itself is removed.
				File file = new File(path);
				if(file.exists())
				{
					for(File subFile : file.listFiles())
					{
						subFile.delete();
					}
					file.delete();
				}
			}
		}
		return resultByteStream;
	}
	
	/**
	 * For each image element, takes the text after the last "/" of its xlink:href as a media id
	 * and copies that media file here as "Image_<id><ext>". It then rewrites the href to a file
	 * URL of the copy. For an href ending in "/1234" stored as a ".png" file, the copy is
	 * "Image_1234.png". A repeated id is copied only once, and a non-numeric tail makes
	 * Long.valueOf throw, which convertToPng rethrows.
	 */
	private void modifyDataURL(Document doc,String randomName,String path) throws Exception
	{
		File file = new File(path);
		if(!file.exists())
		{
			file.mkdirs();
		}
		// Matches elements whose tag name is exactly "image", and reads the href by the literal
		// attribute name "xlink:href".
		NodeList nodeList = doc.getElementsByTagName("image");
		for(int i=0; i<nodeList.getLength();i++)
		{
			Element element = (Element)nodeList.item(i);
			String url = element.getAttribute("xlink:href");
			//Extracting MediaId and creating FileName
			Long mediaId = Long.valueOf(url.substring(url.lastIndexOf("/")+1));
			String filepath = getFilepathForMediaId(mediaId);
			String fileName = "Image_"+mediaId+filepath.substring(filepath.lastIndexOf("."));
			fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			File fl = new File(path+File.separator+fileName);
			if(!fl.exists())
			{
				//Copy the media file into the temporary export directory
				Path src = Paths.get(filepath);
				Path dest = Paths.get(path+File.separator+fileName);
				Files.copy(src,dest);
			}
			String imagePath = "file:///"+ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"custom"+File.separator+"customimages"+File.separator+randomName+File.separator+fileName;
			element.setAttribute("xlink:href",imagePath);
		}
	}
	
	/**
	 * Looks up the stored file of a media id through a left join of MediaDetails to FileInfo,
	 * limited to entity-associated "ci_type" media. Returns the absolute path of the first
	 * FileInfo row, or null when no row matches.
	 */
	private String getFilepathForMediaId(Long mediaId) throws Exception
	{
		String path = null;
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("MediaDetails"));
		selectQuery.addJoin(new Join("MediaDetails","FileInfo", new String[]{"FILEID"},new String[]{"FILEID"},Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("MediaDetails", "MEDIAID"));
		selectQuery.addSelectColumn(Column.getColumn("FileInfo", "FILEID"));
		selectQuery.addSelectColumn(Column.getColumn("FileInfo", "PATH"));
		Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"),mediaId,QueryConstants.EQUAL);
		// Only the icons of CI types, which every viewer of the map may see, go into the export
		criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "MODULE"),"ci_type",QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("MediaDetails", "IS_ENTITY_ASSOCIATED"),true,QueryConstants.EQUAL)));
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(!dataObject.isEmpty())
		{
			Row row=dataObject.getFirstRow("FileInfo");
			path=row.getString("PATH");
			path=InlineImageUtil.getAbsolutePath(path);
		}
		return path;
	}
	
	/**
	 * Builds a single-page PDF whose page is 40 points larger than the image in each direction;
	 * for 800 by 600 the page is 840 by 640. scaleToFit shrinks the image to fit within the given
	 * width and height, keeping its aspect ratio.
	 */
	private ByteArrayOutputStream convertToPdf(byte[] image, Float imageWidth, Float imageHeight) throws Exception
	{
		ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		Rectangle size = new Rectangle(imageWidth + 40 , imageHeight + 40);
		document.setPageSize(size);
		// The writer must be attached before open so the content goes into pdfStream; close
		// finishes the PDF before the stream is returned.
		PdfWriter.getInstance(document, pdfStream);
		Image pdfImage = Image.getInstance(image);
		pdfImage.scaleToFit(imageWidth, imageHeight);
		pdfImage.setDpi(300,300);
		
		document.open();
		document.add(pdfImage);
		document.close();
		return pdfStream;
	}
}
