/*
 * Calls ActionServlet.populate directly on three form beans, using maps shaped like request
 * parameters. Each test checks how text is turned into the setter's type: booleans, ints, boxed
 * values and arrays. It also checks what empty or unparsable text does to a value the bean already
 * holds.
 */
package com.calvodex.servicedesk.mvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.setup.form.APIForm;
import com.adventnet.servicedesk.setup.form.AssetDefaultConfigForm;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;

/** How the dispatcher fills the program's form beans from request parameters, by the setters' types. */
public class FormPopulationTest
{
	/**
	 * Builds a parameter map from name/value pairs, each value wrapped in a one-element array as a
	 * request would deliver it.
	 */
	private static Map<String, String[]> params(String... nameValues)
	{
		Map<String, String[]> map = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			map.put(nameValues[i], new String[] { nameValues[i + 1] });
		}
		return map;
	}

	@Test
	public void primitivesAreConvertedAndBadOrEmptyValuesLeaveThemAlone() throws Exception
	{
		APIForm form = new APIForm();
		// logAPI starts true, so the parameter "false" visibly changes it.
		form.setLogAPI(true);
		// "on" counts as true, " 25 " is trimmed to 25, "many" cannot be parsed so fetchFieldSize
		// keeps -1, and the empty allowAPIRegistration leaves false.
		new ActionServlet().populate(form, params("allowAPI", "on", "logAPI", "false", "allowAPIRegistration", "", "fetchRecordSize", " 25 ", "fetchFieldSize", "many"));
		assertTrue(form.isAllowAPI());
		assertFalse(form.isLogAPI());
		assertFalse(form.isAllowAPIRegistration());
		assertEquals(25, form.getFetchRecordSize());
		assertEquals(-1, form.getFetchFieldSize());
	}

	@Test
	public void boxedEmptyValueIsNull() throws Exception
	{
		AssetDefaultConfigForm assetForm = new AssetDefaultConfigForm();
		// Starting as TRUE shows that the empty value actively sets null rather than being
		// skipped.
		assetForm.setNotifyPOApproved(Boolean.TRUE);
		new ActionServlet().populate(assetForm, params("notifyPOApproved", "", "notifyPORejected", "true", "notifyLeaseExpiry", ""));
		assertNull(assetForm.getNotifyPOApproved());
		assertEquals(Boolean.TRUE, assetForm.getNotifyPORejected());
		// The empty value reaches notifyLeaseExpiry as the empty string, unlike the Boolean
		// properties above.
		assertEquals("", assetForm.getNotifyLeaseExpiry());
	}

	@Test
	public void arraysTakeAllNonEmptyValues() throws Exception
	{
		SoftwareHomeForm form = new SoftwareHomeForm();
		Map<String, String[]> map = params("suiteId", "7");
		// Of "3", "" and " 5", the empty value is dropped and the padded one trimmed, giving {3,
		// 5}.
		map.put("softwareId", new String[] { "3", "", " 5" });
		new ActionServlet().populate(form, map);
		assertArrayEquals(new Long[] { 3L, 5L }, form.getSoftwareId());
		assertEquals(Long.valueOf(7), form.getSuiteId());
	}
}
