/*
 * Builds a tree of keyed values in which addChild links child and parent both ways, and lets a
 * depth-first walk take each node's children one at a time through a cursor kept on each node.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;

/**
 * A node of a tree (the OUs of a domain) with a key and a shown value. Besides its children it
 * keeps a cursor over them, so a depth-first walk can ask for the next child not yet visited.
 */
public class TreeNode
{
	private final Object nodeValue;
	private final String nodeKey;
	private TreeNode parent;
	private final ArrayList<TreeNode> children = new ArrayList<TreeNode>();
	/**
	 * Index of the child getNextChildNode hands out next; nothing in this class lowers it, so a
	 * second walk over the same nodes finds their children already used.
	 */
	private int nextChild = 0;

	public TreeNode(Object nodeValue, int nodeKey)
	{
		this.nodeValue = nodeValue;
		// The int key is kept as its decimal string, so 42 becomes "42".
		this.nodeKey = String.valueOf(nodeKey);
	}

	public void addChild(TreeNode child)
	{
		child.parent = this;
		children.add(child);
	}

	public String getNodeKey()
	{
		return nodeKey;
	}

	public Object getNodeValue()
	{
		return nodeValue;
	}

	public TreeNode getParent()
	{
		return parent;
	}

	/**
	 * The live list: a child added through it gets no parent link, yet hasNextChild and
	 * getNextChildNode count it.
	 */
	public ArrayList<TreeNode> getChildren()
	{
		return children;
	}

	public boolean isRoot()
	{
		return parent == null;
	}

	public boolean isLeaf()
	{
		return children.isEmpty();
	}

	/** Whether a child has not been handed out by getNextChildNode yet. */
	public boolean hasNextChild()
	{
		return nextChild < children.size();
	}

	/** The next child not visited yet, or null. */
	public TreeNode getNextChildNode()
	{
		return hasNextChild() ? children.get(nextChild++) : null;
	}
}
