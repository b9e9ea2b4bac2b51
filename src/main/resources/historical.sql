CREATE TABLE IF NOT EXISTS devices (
  identifier text NOT NULL,
  type text NOT NULL,
  timestamp bigint NOT NULL,
  value jsonb NOT NULL,
  PRIMARY KEY (identifier, timestamp)
) PARTITION BY RANGE (timestamp);
CREATE TABLE IF NOT EXISTS actions (
  identifier text,
  type text NOT NULL,
  timestamp bigint NOT NULL,
  value jsonb NOT NULL
) PARTITION BY RANGE (timestamp);
CREATE TABLE IF NOT EXISTS traces (
  timestamp bigint NOT NULL,
  type integer NOT NULL,
  username text,
  application text,
  service text,
  value jsonb NOT NULL
);
CREATE TABLE IF NOT EXISTS eventstrolley (
  activation bigint NOT NULL,
  type integer NOT NULL,
  controller text,
  value jsonb NOT NULL
);
