/*
 * Converts loosely typed values (query columns, joined stream rows) to Long, String and Date. Null
 * and blank input give null. safeToDate never throws: a value it cannot read as a date gives null.
 */
package kd.mmc.pdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ConvertUtils {

    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    private ConvertUtils() {
    }

    /** Numbers keep their value; text is parsed (a NumberFormatException for text that is no number). */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /** Dates as they are, numbers as epoch milliseconds, text in "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date safeToDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            for (String pattern : DATE_PATTERNS) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }
}
