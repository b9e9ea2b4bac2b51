CREATE TABLE IF NOT EXISTS devices (
  identifier text PRIMARY KEY,
  type text NOT NULL,
  timestamp bigint NOT NULL,
  value jsonb NOT NULL
);
