-- What started a scan: a trigger for each scan type, named as the type (an endpoint agent's scan is an
-- automatic scan); a scan's audit records it on the asset (AssetActivityField), and the schedule scan takes the
-- assets whose last successful scan has one.
INSERT INTO OperationTrigger (NAME, DISPLAY_NAME) SELECT LOWER(REPLACE(t.TYPENAME, ' ', '_')), t.TYPENAME FROM DiscoveryTypeConstants t
  WHERE t.TYPENAME <> 'UEM Agent' AND NOT EXISTS (SELECT 1 FROM OperationTrigger o WHERE o.DISPLAY_NAME = t.TYPENAME) ORDER BY t.TYPEID;
