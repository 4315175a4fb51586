/*
 * Form base that keeps ten user-defined field values in one fixed array and exposes each through
 * its own numbered getter and setter, so every value can be set and read by its own property name.
 * Subclasses inherit both the storage and the accessors.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the forms that carry user-defined fields (requester, technician, CI, imported
 * workstation): the values of the ten user-defined fields udfName1 to udfName10.
 */
public class UDFForm extends ActionForm
{
	/**
	 * Slot n-1 backs udfNameN; for example, udfName10 is index 9. The array is final and always
	 * ten long, so every slot starts null and values are only ever replaced, never added.
	 */
	private final String[] udfNames = new String[10];

	public String getUdfName1()
	{
		return udfNames[0];
	}

	public void setUdfName1(String udfName1)
	{
		udfNames[0] = udfName1;
	}

	public String getUdfName2()
	{
		return udfNames[1];
	}

	public void setUdfName2(String udfName2)
	{
		udfNames[1] = udfName2;
	}

	public String getUdfName3()
	{
		return udfNames[2];
	}

	public void setUdfName3(String udfName3)
	{
		udfNames[2] = udfName3;
	}

	public String getUdfName4()
	{
		return udfNames[3];
	}

	public void setUdfName4(String udfName4)
	{
		udfNames[3] = udfName4;
	}

	public String getUdfName5()
	{
		return udfNames[4];
	}

	public void setUdfName5(String udfName5)
	{
		udfNames[4] = udfName5;
	}

	public String getUdfName6()
	{
		return udfNames[5];
	}

	public void setUdfName6(String udfName6)
	{
		udfNames[5] = udfName6;
	}

	public String getUdfName7()
	{
		return udfNames[6];
	}

	public void setUdfName7(String udfName7)
	{
		udfNames[6] = udfName7;
	}

	public String getUdfName8()
	{
		return udfNames[7];
	}

	public void setUdfName8(String udfName8)
	{
		udfNames[7] = udfName8;
	}

	public String getUdfName9()
	{
		return udfNames[8];
	}

	public void setUdfName9(String udfName9)
	{
		udfNames[8] = udfName9;
	}

	public String getUdfName10()
	{
		return udfNames[9];
	}

	public void setUdfName10(String udfName10)
	{
		udfNames[9] = udfName10;
	}
}
