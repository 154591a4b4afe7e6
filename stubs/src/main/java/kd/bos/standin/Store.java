// Stand-in for the host platform: the in-memory database, per entity id. Objects go in and out as
// deep copies; references are stored by pk and loaded again (from the store) on every load.
// Saving gives new objects, entry rows, multi-reference rows and multilanguage rows platform-style
// 64-bit ids (never ids that fit in an int).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_500_000_000_000_000_000L);

    private Store() {
    }

    /** A new platform-style id (also used by ORM.genLongId). */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Clears all data (the id counter keeps counting). */
    public static synchronized void reset() {
        DATA.clear();
    }

    /** Stores the objects (main entities); new objects and rows get their ids in place. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            if (!(obj.getDynamicObjectType() instanceof MainEntityType)) {
                throw new IllegalArgumentException("not a main entity: " + obj.getDynamicObjectType().getName());
            }
            assignIds(obj);
            syncLocaleRows(obj);
            DynamicObject snap = obj.copy((p, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v, false);
            table(obj.getDynamicObjectType().getName()).put(toId(obj.getPkValue()), snap);
        }
    }

    /** A fresh copy of the stored object, references loaded; null when there is none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Long id = toId(pk);
        DynamicObject snap = id == null ? null : table(entity).get(id);
        return snap == null ? null : resolve(entity, snap, new HashMap<String, DynamicObject>());
    }

    /** Fresh copies of all stored objects of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject snap : table(entity).values()) {
            out.add(resolve(entity, snap, new HashMap<String, DynamicObject>()));
        }
        return out;
    }

    /** The stored object, or (not stored) an object of the entity holding only the pk. */
    public static synchronized DynamicObject loadRef(String entity, long pk) {
        return (DynamicObject) ref(entity, pk, new HashMap<String, DynamicObject>());
    }

    public static synchronized boolean exists(String entity, Object pk) {
        Long id = toId(pk);
        return id != null && table(entity).containsKey(id);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Long id = toId(pk);
        return id != null && table(entity).remove(id) != null;
    }

    /** A pk as Long; null for null, 0 or blank. */
    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk instanceof String && ((String) pk).trim().isEmpty()) {
            return null;
        }
        long id = Prop.toNumber(pk).longValue();
        return id == 0 ? null : id;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        Metadata.entityType(entity); // fails for unknown entities
        LinkedHashMap<Long, DynamicObject> t = DATA.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            DATA.put(entity, t);
        }
        return t;
    }

    private static DynamicObject resolve(String entity, DynamicObject snap, Map<String, DynamicObject> cache) {
        DynamicObject d = new DynamicObject(snap.getDynamicObjectType());
        cache.put(entity + "#" + snap.getPkValue(), d);
        snap.copyInto(d, (p, v) -> ref(p.getRefEntity(), v, cache), false);
        return d;
    }

    private static Object ref(String entity, Object v, Map<String, DynamicObject> cache) {
        Long id = toId(v);
        if (id == null) {
            return null;
        }
        DynamicObject d = cache.get(entity + "#" + id);
        if (d != null) {
            return d;
        }
        DynamicObject snap = table(entity).get(id);
        if (snap != null) {
            return resolve(entity, snap, cache);
        }
        d = new DynamicObject(Metadata.entityType(entity));
        d.set(d.getDynamicObjectType().getPkName(), id);
        cache.put(entity + "#" + id, d);
        return d;
    }

    private static void assignIds(DynamicObject d) {
        if (toId(d.getPkValue()) == null) {
            d.set(d.getDynamicObjectType().getPkName(), newId());
        }
        for (IDataEntityProperty ip : d.getDynamicObjectType().getProperties()) {
            if (((Prop) ip).isCollection()) {
                for (DynamicObject row : d.getDynamicObjectCollection(ip.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies the texts of the "multilanguagetext" rows into the multilanguage fields. */
    private static void syncLocaleRows(DynamicObject d) {
        for (IDataEntityProperty ip : d.getDynamicObjectType().getProperties()) {
            Prop p = (Prop) ip;
            if ("locale".equals(p.getKind())) {
                for (DynamicObject row : d.getDynamicObjectCollection(p.getName())) {
                    String locale = row.getString("localeid");
                    for (IDataEntityProperty col : p.getItemType().getProperties()) {
                        Prop m = d.getDynamicObjectType().getProperty(col.getName());
                        String text = row.getString(col.getName());
                        if (m != null && "mlang".equals(m.getKind()) && locale != null && text != null && !text.isEmpty()) {
                            ((OrmLocaleValue) d.get(m.getName())).setItem(locale, text);
                        }
                    }
                }
            } else if ("entry".equals(p.getKind())) {
                for (DynamicObject row : (DynamicObjectCollection) d.get(p.getName())) {
                    syncLocaleRows(row);
                }
            }
        }
    }
}
