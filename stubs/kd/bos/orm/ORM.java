/*
 * Stand-in for the platform's ORM engine, used by the service helpers and DynamicObject. It turns
 * select lists ("path [as] alias", comma separated), QFilters and order-by lists into SQL over the
 * tables described by EntityMetadataCache: a dotted path through a reference becomes a LEFT JOIN on
 * the target entity's table, a path through an entry a LEFT JOIN on the entry table (one result row
 * per entry row); "x.id" and "x_id" of a reference read its id column without a join; "id" is the
 * primary key. Filter values become parameters (Boolean -> '1'/'0', DynamicObject -> its id,
 * Date -> Timestamp). Every statement runs through kd.bos.db.DB, so it joins the thread's TX.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class ORM {
    private static final String MAIN = "t0";
    private static final DBRoute ROUTE = DBRoute.of("fa");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null",
            "in", "like", "between", "exists", "case", "when", "then", "else", "end", "true", "false", "escape",
            "asc", "desc", "distinct", "as"));

    private ORM() {
    }

    // ------------------------------------------------------------------ public engine operations

    /** Flat rows keyed by select alias; references stay ids, booleans are Boolean. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        List<SelectItem> items = parseSelect(query, selectFields);
        String sql = query.sql(selectClause(items), filters, orderBys, top);
        DynamicObjectType flatType = new DynamicObjectType(type.getName());
        flatType.setFlat(true);
        for (SelectItem item : items) {
            flatType.addProperty(item.column.property.copyAs(item.alias, item.column.property.getAlias()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(flatType);
        run(sql, query.params, resultSet -> {
            while (resultSet.next()) {
                DynamicObject row = new DynamicObject(flatType);
                for (int i = 0; i < items.size(); i++) {
                    row.putRawValue(flatType.getProperty(items.get(i).alias), resultSet.getObject(i + 1));
                }
                row.getDataEntityState().setFromDatabase(true);
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    /** The same query as a DataSet whose column labels are the select aliases, as written. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        List<SelectItem> items = parseSelect(query, selectFields);
        String sql = query.sql(selectClause(items), filters, orderBys, top);
        Object[] params = new Object[query.params.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = query.params.get(i);
        }
        return DB.queryDataSet(algoKey, ROUTE, sql, params);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        String sql = query.sql("1", filters, null, 1);
        return run(sql, query.params, ResultSet::next);
    }

    /**
     * Full objects of the entity matching the filters (each main row once). The select list is only
     * checked: every stored field is read, entries are read on first access.
     */
    public static List<DynamicObject> load(MainEntityType type, String selectProperties, QFilter[] filters,
                                           String orderBys, int top) {
        if (selectProperties != null) {
            // Only checked: entries may be named, every stored field is read anyway.
            Query check = new Query(type);
            for (String part : selectProperties.split(",")) {
                if (!part.trim().isEmpty()) {
                    resolve(check, part.trim().split("\\s+")[0], true);
                }
            }
        }
        Query query = new Query(type);
        // Unlisted fields therefore still hold values here, whereas an object the platform loads
        // with a select list carries only the listed properties.
        List<DynamicProperty> fields = storedFields(type);
        StringBuilder columns = new StringBuilder();
        for (DynamicProperty field : fields) {
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(MAIN).append('.').append(field.getAlias());
        }
        String sql = query.sql(columns.toString(), filters, orderBys, top);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        run(sql, query.params, resultSet -> {
            while (resultSet.next()) {
                DynamicObject object = readRow(type, fields, resultSet);
                objects.putIfAbsent(object.getPkValue(), object);
            }
            return null;
        });
        return new ArrayList<>(objects.values());
    }

    /** Full objects by primary key, in the order of the keys; missing keys are left out. */
    public static List<DynamicObject> loadByPks(MainEntityType type, Object[] pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : QFilter.items(pks)) {
            ids.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : toLong(pk));
        }
        Map<Object, DynamicObject> byPk = new HashMap<>();
        for (DynamicObject object : load(type, null, new QFilter("id", "in", ids).toArray(), null, -1)) {
            byPk.put(object.getPkValue(), object);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(ids)) {
            DynamicObject object = byPk.get(toLong(id));
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }

    /** A reference to a row of the entity holding only the id (read in full on first use). */
    public static DynamicObject reference(String entityName, Object pk) {
        DynamicObjectType type = EntityMetadataCache.findDataEntityType(entityName);
        if (type == null) {
            // The target is not described: only its id can be read.
            type = new DynamicObjectType(entityName);
            type.addProperty(new LongProp("id", "fid", "id"));
        }
        return DynamicObject.createReference(type, toLong(pk));
    }

    /** Reads the stored values of an object that holds only its id. */
    public static void loadInto(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (type.getAlias() == null) {
            return;
        }
        List<DynamicProperty> fields = storedFields(type);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(fields.get(i).getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(type.getPkColumn()).append(" = ?");
        run(sql.toString(), Collections.singletonList(toLong(object.getPkValue())), resultSet -> {
            if (resultSet.next()) {
                for (int i = 0; i < fields.size(); i++) {
                    if (!"id".equalsIgnoreCase(fields.get(i).getName())) {
                        object.putRawValue(fields.get(i), resultSet.getObject(i + 1));
                    }
                }
                object.getDataEntityState().setFromDatabase(true);
            }
            return null;
        });
    }

    /** The stored rows of an entry of an object, in sequence order. */
    public static DynamicObjectCollection loadEntries(DynamicObject parent, EntryProp entryProp) {
        DynamicObjectType itemType = entryProp.getItemType();
        List<DynamicProperty> fields = storedFields(itemType);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(fields.get(i).getAlias());
        }
        sql.append(" FROM ").append(itemType.getAlias()).append(" WHERE ").append(itemType.getParentColumn())
                .append(" = ? ORDER BY ").append(itemType.getSeqColumn()).append(", ").append(itemType.getPkColumn());
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        run(sql.toString(), Collections.singletonList(toLong(parent.getPkValue())), resultSet -> {
            while (resultSet.next()) {
                rows.add(readRow(itemType, fields, resultSet));
            }
            return null;
        });
        return rows;
    }

    /**
     * Inserts objects with id 0 (new id from DB.genLongId) or not yet stored, updates the others.
     * Only the values an object holds are written. Entries that were read or set are rewritten:
     * their rows are deleted and inserted again.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject object : objects) {
            if (object != null) {
                saveOne(object);
            }
        }
        return objects;
    }

    // ------------------------------------------------------------------ saving

    private static void saveOne(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (type.getAlias() == null || type.isFlat()) {
            throw new KDException("Objects of " + type.getName() + " cannot be saved.");
        }
        object.ensureLoaded();
        long pk = toLong(object.getPkValue());
        boolean update;
        if (pk == 0L) {
            pk = DB.genLongId(type.getAlias());
            object.set("id", pk);
            update = false;
        } else {
            update = object.getDataEntityState().getFromDatabase() || rowExists(type, pk);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        collectValues(object, type, columns, values);
        if (update) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                sql.append(" WHERE ").append(type.getPkColumn()).append(" = ?");
                values.add(pk);
                DB.update(ROUTE, sql.toString(), values.toArray());
            }
        } else {
            columns.add(0, type.getPkColumn());
            values.add(0, pk);
            insert(type.getAlias(), columns, values);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp && object.hasValue(property.getName())) {
                saveEntries(pk, (EntryProp) property, (DynamicObjectCollection) object.getRawValue(property.getName()));
            }
        }
        object.getDataEntityState().setFromDatabase(true);
    }

    private static void saveEntries(long parentPk, EntryProp entryProp, DynamicObjectCollection rows) {
        DynamicObjectType itemType = entryProp.getItemType();
        DB.update(ROUTE, "DELETE FROM " + itemType.getAlias() + " WHERE " + itemType.getParentColumn() + " = ?",
                new Object[]{parentPk});
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            long rowPk = toLong(row.getPkValue());
            if (rowPk == 0L) {
                rowPk = DB.genLongId(itemType.getAlias());
                row.set("id", rowPk);
            }
            if (toLong(row.getRawValue("seq")) == 0L) {
                row.set("seq", index);
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            columns.add(itemType.getPkColumn());
            values.add(rowPk);
            columns.add(itemType.getParentColumn());
            values.add(parentPk);
            collectValues(row, itemType, columns, values);
            insert(itemType.getAlias(), columns, values);
            row.getDataEntityState().setFromDatabase(true);
        }
    }

    private static void collectValues(DynamicObject object, DynamicObjectType type, List<String> columns,
                                      List<Object> values) {
        Set<String> seen = new HashSet<>();
        for (String column : columns) {
            seen.add(column.toLowerCase(Locale.ROOT));
        }
        seen.add(type.getPkColumn().toLowerCase(Locale.ROOT));
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp || !object.hasValue(property.getName())
                    || !seen.add(property.getAlias().toLowerCase(Locale.ROOT))) {
                continue;
            }
            columns.add(property.getAlias());
            values.add(toDb(property, object.getRawValue(property.getName())));
        }
    }

    private static void insert(String table, List<String> columns, List<Object> values) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
                .append(String.join(", ", columns)).append(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(")");
        DB.update(ROUTE, sql.toString(), values.toArray());
    }

    private static boolean rowExists(DynamicObjectType type, long pk) {
        return run("SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " = ?",
                Collections.singletonList(pk), ResultSet::next);
    }

    private static Object toDb(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return toLong(value);
        }
        if (property instanceof BooleanProp) {
            return Boolean.TRUE.equals(value) ? "1" : "0";
        }
        return toParam(value);
    }

    // ------------------------------------------------------------------ reading

    private static List<DynamicProperty> storedFields(DynamicObjectType type) {
        List<DynamicProperty> fields = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property);
            }
        }
        return fields;
    }

    private static DynamicObject readRow(DynamicObjectType type, List<DynamicProperty> fields, ResultSet resultSet)
            throws SQLException {
        DynamicObject object = new DynamicObject(type);
        for (int i = 0; i < fields.size(); i++) {
            object.putRawValue(fields.get(i), resultSet.getObject(i + 1));
        }
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private interface ResultHandler<T> {
        T handle(ResultSet resultSet) throws SQLException;
    }

    private static <T> T run(String sql, List<Object> params, ResultHandler<T> handler) {
        return DB.withConnection((Connection connection) -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    statement.setObject(i + 1, DB.toJdbc(params.get(i)));
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e);
            }
        });
    }

    // ------------------------------------------------------------------ compiling

    /** A column expression and the property it reads. */
    private static final class Column {
        final String sql;
        final DynamicProperty property;

        Column(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    private static final class SelectItem {
        String alias;
        Column column;
    }

    /** One statement being compiled: its joins and parameters. */
    private static final class Query {
        final MainEntityType type;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> joinAliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();
        int nextAlias = 1;

        Query(MainEntityType type) {
            this.type = type;
        }

        String sql(String selectClause, QFilter[] filters, String orderBys, int top) {
            String where = where(this, filters);
            String order = orderBy(this, orderBys);
            StringBuilder sql = new StringBuilder("SELECT ").append(selectClause)
                    .append(" FROM ").append(type.getAlias()).append(' ').append(MAIN).append(joins);
            if (!where.isEmpty()) {
                sql.append(" WHERE ").append(where);
            }
            if (!order.isEmpty()) {
                sql.append(" ORDER BY ").append(order);
            }
            if (top > 0) {
                sql.append(" LIMIT ").append(top);
            }
            return sql.toString();
        }
    }

    private static Column resolve(Query query, String path) {
        return resolve(query, path, false);
    }

    private static Column resolve(Query query, String path, boolean entryAllowed) {
        String[] segments = path.trim().split("\\.");
        DynamicObjectType current = query.type;
        String alias = MAIN;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            boolean last = i == segments.length - 1;
            DynamicProperty property = current.getProperty(segment);
            if (property == null) {
                String lower = segment.toLowerCase(Locale.ROOT);
                if (last && lower.endsWith("_id")) {
                    DynamicProperty reference = current.getProperty(segment.substring(0, segment.length() - 3));
                    if (reference instanceof BasedataProp) {
                        return new Column(alias + "." + reference.getAlias(),
                                new LongProp(segment, reference.getAlias(), null));
                    }
                }
                throw new KDException("Property '" + path + "' does not exist in entity " + query.type.getName()
                        + " ('" + segment + "' is not a field of " + current.getName() + ").");
            }
            if (last) {
                if (property instanceof EntryProp && !entryAllowed) {
                    throw new KDException("'" + path + "' of " + query.type.getName() + " is an entry, not a field.");
                }
                return new Column(alias + "." + property.getAlias(), property);
            }
            String key = prefix + segment.toLowerCase(Locale.ROOT);
            if (property instanceof BasedataProp) {
                if (i + 1 == segments.length - 1 && "id".equalsIgnoreCase(segments[i + 1].trim())) {
                    return new Column(alias + "." + property.getAlias(), new LongProp("id", property.getAlias(), null));
                }
                MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                String joinAlias = query.joinAliases.get(key);
                if (joinAlias == null) {
                    joinAlias = "t" + query.nextAlias++;
                    query.joinAliases.put(key, joinAlias);
                    query.joins.append(" LEFT JOIN ").append(target.getAlias()).append(' ').append(joinAlias)
                            .append(" ON ").append(joinAlias).append('.').append(target.getPkColumn())
                            .append(" = ").append(alias).append('.').append(property.getAlias());
                }
                current = target;
                alias = joinAlias;
            } else if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                String joinAlias = query.joinAliases.get(key);
                if (joinAlias == null) {
                    joinAlias = "t" + query.nextAlias++;
                    query.joinAliases.put(key, joinAlias);
                    query.joins.append(" LEFT JOIN ").append(itemType.getAlias()).append(' ').append(joinAlias)
                            .append(" ON ").append(joinAlias).append('.').append(itemType.getParentColumn())
                            .append(" = ").append(alias).append('.').append(current.getPkColumn());
                }
                current = itemType;
                alias = joinAlias;
            } else {
                throw new KDException("'" + segment + "' in '" + path + "' of " + query.type.getName()
                        + " is neither a reference nor an entry.");
            }
            prefix = key + ".";
        }
        throw new KDException("Empty property path.");
    }

    private static List<SelectItem> parseSelect(Query query, String selectFields) {
        List<SelectItem> items = new ArrayList<>();
        String text = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        for (String part : text.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens.length == 0 || tokens[0].isEmpty()) {
                continue;
            }
            SelectItem item = new SelectItem();
            item.column = resolve(query, tokens[0]);
            if (tokens.length == 1) {
                item.alias = tokens[0];
            } else if (tokens.length == 3 && "as".equalsIgnoreCase(tokens[1])) {
                item.alias = tokens[2];
            } else if (tokens.length == 2) {
                item.alias = tokens[1];
            } else {
                throw new KDException("Cannot read select item '" + part.trim() + "'.");
            }
            items.add(item);
        }
        return items;
    }

    private static String selectClause(List<SelectItem> items) {
        StringBuilder clause = new StringBuilder();
        for (SelectItem item : items) {
            if (clause.length() > 0) {
                clause.append(", ");
            }
            if (item.column.property instanceof BooleanProp) {
                clause.append('(').append(item.column.sql).append(" = '1')");
            } else {
                clause.append(item.column.sql);
            }
            clause.append(" AS \"").append(item.alias.replace("\"", "\"\"")).append('"');
        }
        return clause.toString();
    }

    private static String orderBy(Query query, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        StringBuilder order = new StringBuilder();
        for (String part : orderBys.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            if (order.length() > 0) {
                order.append(", ");
            }
            order.append(resolve(query, tokens[0]).sql);
            if (tokens.length > 1 && ("desc".equalsIgnoreCase(tokens[1]) || "asc".equalsIgnoreCase(tokens[1]))) {
                order.append(' ').append(tokens[1].toUpperCase(Locale.ROOT));
            }
        }
        return order.toString();
    }

    private static String where(Query query, QFilter[] filters) {
        if (filters == null) {
            return "";
        }
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(compile(query, filter)).append(')');
        }
        return where.toString();
    }

    private static String compile(Query query, QFilter filter) {
        String text = compileOwn(query, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            text = "(" + text + ") " + nest.getOp() + " (" + compile(query, nest.getFilter()) + ")";
        }
        return text;
    }

    private static String compileOwn(Query query, QFilter filter) {
        if (filter.getExpression() != null) {
            return compileExpression(query, filter.getExpression(), filter.getExpressionParams());
        }
        Column column = resolve(query, filter.getProperty());
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object value = filter.getValue();
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return column.sql + " " + cp.toUpperCase(Locale.ROOT);
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> items = QFilter.items(value);
            if (items.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            StringBuilder text = new StringBuilder(column.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
            for (int i = 0; i < items.size(); i++) {
                text.append(i == 0 ? "?" : ", ?");
                query.params.add(param(column.property, items.get(i)));
            }
            return text.append(')').toString();
        }
        if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return column.sql + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        String op;
        switch (cp) {
            case "=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "<>":
                op = cp;
                break;
            case "!=":
                op = "<>";
                break;
            case "like":
                op = "LIKE";
                break;
            case "not like":
                op = "NOT LIKE";
                break;
            default:
                throw new KDException("Unsupported filter operator '" + filter.getCP() + "'.");
        }
        query.params.add(param(column.property, value));
        return column.sql + " " + op + " ?";
    }

    /** Replaces the property paths of an of() expression by columns and its "?" by parameters. */
    private static String compileExpression(Query query, String expression, Object[] params) {
        StringBuilder sql = new StringBuilder();
        int next = 0;
        int i = 0;
        int length = expression.length();
        while (i < length) {
            char c = expression.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < length) {
                    if (expression.charAt(end) == '\'') {
                        if (end + 1 < length && expression.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                sql.append(expression, i, Math.min(end + 1, length));
                i = end + 1;
            } else if (c == '?') {
                if (params == null || next >= params.length) {
                    throw new KDException("Too few parameters for filter '" + expression + "'.");
                }
                query.params.add(param(null, params[next++]));
                sql.append('?');
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < length && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '_' || expression.charAt(end) == '.')) {
                    end++;
                }
                String word = expression.substring(i, end);
                int after = end;
                while (after < length && Character.isWhitespace(expression.charAt(after))) {
                    after++;
                }
                boolean function = after < length && expression.charAt(after) == '(';
                if (KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) || function) {
                    sql.append(word);
                } else {
                    sql.append(resolve(query, word).sql);
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < length && (Character.isDigit(expression.charAt(end)) || expression.charAt(end) == '.')) {
                    end++;
                }
                sql.append(expression, i, end);
                i = end;
            } else {
                sql.append(c);
                i++;
            }
        }
        return sql.toString();
    }

    private static Object param(DynamicProperty property, Object value) {
        if (property instanceof BooleanProp && value instanceof Number) {
            return ((Number) value).intValue() != 0 ? "1" : "0";
        }
        return toParam(value);
    }

    private static Object toParam(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return DB.toJdbc(value);
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
