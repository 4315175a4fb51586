-- Deleted sites (SiteDefAction delete, markAsActiveSite): the site each deleted site is associated with (none: not associated to any site).
CREATE TABLE IF NOT EXISTS SiteAssociation (ASSOCIATED_SITEID BIGINT PRIMARY KEY, SITEID BIGINT);
