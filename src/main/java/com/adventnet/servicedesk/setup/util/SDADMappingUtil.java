/*
 * Resolves which directory (AD) attribute feeds each service desk user field, keeping mappings as
 * SDADFieldMap rows tied to a domain by DOMAIN_ID. A lazily created singleton reads the default
 * mapping (rows with a null DOMAIN_ID) once, at construction. getSDADMapping reads a domain's rows
 * through a join with DomainInfo and falls back to that default when the domain name is blank, no
 * SDADFieldMap rows come back, or the lookup fails. insertSDADMapping stores a Properties map as
 * rows for a domain, getSelectedFieldMappings builds such a map from request parameters, and
 * getConfiguredUserAdditionalFields pages through the user UDF list API, marking each field that a
 * given mapping points at an AD attribute.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDADMappingUtil
{
    
    /**
     * Set by the first getInstance call and reused afterwards, so the default mapping is read from
     * the database only once per class load.
     */
    private static SDADMappingUtil mapUtil = null;
    /**
     * Keys are service desk field names and values are AD attribute names. It stays the empty
     * Properties from this initializer if init fails, and becomes null if the default query
     * returns no SDADFieldMap table.
     */
    private Properties defaultMapping = new Properties();
    private static Logger logger = Logger.getLogger(SDADMappingUtil.class.getName());
    /**
     * Service desk field-name constants; in every mapping Properties the keys are service desk
     * field names like these.
     */
    public static final String SD_PHONE = "phone";
    public static final String SD_MOBILE = "mobile";
    public static final String SD_DEPARTMENT = "department";
    public static final String SD_SITE = "site";
    public static final String SD_JOBTITLE = "jobTitle";
    public static final String SD_EMAIL = "email";
    public static final String SD_REPORTINGTO = "reportingTo";
    public static final String SD_EMPLOYEEID = "employeeid";
    
    
    private SDADMappingUtil()
    {
        init();
    }
    
    /**
     * Construction runs init, so the first caller pays for the database read of the default
     * mapping.
     */
    public static SDADMappingUtil getInstance()
    {
        if(mapUtil == null)
        {
            mapUtil = new SDADMappingUtil();
        }
                
        return mapUtil;
    }
    
    /**
     * Exceptions are logged and swallowed, so a failed read leaves defaultMapping empty instead of
     * failing getInstance.
     */
    private void init()
    {
        try
        {
            defaultMapping = getDefaultMapFromDB();
            logger.log(Level.INFO, "SDADMappingUtil Initialized");
        }
        
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Problem in initializing SDADMappingUtil", ex);
        }
        
    }
    
    
    private Properties getDefaultMapFromDB() throws Exception
    {
    
        SelectQuery sq = new SelectQueryImpl( Table.getTable("SDADFieldMap"));
        sq.addSelectColumn( Column.getColumn("SDADFieldMap", "*") );
        
        // Matching DOMAIN_ID against null picks the rows that belong to no domain, which serve as
        // the default mapping.
        Criteria c = new Criteria(Column.getColumn("SDADFieldMap", "DOMAIN_ID"), null, QueryConstants.EQUAL);
        sq.setCriteria(c);
        
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return getMappingFromDO(dObject);
    
    }
    
    /**
     * Copies each row into the result as SDFieldName -> ADFieldName; when two rows share an
     * SDFieldName, the later row wins. Returns null when the data object is null, has no
     * SDADFieldMap table, or a row fails, for example when a null name makes
     * Properties.setProperty throw.
     */
    public Properties getMappingFromDO(DataObject dataObj)
    {
        try
        {
            if(dataObj == null || !dataObj.containsTable("SDADFieldMap"))
            {
                return null;
            }
            
            Iterator rows = dataObj.getRows("SDADFieldMap");
            Properties props = new Properties();

            while(rows.hasNext())
            {
                Row row = (Row)rows.next();					
                String sdName = (String)row.get("SDFieldName");
                String adName = (String)row.get("ADFieldName");
                props.setProperty(sdName, adName);
            }
        
            return props;
        }
        
        catch(Exception ex)
        {
            return null;
        }
        
        
    }
    
    
    public DataObject getMappingDOForDomain(String domainName) throws Exception
    {
        try
        {
            // A blank name is turned into null so the criteria below compares DOMAINNAME with
            // null.
            if(domainName == null || domainName.equals(""))
            {
                domainName = null;
            }
            
            SelectQuery sq = new SelectQueryImpl( Table.getTable("DomainInfo"));
            sq.addSelectColumn( Column.getColumn("DomainInfo", "DOMAINID") );
            sq.addSelectColumn( Column.getColumn("SDADFieldMap", "*") );
            
            // With an inner join, a domain without mapping rows returns no SDADFieldMap rows, and
            // getMappingFromDO then gives null, which makes getSDADMapping use the default.
            Join mapping = new Join("DomainInfo", "SDADFieldMap", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
            sq.addJoin(mapping);
            
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL , false);
            sq.setCriteria(c);
            
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            return dObject;
        }
        
        catch(Exception ex)
        {
            // On failure an empty data object is returned rather than an exception, which
            // getMappingFromDO also maps to null.
            logger.log(Level.SEVERE, "Exception in getting mapping DO for domain."+SecurityUtil.getInstance().getMaskedContent(domainName), ex);
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
            return newDO;
        }
    
    }
    
    /**
     * The default returned here is the shared defaultMapping instance, so a caller that modifies
     * it changes the default for every later caller.
     */
    public Properties getSDADMapping(String domainName)
    {
        try
        {
            if(domainName == null || domainName.equals(""))
            {
                return defaultMapping;
            }
            
            DataObject dObject = getMappingDOForDomain(domainName);
            Properties props = getMappingFromDO(dObject);
            
            if(props != null)
            {
                // mapping is present for the given domain name. Hence we can use it.
                return props;
            }
            logger.log(Level.INFO, "No mapping is present for the domain {0} . Hence using the default SD AD field mapping.", SecurityUtil.getInstance().getMaskedContent(domainName));
            
            return defaultMapping;
        }
        
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Problem in getting the SD-AD field mapping for domain "+SecurityUtil.getInstance().getMaskedContent(domainName) + ". Hence returning default props.", ex);
            return defaultMapping;
        }
    
    }
    
    
    
    /**
     * Gives "" both when the key has no mapping and when mappingProps is null (the resulting
     * NullPointerException is caught), so callers only need to test for empty.
     */
    public String getADFieldName(String sdKeyName, Properties mappingProps)
    {
        try
        {
            String adKeyName = mappingProps.getProperty(sdKeyName);
            if(adKeyName == null)
            {
                return "";
            }
            
            return adKeyName;
        }
        catch(Exception ex)
        {
            return "";
        }
    
    }
    
    public boolean isNullOrEmpty(String value)
    {
        if(value == null || value.equals(""))
        {
            return true;
        }
        
        return false;
    
    }
    
    /**
     * Each property becomes one SDADFieldMap row for domainId, and all rows are written in one
     * update call; an empty map produces an object with no rows. Errors are only logged, so the
     * caller cannot tell whether the write succeeded.
     */
    public void insertSDADMapping(Long domainId, Properties props)
    {
        try
        {
            DataObject newMap = ResourcesUtil.getInstance().constructDataObject();
            Enumeration enumer = props.keys();
            
            while(enumer.hasMoreElements())
            {
                String sdKey = (String)enumer.nextElement();
                String adKey = props.getProperty(sdKey);
                
                Row row = new Row("SDADFieldMap");
                row.set("DOMAIN_ID", domainId);
                row.set("SDFieldName", sdKey);
                row.set("ADFieldName", adKey);
                
                newMap.addRow(row);
            }
            
            ResourcesUtil.getInstance().update(newMap);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Problem while inserting the SD AD mapping in DB.", ex);
        }
    
    }
    
    public ArrayList<JSONObject> getConfiguredAdditionalFields(Properties mapProps, String selectedDomain)
    {
        ArrayList<JSONObject> attributeDetailsList = new ArrayList();

        return attributeDetailsList;
    }

	/**
	 * Pages through the "/udf_fields" list API for the user module and builds one JSON entry per
	 * field, with isSelected and mappedADValue taken from mapProps.
	 */
	public ArrayList<JSONObject> getConfiguredUserAdditionalFields(Properties mapProps, String selectedDomain)
	{
		ArrayList<JSONObject> additionalFieldDetailsList = new ArrayList();
		try {
			String urlPath = "/udf_fields";

			JSONObject inputData = new JSONObject();
			JSONObject list_info = new JSONObject();
			// Page size 100 matches the step added to start_index below, so pages begin at 1, 101,
			// 201 and so on.
			list_info.put("row_count", 100);
			inputData.put("list_info", list_info);
			// Input Module Filter
			JSONObject category = new JSONObject();
			category.put("name", "user");
			inputData.put("module", category);

			int start_index = 1;
			boolean hasMoreRows = true;
			while (hasMoreRows) {
				list_info.put("start_index", start_index);
				APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, urlPath, null, null, true, false, null, null, null, false);
				JSONArray fieldsJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
				// optBoolean treats a missing has_more_rows as false, which ends the loop after
				// the current page.
				hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
				// start_index advances only when another page follows; this page's fields are
				// still processed below before the loop test runs again.
				if (hasMoreRows) {
					start_index += 100;
				}
				JSONObject fieldJSON = null;
				for (int i = 0; i < fieldsJSONArray.length(); i++)
				{
					fieldJSON = (JSONObject) fieldsJSONArray.get(i);
					String attribute = (String) fieldJSON.get("display_name"); // Display Name
					String columnName = (String) fieldJSON.get("name"); // UDF Name
					String fieldType = (String) fieldJSON.get("field_type");
					String dataTypeId = "";
					// Single Line, Multi Line and Pick List get dataTypeId "1", Numeric gets "2"
					// and Date/Time gets "3"; any other type keeps dataTypeId "".
					if (fieldType != null && ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType))) {
						dataTypeId = "1";
						if ("Single Line".equals(fieldType)) {
							fieldType = "single-line";
						} else if ("Multi Line".equals(fieldType)) {
							fieldType = "multi-line";
						} else if ("Pick List".equals(fieldType)) {
							fieldType = "pick-list";
						}
					} else if (fieldType != null && "Numeric".equals(fieldType)) {
						dataTypeId = "2";
					} else if (fieldType != null && "Date/Time".equals(fieldType)) { //No I18n
						dataTypeId = "3";
						fieldType = "date-time";
					}
					// Without a selected domain every field is unselected; otherwise a field
					// counts as selected only if mapProps maps its UDF name to a non-empty AD
					// attribute.
					if (selectedDomain == null) {
						additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, false, ""));
					} else {
						String value = getInstance().getADFieldName(columnName, mapProps); // columnName udf,Additional or Custom          
						if (!getInstance().isNullOrEmpty(value)) {
							additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, true, value));
						} else {
							additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, false, ""));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a field lacking display_name or a malformed response, stops
			// paging, and the fields gathered up to that point are still returned.
			logger.log(Level.SEVERE, "Error in getting User Additional Fields", e);
		}

		return additionalFieldDetailsList;
	}
   
    

    /**
     * Builds the entry shape returned by the additional-field methods; a put failure is logged and
     * the partly filled object is returned.
     */
    private org.json.JSONObject constructJSONObject(String attribute, String dataTypeID, String columnName, boolean isSelected, String mappedADValue) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("attribute", attribute);
            jsonObj.put("dataTypeID", dataTypeID);
            jsonObj.put("columnName", columnName);
            jsonObj.put("isSelected", isSelected);
            jsonObj.put("mappedADValue", mappedADValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when populating JSON for attribute : " + attribute, e);
        }
        return jsonObj;
    }

    private DataObject getAttributeInfoForRequester()
    {
        DataObject ciTypeAttributesDO = null;
        return ciTypeAttributesDO;
    }
    
    

    /**
     * Expects servlet-style parameters whose values are String arrays. For each ATTRIBUTE_,
     * IMPACTID or udf_ parameter with a value, the first element of VAL_<name> and then of
     * UVAL_<name> becomes the mapped AD attribute, so a non-empty UVAL_ value overrides VAL_. For
     * example, udf_x with VAL_udf_x = ["mail"] yields udf_x=mail.
     */
    public Properties getSelectedFieldMappings(Map requestParamsMap)
    {
        Properties selectedProps = new Properties();
        try
        {
            Iterator keyItr = requestParamsMap.keySet().iterator();
            while (keyItr.hasNext())
            {
                String parameter = (String) keyItr.next();
                if (parameter.startsWith("ATTRIBUTE_") || parameter.startsWith("IMPACTID")
                		|| parameter.startsWith("udf_"))
                {
                    String[] valueArr = (String[]) requestParamsMap.get(parameter);
                    if (valueArr != null)
                    {
                    	// Attribute and udf fields - asset, technician , techniciangroup
                        String[] mappedADValue = (String[]) requestParamsMap.get("VAL_"+parameter); 
                        		// Only the first array element counts, and an empty string leaves
                        		// the parameter unmapped.
                        		if ((mappedADValue != null) && (!isNullOrEmpty(mappedADValue[0]))) {
                        			selectedProps.setProperty(parameter, mappedADValue[0]);
                        		}
						// udf fields - user
                    	mappedADValue = (String[]) requestParamsMap.get("UVAL_"+parameter);
                		// Set after the VAL_ lookup, so when both are present the user UDF value
                		// replaces the one stored above.
                		if ((mappedADValue != null) && (!isNullOrEmpty(mappedADValue[0]))) {
                			selectedProps.setProperty(parameter, mappedADValue[0]);
                		}
                		
                    }
                }
            }
        }
        catch(Exception e)
        {
            // A value that is not a String array throws here, and any parameters not yet visited
            // are skipped.
            logger.log(Level.SEVERE, "Exception when reading selected AD mappings",e);
        }		
        return selectedProps;
    }

  
}
