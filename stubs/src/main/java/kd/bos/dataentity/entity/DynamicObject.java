// Stand-in for the host platform: a data entity (bill, basedata, entry row, query row).
// Values are kept per property of its DynamicObjectType; a reference field holds the referenced
// DynamicObject ("<field>_id" reads/writes its pk), a multi-reference field a collection of rows
// holding "fbasedataid" / "fbasedataid_id", an entry a DynamicObjectCollection of rows.
// get("a.b") follows references. Unknown properties are refused, as the platform does.
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Prop;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A new object with the type's default values (and the metadata "defaults"). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty ip : type.getProperties()) {
            Prop p = (Prop) ip;
            if (p.isCollection()) {
                values.put(p.getName(), "locale".equals(p.getKind())
                        ? new LocaleDynamicObjectCollection(p.getItemType())
                        : new DynamicObjectCollection(p.getItemType()));
            } else {
                values.put(p.getName(), p.defaultValue());
            }
        }
        for (Map.Entry<String, Object> d : type.getDefaults().entrySet()) {
            set(d.getKey(), d.getValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(type.getPkName());
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null;
    }

    /** The stand-in's objects need no init mode (beginInit/endInit of the model stop the events). */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Prop ref = refOfIdKey(key);
        if (ref != null) {
            DynamicObject r = (DynamicObject) values.get(ref.getName());
            return r == null ? Long.valueOf(0L) : r.getPkValue();
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.containsKey(key.substring(0, dot))) {
            Object v = values.get(key.substring(0, dot));
            return v instanceof DynamicObject ? ((DynamicObject) v).get(key.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no property '" + key + "' in " + type.getName());
    }

    /** A property of another type (copying between rows): null when this type lacks it. */
    public Object get(IDataEntityProperty property) {
        return containsProperty(property.getName()) ? get(property.getName()) : null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String key, Object value) {
        Prop p = type.getProperty(key);
        if (p == null) {
            Prop ref = refOfIdKey(key);
            if (ref == null) {
                throw new IllegalArgumentException("no property '" + key + "' in " + type.getName());
            }
            values.put(ref.getName(), toRef(ref, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        } else if (p.isCollection()) {
            setRows(p, value);
        } else if (p.isRef()) {
            values.put(key, toRef(p, value));
        } else {
            values.put(key, p.coerce(value));
        }
    }

    private Prop refOfIdKey(String key) {
        if (!key.endsWith("_id")) {
            return null;
        }
        Prop p = type.getProperty(key.substring(0, key.length() - 3));
        return p != null && p.isRef() ? p : null;
    }

    private static DynamicObject toRef(Prop p, Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.type instanceof kd.bos.entity.MainEntityType) {
                return d;
            }
            v = d.getPkValue();
        }
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        long pk = Prop.toNumber(v).longValue();
        return pk == 0 ? null : Store.loadRef(p.getRefEntity(), pk);
    }

    private void setRows(Prop p, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
        if (value == rows) {
            return;
        }
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        rows.clear();
        DynamicObjectType rowType = p.getItemType();
        for (Object o : items) {
            DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
            if (d != null && d.type == rowType) {
                rows.add(d);
            } else if ("mref".equals(p.getKind()) && (d == null || !d.type.isMrefRow())) {
                rows.addNew().set("fbasedataid", o);
            } else if (d != null) {
                DynamicObject row = rows.addNew();
                for (IDataEntityProperty rp : rowType.getProperties()) {
                    if (d.containsProperty(rp.getName())) {
                        row.set(rp.getName(), d.get(rp.getName()));
                    }
                }
            }
        }
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public int getInt(String key) {
        return Prop.toNumber(get(key)).intValue();
    }

    public long getLong(String key) {
        return Prop.toNumber(get(key)).longValue();
    }

    public BigDecimal getBigDecimal(String key) {
        return Prop.toNumber(get(key));
    }

    public boolean getBoolean(String key) {
        return Prop.toBool(get(key));
    }

    public Date getDate(String key) {
        return Prop.toDate(get(key));
    }

    // ---- stand-in internals ----

    /** A deep copy (entry rows copied). refMap, when given, maps each reference value. */
    public DynamicObject copy(BiFunction<Prop, Object, Object> refMap, boolean clearPks) {
        DynamicObject d = new DynamicObject(type);
        copyInto(d, refMap, clearPks);
        return d;
    }

    /** Overwrites every value of dst (same type) with a deep copy of this object's values. */
    public void copyInto(DynamicObject dst, BiFunction<Prop, Object, Object> refMap, boolean clearPks) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Prop p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p != null && p.isCollection()) {
                DynamicObjectCollection to = (DynamicObjectCollection) dst.values.get(e.getKey());
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add(row.copy(refMap, clearPks));
                }
            } else if (p != null && p.isRef() && refMap != null) {
                dst.values.put(e.getKey(), refMap.apply(p, v));
            } else if (v instanceof LocaleString) {
                LocaleString ls = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                ls.putAll((LocaleString) v);
                dst.values.put(e.getKey(), ls);
            } else {
                dst.values.put(e.getKey(), v);
            }
        }
        if (clearPks) {
            dst.values.put(type.getPkName(), 0L);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).type.getName() + "#" + ((DynamicObject) v).getPkValue();
            }
            sb.append(e.getKey()).append('=').append(v).append(", ");
        }
        return sb.append('}').toString();
    }
}
