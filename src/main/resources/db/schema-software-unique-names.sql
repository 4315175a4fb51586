-- Names the code expects the database to refuse twice (it reports the failed insert as "already
-- exists"): a software category's name, and an option name within one licence type.
CREATE UNIQUE INDEX IF NOT EXISTS SoftwareCategory_NAME ON SoftwareCategory (SOFTWARECATEGORY);
CREATE UNIQUE INDEX IF NOT EXISTS SoftwareLicenseOptions_NAME ON SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME);
