package com.calvodex.sdpod.v3api.bean;

/**
 * One field mapping of an integration sync rule: the device field copied to the destination field.
 */
public class IntegrationFieldMapping extends FieldMapping
{
}
