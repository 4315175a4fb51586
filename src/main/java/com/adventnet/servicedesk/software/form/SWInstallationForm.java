/*
 * Holds the values of one software-installation form as plain string properties: an installation
 * id, a software name, a product id and key, and saveSwIns. Every setter stores its argument
 * unchanged and every getter returns the stored value, with no parsing, trimming or checks, so
 * each property is null until set.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Product id and key of one software installation.
 */
public class SWInstallationForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String swInstallationId;
	private String swName;
	private String productId;
	private String productKey;
	private String saveSwIns;

	public String getSwInstallationId()
	{
		return swInstallationId;
	}

	public void setSwInstallationId(String swInstallationId)
	{
		this.swInstallationId = swInstallationId;
	}

	public String getSwName()
	{
		return swName;
	}

	public void setSwName(String swName)
	{
		this.swName = swName;
	}

	public String getProductId()
	{
		return productId;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public String getProductKey()
	{
		return productKey;
	}

	public void setProductKey(String productKey)
	{
		this.productKey = productKey;
	}

	public String getSaveSwIns()
	{
		return saveSwIns;
	}

	public void setSaveSwIns(String saveSwIns)
	{
		this.saveSwIns = saveSwIns;
	}
}
