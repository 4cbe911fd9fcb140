/*
 * Turns an escaped date/time literal, written as the marker ts, d or t followed by a quoted string
 * (the shapes listed in the error message), into a date-time, date or time literal node. Tokens
 * are read through the lexer passed in together with the expression parser. Any other input ends
 * in a ParserException that carries the lexer's position info.
 */
package com.alibaba.druid.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateTimeExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimeExpr;

public class ParseKSQLDateTimeParameter {
    /**
     * The caller must leave the lexer on the token that opens the escape, because the first
     * nextToken skips it. The marker is lower-cased before it is compared, so TS or Ts are
     * accepted too. The nextToken after the quoted string moves past the closing token without
     * checking what kind of token it is.
     */
    public static SQLExpr parseSQLDateExpr(Lexer lexer, SQLExprParser parser) {
        lexer.nextToken();
        SQLExpr tsExpr = parser.primary();
        if (tsExpr instanceof SQLIdentifierExpr) {
            if (((SQLIdentifierExpr) tsExpr).getName().toLowerCase().equals("ts")) {
                SQLExpr dateTimeExpr = parser.primary();
                if (dateTimeExpr instanceof SQLCharExpr) {
                    lexer.nextToken();
                    SQLDateTimeExpr expr = new SQLDateTimeExpr();
                    expr.setLiteral(((SQLCharExpr) dateTimeExpr).getText());
                    return expr;
                }
            } else if (((SQLIdentifierExpr) tsExpr).getName().toLowerCase().equals("d")) {
                SQLExpr dateTimeExpr = parser.primary();
                if (dateTimeExpr instanceof SQLCharExpr) {
                    lexer.nextToken();
                    SQLDateExpr expr = new SQLDateExpr();
                    expr. setLiteral(((SQLCharExpr) dateTimeExpr).getText());
                    return expr;
                }
            } else if (((SQLIdentifierExpr) tsExpr).getName().toLowerCase().equals("t")) {
                SQLExpr dateTimeExpr = parser.primary();
                if (dateTimeExpr instanceof SQLCharExpr) {
                    lexer.nextToken();
                    SQLTimeExpr expr = new SQLTimeExpr();
                    expr. setLiteral(((SQLCharExpr) dateTimeExpr).getText());
                    return expr;
                }
            }
        }
        // Reached when the first primary is not an identifier, when the marker is not one of the
        // three, or when no string literal follows the marker.
        throw new ParserException("Parse ksql datetime({ts'yyyy-MM-dd HH:mm:ss'}/{d'yyyy-MM-dd'}/{t'HH:mm:ss'}) error: " + lexer.info());
    }
}
