package com.calvodex.sdpod.v3api.bean;

/**
 * An asset of any product type (the records of asset_asset and its typed entities).
 */
public class AllAssetBean extends AssetBean
{
}
