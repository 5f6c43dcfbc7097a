// Stand-in for the host platform: a filter on entity records. Dotted paths read through basedata and
// entries (an entry path matches when any row matches, or the current row of a query by entry).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/**
 * In this stub a filter is checked in memory against loaded records by test, whereas the
 * platform's QFilter is turned into a database query. Its comparisons follow only this code.
 * Numbers and numeric strings compare by value, and any Boolean compares through Store.isTrue. A
 * path through an empty entry gives null, and "is null" also matches an empty string.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, in order: each is and-ed or or-ed with what comes before it. */
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsOr = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsOr.add(false);
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsOr.add(true);
        return this;
    }

    /**
     * A filter from the simple expressions the code writes: comparisons joined by "and", each
     * "path op ?" (the next parameter), "path op value" or a constant such as "1!=1".
     */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = null;
        int next = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported filter expression " + expression);
            }
            Object value = "?".equals(m.group(3)) ? params[next++] : m.group(3).replaceAll("^'|'$", "");
            QFilter one = new QFilter(m.group(1), m.group(2), value);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    /** A filter of its own with the same conditions; joining to it leaves this one unchanged. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.nests.add(nests.get(i).copy());
            copy.nestIsOr.add(nestIsOr.get(i));
        }
        return copy;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Whether a record matches; entryRow, when given, stands for its entry in the paths. */
    public boolean test(DynamicObject record, DynamicObject entryRow) {
        boolean result = testSelf(record, entryRow);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsOr.get(i) ? result || nests.get(i).test(record, entryRow) : result && nests.get(i).test(record, entryRow);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record, DynamicObject entryRow) {
        if (property.matches("-?\\d+")) {
            return matches(property);
        }
        List<Object> lefts = new ArrayList<>();
        collect(record, property.split("\\."), 0, entryRow, lefts);
        for (Object left : lefts) {
            if (matches(left)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches: through basedata, and through every row of an entry on its way. */
    public static void collect(Object current, String[] parts, int i, DynamicObject entryRow, List<Object> into) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            boolean refs = rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("fbasedataid") != null
                    && (i == parts.length || rows.getDynamicObjectType().getProperty(parts[i].replaceFirst("(?i)_id$", "")) == null);
            if (rows.isEmpty()) {
                into.add(null);
            }
            for (DynamicObject row : rows) {
                collect(refs ? row.get("fbasedataid") : row, parts, i, entryRow, into);
            }
            return;
        }
        if (i == parts.length) {
            into.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            into.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (entryRow != null && entryRow.getParent() == obj
                && entryRow.getDynamicObjectType().getName().equalsIgnoreCase(parts[i])) {
            collect(entryRow, parts, i + 1, entryRow, into);
            return;
        }
        collect(obj.get(parts[i]), parts, i + 1, entryRow, into);
    }

    private boolean matches(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case ">":
                return left != null && order(left, value) > 0;
            case ">=":
                return left != null && order(left, value) >= 0;
            case "<":
                return left != null && order(left, value) < 0;
            case "<=":
                return left != null && order(left, value) <= 0;
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "like":
                return left != null && like(left.toString());
            case "not like":
                return left == null || !like(left.toString());
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private boolean inValues(Object left) {
        Collection<?> all = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof long[]
                ? Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList()) : Arrays.asList(value);
        for (Object one : all) {
            if (same(left, one)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(String text) {
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches(regex);
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Store.isTrue(a) == Store.isTrue(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).compareTo(Store.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (int i = 0; i < nests.size(); i++) {
            text.append(nestIsOr.get(i) ? " or (" : " and (").append(nests.get(i)).append(')');
        }
        return text.toString();
    }
}
