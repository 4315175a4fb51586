package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;

/**
 * Base of the product's list-view controllers. A controller named for a view in list-views.xml
 * builds the view's query in fetchAndCacheSelectQuery, reading its filters from the request and
 * keeping them in the view's state parameters; setCriteria, processPreRendering and getTitle are
 * overridden where a view needs them.
 */
public class SDTableRetrieverAction extends TableRetrieverAction
{
}
