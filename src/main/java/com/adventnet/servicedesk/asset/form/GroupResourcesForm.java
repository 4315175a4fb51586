/*
 * Holds the submitted values of the resource-group pages as plain String properties. Each is read
 * and written through its own getter and setter with no checks, trimming, defaults or conversion,
 * so every value is null until its setter runs and an empty string stays empty. The twenty
 * criteria rows are kept as four numbered fields per row rather than an array. Code that walks the
 * rows must therefore build the property name from the row number, and there is no room for rows
 * beyond twenty. Only checkbox holds more than one value, and it is kept by reference.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the static and dynamic resource-group pages: group fields, the buttons pressed,
 * and the twenty criteria rows (name, values, condition and condition code) of a dynamic group.
 */
public class GroupResourcesForm extends ActionForm
{
	/**
	 * When instances are serialized, this fixed id replaces the one Java would compute from the
	 * class shape. Adding or removing a field therefore does not by itself change the id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a String even though it names an id. No parsing happens here, so a caller that needs
	 * a number must convert it and handle null or non-numeric text itself.
	 */
	private String groupId;
	private String groupName;
	private String groupDescription;
	/**
	 * Type, resource type and state are free text here. Nothing limits them to a fixed set, so any
	 * value that arrives is kept as is.
	 */
	private String groupType;
	private String resourceType;
	private String resourceState;
	/**
	 * searchString and search are set independently, and nothing here keeps the two in step.
	 */
	private String searchString;
	private String search;
	/**
	 * Stored exactly as sent. This class never reads it, so how it is used is decided entirely by
	 * the code that consumes the form.
	 */
	private String andor;
	/**
	 * These properties up to editDynamicGroup hold whatever string arrives for each control, and a
	 * non-null value is the only signal the form gives. Nothing in this class sets or clears them.
	 * If several are non-null at once, the form itself gives no precedence between them.
	 */
	private String createGroup;
	private String editGroup;
	private String handleTypeOrStateChange;
	private String addResources;
	private String deleteResources;
	private String addDynamicGroup;
	private String editDynamicGroup;
	/**
	 * Holds all selected values, or null when none were set. The setter keeps the caller's array
	 * itself rather than a copy.
	 */
	private String[] checkbox;
	/**
	 * Row 1 of the criteria. Each row n has the same four fields: rowNamen, rowValn, rowCondn and
	 * rowCondValn. Nothing here requires rows to be filled in order, so a reader may find row 3
	 * set while row 2 is null, and should skip blank rows rather than stop at the first one.
	 */
	private String rowName1;
	private String rowVal1;
	/**
	 * rowCond1 and rowCondVal1 are separate strings set on their own. Nothing here checks that
	 * they agree, so a row may carry one without the other.
	 */
	private String rowCond1;
	private String rowCondVal1;
	private String rowName2;
	private String rowVal2;
	private String rowCond2;
	private String rowCondVal2;
	private String rowName3;
	private String rowVal3;
	private String rowCond3;
	private String rowCondVal3;
	private String rowName4;
	private String rowVal4;
	private String rowCond4;
	private String rowCondVal4;
	private String rowName5;
	private String rowVal5;
	private String rowCond5;
	private String rowCondVal5;
	private String rowName6;
	private String rowVal6;
	private String rowCond6;
	private String rowCondVal6;
	private String rowName7;
	private String rowVal7;
	private String rowCond7;
	private String rowCondVal7;
	private String rowName8;
	private String rowVal8;
	private String rowCond8;
	private String rowCondVal8;
	private String rowName9;
	private String rowVal9;
	private String rowCond9;
	private String rowCondVal9;
	private String rowName10;
	private String rowVal10;
	private String rowCond10;
	private String rowCondVal10;
	private String rowName11;
	private String rowVal11;
	private String rowCond11;
	private String rowCondVal11;
	private String rowName12;
	private String rowVal12;
	private String rowCond12;
	private String rowCondVal12;
	private String rowName13;
	private String rowVal13;
	private String rowCond13;
	private String rowCondVal13;
	private String rowName14;
	private String rowVal14;
	private String rowCond14;
	private String rowCondVal14;
	private String rowName15;
	private String rowVal15;
	private String rowCond15;
	private String rowCondVal15;
	private String rowName16;
	private String rowVal16;
	private String rowCond16;
	private String rowCondVal16;
	private String rowName17;
	private String rowVal17;
	private String rowCond17;
	private String rowCondVal17;
	private String rowName18;
	private String rowVal18;
	private String rowCond18;
	private String rowCondVal18;
	private String rowName19;
	private String rowVal19;
	private String rowCond19;
	private String rowCondVal19;
	/**
	 * Row 20 is the last. A twenty-first criterion would need four more fields plus their eight
	 * accessors, following the same numbered naming.
	 */
	private String rowName20;
	private String rowVal20;
	private String rowCond20;
	private String rowCondVal20;

	/**
	 * Returns the stored value as is; null means the setter has not run for this instance.
	 */
	public String getGroupId()
	{
		return groupId;
	}

	/**
	 * Accepts null and overwrites any earlier value without comparison. Every setter in this class
	 * behaves the same way.
	 */
	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupDescription()
	{
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription)
	{
		this.groupDescription = groupDescription;
	}

	public String getGroupType()
	{
		return groupType;
	}

	public void setGroupType(String groupType)
	{
		this.groupType = groupType;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(String resourceType)
	{
		this.resourceType = resourceType;
	}

	public String getResourceState()
	{
		return resourceState;
	}

	public void setResourceState(String resourceState)
	{
		this.resourceState = resourceState;
	}

	public String getSearchString()
	{
		return searchString;
	}

	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
	}

	public String getSearch()
	{
		return search;
	}

	public void setSearch(String search)
	{
		this.search = search;
	}

	public String getAndor()
	{
		return andor;
	}

	public void setAndor(String andor)
	{
		this.andor = andor;
	}

	/**
	 * Returns the raw string for this control. Callers deciding which action was asked for should
	 * test for null rather than for a particular value, since the form stores whatever text was
	 * sent.
	 */
	public String getCreateGroup()
	{
		return createGroup;
	}

	public void setCreateGroup(String createGroup)
	{
		this.createGroup = createGroup;
	}

	public String getEditGroup()
	{
		return editGroup;
	}

	public void setEditGroup(String editGroup)
	{
		this.editGroup = editGroup;
	}

	public String getHandleTypeOrStateChange()
	{
		return handleTypeOrStateChange;
	}

	public void setHandleTypeOrStateChange(String handleTypeOrStateChange)
	{
		this.handleTypeOrStateChange = handleTypeOrStateChange;
	}

	public String getAddResources()
	{
		return addResources;
	}

	public void setAddResources(String addResources)
	{
		this.addResources = addResources;
	}

	public String getDeleteResources()
	{
		return deleteResources;
	}

	public void setDeleteResources(String deleteResources)
	{
		this.deleteResources = deleteResources;
	}

	public String getAddDynamicGroup()
	{
		return addDynamicGroup;
	}

	public void setAddDynamicGroup(String addDynamicGroup)
	{
		this.addDynamicGroup = addDynamicGroup;
	}

	public String getEditDynamicGroup()
	{
		return editDynamicGroup;
	}

	public void setEditDynamicGroup(String editDynamicGroup)
	{
		this.editDynamicGroup = editDynamicGroup;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes what later calls see. The
	 * result may be null and may hold duplicates, since nothing here filters them.
	 */
	public String[] getCheckbox()
	{
		return checkbox;
	}

	/**
	 * Takes the array by reference, so if the caller later changes it, the form sees the change.
	 * Passing null clears the whole selection.
	 */
	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}

	/**
	 * The row accessors follow one pattern for all twenty rows: getRowNamen, getRowValn,
	 * getRowCondn and getRowCondValn, each paired with a setter. Code that reaches a row by
	 * building the property name from its number depends on this exact spelling.
	 */
	public String getRowName1()
	{
		return rowName1;
	}

	public void setRowName1(String rowName1)
	{
		this.rowName1 = rowName1;
	}

	public String getRowVal1()
	{
		return rowVal1;
	}

	public void setRowVal1(String rowVal1)
	{
		this.rowVal1 = rowVal1;
	}

	public String getRowCond1()
	{
		return rowCond1;
	}

	public void setRowCond1(String rowCond1)
	{
		this.rowCond1 = rowCond1;
	}

	/**
	 * Returns the row's condition value as the raw string. Any number inside stays text, so
	 * comparison or parsing is left to the caller.
	 */
	public String getRowCondVal1()
	{
		return rowCondVal1;
	}

	public void setRowCondVal1(String rowCondVal1)
	{
		this.rowCondVal1 = rowCondVal1;
	}

	public String getRowName2()
	{
		return rowName2;
	}

	public void setRowName2(String rowName2)
	{
		this.rowName2 = rowName2;
	}

	public String getRowVal2()
	{
		return rowVal2;
	}

	public void setRowVal2(String rowVal2)
	{
		this.rowVal2 = rowVal2;
	}

	public String getRowCond2()
	{
		return rowCond2;
	}

	public void setRowCond2(String rowCond2)
	{
		this.rowCond2 = rowCond2;
	}

	public String getRowCondVal2()
	{
		return rowCondVal2;
	}

	public void setRowCondVal2(String rowCondVal2)
	{
		this.rowCondVal2 = rowCondVal2;
	}

	public String getRowName3()
	{
		return rowName3;
	}

	public void setRowName3(String rowName3)
	{
		this.rowName3 = rowName3;
	}

	public String getRowVal3()
	{
		return rowVal3;
	}

	public void setRowVal3(String rowVal3)
	{
		this.rowVal3 = rowVal3;
	}

	public String getRowCond3()
	{
		return rowCond3;
	}

	public void setRowCond3(String rowCond3)
	{
		this.rowCond3 = rowCond3;
	}

	public String getRowCondVal3()
	{
		return rowCondVal3;
	}

	public void setRowCondVal3(String rowCondVal3)
	{
		this.rowCondVal3 = rowCondVal3;
	}

	public String getRowName4()
	{
		return rowName4;
	}

	public void setRowName4(String rowName4)
	{
		this.rowName4 = rowName4;
	}

	public String getRowVal4()
	{
		return rowVal4;
	}

	public void setRowVal4(String rowVal4)
	{
		this.rowVal4 = rowVal4;
	}

	public String getRowCond4()
	{
		return rowCond4;
	}

	public void setRowCond4(String rowCond4)
	{
		this.rowCond4 = rowCond4;
	}

	public String getRowCondVal4()
	{
		return rowCondVal4;
	}

	public void setRowCondVal4(String rowCondVal4)
	{
		this.rowCondVal4 = rowCondVal4;
	}

	public String getRowName5()
	{
		return rowName5;
	}

	public void setRowName5(String rowName5)
	{
		this.rowName5 = rowName5;
	}

	public String getRowVal5()
	{
		return rowVal5;
	}

	public void setRowVal5(String rowVal5)
	{
		this.rowVal5 = rowVal5;
	}

	public String getRowCond5()
	{
		return rowCond5;
	}

	public void setRowCond5(String rowCond5)
	{
		this.rowCond5 = rowCond5;
	}

	public String getRowCondVal5()
	{
		return rowCondVal5;
	}

	public void setRowCondVal5(String rowCondVal5)
	{
		this.rowCondVal5 = rowCondVal5;
	}

	public String getRowName6()
	{
		return rowName6;
	}

	public void setRowName6(String rowName6)
	{
		this.rowName6 = rowName6;
	}

	public String getRowVal6()
	{
		return rowVal6;
	}

	public void setRowVal6(String rowVal6)
	{
		this.rowVal6 = rowVal6;
	}

	public String getRowCond6()
	{
		return rowCond6;
	}

	public void setRowCond6(String rowCond6)
	{
		this.rowCond6 = rowCond6;
	}

	public String getRowCondVal6()
	{
		return rowCondVal6;
	}

	public void setRowCondVal6(String rowCondVal6)
	{
		this.rowCondVal6 = rowCondVal6;
	}

	public String getRowName7()
	{
		return rowName7;
	}

	public void setRowName7(String rowName7)
	{
		this.rowName7 = rowName7;
	}

	public String getRowVal7()
	{
		return rowVal7;
	}

	public void setRowVal7(String rowVal7)
	{
		this.rowVal7 = rowVal7;
	}

	public String getRowCond7()
	{
		return rowCond7;
	}

	public void setRowCond7(String rowCond7)
	{
		this.rowCond7 = rowCond7;
	}

	public String getRowCondVal7()
	{
		return rowCondVal7;
	}

	public void setRowCondVal7(String rowCondVal7)
	{
		this.rowCondVal7 = rowCondVal7;
	}

	public String getRowName8()
	{
		return rowName8;
	}

	public void setRowName8(String rowName8)
	{
		this.rowName8 = rowName8;
	}

	public String getRowVal8()
	{
		return rowVal8;
	}

	public void setRowVal8(String rowVal8)
	{
		this.rowVal8 = rowVal8;
	}

	public String getRowCond8()
	{
		return rowCond8;
	}

	public void setRowCond8(String rowCond8)
	{
		this.rowCond8 = rowCond8;
	}

	public String getRowCondVal8()
	{
		return rowCondVal8;
	}

	public void setRowCondVal8(String rowCondVal8)
	{
		this.rowCondVal8 = rowCondVal8;
	}

	public String getRowName9()
	{
		return rowName9;
	}

	public void setRowName9(String rowName9)
	{
		this.rowName9 = rowName9;
	}

	public String getRowVal9()
	{
		return rowVal9;
	}

	public void setRowVal9(String rowVal9)
	{
		this.rowVal9 = rowVal9;
	}

	public String getRowCond9()
	{
		return rowCond9;
	}

	public void setRowCond9(String rowCond9)
	{
		this.rowCond9 = rowCond9;
	}

	public String getRowCondVal9()
	{
		return rowCondVal9;
	}

	public void setRowCondVal9(String rowCondVal9)
	{
		this.rowCondVal9 = rowCondVal9;
	}

	/**
	 * Two-digit rows just append the number, so row 10 is rowName10, not rowName010. A name built
	 * as rowName plus 10 lands here.
	 */
	public String getRowName10()
	{
		return rowName10;
	}

	public void setRowName10(String rowName10)
	{
		this.rowName10 = rowName10;
	}

	public String getRowVal10()
	{
		return rowVal10;
	}

	public void setRowVal10(String rowVal10)
	{
		this.rowVal10 = rowVal10;
	}

	public String getRowCond10()
	{
		return rowCond10;
	}

	public void setRowCond10(String rowCond10)
	{
		this.rowCond10 = rowCond10;
	}

	public String getRowCondVal10()
	{
		return rowCondVal10;
	}

	public void setRowCondVal10(String rowCondVal10)
	{
		this.rowCondVal10 = rowCondVal10;
	}

	public String getRowName11()
	{
		return rowName11;
	}

	public void setRowName11(String rowName11)
	{
		this.rowName11 = rowName11;
	}

	public String getRowVal11()
	{
		return rowVal11;
	}

	public void setRowVal11(String rowVal11)
	{
		this.rowVal11 = rowVal11;
	}

	public String getRowCond11()
	{
		return rowCond11;
	}

	public void setRowCond11(String rowCond11)
	{
		this.rowCond11 = rowCond11;
	}

	public String getRowCondVal11()
	{
		return rowCondVal11;
	}

	public void setRowCondVal11(String rowCondVal11)
	{
		this.rowCondVal11 = rowCondVal11;
	}

	public String getRowName12()
	{
		return rowName12;
	}

	public void setRowName12(String rowName12)
	{
		this.rowName12 = rowName12;
	}

	public String getRowVal12()
	{
		return rowVal12;
	}

	public void setRowVal12(String rowVal12)
	{
		this.rowVal12 = rowVal12;
	}

	public String getRowCond12()
	{
		return rowCond12;
	}

	public void setRowCond12(String rowCond12)
	{
		this.rowCond12 = rowCond12;
	}

	public String getRowCondVal12()
	{
		return rowCondVal12;
	}

	public void setRowCondVal12(String rowCondVal12)
	{
		this.rowCondVal12 = rowCondVal12;
	}

	public String getRowName13()
	{
		return rowName13;
	}

	public void setRowName13(String rowName13)
	{
		this.rowName13 = rowName13;
	}

	public String getRowVal13()
	{
		return rowVal13;
	}

	public void setRowVal13(String rowVal13)
	{
		this.rowVal13 = rowVal13;
	}

	public String getRowCond13()
	{
		return rowCond13;
	}

	public void setRowCond13(String rowCond13)
	{
		this.rowCond13 = rowCond13;
	}

	public String getRowCondVal13()
	{
		return rowCondVal13;
	}

	public void setRowCondVal13(String rowCondVal13)
	{
		this.rowCondVal13 = rowCondVal13;
	}

	public String getRowName14()
	{
		return rowName14;
	}

	public void setRowName14(String rowName14)
	{
		this.rowName14 = rowName14;
	}

	public String getRowVal14()
	{
		return rowVal14;
	}

	public void setRowVal14(String rowVal14)
	{
		this.rowVal14 = rowVal14;
	}

	public String getRowCond14()
	{
		return rowCond14;
	}

	public void setRowCond14(String rowCond14)
	{
		this.rowCond14 = rowCond14;
	}

	public String getRowCondVal14()
	{
		return rowCondVal14;
	}

	public void setRowCondVal14(String rowCondVal14)
	{
		this.rowCondVal14 = rowCondVal14;
	}

	public String getRowName15()
	{
		return rowName15;
	}

	public void setRowName15(String rowName15)
	{
		this.rowName15 = rowName15;
	}

	public String getRowVal15()
	{
		return rowVal15;
	}

	public void setRowVal15(String rowVal15)
	{
		this.rowVal15 = rowVal15;
	}

	public String getRowCond15()
	{
		return rowCond15;
	}

	public void setRowCond15(String rowCond15)
	{
		this.rowCond15 = rowCond15;
	}

	public String getRowCondVal15()
	{
		return rowCondVal15;
	}

	public void setRowCondVal15(String rowCondVal15)
	{
		this.rowCondVal15 = rowCondVal15;
	}

	public String getRowName16()
	{
		return rowName16;
	}

	public void setRowName16(String rowName16)
	{
		this.rowName16 = rowName16;
	}

	public String getRowVal16()
	{
		return rowVal16;
	}

	public void setRowVal16(String rowVal16)
	{
		this.rowVal16 = rowVal16;
	}

	public String getRowCond16()
	{
		return rowCond16;
	}

	public void setRowCond16(String rowCond16)
	{
		this.rowCond16 = rowCond16;
	}

	public String getRowCondVal16()
	{
		return rowCondVal16;
	}

	public void setRowCondVal16(String rowCondVal16)
	{
		this.rowCondVal16 = rowCondVal16;
	}

	public String getRowName17()
	{
		return rowName17;
	}

	public void setRowName17(String rowName17)
	{
		this.rowName17 = rowName17;
	}

	public String getRowVal17()
	{
		return rowVal17;
	}

	public void setRowVal17(String rowVal17)
	{
		this.rowVal17 = rowVal17;
	}

	public String getRowCond17()
	{
		return rowCond17;
	}

	public void setRowCond17(String rowCond17)
	{
		this.rowCond17 = rowCond17;
	}

	public String getRowCondVal17()
	{
		return rowCondVal17;
	}

	public void setRowCondVal17(String rowCondVal17)
	{
		this.rowCondVal17 = rowCondVal17;
	}

	public String getRowName18()
	{
		return rowName18;
	}

	public void setRowName18(String rowName18)
	{
		this.rowName18 = rowName18;
	}

	public String getRowVal18()
	{
		return rowVal18;
	}

	public void setRowVal18(String rowVal18)
	{
		this.rowVal18 = rowVal18;
	}

	public String getRowCond18()
	{
		return rowCond18;
	}

	public void setRowCond18(String rowCond18)
	{
		this.rowCond18 = rowCond18;
	}

	public String getRowCondVal18()
	{
		return rowCondVal18;
	}

	public void setRowCondVal18(String rowCondVal18)
	{
		this.rowCondVal18 = rowCondVal18;
	}

	public String getRowName19()
	{
		return rowName19;
	}

	public void setRowName19(String rowName19)
	{
		this.rowName19 = rowName19;
	}

	public String getRowVal19()
	{
		return rowVal19;
	}

	public void setRowVal19(String rowVal19)
	{
		this.rowVal19 = rowVal19;
	}

	public String getRowCond19()
	{
		return rowCond19;
	}

	public void setRowCond19(String rowCond19)
	{
		this.rowCond19 = rowCond19;
	}

	public String getRowCondVal19()
	{
		return rowCondVal19;
	}

	public void setRowCondVal19(String rowCondVal19)
	{
		this.rowCondVal19 = rowCondVal19;
	}

	/**
	 * This is the highest row accessor. A loop over the rows should run from 1 to 20 inclusive,
	 * since there is no row 0 and no row 21.
	 */
	public String getRowName20()
	{
		return rowName20;
	}

	public void setRowName20(String rowName20)
	{
		this.rowName20 = rowName20;
	}

	public String getRowVal20()
	{
		return rowVal20;
	}

	public void setRowVal20(String rowVal20)
	{
		this.rowVal20 = rowVal20;
	}

	public String getRowCond20()
	{
		return rowCond20;
	}

	public void setRowCond20(String rowCond20)
	{
		this.rowCond20 = rowCond20;
	}

	public String getRowCondVal20()
	{
		return rowCondVal20;
	}

	/**
	 * Like every setter here, this only stores the value and changes no other field. Setting a
	 * condition value for row 20 does not fill the row's name or condition.
	 */
	public void setRowCondVal20(String rowCondVal20)
	{
		this.rowCondVal20 = rowCondVal20;
	}
}
