/*
 * Small helpers of the engineering-change impact form: emptiness tests, the parse of the cached
 * entry-id JSON arrays, and typed reads of grid row maps. Row maps come back from a JSON round trip,
 * so their numbers may be Integer or Long and their dates epoch milliseconds; the readers convert
 * them. isDisableGroupNo reads its setting from the parameter store.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.pdm.common.util.ConvertUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public final class PlatformUtils {

    private PlatformUtils() {
    }

    /** JSON array text such as "[5,1234567890123456789]" to a set of ids; blank text gives an empty set. */
    public static Set<Long> parseStringToLongSet(String jsonArray) {
        Set<Long> ids = new HashSet<Long>(16);
        if (jsonArray == null || jsonArray.trim().isEmpty()) {
            return ids;
        }
        for (Object item : JSONArray.parseArray(jsonArray)) {
            Long id = ConvertUtils.toLong(item);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /** True for null and for 0, the "no id" value. */
    public static boolean isNullLong(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullString(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNullCollection(DynamicObjectCollection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isDisableGroupNo() {
        return PdmParamSetHelper.getBooleanParamValue(PdmParamSetHelper.ECO_DISABLE_GROUP_NO);
    }

    public static Long getLongValue(Map<String, ?> row, String key) {
        return ConvertUtils.toLong(row.get(key));
    }

    /** "" when the key is absent. */
    public static String getStringValue(Map<String, ?> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : value.toString();
    }

    public static Date getDateValue(Map<String, ?> row, String key) {
        return ConvertUtils.safeToDate(row.get(key));
    }

    public static int getIntValue(Map<String, ?> row, String key) {
        Long value = ConvertUtils.toLong(row.get(key));
        return value == null ? 0 : value.intValue();
    }

    public static boolean getBooleanValue(Map<String, ?> row, String key) {
        Object value = row.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** The key of an id and group number pair, "id_groupNo". */
    public static String getUnionString(Long id, String groupNo) {
        return id + "_" + groupNo;
    }
}
