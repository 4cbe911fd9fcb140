// Stand-in for a druid parser addition that official druid lacks: the KSQL call that drops an
// index of a table, "EXEC p_DropIdx '<table>', '<index name>'".
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.List;

public class KSQLPDropIdxStatement extends SQLEXECStatement implements SQLEXECIndex {

    public KSQLPDropIdxStatement(String procedure, List<SQLExpr> arguments) {
        super(procedure, arguments, 0, 1);
    }
}
