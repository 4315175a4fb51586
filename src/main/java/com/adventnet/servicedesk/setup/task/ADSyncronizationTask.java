/*
 * Re-imports users for each LDAP adapter row that is flagged as already imported, and is run by
 * the task engine. executeTask reads those LDAPAdapter rows and sets an isSchedule flag on the
 * thread. It then hands each row to importLDAP with a new ImportLdapUserForm. importLDAP fills the
 * form from the row, opens a directory context, imports the users and logs the status map that
 * comes back. The flag is cleared in a finally block after the loop, and errors are logged rather
 * than thrown.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;

public class ADSyncronizationTask implements Task {
	Logger logger = Logger.getLogger(ADSyncronizationTask.class.getName());
	public ADSyncronizationTask() {
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Excecuting ADSyncronizationTask for LDAPFullUserSyncSchedule");
		try {
			LDAPUtil ldaputil = LDAPUtil.getInstance();
			SelectQueryImpl ldapsql = new SelectQueryImpl(Table.getTable("LDAPAdapter"));
			ldapsql.addSelectColumn(Column.getColumn("LDAPAdapter", "*"));
			// The query returns only adapters whose ISIMPORTED is true, so adapters that were
			// never imported are left out of the sync.
			Criteria isUsersImported = new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"), Boolean.TRUE, QueryConstants.EQUAL);
			ldapsql.setCriteria(isUsersImported);
			DataObject ldapDO = DataAccessUtil.getInstance().get(ldapsql);
			Iterator ldapItr = ldapDO.getRows("LDAPAdapter");
			// This try wraps the whole loop. An exception from one adapter is caught inside the loop,
			// so the remaining adapters in this run still run.
			try {
				// The flag is set once before the loop so that every import in this run sees it,
				// and the finally below removes it so it does not stay on this thread after the
				// run.
				MDHThreadLocal.setAdditionalInfo("isSchedule","true");
				while(ldapItr.hasNext()){
					Row ldapRow = (Row)ldapItr.next();
					// A new form for each adapter keeps one adapter's values out of the next one.
					ImportLdapUserForm ldapUserForm = new ImportLdapUserForm();
					try {
						importLDAP(ldapRow, ldaputil, ldapUserForm);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception in ADSyncronizationTask-LDAP",e);
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in ADSyncronizationTask-LDAP",e);
			}
			finally{
				MDHThreadLocal.removeAdditionalInfo("isSchedule");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in while getting AD. ADSyncronizationTask",e);
		}
	}

	protected void importLDAP(Row ldapRow, LDAPUtil ldaputil, ImportLdapUserForm ldapUserForm) throws Exception {
		// A null LDAP_ID throws here, and the per-adapter catch in executeTask handles it.
		Long ldapIdL = (Long)ldapRow.get("LDAP_ID");
		String ldapId = ldapIdL.toString();
		logger.log(Level.INFO,"import started for ldap id::{0}" ,ldapId);
		// The form is filled first because the next two calls take it as input.
		ldaputil.setLDAPFormValues(ldapId,ldapUserForm,ldapRow);
		LdapContext ldapContext = ldaputil.getLdapEnumeration(ldapId, ldapUserForm);
		TreeMap status = ldaputil.importUsers(ldapContext,ldapUserForm);
		logger.log(Level.INFO,"imported ldap id:: {0} ::status info:: {1}" ,new Object[]{ldapId,status});
	}

	@Override
	public void stopTask() {
	}
}
