-- Consumable instances: the records of the consumable product types (EntityDefinition rows of the
-- consumable category), served through base_consumable_template.
CREATE TABLE IF NOT EXISTS ConsumableInstance (INSTANCE_ID BIGSERIAL PRIMARY KEY, ENTITY_ID BIGINT, NAME VARCHAR(250));
