-- Deleted sites (SiteDefAction delete, markAsActiveSite): the site each deleted site is associated with (none: not associated to any site).
CREATE TABLE IF NOT EXISTS SiteAssociation (ASSOCIATED_SITEID BIGINT PRIMARY KEY, SITEID BIGINT);
-- A custom schedule of the custom-function type names its function (CustomSchedule), which runs only while active.
ALTER TABLE Custom_Schedule ADD COLUMN IF NOT EXISTS CUSTOM_FUNCTION_ID BIGINT;
ALTER TABLE CustomFunction ADD COLUMN IF NOT EXISTS IS_ACTIVE BOOLEAN DEFAULT TRUE;
