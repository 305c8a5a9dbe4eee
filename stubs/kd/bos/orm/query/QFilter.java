// Stand-in for the host platform's query filter: a condition on a field path, and-ed with others; values compare by meaning.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    /** Adds the filter to this one (a null filter adds nothing) and returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This condition and every and-ed one hold for the record. */
    public boolean test(DynamicObject record) {
        return matches(record.get(property)) && ands.stream().allMatch(filter -> filter.test(record));
    }

    /** A path through an entry reads one value per row and matches when any row does. */
    private boolean matches(Object actual) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(this::matches);
        }
        switch (op.trim().toLowerCase()) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(candidate -> compare(actual, candidate) == 0);
            case "not in":
                return values().stream().noneMatch(candidate -> compare(actual, candidate) == 0);
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    /**
     * Compares two values as the database does: a record by its id, true/false as 1/0, dates by time;
     * numbers and numeric text by value (null reads 0), anything else as text (null reads "").
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean || "true".equals(v) || "false".equals(v)) {
            return "true".equals(v.toString()) ? 1 : 0;
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    private static BigDecimal decimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
