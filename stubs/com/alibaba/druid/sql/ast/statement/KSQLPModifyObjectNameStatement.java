// Stand-in for a druid parser addition that official druid lacks: the KSQL rename call
// "EXEC p_ModifyObjectName '<table>', '<old name>', '<new name>', '<object type>', '<extra>'".
// An empty table renames the table <old name> itself (as "exec p_ModifyObjectName '', 'OLD', 'NEW',
// 'OBJECT',''"); object type COLUMN renames the column <old name> of <table>.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;

import java.util.List;

public class KSQLPModifyObjectNameStatement extends SQLEXECStatement {

    public KSQLPModifyObjectNameStatement(String procedure, List<SQLExpr> arguments) {
        super(procedure, arguments, tableArg(arguments), -1);
    }

    private static int tableArg(List<SQLExpr> arguments) {
        return arguments.size() > 1 && arguments.get(0) instanceof SQLCharExpr
                && ((SQLCharExpr) arguments.get(0)).getText().isEmpty() ? 1 : 0;
    }

    /** the rename targets the table itself */
    public boolean isAlterTable() {
        return tableArg == 1;
    }

    /** the renamed column, null unless the object type is COLUMN */
    public SQLExpr getColumn() {
        return !isAlterTable() && arguments.size() > 3 && "COLUMN".equalsIgnoreCase(textOf(3))
                ? new SQLIdentifierExpr(textOf(1)) : null;
    }
}
