-- Tables of the library itself, route "sys" (MySQL / MariaDB).
-- Shard-table creation log (AbstractTableManager.insertCreateShardTableLog).
CREATE TABLE IF NOT EXISTS t_cbs_shard_log (
  fid BIGINT NOT NULL,
  ftaskid BIGINT NOT NULL DEFAULT 0,
  fentitynumber VARCHAR(128) NOT NULL DEFAULT ' ',
  foperationlog VARCHAR(4000),
  fprogresstype VARCHAR(50) NOT NULL DEFAULT ' ',
  fcreatetime DATETIME(3),
  PRIMARY KEY (fid)
);

-- Aliases of long table names (ftype '0') and index names (ftype '1') (AliasManagerImpl).
CREATE TABLE IF NOT EXISTS t_cbs_shard_name_map (
  fid BIGINT NOT NULL,
  ftable_name VARCHAR(128) NOT NULL,
  foriginal_name VARCHAR(128) NOT NULL,
  falias_name VARCHAR(64) NOT NULL,
  ftype CHAR(1) NOT NULL,
  fcreatetime DATETIME(3),
  PRIMARY KEY (fid),
  KEY idx_cbs_shard_name_map_ori (ftype, foriginal_name),
  KEY idx_cbs_shard_name_map_ali (ftype, falias_name)
);
