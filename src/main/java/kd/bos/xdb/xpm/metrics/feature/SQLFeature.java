/*
 * Holds the flags of the statement run through one collector. Sharding code sets them as it works,
 * and toString renders them all into one record line. setSql resets them and then runs the
 * callback given at construction. MetricsCollector uses that callback to drop its per-statement
 * action and performance metrics.
 */
package kd.bos.xdb.xpm.metrics.feature;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.StatementType;

/**
 * What the current statement is and does. setSql starts a new statement: every flag but managerSQL
 * (which belongs to the collector's scope) is cleared.
 */
public final class SQLFeature {

	/**
	 * Run by setSql once the fields have been cleared.
	 */
	private final Runnable onNewStatement;
	private String sql;
	private StatementType statementType;
	private SelectFeature selectFeature;
	private boolean sharding;
	private boolean dialect;
	private boolean withNoShardingHint;
	/**
	 * setSql does not clear this flag, so it stays until setManagerSQL is called again.
	 */
	private boolean managerSQL;
	/**
	 * Each "with" flag is printed next to its "do" flag as a pair, for example
	 * updateIndexField=true/false.
	 */
	private boolean withUpdateIndexField;
	private boolean withUpdateShardingField;
	private boolean doUpdateIndexField;
	private boolean doUpdateShardingField;

	public SQLFeature(Runnable onNewStatement) {
		this.onNewStatement = onNewStatement;
	}

	public void setSql(String sql) {
		this.sql = sql;
		statementType = null;
		selectFeature = null;
		sharding = dialect = withNoShardingHint = false;
		withUpdateIndexField = withUpdateShardingField = doUpdateIndexField = doUpdateShardingField = false;
		// The callback runs last, so the collector's metrics are reset only once the new
		// statement's fields are in place. With MetricsCollector, this also counts one statement
		// whenever xpm is enabled.
		onNewStatement.run();
	}

	public boolean isSharding() {
		return sharding;
	}

	public void setSharding(boolean sharding) {
		this.sharding = sharding;
	}

	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}

	/** The statement carries the dialect mark and is run as written. */
	public boolean isDialect() {
		return dialect;
	}

	public void setDialect(boolean dialect) {
		this.dialect = dialect;
	}

	public boolean isWithNoShardingHint() {
		return withNoShardingHint;
	}

	public void setWithNoShardingHint(boolean withNoShardingHint) {
		this.withNoShardingHint = withNoShardingHint;
	}

	public void setSelectFeature(SelectFeature selectFeature) {
		this.selectFeature = selectFeature;
	}

	public void setManagerSQL(boolean managerSQL) {
		this.managerSQL = managerSQL;
	}

	public boolean isWithUpdateIndexField() {
		return withUpdateIndexField;
	}

	public void setWithUpdateIndexField(boolean withUpdateIndexField) {
		this.withUpdateIndexField = withUpdateIndexField;
	}

	public boolean isWithUpdateShardingField() {
		return withUpdateShardingField;
	}

	public void setWithUpdateShardingField(boolean withUpdateShardingField) {
		this.withUpdateShardingField = withUpdateShardingField;
	}

	public void setDoUpdateIndexField(boolean doUpdateIndexField) {
		this.doUpdateIndexField = doUpdateIndexField;
	}

	public void setDoUpdateShardingField(boolean doUpdateShardingField) {
		this.doUpdateShardingField = doUpdateShardingField;
	}

	@Override
	public String toString() {
		// selectFeature appears only by its presence: ", merged select" when it is set, nothing
		// when it is null.
		return "statement: " + sql + "\n\ttype=" + statementType + ", sharding=" + sharding + ", dialect=" + dialect
				+ ", noShardingHint=" + withNoShardingHint + ", manager=" + managerSQL + ", updateIndexField="
				+ withUpdateIndexField + '/' + doUpdateIndexField + ", updateShardingField=" + withUpdateShardingField
				+ '/' + doUpdateShardingField + (selectFeature == null ? "" : ", merged select");
	}
}
