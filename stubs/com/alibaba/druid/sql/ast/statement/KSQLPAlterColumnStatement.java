// Stand-in for a druid parser addition that official druid lacks: the KSQL call that alters a
// column, "EXEC p_AlterColumn '<table>', '<column>', <further arguments>".
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.parser.ParserException;

import java.util.List;

public class KSQLPAlterColumnStatement extends SQLEXECStatement {

    public KSQLPAlterColumnStatement(String procedure, List<SQLExpr> arguments) {
        super(procedure, arguments, 0, -1);
        if (arguments.size() < 2) {
            throw new ParserException("too few arguments for " + procedure + ": " + arguments);
        }
    }

    public SQLExpr getColumn() {
        return nameOf(arguments.get(1));
    }
}
