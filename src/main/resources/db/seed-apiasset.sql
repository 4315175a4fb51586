-- Depreciation methods, and the booking settings (booking off until an administrator turns it on).
INSERT INTO DepreciationType (NAME) VALUES ('Straight Line'), ('Declining Balance'), ('Sum of the Years Digits'), ('Double Declining Balance') ON CONFLICT DO NOTHING;
INSERT INTO AssetBookingSettings (SETTINGID, IS_BOOKING_ENABLED, BOOKING_ALLOWED_DAYS, PRE_BOOKING_MIN_DAYS, PRE_BOOKING_MAX_DAYS, BOOKING_INTERVAL_TIME) VALUES (1, FALSE, 7, 0, 30, 30) ON CONFLICT DO NOTHING;
-- The categories of the product types (asset_module) and consumable types (consumable_module).
INSERT INTO EntityCategories (NAME) VALUES ('asset'), ('consumable') ON CONFLICT DO NOTHING;
