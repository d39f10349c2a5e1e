/*
 * The example start: it does the host platform's part and no more. It builds the embedded database
 * from the entity metadata, loads a data file of SQL statements, sets a request context and runs the
 * one job named on the command line, printing what the job returned.
 *
 * Usage: FaExample <data file> <job> [job arguments...]
 */
package kd.fi.fa.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class FaExample {
    public static final String SHIPPED_DATA = "example/data";
    public static final long USER_ID = 1L;
    public static final long ORG_ID = 1L;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: FaExample <data file> <job> [arguments...]");
            System.exit(2);
        }
        setUp(args[0]);
        String job = args[1];
        String[] jobArgs = java.util.Arrays.copyOfRange(args, 2, args.length);
        try {
            if (!(BasicJobs.run(job, jobArgs) || ReportJobs.run(job, jobArgs) || DepreJobs.run(job, jobArgs)
                    || LeaseJobs.run(job, jobArgs))) {
                System.out.println("unknown job: " + job);
                System.exit(2);
            }
        } catch (KDBizException e) {
            // A check of the module that refuses the data: its own message is the job's answer.
            System.out.println("message: " + e.getMessage());
        }
        System.exit(0);
    }

    /** Builds a fresh database from the metadata, loads the data file (or every .sql file of a folder) and sets the context. */
    public static void setUp(String dataPath) throws Exception {
        try (Connection connection = DB.openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        }
        EntityMetadataCache.createTables();
        Path path = Path.of(dataPath);
        try (Connection connection = DB.openConnection(); Statement statement = connection.createStatement()) {
            if (Files.isDirectory(path)) {
                try (var files = Files.list(path)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".sql")).sorted().toList()) {
                        runScript(statement, file);
                    }
                }
            } else {
                runScript(statement, path);
            }
        }
        RequestContext context = new RequestContext();
        context.setCurrUserId(USER_ID);
        context.setOrgId(ORG_ID);
        RequestContext.set(context);
    }

    private static void runScript(Statement statement, Path file) throws Exception {
        StringBuilder current = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("--") || line.isBlank()) {
                continue;
            }
            current.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                statement.execute(current.toString());
                current.setLength(0);
            }
        }
    }

    /** Prints a job's result: DataSet rows, collections, maps, dynamic objects or plain values. */
    public static void print(String title, Object result) {
        System.out.println("== " + title);
        if (result instanceof DataSet) {
            DataSet dataSet = (DataSet) result;
            String[] names = dataSet.getRowMeta().getFieldNames();
            System.out.println(String.join(" | ", names));
            for (Row row : dataSet) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < names.length; i++) {
                    line.append(i == 0 ? "" : " | ").append(row.get(i));
                }
                System.out.println(line);
            }
        } else if (result instanceof Map) {
            ((Map<?, ?>) result).forEach((key, value) -> System.out.println(key + " = " + value));
        } else if (result instanceof Collection) {
            ((Collection<?>) result).forEach(System.out::println);
        } else if (result instanceof DynamicObject[]) {
            for (DynamicObject object : (DynamicObject[]) result) {
                System.out.println(object);
            }
        } else {
            System.out.println(result);
        }
    }

    /** Prints the rows of a query on the database, used to show what a job wrote. */
    public static void printRows(String title, String sql, Object... params) throws SQLException {
        System.out.println("== " + title);
        try (Connection connection = DB.openConnection();
             var statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                StringBuilder header = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    header.append(i == 1 ? "" : " | ").append(meta.getColumnLabel(i).toLowerCase());
                }
                System.out.println(header);
                while (resultSet.next()) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        line.append(i == 1 ? "" : " | ").append(resultSet.getObject(i));
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
