/*
 * Builds a small product-type tree under the shipped computer type and checks how the hierarchy
 * utilities classify it. module inserts an EntityDefinition child of the given parent, flagged as
 * shipped or not, and returns its id. The tree is asset > computer > workstation (shipped) >
 * mydesk (not shipped), plus asset > printer (shipped); the tag prefix from System.nanoTime keeps
 * the names unique across runs.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Product types as a hierarchy: what a type change attaches, detaches and keeps, which products fit
 * an asset's type, the computer family and the nearest shipped type.
 */
public class AssetModuleHierarchyTest
{
	private static Long module(String name, Long parent, boolean shipped)
	{
		// The plural API name is the name plus s; IS_DEFAULT holds the shipped flag.
		return CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, PARENT_ID, IS_DEFAULT) VALUES (?, ?, ?, ?, ?) RETURNING ENTITY_ID", name, name + "s", name, parent, shipped);
	}

	@Test
	public void typeChangeFollowsHierarchy() throws Exception
	{
		SDTestServer.start();
		String tag = "h" + System.nanoTime();
		// The shipped asset_computer, below the shipped asset_asset.
		Long computer = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_computer'");
		// asset_asset is reached as computer's parent rather than looked up by name.
		Long asset = CoreDB.longValue("SELECT PARENT_ID FROM EntityDefinition WHERE ENTITY_ID = ?", computer);
		Long workstation = module(tag + "_workstation", computer, true);
		Long myDesk = module(tag + "_mydesk", workstation, false);
		Long printer = module(tag + "_printer", asset, true);
		AssetModuleEntityUtil util = AssetModuleEntityUtil.getInstance();

		List<Long> attached = new ArrayList<>(), detached = new ArrayList<>(), shared = new ArrayList<>();
		// Changing from workstation to printer: printer's branch below their common ancestor is
		// attached, workstation and computer are detached, and asset, shared by both, is kept.
		util.populateHierarchicalModuleIdsForAsset(printer, workstation, attached, detached, shared);
		assertEquals(Arrays.asList(printer), attached);
		assertEquals(new HashSet<>(Arrays.asList(workstation, computer)), new HashSet<>(detached));
		assertTrue(shared.contains(asset) && !shared.contains(printer));

		ProductTypeEntityUtil types = ProductTypeEntityUtil.getInstance();
		// computer is an ancestor of myDesk and compatible with it, but not the reverse; printer
		// sits on another branch.
		assertTrue(types.isCompatibleForInstance(computer, myDesk));
		assertFalse(types.isCompatibleForInstance(myDesk, computer));
		assertFalse(types.isCompatibleForInstance(printer, myDesk));
		assertTrue(util.isComputerHierarchy(myDesk) && !util.isComputerHierarchy(printer));
		// mydesk is not shipped, so its closest shipped ancestor, workstation, is the template.
		assertEquals(tag + "_workstation", util.getApiNameOfClosestTemplate(tag + "_mydesk", null));

	}
}
