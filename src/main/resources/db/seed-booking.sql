-- The booking statuses the booking code sets and filters by (shown under their internal names).
INSERT INTO AssetBookingStatus (NAME, INTERNAL_NAME) VALUES ('Open', 'Open'), ('Ready For Pickup', 'Ready For Pickup'),
  ('Partially Loaned', 'Partially Loaned'), ('Loaned', 'Loaned'), ('Canceled', 'Canceled') ON CONFLICT DO NOTHING;
