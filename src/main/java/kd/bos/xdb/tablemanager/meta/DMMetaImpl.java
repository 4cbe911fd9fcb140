/*
 * Reuses Oracle's index reading and only rebuilds each index's column list from its stored create
 * statement.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * 达梦：数据字典与Oracle兼容（user_*视图、DBMS_METADATA.GET_DDL），沿用OracleMetaImpl。
 */
public class DMMetaImpl extends OracleMetaImpl {

    public static final DMMetaImpl instance = new DMMetaImpl();

    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        List<IndexInfo> indexInfoList = super.queryIndexInfos(dbRoute, likeTable);
        // 达梦的GET_DDL在每列后写出ASC或DESC，只有DESC是降序：按保存的建索引语句重新取列
        for (IndexInfo indexInfo : indexInfoList) {
            String sql = indexInfo.getCreateIndexSql();
            List<IndexColumnString> columns = new ArrayList<>();
            // Takes the text between the first '(' and the first ')', drops double quotes and
            // splits at commas; ("A" ASC,"B" DESC) gives A ascending and B descending.
            for (String column : sql.substring(sql.indexOf('(') + 1, sql.indexOf(')')).replace("\"", "").split(",")) {
                String[] parts = column.trim().split("\\s+");
                // A column with no direction word counts as ascending; only DESC, in any case,
                // makes it descending.
                columns.add(new IndexColumnString(parts[0], parts.length < 2 || !"DESC".equalsIgnoreCase(parts[1])));
            }
            indexInfo.setColumnNameList(columns);
        }
        return indexInfoList;
    }
}
