// Stand-in for a druid parser addition that official druid lacks: the KSQL statement
// "IF [NOT] EXISTS (SELECT ...) <statement>", produced by KSQLStatementParser.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

public class KSQLIfExistsStatement extends SQLStatementImpl {
    private SQLExpr condition;
    private final List<SQLStatement> statements = new ArrayList<>(1);

    public KSQLIfExistsStatement(DbType dbType) {
        super(dbType);
    }

    /** EXISTS / NOT EXISTS expression; its child is the guarding SELECT */
    public SQLExpr getCondition() {
        return condition;
    }

    public void setCondition(SQLExpr condition) {
        condition.setParent(this);
        this.condition = condition;
    }

    /** the guarded statement (one) */
    public List<SQLStatement> getStatements() {
        return statements;
    }

    /** an output visitor (toString, SQLUtils.toSQLString) prints the statement as text */
    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor instanceof SQLASTOutputVisitor) {
            SQLASTOutputVisitor out = (SQLASTOutputVisitor) visitor;
            out.print("IF ");
            condition.accept(out);
            for (SQLStatement stmt : statements) {
                out.println();
                stmt.accept(out);
            }
            return;
        }
        acceptChild(visitor, condition);
        acceptChild(visitor, statements);
    }
}
