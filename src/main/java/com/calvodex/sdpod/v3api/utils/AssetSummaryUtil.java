/*
 * Builds the asset-summary figures for the asset home page and stores them as request attributes.
 * One grouped query counts the assets per product type and category. The rows are split into IT
 * and other kinds, and unless the graph is shown in a dialog, every type after the fourth of a
 * kind is folded into "Others". The failed-scan count is read separately from
 * ComputerMetricAPIUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The asset-summary graph of the asset home: the assets in use (not disposed) per active product
 * type, IT types apart from the others.
 */
public class AssetSummaryUtil
{
	private static final AssetSummaryUtil INSTANCE = new AssetSummaryUtil();

	/** Types listed on their own in the small graph; the rest of each kind is summed in "Others". */
	private static final int TYPES_SHOWN = 4;

	public static AssetSummaryUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Sets ITAssets and Non-ITAssets (type name to count, largest first), AssetsCount,
	 * FailedWSCount and AssetSummary. The graph in a dialog lists every type; the small one the
	 * four largest of each kind and "Others". A user with restricted access counts the assets of
	 * their sites only.
	 */
	public void populateAssetSummaryData(HttpServletRequest request, boolean loadGraphInDialog) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		// Inner joins keep only assets whose product has a product type with a resource type. The
		// category join is a left join, so a type without a category is still counted, among the
		// non-IT assets.
		query.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN));
		Column count = Column.getColumn("Resources", "RESOURCEID").count();
		query.addSelectColumn(count);
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		query.addSelectColumn(Column.getColumn("ResourceCategory", "CATEGORY"));
		// Only rows of the Asset resource type are counted, on product types not marked inactive
		// and in a state other than Disposed.
		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ComponentType", "INACTIVE"), Boolean.TRUE, QueryConstants.NOT_EQUAL))
				.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_EQUAL));
		query.setCriteria(criteria);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			// Site tables and the user's site criteria are added only under restricted access, so
			// any other user counts the assets of every site.
			ServiceDeskUtil.getInstance().addSiteTables(query, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// Grouping on type name and category gives one row per pair: row[0] is the count, row[1]
		// the type name and row[2] the category.
		query.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), Column.getColumn("ResourceCategory", "CATEGORY"))));
		// Sorting by count, descending, puts the largest types of each kind first. The
		// LinkedHashMaps keep that order, and it decides which four types keep their names.
		query.addSortColumn(new SortColumn(count, false));

		LinkedHashMap<String, Long> itAssets = new LinkedHashMap<>();
		LinkedHashMap<String, Long> otherAssets = new LinkedHashMap<>();
		long total = 0;
		List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(query, false);
		for (Object[] row : rows)
		{
			long typeCount = ((Number) row[0]).longValue();
			LinkedHashMap<String, Long> kind = "IT".equals(row[2]) ? itAssets : otherAssets;
			// Once a kind holds four names, every later row of it goes to "Others". For example,
			// IT counts 40, 30, 20, 10, 5, 3 give four named entries, then Others 5, then Others
			// 8. In the dialog every row keeps its type name.
			String name = !loadGraphInDialog && kind.size() >= TYPES_SHOWN ? "Others" : (String) row[1];
			// merge adds the counts when a name comes twice. That happens for "Others", and for
			// one type name met under two categories of the same kind.
			kind.merge(name, typeCount, Long::sum);
			// The total covers both kinds and includes the rows folded into Others.
			total += typeCount;
		}
		request.setAttribute("ITAssets", itAssets);
		request.setAttribute("Non-ITAssets", otherAssets);
		request.setAttribute("AssetsCount", total);
		request.setAttribute("FailedWSCount", ComputerMetricAPIUtil.getInstance().getTotalCount(new JSONObject().put("name", AssetConstant.COMPUTER_FAILED_SCAN)));
		request.setAttribute("AssetSummary", "true");
	}
}
