// Stand-in for the druid parser additions that official druid lacks: the MySQL statement parser
// extended with the KSQL statements "IF [NOT] EXISTS (SELECT ...) <statement>"
// (KSQLIfExistsStatement) and "EXEC p_ModifyObjectName | p_AlterColumn | p_AlterPK | p_DropIdx
// <argument>, ..." (the KSQLP*Statement classes). Everything else is parsed as druid does.
package com.alibaba.druid.sql.dialect.mysql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterColumnStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterPKStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPDropIdxStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPModifyObjectNameStatement;
import com.alibaba.druid.sql.parser.Lexer;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.SQLParserFeature;
import com.alibaba.druid.sql.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class KSQLStatementParser extends MySqlStatementParser {

    public KSQLStatementParser(String sql, SQLParserFeature... features) {
        super(sql, features);
    }

    /**
     * As SQLUtils.parseStatements(sql, dbType, keepComments); MySQL text is parsed with the KSQL
     * statements.
     */
    public static List<SQLStatement> parseStatements(String sql, DbType dbType, boolean keepComments) {
        if (dbType != DbType.mysql) {
            return SQLUtils.parseStatements(sql, dbType, keepComments);
        }
        KSQLStatementParser parser = new KSQLStatementParser(sql.replace("\r\n", "\n"),
                keepComments ? new SQLParserFeature[]{SQLParserFeature.KeepComments} : new SQLParserFeature[0]);
        List<SQLStatement> stmts = parser.parseStatementList();
        if (parser.getLexer().token() != Token.EOF) {
            throw new ParserException("syntax error. " + sql);
        }
        return stmts;
    }

    @Override
    public void parseStatementList(List<SQLStatement> statementList, int max, SQLObject parent) {
        while (max == -1 || statementList.size() < max) {
            while (lexer.token() == Token.SEMI) {
                lexer.nextToken();
            }
            SQLStatement stmt = parseKSQLStatement();
            if (stmt != null) {
                stmt.setParent(parent);
                statementList.add(stmt);
                continue;
            }
            int n = statementList.size();
            super.parseStatementList(statementList, n + 1, parent);
            if (statementList.size() == n) {
                return;
            }
        }
    }

    private SQLStatement parseKSQLStatement() {
        Lexer.SavePoint mark = lexer.markOut();
        if (lexer.token() == Token.IF) {
            lexer.nextToken();
            if (lexer.token() == Token.EXISTS || lexer.token() == Token.NOT) {
                KSQLIfExistsStatement stmt = new KSQLIfExistsStatement(dbType);
                stmt.setCondition(exprParser.expr());
                parseStatementList(stmt.getStatements(), 1, stmt);
                if (stmt.getStatements().isEmpty()) {
                    throw new ParserException("statement expected after IF EXISTS. " + lexer.info());
                }
                return stmt;
            }
        } else if (lexer.identifierEquals("EXEC") || lexer.identifierEquals("EXECUTE")) {
            lexer.nextToken();
            String procedure = lexer.token() == Token.IDENTIFIER ? lexer.stringVal() : "";
            String name = procedure.toLowerCase();
            if (name.equals("p_modifyobjectname") || name.equals("p_altercolumn")
                    || name.equals("p_alterpk") || name.equals("p_dropidx")) {
                lexer.nextToken();
                List<SQLExpr> arguments = new ArrayList<>();
                arguments.add(exprParser.expr());
                while (lexer.token() == Token.COMMA) {
                    lexer.nextToken();
                    arguments.add(exprParser.expr());
                }
                switch (name) {
                    case "p_modifyobjectname":
                        return new KSQLPModifyObjectNameStatement(procedure, arguments);
                    case "p_altercolumn":
                        return new KSQLPAlterColumnStatement(procedure, arguments);
                    case "p_alterpk":
                        return new KSQLPAlterPKStatement(procedure, arguments);
                    default:
                        return new KSQLPDropIdxStatement(procedure, arguments);
                }
            }
        }
        lexer.reset(mark);
        return null;
    }
}
