/*
 * Reads product settings from the parameter store, entity pdm_paramset: one row per setting, its
 * "key" and its "value" as text. A setting with no row, or a blank value, takes the plain default
 * below. The keys of the settings the product uses are the constants of this class.
 */
package kd.mmc.pdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PdmParamSetHelper {

    public static final String ENTITY = "pdm_paramset";

    /** Entry-id count from which the impact grid is computed behind the progress form. */
    public static final String ECO_EFFECT_ORDER_TASK_NUM = "ecoPlatFormEffectOrder_taskNum";
    /** Extension unique fields of BOM entries; none by default. */
    public static final String BATCH_BOM_EXT_UNIQUE_FIELDS = "batchBom_extUniqueFields";
    /** Number of BOMs per engineering-change document when the batch change runs through ECOs. */
    public static final String BATCH_BOM_ECO_BATCH_SIZE = "batchBom_ecoBatchSize";
    /** "true" hides the group number of the impact grid. */
    public static final String ECO_DISABLE_GROUP_NO = "ecoPlatForm_disableGroupNo";

    private static final Map<String, String> DEFAULTS = new HashMap<String, String>(8);

    static {
        DEFAULTS.put(ECO_EFFECT_ORDER_TASK_NUM, "50");
        DEFAULTS.put(BATCH_BOM_EXT_UNIQUE_FIELDS, "");
        DEFAULTS.put(BATCH_BOM_ECO_BATCH_SIZE, "100");
        DEFAULTS.put(ECO_DISABLE_GROUP_NO, "false");
    }

    private PdmParamSetHelper() {
    }

    /** The stored value, else the default; null for an unknown key with no row. */
    public static String getParamValue(String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "value",
                new QFilter[] { new QFilter("key", "=", key) });
        for (DynamicObject row : rows) {
            String value = row.getString("value");
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return DEFAULTS.get(key);
    }

    /** 0 when the setting has neither a row nor a default. */
    public static int getIntParamValue(String key) {
        String value = getParamValue(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public static boolean getBooleanParamValue(String key) {
        String value = getParamValue(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
