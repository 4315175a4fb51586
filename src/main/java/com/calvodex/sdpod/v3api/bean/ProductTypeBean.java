package com.calvodex.sdpod.v3api.bean;

/**
 * A product type of any category (asset, consumable, software): the members of an asset product
 * type.
 */
public class ProductTypeBean extends AssetModuleBean
{
}
