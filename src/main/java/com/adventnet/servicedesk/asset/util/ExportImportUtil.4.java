package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads workstation scan data exported as XML into data objects and feeds each workstation to
 * ScanDataAPIHandler as discovered asset data.
 */
public class ExportImportUtil {

    private ResourcesUtil persistenceRemote;
    private static Logger logger;
    /**
     * Passed to every Xml2DoConverter.transform call, so that the SAX parser does not expand
     * external general or parameter entities referenced by the imported files.
     */
    private static final Properties SECURITY_PROPERTIES = new Properties() {{
        put("http://xml.org/sax/features/external-general-entities",false);
        put("http://xml.org/sax/features/external-parameter-entities",false);
    }};

    /**
     * Imports every workstation scan file found in the export directory for cTime. siteId goes to
     * the domain import and to each workstation's scan properties. Returns the number of
     * workstation rows that failed. Parse errors on any file are thrown rather than counted.
     */
    public int importWorkstations(File file,Long cTime,Long siteId,Long regionId) throws Exception{
		logger.log(Level.INFO,"Starting importWorkstations");

         // The pattern must match the one used when the export directory was named, otherwise the
         // files below are not found.
         String dateTime= DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");

         // No separator is added between the root dir and "exportimport", so the value from
         // getRootDir is expected to end with one.
         String exportDir = SDDataManager.getInstance().getRootDir()+"exportimport";
         String directory = exportDir + File.separator +"scandata_"+dateTime;

        int failedImportWorkstationsCount = 0;

        long currentTime = System.currentTimeMillis();

        String domainInfoFilePath= directory + File.separator +"scandata_domainInfo.xml";
        File domainFile = new File(domainInfoFilePath);
        // Domain info is optional and is applied once per import, before any workstation file is
        // read. It is applied only when the file actually holds a DomainInfo table.
        if(domainFile.exists()){
            DataObject domainDO = Xml2DoConverter.transform(domainInfoFilePath,SECURITY_PROPERTIES);
            if(domainDO.containsTable("DomainInfo")){
                addDomainInfo(domainDO,siteId);
            }
        }

        String vmFilePath= directory + File.separator +"scandata_vmrelationships.xml";
        File vmFile = new File(vmFilePath);
        DataObject vmRelationDO = null;
        // When the relationships file is absent, vmRelationDO stays null and VM entries below
        // carry no resolved workstation name.
        if(vmFile.exists()){
            vmRelationDO = Xml2DoConverter.transform(vmFilePath,SECURITY_PROPERTIES);
        }

        // file must be an existing directory. listFiles returns null otherwise, and the loop then
        // throws before any workstation is counted.
        File[] files = file.listFiles();
                  for ( int i=0; i<files.length; i++)
                  {
                      File completefile= files[i];
                      String newFileName =completefile.getName();
                      // Only files whose name contains "_workstation_" hold scan data. The domain
                      // and VM relationship files in the same directory are skipped here.
                      if(newFileName.indexOf("_workstation_") !=-1){
                         String filePath= directory + File.separator + newFileName;

                         // Only the file names come from the listing of file. Each file is read
                         // from the timestamped directory, so that directory must hold a file of
                         // the same name.
                         DataObject scannedDO= Xml2DoConverter.transform(filePath, SECURITY_PROPERTIES);

							// Every NetworkInfo row in the file is rewritten with the value from
							// getValidIpAddress before any workstation is built. This way both the
							// network list and AgentTaskInfo below read the rewritten addresses.
							if (scannedDO.containsTable("NetworkInfo")) {
								Iterator nwInfoRows = scannedDO.getRows("NetworkInfo");
								while (nwInfoRows.hasNext()) {
									Row nwInfoRow = (Row) nwInfoRows.next();
									String nwIpAdd = (String) nwInfoRow.get("IPADDRESS");
									String validIP = DiscoveryUtil.getInstance().getValidIpAddress(nwIpAdd);
									nwInfoRow.set("IPADDRESS", validIP);
									scannedDO.updateRow(nwInfoRow);
								}
							}

                        if(scannedDO.containsTable("SystemInfo")){
                            Iterator systemInfoRows= scannedDO.getRows("SystemInfo");    
					        while(systemInfoRows.hasNext()){
                                // Declared outside the try so the catch can log the name. It is
                                // still null if the failure happens before WORKSTATIONNAME is
                                // read.
                                String wsName = null;
                            // Each SystemInfo row is one workstation and gets its own try. A
                            // failure anywhere in building or handing over its data is counted in
                            // failedImportWorkstationsCount and logged, and the loop moves on to
                            // the next row. Failures outside this try, such as parsing a file or
                            // rewriting its IPs, leave the method and end the whole import.
                            try {
                                // The section map is built fresh for each workstation. Hashtable
                                // rejects null keys and values, so every put below must carry a
                                // non-null value.
                                Hashtable hashTable = new Hashtable();
                                Row systemInfoRow = (Row)(systemInfoRows.next());
                                wsName = (String) systemInfoRow.get("WORKSTATIONNAME");
                                Object wsId = systemInfoRow.get("WORKSTATIONID");

                                String serviceTag = (String) systemInfoRow.get("SERVICETAG");

                                // The Resources row shares its id with the workstation's
                                // WORKSTATIONID. Without it the next line throws and the
                                // workstation is counted as failed.
                                Row resourceRow = scannedDO.getRow("Resources", new Criteria(new Column("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL));

                                Object componentId = resourceRow.get("COMPONENTID");
                                Row domainRow = null;
                                if (scannedDO.containsTable("DomainInfo")) {
                                    // The first DomainInfo row of the file is used for every
                                    // workstation in that file. It is not matched by workstation
                                    // id.
                                    domainRow = scannedDO.getFirstRow("DomainInfo");
                                }


                                Row memoryrow = getRowFromScannedDO("MemoryInfo", wsId, scannedDO);
                                Row osiInfoRow = getRowFromScannedDO("OsInfo", wsId, scannedDO);

                                Row componentDefinitionRow = scannedDO.getRow("ComponentDefinition", new Criteria(new Column("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));


                                ComputerSystemInfo csiInfo = new ComputerSystemInfo();
                                csiInfo.setName(wsName);
                                csiInfo.setServiceTag(serviceTag);
                                csiInfo.setModel(componentDefinitionRow.getString("COMPONENTNAME"));
                                csiInfo.setManufacturer(systemInfoRow.getString("MANUFACTURER"));
                                csiInfo.setUserName(systemInfoRow.getString("LOGGEDUSER"));

                                csiInfo.setBiosManufacturer(systemInfoRow.getString("BIOSMANUFACTURER"));
                                csiInfo.setBiosName(systemInfoRow.getString("BIOSNAME"));
                                csiInfo.setBiosVersion(systemInfoRow.getString("BIOSVERSION"));
                                csiInfo.setSmBiosVersion(systemInfoRow.getString("SMBIOSVERSION"));
                                csiInfo.setBiosDate(systemInfoRow.getString("BIOSDATE"));
                                // A missing RAM_SLOTS_COUNT becomes the text "null" through
                                // String.valueOf(Object), and the same holds for CHASSISTYPEID
                                // below.
                                csiInfo.setMemorySlotsCount(String.valueOf(systemInfoRow.getLong("RAM_SLOTS_COUNT")));
                                csiInfo.setAgentId(systemInfoRow.getString("AGENTID"));
                                csiInfo.setLastAgentScanTime(systemInfoRow.getString("LASTAGENTSCANTIME"));
								csiInfo.setChassisType(String.valueOf(resourceRow.getLong("CHASSISTYPEID")));
                                csiInfo.setPrimaryIP(resourceRow.getString("PRIMARYIPADDRESS"));
                                csiInfo.setAgentVersion(systemInfoRow.getString("AGENTVERSION"));
                                csiInfo.setRemoteOffice(systemInfoRow.getString("REMOTEOFFICE"));
                                csiInfo.setLoggedOnUser(systemInfoRow.getString("LOGGEDONUSER"));
                                // DOMAINNAME wins over CANONICALNAME. When both are null, the
                                // domain name stays unset.
                                if (domainRow != null) {
                                    if(domainRow.getString("DOMAINNAME")!=null){
                                        csiInfo.setDomainName(domainRow.getString("DOMAINNAME"));
                                    }
                                    else if(domainRow.getString("CANONICALNAME") != null){
                                        csiInfo.setDomainName(domainRow.getString("CANONICALNAME"));
                                    }
                                }
								csiInfo.setLogicalCPUCount(systemInfoRow.getLong("LOGICALCPUCOUNT"));
                                if(systemInfoRow.getString("LASTBOOTTIME")!=null)
                                {
                                   // The stored text must be a decimal number. Anything else
                                   // throws NumberFormatException and fails this workstation. The
                                   // same applies to the two timestamps below.
                                   csiInfo.setLastBootTime(Long.valueOf(systemInfoRow.getString("LASTBOOTTIME")));
                                }
                                if(systemInfoRow.getString("LASTCONTACTTIME")!=null)
                                {
                                   csiInfo.setLastContactTime(Long.valueOf(systemInfoRow.getString("LASTCONTACTTIME")));
                                }
                                if(systemInfoRow.getString("AGENTINSTALLEDTIME")!=null)
                                {
                                     csiInfo.setAgentInstalledTime(Long.valueOf(systemInfoRow.getString("AGENTINSTALLEDTIME")));
                                }

                                if (memoryrow != null) {
                                    if (memoryrow.getLong("TOTALMEMORY") != null) {
                                        csiInfo.setTotalPhysicalMemory(memoryrow.getLong("TOTALMEMORY").toString());

                                    }
                                }


                                // The keys of hashTable are the section names handed to
                                // ScanDataAPIHandler.handleScanData. Most list sections are added
                                // only when they have at least one entry.
                                hashTable.put("Computer", csiInfo);

                                    ArrayList networkInfoList = new ArrayList();
                                    Iterator<Row> networkInfoRows = getRowsFromScannedDO("NetworkInfo", wsId, scannedDO);
                                      while(networkInfoRows.hasNext()){
                                          Row networkRow = networkInfoRows.next();
                                          Properties networkInfoProp = new Properties();
                                          setProperty(networkInfoProp, "IpAddress",networkRow.getString("IPADDRESS"));
                                          setProperty(networkInfoProp, "Name",networkRow.getString("NICNAME"));
                                          setProperty(networkInfoProp, "MACAddress",networkRow.getString("MACADDRESS"));
                                          setProperty(networkInfoProp, "DHCPEnabled",networkRow.get("IS_DHCP").toString());
                                          setProperty(networkInfoProp, "DHCPServer",networkRow.getString("DHCPSERVER"));
                                          setProperty(networkInfoProp, "Gateway",networkRow.getString("GATEWAY")); 
                                          setProperty(networkInfoProp, "Subnet",networkRow.getString("IPNETMASK")); 
                                          if( networkInfoProp.size()>0 ){
                                              NetworkInfo nwInfo = XMLUtil.getInstance().getNetworkInfo(networkInfoProp);
                                              if(nwInfo!=null){
												networkInfoList.add(nwInfo);
												// The same list object is put again after each
												// converted NIC, so the key exists only once at
												// least one NIC converted.
												hashTable.put("Network",networkInfoList);
											  }
                                          }
                                    }


                                if (osiInfoRow != null) {
                                    OperatingSystemInfo osiInfo = new OperatingSystemInfo();
                                    osiInfo.setName(osiInfoRow.getString("OSNAME"));
                                    osiInfo.setVersion(osiInfoRow.getString("VERSION"));
                                    osiInfo.setBuildNumber(osiInfoRow.getString("BUILDNUMBER"));
                                    osiInfo.setServicePackMajor(osiInfoRow.getString("SERVICEPACK"));
                                    osiInfo.setProductId(osiInfoRow.getString("PRODUCTID"));
                                    osiInfo.setOsArchitecture(osiInfoRow.getString("SYSTEMTYPE"));
									if (memoryrow != null) {
                                    if (memoryrow.getLong("VIRTUALMEMORY") != null) {
                                        // Virtual memory is divided by 1024 with integer division,
                                        // for example 8388608 becomes "8192".
                                        osiInfo.setTotalVirtualMemory(String.valueOf(memoryrow.getLong("VIRTUALMEMORY").longValue()/1024));

                                    }
									}
                                    hashTable.put("OperatingSystem", osiInfo);
                                }

                                ArrayList processorList = new ArrayList();
                                Iterator<Row> cpuInfo = getRowsFromScannedDO("ProcessorInfo", wsId, scannedDO);
                                while(cpuInfo.hasNext()){
                                    Row cpuRow  =  cpuInfo.next();            
                                    Properties cpuProp = new Properties();
                                    setProperty(cpuProp, "CPUName",cpuRow.getString("CPUNAME"));
                                    setProperty(cpuProp, "Manufacturer",cpuRow.getString("CPUVENDORINFO"));
                                    setProperty(cpuProp, "CPUManufacturer",cpuRow.getString("VENDOR"));
                                    setProperty(cpuProp, "CPUModel",cpuRow.getString("CPUMODEL"));
                                    setProperty(cpuProp, "CPUSerialNo",cpuRow.getString("CPUSERIALNUMBER"));
                                    setProperty(cpuProp, "CPUStepping",cpuRow.getString("CPUSTEPPING"));
                                    setProperty(cpuProp, "CPUCount",cpuRow.getLong("PROCESSORCOUNT"));
                                    setProperty(cpuProp, "NumberOfCores",cpuRow.getLong("NUMBEROFCORES"));
                                    Double cpuSpeed = cpuRow.getDouble("SPEED");
                                    if(cpuSpeed!=null){
                                      // The speed is scaled by 1000 and stays a Double, for
                                      // example 2.4 becomes 2400.0.
                                      setProperty(cpuProp, "CPUSpeed",(cpuSpeed*1000));
                                    }
                                    if (cpuProp.size()>0){
                                        processorList.add(cpuProp);
                                        
                                    }                                                    
                                }
                                if(processorList.size()>0){
                                    hashTable.put("CPU",processorList);
                                }

                                ArrayList motherboardList = new ArrayList();
                                Iterator<Row> motherboardInfo = getRowsFromScannedDO("MotherBoardInfo", wsId, scannedDO);
                                while(motherboardInfo.hasNext()){
                                    Row motherboardRow  =  motherboardInfo.next();            
                                    Properties motherboardProp = new Properties();
                                    setProperty(motherboardProp, "SerialNumber",motherboardRow.getString("SERIALNUMBER"));
                                    setProperty(motherboardProp, "Manufacturer",motherboardRow.getString("MANUFACTURER"));
                                    setProperty(motherboardProp, "Model",motherboardRow.getString("MODEL"));
                                    setProperty(motherboardProp, "Product",motherboardRow.getString("PRODUCT"));
                                    setProperty(motherboardProp, "Version",motherboardRow.getString("VERSION"));
                                    setProperty(motherboardProp, "InstalledDate",motherboardRow.getLong("INSTALLEDDATE"));
                                    setProperty(motherboardProp, "PartNumber",motherboardRow.getString("PARTNUMBER"));
                                    setProperty(motherboardProp, "PrimaryBusType",motherboardRow.getString("PRIMARYBUSTYPE"));
                                    setProperty(motherboardProp, "SecondaryBusType",motherboardRow.getString("SECONDARYBUSTYPE"));
                                    setProperty(motherboardProp, "DeviceStatus",motherboardRow.getString("DEVICESTATUS"));
                                    setProperty(motherboardProp, "Description",motherboardRow.getString("DESCRIPTION"));

                                    if (motherboardProp.size()>0){
                                        motherboardList.add(motherboardProp);
                                    }
                                }
                                if(motherboardList.size()>0){
                                    hashTable.put("MotherBoard",motherboardList);
                                }

                                ArrayList memoryModuleList = new ArrayList();
                                Iterator<Row> memoryModule = getRowsFromScannedDO("MemoryModuleInfo", wsId, scannedDO);
                                while(memoryModule.hasNext()){
                                    Row memoryModuleRow  =  memoryModule.next();            
                                    Properties memoryModuleProp = new Properties();
                                    setProperty(memoryModuleProp, "Capacity",memoryModuleRow.getLong("CAPACITY"));
                                    setProperty(memoryModuleProp, "DeviceLocator",memoryModuleRow.getString("SOCKETLABEL"));
                                    setProperty(memoryModuleProp, "BankLabel",memoryModuleRow.getString("BANKLABEL"));
                                    // The memory type text is stored as the id returned by
                                    // DiscoveryUtil, not as the raw text.
                                    setProperty(memoryModuleProp, "MemoryType",DiscoveryUtil.getInstance().getMemoryTypeId(memoryModuleRow.getString("MEMORYTYPE")));
                                    setProperty(memoryModuleProp, "Name",memoryModuleRow.getString("MODULETAG"));
                                    setProperty(memoryModuleProp, "Speed",memoryModuleRow.getLong("FREQUENCY"));
                                    if (memoryModuleProp.size()>0){
                                        memoryModuleList.add(memoryModuleProp);
                                    }                                
                                }
                                if(memoryModuleList.size()>0){
                                    hashTable.put("MemoryModule",memoryModuleList);
                                }

                                ArrayList hardDriveList = new ArrayList();
                                Iterator<Row> hardDriveInfo = getRowsFromScannedDO("HardDiskInfo", wsId, scannedDO);
                                while(hardDriveInfo.hasNext()){
                                        Row hardDriveRow  =  hardDriveInfo.next();            
                                        Properties hardDriveProp = new Properties();
                                        setProperty(hardDriveProp, "HDModel",hardDriveRow.getString("MODELNUMBER"));
                                        setProperty(hardDriveProp, "HDSize",hardDriveRow.getLong("CAPACITY"));
                                        setProperty(hardDriveProp, "HDSerialNumber",hardDriveRow.getString("SERIALNUMBER"));
                                        setProperty(hardDriveProp, "HDManufacturer",hardDriveRow.getString("MANUFACTURER"));
                                        if (hardDriveProp.size()>0){
                                            hardDriveList.add(hardDriveProp);
                                        }
                                }
                                if(hardDriveList.size()>0){
                                    hashTable.put("HardDisk",hardDriveList);
                                }

                                ArrayList physicalDriveInfoList = new ArrayList();
                                Iterator<Row> physicalDriveInfo = getRowsFromScannedDO("PhysicalDriveInfo", wsId, scannedDO);
                                while(physicalDriveInfo.hasNext()){
                                        Row physicalDriveInfoRow  =  physicalDriveInfo.next();            
                                        Properties physicalDriveInfoProp = new Properties();
                                        setProperty(physicalDriveInfoProp, "Name",physicalDriveInfoRow.getString("DRIVENAME"));
                                        setProperty(physicalDriveInfoProp, "Description",physicalDriveInfoRow.getString("DRIVE_TYPE"));
                                        setProperty(physicalDriveInfoProp, "Manufacturer",physicalDriveInfoRow.getString("MANUFACTURER"));
                                        setProperty(physicalDriveInfoProp, "Driver",physicalDriveInfoRow.getString("DRIVERVERSION"));
                                        if (physicalDriveInfoProp.size()>0){
                                            physicalDriveInfoList.add(physicalDriveInfoProp);
                                        }
                                }
                                if(physicalDriveInfoList.size()>0){
                                    hashTable.put("PhysicalDrive",physicalDriveInfoList);
                                }

                                ArrayList driveInfoList = new ArrayList();
                                Iterator<Row> driveInfo = getRowsFromScannedDO("DriveInfo", wsId, scannedDO);
                                while(driveInfo.hasNext()){
                                        Row driveInfoRow  =  driveInfo.next();            
                                        Properties driveInfoProp = new Properties();
                                        setProperty(driveInfoProp, "Name",driveInfoRow.getString("DRIVENAME"));
                                        setProperty(driveInfoProp, "Type",driveInfoRow.getString("DRIVETYPE"));
                                        setProperty(driveInfoProp, "Size",driveInfoRow.getLong("CAPACITY"));
                                        setProperty(driveInfoProp, "FreeSpace",driveInfoRow.getLong("FREESPACE"));
                                        setProperty(driveInfoProp, "SerialNumber",driveInfoRow.getString("SERIALNUMBER"));
                                        setProperty(driveInfoProp, "FileSystem",driveInfoRow.getString("FILESYSTEM"));
                                        setProperty(driveInfoProp, "RemoteHost",driveInfoRow.getString("REMOTEHOST"));
                                        setProperty(driveInfoProp, "RemotePath",driveInfoRow.getString("REMOTEPATH"));
                                        if (driveInfoProp.size()>0){
                                            driveInfoList.add(driveInfoProp);
                                        }
                                }
                                if(driveInfoList.size()>0){
                                    hashTable.put("LogicDrive",driveInfoList);
                                }

                                ArrayList printerInfoList = new ArrayList();
                                Iterator<Row> printerInfo = getRowsFromScannedDO("PrinterInfo", wsId, scannedDO);
                                while(printerInfo.hasNext()){
                                        Row printerInfoRow  =  printerInfo.next();            
                                        Properties printerInfoProp = new Properties();
                                        setProperty(printerInfoProp, "Name",printerInfoRow.getString("PRINTERNAME"));
                                        setProperty(printerInfoProp, "ServerName",printerInfoRow.getString("SERVERNAME"));
                                        setProperty(printerInfoProp, "Network",printerInfoRow.getString("PRINTERTYPE"));
                                        setProperty(printerInfoProp, "Default",printerInfoRow.getString("ISDEFAULTPRINTER"));
                                        setProperty(printerInfoProp, "Model",printerInfoRow.getString("PRINTERMODEL"));
                                        setProperty(printerInfoProp, "Location",printerInfoRow.getString("PRINTERLOCATION"));
                                        if (printerInfoProp.size()>0){
                                            printerInfoList.add(printerInfoProp);
                                        }
                                }
                                if(printerInfoList.size()>0){
                                    hashTable.put("Printer",printerInfoList);
                                }

                                Row keyboardInfoRow = getRowFromScannedDO("KeyboardInfo", wsId, scannedDO);
                                        if(keyboardInfoRow!=null){
                                            Properties keyboardProp = new Properties();
                                            setProperty(keyboardProp, "Name",keyboardInfoRow.getString("KEYBOARDTYPE"));
                                            if (keyboardProp.size()>0){
                                                hashTable.put("KeyBoard",keyboardProp);
                                            }
                                    }

                                Row mouseInfoRow = getRowFromScannedDO("MouseInfo", wsId, scannedDO);
                                        if(mouseInfoRow!=null){
                                            Properties mouseInfoProperty = new Properties();
                                            setProperty(mouseInfoProperty, "Name",mouseInfoRow.getString("MOUSETYPE"));
                                            setProperty(mouseInfoProperty, "ButtonsCount",mouseInfoRow.getLong("MOUSEBUTTONS"));  
                                            setProperty(mouseInfoProperty, "Manufacturer",mouseInfoRow.getString("MOUSEMANUFACTURER"));
                                            if (mouseInfoProperty.size()>0){
                                                hashTable.put("Mouse",mouseInfoProperty);
                                            }
                                    }


                                ArrayList monitorInfoList = new ArrayList();
                                Iterator<Row> monitorInfo = getRowsFromScannedDO("MonitorInfo", wsId, scannedDO);
                                while(monitorInfo.hasNext()){
                                        Row monitorInfoRow  =  monitorInfo.next();
                                        Properties monProperty = new Properties();
                                        setProperty(monProperty, "MonitorType",monitorInfoRow.getString("MONITORTYPE"));
                                        setProperty(monProperty, "Manufacturer",monitorInfoRow.getString("MANUFACTURER"));
                                        setProperty(monProperty, "Resolution",monitorInfoRow.getString("MAXRESOLUTION"));
                                        setProperty(monProperty, "SerialNumber",monitorInfoRow.getString("SERIALNUMBER"));
                                        if (monProperty.size()>0){
                                            monitorInfoList.add(monProperty);
                                        }
                                    }
                                if(monitorInfoList.size()>0){
                                    hashTable.put("Monitor", monitorInfoList);
                                }

                                ArrayList videoCardList = new ArrayList();
                                Iterator<Row> videoCard = getRowsFromScannedDO("MultiMediaInfo", wsId, scannedDO);
                                while(videoCard.hasNext()){
                                        Row videoCardRow  =  videoCard.next();
                                        Properties videoCardProp = new Properties();
                                        setProperty(videoCardProp, "VideoCardName",videoCardRow.getString("VIDOECARDNAME"));
                                        setProperty(videoCardProp, "VideoCardChipset",videoCardRow.getString("VIDOECARDCHIPSET"));
                                        setProperty(videoCardProp, "VideoCardMemory",videoCardRow.getLong("VIDEOCARDMEMORY"));
                                        if (videoCardProp.size()>0){
                                            videoCardList.add(videoCardProp);
                                        }
                                }
                                if(videoCardList.size()>0){
                                    hashTable.put("VideoCard", videoCardList);
                                }

                                Row soundCard = getRowFromScannedDO("SoundCardInfo", wsId, scannedDO);
                                        if(soundCard!=null){
                                            Properties soundCardProp = new Properties();
                                            setProperty(soundCardProp, "SoundCardName",soundCard.getString("SOUNDCARDNAME"));
                                            if (soundCardProp.size()>0){
                                                hashTable.put("SoundCard", soundCardProp);
                                            }
                                    }

                                ArrayList serialPortList = new ArrayList();
                                Iterator<Row> serialPort = getRowsFromScannedDO("PortInfo", wsId, scannedDO);
                                while(serialPort.hasNext()){
                                        Row serialPortRow  =  serialPort.next();            
                                        Properties serialPortProp = new Properties();
                                        setProperty(serialPortProp, "Name",serialPortRow.getString("PORTNAME"));
                                        setProperty(serialPortProp, "Status",serialPortRow.getString("PORTSTATUS"));
                                        if (serialPortProp.size()>0){
                                            serialPortList.add(serialPortProp);
                                        }
                                }
                                if(serialPortList.size()>0){
                                   hashTable.put("SerialPort",serialPortList);
                                }


                                ArrayList USBList = new ArrayList();
                                Iterator<Row> USBs = getRowsFromScannedDO("UsbInfo", wsId, scannedDO);
                                while(USBs.hasNext()){
                                        Row USB  =  USBs.next();            
                                        Properties USBProp = new Properties();
                                        setProperty(USBProp, "Name",USB.getString("USBNAME"));
                                        if (USBProp.size()>0){
                                            USBList.add(USBProp);
                                        }
                                }
                                if(USBList.size()>0){
                                   hashTable.put("USB",USBList);
                                }

                                
                                ArrayList usersAccountList = new ArrayList();
                                Iterator<Row> usersAccount = getRowsFromScannedDO("UsersAccountInfo", wsId, scannedDO);
                                while(usersAccount.hasNext()){
                                        Row usersAccountRow  =  usersAccount.next();            
                                        Properties usersAccountProp = new Properties();
                                        setProperty(usersAccountProp, "SID",usersAccountRow.getString("SID"));
                                        setProperty(usersAccountProp, "Name",usersAccountRow.getString("USERNAME"));
                                        setProperty(usersAccountProp, "Domain",usersAccountRow.getString("DOMAINNAME"));
                                        setProperty(usersAccountProp, "FullName",usersAccountRow.getString("FULLNAME"));
                                        setProperty(usersAccountProp, "Description",usersAccountRow.getString("DESCRIPTION"));
                                        setProperty(usersAccountProp, "Status",usersAccountRow.getString("STATUS"));
                                        setProperty(usersAccountProp, "LocalAccount",usersAccountRow.getBoolean("LOCALACCOUNT"));
                                        if (usersAccountProp.size()>0){
                                            usersAccountList.add(usersAccountProp);
                                        }
                                }
                                if(usersAccountList.size()>0){
                                   hashTable.put("UsersAccount",usersAccountList);
                                }
                                     
                                
                                Properties resProps = new Properties();
    							if (wsName != null) {
                                    resProps.setProperty("ComputerName", wsName);
                                }
                                if (serviceTag != null) {
                                    resProps.setProperty("serviceTag", serviceTag);
                                }
                                String agentId=systemInfoRow.getString("AGENTID");
                                if (agentId != null) {
                                    resProps.setProperty("AgentId", agentId);
                                }
                                String agentPort=systemInfoRow.getString("AGENTPORT");
                                if (agentPort != null) {
                                    resProps.setProperty("AgentPort", agentPort);
                                }
                                String lastAgentScanTime=systemInfoRow.getString("LASTAGENTSCANTIME");
                                if (lastAgentScanTime != null) { 
                                    resProps.setProperty("LastScanTime", lastAgentScanTime);
                                }
                                String agentVersion=systemInfoRow.getString("AGENTVERSION");
                                if (agentVersion != null) {
                                    resProps.setProperty("Version", agentVersion);
                                }	
                                
                                
                                // Only the first NetworkInfo row of the workstation supplies the
                                // MAC entry of AgentTaskInfo.
                                Row networkinfo = getRowFromScannedDO("NetworkInfo", wsId, scannedDO);
                                if (networkinfo != null) {
                                    String netinfo = networkinfo.getString("MACADDRESS");
                                    if (netinfo != null) {
                                        StringTokenizer st = new StringTokenizer(netinfo, "###");
                                        resProps.setProperty("MacAddress", String.valueOf(st));
                                    }
                                }
                                // AgentTaskInfo is a one-element list wrapping resProps, and is
                                // added only when at least one agent field was present.
                                if (!resProps.isEmpty()) {
                                    ArrayList agentInfoList = new ArrayList();
                                    agentInfoList.add(resProps);
                                    hashTable.put("AgentTaskInfo", agentInfoList);
                                }
								
                                
                                Properties resInfoProp = new Properties();
                                Long warrantyExpiryDate = resourceRow.getLong("WARRANTYEXPIRY");
                                if(warrantyExpiryDate!=null){
									resInfoProp.setProperty("WarrantyExpiry", String.valueOf(warrantyExpiryDate));
								}
                                Long acquisitionDate = resourceRow.getLong("ACQUISITIONDATE");
                                if(acquisitionDate!=null){
									resInfoProp.setProperty("AcquisitionDate", String.valueOf(acquisitionDate));
								}
                                Long expiryDate = resourceRow.getLong("EXPIRYDATE");
                                if(expiryDate!=null){
									resInfoProp.setProperty("ExpiryDate", String.valueOf(expiryDate));
								}
								// The three resource dates are passed on as their raw long values
								// in text form.
								if (!resInfoProp.isEmpty()) {
									ArrayList resourceInfoList = new ArrayList();
                                    resourceInfoList.add(resInfoProp);
                                    hashTable.put("Resources_Info", resourceInfoList);
                                }

                                String scanscriptversion = systemInfoRow.getString("SCANSCRIPTVERSION");
                                if(scanscriptversion!=null){
                                Properties scanScriptInfo = new Properties();
                                scanScriptInfo.setProperty("version", scanscriptversion);

                                hashTable.put("scanScriptInfo", scanScriptInfo);
                                }

                                // VMHost is set to true only when this workstation has a VMHosts
                                // row. VMHostType and InstalledVms are added only when their
                                // values exist.
                                if (scannedDO.containsTable("VMHosts")) {
                                Row vmHostRow = scannedDO.getRow("VMHosts", new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"), wsId, QueryConstants.EQUAL));
                                if (vmHostRow != null) {
                                    hashTable.put("VMHost", true);
                                    Object serverTypeId = vmHostRow.get("SERVERTYPEID");
                                    String serverType = (String) scannedDO.getValue("VMServerTypes","SERVERTYPE", new Criteria(Column.getColumn("VMServerTypes","TYPEID"), serverTypeId, QueryConstants.EQUAL));
                                    if (serverType != null) {
                                        hashTable.put("VMHostType", serverType);
                                    }
                                    Long vmC = vmHostRow.getLong("INSTALLEDVMS");
                                    if (vmC != null) {
                                    hashTable.put("InstalledVms", vmC);
                                    }
                                }
                                }

            					ArrayList vmList = new ArrayList();
                                // VMInfo rows are matched by HOSTID, so this lists the VMs hosted
                                // on this workstation.
                                Iterator<Row> vmInfo = scannedDO.getRows("VMInfo",new Criteria(Column.getColumn("VMInfo","HOSTID"),wsId, QueryConstants.EQUAL));
                                while(vmInfo.hasNext()){

                                    Row row = vmInfo.next();
                                    String vmname = null;
                                    // The VM's own workstation name is looked up through two data
                                    // objects. The VM's UVH pattern is found in the scan file, the
                                    // same pattern is found in the relationships file to get that
                                    // file's id, and that id selects the SystemInfo row. A missing
                                    // row at any step throws and fails the whole workstation.
                                    if(vmRelationDO !=null){
                                        Object vmInfoId = row.get("VMINFOID");

                                        String uvhPattern = scannedDO.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues","GENVALUES"),vmInfoId, QueryConstants.EQUAL)).getString("PATTERN");
                                        Object uvhIdForVMInfo = vmRelationDO.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues","PATTERN"),uvhPattern, QueryConstants.EQUAL)).get("GENVALUES");

                                        vmname = vmRelationDO.getRow("SystemInfo",new Criteria(Column.getColumn("VMInfo","VMINFOID"),uvhIdForVMInfo, QueryConstants.EQUAL)).getString("WORKSTATIONNAME");
                                    }
            						Properties vmProp = new Properties();
            						setVMProp(vmProp, "VMName", (String) row.get("VMNAME"));
                                    if(vmname!=null)  setVMProp(vmProp, "Name", vmname);
            						setVMProp(vmProp, "VMIPAddress",  (String) row.get("VMIPADDRESS"));
            						setVMProp(vmProp, "CPUReservation",  (Long) row.get("CPURESERVATION"));
            						setVMProp(vmProp, "CPULimit",  (String) row.get("CPULIMIT"));
            						setVMProp(vmProp, "CPUReservationInPercentage",  (Integer)row.get("CPURESERVATIONINPERCENTAGE"));
            						setVMProp(vmProp, "CPULimitInPercentage",  (Integer) row.get("CPULIMITINPERCENTAGE"));
            						setVMProp(vmProp, "CPUShares",  (Integer) row.get("CPUSHARES"));
            						setVMProp(vmProp, "CPUSharesLevel",  (String) row.get("CPUSHARESLEVEL"));
            						setVMProp(vmProp, "CPUConfigured",  (String) row.get("CPUCONFIGURED"));
                                    if(row.get("MEMORYRESERVATION")!=null){
                                        Long memoryReservation = (Long)row.get("MEMORYRESERVATION");
                                        // Bytes to megabytes with 1048576 = 1024 * 1024,
                                        // truncating, for example 536870912 becomes 512.
                                        Long memoryReservationInMB = memoryReservation/(long)(1048576);
                                        setVMProp(vmProp, "MemoryReservation",  memoryReservationInMB);
                                    }
            			    		setVMProp(vmProp, "MemoryLimit",  (String) row.get("MEMORYLIMIT"));
            						setVMProp(vmProp, "MemoryShares",  (Integer) row.get("MEMORYSHARES"));
            						setVMProp(vmProp, "MemorySharesLevel",  (String) row.get("MEMORYSHARESLEVEL"));
            						setVMProp(vmProp, "MemoryConfigured",  (String) row.get("MEMORYCONFIGURED"));
                                    // A VM row with every field null adds nothing to the list.
                                    if (vmProp.size() > 0) {
                                        vmList.add(vmProp);
            				    	}
                                }
            				    if (!vmList.isEmpty()) {
                                    hashTable.put    ("VirtualMachines", vmList);
            					}

                                Row assetActivityFieldRow = scannedDO.getRow("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField","RESOURCEID"), wsId, QueryConstants.EQUAL));
                                if (assetActivityFieldRow != null) {
                                    Row operationStatusRow = scannedDO.getRow("OperationStatus",  assetActivityFieldRow);

                                    // Null status or history text is replaced with "" because
                                    // Hashtable does not accept null values.
                                    hashTable.put("status", operationStatusRow==null ? "" :operationStatusRow.getString("NAME"));
                                    hashTable.put("auditComment", assetActivityFieldRow.getString("HISTORY_DESCRIPTION") ==null?"" : assetActivityFieldRow.getString("HISTORY_DESCRIPTION"));
                                }

   
                                // softwareData caches software name to server SOFTWAREID, and
                                // lives only for this workstation. swMeteringHash maps software
                                // name to its list of per-user metering entries.
                                ArrayList softwareLt = new ArrayList();
                                Hashtable softwareData = new Hashtable();
								Hashtable swMeteringHash = new Hashtable();
                                Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), wsId, QueryConstants.EQUAL);
                                Iterator softwareInfoRows  =  scannedDO.getRows("SoftwareInfo", criteria);
                                while(softwareInfoRows.hasNext()) {
                                        Row softwareInfoRow  =  (Row)softwareInfoRows.next();
                                        Object softwareId  =  softwareInfoRow.get("SOFTWAREID");


                                        Row softwareListRow  =  new Row("SoftwareList");
                                        softwareListRow.set("SOFTWAREID", softwareId);
                                        softwareListRow = (Row)scannedDO.findRow(softwareListRow);
                                        if (softwareListRow != null) {
                                                String softwareName  =  (String)softwareListRow.get("SOFTWARENAME");
                                                // When a reconciled id exists, its name replaces the
                                                // scanned name for both the server lookup and the
                                                // entry added to softwareLt.
                                                Long swId = SoftwareUtil.getInstance().getReconciledSwId(softwareName);
                                                if (swId != null) {
                                                    softwareName = SoftwareUtil.getInstance().getSoftwareName(swId);
                                                }
                                                // The skip covers only names already cached in
                                                // softwareData for this workstation, and the cache
                                                // fills only when the server has a match. A repeated
                                                // name the server does not know is added to
                                                // softwareLt again. Because this continue jumps past
                                                // the metering block below, a skipped duplicate
                                                // contributes no metering data.
                                                swId = (Long)softwareData.get(softwareName);
                                                if(swId  !=  null){
                                                        continue;
                                                }
                                                criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARENAME"), softwareName,QueryConstants.EQUAL, false);
                                                // The lookup goes to the server's SoftwareList, not
                                                // to the scan file. Only names found there are
                                                // cached.
                                                DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
                                                if (swListDO.containsTable("SoftwareList")) {
                                                    Row swListRow = swListDO.getFirstRow("SoftwareList");
                                                    swId = (Long) swListRow.get("SOFTWAREID");
                                                    softwareData.put(softwareName, swId);
                                                }

                                                Row softwareMfgRow  =  new Row("SoftwareManufacturer");
                                                softwareMfgRow.set("SWMANUFACTURERID", softwareListRow.get("SWMANUFACTURERID"));
                                                softwareMfgRow = (Row)scannedDO.findRow(softwareMfgRow);
                                                String sMan = null;
                                                if (softwareMfgRow != null){
                                                        sMan = (String)softwareMfgRow.getString("NAME");
                                                }

                                                String sDesc = (String)softwareListRow.get("DESCRIPTION");
                                                String sLocation = (String)softwareInfoRow.getString("LOCATION");
                                                String sSize = (String)softwareInfoRow.getString("FILESIZE");
                                                String sVersion = (String)softwareInfoRow.getString("FILEVERSION");
                                                Long sTime = (Long)softwareInfoRow.getLong("FILECREATEDTIME");
                                                String productId = null;
                                                String productKey = null;

                                                Row swinstallationKeyInfoRow  =  new Row("SWInstallationKeyInfo");
                                                swinstallationKeyInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
                                                swinstallationKeyInfoRow = (Row)scannedDO.findRow(swinstallationKeyInfoRow);
                                                if (swinstallationKeyInfoRow != null){
                                                productId = (String)swinstallationKeyInfoRow.getString("PRODUCTID");
                                                productKey = (String)swinstallationKeyInfoRow.getString("PRODUCTKEY");
                                                }
                                                Properties softProp = new Properties();
                                                softProp.put("Name", softwareName);
                                                if(sLocation != null){
                                                softProp.put("Location", sLocation);
                                                }
                                                if(sTime != null){
                                                softProp.put("InstallDate", sTime);
                                                }
                                                if(sVersion != null){
                                                softProp.put("Version", sVersion);
                                                }
                                                if(sSize != null){
                                                softProp.put("Size", sSize);
                                                }
                                                if(sDesc != null){
                                                softProp.put("Description", sDesc);
                                                }
                                                if(sMan != null){
                                                softProp.put("Vendor", sMan);
                                                }
                                                if(productId != null){
                                                softProp.put("ProductID", productId);
                                                }
                                                if(productKey != null){
                                                softProp.put("ProductKey", productKey);
                                                }
                                                // Software in the "Operating System" category is
                                                // always marked with usage type "Frequently".
                                                if(CommonAssetUtil.getInstance().getSoftwareCategoryId("Operating System").equals(softwareListRow.getLong("SOFTWARECATEGORYID"))) {
                                                    softProp.put("SOFTWAREUSAGETYPEID", "Frequently");
                                                }
                                                if(softProp.containsKey("Name")){
                                                softwareLt.add(softProp);
                                                }
                                        }

										/**Software Metering Details */
										ArrayList meterUsersList = new ArrayList();       
										// Metering runs for every SoftwareInfo row reached here,
										// whether or not its SoftwareList row was found above.
										Criteria c1 = new Criteria(Column.getColumn("SWMeteringData","SOFTWAREINFOID"),softwareInfoRow.get("SOFTWAREINFOID"),QueryConstants.EQUAL);
										Iterator rows = scannedDO.getRows("SWMeteringData",c1);					
										while (rows.hasNext()) {
											Row meteringRow = (Row) rows.next();
											Long startUsedTime = meteringRow.getLong("STARTUSEDTIME");
											Long lastUsed = meteringRow.getLong("LASTUSED");
											Long runCount = meteringRow.getLong("RUNCOUNT");
											Long runTime = meteringRow.getLong("RUNTIME");
											Object userId = meteringRow.get("USERID");

											Row userAccRow = new Row("UsersAccountInfo");
											userAccRow.set("USERID", userId);
											userAccRow = (Row) scannedDO.findRow(userAccRow);
											// The user SID is taken from UsersAccountInfo in the
											// scan file, matched by the metering row's USERID.
											String sid = userAccRow.getString("SID");

											Properties softMetProp = new Properties();
											if (startUsedTime != null) {
												softMetProp.setProperty("StartTime", String.valueOf(startUsedTime));
											}
											if (lastUsed != null) {
												softMetProp.setProperty("LastUsed", String.valueOf(lastUsed));
											}
											if (runCount != null) {
												softMetProp.setProperty("RunCount", String.valueOf(runCount));
											}
											if (runTime != null) {
												softMetProp.setProperty("RunTime", String.valueOf(runTime));
											}
											if (sid != null) {
												softMetProp.setProperty("SID", sid);
											}
											meterUsersList.add(softMetProp);
										}
										if (!meterUsersList.isEmpty()) {
											String softwareName = (String) softwareListRow.get("SOFTWARENAME");
											swMeteringHash.put(softwareName, meterUsersList);
										}
										/**End of Software Metering Details */
                                }


                                ArrayList hotfixArrList = new ArrayList();
                                Criteria hotfixCriteria  =  new Criteria(Column.getColumn("SystemHotFixInfo","WORKSTATIONID"), wsId, QueryConstants.EQUAL);
                                Iterator systemHotfixInfoRows =  scannedDO.getRows("SystemHotFixInfo", hotfixCriteria);
                                while(systemHotfixInfoRows.hasNext()){
                                        Row  systemHotfixInfoRow =    (Row)systemHotfixInfoRows.next();
                                        Object hotfixId =  systemHotfixInfoRow.get("HOTFIXID");


                                        Row hotfixListRow  =  new Row("HotFixList");
                                        hotfixListRow.set("HOTFIXID",hotfixId);
                                        hotfixListRow = (Row)scannedDO.findRow(hotfixListRow);
                                        if(hotfixListRow != null){
                                                String hotfixName = (String)hotfixListRow.get("HOTFIXNAME");
                                                // Each hotfix name is looked up on the server. A
                                                // known hotfix reuses the server's HOTFIXID,
                                                // otherwise the scanned HotFixList row is added
                                                // there and the id from the returned data object is
                                                // used.
                                                hotfixCriteria  =  new Criteria(Column.getColumn("HotFixList", "HOTFIXNAME"),hotfixName, QueryConstants.EQUAL, false);
                                                DataObject hfListDO = persistenceRemote.get("HotFixList", hotfixCriteria);
                                                if (hfListDO.containsTable("HotFixList")) {
                                                    Row hfListRow = hfListDO.getFirstRow("HotFixList");
                                                    Long hfId = (Long)hfListRow.get("HOTFIXID");
                                                    // The scan row is rewritten to point at the server's
                                                    // hotfix id and the workstation's resource id.
                                                    systemHotfixInfoRow.set("HOTFIXID", hfId);
                                                    systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                                                    Properties hotfixProp = new Properties();
												
                                                    String HotFixID = hfListRow.getString("HOTFIXNAME");
                                                    String  Description = hfListRow.getString("DESCRIPTION");
                                                    String InstalledBy = systemHotfixInfoRow.getString("INSTALLEDBY");
                                                    String InstalledOn = systemHotfixInfoRow.getString("INSTALLEDON");
                                                    if(HotFixID != null){
                                                        hotfixProp.put("HotFixID", HotFixID);
                                                    }
                                                    if(Description != null){
                                                        hotfixProp.put("Description", Description);
                                                    }
                                                    if(InstalledBy != null){
                                                        hotfixProp.put("InstalledBy", InstalledBy);
                                                    }
                                                    if(InstalledOn != null){
                                                        hotfixProp.put("InstalledOn", InstalledOn);
                                                    }
                                                    hotfixArrList.add(hotfixProp);                                               
                                                }
                                                else{
                                                    // persistenceRemote.add returns the stored data
                                                    // object, and the generated HOTFIXID is read from it
                                                    // on the next lines.
                                                    DataObject temDO  =  persistenceRemote.constructDataObject();
                                                    temDO.addRow(hotfixListRow);
                                                    temDO  =  persistenceRemote.add(temDO);
                                                    hotfixListRow = temDO.getFirstRow("HotFixList");
                                                    systemHotfixInfoRow.set("HOTFIXID", hotfixListRow.get("HOTFIXID"));
                                                    systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                                                    Properties hotfixProp = new Properties();
												
                                                    String HotFixID = hotfixListRow.getString("HOTFIXNAME");
                                                    String  Description = hotfixListRow.getString("DESCRIPTION");
                                                    String InstalledBy = systemHotfixInfoRow.getString("INSTALLEDBY");
                                                    String InstalledOn = systemHotfixInfoRow.getString("INSTALLEDON");
                                                    if(HotFixID != null){
                                                        hotfixProp.put("HotFixID", HotFixID);
                                                    }
                                                    if(Description != null){
                                                        hotfixProp.put("Description", Description);
                                                    }
                                                    if(InstalledBy != null){
                                                        hotfixProp.put("InstalledBy", InstalledBy);
                                                    }
                                                    if(InstalledOn != null){
                                                        hotfixProp.put("InstalledOn", InstalledOn);
                                                    }
                                                    hotfixArrList.add(hotfixProp);
                                                    Object hofixId=hotfixListRow.get("HOTFIXID");
                                                    Criteria hotfixSWInfoCriteria  =  new Criteria(Column.getColumn("HotFixSoftwareInfo","HOTFIXID"), hofixId, QueryConstants.EQUAL);
                                                    Iterator hotfixSoftwareInfoRows  =  scannedDO.getRows("HotFixSoftwareInfo", hotfixSWInfoCriteria);
                                                    while(hotfixSoftwareInfoRows.hasNext()) {
                                                            Row hotfixSoftwareInfoRow  =  (Row)hotfixSoftwareInfoRows.next();
                                                            Object softwareId  =  hotfixSoftwareInfoRow.get("SOFTWAREID");

                                                            Row swListRow  =  new Row("SoftwareList");
                                                            swListRow.set("SOFTWAREID", softwareId);

                                                            swListRow = (Row)scannedDO.findRow(swListRow);
                                                            String softwareName  =  (String)swListRow.get("SOFTWARENAME");
                                                            // The name-to-id cache from the software pass is
                                                            // reused here, and a miss is looked up on the server
                                                            // and cached. The SOFTWAREID of the scanned row is
                                                            // replaced only when an id is found.
                                                            Long swId = (Long)softwareData.get(softwareName);
                                                            if(swId==null) {
                                                                criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWARENAME"), softwareName,QueryConstants.EQUAL, false);
                                                                DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
                                                                if (swListDO.containsTable("SoftwareList")) {
                                                                    swListRow = swListDO.getFirstRow("SoftwareList");
                                                                    swId = (Long) swListRow.get("SOFTWAREID");
                                                                    softwareData.put(softwareName, swId);
                                                                }
                                                            }

                                                            if(swId != null) {
                                                            hotfixSoftwareInfoRow.set("SOFTWAREID", swId);
                                                            }

                                                    }


                                                }
                                             }

                                   }

                                if(hotfixArrList.isEmpty()){
                                } else{
                                hashTable.put("HotFix", hotfixArrList);
                                }

                                // One DiscoveryObject is created per workstation. props is a
                                // HashMap, so a null serviceTag is allowed there even though it is
                                // kept out of hashTable.
                                DiscoveryObject disObj = new DiscoveryObject(wsName);                                
                                HashMap props = new HashMap();
                                props.put("workstation", wsName);
                                props.put("serviceTag", serviceTag);
                                props.put("scanType","Distributed asset Scan");
                                props.put("siteId",siteId);
                                
                                // All sections, the software list and the metering map are handed
                                // over in one call. An exception from it counts this workstation
                                // as failed.
                                ScanDataAPIHandler.getInstance().handleScanData(disObj, props, hashTable, softwareLt, swMeteringHash);
                            }
                            catch (Exception e) {
                                // The count is per SystemInfo row, not per file, so a file holding
                                // several workstations can add more than one.
                                failedImportWorkstationsCount++;
                                logger.log(Level.INFO,"Wsname : "+wsName);
                                e.printStackTrace();
                                DistributedScanLoggerAction.importLog("Workstation : "+wsName+ e.getMessage());
                            }
                        }
                    }
                }
            }
        // Elapsed time in milliseconds for the whole import, including workstations that failed.
        logger.log(Level.INFO,"Time taken to import workstations "+(System.currentTimeMillis()-currentTime));
        // Zero means every workstation row reached handleScanData without an exception.
        return  failedImportWorkstationsCount;

    }

    /**
     * Null values are skipped because Properties, being a Hashtable, rejects them. Non-null values
     * keep their own type (Long, Integer, String) rather than being turned into text.
     */
    private void setVMProp(Properties prop, String key, Object value) throws Exception {
		if(value!=null)
		{
			prop.put(key, value);
		}
	}
}
