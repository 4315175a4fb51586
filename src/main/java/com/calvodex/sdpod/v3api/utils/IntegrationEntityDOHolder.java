/*
 * Lets an integration sync rule's condition read a device from a monitoring tool. The superclass
 * reads both the old and the new device information; no entity is passed to it. Only the
 * device_type path gets extra handling.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import org.json.JSONObject;

/**
 * A device that a monitoring tool sent, as the record that an integration sync rule's condition
 * reads: its device information, and its device type under "device_type" when the information
 * has none.
 */
public class IntegrationEntityDOHolder extends EntityDOHolder
{
	private final String deviceType;

	public IntegrationEntityDOHolder(String deviceType, JSONObject oldDeviceInfo, JSONObject deviceInfo)
	{
		super(null, oldDeviceInfo, deviceInfo);
		this.deviceType = deviceType;
	}

	@Override
	public BaseType getValue(Variable field)
	{
		BaseType value = super.getValue(field);
		// The device type given to the constructor is used only when the path is exactly
		// device_type and the device information has no value for it. Any other path returns the
		// superclass result unchanged. That result must not be null, because getValue is called on
		// it.
		return value.getValue() == null && "device_type".equals(field.getPath()) ? BaseType.getBaseType(deviceType) : value;
	}
}
