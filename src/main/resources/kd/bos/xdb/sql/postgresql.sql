-- Tables of the library itself, route "sys" (PostgreSQL).
-- Shard-table creation log (AbstractTableManager.insertCreateShardTableLog).
CREATE TABLE IF NOT EXISTS t_cbs_shard_log (
  fid BIGINT NOT NULL,
  ftaskid BIGINT NOT NULL DEFAULT 0,
  fentitynumber VARCHAR(128) NOT NULL DEFAULT ' ',
  foperationlog VARCHAR(4000),
  fprogresstype VARCHAR(50) NOT NULL DEFAULT ' ',
  fcreatetime TIMESTAMP,
  PRIMARY KEY (fid)
);

-- Aliases of long table names (ftype '0') and index names (ftype '1') (AliasManagerImpl).
CREATE TABLE IF NOT EXISTS t_cbs_shard_name_map (
  fid BIGINT NOT NULL,
  ftable_name VARCHAR(128) NOT NULL,
  foriginal_name VARCHAR(128) NOT NULL,
  falias_name VARCHAR(64) NOT NULL,
  ftype CHAR(1) NOT NULL,
  fcreatetime TIMESTAMP,
  PRIMARY KEY (fid)
);
CREATE INDEX IF NOT EXISTS idx_cbs_shard_name_map_ori ON t_cbs_shard_name_map (ftype, foriginal_name);
CREATE INDEX IF NOT EXISTS idx_cbs_shard_name_map_ali ON t_cbs_shard_name_map (ftype, falias_name);
