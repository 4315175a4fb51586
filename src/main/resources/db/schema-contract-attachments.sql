-- Attachments of contracts (the v3 API's contracts/<id>/attachments): the stored files each contract keeps;
-- a link goes with its attachment or its contract.
CREATE TABLE IF NOT EXISTS ContractAttachments (ATTACHMENTID BIGINT PRIMARY KEY REFERENCES SDeskAttachment (ATTACHMENTID) ON DELETE CASCADE,
  CONTRACTID BIGINT NOT NULL REFERENCES MaintenanceContract (CONTRACTID) ON DELETE CASCADE);
-- Where an asset stands (the grouped asset list shows it).
ALTER TABLE Resources ADD COLUMN IF NOT EXISTS LOCATION VARCHAR(250);
-- The BIOS date of a scanned computer, as the scan reports it.
ALTER TABLE SystemInfo ADD COLUMN IF NOT EXISTS BIOSDATE VARCHAR(100);
