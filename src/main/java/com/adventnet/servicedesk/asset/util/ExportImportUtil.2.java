package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes asset scan data as UTF-8 XML files into a per-export directory under the server root's
 * "exportimport" folder. One file holds domain and organizational unit data, and one file is
 * written per batch of workstations.
 */
public class ExportImportUtil {

    private static Logger logger;

    /**
     * cTime only names the output directory, while the wall clock at entry times the run. Writing
     * goes straight into the target directory, so it must already exist. FileOutputStream throws
     * if the parent directory is missing, which aborts the export.
     */
    public void exportWorkstations(Long cTime) throws Exception {
        logger.log(Level.INFO, "exportWorkstations called");
        long currentTime = System.currentTimeMillis();
        // The pattern has minute resolution, so two exports given cTime values within the same
        // minute share a directory. Files with matching names are then overwritten.
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm");
        // getRootDir() is joined to "exportimport" with no separator, so the root dir value has to
        // end with one for the path to land inside it.
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata_" + dateTime;
        SelectQueryImpl sqImpl_domain = new SelectQueryImpl(Table.getTable("DomainInfo"));
        String dId[] = {"DOMAINID"};
        Join dJoin = new Join("DomainInfo","ADOrganizationalUnits",dId, dId, 1);
        sqImpl_domain.addJoin(dJoin);
        String ouId[] = {"OUID"};
        Join adOUJoin = new Join("ADOrganizationalUnits","ADOUsRelationInfo",ouId, ouId, 1);
        sqImpl_domain.addJoin(adOUJoin);
        sqImpl_domain.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
        sqImpl_domain.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "*"));
        DataObject domainDO = DataAccessUtil.getInstance().get(sqImpl_domain);
        // Server settings are fetched separately and folded into the domain data, so they travel
        // in the same domain XML file.
        Criteria serverConfigCriteria = new Criteria(new Column("CentralServerSettings", "SITENAME"), null, 1);
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("CentralServerSettings",serverConfigCriteria);
        // The merge happens before the emptiness check below, so the domain file is written even
        // when only server settings were found.
        if(!serverConfigDO.isEmpty()){
            domainDO.merge(serverConfigDO);
        }
        if(!domainDO.isEmpty()){
            domainDO = this.removeAllUnwantedCharacters(domainDO);
            Do2XmlConverter.transform(domainDO, new FileOutputStream(directory + File.separator + "scandata_domainInfo.xml"),"scandata_domainInfo",false,null,true, "UTF-8");
        }
        DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);
        if(systemInfoDO.containsTable("SystemInfo")){
            // This row count is what lets the loop detect the last, possibly partial batch.
            int totalRowsCount = systemInfoDO.size("SystemInfo");
            int totalCount = 0;
            int count = 0;
            // Holds the ids of the current batch. The batch size of 25 must match both the flush
            // check and the bound on count.
            Long wsIdArray[] = new Long[25];
            Iterator systemInfoRows = systemInfoDO.getRows("SystemInfo");
            while(systemInfoRows.hasNext()){
                Row systemInfoRow = (Row) systemInfoRows.next();
                Long wsId = (Long) systemInfoRow.get("WORKSTATIONID");
                // count is reset to 0 whenever it reaches 25, so the index stays between 0 and 24
                // while filling.
                if(count < 25){
                    wsIdArray[count] = wsId;
                }
                count++;totalCount++;
                // Workstations are exported in batches of 25, plus a final partial batch
                if(count==25||totalCount==totalRowsCount){
                    // Every query in this block filters on the same wsIdArray, so each merged
                    // result covers only the current batch. In a final partial batch the unused
                    // slots are null. For example, 60 workstations give batches of 25, 25 and 10,
                    // and the last array carries 15 nulls.
                    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    String workstationId[] = {"WORKSTATIONID"};
                    Join join = new Join("SystemInfo","SystemInfoDomain",workstationId, workstationId, 1);
                    sqImpl.addJoin(join);
                    String domainId[] = {"DOMAINID"};
                    Join domainJoin = new Join("SystemInfoDomain","DomainInfo",domainId, domainId, 1);
                    sqImpl.addJoin(domainJoin);
                    String resourceId[] = {"RESOURCEID"};
                    // SystemInfo's WORKSTATIONID is matched against Resources' RESOURCEID, so a
                    // workstation id doubles as its resource id.
                    Join resourceJoin = new Join("SystemInfo","Resources",workstationId, resourceId, 1);
                    sqImpl.addJoin(resourceJoin);
                    String componentId[] = {"COMPONENTID"};
                    Join compDefJoin = new Join("Resources","ComponentDefinition",componentId, componentId, 1);
                    sqImpl.addJoin(compDefJoin);
                    String resourceStateId[] = {"RESOURCESTATEID"};
                    Join resourceStateJoin = new Join("Resources","ResourceState",resourceStateId, resourceStateId, 1);
                    sqImpl.addJoin(resourceStateJoin);
                    Join systemUserInfoJoin = new Join("SystemInfo","SystemUserInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(systemUserInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemUserInfo", "*"));
                    // This criteria is built on SystemInfo.WORKSTATIONID and is reused by every
                    // later query rooted at SystemInfo. Tables queried on their own get their own
                    // criteria further down.
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsIdArray,8);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO = DataAccessUtil.getInstance().get(sqImpl);
                    // The remaining child tables are fetched in several separate queries rather
                    // than added to this one. Each result is merged into scanDO.
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join memoryInfoJoin = new Join("SystemInfo","MemoryInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(memoryInfoJoin);
                    Join memoryModuleInfoJoin = new Join("SystemInfo","MemoryModuleInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(memoryModuleInfoJoin);
                    Join osInfoJoin = new Join("SystemInfo","OsInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(osInfoJoin);
                    Join osHotfixInfoJoin = new Join("SystemInfo","OsHotFixInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(osHotfixInfoJoin);
                    Join networkInfoJoin = new Join("SystemInfo","NetworkInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(networkInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("OsHotFixInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw23 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw23);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join processorInfoJoin = new Join("SystemInfo","ProcessorInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(processorInfoJoin);
                    Join motherboardInfoJoin = new Join("SystemInfo","MotherBoardInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(motherboardInfoJoin);
                    Join keyboardInfoJoin = new Join("SystemInfo","KeyboardInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(keyboardInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("ProcessorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MotherBoardInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("KeyboardInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw1 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw1);
                    
                    // DriveInfo, HardDiskInfo and PhysicalDriveInfo are queried directly rather
                    // than joined from SystemInfo. Their filter is therefore built on each table's
                    // own WORKSTATIONID column.
                    Criteria driveCriteria = new Criteria(Column.getColumn("DriveInfo", "WORKSTATIONID"), wsIdArray,8);
                    sqImpl = new SelectQueryImpl(Table.getTable("DriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("DriveInfo", "*"));
                    sqImpl.setCriteria(driveCriteria);
                    DataObject driveInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(driveInfoDO);
                            
                    Criteria hdCriteria = new Criteria(Column.getColumn("HardDiskInfo", "WORKSTATIONID"), wsIdArray,8);
                    sqImpl = new SelectQueryImpl(Table.getTable("HardDiskInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "*"));
                    sqImpl.setCriteria(hdCriteria);
                    DataObject hardDiskInfoDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(hardDiskInfoDO);
                    
                    Criteria pdCriteria = new Criteria(Column.getColumn("PhysicalDriveInfo", "WORKSTATIONID"), wsIdArray,8);
                    sqImpl = new SelectQueryImpl(Table.getTable("PhysicalDriveInfo"));
                    sqImpl.addSelectColumn(Column.getColumn("PhysicalDriveInfo", "*"));
                    sqImpl.setCriteria(pdCriteria);
                    DataObject physicalDriveDO = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(physicalDriveDO);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join monitorInfoJoin = new Join("SystemInfo","MonitorInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(monitorInfoJoin);
                    Join mouseInfoJoin = new Join("SystemInfo","MouseInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(mouseInfoJoin);
                    Join networkDomainInfoJoin = new Join("SystemInfo","NetworkDomainInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(networkDomainInfoJoin);
                    Join networkDnsInfoJoin = new Join("SystemInfo","NetworkDnsInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(networkDnsInfoJoin);
                    Join printerInfoJoin = new Join("SystemInfo","PrinterInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(printerInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("MonitorInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MouseInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDomainInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("NetworkDnsInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("PrinterInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw2 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw2);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join portInfoJoin = new Join("SystemInfo","PortInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(portInfoJoin);
                    Join multimediaInfoJoin = new Join("SystemInfo","MultiMediaInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(multimediaInfoJoin);
                    Join soundCardInfoJoin = new Join("SystemInfo","SoundCardInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(soundCardInfoJoin);
                    Join usbInfoJoin = new Join("SystemInfo","UsbInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(usbInfoJoin);
                    Join agentInfoJoin = new Join("SystemInfo","AgentInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(agentInfoJoin);
                    Join userAccountsJoin = new Join("SystemInfo","UsersAccountInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(userAccountsJoin);
                    Join vmHostsJoin = new Join("SystemInfo","VMHosts",workstationId, workstationId, 1);
                    sqImpl.addJoin(vmHostsJoin);
                    String typeId[] = {"SERVERTYPEID"};
                    String serverTypeId[] = {"TYPEID"};
                    // VMHosts links to VMServerTypes through differently named columns:
                    // SERVERTYPEID on the host side and TYPEID on the type side.
                    Join vmServerTypeJoin = new Join("VMHosts","VMServerTypes",typeId, serverTypeId, 1);
                    sqImpl.addJoin(vmServerTypeJoin);
                    Join vmInfoJoin = new Join("SystemInfo","VMInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(vmInfoJoin);
                    sqImpl.addSelectColumn(Column.getColumn("PortInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("MultiMediaInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SoundCardInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsbInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("AgentInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("UsersAccountInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMHosts", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMServerTypes", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw3 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw3);
                    
                    sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemADOUInfoJoin = new Join("SystemInfo","SystemADOUInfo",workstationId, workstationId, 1);
                    sqImpl.addJoin(systemADOUInfoJoin);
                    String ouid[] = {"OUID"};
                    Join ADOrgUnitsJoin = new Join("SystemADOUInfo","ADOrganizationalUnits",ouid, ouid, 1);
                    sqImpl.addJoin(ADOrgUnitsJoin);
                    Join systemInfoNetworkJoin = new Join("SystemInfo","SystemInfoNetwork",workstationId, workstationId, 1);
                    sqImpl.addJoin(systemInfoNetworkJoin);
                    String networkId[] = {"NETWORKID"};
                    Join discoveryConfJoin = new Join("SystemInfoNetwork","DiscoveryConfiguration",networkId, networkId, 1);
                    sqImpl.addJoin(discoveryConfJoin);
                    sqImpl.addSelectColumn(Column.getColumn("SystemADOUInfo", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
                    sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
                    sqImpl.setCriteria(criteria);
                    DataObject scanDO_hw4 = DataAccessUtil.getInstance().get(sqImpl);
                    scanDO.merge(scanDO_hw4);
                    
                    SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join softwareInfoJoin = new Join("SystemInfo","SoftwareInfo",workstationId, workstationId, 1);
                    sqImpl1.addJoin(softwareInfoJoin);
                    String softwareId[] = {"SOFTWAREID"};
                    Join softwareListJoin = new Join("SoftwareInfo","SoftwareList",softwareId, softwareId, 1);
                    sqImpl1.addJoin(softwareListJoin);
                    String swMfgIds[] = {"SWMANUFACTURERID"};
                    Join swMfg = new Join("SoftwareList","SoftwareManufacturer",swMfgIds, swMfgIds, 1);
                    sqImpl1.addJoin(swMfg);
                    Join unInsSoftwareInfoJoin = new Join("SystemInfo","UnInsSoftwareInfo",workstationId, workstationId, 1);
                    sqImpl1.addJoin(unInsSoftwareInfoJoin);
                    String softwareInfoId[] = {"SOFTWAREINFOID"};
                    Join swMeteringDataJoin = new Join("SoftwareInfo","SWMeteringData",softwareInfoId, softwareInfoId, 1);
                    sqImpl1.addJoin(swMeteringDataJoin);
                    String userId[] = {"USERID"};
                    // UsersAccountInfo is reached here through SWMeteringData's USERID. In the
                    // earlier query it is reached by WORKSTATIONID, so rows can arrive from both
                    // paths.
                    Join userJoin = new Join("SWMeteringData","UsersAccountInfo",userId, userId, 1);
                    sqImpl1.addJoin(userJoin);
                    Join swInstallationKeyInfoJoin = new Join("SoftwareInfo","SWInstallationKeyInfo",softwareInfoId, softwareInfoId, 1);
                    sqImpl1.addJoin(swInstallationKeyInfoJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("UnInsSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SWMeteringData", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO1 = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO1);
                    
                    sqImpl1 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Join systemHotfixInfoJoin = new Join("SystemInfo","SystemHotFixInfo",workstationId, workstationId, 1);
                    sqImpl1.addJoin(systemHotfixInfoJoin);
                    String hotfixId[] = {"HOTFIXID"};
                    Join hotfixListJoin = new Join("SystemHotFixInfo","HotFixList",hotfixId, hotfixId, 1);
                    sqImpl1.addJoin(hotfixListJoin);
                    Join hotfixSWInfoJoin = new Join("HotFixList","HotFixSoftwareInfo",hotfixId, hotfixId, 1);
                    sqImpl1.addJoin(hotfixSWInfoJoin);
                    // SoftwareList was already selected with the installed software. Here it is
                    // reached again through hotfixes, and both results are merged into the same
                    // scanDO.
                    Join swJoin = new Join("HotFixSoftwareInfo","SoftwareList",softwareId, softwareId, 1);
                    sqImpl1.addJoin(swJoin);
                    sqImpl1.addSelectColumn(Column.getColumn("SystemHotFixInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixList", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
                    sqImpl1.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                    sqImpl1.setCriteria(criteria);
                    DataObject scanDO_hotfixDO = DataAccessUtil.getInstance().get(sqImpl1);
                    scanDO.merge(scanDO_hotfixDO);
                    
                    
                    SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    // AssetActivityField is keyed by RESOURCEID, matched against the workstation
                    // id in the same way as the Resources join above.
                    Join auditHistoryJoin = new Join("SystemInfo","AssetActivityField",workstationId, resourceId, 1);
                    sqImpl2.addJoin(auditHistoryJoin);
                    String scanStatusId[] = {"SCAN_STATUS_ID"};
                    String statusId[] = {"STATUS_ID"};
                    // The scan status column SCAN_STATUS_ID is matched to
                    // OperationStatus.STATUS_ID.
                    Join operationStatusJoin = new Join("AssetActivityField","OperationStatus",scanStatusId, statusId, 1);
                    sqImpl2.addJoin(operationStatusJoin);
                    sqImpl2.addSelectColumn(Column.getColumn("OperationStatus", "*"));
                    sqImpl2.addSelectColumn(Column.getColumn("AssetActivityField", "*"));
                    sqImpl2.setCriteria(criteria);
                    DataObject scanDO2 = DataAccessUtil.getInstance().get(sqImpl2);
                    scanDO.merge(scanDO2);
                    
                    // This runs on the fully merged object, immediately before writing, so every
                    // table gathered above passes through it. Any query added later must be merged
                    // before this line.
                    scanDO = this.removeAllUnwantedCharacters(scanDO);
                    // The file is named after wsId, the workstation that closed the batch, not the
                    // first one. For example, a batch whose last row has id 50 is written as
                    // scandata_workstation_50.xml, with 24 other workstations inside.
                    Do2XmlConverter.transform(scanDO, new FileOutputStream(directory + File.separator + "scandata_workstation_" + wsId + ".xml"),"scandata_workstation_" + wsId,false,null,true, "UTF-8");
                    // Resetting count starts the next batch at index 0. A fresh array keeps ids
                    // from this batch out of the next filter, which matters for a final partial
                    // batch.
                    count = 0;
                    wsIdArray = new Long[25];
                }
            }
        }
        // Elapsed milliseconds since entry, covering the domain file and all workstation batches.
        logger.log(Level.INFO, "Time taken to export workstations {0}", new Object[]{(System.currentTimeMillis() - currentTime)});
    }
    
}
