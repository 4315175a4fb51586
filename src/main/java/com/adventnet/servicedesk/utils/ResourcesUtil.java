/*
 * Looks up the shared services (Persistence, Scheduler) by name through BeanUtil on every call.
 * The data methods pass straight through to the Persistence bean found this way. Each user's
 * language, date format and time zone are read from SDUserProfile. When the profile has none, they
 * fall back to the user's site, then GlobalConfig, then the JVM defaults. SDResourceBundle and the
 * date methods of ServiceDeskUtil take their language and zone from here.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

/**
 * The service desk's resources: the persistence service, transactions, the task engine, the task
 * names, the message bundle and each user's language, date format and time zone.
 */
public class ResourcesUtil
{
	/** Base name of the product's message bundle (src/main/resources). */
	public static final String BUNDLE = "ApplicationResources";
	/**
	 * Used when neither the user's profile nor GlobalConfig holds a date pattern.
	 */
	private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();
	/**
	 * A single view manager, shared by all callers and threads.
	 */
	private static final CustomViewManager CUSTOM_VIEW_MANAGER = new CustomViewManager();

	public static ResourcesUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The server's working directory, the bin directory of the server home (callers find conf/,
	 * backup/ and the other home directories beside it, under "..").
	 */
	public static String getUserDir()
	{
		// The literal "bin" is appended to getRootDir() with no separator added.
		return com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "bin";
	}

	// ---------------------------------------------------------------- data

	public Persistence getPersistenceLite() throws Exception
	{
		// Looked up again on each call; every data method below goes through this lookup.
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	public DataObject constructDataObject() throws Exception
	{
		return getPersistenceLite().constructDataObject();
	}

	public DataObject get(String table, Criteria criteria) throws Exception
	{
		return getPersistenceLite().get(table, criteria);
	}

	public DataObject get(List<String> tables, Criteria criteria) throws Exception
	{
		return getPersistenceLite().get(tables, criteria);
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return getPersistenceLite().get(query);
	}

	/** The rows of the personality (a table and the tables bound to it) that match. */
	public DataObject getForPersonality(String personality, Criteria criteria) throws Exception
	{
		return getPersistenceLite().getForPersonality(personality, criteria);
	}

	public DataObject getForPersonality(String personality, Row row) throws Exception
	{
		return getPersistenceLite().getForPersonality(personality, row);
	}

	public DataObject add(DataObject data) throws Exception
	{
		return getPersistenceLite().add(data);
	}

	public DataObject update(DataObject data) throws Exception
	{
		return getPersistenceLite().update(data);
	}

	public int update(UpdateQuery query) throws Exception
	{
		return getPersistenceLite().update(query);
	}

	public int delete(Criteria criteria) throws Exception
	{
		return getPersistenceLite().delete(criteria);
	}

	public void delete(Row row) throws Exception
	{
		getPersistenceLite().delete(row);
	}

	/** Drops a table made at run time and forgets its metadata. */
	public void dropTable(String table) throws Exception
	{
		// Removes every character other than letters, digits and underscore before the name enters
		// the DROP statement. For example, "Tmp-Import 1" becomes "TmpImport1", and that stripped
		// name is also the one removed from the metadata cache. Because of IF EXISTS, a second
		// call with the same name goes through without error.
		String name = table.replaceAll("[^A-Za-z0-9_]", "");
		CoreDB.update("DROP TABLE IF EXISTS " + name);
		MetaDataUtil.removeFromCache(name);
	}

	/** The transaction manager of the persistence service (begin, commit, rollback of the thread's transaction). */
	public TransactionManager getUserTransaction() throws Exception
	{
		return DataAccess.getTransactionManager();
	}

	/** Runs list queries and answers their rows as table models. */
	public CustomViewManager getCustomViewManager()
	{
		return CUSTOM_VIEW_MANAGER;
	}

	// ---------------------------------------------------------------- tasks

	public Scheduler getTaskEngine() throws Exception
	{
		return (Scheduler) BeanUtil.lookup("Scheduler");
	}

	/** The class of a named task (TaskEngine_Task). */
	public String getTaskClassName(String taskName)
	{
		// An unknown task name raises an exception instead of returning null, so callers get
		// either a class name or an exception.
		String className = CoreDB.value("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = ?", taskName);
		if (className == null)
		{
			throw new IllegalArgumentException("No task named " + taskName);
		}
		return className;
	}

	// ---------------------------------------------------------------- language, dates and zones

	/** The bundle in the language of the request's user, else of the browser. */
	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		// The user's stored language wins over the browser's. With no user and no request, the JVM
		// default locale is used.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String code = userId != null ? getUserLocale(userId) : null;
		return getResourceBundle(code != null ? ServiceDeskUtil.localeOf(code) : request != null ? request.getLocale() : Locale.getDefault());
	}

	public ResourceBundle getResourceBundle(Locale locale)
	{
		// The no-fallback control stops the lookup from trying the JVM default locale. If the
		// user's language has no properties file, the base ApplicationResources bundle answers,
		// not the server's language. A null locale is taken as the default.
		return ResourceBundle.getBundle(BUNDLE, locale != null ? locale : Locale.getDefault(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public Locale getLocale(Long userId)
	{
		String code = userId != null ? getUserLocale(userId) : null;
		// A user with no stored language code gets the JVM default locale. A stored code such as
		// "fr_FR" is turned into a Locale by ServiceDeskUtil.localeOf.
		return code != null ? ServiceDeskUtil.localeOf(code) : Locale.getDefault();
	}

	/** The language code chosen by the user (SDUserProfile.LANGCODE), or null. */
	public String getUserLocale(Long userId)
	{
		return CoreDB.value("SELECT LANGCODE FROM SDUserProfile WHERE USERID = ?", userId);
	}

	/** The user's date pattern, else the server's (GlobalConfig DATE_TIME/DATE_FORMAT). */
	public String getUserDateFormat(Long userId)
	{
		String format = userId != null ? CoreDB.value("SELECT DATEFORMAT FROM SDUserProfile WHERE USERID = ?", userId) : null;
		// Order of choice: the user's own pattern, then GlobalConfig DATE_TIME/DATE_FORMAT, then
		// dd/MM/yyyy.
		return format != null ? format : GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "DATE_TIME", DEFAULT_DATE_FORMAT);
	}

	/** The user's time zone id, else the zone of the user's site, else the server's. */
	public String getUserTimeZone(Long userId)
	{
		// Each step runs only when the one before found nothing: first the profile's zone, then
		// the zone of the site of the user's department, then the JVM's zone id. A null user goes
		// straight to the JVM zone.
		String zone = userId != null ? CoreDB.value("SELECT tz.TIMEZONECODE FROM SDUserProfile p JOIN TimeZoneDefinition tz ON tz.TIMEZONEID = p.TIMEZONEID WHERE p.USERID = ?", userId) : null;
		if (zone == null && userId != null)
		{
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
			zone = siteId != null ? CoreDB.value("SELECT tz.TIMEZONECODE FROM SiteDefinition s JOIN TimeZoneDefinition tz ON tz.TIMEZONEID = s.TIMEZONEID WHERE s.SITEID = ?", siteId) : null;
		}
		return zone != null ? zone : java.util.TimeZone.getDefault().getID();
	}
}
