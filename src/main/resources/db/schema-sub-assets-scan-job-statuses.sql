-- Installations are joined to their workstation (Resources) through this key; rows already there are not checked.
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conname = 'softwareinfo_workstation_fk') THEN
    ALTER TABLE SoftwareInfo ADD CONSTRAINT softwareinfo_workstation_fk FOREIGN KEY (WORKSTATIONID) REFERENCES Resources (RESOURCEID) ON DELETE CASCADE NOT VALID;
  END IF;
END $$;
-- A mobile device's certificates (asset_sub_mobile_certificate).
ALTER TABLE MobileCertificatesInfo ADD COLUMN IF NOT EXISTS CERTIFICATENAME VARCHAR(250), ADD COLUMN IF NOT EXISTS ISIDENTITY BOOLEAN;
-- A switch's ports (asset_sub_switch_port) get their own id.
ALTER TABLE SwitchPort ADD COLUMN IF NOT EXISTS SWITCHPORTID BIGSERIAL PRIMARY KEY;
-- Scan job statuses, numbered as SDPJobManager numbers them.
CREATE TABLE IF NOT EXISTS SDPJobStatus (STATUSID BIGINT PRIMARY KEY, STATUS VARCHAR(50) NOT NULL);
-- Where an asset operation's data came from: its own name, its middleware and the middleware's protocol.
CREATE TABLE IF NOT EXISTS MiddlewareProtocol (PROTOCOL_ID BIGSERIAL PRIMARY KEY, DISPLAY_NAME VARCHAR(250));
ALTER TABLE DataSourceInfo ADD COLUMN IF NOT EXISTS NAME VARCHAR(250), ADD COLUMN IF NOT EXISTS PROTOCOL_ID BIGINT;
