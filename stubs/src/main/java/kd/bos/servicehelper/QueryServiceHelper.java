// Stand-in for the host platform: flat queries over the store. Rows are keyed by the select
// aliases ("a.b as x" or "a.b x" -> x; without alias the path itself), references come as ids,
// multilanguage texts as the current locale's text; one row per entry row when entry fields are
// selected, and filters on that entry keep only the matching rows (see kd.bos.standin.Query).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Query.Flat flat = Query.flat(entityName, selectFields, filters, orderBys);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        Field[] fields = flat.rowMeta.getFields();
        for (Field f : fields) {
            rowType.addProperty(f.getName(), "any", null);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (Object[] r : flat.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i].getName(), r[i]);
            }
            out.add(row);
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.objects(entityName, filters).isEmpty();
    }

    /** Whether an object of the entity with this pk is stored. */
    public static boolean exists(String entityName, Object pk) {
        return kd.bos.standin.Store.exists(entityName, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Query.Flat flat = Query.flat(entityName, selectFields, filters, orderBys);
        return new DataSet(flat.rowMeta, flat.rows);
    }
}
