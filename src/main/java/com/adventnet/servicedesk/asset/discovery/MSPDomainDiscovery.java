/*
 * Domain discovery that records an account id and writes it into the current thread's map before
 * each OU discovery, then delegates to DomainDiscovery.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

public class MSPDomainDiscovery extends DomainDiscovery {
	public static String accid;
	private final String instanceAccid;
	
	public MSPDomainDiscovery(String[] scanObjects,ScanCountUpdater scu, String scanTypeArg, String domainIDArg, String auditTokenArg,String site,String accid, Long userId, Credential cred,String dcApiKey) {
		// The parent receives dcApiKey before userId and cred, an order that differs from this
		// constructor's own parameter order.
		super(scanObjects,scu, scanTypeArg, domainIDArg, auditTokenArg, site,dcApiKey,userId,cred);
		 // The static field holds the id from the latest construction and is shared by all
		 // instances, while instanceAccid keeps this object's own value.
		 MSPDomainDiscovery.accid = accid;
		 this.instanceAccid = accid;
		
	}
	
	public void handleOUDiscovery( String domainID, String[] scanObjects ) throws Exception
	    {
	        HashMap map = MSPThreadLocal.get();
	        // Keys "1" and "11" are set on the current thread's map before the parent method runs.
	        map.put("1", instanceAccid);
	        map.put("11", true);
	    	super.handleOUDiscovery(domainID,scanObjects);
	    	
	    }
}
