/*
 * Stand-in for the platform's query filter: "property cp value", or an expression with "?"
 * parameters (of), plus nested filters joined by AND / OR. Nests apply left to right:
 * a.and(b).or(c) means ((a) AND (b)) OR (c). and/or change this filter and return it. The ORM
 * stand-in (kd.bos.orm.ORM) turns property paths into columns and values into parameters;
 * toString gives SQL-like text with the values written inline.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    /** Set for filters made by of(): the expression text and its "?" parameters. */
    private String expression;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter() {
    }

    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter();
        filter.expression = expression;
        filter.expressionParams = params == null ? new Object[0] : params;
        return filter;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A copy of this filter and its nests (values are shared). */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.expression = expression;
        copy.expressionParams = expressionParams == null ? null : expressionParams.clone();
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    /**
     * The nested filters of this filter; with includeChildNests also the nests of those, depth
     * first.
     */
    public List<QFilterNest> getNests(boolean includeChildNests) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (includeChildNests) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The expression text of a filter made by of(), else null. */
    public String getExpression() {
        return expression;
    }

    public Object[] getExpressionParams() {
        return expressionParams;
    }

    @Override
    public String toString() {
        String text = ownText();
        for (QFilterNest nest : nests) {
            text = "(" + text + ") " + nest.getOp() + " (" + nest.getFilter().toString() + ")";
        }
        return text;
    }

    private String ownText() {
        if (expression != null) {
            StringBuilder text = new StringBuilder();
            int param = 0;
            boolean inString = false;
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '\'') {
                    inString = !inString;
                }
                if (c == '?' && !inString && param < expressionParams.length) {
                    text.append(literal(expressionParams[param++]));
                } else {
                    text.append(c);
                }
            }
            return text.toString();
        }
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        if ("is null".equals(op) || "is not null".equals(op)) {
            return property + " " + op;
        }
        if ("in".equals(op) || "not in".equals(op)) {
            List<Object> items = items(value);
            if (items.isEmpty()) {
                return "in".equals(op) ? "1=0" : "1=1";
            }
            StringBuilder text = new StringBuilder(property).append(' ').append(op).append(" (");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.append(literal(items.get(i)));
            }
            return text.append(')').toString();
        }
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            return property + ("=".equals(op) ? " is null" : " is not null");
        }
        return property + " " + ("!=".equals(op) ? "<>" : op) + " " + literal(value);
    }

    /** The elements of a Collection or array value; any other value is a list of itself. */
    public static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
