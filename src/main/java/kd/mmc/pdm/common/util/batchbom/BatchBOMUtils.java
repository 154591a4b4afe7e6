/*
 * Helpers of the batch BOM change: the extension unique-field and ECO batch-size settings, duplicate
 * keys and messages, field lists of a modify or replace, derived dates, and the release of the BOM
 * locks a run took.
 */
package kd.mmc.pdm.common.util.batchbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.mutex.DataMutex;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public final class BatchBOMUtils {

    /** Entry fields that identify the component; a modify or replace never copies them. */
    private static final List<String> KEY_FIELDS = Arrays.asList("id", "seq", "entrymaterial", "entrymaterialid",
            "entryversion", "entryauxproperty", "featuretype", "entrytype");

    private BatchBOMUtils() {
    }

    /**
     * The extension unique fields of BOM entries from the parameter store (setting
     * PdmParamSetHelper.BATCH_BOM_EXT_UNIQUE_FIELDS, "field" or "field:caption" items separated by
     * commas): entry field key -> caption (the key when no caption is given), in setting order.
     * Never null; empty when the setting is blank.
     */
    public static Map<String, String> getParamExtUniqueFields() {
        Map<String, String> fields = new LinkedHashMap<String, String>(4);
        String setting = PdmParamSetHelper.getParamValue(
                PdmParamSetHelper.BATCH_BOM_EXT_UNIQUE_FIELDS);
        for (String item : setting == null ? new String[0] : setting.split(",")) {
            int cut = item.indexOf(':');
            String key = (cut < 0 ? item : item.substring(0, cut)).trim();
            if (!key.isEmpty()) {
                fields.put(key, cut < 0 ? key : item.substring(cut + 1).trim());
            }
        }
        return fields;
    }

    /** Appends the change row's extension-field values to the duplicate key. */
    public static void appendUniqueStr(Map<String, String> extUniqueFields, StringBuilder key, DynamicObject changeRow) {
        for (String field : getExtFields(extUniqueFields)) {
            key.append(':').append(extValue(changeRow, field));
        }
    }

    /** BOMs per engineering-change document; always > 0. */
    public static int getParamBatchBOMEcoBatchSize() {
        int size = PdmParamSetHelper.getIntParamValue(PdmParamSetHelper.BATCH_BOM_ECO_BATCH_SIZE);
        return size > 0 ? size : 100;
    }

    /** Releases the "modify" locks on the BOMs that the run locked. */
    public static void batchReleaseMutex(DynamicObjectCollection boms) {
        if (boms == null || boms.isEmpty()) {
            return;
        }
        List<Map<String, Object>> requests = new ArrayList<>(boms.size());
        for (DynamicObject bom : boms) {
            if (bom == null) {
                continue;
            }
            Map<String, Object> request = new HashMap<>(8);
            request.put("dataObjId", String.valueOf(bom.getPkValue()));
            request.put("groupId", "default_netctrl");
            request.put("entityKey", "pdm_mftbom");
            request.put("operationKey", "modify");
            requests.add(request);
        }
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchrelease(requests);
        }
    }

    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry,
            MainEntityType dataEntityType, Map<String, String> extUniqueFields, String checkRepeat, String changeType) {
        String when = "C".equals(changeType) ? ResManager.loadKDString("替换后，", "BatchBOMUtils_0", "mmc-pdm-common", new Object[0])
                : "B".equals(changeType) || "H".equals(changeType) ? ResManager.loadKDString("修改后，", "BatchBOMUtils_1", "mmc-pdm-common", new Object[0])
                : "A".equals(changeType) || "F".equals(changeType) ? ResManager.loadKDString("新增后，", "BatchBOMUtils_2", "mmc-pdm-common", new Object[0])
                : "";
        StringBuilder dims = new StringBuilder(verifyDimension == null || verifyDimension.trim().isEmpty()
                ? ResManager.loadKDString("物料,版本,辅助属性", "BatchBOMUtils_3", "mmc-pdm-common", new Object[0]) : verifyDimension);
        for (String field : getExtFields(extUniqueFields)) {
            dims.append(dims.length() > 0 ? "," : "").append(field);
        }
        return String.format(ResManager.loadKDString("%1$s第%2$s行组件[%3$s]按校验维度[%4$s]重复%5$s", "BatchBOMUtils_4",
                "mmc-pdm-common", new Object[0]), when, entry.getInt("seq"), entryName(entry), dims,
                "C".equals(checkRepeat) ? ResManager.loadKDString("，不允许保存。", "BatchBOMUtils_5", "mmc-pdm-common", new Object[0]) : "。");
    }

    /** The material number of a BOM entry, or its feature type number for a feature-type row. */
    private static String entryName(DynamicObject entry) {
        DynamicObject mat = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (mat == null) {
            mat = MMCUtils.getDynamicObjectDynamicObjectData(
                    MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial"), "masterid");
        }
        if (mat == null) {
            mat = MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype");
        }
        return MMCUtils.getDynamicObjectStringData(mat, "number");
    }

    /** The invalid date an invalidate row (D) writes; may be null. */
    public static Date getInvalidityDateFromChangeEntry(DynamicObject changeRow) {
        // An invalidate row (D) only leaves its valid date editable: the component stops at that date.
        return MMCUtils.getDynamicObjectDateData(changeRow, "entryvaliddate");
    }

    /** False when invalidDate lies outside the entry's valid/invalid range. */
    public static boolean checkInvalidDate(DynamicObject bomEntry, Date invalidDate) {
        if (invalidDate == null) {
            return false;
        }
        Date valid = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
        Date invalid = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
        return !(valid != null && invalidDate.before(valid)) && !(invalid != null && invalidDate.after(invalid));
    }

    /** True when the extension unique fields of the BOM entry and the change row agree. */
    public static boolean checkExtUniqueFieldValue(Map<String, String> extUniqueFields, DynamicObject bomEntry,
            DynamicObject changeRow) {
        for (String field : getExtFields(extUniqueFields)) {
            if (bomEntry.containsProperty(field) && changeRow.containsProperty(field)
                    && !extValue(bomEntry, field).equals(extValue(changeRow, field))) {
                return false;
            }
        }
        return true;
    }

    public static List<String> getModifyFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
            DynamicObject bomInfo) {
        List<String> fields = new ArrayList<>(16);
        if (modifyField == null || properties == null) {
            return fields;
        }
        for (String name : modifyField) {
            String field = name.contains("_ctrl") || name.contains("_qty") || name.contains("_set")
                    ? name.substring(0, name.indexOf('_')) : name;
            if (!KEY_FIELDS.contains(field) && !fields.contains(field) && properties.containsKey(field)) {
                fields.add(field);
            }
        }
        // the quantity follows its numerator and denominator
        if ((fields.contains("entryqtynumerator") || fields.contains("entryqtydenominator"))
                && properties.containsKey("entryqty") && !fields.contains("entryqty")) {
            fields.add("entryqty");
        }
        // configured codes are edited on sale BOMs only
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "type");
        if (!MMCUtils.getDynamicObjectBooleanData(type, "issalebom")) {
            fields.remove("entryconfiguredcode");
        }
        return fields;
    }

    public static List<String> getReplaceFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
            DynamicObject bomInfo) {
        // As the modify list, but the replacement starts at the change's valid date and keeps the end
        // of the row it replaces.
        List<String> fields = getModifyFieldList(modifyField, properties, bomInfo);
        fields.remove("entryinvaliddate");
        if (!fields.contains("entryvaliddate") && properties != null && properties.containsKey("entryvaliddate")) {
            fields.add("entryvaliddate");
        }
        return fields;
    }

    /** The invalid date of the old replace group derived from the new row's valid date. */
    public static Date getNewEntryValidDate(Date validTime) {
        // one second before the new group starts, so that the two groups never overlap
        return validTime == null ? null : new Date(validTime.getTime() - 1000L);
    }

    public static void setExtFieldValue(Map<String, String> extUniqueFields, DynamicObject opEntry,
            DynamicObject newEntry) {
        for (String field : getExtFields(extUniqueFields)) {
            String source = newEntry.containsProperty("new_" + field) ? "new_" + field : field;
            if (opEntry.containsProperty(field) && newEntry.containsProperty(source)) {
                opEntry.set(field, newEntry.get(source));
            }
        }
    }

    /** The names of the extension fields; never null. */
    public static Set<String> getExtFields(Map<String, String> extUniqueFields) {
        return extUniqueFields == null ? Collections.<String>emptySet() : new LinkedHashSet<>(extUniqueFields.keySet());
    }

    /** The value of an extension field as text: a reference by its pk, a number without trailing zeros. */
    private static String extValue(DynamicObject row, String field) {
        Object value = row == null || !row.containsProperty(field) ? null : row.get(field);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
