// Stand-in for a druid parser addition that official druid lacks: the KSQL call that changes the
// primary key of a table, "EXEC p_AlterPK '<table>', '<primary key name>', <further arguments>";
// the key name is an index name per sharding table.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.List;

public class KSQLPAlterPKStatement extends SQLEXECStatement implements SQLEXECIndex {

    public KSQLPAlterPKStatement(String procedure, List<SQLExpr> arguments) {
        super(procedure, arguments, 0, 1);
    }
}
