// Stand-in for the host platform: a query condition "property cp value", combined with and/or,
// evaluated against data entities (kd.bos.standin.Query walks the property path).
// Operators: = == <> != > >= < <= in, not in, is null, is not null, like, not like (% and _),
// and notEqualsContainsEmpty. Over entries and multi-references a query keeps an object when some row
// passes all its filters on that entry (kd.bos.standin.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Query;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String NOT_EQUALS_CONTAINS_EMPTY = "!= (empty included)";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** property differs from value or is empty; an empty value (null, blank, 0) means: property is not empty. */
    public static QFilter notEqualsContainsEmpty(String property, Object value) {
        return new QFilter(property, NOT_EQUALS_CONTAINS_EMPTY, value);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    // ---- stand-in internals ----

    /** Adds the property paths of this filter and of the filters joined to it. */
    public void collectProperties(List<String> out) {
        out.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(out);
        }
    }

    /** fixed: entry path prefix -> the one row to use (flat queries); null for any-row matching. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> fixed) {
        boolean r = testSelf(obj, fixed);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(obj, fixed);
            r = "AND".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> fixed) {
        List<Object> vals = Query.resolve(obj, property, fixed, false);
        if (vals.isEmpty()) {
            vals.add(null);
        }
        for (Object v : vals) {
            if (matches(Query.value(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=": case "==": return value == null ? v == null : v != null && Query.eq(v, value);
            case "<>": case "!=": return value == null ? v != null : v != null && !Query.eq(v, value);
            case ">": return cmp(v) > 0;
            case ">=": return cmp(v) >= 0;
            case "<": return cmp(v) < 0;
            case "<=": return cmp(v) <= 0;
            case "in": return v != null && in(v);
            case "not in": return v != null && !in(v);
            case "is null": return v == null;
            case "is not null": return v != null;
            case "like": return v != null && like(v);
            case "not like": return v != null && !like(v);
            case NOT_EQUALS_CONTAINS_EMPTY:
                return empty(value) ? !empty(v) : empty(v) || !Query.eq(v, value);
            default: throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    /** Null, blank text, or a zero number (the empty value of number and reference fields). */
    private static boolean empty(Object v) {
        return v == null || v.toString().trim().isEmpty() || v instanceof Number && Query.compare(v, 0) == 0;
    }

    /** The comparison result; when not comparable, a value that fails the operator. */
    private int cmp(Object v) {
        Integer c = Query.compare(v, value);
        if (c == null) {
            return cp.startsWith(">") ? -1 : 1; // fails every ordering test
        }
        return c;
    }

    private boolean in(Object v) {
        for (Object x : values(value)) {
            if (Query.eq(v, x)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static List<Object> values(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
