/*
 * Enumerates the database kinds the data source layer distinguishes, each carrying a string id
 * returned by getId.
 */
package kd.bos.xdb.datasource;

public enum DBType
{
    postgresql("postgresql"),
    /**
     * gs shares the id postgresql with the postgresql constant, so getId alone does not tell these
     * two apart.
     */
    gs("postgresql"),
    gs100("gs100"),
    gaussdb("gaussdb"),
    gaussdb_oracle("gaussdb_oracle"),
    gauss200("gauss200"),
    gbase("gbase"),
    kingbase("kingbase"),
    vastbase("vastbase"),
    dm("dm"),
    oracle("oracle"),
    oscar("oscar"),
    yasdb("yasdb"),
    oceanbase_oracle("oceanbase_oracle"),
    goldendb("goldendb"),
    hana("hana"),
    mysql("mysql"),
    derby("derby"),
    tdsql("tdsql"),
    tidb("tidb"),
    polardb("polardb"),
    sqlserver("sqlserver"),
    greenplum("greenplum"),
    clickhouse("clickhouse"),
    h2_mem("h2_mem"),
    ;

    private String id;

    DBType(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
