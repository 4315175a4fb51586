-- The base module of the custom modules (cm_base), which the custom-module records are listed under.
INSERT INTO EntityCategories (NAME) VALUES ('cm_base') ON CONFLICT DO NOTHING;
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, IS_DEFAULT)
  SELECT 'cm_base', 'cm_base', 'Custom Module', 'Custom Modules', CATEGORY_ID, TRUE FROM EntityCategories
  WHERE NAME = 'cm_base' AND NOT EXISTS (SELECT 1 FROM EntityDefinition WHERE API_NAME = 'cm_base');
-- The tasks that the CMDB post-migration page and the asset bookings queue by name (booking mails
-- are sent by the asset mail task).
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
  ('CMDBPostMigrationSchedule', 'com.calvodex.servicedesk.asset.task.CMDBPostMigrationSchedule'),
  ('AssetBookingNotificationTemplate', 'com.adventnet.servicedesk.asset.task.AssetNotificationTemplate')
ON CONFLICT DO NOTHING;
-- The mail templates the asset tasks read ($Name: the values the sender fills in): the stock below a
-- replenishment threshold (to the technicians of the notice, the administrator by default), a loan
-- past its end (told 1 day before, to the user), booked assets ready for pick-up (to the user); with
-- the fields their tables show.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT, ESCALATEBEFORE, MODULE) SELECT v.t, v.s, v.c, v.b, v.m FROM (VALUES
  ('notifyThresholdCountCrossover', 'Assets in store below their threshold', 'These assets in store are below their replenishment threshold:<br>$ReplenishmentInfo', NULL, 'Asset'),
  ('LoanExpiryNotification', 'Loan $Loan ends on $To', 'Dear $User,<br>the loan $Loan of these assets ($From to $To) ends soon:<br>$Loan Expired Assets', 1, 'Loan'),
  ('Notify_Ready_For_Pickup_Asset', 'Booking $BookingId: assets ready for pick-up', 'Dear $User,<br>the assets of your booking $BookingId ($From to $To) are ready for pick-up:<br>$Booked Assets', NULL, 'AssetBooking')) AS v (t, s, c, b, m)
  WHERE NOT EXISTS (SELECT 1 FROM NotificationContent n WHERE n.NOTIFICATIONTYPE = v.t);
INSERT INTO EscalateToMediator (ESCALATETOID) SELECT nextval(pg_get_serial_sequence('escalatetomediator', 'escalatetoid'))
  WHERE EXISTS (SELECT 1 FROM NotificationContent WHERE NOTIFICATIONTYPE = 'notifyThresholdCountCrossover' AND ESCALATETOID IS NULL);
UPDATE NotificationContent SET ESCALATETOID = (SELECT MAX(ESCALATETOID) FROM EscalateToMediator)
  WHERE NOTIFICATIONTYPE = 'notifyThresholdCountCrossover' AND ESCALATETOID IS NULL;
INSERT INTO EscalateToN (ESCALATETOID, USERID) SELECT n.ESCALATETOID, 1 FROM NotificationContent n
  WHERE n.NOTIFICATIONTYPE = 'notifyThresholdCountCrossover' AND NOT EXISTS (SELECT 1 FROM EscalateToN x WHERE x.ESCALATETOID = n.ESCALATETOID);
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME) SELECT n.NOTIFICATIONCONTENTID, v.var FROM NotificationContent n
  JOIN (VALUES ('LoanExpiryNotification', 'Loan Expired Assets'), ('Notify_Ready_For_Pickup_Asset', 'Booked Assets')) AS v (t, var) ON v.t = n.NOTIFICATIONTYPE
  WHERE NOT EXISTS (SELECT 1 FROM NotificationTemplate x WHERE x.NOTIFICATIONCONTENTID = n.NOTIFICATIONCONTENTID);
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, TABLENAME, DISPLAYNAME, ISSELECTED, ORDER_BY)
  SELECT x.TEMPLATEID, f.field, f.col, f.tab, f.label, TRUE, f.pos FROM NotificationTemplate x JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = x.NOTIFICATIONCONTENTID
  JOIN (VALUES ('LoanExpiryNotification', 'name', 'RESOURCENAME', 'Resources', 'sdp.common.name', 1),
    ('Notify_Ready_For_Pickup_Asset', 'product_type', 'PRODUCTTYPEID', 'BookingItem', 'sdp.admin.leftpanel.assetmgmt.producttype', 1))
    AS f (t, field, col, tab, label, pos) ON f.t = n.NOTIFICATIONTYPE
  WHERE NOT EXISTS (SELECT 1 FROM NotificationTemplateFields y WHERE y.TEMPLATEID = x.TEMPLATEID);
