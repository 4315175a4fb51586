/*
 * A plain holder of one pie slice, whose public fields DashBoardUtil copies into the slice JSON.
 */
package com.calvodex.servicedesk.dashboard.util;

/**
 * One slice of a dashboard pie chart: its label, value, colour, tool tip and the page it links to.
 */
public class PieDataProperties
{
	public String label;
	public String value;
	public String color;
	public String toolTipText;
	public String link;
}
