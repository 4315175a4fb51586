/*
 * Extends the licence form with the fields of a licence agreement, so one bound form carries the
 * agreement together with the licence fields it inherits. agreementId identifies an existing
 * agreement. The agreement and authorisation numbers, terms, purchase order name, description and
 * date, and invoice number and date are kept as the strings entered, so no date is parsed here.
 * notifyUsersList holds the ids of the users sent the expiry notice, and rowIds identifies the
 * rows of new licences entered on the page. Every accessor passes its value through without
 * checks.
 */
package com.adventnet.servicedesk.software.form;

/**
 * A licence agreement as entered on the agreement form: its numbers, dates, purchase details, recipients of the expiry notice and the rows of new licences.
 */
public class LicenseAgreementForm extends SoftwareLicenseForm
{
	private static final long serialVersionUID = 1L;

	private Long agreementId;
	private String agreementNumber;
	private String authorizationNumber;
	private String terms;
	private String poName;
	private String poDesc;
	private String poDate;
	private String invoiceNumber;
	private String invoiceDate;
	/**
	 * A boxed Double, so the amount may be null and is held as binary floating point.
	 */
	private Double totalAmount;
	private Long[] notifyUsersList;
	/**
	 * Strings, not ids: each names a row of the page's new-licence table.
	 */
	private String[] rowIds;

	public Long getAgreementId()
	{
		return agreementId;
	}

	public void setAgreementId(Long agreementId)
	{
		this.agreementId = agreementId;
	}

	public String getAgreementNumber()
	{
		return agreementNumber;
	}

	public void setAgreementNumber(String agreementNumber)
	{
		this.agreementNumber = agreementNumber;
	}

	public String getAuthorizationNumber()
	{
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber)
	{
		this.authorizationNumber = authorizationNumber;
	}

	public String getTerms()
	{
		return terms;
	}

	public void setTerms(String terms)
	{
		this.terms = terms;
	}

	public String getPoName()
	{
		return poName;
	}

	public void setPoName(String poName)
	{
		this.poName = poName;
	}

	public String getPoDesc()
	{
		return poDesc;
	}

	public void setPoDesc(String poDesc)
	{
		this.poDesc = poDesc;
	}

	public String getPoDate()
	{
		return poDate;
	}

	public void setPoDate(String poDate)
	{
		this.poDate = poDate;
	}

	public String getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public String getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(String invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public Double getTotalAmount()
	{
		return totalAmount;
	}

	public void setTotalAmount(Double totalAmount)
	{
		this.totalAmount = totalAmount;
	}

	public Long[] getNotifyUsersList()
	{
		return notifyUsersList;
	}

	public void setNotifyUsersList(Long[] notifyUsersList)
	{
		this.notifyUsersList = notifyUsersList;
	}

	public String[] getRowIds()
	{
		return rowIds;
	}

	public void setRowIds(String[] rowIds)
	{
		this.rowIds = rowIds;
	}
}
