/*
 * Turns the output of shell commands run on a Mac into asset records for operating system,
 * computer, CPU, memory, disks, network cards, displays, sound and printers. The output arrives as
 * a Hashtable whose keys are the exact command strings and whose values are Vectors of output
 * lines. getCommandTable lists the commands. Each get method later looks up its command string in
 * the output table, so a key must match character for character on both sides. Line searches and
 * field splitting go through the LinuxDiscoveryParser singleton. Results come back as
 * OperatingSystemInfo, ComputerSystemInfo or NetworkInfo beans, or as Properties objects, often
 * collected in ArrayLists.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.asset.ComputerSystemInfo;
import com.adventnet.servicedesk.asset.NetworkInfo;
import com.adventnet.servicedesk.asset.OperatingSystemInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-call state besides the shared instance and logger, so one instance can serve every
 * target machine; each collecting method builds a fresh result object from its arguments.
 */
public class MacDataCollectionUtil {
	/**
	 * The lazily created shared instance handed out by getInstance.
	 */
	private static MacDataCollectionUtil linuxDataCollectionUtilObject = null;

	static private Logger logger = Logger.getLogger(MacDataCollectionUtil.class.getName());

	/**
	 * Synchronized so that two threads making the first call at the same time cannot each create
	 * and return a different instance.
	 */
	public static synchronized MacDataCollectionUtil getInstance() {
		if (linuxDataCollectionUtilObject == null) {
			linuxDataCollectionUtilObject = new MacDataCollectionUtil();
		}

		return linuxDataCollectionUtilObject;
	}

	/**
	 * Method to get the Host property
	 * 
	 * @param targetMachine
	 *            , userName, passWord
	 * @return Properties
	 */
	public Properties getHostProperty(String targetMachine, String userName, String passWord) {
		// agentName is the target machine as passed. A null user name or password is replaced by
		// an empty string because Properties, being a Hashtable, throws NullPointerException on a
		// null value.
		Properties hostProperty = new Properties();

		hostProperty.setProperty("agentName", targetMachine);

		if (userName == null) {
			userName = "";
		}

		if (passWord == null) {
			passWord = "";
		}

		hostProperty.setProperty("userName", userName);
		hostProperty.setProperty("passWord", passWord);

		return hostProperty;
	}

	/**
	 * Method to get the Command Hash table for the Mac machine
	 * 
	 * @return Hashtable
	 */
	public Hashtable getCommandTable() {
		// The keys are the command strings the collecting methods later use as lookup keys in the
		// output table; the values are category labels. Several commands share the
		// Memory_Information label, so the label alone does not identify a command. Renaming a key
		// here means renaming the matching get call too.
		Hashtable commandTable = new Hashtable();

		// command for operating system category
		commandTable.put("sw_vers", "OS_Category");
		// commands for memory information
		commandTable.put("sysctl hw.physmem", "Memory_Information");
		commandTable.put("sysctl hw.usermem", "Memory_Information");
		commandTable.put("sysctl hw.memsize", "Memory_Information2");
		commandTable.put("sysctl vm.swapusage", "Memory_Information");

		// commands for computer system information
		commandTable.put("hostname", "Computer_Information");
		// Listed alongside plain hostname so getComputerInformation can switch to the plain output
		// when this option is rejected.
		commandTable.put("hostname -s", "Computer_Information");
		// awk keeps the first and third whitespace-separated columns of each line of last, joined
		// by one space; getComputerInformation splits them back apart on that space.
		commandTable.put("last | awk '{print $1 \" \" $3}'", "Last_Logged_In_User");

		// command for CPU information
		commandTable.put("system_profiler SPHardwareDataType", "CPU_Information");
		// command for file system information
		commandTable.put("df -k", "Disk_Space");

		/* command for collecting network information */
		commandTable.put("/sbin/ifconfig", "NIC_Info");

		commandTable.put("/usr/sbin/system_profiler SPDisplaysDataType", "Monitoranddisplayinfo");
		commandTable.put("/usr/sbin/system_profiler SPAudioDataType", "SoundCardinfo");
		commandTable.put("/usr/sbin/system_profiler SPMemoryDataType", "MemoryInfo");
		commandTable.put("/usr/sbin/system_profiler SPParallelATADataType", "PhysicaldrivesInfo");
		commandTable.put("/usr/sbin/system_profiler SPSerialATADataType", "HarddrivesInfo");
		commandTable.put("/usr/sbin/system_profiler SPPrintersDataType", "Printer_Info");
		// Read only by the fallback branch of getCPUInformation, which looks for
		// machdep.cpu.brand_string, vendor, model, stepping and core_count lines.
		commandTable.put("sysctl -a | grep machdep.cpu.", "CPU_Information_2");
		// Read by getCPUInformation only when its output holds exactly one line, which is then
		// taken as a frequency in Hz.
		commandTable.put("sysctl -a | hw.cpufrequency", "CPU_Information_3");

		return commandTable;
	}

	/**
	 * Method to get the OS Type
	 * 
	 * @param outputTable
	 * @return OS Type
	 */
	public String getOSType(Hashtable outputTable) {
		// Returns the first line stored under the uname -s key. The caller must have put a
		// non-empty Vector under that exact key; a missing key makes dataVector null, and an empty
		// Vector makes elementAt(0) throw.
		Vector dataVector = (Vector) outputTable.get("uname -s");
		String osType = (String) dataVector.elementAt(0);
		return osType;
	}

	/**
	 * Method to collect the OS information values
	 * 
	 * @param outputTable
	 * @return OperatingSystemInfo
	 */
	public OperatingSystemInfo getOSInformation(Hashtable outputTable) {
		// Fields are filled in a fixed order: name, version and build from sw_vers, then total
		// physical memory, then free physical memory, then swap. A later block can overwrite what
		// an earlier one set. A block whose command output or label line is absent leaves its
		// fields unset.
		Vector dataVector = (Vector) outputTable.get("sw_vers");
		OperatingSystemInfo osInformation = new OperatingSystemInfo();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		if (dataVector != null && dataVector.size() > 0) {
			// primary os line
			String outputLine = parserObject.getOutputLine(dataVector, "ProductName:");
			if (outputLine != null) {

				// Taking the text after the last colon means a value that itself contains a colon
				// keeps only its final part; for "ProductVersion: 10.15.7" the stored version is
				// "10.15.7".
				int index = outputLine.lastIndexOf(':');
				String os = outputLine.substring(index + 1);
				os = os.trim();

				osInformation.setName(os);
			}

			// os version line
			outputLine = parserObject.getOutputLine(dataVector, "ProductVersion:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				String osVersion = outputLine.substring(index + 1);
				osVersion = osVersion.trim();

				osInformation.setVersion(osVersion);
			}

			// os Build Number line
			outputLine = parserObject.getOutputLine(dataVector, "BuildVersion:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				String osBuildNumber = outputLine.substring(index + 1);
				osBuildNumber = osBuildNumber.trim();

				osInformation.setBuildNumber(osBuildNumber);
			}
		}

		// physical memory line
		dataVector = (Vector) outputTable.get("sysctl hw.physmem");
		String phyMem = null;
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "hw.physmem:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null) {
					// hw.physmem is divided by 1024 here, so 2147483648 becomes 2097152.
					long phyMemLong = new Long(phyMem).longValue() / 1024;
					phyMem = String.valueOf(phyMemLong);
				}
				osInformation.setTotalPhysicalMemory(phyMem);
			}
		}

		// physical memory line
		dataVector = (Vector) outputTable.get("sysctl hw.memsize");
		// phyMem is reset so that afterwards it holds only the hw.memsize value. That value is
		// stored without division and replaces the physmem figure above whenever both lines exist.
		phyMem = null;
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "hw.memsize:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null) {
					long phyMemLong = new Long(phyMem).longValue();
					phyMem = String.valueOf(phyMemLong);
				}
				osInformation.setTotalPhysicalMemory(phyMem);
			}
		}

		// physical usermem line
		dataVector = (Vector) outputTable.get("sysctl hw.usermem");
		// This block needs hw.memsize output to be present: phyMem is null without it, and new
		// Long(null) throws NumberFormatException.
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "hw.usermem:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				String usedMem = outputLine.substring(index + 1);
				usedMem = usedMem.trim();
				if (usedMem != null) {
					long usedMemLong = new Long(usedMem).longValue() / 1024;
					usedMem = String.valueOf(usedMemLong);
				}
				// Both sides are in units of 1024 bytes. With memsize 8589934592 and usermem
				// 4294967296, the result is 8388608 - 4194304 = 4194304.
				long freeMem = (new Long(phyMem)).longValue() / 1024 - (new Long(usedMem)).longValue();
				String freeMemory = String.valueOf(freeMem);

				osInformation.setFreePhysicalMemory(freeMemory);
			}
		}

		// swap line
		dataVector = (Vector) outputTable.get("sysctl vm.swapusage");
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "vm.swapusage:");
			if (outputLine != null) {
				// For a line such as "vm.swapusage: total = 1024.00M  used = 512.00M  free =
				// 512.00M  (encrypted)", the substring runs from just past "total =" (7
				// characters) up to "used". Trimming gives "1024.00M".
				int startIndex = outputLine.lastIndexOf("total =");
				int endIndex = outputLine.indexOf("used");
				String swapTotal = outputLine.substring(startIndex + 7, endIndex);
				swapTotal = swapTotal.trim();
				// Drops the trailing unit letter, so "1024.00M" becomes "1024.00".
				swapTotal = swapTotal.substring(0, swapTotal.length() - 1);

				if (swapTotal != null) {
					// A decimal comma, as printed under some locales, is turned into a point so
					// that Double can parse the value.
					swapTotal = swapTotal.replaceAll(",", ".");
					double swapTotalDouble = (new Double(swapTotal)).doubleValue();
					// Rounds to whole units before multiplying, so "1024.00" becomes 1024 * 1024 =
					// 1048576, which is kilobytes if the dropped suffix was M.
					long swapTotalLong = Math.round(swapTotalDouble) * 1024;
					swapTotal = String.valueOf(swapTotalLong);
				}

				osInformation.setTotalVirtualMemory(swapTotal);

				// The text after "free =" runs to the end of the line, e.g. " 512.00M
				// (encrypted)". Trimming and cutting the last character leave "512.00M
				// (encrypted".
				startIndex = outputLine.lastIndexOf("free =");

				String swapFree = outputLine.substring(startIndex + 6);
				swapFree = swapFree.trim();
				swapFree = swapFree.substring(0, swapFree.length() - 1);
				if (swapFree != null) {
					// Splitting on single whitespace characters makes the double space yield empty
					// tokens, but only the first token, "512.00M", is used.
					String[] result = swapFree.split("\\s");

					if (result.length >= 1) {
						swapFree = result[0];
						swapFree = swapFree.trim();
						// Removes the unit letter again, leaving "512.00", which rounds and scales
						// to 512 * 1024 = 524288.
						swapFree = swapFree.substring(0, swapFree.length() - 1);
					}
					swapFree = swapFree.replaceAll(",", ".");
					double swapFreeDouble = (new Double(swapFree)).doubleValue();
					long swapFreeLong = Math.round(swapFreeDouble) * 1024;
					swapFree = String.valueOf(swapFreeLong);
				}
				osInformation.setFreeVirtualMemory(swapFree);

			}
		}

		return osInformation;
	}

	/**
	 * Method to collect the Memory values
	 * 
	 * @param outputTable
	 * @return Properties
	 */
	public Properties getMemoryInformation(Hashtable outputTable) {
		// Reads the cat /proc/meminfo key; with no such entry the Properties comes back empty.
		// Otherwise each label's line supplies its field at index 1, the number before "kB" in the
		// sample lines shown.
		Vector dataVector = (Vector) outputTable.get("cat /proc/meminfo");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties memoryProperty = new Properties();
		if (dataVector != null) {
			// MemTotal: 510384 kB
			String totalPhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemTotal"), null, 1);
			memoryProperty.put("TotalPhysicalMemory", totalPhysicalMemory);
			// MemFree: 279024 kB
			String freePhysicalMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "MemFree"), null, 1);
			memoryProperty.put("FreePhysicalMemory", freePhysicalMemory);
			// SwapTotal: 1048568 kB
			String totalVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapTotal"), null, 1);
			memoryProperty.put("TotalVirtualMemory", totalVirtualMemory);
			// SwapFree: 1048476 kB
			String freeVirtualMemory = parserObject.getData(parserObject.getOutputLine(dataVector, "SwapFree"), null, 1);
			memoryProperty.put("FreeVirtualMemory", freeVirtualMemory);
		}

		return memoryProperty;
	}

	/**
	 * Method to collect the Computer information values
	 * 
	 * @param hostName
	 *            ,outputTable
	 * @return ComputerSystemInfo
	 */
	public ComputerSystemInfo getComputerInformation(String hostName, Hashtable outputTable) throws Exception {
		Vector dataVector = (Vector) outputTable.get("hostname -s");
		// fall back to hostname when hostname -s is not supported
		if (dataVector != null && dataVector.size() > 0) {
			String firstLine = (String) dataVector.elementAt(0);
			// Only the first output line is checked for the "illegal option" text. If it matches,
			// the plain hostname output is used, which may itself be null.
			if (firstLine != null && firstLine.indexOf("illegal option") != -1) {
				dataVector = (Vector) outputTable.get("hostname");
			}
		}
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ComputerSystemInfo computerInformation = new ComputerSystemInfo();
		String computerName = "";
		// A non-null Vector must hold at least one line, since elementAt(0) is read without a size
		// check.
		if (dataVector != null) {
			// Domain name line
			String outputLine = (String) dataVector.elementAt(0);
			// A reported name that starts with "localhost" or contains "unknown" in any letter
			// case is replaced by the hostName argument from the caller.
			if (outputLine.startsWith("localhost") || outputLine.toLowerCase().indexOf("unknown") != -1) {
				computerName += hostName;
			} else {
				computerName += outputLine;
			}

			computerInformation.setName(computerName);
		}

		// System service tag line
		dataVector = (Vector) outputTable.get("system_profiler SPHardwareDataType");
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "Serial Number:");
			// Both serial labels are looked up. When both lines are found, the "(system)" value is
			// applied second and so is the one kept.
			String outputLine1 = parserObject.getOutputLine(dataVector, "Serial Number (system):");
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String serviceTag = outputLine.substring(index + 1);
				serviceTag = serviceTag.trim();
				computerInformation.setServiceTag(serviceTag);
			}

			if (outputLine1 != null) {
				int index = outputLine1.lastIndexOf(':');
				String serviceTag = outputLine1.substring(index + 1);
				serviceTag = serviceTag.trim();
				computerInformation.setServiceTag(serviceTag);
			}

			// System Product Name line
			outputLine = parserObject.getOutputLine(dataVector, "Machine Model:");
			outputLine1 = parserObject.getOutputLine(dataVector, "Model Name:");
			// "Machine Model:" takes precedence; "Model Name:" is used only when the first label
			// is absent.
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String machineModel = outputLine.substring(index + 1);
				machineModel = machineModel.trim();
				computerInformation.setModel(machineModel);
			} else if (outputLine1 != null) {
				int index = outputLine1.lastIndexOf(':');
				String machineModel = outputLine1.substring(index + 1);
				machineModel = machineModel.trim();
				computerInformation.setModel(machineModel);
			}

		}

		// physical memory line
		dataVector = (Vector) outputTable.get("sysctl hw.physmem");
		// Unlike getOSInformation, neither memory value is divided here, and hw.memsize again
		// replaces hw.physmem when both are present.
		String phyMem = null;
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "hw.physmem:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null) {
					long phyMemLong = new Long(phyMem).longValue();
					phyMem = String.valueOf(phyMemLong);
				}
				computerInformation.setTotalPhysicalMemory(phyMem);
			}
		}

		// physical memory line
		dataVector = (Vector) outputTable.get("sysctl hw.memsize");
		phyMem = null;
		if (dataVector != null && dataVector.size() > 0) {
			String outputLine = parserObject.getOutputLine(dataVector, "hw.memsize:");
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				phyMem = outputLine.substring(index + 1);
				phyMem = phyMem.trim();
				if (phyMem != null) {
					long phyMemLong = new Long(phyMem).longValue();
					phyMem = String.valueOf(phyMemLong);
				}
				computerInformation.setTotalPhysicalMemory(phyMem);
			}
		}

		// User name line
		dataVector = (Vector) outputTable.get("last | awk '{print $1 \" \" $3}'");
		// The interface scan, getLocalHost and the host name all describe the machine running this
		// code, not the target. They mark login sources that point back at this machine, so those
		// lines can be skipped.
		if (dataVector != null && dataVector.size() > 0) {
			ArrayList ipList = new ArrayList();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface i = interfaces.nextElement();
					Enumeration<InetAddress> addresses = i.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
							ipList.add(address.getHostAddress());
						}
					}
				}
			}
			String[] array = { "127", "0", "0", "1" };
			ipList.add(array[0] + "." + array[1] + "." + array[2] + "." + array[3]);

			// getLocalHost can throw UnknownHostException, which propagates through the method's
			// throws Exception.
			InetAddress inAddr = InetAddress.getLocalHost();
			String ServerHostName = inAddr.getHostName();
			// Lines are expected to hold two space-separated fields, user then source. The first
			// line whose source contains neither this machine's short name nor "localhost", and is
			// not one of its collected addresses, supplies the user name; if none qualifies, no
			// user name is set.
			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);
				String remoteServerName = outputLine.split(" ")[1];
				// The short name is everything before the first dot of this machine's host name,
				// and is matched as a substring of the source field.
				String simpleName = ServerHostName.split("\\.")[0];
				if (!remoteServerName.contains(simpleName) && !ipList.contains(remoteServerName) && !remoteServerName.contains("localhost")) {
					String userName = outputLine.split(" ")[0];
					computerInformation.setUserName(userName);
					return computerInformation;
				}
			}
			return computerInformation;
		}

		return computerInformation;
	}

	/**
	 * Method to collect the video card details information
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */
	public ArrayList getVideoCardDetailsInformation(Hashtable outputTable) {
		// Reads the Chipset Model and VRAM (Total) lines of the display report into one
		// Properties. That Properties is added to the list only when the VRAM line exists, so a
		// chipset with no VRAM line gives an empty list.
		ArrayList videoCardDetailsList = new ArrayList();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPDisplaysDataType");
		if (dataVector != null && dataVector.size() > 0) {
			Properties prop = new Properties();
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

			// Chipset Model: ATI Radeon X1600
			String outputLine = parserObject.getOutputLine(dataVector, "Chipset Model:");
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String chipsetModel = outputLine.substring(index + 1);
				chipsetModel = chipsetModel.trim();
				prop.put("VideoCardChipset", chipsetModel);
			}
			// VRAM (Total): 128 MB
			outputLine = parserObject.getOutputLine(dataVector, "VRAM (Total):");
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String vram = outputLine.substring(index + 1);
				vram = vram.trim();
				// Index 1 holds the units and index 0 the number, for a value such as "128 MB".
				String vramUnits = parserObject.getData(vram, null, 1);
				vram = parserObject.getData(vram, null, 0);
				if (vram != null) {
					// The number is scaled from megabytes to bytes, so 128 becomes 134217728. When
					// the units contain GB it is multiplied by a further 1024, so 2 GB gives
					// 2147483648.
					long vramLong = new Long(vram).longValue() * 1024 * 1024;
					if (vramUnits != null && vramUnits.toUpperCase().indexOf("GB") != -1) {
						vramLong = vramLong * 1024;
					}
					vram = String.valueOf(vramLong);
				}

				prop.put("VideoCardMemory", vram);
				videoCardDetailsList.add(prop);
			}
		}

		return videoCardDetailsList;
	}

	/**
	 * Method to collect the Monitor information
	 * 
	 * @param outputTable
	 * @return Properties
	 */
	public Properties getMonitorInformation(Hashtable outputTable) {
		// Stores the value after the last colon of the Display Type and Resolution lines. A key is
		// present only when its line was found.
		Properties prop = new Properties();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPDisplaysDataType");
		if (dataVector != null && dataVector.size() > 0) {
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			String outputLine = parserObject.getOutputLine(dataVector, "Display Type:");

			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String displayType = outputLine.substring(index + 1);
				displayType = displayType.trim();
				prop.put("MonitorType", displayType);
			}

			outputLine = parserObject.getOutputLine(dataVector, "Resolution:");
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String resolution = outputLine.substring(index + 1);
				resolution = resolution.trim();
				prop.put("Resolution", resolution);
			}
		}
		return prop;
	}

	/**
	 * Method to collect the Sound Card information
	 * 
	 * @param outputTable
	 * @return Properties
	 */
	public Properties getSoundCardInformation(Hashtable outputTable) {
		// The text after the last colon of the CODEC line, trimmed, becomes SoundCardName. Without
		// a CODEC line the Properties is returned empty.
		Properties prop = new Properties();
		Vector dataVector = (Vector) outputTable.get("/usr/sbin/system_profiler SPAudioDataType");
		String soundCardInfo = null;
		if (dataVector != null && dataVector.size() > 0) {
			LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
			String outputLine = parserObject.getOutputLine(dataVector, "CODEC:");

			if (outputLine != null) {
				if (outputLine != null) {
					int index = outputLine.lastIndexOf(':');
					soundCardInfo = outputLine.substring(index + 1);
				} else {
					boolean isStart = false;
					String soundCard = null;
					for (int i = 0; i < dataVector.size(); i++) {
						outputLine = (String) dataVector.get(i);
						if (outputLine.indexOf("Audio ") != -1 && isStart == false) {
							isStart = true;
						} else {
							if (isStart && outputLine != null && !outputLine.equals("") && outputLine.indexOf("Available Devices") == -1) {
								int index = outputLine.lastIndexOf(':');
								soundCardInfo = outputLine.substring(0, index).trim();
							} else if (outputLine.indexOf("Available Devices") != -1 && isStart) {
								isStart = false;
								break;
							}
						}
					}
				}

				// A CODEC line whose value is blank is only logged, so SoundCardName is omitted
				// instead of being stored as an empty string.
				if (soundCardInfo != null && !"".equals(soundCardInfo.trim())) {
					soundCardInfo = soundCardInfo.trim();
					prop.put("SoundCardName", soundCardInfo);
				} else {
					logger.log(Level.INFO, "Not populating soundCardInfo since soundcardname not found");
				}
			}
		}
		return prop;
	}

	/**
	 * Method to collect the CPU information values
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */
	public ArrayList getCPUInformation(Hashtable outputTable) {
		// Builds at most one CPU entry. The system_profiler hardware report is tried first, and
		// the machdep.cpu sysctl lines are used only when that report yields nothing.
		Vector dataVector = (Vector) outputTable.get("system_profiler SPHardwareDataType");
		ArrayList cpuArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Properties cpuProperty = null;
		if (dataVector != null && dataVector.size() > 0) {
			// CPU Type line
			// CPU Type: Intel Core 2 Duo
			String outputLine = parserObject.getOutputLine(dataVector, "CPU Type:");
			// Each field has alternative labels, tried in order until one line is found: CPU Type
			// then Processor Name; Number Of CPUs, Number Of Cores, then Number Of Processors; CPU
			// Speed then Processor Speed.
			if (outputLine == null) {
				outputLine = parserObject.getOutputLine(dataVector, "Processor Name:");
			}
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				String cpuType = outputLine.substring(index + 1);
				cpuType = cpuType.trim();
				cpuProperty = new Properties();
				cpuProperty.put("CPUName", cpuType);
			}

			// CPU Count line
			// Number Of CPUs: 1
			outputLine = parserObject.getOutputLine(dataVector, "Number Of CPUs:");
			if (outputLine == null) {
				outputLine = parserObject.getOutputLine(dataVector, "Number Of Cores:");
			}
			if (outputLine == null) {
				outputLine = parserObject.getOutputLine(dataVector, "Number Of Processors:");
			}
			if (outputLine != null) {

				int index = outputLine.lastIndexOf(':');
				String noOfCpu = outputLine.substring(index + 1);
				noOfCpu = noOfCpu.trim();
				// Created here if no name line was found, so a count alone still produces an
				// entry.
				if (cpuProperty == null) {
					cpuProperty = new Properties();
				}
				cpuProperty.put("CPUCount", noOfCpu);
			}

			// CPU Speed line
			// CPU Speed: 2 GHz
			outputLine = parserObject.getOutputLine(dataVector, "CPU Speed:");
			if (outputLine == null) {
				outputLine = parserObject.getOutputLine(dataVector, "Processor Speed:");
			}
			if (outputLine != null) {
				int index = outputLine.lastIndexOf(':');
				String cpuSpeed = outputLine.substring(index + 1);
				cpuSpeed = cpuSpeed.trim();

				String cpuSpeedUnits = parserObject.getData(cpuSpeed, null, 1);
				cpuSpeed = parserObject.getData(cpuSpeed, null, 0);
				// Thousands separators are removed before parsing, so "1,000" becomes "1000".
				if (cpuSpeed.indexOf(",") > 0) {
					cpuSpeed = cpuSpeed.replaceAll(",", "");
				}
				// Only the exact unit GHz triggers conversion to MHz, e.g. "2 GHz" gives 2000;
				// longValue drops any fraction. Any other unit leaves the number as printed.
				if ((cpuSpeedUnits != null) && (cpuSpeedUnits.trim().equals("GHz"))) {
					Double cpuspeed = new Double(cpuSpeed);
					cpuspeed = cpuspeed * 1000;
					Long cpuSpeedL = cpuspeed.longValue();
					cpuSpeed = "" + cpuSpeedL;
				}
				cpuProperty.put("CPUSpeed", cpuSpeed);
			}
		}
		if (cpuProperty != null) {
			cpuArrayList.add(cpuProperty);
		}
		logger.log(Level.INFO, "cpuArrayList2 :: ");
		// The fallback runs only when the first pass produced no entry. brand_string must be found
		// for a new Properties to be created, and the remaining machdep.cpu fields are then added
		// to it.
		if (cpuArrayList.isEmpty()) {
			dataVector = (Vector) outputTable.get("sysctl -a | grep machdep.cpu.");
			if (dataVector != null && dataVector.size() > 0) {
				String line = parserObject.getOutputLine(dataVector, "machdep.cpu.brand_string:");
				if (line != null) {
					line = line.trim();
					if (!"".equals(line)) {
						// Removing the label with its trailing space leaves only the value; an
						// empty value after trimming is not stored.
						line = line.replace("machdep.cpu.brand_string: ", "").trim();
						if (!"".equals(line)) {
							cpuProperty = new Properties();
							cpuProperty.put("CPUName", line);
						}
					}
				}

				line = parserObject.getOutputLine(dataVector, "machdep.cpu.vendor:");
				if ((line != null) && (!"".equals((line = line.trim())))) {
					line = line.replace("machdep.cpu.vendor: ", "").trim();
					if (!"".equals(line)) {
						cpuProperty.put("CPUManufacturer", line);
					}
				}

				line = parserObject.getOutputLine(dataVector, "machdep.cpu.model:");
				if ((line != null) && (!"".equals((line = line.trim())))) {
					line = line.replace("machdep.cpu.model: ", "").trim();
					if (!"".equals(line)) {
						cpuProperty.put("CPUModel", line);
					}
				}

				line = parserObject.getOutputLine(dataVector, "machdep.cpu.stepping:");
				if ((line != null) && (!"".equals((line = line.trim())))) {
					line = line.replace("machdep.cpu.stepping: ", "").trim();
					if (!"".equals(line)) {
						cpuProperty.put("CPUStepping", line);
					}
				}

				line = parserObject.getOutputLine(dataVector, "machdep.cpu.core_count:");
				if ((line != null) && (!"".equals((line = line.trim())))) {
					line = line.replace("machdep.cpu.core_count: ", "").trim();
					if (!"".equals(line)) {
						cpuProperty.put("NumberOfCores", line);
					}
				}

				// The speed comes from the frequency output only when it holds exactly one line.
				// The label is stripped and the remaining Hz value is read.
				if (cpuProperty != null) {
					Vector dataVector2 = (Vector) outputTable.get("sysctl -a | hw.cpufrequency");
					if (dataVector2 != null) {
						if (dataVector2.size() == 1) {
							line = (String) dataVector2.get(0);
							if (line != null) {
								line = line.replace("hw.cpufrequency: ", "").trim();

								// want to convert to MHz (discard precision)
								boolean speedOkay = true;
								if (!"".equals(line)) {
									long speedLong = 0;
									try {
										speedLong = Long.parseLong(line);
										// Integer division to MHz drops the remainder, so
										// 2400000000 becomes 2400.
										speedLong = speedLong / 1000000;
									} catch (NumberFormatException nfe) {
										logger.log(Level.INFO, "Error parsing cpu speed : {0}", new Object[] { nfe.getMessage() });
										// An unparsable frequency is logged and CPUSpeed is left
										// out, but the entry is still added below.
										speedOkay = false;
									}

									if (speedOkay) {
										cpuProperty.put("CPUSpeed", "" + speedLong);
									}
								}
							}
						}
					}
					cpuArrayList.add(cpuProperty);
				}
			}
		}
		logger.log(Level.INFO, "cpuArrayList2 :: out");

		return cpuArrayList;
	}

	/**
	 * Method to collect the disk partition information
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */
	public ArrayList getDiskPartitionInformation(Hashtable outputTable) {
		// The loop starts at 1 to skip the df header line. Each remaining row becomes a partition
		// with Name taken from the mount point, Size and FreeSpace in bytes, and FileSystem
		// holding the device name.
		Vector dataVector = (Vector) outputTable.get("df -k");
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList diskPartitionArrayList = new ArrayList();
		if (dataVector != null) {
			for (int x = 1; x < dataVector.size(); x++) {
				Properties diskPartitionProperty = new Properties();
				String fileSystem = "";
				String dataLine = (String) dataVector.elementAt(x);
				// StringTokenizer to validate the output
				StringTokenizer strTok = new StringTokenizer(dataLine);
				String tempSpace, tempFreeSpace, mount;
				// A row with more than one token carries its numbers on the same line; a
				// single-token row holds only a file system name whose numbers are on the
				// following line.
				if (strTok.countTokens() != 1) {
					// to validate the output if they are in same line
					int fileSystemInt = 0;
					String tempFileSystem;
					// getting space, freespace,filesystem name
					for (int start = 0; start < strTok.countTokens(); start++) {
						tempFileSystem = parserObject.getData(dataLine, null, start);
						if (start > 0) {
							try {
								new Long(tempFileSystem).longValue();
								break;
							} catch (Exception e) {
								fileSystem += " " + tempFileSystem;
							}
						} else {
							fileSystem = tempFileSystem;
						}
						fileSystemInt++;
					}
					// The size is at fileSystemInt, the free space is two tokens further (the used
					// column is skipped), and the mount point is seven tokens further, after the
					// capacity and inode columns.
					tempSpace = parserObject.getData(dataLine, null, fileSystemInt);
					tempFreeSpace = parserObject.getData(dataLine, null, fileSystemInt + 2);
					mount = parserObject.getData(dataLine, null, fileSystemInt + 7);
				} else {
					// to validate the output if they are in different line
					fileSystem = dataLine;
					x++;
					String dataLine2 = (String) dataVector.elementAt(x);
					tempSpace = parserObject.getData(dataLine2, null, 0);
					tempFreeSpace = parserObject.getData(dataLine2, null, 2);
					mount = parserObject.getData(dataLine2, null, 7);
				}
				String space, freeSpace;
				try {
					// df -k reports in units of 1024 bytes, so 1000 becomes 1024000.
					long totalSpace = Long.parseLong(tempSpace) * 1024;
					long availSpace = Long.parseLong(tempFreeSpace) * 1024;
					space = String.valueOf(totalSpace);
					freeSpace = String.valueOf(availSpace);

				} catch (Exception e) {
					// A size or free value that fails to parse gives "0" for both instead of
					// dropping the row.
					space = "0";
					freeSpace = "0";
				}
				// Rows with no token at the mount index are dropped.
				if (mount != null) {
					diskPartitionProperty.put("Name", mount);
					diskPartitionProperty.put("Size", space);
					diskPartitionProperty.put("FreeSpace", freeSpace);
					diskPartitionProperty.put("FileSystem", fileSystem);
					diskPartitionArrayList.add(diskPartitionProperty);
				}
			}
		}
		return diskPartitionArrayList;
	}

	/**
	 * Method to collect the NIC information
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */

	public ArrayList getNICInformation(Hashtable outputTable) {
		// Walks ifconfig output keeping the latest address, netmask and MAC seen. An entry is
		// emitted as soon as both an address and a MAC are known, and the three values are then
		// cleared for the next interface.
		ArrayList nwArrayList = new ArrayList();
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		Vector dataVector = (Vector) outputTable.get("/sbin/ifconfig");
		if (dataVector != null && dataVector.size() > 0) {
			String ipAddress = null, netmask = null, macAddress = null;
			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);
				// Only inet lines that mention broadcast count, so the fields at indexes 1 and 3
				// are read as address and netmask; interfaces without a broadcast line produce no
				// address.
				if (outputLine.indexOf("broadcast ") != -1) {

					ipAddress = parserObject.getData(outputLine, null, 1);
					// A missing field becomes "-" rather than null, which still counts as known
					// for the pairing check below.
					ipAddress = ipAddress == null ? "-" : ipAddress;

					netmask = parserObject.getData(outputLine, null, 3);
					netmask = netmask == null ? "-" : netmask;

				}

				// The MAC is the field after the "ether " label.
				if (outputLine.indexOf("ether ") != -1) {

					macAddress = parserObject.getData(outputLine, null, 1);
					macAddress = macAddress == null ? "-" : macAddress;

				}

				if (ipAddress != null && macAddress != null) {

					NetworkInfo networkInformation = new NetworkInfo();

					networkInformation.setMacAddress(macAddress);
					networkInformation.setIpAddress(ipAddress);
					networkInformation.setSubnet(netmask);

					nwArrayList.add(networkInformation);
					ipAddress = null;
					macAddress = null;
					netmask = null;
				}
			}
		}
		return nwArrayList;
	}

	/**
	 * Method to collect the physical drive information
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */
	public ArrayList getPhysicalDriveInformation(Hashtable outputTable) {
		// Builds one entry per IDE drive name, then fills Model, Capacity, Description and Driver
		// from per-drive output in that order. Each setter matches values to drives purely by
		// position.
		Vector dataVector = (Vector) outputTable.get("ls /proc/ide");
		ArrayList physicalDriveArrayList = getPhyDriveArrayList(dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/model");
		setPhysicalDriveModel(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/capacity");
		setPhysicalDriveCapacity(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/media");
		setPhysicalDriveType(physicalDriveArrayList, dataVector);

		dataVector = (Vector) outputTable.get("cat /proc/ide/hd*/driver");
		setPhysicalDriveDriver(physicalDriveArrayList, dataVector);

		return physicalDriveArrayList;
	}

	/**
	 * Method to collect the arraylist of physical drive
	 * 
	 * @param dataVector
	 * @return ArrayList
	 */
	public ArrayList getPhyDriveArrayList(Vector dataVector) {
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList physicalDriveArrayList = new ArrayList();
		// Precondition: dataVector is not null. Every field of every line is scanned until getData
		// returns null, and each field starting with "hd" becomes one drive entry named by that
		// field.
		for (int x = 0; x < dataVector.size(); x++) {
			int count = 0;
			boolean isNext = true;
			String dataLine = (String) dataVector.elementAt(x);
			while (isNext) {
				String entity = parserObject.getData(dataLine, null, count);
				if (entity != null) {
					if (entity.startsWith("hd")) {
						Properties physicalDriveProperty = new Properties();
						physicalDriveProperty.setProperty("Name", entity);
						physicalDriveArrayList.add(physicalDriveProperty);
					}
					count++;
				} else
					isNext = false;
			}
		}
		return physicalDriveArrayList;
	}

	/**
	 * To set the phy drive model into the array list
	 * 
	 * @param physicalDriveArrayList
	 *            , dataVector
	 */

	public void setPhysicalDriveModel(ArrayList physicalDriveArrayList, Vector dataVector) {
		// Values are applied only when there is exactly one output line per drive; on any count
		// mismatch no model is set at all. dataVector must not be null.
		if (physicalDriveArrayList.size() == dataVector.size()) {
			for (int x = 0; x < dataVector.size(); x++) {
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String model = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Model", model);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * To set the physical drive type into the array list
	 * 
	 * @param physicalDriveArrayList
	 *            , dataVector
	 */
	public void setPhysicalDriveType(ArrayList physicalDriveArrayList, Vector dataVector) {
		// Same positional rule as the model setter: the media line at position x becomes the
		// Description of drive x, and a count mismatch sets nothing.
		if (physicalDriveArrayList.size() == dataVector.size()) {
			for (int x = 0; x < dataVector.size(); x++) {
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String description = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Description", description);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * To set the physical drive capacity into the array list
	 * 
	 * @param physicalDriveArrayList
	 *            , dataVector
	 */
	public void setPhysicalDriveCapacity(ArrayList physicalDriveArrayList, Vector dataVector) {
		// Same positional rule: the capacity line at position x is stored as Capacity for drive x.
		if (physicalDriveArrayList.size() == dataVector.size()) {
			for (int x = 0; x < dataVector.size(); x++) {

				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String capacity = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Capacity", capacity);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * To set the physical drive driver into the array list
	 * 
	 * @param physicalDriveArrayList
	 *            , dataVector
	 */
	public void setPhysicalDriveDriver(ArrayList physicalDriveArrayList, Vector dataVector) {
		// Same positional rule: the driver line at position x is stored as Driver for drive x.
		if (physicalDriveArrayList.size() == dataVector.size()) {
			for (int x = 0; x < dataVector.size(); x++) {
				Properties physicalDriveProperty = (Properties) physicalDriveArrayList.get(x);
				String driver = (String) dataVector.elementAt(x);
				physicalDriveProperty.setProperty("Driver", driver);
				physicalDriveArrayList.set(x, physicalDriveProperty);
			}
		}
	}

	/**
	 * Method to get the USB information
	 * 
	 * @param outputTable
	 * @return ArrayList
	 */
	public ArrayList getUSBInformation(Hashtable outputTable) {
		ArrayList usbArrayList = new ArrayList();

		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();

		Vector dataVector = (Vector) outputTable.get("grep 'USB Controller' /proc/pci");
		// Lines are processed only when isValidOutput accepts the output against the prefix
		// "grep:". Each line then yields one entry whose Name is its field at index 1, using ":"
		// as the separator.
		if (parserObject.isValidOutput(dataVector, "grep:")) {
			for (int x = 0; x < dataVector.size(); x++) {
				Properties usbProperty = new Properties();
				String dataLine = (String) dataVector.elementAt(x);

				String name = parserObject.getData(dataLine, ":", 1);
				usbProperty.put("Name", name);
				usbArrayList.add(usbProperty);
			}
		}
		return usbArrayList;

	}

	/**
	 * Method to collect the list of memory modules
	 * 
	 * @param outputHash
	 * @return ArrayList
	 */
	public ArrayList getMemoryModulesInfo(Hashtable outputHash) throws Exception {

		// Scans the memory report line by line, remembering the last slot label (socket) and size
		// seen. Each Type line that is not "Empty" emits one module with those values.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPMemoryDataType");

		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList memInfoList = new ArrayList();

		if (dataVector != null && dataVector.size() > 0) {
			boolean isStart = false;
			String socket = null;
			String size = null;
			String type = null;

			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null) {
					outputLine = outputLine.trim();
				}

				boolean isBigSurMemoryLine = (outputLine.indexOf("Memory: ") != -1);

				// Blank lines toggle label capture: the first opens it and the next closes it.
				// While it is open, each non-empty line containing a colon sets socket to the text
				// before its last colon, except lines containing "Memory: ".
				if (outputLine.equals("") && isStart == false) {
					isStart = true;
				} else if (!isBigSurMemoryLine && isStart && outputLine != null && !outputLine.equals("") && outputLine.lastIndexOf(':') >= 0) {
					int index = outputLine.lastIndexOf(':');

					socket = outputLine.substring(0, index).trim();
				} else if (outputLine.equals("") && isStart) {
					isStart = false;
				}
					// A Size line, or any line containing "Memory: ", sets the size. Values such
					// as "512 MB" or "1 GB" become byte counts, and "Empty" is kept as text.
					if (outputLine.indexOf("Size:") != -1 || isBigSurMemoryLine) {
						int index = outputLine.lastIndexOf(':');
						size = outputLine.substring(index + 1);

						// below condition to handle memory in gb
						// ex.
						// Size: 512 MB|Size: 1 GB
						boolean gbConverstion = false;
						if (size != null && size.toUpperCase().indexOf("GB") != -1) {
							gbConverstion = true;
						}
						size = parserObject.getData(size, null, 0);
						if (size != null && !size.equals("Empty")) {
							try {
								// 512 MB gives 512 * 1024 * 1024 = 536870912 bytes; for 1 GB the
								// extra multiplication gives 1073741824.
								long sizeLong = new Long(size).longValue() * 1024 * 1024;
								if (gbConverstion) {
									sizeLong = sizeLong * 1024;
								}
								size = String.valueOf(sizeLong);
							} catch (java.lang.NumberFormatException nfe) {
								logger.log(Level.SEVERE, "Number Format Exception while converting memory module.");
								// continue skips the rest of this line, including the socket and
								// Type steps, so a bad size cannot emit a module on this line.
								continue;
							}

						}
						// the socket is taken from the previous line unless this is a memory line such as
						// Memory: 16 GB LPDDR4
						if (socket == null && !isBigSurMemoryLine) {
							// With no label captured, the text before the last colon of the
							// previous line is used. From here on outputLine holds that previous
							// line, so the Type check below examines it during this pass.
							outputLine = (String) dataVector.get(i - 1);
							index = outputLine.lastIndexOf(':');
							socket = outputLine.substring(0, index).trim();
						}
					}

					// A Type line completes one module. Capacity is the most recent size seen,
					// which is not reset between modules.
					if (outputLine.indexOf("Type:") != -1) {
						int index = outputLine.lastIndexOf(':');
						type = outputLine.substring(index + 1).trim();
						if (!type.equals("Empty")) {
							Properties prop = new Properties();
							prop.put("Name", type);
							prop.put("Capacity", size);
							// socket is cleared after use so that the next module takes a fresh
							// label or falls back to its preceding line.
							if (socket != null) {
								prop.put("DeviceLocator", socket);
								socket = null;
							}
							logger.log(Level.INFO, "MEM prop :: ");
							memInfoList.add(prop);
						}
					}
			}
		}
		return memInfoList;
	}

	/**
	 * Method to get the PhysicalDriveInfo
	 * 
	 * @param outputHash
	 * @return ArrayList
	 * @throws Exception
	 */

	public ArrayList getPhysicalDriveInfo(Hashtable outputHash) throws Exception {
		// Each Model line emits one drive, named by the text after its last colon.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPParallelATADataType");
		LinuxDiscoveryParser.getInstance();
		ArrayList physicalDriveInfoList = new ArrayList();
		if (dataVector != null && dataVector.size() > 0) {
			// name,Description
			boolean isCapacityAvailable = false;
			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);
				if (outputLine != null) {
					// Description is "Disk drive" only if a Capacity line appeared after the
					// previous Model line; for that, the Capacity line must come before its Model
					// line in the output.
					if (outputLine.indexOf("Capacity:") != -1) {
						isCapacityAvailable = true;
					}
					if (outputLine.indexOf("Model:") != -1) {
						int index = outputLine.lastIndexOf(':');
						String driveName = outputLine.substring(index + 1).trim();

						Properties prop = new Properties();
						prop.put("Name", driveName);
						if (isCapacityAvailable) {
							prop.put("Description", "Disk drive");
						} else {
							prop.put("Description", "-");
						}
						physicalDriveInfoList.add(prop);
						// The flag is reset so that each drive's description depends only on the
						// lines since the previous model.
						isCapacityAvailable = false;
					}
				}
			}
		}
		return physicalDriveInfoList;
	}

	/**
	 * Method to get the HardDisk data
	 * 
	 * @param outputHash
	 *            ,isParallel
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getHardDiskInfo(Hashtable outputHash, boolean isParallel) throws Exception {
		// isParallel chooses between the parallel and serial ATA reports, which share the same
		// line labels.
		Vector dataVector = new Vector();
		if (isParallel) {
			dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPParallelATADataType");
		} else {
			dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPSerialATADataType");
		}
		LinuxDiscoveryParser parserObject = LinuxDiscoveryParser.getInstance();
		ArrayList hardDiskInfoList = new ArrayList();
		if (dataVector != null && dataVector.size() > 0) {
			boolean isSerialNumberAvailable = false;
			String model = null;
			String serialNumber = null;
			String capacity = null;
			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);

				if (outputLine != null) {
					// Capacity, Model and Serial Number lines each update a running value. An
					// Available line then emits one disk with the latest values.
					if (outputLine.indexOf("Capacity:") != -1) {
						int index = outputLine.lastIndexOf(':');
						capacity = outputLine.substring(index + 1).trim();
						// Index 0 keeps only the number, e.g. "250.06" from "250.06 GB", and any
						// commas are then removed before parsing.
						capacity = parserObject.getData(capacity, null, 0);
						if (capacity != null) {
							if (capacity.contains(",")) {
								capacity = capacity.replaceAll(",", "");
							}
						}
						if (capacity != null) {
							double capacityDouble = (new Double(capacity)).doubleValue();
							// Math.round returns a long, so the multiplications run in long
							// arithmetic: 250.06 rounds to 250 and gives 268435456000 bytes.
							long capacityLong = Math.round(capacityDouble) * 1024 * 1024 * 1024;
							capacity = String.valueOf(capacityLong);
						}
					}
					if (outputLine.indexOf("Model:") != -1) {
						int index = outputLine.lastIndexOf(':');
						model = outputLine.substring(index + 1).trim();
					}
					if (outputLine.indexOf("Serial Number:") != -1) {
						int index = outputLine.lastIndexOf(':');
						serialNumber = outputLine.substring(index + 1).trim();
						isSerialNumberAvailable = true;
					}
					if (outputLine.indexOf("Available:") != -1) {
						int index = outputLine.lastIndexOf(':');
						String available = outputLine.substring(index + 1).trim();
						available = parserObject.getData(available, null, 0);
						// A disk is emitted only if a Serial Number line came since the previous
						// Available line; the flag is cleared either way.
						if (isSerialNumberAvailable) {
							Properties prop = new Properties();
							prop.put("HDModel", model);
							prop.put("HDSerialNumber", serialNumber);
							prop.put("HDSize", capacity);
							prop.put("Available", available);
							hardDiskInfoList.add(prop);
						}
						isSerialNumberAvailable = false;
					}
				}
			}
		}
		// fall back to the serial ATA output when the parallel ATA output yields no disks
		if (isParallel && hardDiskInfoList.size() == 0) {
			// The serial pass is called with isParallel false, so it cannot recurse again.
			hardDiskInfoList = getHardDiskInfo(outputHash, false);
		}
		return hardDiskInfoList;
	}

	/**
	 * Method to get the Printer info
	 * 
	 * @param outputHash
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getPrinterInfo(Hashtable outputHash) throws Exception {
		// Each PPD line emits one printer with the latest name and default flag seen. Those values
		// carry over to later printers until a new line replaces them.
		Vector dataVector = (Vector) outputHash.get("/usr/sbin/system_profiler SPPrintersDataType");
		LinuxDiscoveryParser.getInstance();
		ArrayList printerInfoList = new ArrayList();
		if (dataVector != null && dataVector.size() > 0) {
			boolean isStart = false;
			String printerName = null;
			String isDefault = null;
			String printerType = null;
			for (int i = 0; i < dataVector.size(); i++) {
				String outputLine = (String) dataVector.get(i);
				if ((outputLine != null)) {
					// Blank lines toggle capture as in getMemoryModulesInfo. While it is open,
					// every non-empty line replaces printerName with the text before its last
					// colon.
					if (outputLine.equals("") && isStart == false) {
						isStart = true;
					} else if (isStart && outputLine != null && !outputLine.equals("")) {
						int index = outputLine.lastIndexOf(':');
						printerName = outputLine.substring(0, index).trim();
					} else if (outputLine.equals("") && isStart) {
						isStart = false;
					}
					// The Default value is stored exactly as it follows the colon, without
					// trimming.
					if (outputLine.indexOf("Default:") != -1) {
						int index = outputLine.lastIndexOf(':');
						isDefault = outputLine.substring(index + 1);
					}

					// The PPD value is stored under the Network key.
					if (outputLine.indexOf("PPD:") != -1) {
						int index = outputLine.lastIndexOf(':');
						printerType = outputLine.substring(index + 1).trim();

						Properties prop = new Properties();
						prop.put("Name", printerName);
						prop.put("Default", isDefault);
						prop.put("Network", printerType);
						printerInfoList.add(prop);
					}
				}
			}
		}
		return printerInfoList;
	}
}
