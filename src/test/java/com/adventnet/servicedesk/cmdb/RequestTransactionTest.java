/*
 * Sends two business view saves through the program's request filter on the test thread, using a
 * hand-made FilterChain that runs the save, and proxy request and response objects. The first save
 * links to a relationship id that was never inserted; it must fail and end its transaction. The
 * second save runs afterwards on the same thread. The closing row counts show that the second save
 * was committed and the failed one left nothing.
 */
package com.adventnet.servicedesk.cmdb;

import static org.junit.Assert.assertEquals;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;

import org.json.JSONObject;
import org.junit.Test;

/** A request that fails inside its transaction leaves none on its server thread. */
public class RequestTransactionTest
{
	/** A business view saved with a relationship that does not exist fails; the next save served by the same thread is committed. */
	@Test
	public void failedBusinessViewSaveLeavesTheNextSaveOnTheThreadCommitted() throws Exception
	{
		SDTestServer.start();
		Long ciType = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('ci_tx_server', 'ci_tx_servers', 'Tx server') RETURNING ENTITY_ID");
		Long server = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('tx server', ?) RETURNING CIID", ciType);
		Long app = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('tx app', ?) RETURNING CIID", ciType);
		String nodes = "\"nodes\": {\"" + server + "\": {\"CIID\": " + server + "}, \"" + app + "\": {\"CIID\": " + app + "}}";
		JSONObject broken = new JSONObject("{" + nodes + ", \"links\": [{\"source\": " + server + ", \"target\": " + app + ", \"relationshipId\": 987654321}]}");
		JSONObject plain = new JSONObject("{" + nodes + ", \"links\": []}");
		// One filter instance serves both requests, as a single server filter would.
		SecurityFilter filter = new SecurityFilter();
		serve(filter, () -> {
			BusinessViewUtil.getInstance().saveView("Broken view", broken, server, "", "private", false, null, 1L);
			// the failed save has ended its transaction before the request goes on
			assertEquals(Status.STATUS_NO_TRANSACTION, ResourcesUtil.getInstance().getUserTransaction().getStatus());
			return null;
		});
		serve(filter, () -> BusinessViewUtil.getInstance().saveView("Kept view", plain, server, "", "private", false, null, 1L));
		// Counting the rows by name shows the broken view was not stored and the kept view was
		// committed on the thread the failed request had used.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM RelationshipView WHERE NAME = 'Broken view'"));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM RelationshipView WHERE NAME = 'Kept view'"));
	}

	/** One request through the program's request filter, on this thread. */
	private static void serve(SecurityFilter filter, Callable<?> job) throws Exception
	{
		// FilterChain.doFilter may throw only IOException or ServletException, so a checked
		// exception from the job is wrapped.
		FilterChain chain = (req, res) -> {
			try
			{
				job.call();
			}
			catch (Exception e)
			{
				throw new ServletException(e);
			}
		};
		// The request proxy answers only getRequestURI and getMethod with set values; every other
		// method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getRequestURI") ? "/BusinessView.do" : m.getName().equals("getMethod") ? "POST" : null);
		// A response proxy that implements HttpServletResponse and answers null to every call.
		ServletResponse response = (ServletResponse) Proxy.newProxyInstance(ServletResponse.class.getClassLoader(), new Class<?>[] {javax.servlet.http.HttpServletResponse.class}, (p, m, a) -> null);
		filter.doFilter(request, response, chain);
	}
}
