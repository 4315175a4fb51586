/*
 * Stand-in for the maker's business-layer marker (com.calvodex.framework.core.BusinessObject):
 * implemented by the product's factories that carry business rules over repositories.
 */
package com.calvodex.framework.core;

public interface BusinessObject
{
}
