// Stand-in for a druid parser addition that official druid lacks: an EXEC statement that names an
// index (its name is replaced per sharding table).
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;

public interface SQLEXECIndex {

    SQLExpr getIndexName();

    void setIndexName(SQLExpr indexName);
}
