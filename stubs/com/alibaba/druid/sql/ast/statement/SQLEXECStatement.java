// Stand-in for a druid parser addition that official druid lacks: the KSQL schema-change call
// "EXEC <procedure> <argument>, ..." whose arguments name a table (and maybe an index), produced by
// KSQLStatementParser. The table (index) argument is a string literal and is printed from the
// table source (index name), so replacing those replaces the name in the text.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

public abstract class SQLEXECStatement extends SQLStatementImpl {
    protected final String procedure;
    protected final List<SQLExpr> arguments;
    protected final int tableArg;
    protected final int indexArg;
    protected final SQLExprTableSource tableSource;
    protected SQLExpr indexName;

    /**
     * @param indexArg position of the index name argument, -1 if none
     */
    protected SQLEXECStatement(String procedure, List<SQLExpr> arguments, int tableArg, int indexArg) {
        super(DbType.mysql);
        if (arguments.size() <= Math.max(tableArg, indexArg)) {
            throw new ParserException("too few arguments for " + procedure + ": " + arguments);
        }
        this.procedure = procedure;
        this.arguments = arguments;
        this.tableArg = tableArg;
        this.indexArg = indexArg;
        for (SQLExpr arg : arguments) {
            arg.setParent(this);
        }
        tableSource = new SQLExprTableSource(nameOf(arguments.get(tableArg)));
        tableSource.setParent(this);
        if (indexArg >= 0) {
            setIndexName(nameOf(arguments.get(indexArg)));
        }
    }

    /** a string literal argument as a name; any other argument (e.g. ?) as it is */
    protected static SQLExpr nameOf(SQLExpr arg) {
        return arg instanceof SQLCharExpr ? new SQLIdentifierExpr(((SQLCharExpr) arg).getText()) : arg;
    }

    /** text of the literal argument i ('' for other arguments) */
    protected String textOf(int i) {
        SQLExpr arg = arguments.get(i);
        return arg instanceof SQLCharExpr ? ((SQLCharExpr) arg).getText() : "";
    }

    public List<SQLExpr> getArguments() {
        return arguments;
    }

    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public SQLExpr getIndexName() {
        return indexName;
    }

    public void setIndexName(SQLExpr indexName) {
        indexName.setParent(this);
        this.indexName = indexName;
    }

    private SQLObject node(int i) {
        return i == tableArg ? tableSource : i == indexArg ? indexName : arguments.get(i);
    }

    /** an output visitor (toString, SQLUtils.toSQLString) prints the statement as text */
    @Override
    protected void accept0(SQLASTVisitor visitor) {
        SQLASTOutputVisitor out = visitor instanceof SQLASTOutputVisitor ? (SQLASTOutputVisitor) visitor : null;
        if (out != null) {
            out.print("EXEC " + procedure);
        }
        for (int i = 0; i < arguments.size(); i++) {
            SQLObject node = node(i);
            if (out == null) {
                acceptChild(visitor, node);
                continue;
            }
            out.print(i == 0 ? " " : ", ");
            SQLExpr expr = node == tableSource ? tableSource.getExpr() : (SQLExpr) node;
            if ((i == tableArg || i == indexArg) && expr instanceof SQLName) {
                out.print('\'' + SQLUtils.normalize(expr.toString()).replace("'", "''") + '\'');
            } else {
                expr.accept(out);
            }
        }
    }
}
