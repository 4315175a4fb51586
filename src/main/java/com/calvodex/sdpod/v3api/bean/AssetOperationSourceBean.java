package com.calvodex.sdpod.v3api.bean;

/**
 * Where an operation on an asset came from (scan, integration, CSV import, web or mobile client,
 * API, others).
 */
public class AssetOperationSourceBean extends EntityBeanObject
{
}
