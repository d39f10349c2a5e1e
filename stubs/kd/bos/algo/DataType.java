/*
 * Stand-in for the platform's DataSet column types; sqlName() and fromJdbc() map them to and from H2
 * column types.
 */
package kd.bos.algo;

import java.sql.Types;
import java.util.Date;

public final class DataType {
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECFLOAT");
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DateType = new DataType("Date", "TIMESTAMP");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");

    private final String name;
    private final String sqlName;

    private DataType(String name, String sqlName) {
        this.name = name;
        this.sqlName = sqlName;
    }

    /** H2 column type used when rows of this type are copied into a temporary table. */
    String sqlName() {
        return sqlName;
    }

    /** Type of a JDBC result column. */
    static DataType fromJdbc(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return TimestampType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
