package com.calvodex.sdpod.v3api.utils;

/**
 * Base of the asset utilities that build their criteria and reads on one table's DO class
 * (AssetActivityDOUtil on AssetActivityDO, ...).
 */
public abstract class CommonDOUtil
{
}
