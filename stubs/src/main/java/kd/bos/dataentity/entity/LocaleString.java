// Stand-in for the host platform: a multilanguage text, locale id -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /** The current locale of the stand-in. */
    public static final String CURRENT = "zh_CN";

    public void setItem(String localeId, String text) {
        put(localeId, text);
    }

    /** The text of the current locale (null when that locale has none). */
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
