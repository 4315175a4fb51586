/*
 * Currency look-ups, done through CoreDB SQL and, for whole rows, through the ResourcesUtil
 * data-object API. A vendor without a VendorCurrency row falls back to the base currency, and a
 * currency without a symbol falls back to "$". The vendor symbol and vendor info look-ups both go
 * through that vendor fallback.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/**
 * Currencies of the settings (CurrencyDetails) and the currency each vendor is paid in
 * (VendorCurrency); the base currency is the one marked ISBASECURRENCY.
 */
public class CurrencyUtil
{
	public Long getBaseCurrencyID()
	{
		// When several currencies are marked as base, the lowest CURRENCYID is returned; the
		// result is null when none is marked.
		return CoreDB.longValue("SELECT CURRENCYID FROM CurrencyDetails WHERE ISBASECURRENCY = TRUE ORDER BY CURRENCYID");
	}

	public String getBaseCurrencySymbol()
	{
		return getSymbolForCurrency(getBaseCurrencyID());
	}

	public String getSymbolForCurrency(Long currencyId)
	{
		String symbol = CoreDB.value("SELECT CURRENCYSYMBOL FROM CurrencyDetails WHERE CURRENCYID = ?", currencyId);
		// Also "$" when currencyId is null or unknown, since the query then finds no row.
		return symbol != null ? symbol : "$";
	}

	public Row getCurrencyDetails(Long currencyId) throws Exception
	{
		DataObject currency = ResourcesUtil.getInstance().get("CurrencyDetails", new Criteria(Column.getColumn("CurrencyDetails", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
		return currency.getFirstRow("CurrencyDetails");
	}

	/** The vendor's currency, else the base currency. */
	private Long getVendorCurrencyId(Long vendorId)
	{
		Long currencyId = CoreDB.longValue("SELECT CURRENCYID FROM VendorCurrency WHERE VENDORID = ?", vendorId);
		// A vendor with no currency row, or a null vendorId, gets the base currency id, which may
		// itself be null.
		return currencyId != null ? currencyId : getBaseCurrencyID();
	}

	public String getVendorCurrencySymbol(Long vendorId)
	{
		return getSymbolForCurrency(getVendorCurrencyId(vendorId));
	}

	/** Id, name, code, symbol and exchange rate (all as text) of the vendor's currency. */
	public JSONObject getVendorCurrencyInfo(Long vendorId)
	{
		JSONObject info = new JSONObject();
		// At most one row matches the id; with no match, the JSON object stays empty.
		for (Object[] row : CoreDB.rows("SELECT CURRENCYID, CURRENCYNAME, CURRENCYCODE, CURRENCYSYMBOL, EXCHANGERATE FROM CurrencyDetails WHERE CURRENCYID = ?", getVendorCurrencyId(vendorId)))
		{
			info.put("currencyId", String.valueOf(row[0]));
			info.put("currencyName", String.valueOf(row[1]));
			info.put("frequentCurrencyCode", String.valueOf(row[2]));
			info.put("currencySymbol", String.valueOf(row[3]));
			// A missing rate reads as 1.0; every value is stored as text, so a null name becomes
			// the string "null".
			info.put("currencyExchangeRate", String.valueOf(row[4] == null ? 1.0 : ((Number) row[4]).doubleValue()));
		}
		return info;
	}
}
