package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleASTVisitor;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitor;
import com.alibaba.druid.sql.dialect.sqlserver.visitor.SQLServerASTVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

/**
 * 可遍历各方言语句的访问器基类：druid 的方言语句只接受本方言的访问器，否则抛出异常。
 */
public class XDBASTVisitorAdapter extends SQLASTVisitorAdapter
		implements MySqlASTVisitor, PGASTVisitor, OracleASTVisitor, SQLServerASTVisitor {
}
