/*
 * Checks purchase order approval in two layers: a mail approval link requested through the running
 * server, and the servlet and POUtil methods behind it, called directly. Each test builds its own
 * order with orderWithTwoApprovers. Each test passes a different name, which also seeds the
 * approval keys, so tests share neither keys nor orders. The server is started here, but no
 * sign-in is done in this class.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.purchase.action.POApprovalAction;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Purchase order approval: the approval link of the mails, and the approval rules behind it. */
public class POApprovalTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/** Two approvers on one level; the ids of the order and of each approval. */
	private static Long[] orderWithTwoApprovers(String name)
	{
		// The order is owned by user 1, is Pending Approval and has one item of two at 900. A
		// level row, its link to the order and two approvals for users 101 and 102 follow, keyed
		// name-k1 and name-k2. The array holds the order, the first approval and the second
		// approval, in that order.
		Long po = CoreDB.insert("INSERT INTO PurchaseOrder (PONAME, STATUSID, OWNERID) VALUES (?, (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Pending Approval'), 1) RETURNING PURCHASEORDERID", name);
		CoreDB.update("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, ITEMNAME, QUANTITYORDERED, PRICE) VALUES (?, 'Laptop', 2, 900)", po);
		Long level = CoreDB.insert("INSERT INTO ApprovalLevel (level) VALUES (1) RETURNING id");
		CoreDB.update("INSERT INTO Purchase_ApprovalLevel (LevelID, EntityID) VALUES (?, ?)", level, po);
		Long first = CoreDB.insert("INSERT INTO ApprovalDetails (APPROVERID, STATUSID, APPROVAL_KEY, approval_level_id) VALUES (101, 2, ?, ?) RETURNING APPROVALID", name + "-k1", level);
		Long second = CoreDB.insert("INSERT INTO ApprovalDetails (APPROVERID, STATUSID, APPROVAL_KEY, approval_level_id) VALUES (102, 2, ?, ?) RETURNING APPROVALID", name + "-k2", level);
		return new Long[] {po, first, second};
	}

	/** The link of an approval mail ends at the licence check: the helpdesk's licence has expired, and the order stays as it was. */
	@Test
	public void approvalLinkIsRefusedOnTheLicenceExpiredHelpdesk() throws Exception
	{
		Long[] ids = orderWithTwoApprovers("link");
		// Valid key and ids for the first approval; the page still answers 200, but shows the
		// licence message instead of acting.
		String[] r = SDTestServer.request("GET", "/servlet/POApprovalAction?module=approve&approval_status=approve&description=ok&approval_id=" + ids[1] + "&id=" + ids[0] + "&KEY=link-k1", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("You are trying to access the restricted helpdesk"));
		// Reading the status through POUtil proves the refused link changed nothing.
		assertEquals("Pending Approval", POUtil.getInstance().getPurchaseOrderStatus(ids[0]));
	}

	/**
	 * Behind the licence check, the servlet's own key check: a link's key opens only its own
	 * approval and names its approver, whose level the approval takes; the order counts as partly
	 * received once one of its items has a lot; the owner may not approve unless the settings let
	 * him.
	 */
	@Test
	public void linkKeyOpensOnlyItsOwnApproval() throws Exception
	{
		Long[] ids = orderWithTwoApprovers("key");
		POApprovalAction servlet = new POApprovalAction();
		// Private servlet methods are reached by reflection; the key of approval one opens
		// approval one but not approval two.
		assertTrue((Boolean) servletMethod("isKeyForApproval", String.class, Long.class).invoke(servlet, "key-k1", ids[1]));
		assertFalse((Boolean) servletMethod("isKeyForApproval", String.class, Long.class).invoke(servlet, "key-k1", ids[2]));
		assertEquals(102L, servletMethod("getUserFromKey", String.class).invoke(servlet, "key-k2"));
		Method data = servletMethod("getPOApprovalData", Long.class, Long.class);
		Map<?, ?> approval = (Map<?, ?>) data.invoke(servlet, ids[0], ids[2]);
		// The four values are joined into one string so a single assertion shows them all: the
		// approval takes level 1 from its level row, and oboApprId is null.
		assertEquals("102 1 null false", approval.get("approverId") + " " + approval.get("approvalLevel") + " " + approval.get("oboApprId") + " " + approval.get("partiallyReceived"));
		// Adds a lot for every item of the order, which turns partiallyReceived to true for the
		// same approval.
		CoreDB.update("INSERT INTO PurchaseLot (PURCHASEORDERITEMID) SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = ?", ids[0]);
		assertEquals("true", ((Map<?, ?>) data.invoke(servlet, ids[0], ids[2])).get("partiallyReceived"));
		assertTrue(POUtil.getInstance().canApprovePO(String.valueOf(ids[0]), 102L));
		// User 1 owns the order and is refused, while approver 102 is allowed.
		assertFalse(POUtil.getInstance().canApprovePO(String.valueOf(ids[0]), 1L));
	}

	private static Method servletMethod(String name, Class<?>... types) throws Exception
	{
		// getDeclaredMethod matches the exact parameter types, so callers pass Long.class rather
		// than long.class; setAccessible lets private methods be invoked.
		Method m = POApprovalAction.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	/** An order is approved once all approvers of its level approve; one rejection rejects it; an acted-on approval is an old link. */
	@Test
	public void orderIsApprovedByAllApproversAndRejectedByOne() throws Exception
	{
		POUtil util = POUtil.getInstance();
		Long[] approved = orderWithTwoApprovers("approved");
		util.updatePOStatus(approved[0], "Approved", null, 101L, true, 1L, null);
		// One of the two approvals on the level is not enough, so the order stays pending.
		assertEquals("Pending Approval", util.getPurchaseOrderStatus(approved[0]));
		// 101 has already acted and validation returns an error code for it; 102 has not acted and
		// gets none.
		assertEquals(60002, util.validatePOApproval(1L, approved[0], 101L, null).get("errorcode"));
		assertEquals(null, util.validatePOApproval(1L, approved[0], 102L, null).get("errorcode"));
		util.updatePOStatus(approved[0], "Approved", null, 102L, true, 1L, null);
		assertEquals("Approved", util.getPurchaseOrderStatus(approved[0]));

		Long[] rejected = orderWithTwoApprovers("rejected");
		// A single rejection settles the order even though the other approval is untouched.
		util.updatePOStatus(rejected[0], "Rejected", null, 102L, true, 1L, null);
		assertEquals("Rejected", util.getPurchaseOrderStatus(rejected[0]));
		// Once the order is rejected, a third user gets an error code as well.
		assertEquals(60000, util.validatePOApproval(1L, rejected[0], 103L, null).get("errorcode"));
	}

	/** An unknown order id is refused rather than taken as an empty order. */
	@Test
	public void unknownOrderIdIsRefused() throws Exception
	{
		// Both calls share the same catch: step 0 reads the order and step 1 updates its status.
		for (int step = 0; step < 2; step++)
		{
			try
			{
				if (step == 0)
				{
					POUtil.getInstance().getPODataObject(-5L);
				}
				else
				{
					POUtil.getInstance().updatePOStatus(-5L, "Ordered", null, 1L, false, null, null);
				}
				// fail throws AssertionError, which is not an Exception, so it escapes the catch
				// below and fails the test whenever no exception was thrown.
				fail("order -5 does not exist");
			}
			catch (Exception expected)
			{
				// The refusal must name the missing id.
				assertTrue(expected.getMessage(), expected.getMessage().contains("-5"));
			}
		}
	}
}
