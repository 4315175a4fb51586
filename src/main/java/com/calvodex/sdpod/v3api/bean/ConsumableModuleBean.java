package com.calvodex.sdpod.v3api.bean;

/**
 * A consumable product type: the members of an asset product type.
 */
public class ConsumableModuleBean extends AssetModuleBean
{
}
