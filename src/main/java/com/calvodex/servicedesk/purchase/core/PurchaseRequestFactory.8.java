package com.calvodex.servicedesk.purchase.core;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PRHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public class PurchaseRequestFactory implements BusinessObject
{
	private PurchaseRequestRepository repository = null;

    private void validateQuote(Long quoteId, DataObject dObject) throws ValidationException {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			Long requestId = (Long) dObject.getFirstRow("PurchaseQuotes").get("PURCHASEREQID");

            Long siteId = repository.getPurchaseRequestSiteId(requestId);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
            validateQuoteSite(requestId, siteId, siteName, bnd);
			validateVendor((Long) dObject.getFirstRow("PurchaseQuotes").get("VENDORID"), bnd);
            if (requestId == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }
			String currentstatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
			if (currentstatusName == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }
            if ("Closed".equals(currentstatusName) || "Canceled".equals(currentstatusName) || "Rejected".equals(currentstatusName)) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess", new Object[] { currentstatusName }), PRConstants.NO_OPERATION_ALLOWED);
            }
			// Without item tables in the payload, existing quote items must not be deleted
			if (!dObject.containsTable("products") && !dObject.containsTable("QuoteProductDetails")) {
                if (quoteId == null) {
					throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                }
                List<ActionInfo> changes = dObject.getOperations();
                if (changes != null && changes.size() > 0) {
                    Row rowObj = null;
                    String tName = null;
                    boolean isExistingItemsDeleted = false;
                    for (ActionInfo action : changes) {
                        if (action.getOperation() == 3 && "QuoteProductDetails".equals(action.getValue().getOriginalTableName())) {
                            isExistingItemsDeleted = true;
                            break;
                        }
                    }
                    if (isExistingItemsDeleted) {
						throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                    }
                    return;
                }
            }
        }
        catch (ValidationException ve) {
            ve.printStackTrace();
            throw ve;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
        }
    }

    public PRDataTransferObject updatePurchaseQuote(Long quoteId, JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }
            if (repository.isPOAlreadyCreatedForQuote(quoteId)) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.quote.pocreated.errormess"), PRConstants.NO_OPERATION_ALLOWED);
            }
            DataObject dObj = null;
            try {
                dObj = new DOManager().getModifiedData(quoteId, jsonObj);
            }
            catch (DataAccessException de) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
            }
            validateQuote(quoteId, dObj);
            repository.beginTransaction();
            dObj = repository.updateDefaultInputs(dObj, false);
            dObj = repository.update(dObj);
			repository.commitTransaction();
			
			dto.setDataObject(dObj);
			dto.setQuoteId(quoteId);
			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
        }
        catch (UnauthorizedAccessException uae) {
			uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        }
        catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        }
        catch (DataAccessException dae) {
			repository.rollbackTransaction();
            dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
            if (dae.getErrorCode() == 1015) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.unknownerror");
            }
            else {
                dto.message = dae.getMessage();
            }
        }
        catch (Exception exp) {
			exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
			repository.rollbackTransaction();
        }
        return dto;
    }

	public DataTransferObject deleteQuote(Long[] quoteIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
        try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") || !ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			}
			PurchaseRepository purchaseRepository = new PurchaseRepository();
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				for (Long quoteId : quoteIds) {
					Long siteId = repository.getPurchaseQuoteSiteId(quoteId);
					if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId) && !(ServiceDeskUtil.getInstance().getUserId().equals(new PurchaseRepository().getPurchaseQuoteTechnician(quoteId)))) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						dto.statusCode = PRConstants.NO_SITE_PERMISSION;
						if (siteId != null) {
							String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
							if (siteName == null) {
								siteName = siteId.toString();
							}
							throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION);
						}
						throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION);
					}
		 		}
			}
			DataObject quoteDetails = purchaseRepository.getQuoteDetails(quoteIds);
			dto = new APIUtil().delete("quotes", quoteIds);
			if (dto.statusCode == 200) {
				DataObject dObject = repository.createNewEmptyDataObject();
				for (Long quoteId : quoteIds) {
					Row rowObj = quoteDetails.getRow("PurchaseQuotes", new Criteria(Column.getColumn("PurchaseQuotes", "QUOTEID"), quoteId, 0));
					if (rowObj != null) {
						List<PRHistory> histories = new ArrayList<>();
						PRHistory history = new PRHistory();
						history.columnName = "QUOTEID";
						history.currentValue = (String) rowObj.get("QUOTENUMBER");
						history.operation = "R";
						histories.add(history);
						purchaseRepository.updateHistoryDetails(dObject, rowObj.get("PURCHASEREQID"), histories, "quote removed");
					}
				}
				if (dObject.size("PRHistory") > 0) {
					repository.addWithoutNotify(dObject);
				}
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.vulnerability.error.dataaccessexception.msg");
		}
		catch (ValidationException ve) {
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.message = ve.getMessage();
		}
		catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}

	public void dissociatePRsFromSR(Long serviceRequestId, Long siteId) throws Exception 
	{
		Long[] purchaseRequestIds = repository.getAssociatedPurchaseRequests(serviceRequestId);
		List<Long> dissociatePRIds = new ArrayList<>();
		for (Long purchaseRequestId : purchaseRequestIds) {
			Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(purchaseRequestId);
			if (siteId != null && !siteId.equals(0L) && purchaseRequestSiteId != null && !purchaseRequestSiteId.equals(0L)) {
				if (!siteId.equals(purchaseRequestSiteId)) {
					dissociatePRIds.add(purchaseRequestId);
				}
			}
		}
		if (dissociatePRIds.size() > 0) {
			Long[] prIDs = new Long[dissociatePRIds.size()];
			dissociatePurchaseRequestsFromSR(serviceRequestId, dissociatePRIds.toArray(prIDs));
		}
	}
	
	private DataObject getPOCostDetails(Long purchaseOrderId) throws Exception 
	{
		SelectQueryImpl queryObj = new SelectQueryImpl(new Table("PurchaseOrder"));
		String[] poId = {"PURCHASEORDERID"};
		String[] poVendorCurrencyId = {"PURCHASEORDERID"};
		Join join = new Join("PurchaseOrder", "POVendorCurrency", poId, poVendorCurrencyId, 1);
		queryObj.addJoin(join);
		String[] poItemId = {"PURCHASEORDERID"};
		Join itemjoin = new Join("PurchaseOrder", "PurchaseOrderItem", poId, poItemId, 1);
		queryObj.addJoin(itemjoin);
		Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0);
		queryObj.setCriteria(c);
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		queryObj.addSelectColumn(Column.getColumn("POVendorCurrency", "*"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		return (new PurchaseRepository().getDataObject(queryObj));
	}
	
	private void updatePOCostDetails(Long purchaseOrderId) throws Exception {
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				DataObject poCostDetailsDO = getPOCostDetails(purchaseOrderId);
			
				Double totleItemPrice = 0.0;
				Double itemQuantity = 0.0;
				Double itemPrice = 0.0;
				Double itemTaxRate = 0.0;
				Double discountPercent = 0.0;
				Double salesTaxPercent = 0.0;
				Double additionalTaxPercent = 0.0;
				Double priceAdjust = 0.0;
				Double shippingCost = 0.0;
				Double totalPrice = 0.0;
				Double discountValue = 0.0;
				Double salesTaxValue = 0.0;
				Double additionalTaxValue = 0.0;
				Double udfCost1 = 0.0;
				Double udfCost2 = 0.0;
				Double udfCost3 = 0.0;
				Double udfCost4 = 0.0;
				Double discountedTotal = 0.0;
				
				if(poCostDetailsDO.containsTable("PurchaseOrderItem"))
				{
					Iterator itemItr = poCostDetailsDO.getRows("PurchaseOrderItem");
					while(itemItr.hasNext())
					{
						Row itemRow = (Row) itemItr.next();
						itemQuantity = (Double) itemRow.get("QUANTITYORDERED");
						itemPrice = (Double) itemRow.get("PRICE");
						itemTaxRate = (Double)itemRow.get("TAXRATE");
						if(totleItemPrice == 0.0)
						{
							totleItemPrice = itemPrice*itemQuantity;
							if (itemTaxRate != 0.0) {
								totleItemPrice = totleItemPrice + (totleItemPrice * (itemTaxRate/100));
							}
						}
						else if (itemTaxRate != 0.0) {
							totleItemPrice = totleItemPrice + (itemPrice * itemQuantity) + ((itemPrice * itemQuantity) * (itemTaxRate/100));
						}
						else {
							totleItemPrice = totleItemPrice + (itemPrice * itemQuantity);
						}	
					}
					
					Row poRow = poCostDetailsDO.getFirstRow("PurchaseOrder");
					discountPercent = (Double)poRow.get("DISCOUNTPERCENT");
					salesTaxPercent = (Double)poRow.get("SALESTAXPERCENT");
					additionalTaxPercent = (Double)poRow.get("ADDITIONALTAXPERCENT");
					
					Row poVendorCurrencyRow = poCostDetailsDO.getFirstRow("POVendorCurrency");
					priceAdjust = (Double)poVendorCurrencyRow.get("PRICEADJUST");
					shippingCost = (Double)poVendorCurrencyRow.get("SHIPPINGPRICE");
					
					if (discountPercent != 0.0) {
						discountValue  = (totleItemPrice * (discountPercent/100));
					}
					else {
						discountValue = (Double)poRow.get("DISCOUNT");
					}
					totalPrice = totleItemPrice - discountValue;
					discountedTotal = totalPrice;
					
					if (salesTaxPercent != 0.0) {
						salesTaxValue = (discountedTotal * (salesTaxPercent/100));
					}
					
					if (additionalTaxPercent != 0.0) {
						additionalTaxValue = (discountedTotal * (additionalTaxPercent/100));
					}
					
					totalPrice = totalPrice + salesTaxValue + additionalTaxValue + shippingCost + priceAdjust;
					
					udfCost1 = (Double)poVendorCurrencyRow.get("UDF_COST1");
					udfCost2 = (Double)poVendorCurrencyRow.get("UDF_COST2");
					udfCost3 = (Double)poVendorCurrencyRow.get("UDF_COST3");
					udfCost4 = (Double)poVendorCurrencyRow.get("UDF_COST4");
					
					totalPrice = totalPrice + udfCost1 + udfCost2 + udfCost3 + udfCost4;
					
					updatePoVendorCurrencyForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice);
					
					updatePurchaseOrderForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice,(Double)poVendorCurrencyRow.get("EXCHANGERATE"));
				}
			}
		}
		
		catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
	}
	
	private void updatePoVendorCurrencyForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice) throws Exception
	{
		
		UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency");
		Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0);
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("DISCOUNT", discountValue);
		uQuery.setUpdateColumn("SALESTAX", salesTaxValue);
		uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue);
		uQuery.setUpdateColumn("TOTALPRICE", totalPrice);
		ResourcesUtil.getInstance().update(uQuery);
	}
	
	// Stores the amounts in base currency, converted with the vendor exchange rate
	private void updatePurchaseOrderForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice, Double exchangeRate) throws Exception {
		UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrder");
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("DISCOUNT", discountValue / exchangeRate);
		uQuery.setUpdateColumn("SALESTAX", salesTaxValue / exchangeRate);
		uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue / exchangeRate);
		uQuery.setUpdateColumn("TOTALPRICE", totalPrice / exchangeRate);
		ResourcesUtil.getInstance().update(uQuery);
	}
}
