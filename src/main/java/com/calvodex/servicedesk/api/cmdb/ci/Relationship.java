/*
 * A plain field holder for one relationship; its package-private fields are set directly by other
 * classes of the package, and it has no behavior of its own.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One relationship of an XML CMDB request: the CI it starts from (fromci, or toci when it is
 * added), its type, and the related CIs with their CI type and relationship attributes.
 */
class Relationship
{
	String toci;
	String fromci;
	String type;
	String relcitype;
	ArrayList relcis;
	HashMap relAttributes;
}
