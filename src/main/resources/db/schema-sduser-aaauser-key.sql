-- The user entity reads SDUser with AaaUser; the query joins them by this foreign key.
DO $$ BEGIN IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conname = 'sduser_user_fk') THEN
  ALTER TABLE SDUser ADD CONSTRAINT SDUser_USER_fk FOREIGN KEY (USERID) REFERENCES AaaUser (USER_ID) ON DELETE CASCADE NOT VALID;
END IF; END $$;
