-- Databases made before: EntityFieldMapping gets its key (ENTITY_ID, FIELD_ID), repeated pairs dropped first;
-- Comments' parent column takes the name PARENTID (ApprovalTransformer).
DO $$ BEGIN IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conrelid = 'entityfieldmapping'::regclass AND contype = 'p') THEN
  DELETE FROM EntityFieldMapping a USING EntityFieldMapping b WHERE a.ctid > b.ctid AND a.ENTITY_ID = b.ENTITY_ID AND a.FIELD_ID = b.FIELD_ID;
  ALTER TABLE EntityFieldMapping ADD PRIMARY KEY (ENTITY_ID, FIELD_ID);
END IF; END $$;
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_name = 'comments' AND column_name = 'parent_commentid') THEN
  ALTER TABLE Comments RENAME COLUMN PARENT_COMMENTID TO PARENTID;
END IF; END $$;
