// Replacement of the outside module kd.mmc.fmm (not the host platform): written for this project.
/*
 * Repeat check of BOM entries by the BOM type's verify dimension and the extension unique fields,
 * and the substitute-part effective mode of an organisation (its setting rows in pdm_paramset, read
 * through the host's query service).
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BOMUniqueUtil {

    /** The dimension when the BOM type names none: material, version and auxiliary property. */
    private static final String DEFAULT_DIMENSION = "entrymaterialid,entryversion,entryauxproperty";
    /** Setting row (entity pdm_paramset) of the substitute-part effective mode. */
    private static final String REP_VALID_MODE = "bom_repValidMode";

    private BOMUniqueUtil() {
    }

    /**
     * The earlier entry this one repeats, or null; records the entry in seen. Two entries repeat when
     * they have the same entry type, the same values of the verify dimension (entry field keys,
     * comma separated; a feature-type row is keyed by its feature type) and extension fields, and
     * valid ranges that overlap. Substitute rows are not checked.
     */
    public static DynamicObject repeatEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> seen,
            DynamicObject entry, Map<String, String> extUniqueFields) {
        if (entry.containsProperty("entryisreplace") && entry.getBoolean("entryisreplace")) {
            return null;
        }
        String entryType = entry.containsProperty("entrytype") ? entry.getString("entrytype") : "";
        String dimension = "B".equals(entryType) ? "featuretype"
                : verifyDimension == null || verifyDimension.trim().isEmpty() ? DEFAULT_DIMENSION : verifyDimension;
        StringBuilder key = new StringBuilder(entryType);
        for (String field : dimension.split(",")) {
            key.append('|').append(value(entry, field.trim()));
        }
        if (extUniqueFields != null) {
            for (String field : extUniqueFields.keySet()) {
                key.append('|').append(value(entry, field));
            }
        }
        List<DynamicObject> same = seen.get(key.toString());
        if (same == null) {
            same = new ArrayList<>(2);
            seen.put(key.toString(), same);
        }
        for (DynamicObject earlier : same) {
            if (overlap(earlier, entry)) {
                return earlier;
            }
        }
        same.add(entry);
        return null;
    }

    /**
     * True when the substitute-part effective mode is on for the organisation: its own setting row
     * (key bom_repValidMode_<org id>) first, else bom_repValidMode; off when neither has a value.
     */
    public static boolean getRepValideMode(Long orgId) {
        String mode = setting(REP_VALID_MODE + "_" + orgId);
        mode = mode == null ? setting(REP_VALID_MODE) : mode;
        return "true".equalsIgnoreCase(mode) || "1".equals(mode);
    }

    private static String setting(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("pdm_paramset", "value",
                new QFilter[] {new QFilter("key", "=", key)});
        String value = row == null ? null : row.getString("value");
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static boolean overlap(DynamicObject a, DynamicObject b) {
        Date aFrom = date(a, "entryvaliddate");
        Date aTo = date(a, "entryinvaliddate");
        Date bFrom = date(b, "entryvaliddate");
        Date bTo = date(b, "entryinvaliddate");
        return !(aTo != null && bFrom != null && aTo.before(bFrom)) && !(bTo != null && aFrom != null && bTo.before(aFrom));
    }

    private static Date date(DynamicObject row, String field) {
        return row.containsProperty(field) ? row.getDate(field) : null;
    }

    private static String value(DynamicObject row, String field) {
        Object v = row.containsProperty(field) ? row.get(field) : null;
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }
}
