/*
 * Looks up the persistence bean once, when the class is loaded, and exposes that one object under
 * four constants, so callers pick the name that fits their use.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

/**
 * The persistence beans of the program, looked up once. The single-site edition has one helpdesk
 * and one persistence bean, so the all-portal and with/without-notification variants name the same
 * bean; the read-only one is its reading half.
 */
public class SDPersistenceBeanUtil
{
	public static final Persistence PERSISTENCE_WITH_NOTIFICATION = lookup("Persistence");

	public static final ReadOnlyPersistence READONLY_PERSISTENCE = PERSISTENCE_WITH_NOTIFICATION;

	public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = PERSISTENCE_WITH_NOTIFICATION;

	public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = PERSISTENCE_WITH_NOTIFICATION;

	private static Persistence lookup(String beanName)
	{
		try
		{
			return (Persistence) BeanUtil.lookup(beanName);
		}
		catch (Exception ex)
		{
			// Class initialization fails with this error, so a missing bean surfaces on the first
			// use of any constant instead of leaving the constants null.
			throw new ExceptionInInitializerError(ex);
		}
	}
}
