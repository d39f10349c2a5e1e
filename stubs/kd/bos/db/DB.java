/*
 * Stand-in for the platform's database access: every route is the one embedded H2 database in memory.
 * Statements run on the thread's current transaction (TX) when there is one, else on their own
 * auto-committed connection. Raw SQL runs as the caller wrote it.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

/**
 * All queries and updates run on one in-memory H2 database, whatever DBRoute and algoKey are
 * given, unlike the platform, where each route names its own database.
 */
public class DB {
    public static final String URL = "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR,VALUE,KEY,MONTH,DAY;LOCK_TIMEOUT=10000";

    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Runs work on the current transaction's connection, or on a fresh auto-committed one. */
    public interface ConnectionWork<T> {
        T run(Connection connection) throws SQLException;
    }

    public static <T> T withConnection(ConnectionWork<T> work) {
        TXHandle current = TX.current();
        try {
            if (current != null) {
                return work.run(current.getConnection());
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    public static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, toJdbc(params[i]));
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return DataSet.fromResultSet(resultSet);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT NEXT VALUE FOR fa_id_seq");) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet resultSet = statement.executeQuery()) {
                        resultSet.next();
                        ids[i] = resultSet.getLong(1);
                    }
                }
            }
            return null;
        });
        return ids;
    }

    public static long genLongId(String table) {
        return genLongIds(table, 1)[0];
    }
}
