/*
 * Gathers inventory data from an ESX host through the vim25 API and from the text output of ESX
 * shell commands. isVMWareHost and getData each open a ServiceInstance through VMwareDiscoveryUtil
 * and always log it out in a finally block, so no connection outlives one call. getData reads the
 * first discovered HostSystem and the VirtualMachine entities, hands them to private helpers, and
 * gathers their results into one Hashtable keyed by section name. The command-output path works
 * separately: getCommandTable supplies the command strings, and the public getServiceTag and
 * getNICInformation overloads parse a table keyed by those same strings. The only shared state is
 * the lazily created singleton.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.Datastore;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.HostSystem;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.ManagedEntity;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.VirtualMachine;
import com.calvodex.servicedesk.asset.vmware.util.VMwareDiscoveryUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostBIOSInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineSummary;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMWareDataCollectionUtil 
{
	private static Logger logger = Logger.getLogger(VMWareDataCollectionUtil.class.getName());
	private static VMWareDataCollectionUtil vMWareDataCollectionUtilObject = null;
	
	/**
	 * The method is synchronized, so concurrent first callers cannot each build an instance; later
	 * calls return the same object.
	 */
	public static synchronized VMWareDataCollectionUtil getInstance()
	{
		if(vMWareDataCollectionUtilObject == null)
		{
			vMWareDataCollectionUtilObject = new VMWareDataCollectionUtil();
		}
		return vMWareDataCollectionUtilObject;
	}
	
	/**
	 * Packs the target host and credentials into Properties under the keys agentName, userName and
	 * passWord. A null user name or password is stored as an empty string, because Properties is a
	 * Hashtable and setProperty would throw NullPointerException on a null value.
	 */
	public Properties getHostProperty(String targetMachine,String userName, String passWord) 
	{
		Properties hostProperty = new Properties();
		hostProperty.setProperty("agentName", targetMachine);
		if (userName == null)
		{
			userName = "";
		}
		if (passWord == null)
		{
			passWord = "";
		}
		hostProperty.setProperty("userName", userName);
		hostProperty.setProperty("passWord", passWord);
		return hostProperty;
	}
    
    /**
     * Returns true only when the host reports a product line id of exactly "esx" or "embeddedEsx"
     * (case-sensitive); any other id, including null, gives false. Any failure while connecting or
     * reading the about info becomes a ServiceDeskException carrying the
     * ER_VMWARE_CONNECTION_FAILED error code, so callers cannot tell a refused login from an
     * unreachable host.
     */
    public boolean isVMWareHost(String deviceName, Properties credProp) throws Exception
    {
        ServiceInstance si= null;
    	try
        {
        	si = VMwareDiscoveryUtil.getInstance().getServiceInstance(deviceName, credProp);
            ServiceContent sc = si.getServiceContent();
            AboutInfo ai_sc = sc.getAbout();
            String productLineId = ai_sc.getProductLineId();
            logger.log(Level.INFO, "DEBUG : productLineId - {0}",productLineId);
            if(productLineId!=null && (productLineId.equals("esx") || productLineId.equals("embeddedEsx")))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"HARMLESS EXCEPTION - PRINTED WHEN VMWARE HOST IDENTIFICATION FAILS EVEN WHEN VMWARE CREDENTIALS ARE PROVIDED");
            e.printStackTrace();
            ServiceDeskException sde = new ServiceDeskException("Failure in getting productLineId from Esxi server");
      		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_VMWARE_CONNECTION_FAILED"));
      		throw sde;
        }
        finally
        {
        	// The finally block also runs after the return statements above, so the session is
        	// logged out on success and failure alike; si stays null if getServiceInstance itself
        	// threw.
        	if(si!=null)
        	{
        		si.getServerConnection().logout();
        	}
        }
    }
    
    /**
     * Builds the result table with the keys OperatingSystem, Computer, CPU, LogicDrive, HardDisk,
     * VirtualMachines and Network. Each value comes from one helper, and any exception from a
     * helper aborts the whole collection and propagates to the caller after logout.
     */
    public Hashtable getData(String deviceName, Properties credProp) throws Exception
	{
    	ServiceInstance si= null;
    	Hashtable outputTable = new Hashtable();
    	try
    	{
    		si = VMwareDiscoveryUtil.getInstance().getServiceInstance(deviceName, credProp);
    		Map<String,ManagedEntity[]> entityObjects = VMwareDiscoveryUtil.getInstance().DiscoverVMware(deviceName,si);
    		// Only the first HostSystem entity is read; a connection that exposes several hosts
    		// reports just that one.
    		HostSystem hostSystem = (HostSystem)entityObjects.get("HostSystem")[0];
    		hostSystem.getData("name","configStatus","config","parent","configManager","summary","hardware","vm","network","datastore");
    		HostHardwareInfo hostHardwareInfo = hostSystem.getHardware();
    		HostBIOSInfo hostBIOSInfo = hostHardwareInfo.getBiosInfo();
    		HostConfigInfo hci = hostSystem.getConfig();
    		AboutInfo ai = hci.getProduct();
    		HostSystemInfo hsi = hostHardwareInfo.getSystemInfo();
    		OperatingSystemInfo osInfo = getOSInfo(ai, hostHardwareInfo);
    		outputTable.put("OperatingSystem",osInfo);
    		ComputerSystemInfo compSystemInfo = getComputerSystemInfo(deviceName, hostSystem,hsi,hostBIOSInfo,hostHardwareInfo);
            outputTable.put("Computer",compSystemInfo);
            ArrayList cpuProperty = getCPUInformation(hostHardwareInfo);
            outputTable.put("CPU",cpuProperty);
            ArrayList datastoreProperty = getDatastoreInfo(hostSystem);
            outputTable.put("LogicDrive",datastoreProperty);
            // Hard disks are derived from the datastore list built just above, so this call must
            // follow getDatastoreInfo.
            ArrayList harddiskInfo = getHardDiskInfo(datastoreProperty);
            outputTable.put("HardDisk",harddiskInfo);
            ArrayList virtualMachines = getVirtualMachines(entityObjects.get("VirtualMachine"));
            outputTable.put("VirtualMachines",virtualMachines);
            // The service tag is optional: the Computer entry keeps no tag when none is found, and
            // it is only updated when the lookup returns a value.
            String serviceTag=getServiceTag(hsi);
            if(serviceTag!=null)
            {
                ComputerSystemInfo csi=(ComputerSystemInfo)outputTable.get("Computer");
                csi.setServiceTag(serviceTag);
                outputTable.put("Computer",csi);
            }
            ArrayList networkInformation=getNICInformation(hci);
			outputTable.put("Network", networkInformation);
            
         }
    	catch (Exception e)
    	{
    		throw e;
    	}
		finally
		{
			if(si!=null)
			{
				si.getServerConnection().logout();
			}
		}
    	return  outputTable;
    }
    
    /**
     * Turns each datastore whose Type is VMFS (any case) into a hard-disk entry, reusing its Name
     * as HDModel and its Size as HDSize; NFS and other types are skipped. An empty input list
     * gives an empty result.
     */
    private ArrayList getHardDiskInfo(ArrayList datastores)throws Exception {
		ArrayList hardDiskInfo=new ArrayList();
    	Properties dataProp=null;
		Properties hdprop=null;
		for(int i=0;i<datastores.size();i++){
			hdprop=null;
			dataProp=(Properties)datastores.get(i);
			if("VMFS".equalsIgnoreCase((String)dataProp.get("Type"))){
				hdprop=new Properties();
				hdprop.put("HDModel", dataProp.get("Name"));
				hdprop.put("HDSize", dataProp.get("Size"));
			}
			if(hdprop!=null && !hdprop.isEmpty()){
				hardDiskInfo.add(hdprop);
			}
		}
		return hardDiskInfo;
	}
    
	/**
	 * TotalPhysicalMemory is the host memory size as a decimal string, exactly as the hardware
	 * info reports it, with no unit conversion.
	 */
	private OperatingSystemInfo getOSInfo(AboutInfo ai,HostHardwareInfo hhi) throws Exception
    {   
        OperatingSystemInfo osInformation = new OperatingSystemInfo();
        osInformation.setName(ai.getFullName());
        osInformation.setVersion(ai.getVersion());
        osInformation.setBuildNumber(ai.getBuild());
        osInformation.setTotalPhysicalMemory(String.valueOf(hhi.getMemorySize()));
        return osInformation;
    }
    /**
     * The given host name or address is resolved and replaced by the name InetAddress returns,
     * which can be a reverse-lookup result or the literal address if no name is found; an unknown
     * host makes getByName throw and fails the whole collection.
     */
    private ComputerSystemInfo getComputerSystemInfo(String hostName,HostSystem hs,HostSystemInfo hsi,HostBIOSInfo hbi,HostHardwareInfo hostHardwareInfo) throws Exception
    {   
        ComputerSystemInfo csInfo = new ComputerSystemInfo();
    	Calendar calendar = null;
        InetAddress inetAdd = InetAddress.getByName(hostName);
        hostName = inetAdd.getHostName();
        csInfo.setName(hostName);
        csInfo.setManufacturer(hsi.getVendor());
        csInfo.setModel(hsi.getModel());
        if(hbi!=null)
        {
        	csInfo.setBiosVersion(hbi.getBiosVersion());
        	// Calendar months are zero-based, hence the +1 below; month and day are not
        	// zero-padded, so single-digit values appear as one character.
        	calendar = hbi.getReleaseDate().toGregorianCalendar();
        	// BIOS date as month-day-year
        	 String date = (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR);
             csInfo.setBiosDate(date);
        }
        Long memorySize = hostHardwareInfo.getMemorySize();
        csInfo.setTotalPhysicalMemory(""+memorySize);
        // The logical CPU count is the host's CPU thread count from the summary, not the core
        // count used by getCPUInformation.
        int logicalProcessor = hs.getSummary().getHardware().getNumCpuThreads();
        csInfo.setLogicalCPUCount((long) logicalProcessor);
        return csInfo;
    }

    /**
     * Emits one entry per CPU package, and each entry gets the same core count, the host total
     * divided evenly by the package count. For example, 16 cores over 2 packages gives 8 per
     * package; with 12 cores over 5 packages, integer division would give 2 and lose the
     * remainder.
     */
    private ArrayList getCPUInformation(HostHardwareInfo hhi) 
    {
        ArrayList cpuArrList = new ArrayList();
        HostCpuInfo hostCpuInfo = hhi.getCpuInfo();
        int totalNoOfCores = hostCpuInfo.getNumCpuCores();
        HostCpuPackage hostCpuPackage[] = hhi.getCpuPkg().toArray(new HostCpuPackage[0]);
        int cpuPackagesLength = hostCpuPackage.length;
        int noOfCores = totalNoOfCores/cpuPackagesLength;
        for(int y=0;y<hostCpuPackage.length;y++)
        {
            Properties cpuProperty = new Properties();
            HostCpuPackage hcp1 = hostCpuPackage[y];
            cpuProperty.put("CPUName",hcp1.getDescription()); 
            // The clock rate is converted to MHz by long division before rounding, so the fraction
            // is already truncated: 2,399,999,999 Hz becomes 2399.
            cpuProperty.put("CPUSpeed",""+Math.round((hcp1.getHz()/1000000)));
            cpuProperty.put("CPUManufacturer",hcp1.getVendor());
            cpuProperty.put("NumberOfCores",""+noOfCores);
            cpuArrList.add( cpuProperty);
        }
        return cpuArrList;
    }
    /**
     * Produces one Properties entry per datastore attached to the host, with capacity and free
     * space as decimal strings. For NFS datastores the info object is cast to NasDatastoreInfo to
     * add the RemoteHost and RemotePath of the mount; other types carry only the summary fields.
     */
    private ArrayList getDatastoreInfo(HostSystem hostSystem)throws Exception
    {
            ArrayList datastoreArrayList = new ArrayList();
            Datastore datastore[] = hostSystem.getDatastores();
            for(int i=0;i<datastore.length;i++)
            {
                Datastore ds = datastore[i];
                ds.getData("summary","info");
                DatastoreSummary dsSummary = ds.getSummary();
                Properties dsProp = new Properties();
                dsProp.put("Size",""+dsSummary.getCapacity());
                dsProp.put("FreeSpace",""+dsSummary.getFreeSpace());
                dsProp.put("Name",dsSummary.getName());
                dsProp.put("Type",dsSummary.getType());
                dsProp.put("FileSystem",dsSummary.getUrl());
                String type = dsSummary.getType();
                DatastoreInfo dsInfo = ds.getInfo();
                if(type!=null && type.equalsIgnoreCase("nfs")) {
                	NasDatastoreInfo ndsInfo=(NasDatastoreInfo)dsInfo;
                	HostNasVolume hostNasVolume=ndsInfo.getNas();
                	 dsProp.put("RemoteHost",hostNasVolume.getRemoteHost());
                     dsProp.put("RemotePath",hostNasVolume.getRemotePath());
                }
                datastoreArrayList.add(dsProp);
            }
            return datastoreArrayList;
    }
    /**
     * Builds one Properties entry per virtual machine, skipping machines whose config is null. The
     * values mix strings and the numeric objects returned by the API, so readers must not assume
     * every value is a String.
     */
    private ArrayList getVirtualMachines(ManagedEntity vwEntityObjectMap[])throws Exception
    {
        ArrayList virtualMachines = new ArrayList();
        for(int i=0;i<vwEntityObjectMap.length;i++)
        {
            VirtualMachine vm = (VirtualMachine)vwEntityObjectMap[i];
            vm.getData("name","configStatus","parent","summary","config","guest","runtime","resourcePool","datastore");
            if(vm!=null)
            {
                VirtualMachineConfigInfo vminfo = vm.getConfig();
                if(vminfo!=null)
                {
                    vm.getCapability();
                    VirtualMachineSummary summary = vm.getSummary();
                    VirtualMachineConfigSummary configSummary = summary.getConfig();
                    VirtualHardware hardware = vminfo.getHardware();
                    String instanceUuid = vminfo.getInstanceUuid();
                    GuestInfo guestInfo = vm.getGuest();
                    String vmName = vm.getName();
                    String vmHostName = guestInfo.getHostName();
                    String vmIPAddress = guestInfo.getIpAddress();
                    // The reported guest host name is used when non-blank; otherwise the guest IP
                    // address is used, and with neither the name is an empty string, so the Name
                    // key is always present.
                    if(vmHostName==null || "".equals(vmHostName.trim()))
                    {
                        if(vmIPAddress!=null)
                        {
                            vmHostName = vmIPAddress;
                        }
                        else
                        {
                            vmHostName="";
                        }
                    }
                    Properties vmProp = new Properties();
                    vmProp.put("Name",vmHostName);
                    vmProp.put("VMName",vmName);
                    // The address is only stored when present, since Properties, a Hashtable,
                    // rejects null values.
                    if(vmIPAddress!=null)
                    {
                        vmProp.put("VMIPAddress",vmIPAddress);
                    }
                    vmProp.put("OperatingSystem",vminfo.getGuestFullName());
                    ResourceAllocationInfo cpuAllocation = vminfo.getCpuAllocation();
                    vmProp.put("CPUReservation",cpuAllocation.getReservation());
                    // A limit of -1 means no cap; it is stored as the text "Unlimited" instead of
                    // the number, and the same rule applies to the memory limit below.
                    if(cpuAllocation.getLimit().longValue()==-1)
                    {
                        vmProp.put("CPULimit","Unlimited");
                    }
                    else
                    {
                        vmProp.put("CPULimit",cpuAllocation.getLimit());
                    }
                    SharesInfo shareInfo = cpuAllocation.getShares();
                    vmProp.put("CPUShares",shareInfo.getShares());
                    vmProp.put("CPUSharesLevel",""+shareInfo.getLevel());
                    vmProp.put("CPUConfigured",hardware.getNumCPU());
                    
                    ResourceAllocationInfo memoryAllocation = vminfo.getMemoryAllocation();
                    vmProp.put("MemoryReservation",memoryAllocation.getReservation());
                    if(memoryAllocation.getLimit().longValue()==-1)
                    {
                        vmProp.put("MemoryLimit","Unlimited");
                    }
                    else
                    {
                        vmProp.put("MemoryLimit",memoryAllocation.getLimit());
                    }
                    SharesInfo shareInfo1 = memoryAllocation.getShares();
                    vmProp.put("MemoryShares",shareInfo1.getShares());
                    vmProp.put("MemorySharesLevel",""+shareInfo1.getLevel());
                    vmProp.put("MemoryConfigured",configSummary.getMemorySizeMB());
                    vmProp.put("instanceUuid",instanceUuid);
                    virtualMachines.add(vmProp);
                }
            }
        }
       
        return virtualMachines;
    }
    /**
     * The command strings are the exact keys that getServiceTag(Hashtable) and
     * getNICInformation(Hashtable) read from a command-output table, so changing one here requires
     * the same change there; the values are only display labels.
     */
    public Hashtable getCommandTable()
    {
          Hashtable commandTable = new java.util.Hashtable();
          commandTable.put("esxcfg-vmknic -l","Network Info");
          commandTable.put("esxcfg-info -w | grep Serial -m 1","Service tag");
          return commandTable;
    }
    
    /**
     * Reads only the first output line of the serial-number command and takes everything after its
     * last period as the tag. For a line like "Serial Number....ABC123" the result is "ABC123". If
     * the line has no period, lastIndexOf gives -1 and the whole line is returned. No output, or a
     * first line without "Serial Number", gives null.
     */
    public String getServiceTag(Hashtable outputTable) throws Exception {
    	String serviceTag=null;
		Vector dataVector = (Vector)outputTable.get("esxcfg-info -w | grep Serial -m 1");
		if(dataVector!=null && dataVector.size()>0) {
			String outputLine=(String)dataVector.elementAt(0);
			if(outputLine.indexOf("Serial Number")!=-1) {
				int lastIndex=outputLine.lastIndexOf(".");
				serviceTag=outputLine.substring(lastIndex+1,outputLine.length());
			}
		}
		return serviceTag;
	}
    
    /**
     * Prefers the host's console virtual NICs and falls back to the ordinary vmkernel NICs only
     * when there are none. Each NIC's IP address is also used as its name, because no other label
     * is taken from the spec.
     */
    private ArrayList getNICInformation(HostConfigInfo hci) throws Exception
    {
        ArrayList nwArrayList = new ArrayList();
        HostNetworkInfo hni = hci.getNetwork();
        HostVirtualNic hvnc[] = hni.getConsoleVnic().toArray(new HostVirtualNic[0]);
        if(hvnc==null || hvnc.length==0)
        {
            hvnc = hni.getVnic().toArray(new HostVirtualNic[0]);
        }
        if(hvnc!=null && hvnc.length>0)
        {
            for(int i=0;i<hvnc.length;i++)
            {
                HostVirtualNic hvn = hvnc[i];
                HostVirtualNicSpec hvns = hvn.getSpec();
                String macAddress = hvns.getMac();
                HostIpConfig hic = hvns.getIp();
                String ipAddress = hic.getIpAddress();
                String subnetMask = hic.getSubnetMask();
                NetworkInfo networkInformation = new NetworkInfo();
                networkInformation.setIpAddress(ipAddress);
                networkInformation.setMacAddress(macAddress);
                networkInformation.setSubnet(subnetMask);
                networkInformation.setName(ipAddress);
                nwArrayList.add(networkInformation);
            }
        }
        return nwArrayList;
    }
    
    // Parses the output of "esxcfg-vmknic -l"
    public ArrayList getNICInformation(Hashtable outputTable) throws Exception
    {
        ArrayList nwArrayList = new ArrayList();
        LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
        String nicName=null, ipAddress = null,macAddress=null,subnetMask=null;
        Vector dataVector = (Vector)outputTable.get("esxcfg-vmknic -l");
        NetworkInfo networkInformation=null;
        if(dataVector != null && dataVector.size()>1)
        {
          for(int i=1;i<dataVector.size();i++)//skip the first line
          {
             String outputLine = (String)dataVector.elementAt(i);
             networkInformation = new NetworkInfo();
             if(outputLine!=null)
             {
                boolean incremented=false;
                ipAddress =  parserObject.getData(outputLine,null,3);
                if(!ScanUtil.getInstance().isValidIp(ipAddress)){
                	ipAddress =  parserObject.getData(outputLine,null,4);
                	incremented=true;
                }
                networkInformation.setIpAddress(ipAddress);
                if(incremented){
                	macAddress =  parserObject.getData(outputLine,null,7);
            	}else{
            		macAddress =  parserObject.getData(outputLine,null,6);
            	}
                networkInformation.setMacAddress(macAddress);
                if(incremented){
                	subnetMask =  parserObject.getData(outputLine,null,5);
            	}else{
            		subnetMask =  parserObject.getData(outputLine,null,4);
            	}
                networkInformation.setSubnet(subnetMask); 
                nicName = parserObject.getData(outputLine,null,0);
                networkInformation.setName(nicName);
                nwArrayList.add( networkInformation);
              }
          }
    	}
        return nwArrayList;
    }

    /**
     * Scans the host's other identifying info for an entry whose key equals "ServiceTag" ignoring
     * case; if several match, the last one wins. Any exception is printed and swallowed, returning
     * null, so a missing tag never fails getData.
     */
    private String getServiceTag(HostSystemInfo hsi)
    {
    	logger.log(Level.INFO,"Inside getServiceTag");
    	String serviceTag = null;
    	try
    	{
	    	HostSystemIdentificationInfo[] hostSystemIdentificationInfo = hsi.getOtherIdentifyingInfo().toArray(new HostSystemIdentificationInfo[0]);
	        for(int y=0;y<hostSystemIdentificationInfo.length;y++)
	        {
	        	HostSystemIdentificationInfo hh = hostSystemIdentificationInfo[y];
	            ElementDescription ed1 = hh.getIdentifierType();
	            String key = ed1.getKey();
	            String value = hh.getIdentifierValue();
	            if(key.equalsIgnoreCase("ServiceTag"))
	            {
	            	serviceTag = value;
	            }
	        }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return serviceTag;
    }
}
