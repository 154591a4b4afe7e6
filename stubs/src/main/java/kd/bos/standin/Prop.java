// Stand-in for the host platform: one property of an entity type, built from the metadata JSON.
// Kinds: text, int, long, decimal, boolean, date, mlang, ref, mref, entry, locale (the
// "multilanguagetext" rows), any (untyped; flat query rows).
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private DynamicObjectType itemType;

    public Prop(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity id of a ref / mref field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Row type of an entry, mref or locale collection. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mref".equals(kind) || "locale".equals(kind);
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "mlang": return new OrmLocaleValue();
            default: return null;
        }
    }

    /** Converts a value to this (simple) property's Java type. */
    public Object coerce(Object v) {
        switch (kind) {
            case "text":
                if (v == null || v instanceof String) return v;
                if (v instanceof LocaleString) return ((LocaleString) v).getLocaleValue();
                if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
                return v.toString();
            case "int": return v == null ? null : Integer.valueOf(toNumber(v).intValue());
            case "long": return v == null ? null : Long.valueOf(toNumber(v).longValue());
            case "decimal": return v == null ? null : toNumber(v);
            case "boolean": return v == null ? null : Boolean.valueOf(toBool(v));
            case "date": return toDate(v);
            case "mlang": {
                OrmLocaleValue o = new OrmLocaleValue();
                if (v instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                        o.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                } else if (v != null) {
                    o.setItem(LocaleString.CURRENT, v.toString());
                }
                return o;
            }
            default: return v;
        }
    }

    public static BigDecimal toNumber(Object v) {
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof DynamicObject) return toNumber(((DynamicObject) v).getPkValue());
        if (v instanceof Date) return BigDecimal.valueOf(((Date) v).getTime());
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v == null) return false;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
