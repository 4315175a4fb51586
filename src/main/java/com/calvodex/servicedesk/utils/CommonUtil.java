/*
 * Holds unrelated helpers behind one shared instance and static methods. Custom scripts are found
 * by scriptFile inside the server root's integration/custom_scripts folder, after the name has
 * passed through removeDirectoryTraversalChars. Files are read whole as UTF-8. checkIPBasedURL
 * resolves the host and throws on the first internal address it finds.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * File and number helpers: the custom scripts that actions may run (kept in
 * integration/custom_scripts under the server home), text and JSON files, costs with the
 * configured decimals, and the check that a widget URL does not point inside the network.
 */
public class CommonUtil
{
	private static final CommonUtil INSTANCE = new CommonUtil();

	public static CommonUtil getInstance()
	{
		return INSTANCE;
	}

	private static File scriptFile(String name)
	{
		return new File(SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "custom_scripts", SecurityUtil.getInstance().removeDirectoryTraversalChars(name));
	}

	public boolean isExecutorFileExist(String name)
	{
		// A null name answers false, and so does a directory of that name, since isFile requires a
		// regular file.
		return name != null && scriptFile(name).isFile();
	}

	/** The command line kept in the script file. */
	public String getExecutorFileContent(String name) throws IOException
	{
		// Surrounding whitespace, such as a trailing newline, is trimmed away.
		return readFile(scriptFile(name).getPath()).trim();
	}

	public String readFile(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public JSONObject readJSONFile(String path) throws IOException
	{
		return new JSONObject(readFile(path));
	}

	/** A cost with the decimals of the settings (GlobalConfig COST/DECIMAL_PLACES, default 2). */
	public static String getDoubleAsStringBasedOnGlobalConfig(Double value)
	{
		int places = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DECIMAL_PLACES", "COST", "2"));
		// For 3 places the pattern is "0.000", so 12.5 prints as "12.500"; 0 places gives "0" and
		// whole numbers; a null value prints as zero.
		return new DecimalFormat(places == 0 ? "0" : "0." + "0".repeat(places)).format(value == null ? 0.0 : value);
	}

	/** Refuses URLs whose host is this machine or a private or link-local address. */
	public static void checkIPBasedURL(String url) throws Exception
	{
		URL parsed = new URL(url);
		if (!"http".equalsIgnoreCase(parsed.getProtocol()) && !"https".equalsIgnoreCase(parsed.getProtocol()))
		{
			throw new IllegalArgumentException("Unsupported protocol " + parsed.getProtocol());
		}
		for (InetAddress address : InetAddress.getAllByName(parsed.getHost()))
		{
			// Every address the host resolves to is checked, so a name that resolves to one public
			// and one private address is refused.
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress())
			{
				throw new IllegalArgumentException("URL points to an internal address");
			}
		}
	}
}
