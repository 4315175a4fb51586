/*
 * Checks over HTTP that five asset sub-entities each list and read back a row the test inserts
 * straight into the database. A technician key row authorises the requests. A workstation resource
 * is inserted first, and every entity's insert statement ties its row to that workstation's id.
 * HandlerTestSupport.assertListedAndRead then takes each entry's plural name, singular name and
 * insert statement.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;

import org.junit.Test;

/**
 * The entities of the asset sub-entity handlers and transformers answer a list and a get.
 */
public class AssetSubHttpTest
{
	/**
	 * Token stored in TechnicianKeyDefinition and sent with every request.
	 */
	static final String KEY = "assetsub-http-key";

	/**
	 * Takes the state id with MIN over the 'In Use' rows, so the insert gets exactly one value
	 * even if several states share that description. RETURNING yields the new RESOURCEID.
	 */
	static final String WORKSTATION = "INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'assetsub-ws', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID";

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		SDTestServer.start();
		// ON CONFLICT DO NOTHING lets a rerun keep the key inserted by an earlier run instead of
		// failing.
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		long ws = sql(WORKSTATION);
		// Each entry holds the plural API name, the singular response key and an SQL statement
		// returning the new id. The software name gets an md5 of random() appended, so each run
		// inserts a distinct name.
		String[][] entities = {
			{"software_installations", "software_installation", "WITH s AS (INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('AssetSub Soft ' || md5(random()::text)) RETURNING SOFTWAREID) INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) SELECT SOFTWAREID, " + ws + ", FALSE FROM s RETURNING SOFTWAREINFOID"},
			{"asset_sub_mobile_certificates", "asset_sub_mobile_certificate", "INSERT INTO MobileCertificatesInfo (RESOURCEID, CERTIFICATENAME, ISIDENTITY) VALUES (" + ws + ", 'AssetSub CA', TRUE) RETURNING CERTIFICATEID"},
			{"asset_sub_switch_ports", "asset_sub_switch_port", "INSERT INTO SwitchPort (RESOURCEID, PORTINDEX, SPEED) VALUES (" + ws + ", 'Gi0/1', '1000') RETURNING SWITCHPORTID"},
			{"scan_jobs", "scan_job", "INSERT INTO SDPJobsInfo (RESOURCEID, RESOURCENAME, STATUSID, STARTTIME) VALUES (" + ws + ", 'assetsub-ws', 2, 0) RETURNING SDPJOBID"},
			{"asset_operation_data_source_info_entities", "asset_operation_data_source_info_entity", "INSERT INTO DataSourceInfo (NAME, IS_DELTA) VALUES ('AssetSub Agent', FALSE) RETURNING INFO_ID"}};
		HandlerTestSupport.assertListedAndRead(KEY, entities);
	}
}
