// Stand-in for the host platform: the query engine behind QFilter, QueryServiceHelper,
// BusinessDataServiceHelper and OrmInput. Paths ("material.number", "org_id", "entry.material",
// "mref.fbasedataid.number") are walked through references, entries and multi-reference rows.
// Flat queries give one row per row of the deepest entry that a select field goes through; the
// filters are tested against that row. Filters on other entries keep an object (or flat row) when
// some row of those entries passes all of them, as a join would. An empty reference reads as id 0.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Result of a flat query: the row meta (select aliases) and the rows. */
    public static final class Flat {
        public final RowMeta rowMeta;
        public final List<Object[]> rows;

        Flat(RowMeta rowMeta, List<Object[]> rows) {
            this.rowMeta = rowMeta;
            this.rows = rows;
        }
    }

    /**
     * The stored objects of the entity that pass all filters (null filters are skipped). Filters on
     * the same entry are tested against the same row, as a join would (some row must pass them all).
     */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<String> chain = filterChain(Metadata.entityType(entity), filters);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(entity)) {
            if (passes(filters, o, chain, new HashMap<String, DynamicObject>())) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean passes(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> fixed) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, fixed)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether some choice of rows for the filters' entries not fixed in ctx passes all filters. */
    private static boolean passes(QFilter[] filters, DynamicObject obj, List<String> chain, Map<String, DynamicObject> ctx) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        expand(obj, chain, 0, ctx, contexts);
        for (Map<String, DynamicObject> c : contexts) {
            if (passes(filters, obj, c)) {
                return true;
            }
        }
        return false;
    }

    /** The entry / multi-reference paths the filters go through, outer ones first. */
    private static List<String> filterChain(DynamicObjectType type, QFilter[] filters) {
        List<String> props = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.collectProperties(props);
            }
        }
        List<String> chain = new ArrayList<>();
        for (String p : props) {
            List<String> c = new ArrayList<>();
            walk(type, p, c);
            for (String prefix : c) {
                if (!chain.contains(prefix)) {
                    chain.add(prefix);
                }
            }
        }
        chain.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        return chain;
    }

    public static Flat flat(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.entityType(entity);
        List<String[]> sels = parseSelect(select);
        List<String> chain = new ArrayList<>();
        Field[] fields = new Field[sels.size()];
        for (int i = 0; i < sels.size(); i++) {
            List<String> c = new ArrayList<>();
            walk(type, sels.get(i)[0], c);
            if (c.size() > chain.size()) {
                chain = c;
            }
            fields[i] = new Field(sels.get(i)[1], DataType.AnyType);
        }
        List<String> filterChain = filterChain(type, filters);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(obj, chain, 0, new HashMap<String, DynamicObject>(), contexts);
            for (Map<String, DynamicObject> ctx : contexts) {
                if (passes(filters, obj, filterChain, ctx)) {
                    Object[] row = new Object[sels.size()];
                    for (int i = 0; i < row.length; i++) {
                        List<Object> vs = resolve(obj, sels.get(i)[0], ctx, false);
                        row[i] = value(vs.isEmpty() ? null : vs.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        sort(rows, sels, orderBy);
        return new Flat(new RowMeta(fields), rows);
    }

    /** "a.b as x, c y, d" -> [a.b, x], [c, y], [d, d]. */
    public static List<String[]> parseSelect(String select) {
        List<String[]> out = new ArrayList<>();
        for (String part : (select == null ? "" : select).split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t.length == 0 || t[0].isEmpty()) {
                continue;
            }
            String alias = t.length >= 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : t.length == 2 ? t[1] : t[0];
            out.add(new String[] {t[0], alias});
        }
        return out;
    }

    /**
     * The values a path reaches from root. A collection on the way gives all its rows (one null
     * when empty) unless fixed maps its path prefix to one row. Unless keepRows, a multi-reference
     * row at the end becomes its referenced object. An empty reference at the end (or before a
     * final "id") gives 0L, the id an empty reference has in the database.
     */
    public static List<Object> resolve(DynamicObject root, String path, Map<String, DynamicObject> fixed, boolean keepRows) {
        List<Object> cur = Collections.<Object>singletonList(root);
        String prefix = "";
        String[] segs = path.trim().split("\\.");
        for (int s = 0; s < segs.length; s++) {
            String seg = segs[s];
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            boolean refId = s == segs.length - 2 && "id".equals(segs[s + 1]);
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = mrefTarget((DynamicObject) o, seg);
                Prop p = d == null ? null : d.getDynamicObjectType().getProperty(seg);
                boolean ref = p != null && p.isRef();
                Object v = d == null ? null : ref && refId ? d.get(seg + "_id") : d.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    Collection<DynamicObject> rows = (DynamicObjectCollection) v;
                    if (fixed != null && fixed.containsKey(prefix)) {
                        next.add(fixed.get(prefix));
                    } else if (rows.isEmpty()) {
                        next.add(null);
                    } else {
                        next.addAll(rows);
                    }
                } else {
                    next.add(v == null && ref && s == segs.length - 1 ? Long.valueOf(0L) : v);
                }
                refId &= ref;
            }
            cur = next;
            if (refId) {
                break; // "<ref>.id" read as "<ref>_id"
            }
        }
        if (!keepRows) {
            for (int i = 0; i < cur.size(); i++) {
                Object o = cur.get(i);
                if (o instanceof DynamicObject && ((DynamicObject) o).getDynamicObjectType().isMrefRow()) {
                    cur.set(i, ((DynamicObject) o).get("fbasedataid"));
                }
            }
        }
        return cur;
    }

    /** A multi-reference row stands for its referenced object, except for its own columns. */
    private static DynamicObject mrefTarget(DynamicObject d, String seg) {
        if (d.getDynamicObjectType().isMrefRow() && !d.containsProperty(seg) && !"fbasedataid_id".equals(seg)) {
            return d.getDynamicObject("fbasedataid");
        }
        return d;
    }

    /** The output form of a value: referenced objects as pks, multilanguage texts as text. */
    public static Object value(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDynamicObjectType().isMrefRow()) {
                return d.get("fbasedataid_id");
            }
            return d.getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = value(a);
        b = value(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** Compares numbers by value, dates by time, booleans, texts; null when not comparable. */
    public static Integer compare(Object a, Object b) {
        a = value(a);
        b = value(b);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(Prop.toBool(a), Prop.toBool(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(Prop.toDate(a).getTime(), Prop.toDate(b).getTime());
            }
            if (a instanceof Number || b instanceof Number) {
                return Prop.toNumber(a).compareTo(Prop.toNumber(b));
            }
        } catch (RuntimeException notComparable) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    private static void expand(DynamicObject obj, List<String> chain, int i, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (i == chain.size()) {
            out.add(ctx);
            return;
        }
        if (ctx.containsKey(chain.get(i))) {
            expand(obj, chain, i + 1, ctx, out);
            return;
        }
        for (Object row : resolve(obj, chain.get(i), ctx, true)) {
            Map<String, DynamicObject> next = new HashMap<>(ctx);
            next.put(chain.get(i), (DynamicObject) row);
            expand(obj, chain, i + 1, next, out);
        }
    }

    /** Walks a path through the types and collects its collection (entry, mref) prefixes. */
    private static void walk(DynamicObjectType type, String path, List<String> collections) {
        String prefix = "";
        DynamicObjectType cur = type;
        for (String seg : path.trim().split("\\.")) {
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            Prop p = cur == null ? null : cur.getProperty(seg);
            if (p == null && cur != null && cur.isMrefRow()) {
                cur = Metadata.entityType(cur.getProperty("fbasedataid").getRefEntity());
                p = cur.getProperty(seg);
            }
            if (p == null) {
                return;
            }
            if (p.isCollection()) {
                collections.add(prefix);
                cur = p.getItemType();
            } else {
                cur = p.isRef() ? Metadata.entityType(p.getRefEntity()) : null;
            }
        }
    }

    private static void sort(List<Object[]> rows, List<String[]> sels, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<int[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            int i = 0;
            while (i < sels.size() && !t[0].equalsIgnoreCase(sels.get(i)[1]) && !t[0].equals(sels.get(i)[0])) {
                i++;
            }
            if (i == sels.size()) {
                throw new IllegalArgumentException("order by '" + t[0] + "': only selected fields can be ordered by");
            }
            keys.add(new int[] {i, t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? -1 : 1});
        }
        rows.sort((x, y) -> {
            for (int[] k : keys) {
                Object a = x[k[0]];
                Object b = y[k[0]];
                Integer c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
                if (c != null && c != 0) {
                    return c * k[1];
                }
            }
            return 0;
        });
    }
}
