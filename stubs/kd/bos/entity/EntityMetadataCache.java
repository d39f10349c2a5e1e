/*
 * Stand-in for the platform's entity metadata cache. The metadata is read once from every file of
 * the classpath folder "metadata/" (files in name order; blocks of one entity in several files are
 * merged). Format, one item a line, "#" starts a comment:
 *
 *   entity <entityName> <table> [pk=<column>]        main pk column defaults to fid; prop "id" is the pk
 *     <prop> <column> <type> [<targetEntity>] [<display name...>]
 *     entry <entryProp> <entryTable> [<display name...>]   rows: pk fentryid, parent fid, order fseq
 *       <prop> <column> <type> [<targetEntity>] [<display name...>]
 *
 * Lines of an entry are indented deeper than its "entry" line. Types: long, int, text, decimal,
 * date, bool, ref (needs the target entity; stored as a BIGINT id). The display name is the rest of
 * the line (the property name when absent). createTables() writes the DDL for all tables, merging
 * the columns of every entity stored in the same table.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

/**
 * Entity types here come only from the plain-text files under the classpath folder metadata/,
 * loaded once and never reloaded, and the class also writes and runs its own table DDL; the
 * platform's metadata cache instead serves the entity metadata deployed to the platform.
 */
public class EntityMetadataCache {
    private static final String FOLDER = "metadata";
    public static final String ENTRY_PK = "fentryid";
    public static final String ENTRY_PARENT = "fid";
    public static final String ENTRY_SEQ = "fseq";

    private static volatile Map<String, MainEntityType> entities;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = entityName == null ? null : all().get(entityName.trim().toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new KDException("Entity '" + entityName + "' is not described in the metadata resources.");
        }
        return type;
    }

    /** The entity of that name, or null when it is not described. */
    public static MainEntityType findDataEntityType(String entityName) {
        return entityName == null ? null : all().get(entityName.trim().toLowerCase(Locale.ROOT));
    }

    /** Creates every described table (if missing) and the id sequence fa_id_seq. */
    public static void createTables() {
        List<String> ddl = getCreateTableStatements();
        DB.withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : ddl) {
                    statement.execute(sql);
                }
            }
            return null;
        });
    }

    /** The DDL statements that createTables runs. */
    public static List<String> getCreateTableStatements() {
        // table (lower case) -> [table name, pk column, columns (lower case) -> definition]
        Map<String, TableDef> tables = new LinkedHashMap<>();
        for (MainEntityType type : all().values()) {
            addTable(tables, type);
            for (DynamicProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    addTable(tables, ((EntryProp) property).getItemType());
                }
            }
        }
        List<String> ddl = new ArrayList<>();
        for (TableDef table : tables.values()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
            sql.append(table.pk).append(" BIGINT NOT NULL PRIMARY KEY");
            for (Map.Entry<String, String> column : table.columns.entrySet()) {
                sql.append(", ").append(column.getValue());
            }
            sql.append(")");
            ddl.add(sql.toString());
        }
        ddl.add("CREATE SEQUENCE IF NOT EXISTS fa_id_seq START WITH 100000000");
        return ddl;
    }

    private static final class TableDef {
        String name;
        String pk;
        Map<String, String> columns = new LinkedHashMap<>();
    }

    private static void addTable(Map<String, TableDef> tables, DynamicObjectType type) {
        String key = type.getAlias().toLowerCase(Locale.ROOT);
        TableDef table = tables.get(key);
        if (table == null) {
            table = new TableDef();
            table.name = type.getAlias();
            table.pk = type.getPkColumn();
            tables.put(key, table);
        }
        if (type.getParentColumn() != null) {
            addColumn(table, type.getParentColumn(), "BIGINT DEFAULT 0");
            addColumn(table, type.getSeqColumn(), "INT DEFAULT 0");
        }
        addColumn(table, type.getPkColumn(), "BIGINT DEFAULT 0");
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            addColumn(table, property.getAlias(), columnType(property.getTypeName()));
        }
    }

    private static void addColumn(TableDef table, String column, String definition) {
        if (column.equalsIgnoreCase(table.pk)) {
            return;
        }
        table.columns.putIfAbsent(column.toLowerCase(Locale.ROOT), column + " " + definition);
    }

    private static String columnType(String typeName) {
        switch (typeName) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "text":
                return "VARCHAR DEFAULT ''";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1) DEFAULT '0'";
            default:
                throw new KDException("Unknown metadata type '" + typeName + "'.");
        }
    }

    private static Map<String, MainEntityType> all() {
        Map<String, MainEntityType> result = entities;
        if (result == null) {
            synchronized (EntityMetadataCache.class) {
                result = entities;
                if (result == null) {
                    result = load();
                    entities = result;
                }
            }
        }
        return result;
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : readFiles().entrySet()) {
            parse(file.getKey(), file.getValue(), types);
        }
        return types;
    }

    /** File name -> text of every file in the classpath folder metadata/, in file name order. */
    private static Map<String, String> readFiles() {
        Map<String, String> files = new TreeMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = EntityMetadataCache.class.getClassLoader();
            }
            Enumeration<URL> roots = loader.getResources(FOLDER);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File dir = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8));
                    File[] children = dir.listFiles(File::isFile);
                    if (children == null) {
                        continue;
                    }
                    Arrays.sort(children);
                    for (File child : children) {
                        files.putIfAbsent(child.getName(),
                                new String(java.nio.file.Files.readAllBytes(child.toPath()), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new KDException(e);
        }
        return files;
    }

    private static void parse(String fileName, String text, Map<String, MainEntityType> types) {
        MainEntityType current = null;
        DynamicObjectType currentEntry = null;
        int entryIndent = -1;
        int lineNo = 0;
        try (BufferedReader reader = new BufferedReader(new java.io.StringReader(text))) {
            String rawLine;
            while ((rawLine = reader.readLine()) != null) {
                lineNo++;
                String line = rawLine;
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                int indent = 0;
                while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
                    indent++;
                }
                String[] tokens = line.trim().split("\\s+");
                String where = fileName + ":" + lineNo;
                if ("entity".equals(tokens[0]) && indent == 0) {
                    if (tokens.length < 3) {
                        throw new KDException(where + ": 'entity <name> <table> [pk=<column>]' expected.");
                    }
                    String pk = "fid";
                    for (int i = 3; i < tokens.length; i++) {
                        if (tokens[i].startsWith("pk=")) {
                            pk = tokens[i].substring(3);
                        }
                    }
                    String key = tokens[1].toLowerCase(Locale.ROOT);
                    current = types.get(key);
                    if (current == null) {
                        current = new MainEntityType(tokens[1]);
                        current.setAlias(tokens[2]);
                        current.setPkColumn(pk);
                        current.addProperty(new LongProp("id", pk, "id"));
                        types.put(key, current);
                    }
                    currentEntry = null;
                    continue;
                }
                if (current == null) {
                    throw new KDException(where + ": property outside an entity block.");
                }
                if (currentEntry != null && indent <= entryIndent) {
                    currentEntry = null;
                }
                if ("entry".equals(tokens[0]) && currentEntry == null) {
                    if (tokens.length < 3) {
                        throw new KDException(where + ": 'entry <entryProp> <entryTable>' expected.");
                    }
                    DynamicProperty existing = current.getProperty(tokens[1]);
                    if (existing instanceof EntryProp) {
                        currentEntry = ((EntryProp) existing).getItemType();
                    } else if (existing != null) {
                        throw new KDException(where + ": '" + tokens[1] + "' is already a field of " + current.getName());
                    } else {
                        currentEntry = new DynamicObjectType(tokens[1]);
                        currentEntry.setAlias(tokens[2]);
                        currentEntry.setPkColumn(ENTRY_PK);
                        currentEntry.setParentColumn(ENTRY_PARENT);
                        currentEntry.setSeqColumn(ENTRY_SEQ);
                        currentEntry.addProperty(new LongProp("id", ENTRY_PK, "id"));
                        currentEntry.addProperty(new IntegerProp("seq", ENTRY_SEQ, "seq"));
                        current.addProperty(new EntryProp(tokens[1], rest(tokens, 3), currentEntry));
                    }
                    entryIndent = indent;
                    continue;
                }
                DynamicProperty property = parseProperty(where, tokens);
                if (currentEntry != null) {
                    currentEntry.addProperty(property);
                } else {
                    current.addProperty(property);
                }
            }
        } catch (IOException e) {
            throw new KDException(e);
        }
    }

    private static DynamicProperty parseProperty(String where, String[] tokens) {
        if (tokens.length < 3) {
            throw new KDException(where + ": '<prop> <column> <type> [<targetEntity>] [<display name>]' expected.");
        }
        String name = tokens[0];
        String column = tokens[1];
        switch (tokens[2].toLowerCase(Locale.ROOT)) {
            case "long":
                return new LongProp(name, column, rest(tokens, 3));
            case "int":
                return new IntegerProp(name, column, rest(tokens, 3));
            case "text":
                return new TextProp(name, column, rest(tokens, 3));
            case "decimal":
                return new DecimalProp(name, column, rest(tokens, 3));
            case "date":
                return new DateProp(name, column, rest(tokens, 3));
            case "bool":
                return new BooleanProp(name, column, rest(tokens, 3));
            case "ref":
                if (tokens.length < 4) {
                    throw new KDException(where + ": a ref needs its target entity.");
                }
                return new BasedataProp(name, column, rest(tokens, 4), tokens[3]);
            default:
                throw new KDException(where + ": unknown type '" + tokens[2] + "'.");
        }
    }

    private static String rest(String[] tokens, int from) {
        if (tokens.length <= from) {
            return null;
        }
        return String.join(" ", Arrays.copyOfRange(tokens, from, tokens.length));
    }
}
