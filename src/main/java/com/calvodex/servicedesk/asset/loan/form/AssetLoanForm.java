/*
 * Form bean holding a single string, assetType, which the loan list pages set and read through its
 * getter and setter.
 */
package com.calvodex.servicedesk.asset.loan.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the loan list pages: which loan list to show.
 */
public class AssetLoanForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String assetType;

	public String getAssetType()
	{
		return assetType;
	}

	public void setAssetType(String assetType)
	{
		this.assetType = assetType;
	}
}
