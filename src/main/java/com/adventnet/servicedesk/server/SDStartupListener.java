/*
 * Brings the service desk up when the web application starts and down when it stops.
 * contextInitialized first configures RelationalAPI from the settings file, with system properties
 * overriding it, and runs each SQL resource listed in db/files.txt over one connection. It then
 * starts the schedulers and the notification service, and sets ServiceDeskUtil.iS_SERVICE_STARTED
 * only as its last step. Any failure is logged and rethrown unchecked, so the flag stays false.
 * contextDestroyed stops the same services and clears the flag.
 */
package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.asset.notification.NotificationService;
import com.adventnet.servicedesk.setup.action.BackupScheduleAction;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.tools.BackUp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the service desk: reads the database settings, creates the tables that are missing from
 * the schema files, loads the seed data and then marks the service as started.
 */
public class SDStartupListener implements ServletContextListener
{
	private static final Logger LOGGER = Logger.getLogger(SDStartupListener.class.getName());
	private static final String DB_SETTINGS = "conf/database_params.properties";
	private static final String DB_FILES = "db/files.txt";
	/**
	 * Set only when startup gets that far, so contextDestroyed must allow null after a failed
	 * start.
	 */
	private NotificationService notificationService;

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			// This comes first because the connection taken just below comes from the same
			// RelationalAPI.
			RelationalAPI.getInstance().initialize(loadDatabaseSettings());
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement())
			{
				// readResource ends every line with '\n', so splitting on it gives one entry per
				// line; blank lines and lines starting with # are skipped, and each other path is
				// read and sent whole to a single execute call.
				for (String file : readResource(DB_FILES).split("\n"))
				{
					file = file.trim();
					if (!file.isEmpty() && !file.startsWith("#"))
					{
						LOGGER.log(Level.INFO, "Running {0}", file);
						stmt.execute(readResource(file));
					}
				}
			}
			com.adventnet.db.persistence.metadata.util.MetaDataCatalog.loadTableNames(DB_FILES);
			// The backup password is added only when none is stored, so a restart keeps the one
			// already set.
			if (GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD") == null)
			{
				new BackupScheduleAction().addScheduledBackupPassword(BackUp.getInstance().getDefaultBackupPassword());
			}
			com.adventnet.taskengine.internal.SchedulerImpl.start();
			startJobScheduler();
			(notificationService = new NotificationService()).start();
			ServiceDeskUtil.iS_SERVICE_STARTED = true;
			LOGGER.log(Level.INFO, "Service desk started");
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Service desk could not start", ex);
			// An unchecked exception is needed here because contextInitialized declares no checked
			// exceptions.
			throw new IllegalStateException("Service desk could not start", ex);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		com.adventnet.taskengine.internal.SchedulerImpl.stop();
		com.calvodex.jobscheduler.JobScheduler.stop();
		if (notificationService != null) notificationService.stop();
		ServiceDeskUtil.iS_SERVICE_STARTED = false;
	}

	static Properties loadDatabaseSettings() throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = SDStartupListener.class.getClassLoader().getResourceAsStream(DB_SETTINGS))
		{
			props.load(in);
		}
		for (String key : props.stringPropertyNames())
		{
			// Each key in the file takes the system property of the same name when one is set:
			// db.user=a in the file and -Ddb.user=b give b. System properties whose keys are not
			// in the file are not added.
			props.setProperty(key, System.getProperty(key, props.getProperty(key)));
		}
		return props;
	}

	private static String readResource(String name) throws IOException
	{
		InputStream in = SDStartupListener.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			throw new IOException("Missing resource " + name);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			StringBuilder text = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;)
			{
				text.append(line).append('\n');
			}
			return text.toString();
		}
	}

	/** Starts the job scheduler with the executors of the one-time jobs the program queues. */
	public static void startJobScheduler()
	{
		com.calvodex.jobscheduler.JobScheduler.start(java.util.Map.of(com.calvodex.jobscheduler.JobExecutorEnum.DATA_SYNC_ONE_TIME_JOB, com.calvodex.sdpod.v3api.jobs.DataSyncOneTimeJob.class,
			com.calvodex.jobscheduler.JobExecutorEnum.COMMENT_NOTIFICATION_JOB, com.calvodex.servicedesk.comment.CommentNotificationJob.class));
	}
}
