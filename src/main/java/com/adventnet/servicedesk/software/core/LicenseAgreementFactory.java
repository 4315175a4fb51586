/*
 * Wraps LicenseAgreementRepository calls in status-coded DataTransferObject results for licence
 * agreements. Add and update first check through isAgreementNumberUsed that no other agreement has
 * the same number, returning AGREEMENT_ALREADY_EXISTS without writing when one does. Every
 * exception is caught, logged and turned by failure into the method's own error code, with the
 * exception text as the message. success sets the success code and attaches the data object, so
 * nothing is thrown to the caller.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Business rules of licence agreements over LicenseAgreementRepository: an agreement number is
 * used once; failures come back as status codes with the error text.
 */
public class LicenseAgreementFactory implements BusinessObject
{
	private static final Logger logger = Logger.getLogger(LicenseAgreementFactory.class.getName());
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	public DataTransferObject addLicenseAgreement(LicenseAgreementForm form)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			// Passing null as the id means any agreement with this number counts as a clash.
			if (isAgreementNumberUsed(form.getAgreementNumber(), null))
			{
				result.statusCode = SoftwareConstants.AGREEMENT_ALREADY_EXISTS;
				return result;
			}
			// The repository's result becomes the data object of the reply.
			return success(result, new LicenseAgreementRepository().addLicenseAgreement(form));
		}
		catch (Exception e)
		{
			return failure(result, SoftwareConstants.UNABLE_TO_ADD_AGREEMENT, e);
		}
	}

	public DataTransferObject updateLicenseAgreement(LicenseAgreementForm form)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			// The agreement's own id is excluded, so saving it without changing its number passes.
			if (isAgreementNumberUsed(form.getAgreementNumber(), form.getAgreementId()))
			{
				result.statusCode = SoftwareConstants.AGREEMENT_ALREADY_EXISTS;
				return result;
			}
			return success(result, new LicenseAgreementRepository().updateLicenseAgreement(form));
		}
		catch (Exception e)
		{
			return failure(result, SoftwareConstants.UNABLE_TO_UPDATE_AGREEMENT, e);
		}
	}

	/** Deletes the form's agreements (agreementIds); the licences stay. */
	public DataTransferObject deleteLicenseAgreements(LicenseAgreementForm form)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			new LicenseAgreementRepository().deleteLicenseAgreements(form.getAgreementIds());
			result.statusCode = SoftwareConstants.SUCCESS;
			result.message = SoftwareConstants.SUCCESS_MESSAGE;
		}
		catch (Exception e)
		{
			// failure fills result in place, so the shared return below hands back the error
			// fields.
			failure(result, SoftwareConstants.UNABLE_TO_DELETE_AGREEMENTS, e);
		}
		return result;
	}

	/** Adds the form's licences (licenseIds) to its agreement, or to each of its agreementIds. */
	public DataTransferObject addLicenseToAgreements(LicenseAgreementForm form)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			// A list of agreement ids wins; otherwise the single agreement id is wrapped in an
			// array, which holds null when the form has neither.
			Long[] agreementIds = form.getAgreementIds() != null ? form.getAgreementIds() : new Long[] { form.getAgreementId() };
			for (Long agreementId : agreementIds)
			{
				// A failure stops the loop, so agreements after the failing one are not processed.
				new LicenseAgreementRepository().addLicenseToAgreements(agreementId, form.getLicenseIds());
			}
			result.statusCode = SoftwareConstants.SUCCESS;
			result.message = SoftwareConstants.SUCCESS_MESSAGE;
		}
		catch (Exception e)
		{
			failure(result, SoftwareConstants.UNABLE_TO_ADD_LICENSES_TO_AGREEMENT, e);
		}
		return result;
	}

	/**
	 * Fills the form from the stored agreement (agreementId) for editing: its numbers, manufacturer,
	 * vendor, dates, purchase details, notification and licences; the data object carries the
	 * agreement's rows.
	 */
	public DataTransferObject updateLicenseAgreementForm(LicenseAgreementForm form)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			DataObject agreement = new LicenseAgreementRepository().getLicenseAgreementDetails(form.getAgreementId());
			// A missing LicenseAgreement table means no agreement has that id; the status code is
			// set with no message.
			if (!agreement.containsTable("LicenseAgreement"))
			{
				result.statusCode = SoftwareConstants.UNABLE_TO_LOAD_AGREEMENT_FORM;
				return result;
			}
			Row row = agreement.getFirstRow("LicenseAgreement");
			form.setAgreementNumber((String) row.get("AGREEMENTNUMBER"));
			form.setAuthorizationNumber((String) row.get("AUTHORIZATIONNUMBER"));
			form.setSoftwareManufacturer((Long) row.get("SWMANUFACTURERID"));
			form.setVendorID((Long) row.get("VENDORID"));
			form.setDescription((String) row.get("DESCRIPTION"));
			form.setTerms((String) row.get("TERMS"));
			form.setPurchaseDate(date(row.get("ACQUISITIONDATE")));
			form.setExpiryDate(date(row.get("EXPIRYDATE")));
			form.setPoNumber((String) row.get("POCUSTOMID"));
			form.setPoName((String) row.get("PONAME"));
			form.setPoDesc((String) row.get("PODESCRIPTION"));
			form.setPoDate(date(row.get("PURCHASEDATE")));
			form.setInvoiceNumber((String) row.get("INVOICENUMBER"));
			form.setInvoiceDate(date(row.get("INVOICEDATE")));
			// The casts expect the stored types; a mismatch throws ClassCastException, which is
			// caught below as a load failure.
			form.setTotalAmount((Double) row.get("TOTALPRICE"));
			Object notifyBefore = row.get("NOTIFYBEFORE");
			// NOTIFYBEFORE is read as any Number and widened to long, so an integer column works
			// too.
			form.setNotifyBefore(notifyBefore == null ? null : ((Number) notifyBefore).longValue());
			form.setNotifyUsersList(ids(agreement, "EscalateToN", "USERID"));
			form.setSearchedLicenseId(ids(agreement, "LAAssociation", "LICENSEID"));
			return success(result, agreement);
		}
		catch (Exception e)
		{
			return failure(result, SoftwareConstants.UNABLE_TO_LOAD_AGREEMENT_FORM, e);
		}
	}

	private boolean isAgreementNumberUsed(String agreementNumber, Long agreementId) throws Exception
	{
		// A blank number is never treated as used, so agreements without a number are never
		// checked.
		if (agreementNumber == null || agreementNumber.trim().isEmpty())
		{
			return false;
		}
		// The number is compared after trimming, so " A-1 " clashes with "A-1".
		Criteria criteria = new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"), agreementNumber.trim(), QueryConstants.EQUAL, false);
		if (agreementId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.NOT_EQUAL));
		}
		return DataAccessUtil.getInstance().get("LicenseAgreement", criteria).containsTable("LicenseAgreement");
	}

	private static String date(Object millis)
	{
		// Null or non-positive millisecond values count as no date, so 0 gives null; others are
		// formatted as yyyy-MM-dd.
		return millis == null || ((Long) millis) <= 0 ? null : DateTime.longdateToString((Long) millis, DATE_FORMAT);
	}

	private static Long[] ids(DataObject data, String table, String column) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		// A missing table leaves the iterator null, so the loop ends at once.
		for (Iterator<?> it = data.containsTable(table) ? data.getRows(table) : null; it != null && it.hasNext();)
		{
			Object id = ((Row) it.next()).get(column);
			// Duplicates and nulls are skipped while first-seen order is kept, so 4, 9, 4 gives
			// [4, 9].
			if (id != null && !ids.contains(id))
			{
				ids.add((Long) id);
			}
		}
		// An empty result is returned as null rather than an empty array, so the form field is set
		// to null.
		return ids.isEmpty() ? null : ids.toArray(new Long[0]);
	}

	private static DataTransferObject success(DataTransferObject result, DataObject data)
	{
		result.statusCode = SoftwareConstants.SUCCESS;
		result.message = SoftwareConstants.SUCCESS_MESSAGE;
		result.setDataObject(data);
		return result;
	}

	private static DataTransferObject failure(DataTransferObject result, Integer statusCode, Exception e)
	{
		logger.log(Level.SEVERE, "Licence agreement operation failed", e);
		result.statusCode = statusCode;
		result.message = e.getMessage();
		// message keeps only the exception text, which may be null, while nativeErrorMessage adds
		// the exception class through toString.
		result.nativeErrorMessage = e.toString();
		return result;
	}
}
