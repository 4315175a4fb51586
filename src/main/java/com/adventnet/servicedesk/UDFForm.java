package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the forms that carry user-defined fields: the values of the ten UDF columns
 * (udfName1 ... udfName10) as entered.
 */
public class UDFForm extends ActionForm
{
	private final String[] udfNames = new String[10];

	public String getUdfName1() { return udfNames[0]; }
	public void setUdfName1(String value) { udfNames[0] = value; }
	public String getUdfName2() { return udfNames[1]; }
	public void setUdfName2(String value) { udfNames[1] = value; }
	public String getUdfName3() { return udfNames[2]; }
	public void setUdfName3(String value) { udfNames[2] = value; }
	public String getUdfName4() { return udfNames[3]; }
	public void setUdfName4(String value) { udfNames[3] = value; }
	public String getUdfName5() { return udfNames[4]; }
	public void setUdfName5(String value) { udfNames[4] = value; }
	public String getUdfName6() { return udfNames[5]; }
	public void setUdfName6(String value) { udfNames[5] = value; }
	public String getUdfName7() { return udfNames[6]; }
	public void setUdfName7(String value) { udfNames[6] = value; }
	public String getUdfName8() { return udfNames[7]; }
	public void setUdfName8(String value) { udfNames[7] = value; }
	public String getUdfName9() { return udfNames[8]; }
	public void setUdfName9(String value) { udfNames[8] = value; }
	public String getUdfName10() { return udfNames[9]; }
	public void setUdfName10(String value) { udfNames[9] = value; }
}
