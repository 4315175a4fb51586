-- The asset API stores the category and type of a new asset's product type on its row, and joins
-- the asset to its barcode through this key; a new asset's purchase cost row keeps its time.
ALTER TABLE Resources ADD COLUMN IF NOT EXISTS RESOURCECATEGORYID BIGINT, ADD COLUMN IF NOT EXISTS RESOURCETYPEID BIGINT;
ALTER TABLE ResourceCost ADD COLUMN IF NOT EXISTS DATE BIGINT;
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conname = 'resources_barcode_fk') THEN
    ALTER TABLE Resources ADD CONSTRAINT Resources_BARCODE_fk FOREIGN KEY (BARCODEID) REFERENCES Barcodes (BARCODEID) ON DELETE SET NULL NOT VALID;
  END IF;
END $$;
