/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.mibs.MibNode): a node of the MIB tree,
 * defined by a module (OBJECT-TYPE, OBJECT IDENTIFIER, MODULE-IDENTITY, ...) or one of the
 * standard nodes above the modules (iso ... enterprises), which count as imported. A table is an
 * OBJECT-TYPE of SYNTAX SEQUENCE OF, its entry the object under it (with INDEX or AUGMENTS), and
 * the entry's objects are the table's columns.
 */
package com.adventnet.snmp.mibs;

import java.util.Vector;

public class MibNode
{
	private final String label;
	private final MibNode parent;
	private final int[] oid;
	private final Vector<MibNode> children = new Vector<>();
	private final boolean imported;
	private boolean objectType;
	private LeafSyntax syntax;
	private String access;
	private String status;
	private String description;
	private Vector<String> indexNames;

	MibNode(String label, MibNode parent, int number, boolean imported)
	{
		this.label = label;
		this.parent = parent;
		this.imported = imported;
		if (parent == null)
		{
			oid = new int[] {number};
		}
		else
		{
			oid = java.util.Arrays.copyOf(parent.oid, parent.oid.length + 1);
			oid[parent.oid.length] = number;
			parent.children.add(this);
		}
	}

	void define(LeafSyntax syntax, String access, String status, String description, Vector<String> indexNames)
	{
		this.objectType = syntax != null;
		this.syntax = syntax;
		this.access = access;
		this.status = status;
		this.description = description;
		this.indexNames = indexNames;
	}

	int[] getOID()
	{
		return oid;
	}

	public String getLabel()
	{
		return label;
	}

	public MibNode getParent()
	{
		return parent;
	}

	public Vector getChildList()
	{
		return children;
	}

	public LeafSyntax getSyntax()
	{
		return syntax;
	}

	public String getStatus()
	{
		return status;
	}

	public String getDescription()
	{
		return description;
	}

	/** The identifier in numbers with a leading dot (".1.3.6.1.2.1.1.1"). */
	public String getNumberedOIDString()
	{
		StringBuilder text = new StringBuilder();
		for (int n : oid)
		{
			text.append('.').append(n);
		}
		return text.toString();
	}

	public boolean isTable()
	{
		return objectType && syntax.getDescription().startsWith("SEQUENCE OF");
	}

	public boolean isTableEntry()
	{
		return objectType && (indexNames != null || (parent != null && parent.isTable()));
	}

	public boolean isLeaf()
	{
		return objectType && !isTable() && !isTableEntry();
	}

	/** A leaf outside any table. */
	public boolean isScalar()
	{
		return isLeaf() && (parent == null || !parent.isTableEntry());
	}

	public boolean isImportedNode()
	{
		return imported;
	}

	public boolean isReadable()
	{
		return access != null && (access.startsWith("read") || access.equals("write-only"));
	}

	public boolean isWriteable()
	{
		return access != null && (access.contains("write") || access.contains("create"));
	}

	/** The INDEX names of a table entry (IMPLIED dropped); null for other nodes. */
	public Vector getIndexNames()
	{
		return indexNames;
	}

	/** The column names of a table (its entry's objects); null for other nodes. */
	public Vector getTableItems()
	{
		if (!isTable())
		{
			return null;
		}
		Vector<String> items = new Vector<>();
		for (MibNode entry : children)
		{
			for (MibNode column : entry.children)
			{
				items.add(column.label);
			}
		}
		return items;
	}
}
