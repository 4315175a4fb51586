/*
 * Builds a new tree on each getModuleHierarchyTree call from every module CustomModuleUtil lists.
 * It first indexes nodes by module id and then links each node into its parent's children. Modules
 * whose parent id is null, unknown or their own id stay as roots. The tree is a snapshot, so
 * module changes made later need a new tree.
 */
package com.calvodex.servicedesk.utils.tree;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules of the program as a tree: each module under the module it extends (its parent id),
 * read from the module definitions when asked.
 */
public class ModuleHierarchyTree
{
	/**
	 * A module and the modules that extend it.
	 */
	public static class ModuleNode
	{
		private final SDModuleDetail module;
		private final List<ModuleNode> children = new ArrayList<>();

		ModuleNode(SDModuleDetail module)
		{
			this.module = module;
		}

		public SDModuleDetail getModule()
		{
			return module;
		}

		/** The modules below this one, at every depth, parents before their children. */
		public ArrayList<SDModuleDetail> getAllChildren()
		{
			// Depth-first, parents first: a child is listed, then its whole subtree, before its
			// next sibling. Example: A with children B (child C) and D gives [B, C, D]. Parent
			// links must not form a cycle, since each level recurses.
			ArrayList<SDModuleDetail> all = new ArrayList<>();
			for (ModuleNode child : children)
			{
				all.add(child.module);
				all.addAll(child.getAllChildren());
			}
			return all;
		}
	}

	/**
	 * LinkedHashMap keeps the listing order for children and getModuleDetails; a duplicate id
	 * keeps the later module but its first position.
	 */
	private final Map<Long, ModuleNode> nodes = new LinkedHashMap<>();

	private ModuleHierarchyTree(List<SDModuleDetail> modules)
	{
		// All nodes are registered before any linking, so a child listed before its parent still
		// finds it.
		for (SDModuleDetail module : modules)
		{
			nodes.put(module.getId(), new ModuleNode(module));
		}
		for (ModuleNode node : nodes.values())
		{
			ModuleNode parent = node.module.getParentId() == null ? null : nodes.get(node.module.getParentId());
			// parent != node keeps a module that names itself as parent from becoming its own
			// child.
			if (parent != null && parent != node)
			{
				parent.children.add(node);
			}
		}
	}

	public static ModuleHierarchyTree getModuleHierarchyTree()
	{
		return new ModuleHierarchyTree(CustomModuleUtil.getAllModuleListByPredicate(module -> true));
	}

	/** Every module of the tree. */
	public List<SDModuleDetail> getModuleDetails()
	{
		List<SDModuleDetail> modules = new ArrayList<>();
		for (ModuleNode node : nodes.values())
		{
			modules.add(node.module);
		}
		return modules;
	}

	/** The node of the module id; an unknown id gives a node without children. */
	public ModuleNode getModuleNode(Long moduleId)
	{
		ModuleNode node = moduleId == null ? null : nodes.get(moduleId);
		// Returning a childless node instead of null lets callers call getAllChildren directly;
		// getModule on it returns null.
		return node != null ? node : new ModuleNode(null);
	}
}
