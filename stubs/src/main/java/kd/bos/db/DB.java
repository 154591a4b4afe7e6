// Stand-in for the host platform: runs parameterised SQL against the in-memory store. Supported:
//   UPDATE <table> SET <col> = ?, ... WHERE <col> = ? [AND <col> = ? ...]
// The table is found through the metadata "table" of an entity or entry; column "f" + field key
// is that field; "fid" is the header pk, "fentryid" the entry row pk, "fdetailid" the sub-entry
// row pk. Values are set as DynamicObject.set does (a reference column takes the id).
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/**
 * Runs the SQL against objects in the in-memory store rather than a database, unlike the
 * platform's DB. It ignores the route argument. It accepts only the UPDATE form matched by the
 * pattern below, with a "?" for every value and only AND between the WHERE conditions. Any other
 * statement throws IllegalArgumentException.
 */
public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "^\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ASSIGN = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\\?\\s*$");

    /** The number of rows updated. */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported SQL: " + sql);
        }
        DynamicObjectType type = Metadata.typeOfTable(m.group(1));
        if (type == null) {
            throw new IllegalArgumentException("no entity or entry with table " + m.group(1));
        }
        List<String> sets = columns(m.group(2).split(","), sql);
        List<String> wheres = columns(m.group(3).split("(?i)\\s+and\\s+"), sql);
        Object[] p = params == null ? new Object[0] : params;
        if (p.length != sets.size() + wheres.size()) {
            throw new IllegalArgumentException(p.length + " parameters for " + sql);
        }
        List<DynamicObjectType> path = new ArrayList<>();
        for (DynamicObjectType t = type; t != null; t = t.getParent()) {
            path.add(0, t);
        }
        int count = 0;
        for (DynamicObject obj : Store.loadAll(path.get(0).getName())) {
            List<DynamicObject[]> rows = new ArrayList<>();
            collect(obj, path, 1, new DynamicObject[] {obj}, rows);
            boolean changed = false;
            for (DynamicObject[] chain : rows) {
                DynamicObject row = chain[chain.length - 1];
                boolean match = true;
                for (int i = 0; i < wheres.size() && match; i++) {
                    match = Query.eq(valueOf(chain, row, wheres.get(i)), p[sets.size() + i]);
                }
                if (match) {
                    for (int i = 0; i < sets.size(); i++) {
                        row.set(key(row, sets.get(i)), p[i]);
                    }
                    changed = true;
                    count++;
                }
            }
            if (changed) {
                Store.save(obj);
            }
        }
        return count;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    private static List<String> columns(String[] parts, String sql) {
        List<String> out = new ArrayList<>();
        for (String part : parts) {
            Matcher a = ASSIGN.matcher(part);
            if (!a.matches()) {
                throw new IllegalArgumentException("unsupported clause '" + part.trim() + "' in " + sql);
            }
            out.add(a.group(1).toLowerCase());
        }
        return out;
    }

    private static void collect(DynamicObject obj, List<DynamicObjectType> path, int depth, DynamicObject[] chain,
            List<DynamicObject[]> out) {
        if (depth == path.size()) {
            out.add(chain);
            return;
        }
        DynamicObject last = chain[chain.length - 1];
        for (DynamicObject row : last.getDynamicObjectCollection(path.get(depth).getName())) {
            DynamicObject[] next = java.util.Arrays.copyOf(chain, chain.length + 1);
            next[chain.length] = row;
            collect(obj, path, depth + 1, next, out);
        }
    }

    private static Object valueOf(DynamicObject[] chain, DynamicObject row, String column) {
        if ("fid".equals(column)) {
            return chain[0].getPkValue();
        }
        if ("fentryid".equals(column) && chain.length > 1) {
            return chain[1].getPkValue();
        }
        if ("fdetailid".equals(column) && chain.length > 2) {
            return chain[2].getPkValue();
        }
        return row.get(key(row, column));
    }

    private static String key(DynamicObject row, String column) {
        String key = column.startsWith("f") ? column.substring(1) : column;
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (name.equalsIgnoreCase(key)) {
                return name;
            }
        }
        throw new IllegalArgumentException("no field for column " + column + " in " + row.getDynamicObjectType().getName());
    }
}
