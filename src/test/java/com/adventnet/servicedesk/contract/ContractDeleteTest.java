/*
 * Tests deleting contracts through the contract list action with the administrator signed in, and
 * the link between that delete and the contract's attachments. Contracts and attachments are
 * inserted with CoreDB, deletion goes through delete() as a form POST, and the attachment is
 * listed and removed by building a v3 API request for the 'attachment' entity and passing it
 * straight to that entity's handler. The order of steps matters: the first delete of the attached
 * contract must leave it in place, and only once its attachment is gone does the second delete
 * remove it.
 */
package com.adventnet.servicedesk.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Contracts deleted from the contract list (/ContractView.do), their attachments listed and deleted through the v3 API's attachment entity. */
public class ContractDeleteTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	/**
	 * A contract without attachments is deleted. One with an attachment stops at the API's
	 * licence-expired check on deleting the attachment and stays; behind the check its attachment
	 * (and not another contract's) is listed under it and deleted, and then the contract goes too.
	 */
	@Test
	public void contractsAreDeletedFromTheListWithTheirAttachments() throws Exception
	{
		Long plain = contract("deleted plain");
		// The action forwards back to the contract list view after a delete.
		assertTrue(delete(plain).contains("id=\"forward\">contractListView<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MaintenanceContract WHERE CONTRACTID = ?", plain));

		Long contract = contract("deleted with attachment");
		Long attachment = attach(contract, "terms.pdf");
		// A second contract with its own attachment, so the listing below must be scoped to one
		// contract's attachments.
		attach(contract("kept with attachment"), "other.pdf");
		delete(contract);
		// The contract with an attachment survived the delete, and its attachment link is still
		// there.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ContractAttachments WHERE CONTRACTID = ? AND ATTACHMENTID = ?", contract, attachment));

		// Lists through the v3 list call for the contract's attachments path; exactly one entry,
		// 'terms.pdf', proves the other contract's 'other.pdf' is not included.
		JSONArray listed = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject(), "/contracts/" + contract + "/attachments", 1L, true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("attachments");
		assertEquals(1, listed.length());
		assertEquals("terms.pdf", listed.getJSONObject(0).getString("name"));
		Entity entity = Entity.getByName("attachment");
		// A DELETE request for the one attachment: the id is set both as the single entity id and
		// as the id array, and again on the request itself before the entity's handler runs it.
		InputData data = new InputData(entity, (JSONObject) null);
		data.setEntityId(attachment);
		data.setEntityIDs(new Long[]{attachment});
		APIRequest request = APIRequest.getInstance(data, null, false, EntityOperation.DELETE, false, 1L);
		request.entityId = attachment;
		entity.getHandlerInstance().handleAPICall(request);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(request));
		delete(contract);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MaintenanceContract WHERE CONTRACTID = ?", contract));
		// The attachment row itself is gone, not just its link to the contract.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachment));
	}

	private static String delete(Long contract) throws Exception
	{
		// Posts the contract id as the 'checkbox' field, as the list form sends a selected row,
		// and returns only the body.
		return SDTestServer.request("POST", "/ContractView.do", "contractMode=deleteContract&checkbox=" + contract, "application/x-www-form-urlencoded")[1];
	}

	private static Long contract(String name)
	{
		// Inserts an active contract with fixed dates 0 and 1 and returns the generated id; the
		// name only tells the rows apart.
		return CoreDB.insert("INSERT INTO MaintenanceContract (CONTRACTNAME, STATUSID, FROMDATE, TODATE) SELECT ?, STATUSID, 0, 1 FROM ContractStatus WHERE STATUSNAME = 'Active' RETURNING CONTRACTID", name);
	}

	private static Long attach(Long contract, String name)
	{
		// Inserts the attachment for the 'contract' module, marked as tied to an entity, then
		// links it to the contract through ContractAttachments.
		Long id = CoreDB.insert("INSERT INTO SDeskAttachment (ATTACHMENTNAME, MODULE, IS_ENTITY_ASSOCIATED) VALUES (?, 'contract', TRUE) RETURNING ATTACHMENTID", name);
		CoreDB.update("INSERT INTO ContractAttachments (CONTRACTID, ATTACHMENTID) VALUES (?, ?)", contract, id);
		return id;
	}
}
