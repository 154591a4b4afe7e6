/*
 * Null-safe readers of data-model cells and DynamicObject properties. A null object, a property the
 * object does not have, or an empty value never throws: objects give null, text gives "", numbers
 * give 0 (or the default passed in), flags give false. Primary keys come back as a Long that is 0
 * when there is no object or no numeric key, so callers can test them with "> 0".
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Reads values from a form's data model, by key and optionally at an entry row, or from a
 * DynamicObject, and converts them to the type the caller asks for. The DynamicObject readers
 * first go through valueOf, which checks that the property exists. Both kinds then share the
 * private converters toText, toInt and toBigDecimal, so a model cell and an object property with
 * the same content convert alike. The class keeps no state.
 */
public final class MMCUtils {

    private MMCUtils() {
    }

    public static String getDataModelStringData(IDataModel dm, String key, int rowIndex) {
        // A reference cell reads as its primary key text through toText, not as its name or
        // number.
        return toText(dm.getValue(key, rowIndex));
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int rowIndex) {
        Object value = dm.getValue(key, rowIndex);
        // Any value that is not a DynamicObject, such as a bare pk or text, gives null instead of
        // a cast error.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key) {
        Object value = dm.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static int getDataModelIntegerData(IDataModel dm, String key) {
        return toInt(dm.getValue(key));
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int rowIndex,
            BigDecimal defaultValue) {
        return toBigDecimal(dm.getValue(key, rowIndex), defaultValue);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = valueOf(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = valueOf(obj, key);
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof DynamicObject) {
            // These types go through toText, so a reference property gives its primary key and
            // Boolean true gives "true"; a null obj or missing property returns "" here and never
            // reaches obj.getString.
            return toText(value);
        }
        // Other values (multilanguage text, dates) read through the object's own text conversion.
        String text = obj.getString(key);
        return text == null ? "" : text;
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        String text = getDynamicObjectStringData(obj, key);
        // Only the empty string, including a missing property, falls back to defaultValue; text of
        // spaces alone is returned as it is.
        return text.isEmpty() ? defaultValue : text;
    }

    public static Long getDynamicObjectPK(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        if (pk instanceof Number) {
            // A Number key is truncated to long, for example an Integer 42 gives 42L.
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            try {
                // Text keys are trimmed first, so " 1001 " gives 1001; non-numeric text gives 0.
                return Long.parseLong(((String) pk).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        Object value = valueOf(obj, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only a Boolean, "true" in any case or exactly "1" count as true; an Integer 1 gives
        // false, because numbers are not checked.
        return value instanceof String && ("true".equalsIgnoreCase((String) value) || "1".equals(value));
    }

    public static int getDynamicObjectIntegerData(DynamicObject obj, String key) {
        return toInt(valueOf(obj, key));
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key, BigDecimal defaultValue) {
        return toBigDecimal(valueOf(obj, key), defaultValue);
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        Object value = valueOf(obj, key);
        // A date held as text or as a number gives null; ConvertUtils.safeToDate reads those
        // forms.
        return value instanceof Date ? (Date) value : null;
    }

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return valueOf(obj, key);
    }

    /** The raw multilanguage value of the property (null when absent); callers cast it. */
    public static Object getDynamicObjectLocaleStringData(DynamicObject obj, String key) {
        return valueOf(obj, key);
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    private static Object valueOf(DynamicObject obj, String key) {
        // The property check lets callers ask for a key that the object's type may lack without
        // getting an exception.
        if (obj == null || key == null || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // A reference whose pk is null reads as "".
            return pk == null ? "" : pk.toString();
        }
        return value.toString();
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            // intValue drops fractions and wraps values outside the int range, for example
            // BigDecimal 2.7 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // " 12 " trims to 12, while "1.5" fails to parse and gives 0.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the decimal text of a Double, so 0.1 becomes 0.1 and
            // not the binary expansion that new BigDecimal(double) would give.
            return new BigDecimal(value.toString());
        }
        // Blank text and unparseable text both give defaultValue, which may itself be null.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
