/*
 * Looks up a login configuration row by its id in the LoginConfig table and reads that row's
 * PARAMETER column as the history module name.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.ds.query.Column;

/**
 * A login configuration parameter.
 */
public class LoginConfigBean extends EntityBeanObject
{
	/**
	 * The module that history of a login configuration is written under: its parameter name.
	 */
	public static String getHistoryModuleName(Long loginConfigId) throws Exception
	{
		DataObject dobj = DataAccess.get("LoginConfig", new Criteria(new Column("LoginConfig", "LOGINCONFIGID"), loginConfigId, QueryConstants.EQUAL));
		// No matching row gives null instead of an exception; database errors pass on to the
		// caller through the throws clause.
		return dobj.isEmpty() ? null : (String) dobj.getFirstValue("LoginConfig", "PARAMETER");
	}
}
