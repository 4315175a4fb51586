package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * Handler for consumable instances. The base entity and the parent entity both resolve to
 * base_consumable_template, whatever the module detail.
 */
public class ConsumableInstanceHandler extends DynamicEntityHandler {

	/**
	 * Stays null until setConsumableInstanceHandler is called, so getInstanceHandler can return
	 * null.
	 */
	private ConsumableInstanceHandler instanceHandler = null;

	/**
	 * Log.
	 */
	protected static final Logger LOGGER = Logger.getLogger(ConsumableInstanceHandler.class.getName());

	/**
	 * ConsumableInstanceHandler.
	 * 
	 * @param entity
	 *            Entity
	 */
	public ConsumableInstanceHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Get ConsumableInstanceHandler.
	 * 
	 * @return ConsumableInstanceHandler.
	 */
	public ConsumableInstanceHandler getInstanceHandler() {
		return instanceHandler;
	}

	/**
	 * Sets ConsumableInstanceHandler.
	 * 
	 * @param instanceHandler
	 *            Instance handler.
	 */
	public void setConsumableInstanceHandler(ConsumableInstanceHandler instanceHandler) {
		this.instanceHandler = instanceHandler;
	}

	/**
	 * This method indicates value to get Base entity name.
	 * 
	 * @return Entity.
	 */
	public String getBaseEntityName() {
		return "base_consumable_template";
	}

	/**
	 * This method indicates value to get module entity. Returns the module of the
	 * entity
	 * 
	 * @return Entity.
	 */
	@Override
	public Entity getModuleEntity() {
		return (Entity.getByName("consumable_module"));
	}

	/**
	 * Return name of parent entity for the given Module.
	 * 
	 * @param detail
	 *            Module detail.
	 * @return String as parent name.
	 */
	@Override
	public String getParentNameForGivenModule(SDModuleDetail detail) {
		// Ignores the module detail and matches getBaseEntityName, so the parent and the base
		// entity are always the same template.
		return "base_consumable_template";
	}

	/**
	 * Indicates whether association fields are to be fetched from DB.
	 * 
	 * @param detail
	 *            Module detail.
	 * @return False as value.
	 */
	public boolean fetchAssociationFieldsFromDB(SDModuleDetail detail) {
		// Always false, so association fields are never read from the database for any module.
		return false;
	}

	/**
     * Indicates whether fields are to be fetched from DB.
     * @return false always.
     */
	public boolean fetchFieldsFromDB(SDModuleDetail detail) {
		
		// Always false, whatever module detail is passed.
		return false;
	}
	
}
