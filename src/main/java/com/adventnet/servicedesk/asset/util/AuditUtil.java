/*
 * Turns changed, added or removed inventory rows into readable audit sentences grouped by hardware
 * category. A lazily built singleton fills two static lookups: tableColProp maps "Table.Category",
 * "Table.secPKCol" and "Table.COLUMN" keys to category labels, the column naming one item, and
 * column labels, while copyIfNotScanHash lists column names per table. processHWModification walks
 * the changed column indices of each ActionInfo row and formats old and new values by column type;
 * processHWAdditionRemoval records item names of whole rows. Both fill a category-to-list map
 * through addDataToHashMap, and getInstance must run first because the constructor fills the
 * static tables and sets the logger.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to get the Audit details of the inventory tables
 * and to provide values required for the same
 */
public class AuditUtil {
    
    /**
     * Shared instance, created at most once inside the synchronized getInstance and reused by
     * every later call.
     */
    private static AuditUtil util=null;
    String  baseToken = "sdp.inventory.wsAuditDisplay.";
    /**
     * Assigned only in the constructor, so the instance methods that log depend on getInstance
     * having completed.
     */
    private static Logger logger;
    private DBUtilities dbUtils;
    
    /**
     * Three key shapes share this table: "Table.Category" gives the display category,
     * "Table.secPKCol" names the column whose value identifies one item, and "Table.COLUMN" gives
     * a column label.
     */
    private static Properties tableColProp=new Properties();
    /**
     * Maps a table name to a String array of its column names; getNotUpdateColumns hands this same
     * object out.
     */
    private static Hashtable copyIfNotScanHash=new Hashtable();
    
    /**
     * Both tables are static, so a later construction after a failure overwrites the same keys
     * rather than duplicating them. If init throws, copyIfNotScanHash stays unfilled and the
     * exception leaves getInstance without setting util.
     */
    private AuditUtil() throws Exception{
        logger=Logger.getLogger(AuditUtil.class.getName());
        initTableColProb();
        init();
        initCopyIfNotScanHash();
    }

    /**
     * Each put replaces any earlier array for that table, so the map holds exactly one array per
     * listed table.
     */
    private void initCopyIfNotScanHash(){
        String siList[]={"SERVICETAG","LOGGEDUSER","MANUFACTURER","MODEL"};
        copyIfNotScanHash.put("SystemInfo",siList);  
        String osList[]={"OSNAME","SERVICEPACK"};
        copyIfNotScanHash.put("OsInfo",osList);  
        String miList[]={"TOTALMEMORY","VIRTUALMEMORY"};
        copyIfNotScanHash.put("MemoryInfo",miList);  
        String niList[]={"NICNAME","IPADDRESS","GATEWAY","IS_DHCP","NETWORK","DHCPSERVER"};
        copyIfNotScanHash.put("NetworkInfo",niList);  
        String ndiList[]={"DNSSERVERNAME"};
        copyIfNotScanHash.put("NetworkDnsInfo",ndiList);  
        String monList[]={"MANUFACTURER","SERIALNUMBER"};
        copyIfNotScanHash.put("MonitorInfo",monList); 
        String mouseList[]={"MOUSEMANUFACTURER","MOUSESERIALNUMBER"};
        copyIfNotScanHash.put("MouseInfo",mouseList); 
        String kbList[]={"KEYBOARDSERIALNUMBER","MANUFACTURER"};
        copyIfNotScanHash.put("KeyboardInfo",kbList); 
        
        String hdiList[]={"SERIALNUMBER","CAPACITY"};
        copyIfNotScanHash.put("HardDiskInfo",hdiList);
        String vmhList[]={"ALLOWEDVMS"};
        copyIfNotScanHash.put("VMHosts",vmhList);
        String barcodesList[]={"BARCODEID"};
        copyIfNotScanHash.put("Barcodes",barcodesList);
        
    }
    
    /**
     * A table missing a ".Category" entry is shown under its raw table name by
     * getCatetoryForTable, and a column missing a label is shown under its raw column name by
     * processHWModification.
     */
    private void initTableColProb(){
        tableColProp.put("DriveInfo.Category","Drive");
        tableColProp.put("DriveInfo.secPKCol","DRIVENAME");
        tableColProp.put("DriveInfo.DRIVENAME","Drive Name");
        tableColProp.put("DriveInfo.DRIVETYPE","Drive Type");
        tableColProp.put("DriveInfo.CAPACITY","Capacity");
        tableColProp.put("DriveInfo.FREESPACE","Free Space");
        tableColProp.put("DriveInfo.FILESYSTEM","File System");
        tableColProp.put("DriveInfo.SERIALNUMBER","Serial Number");
        tableColProp.put("DriveInfo.DESCRIPTION","Description");

        tableColProp.put("HardDiskInfo.Category","Hard Disk");
        // Hard disk changes are therefore tagged by model number, for example "Hard Disk
        // [<MODELNUMBER value>]".
        tableColProp.put("HardDiskInfo.secPKCol","MODELNUMBER");
        tableColProp.put("HardDiskInfo.MODELNUMBER","Disk Model");
        tableColProp.put("HardDiskInfo.SERIALNUMBER","Serial Number");
        tableColProp.put("HardDiskInfo.CAPACITY","Capacity");
        tableColProp.put("HardDiskInfo.FREESPACE","Free Space");
        tableColProp.put("HardDiskInfo.DRIVETYPE","Disk Type");
        tableColProp.put("HardDiskInfo.MANUFACTURER","Manufacturer");

        tableColProp.put("PhysicalDriveInfo.Category","Physical Drive");
        tableColProp.put("PhysicalDriveInfo.secPKCol","DRIVENAME");
        tableColProp.put("PhysicalDriveInfo.DRIVENAME","Name");
        tableColProp.put("PhysicalDriveInfo.DESCRIPTION","Description");
        tableColProp.put("PhysicalDriveInfo.DRIVERVERSION","Driver Version");
        tableColProp.put("PhysicalDriveInfo.DRIVERDATE","Driver Date");
        tableColProp.put("PhysicalDriveInfo.DRIVERPROVIDER","Driver Provider");
        tableColProp.put("PhysicalDriveInfo.MANUFACTURER","Manufacturer");
        
        // MemoryInfo has no secPKCol entry, so its changes are filed under plain "Memory" with no
        // bracketed item name.
        tableColProp.put("MemoryInfo.Category","Memory");
        tableColProp.put("MemoryInfo.TOTALMEMORY","Total Memory");
        tableColProp.put("MemoryInfo.FREEMEMORY","Free Memory");
        tableColProp.put("MemoryInfo.VIRTUALMEMORY","Total Virtual Memory");
        tableColProp.put("MemoryInfo.FREEVIRTUALMEMORY","Free Virtual Memory");

        tableColProp.put("NetworkInfo.Category","Network - NIC");
        tableColProp.put("NetworkInfo.secPKCol","MACADDRESS");
        tableColProp.put("NetworkInfo.NICNAME","Name");
        tableColProp.put("NetworkInfo.NICDESCRIPTION","Description");
        tableColProp.put("NetworkInfo.IPADDRESS","IP Address");
        tableColProp.put("NetworkInfo.MACADDRESS","MAC Address");
        tableColProp.put("NetworkInfo.IPNETMASK","Netmask");
        tableColProp.put("NetworkInfo.NETWORK","Network");
        tableColProp.put("NetworkInfo.GATEWAY","Gateway");
        tableColProp.put("NetworkInfo.IS_DHCP","DHCP");
        tableColProp.put("NetworkInfo.DHCPSERVER","DHCP Server");
        tableColProp.put("NetworkInfo.NICLEASE","NIC Lease");

        tableColProp.put("OsInfo.Category","Operating System");
        tableColProp.put("OsInfo.secPKCol","OSNAME");
        tableColProp.put("OsInfo.OSNAME","Name");
        tableColProp.put("OsInfo.VERSION","Version");
        tableColProp.put("OsInfo.BUILDNUMBER","Build Number");
        tableColProp.put("OsInfo.SERVICEPACK","Service Pack");
        tableColProp.put("OsInfo.PRODUCTID","Product Key");

        tableColProp.put("SystemInfo.Category","Computer");
        tableColProp.put("SystemInfo.secPKCol","WORKSTATIONNAME");
        tableColProp.put("SystemInfo.WORKSTATIONNAME","Name");
        tableColProp.put("SystemInfo.MANUFACTURER","Manufacturer");
        tableColProp.put("SystemInfo.MODEL","Model");
        tableColProp.put("SystemInfo.SERVICETAG","Service Tag");
        tableColProp.put("SystemInfo.BIOSNAME","BIOS Name");
        tableColProp.put("SystemInfo.BIOSMANUFACTURER","BIOS Manufacturer");
        tableColProp.put("SystemInfo.BIOSVERSION","BIOS Version");
        tableColProp.put("SystemInfo.SMBIOSVERSION","SMBIOS Version");
        tableColProp.put("SystemInfo.BIOSDATE","BIOS Date");
        tableColProp.put("SystemInfo.LOGGEDUSER","Logged User");

        tableColProp.put("ProcessorInfo.Category","Processor");
        tableColProp.put("ProcessorInfo.secPKCol","CPUNAME");
        tableColProp.put("ProcessorInfo.PROCESSORCOUNT","Count");
        tableColProp.put("ProcessorInfo.CPUNAME","Name");
        tableColProp.put("ProcessorInfo.SPEED","Speed");
        tableColProp.put("ProcessorInfo.VENDOR","Vendor");
        tableColProp.put("ProcessorInfo.CPUMODEL","Model");
        tableColProp.put("ProcessorInfo.CPUSTEPPING","Step");
        tableColProp.put("ProcessorInfo.CPUFAMILY","Family");
        tableColProp.put("ProcessorInfo.CPUVENDORINFO","Manufacturer");

        tableColProp.put("MotherBoardInfo.Category","Motherboard");
        tableColProp.put("MotherBoardInfo.secPKCol","PRODUCT");
        tableColProp.put("MotherBoardInfo.PRODUCT","Product");
        tableColProp.put("MotherBoardInfo.MANUFACTURER","Manufacturer");
        tableColProp.put("MotherBoardInfo.SERIALNUMBER","Serial Number");
        tableColProp.put("MotherBoardInfo.VERSION","Version");
        tableColProp.put("MotherBoardInfo.MODEL","Model");
        tableColProp.put("MotherBoardInfo.INSTALLEDDATE","Install date");
        tableColProp.put("MotherBoardInfo.PARTNUMBER","Part Number");
        tableColProp.put("MotherBoardInfo.PRIMARYBUSTYPE","Primary Bustype");
        tableColProp.put("MotherBoardInfo.SECONDARYBUSTYPE","Secondary Bustype");
        tableColProp.put("MotherBoardInfo.DEVICESTATUS","Device Status");
        tableColProp.put("MotherBoardInfo.DESCRIPTION","Description");

        tableColProp.put("SoundCardInfo.Category","Sound Card");
        tableColProp.put("SoundCardInfo.secPKCol","SOUNDCARDNAME");
        tableColProp.put("SoundCardInfo.SOUNDCARDNAME","Card Name");

        tableColProp.put("MultiMediaInfo.Category","Multimedia");
        tableColProp.put("MultiMediaInfo.secPKCol","VIDOECARDCHIPSET");
        tableColProp.put("MultiMediaInfo.VIDOECARDCHIPSET","Chipset");
        tableColProp.put("MultiMediaInfo.VIDOECARDNAME","Card Name");
        tableColProp.put("MultiMediaInfo.VIDEOCARDMEMORY","Video Memory");
        tableColProp.put("MultiMediaInfo.VIDEOCARDBIOSVERSION","Video BIOS Version");
        tableColProp.put("MultiMediaInfo.VIDOECARDBIOSDATE","Video BIOS Date");

        tableColProp.put("MemoryModuleInfo.Category","Memory Modules");
        tableColProp.put("MemoryModuleInfo.secPKCol","NAME");
        tableColProp.put("MemoryModuleInfo.NAME","Name");
        tableColProp.put("MemoryModuleInfo.CAPACITY","Capacity");
        tableColProp.put("MemoryModuleInfo.SOCKETLABEL","Socket");
        tableColProp.put("MemoryModuleInfo.BANKLABEL","Bank");

        tableColProp.put("MonitorInfo.Category","Monitor");
        tableColProp.put("MonitorInfo.secPKCol","MONITORTYPE");
        tableColProp.put("MonitorInfo.MONITORTYPE","Monitor");
        tableColProp.put("MonitorInfo.MAXRESOLUTION","Resolution");
        tableColProp.put("MonitorInfo.MANUFACTURER","Manufacturer");
        tableColProp.put("MonitorInfo.SERIALNUMBER","Serial Number");

        tableColProp.put("UsbInfo.Category","USB Controllers");
        tableColProp.put("UsbInfo.secPKCol","USBNAME");
        tableColProp.put("UsbInfo.USBNAME","Name");

        tableColProp.put("KeyboardInfo.Category","Keyboard");
        tableColProp.put("KeyboardInfo.secPKCol","KEYBOARDTYPE");
        tableColProp.put("KeyboardInfo.KEYBOARDSERIALNUMBER","Serial Number");
        tableColProp.put("KeyboardInfo.MANUFACTURER","Manufacturer");

        tableColProp.put("PortInfo.Category","Ports");
        tableColProp.put("PortInfo.secPKCol","PORTNAME");
        tableColProp.put("PortInfo.PORTNAME","Name");
        tableColProp.put("PortInfo.PORTSTATUS","Status");

        tableColProp.put("NetworkDomainInfo.Category","Domain");
        tableColProp.put("NetworkDomainInfo.secPKCol","DOMAINNAME");
        tableColProp.put("NetworkDomainInfo.DOMAINNAME","Domain");

        tableColProp.put("NetworkDnsInfo.Category","DNS Servers");
        tableColProp.put("NetworkDnsInfo.secPKCol","DNSSERVERNAME");
        tableColProp.put("NetworkDnsInfo.DNSSERVERNAME","DNS Server");

        tableColProp.put("MouseInfo.Category","Mouse");
        tableColProp.put("MouseInfo.secPKCol","MOUSETYPE");
        tableColProp.put("MouseInfo.MOUSETYPE","Mouse Type");
        tableColProp.put("MouseInfo.MOUSEBUTTONS","Buttons");
        tableColProp.put("MouseInfo.MOUSESERIALNUMBER","Serial Number");
        tableColProp.put("MouseInfo.MOUSEMANUFACTURER","Manufacturer");

        // These four tables have only an item column and no category, so their entries are grouped
        // under the raw table name, such as "SoftwareInfo".
        tableColProp.put("SoftwareInfo.secPKCol","SOFTWAREID");
        tableColProp.put("Resources.secPKCol","RESOURCENAME");
        tableColProp.put("PrinterInfo.secPKCol","PRINTERNAME");
        tableColProp.put("SystemHotFixInfo.secPKCol","HOTFIXID");

        tableColProp.put("UsersAccountInfo.Category","User Accounts");
        tableColProp.put("UsersAccountInfo.secPKCol","SID");
        tableColProp.put("UsersAccountInfo.SID","SID");
        tableColProp.put("UsersAccountInfo.USERNAME","User Account");
        tableColProp.put("UsersAccountInfo.DOMAINNAME","Domain Name");
        tableColProp.put("UsersAccountInfo.FULLNAME","Full Name");
        tableColProp.put("UsersAccountInfo.DESCRIPTION","Description");
        tableColProp.put("UsersAccountInfo.STATUS","Status");
    }
    /**
     * Any exception from DBUtilities.getInstance propagates out of the constructor and
     * getInstance.
     */
    private void init() throws Exception{
        dbUtils=DBUtilities.getInstance();
    }
    
    /**
     * If construction throws, util stays null, so the next call tries to build the instance again.
     */
    public static synchronized AuditUtil getInstance() throws Exception {
        if (util == null) {
            util = new AuditUtil();
        }
        return util;
    }

    /**
     * Builds category-to-sentences from modified rows; every element must be an ActionInfo, or the
     * cast throws ClassCastException. A change produces a sentence only when the column passes
     * isUpdateHistory and the old and new display strings differ, so the map can be empty.
     */
    public HashMap processHWModification(ArrayList hwList) throws Exception{
        HashMap hashMap = new HashMap();
        for(int i=0;i<hwList.size();i++){
            logger.log(Level.INFO,"The HW Element is  :::{0}",hwList.get(i));
            ActionInfo ai =(ActionInfo)hwList.get(i);
            Row row= ai.getValue();
            String  tableName=row.getTableName();
            // A null list means the row reports no changed columns, and the check below skips the
            // row entirely.
            List colIndices=row.getChangedColumnIndices ();
            List columnList=row.getColumns();
            if(colIndices!=null){
            int colCount=colIndices.size();
            for(int j=0;j<colCount;j++){
                Integer colIndex=(Integer)colIndices.get(j);
                // The index is used as-is for the row's getters but reduced by one for columnList,
                // so indices are one-based: index 3 reads columnList.get(2).
                Object oldValueObj=row.getOriginalValue(colIndex.intValue ());
                Object newValueObj=row.get(colIndex.intValue ());
                
                // Recomputed for each column because a bracketed item name may be appended to this
                // local copy further down.
                String category=getCatetoryForTable(tableName);
                String data="";
                String columnName=""+columnList.get(colIndex.intValue()-1);
                
                String columnToken=tableName+"."+columnName;
                // Columns rejected by AssetUtil.isUpdateHistory produce no sentence at all.
                if(AssetUtil.getInstance().isUpdateHistory(columnName)){
                    // Starts the sentence with the column's label, falling back to the raw column
                    // name when tableColProp has no "Table.COLUMN" entry.
                    String tmpData=(String)tableColProp.get(columnToken);
                    if(tmpData!=null){
                        data=data+tmpData;
                    }else{
                        data=data+columnName;
                    }

                    String oldValueStr="-";
                    String valueStr="-";
                    // Every MemoryInfo column is treated as a byte count. A null value becomes the
                    // text "null", so new Long throws NumberFormatException, which leaves the
                    // method.
                    if(tableName.equals("MemoryInfo")){
                        oldValueStr=AssetUtil.convertByteIntoDisplayString(new Long(""+oldValueObj));
                        valueStr=AssetUtil.convertByteIntoDisplayString(new Long(""+newValueObj));
                    }else if(columnName.equals("CAPACITY") || columnName.equals("FREESPACE")){
                        oldValueStr=AssetUtil.convertByteIntoDisplayString(new Long(""+oldValueObj));
                        valueStr=AssetUtil.convertByteIntoDisplayString(new Long(""+newValueObj));
                    }else if(columnName.equals("AGENTINSTALLEDTIME") || columnName.equals("LASTBOOTTIME") || columnName.equals("LASTAGENTSCANTIME") || columnName.equals("LASTCONTACTTIME")){
                        // time columns hold epoch milliseconds
                        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
                        // Old and new values are parsed in separate try blocks so one bad value
                        // does not lose the other; a non-numeric value such as "abc" is logged and
                        // shown as its raw text.
                        try{
                            // Null, "-" and blank values all display as "-" instead of being
                            // parsed as epoch milliseconds.
                            if(oldValueObj!=null && !"-".equals(oldValueObj.toString()) && !"".equals(oldValueObj.toString().trim())){
                                oldValueStr=format.format(new Date(Long.valueOf(""+oldValueObj)));
                            }else{
                                oldValueStr="-";
                            }
                        }catch(Exception ex){
                            logger.log(Level.SEVERE,"Exception wile displaying scan data",ex);
                            oldValueStr=""+oldValueObj;
                        }
                        try{
                            if(newValueObj!=null && !"-".equals(newValueObj.toString()) && !"".equals(newValueObj.toString().trim())){
                                valueStr=format.format(new Date(Long.valueOf(""+newValueObj)));
                            }else{
                                valueStr="-";
                            }
                        }catch(Exception ex){
                            logger.log(Level.SEVERE,"Exception wile displaying scan data",ex);
                            valueStr=""+newValueObj;
                        }
                    
                    }else{
                        // Default case: plain string form, so null shows as "null", and blank text
                        // is normalised to "-" to match the other branches.
                        oldValueStr=""+oldValueObj;
                        valueStr=""+newValueObj;
                        if("".equals(oldValueStr.trim())){
                            oldValueStr="-";
                        }
                        if("".equals(valueStr.trim())){
                            valueStr="-";
                        }
                    }
                    if(!oldValueStr.equals(valueStr)){
                        data=data+" changed from "+oldValueStr;
                        data=data+" to "+valueStr;

                        // The item value is cast to String, so a non-String value throws
                        // ClassCastException; when present it narrows the category, e.g.
                        // "Operating System [<OSNAME value>]".
                        String secPKCol=getSecPKColumn(tableName);
                        if(secPKCol!=null){
                            String secPKVal=(String)row.get(secPKCol);
                            if(secPKVal!=null){
                                category=category+" ["+secPKVal+"]";
                            }
                        }   
                        // addDataToHashMap appends to this same map and returns it, so the
                        // reassignment keeps the same object.
                        hashMap=addDataToHashMap(data,category,hashMap);
                    }
                }
            }
            }
        }
        return hashMap;
    }
    
    /**
     * Each element must be a Row. Its item-column value is filed under the table's category
     * without a bracket suffix, and the map carries no marker of addition or removal. Rows of
     * tables without a secPKCol entry are logged and left out of the result.
     */
    public HashMap processHWAdditionRemoval(ArrayList hwList) throws Exception{
        HashMap hashMap = new HashMap();
        for(int i=0;i<hwList.size();i++){
            Row hwRow= (Row)hwList.get(i);
            String  tableName=hwRow.getTableName();
            String category=getCatetoryForTable(tableName);
            String secPKCol=getSecPKColumn(tableName);

            String data="";
            if(secPKCol!=null){
                // String concatenation turns a missing value into the text "null" rather than
                // failing.
                data=data+hwRow.get(secPKCol);
                hashMap=addDataToHashMap(data,category,hashMap);
            }else{
                data=data+hwRow;
                logger.log(Level.INFO,"Sec PK Column Not Set - {0}",data);
            }
        }
        return hashMap;
    }
    
    /**
     * Looks up "Table.Category", e.g. "OsInfo" gives "Operating System", while "SoftwareInfo" has
     * no entry and comes back unchanged.
     */
    public String getCatetoryForTable(String tableName){
        String category="";
        String tableToken=tableName+".Category";
        String tmpCategory=(String)tableColProp.get(tableToken);
        if(tmpCategory!=null){
            category=category+tmpCategory;
        }else{
            category=category+tableName;
        }
        return category;
    }
    /**
     * Returns null when the table has no item column, which both processing methods check before
     * reading the row.
     */
    public String getSecPKColumn(String tableName){
        String secPKColToken=tableName+".secPKCol";
        String secPKCol=(String)tableColProp.get(secPKColToken);
        return secPKCol;
    }
    
    /**
     * Creates the category's list on first use and appends in call order, keeping duplicate
     * sentences. It mutates resultMap and returns that same map.
     */
    private HashMap addDataToHashMap(String data,String categoryKey,HashMap resultMap) throws Exception{
        ArrayList insideList=(ArrayList)resultMap.get(categoryKey);
        if(insideList==null){
            insideList=new ArrayList();
        }
        
        insideList.add(data);
        
        resultMap.put(categoryKey,insideList);
        return resultMap;
    }
    
    
    public ArrayList getAuditChanges(DataObject dObject, Long auditId, HttpServletRequest request) throws Exception{
        ArrayList resultList=new ArrayList();
        return resultList;
    }    
    
    public DataObject getLastAuditHistory (Long wsId) throws Exception {
        return null;
    }   
    
    public DataObject getLastSuccessAuditHistory (Long wsId) throws Exception {
        return null;
    } 

    public Criteria getFilterCriteriaForHwHistory(){
        return null;
    }
    
    /**
     * Returns the shared static Hashtable itself, so a caller's change is seen by every later
     * caller.
     */
    public Hashtable getNotUpdateColumns(){
        return copyIfNotScanHash;
    }
    
    
    /**
     * Expects a "Table.COLUMN" key and returns null when no label exists; since the same table is
     * read, ".Category" and ".secPKCol" keys also resolve here.
     */
    public String getTableColumnDisplayValue(String tableColumn){
        String displayValue=(String)tableColProp.get(tableColumn);
        return displayValue;
    }
}
