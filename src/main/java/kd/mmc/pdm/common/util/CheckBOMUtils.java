/*
 * Validation of BOM rows: the change rows of the batch form (material, auxiliary property, step
 * quantities) and the BOM entries after a batch change (dates, legality, audited material, BOM type
 * fit, replace-group duplicates). Methods returning text give a non-blank message for an error.
 * Rows keyed by feature type (entry type "B", change types F, G, H) carry no material.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;

public class CheckBOMUtils {

    public CheckBOMUtils() {
    }

    /**
     * Each check returns at its first failure and gives "" when the row passes. Feature rows need
     * only a feature type. Other rows need a component, and a replace row (change type "C") also
     * needs the material that replaces it.
     */
    public static String checkEntryMaterial(DynamicObject changeRow, int rowNo) {
        if (isFeatureRow(changeRow)) {
            return MMCUtils.getDynamicObjectDynamicObjectData(changeRow, "featuretype") == null
                    ? String.format(ResManager.loadKDString("组件分录第%s行：请填写特征类型。", "CheckBOMUtils_0",
                            "mmc-pdm-common", new Object[0]), rowNo) : "";
        }
        if (material(changeRow, false) == null) {
            return String.format(ResManager.loadKDString("组件分录第%s行：请填写组件编码。", "CheckBOMUtils_1",
                    "mmc-pdm-common", new Object[0]), rowNo);
        }
        if ("C".equals(changeType(changeRow)) && material(changeRow, true) == null) {
            return String.format(ResManager.loadKDString("组件分录第%s行：请填写替换后的组件编码。", "CheckBOMUtils_2",
                    "mmc-pdm-common", new Object[0]), rowNo);
        }
        return "";
    }

    /** A material that uses auxiliary properties needs one on the row (and on the new material of a replace). */
    public static String checkEntryAuxproperty(DynamicObject changeRow, int rowNo, DynamicObject changeOrgDO) {
        // Messages are appended rather than returned, so a replace row whose old and new materials
        // both lack an auxiliary property reports both.
        StringBuilder msg = new StringBuilder();
        appendAuxMsg(msg, changeRow, rowNo, false);
        if ("C".equals(changeType(changeRow))) {
            appendAuxMsg(msg, changeRow, rowNo, true);
        }
        return msg.toString();
    }

    private static void appendAuxMsg(StringBuilder msg, DynamicObject row, int rowNo, boolean isNew) {
        DynamicObject mat = material(row, isNew);
        String auxKey = isNew ? "new_entryauxproperty" : "entryauxproperty";
        // The rule is checked on the material that material() resolves, while the value is read
        // from the plain or new_ auxiliary field that matches it.
        if (MMCUtils.getDynamicObjectBooleanData(mat, "isuseauxpty")
                && MMCUtils.getDynamicObjectDynamicObjectData(row, auxKey) == null) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行：物料%2$s启用了辅助属性，请填写辅助属性。",
                    "CheckBOMUtils_3", "mmc-pdm-common", new Object[0]), rowNo,
                    MMCUtils.getDynamicObjectStringData(mat, "number")));
        }
    }

    /** row is 0-based. New rows need a positive denominator; step quantities need ordered, gapless ranges. */
    public static String qtyEntryValidate(DynamicObject changeRow, int row) {
        StringBuilder msg = new StringBuilder();
        String type = changeType(changeRow);
        // The denominator defaults to zero when absent, so an empty denominator fails the same way
        // as 0 or a negative one. Only add rows ("A") and feature add rows ("F") are checked here.
        if (("A".equals(type) || "F".equals(type)) && BigDecimal.ZERO.compareTo(
                MMCUtils.getDynamicObjectBigDecimalData(changeRow, "entryqtydenominator", BigDecimal.ZERO)) >= 0) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%s行：用量分母必须大于0。\n", "CheckBOMUtils_4",
                    "mmc-pdm-common", new Object[0]), row + 1));
        }
        // Past this point only step-quantity rows that actually carry the qtyentry collection are
        // checked; every other row returns what the denominator check produced.
        if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(MMCUtils.getDynamicObjectStringData(changeRow, "entryqtytype"))
                || !changeRow.containsProperty("qtyentry")) {
            return msg.toString();
        }
        DynamicObjectCollection steps = changeRow.getDynamicObjectCollection("qtyentry");
        if (steps.isEmpty()) {
            // The step type requires at least one range.
            return msg.append(String.format(ResManager.loadKDString("组件分录第%s行：用量类型为阶梯时，请填写阶梯用量。\n",
                    "CheckBOMUtils_5", "mmc-pdm-common", new Object[0]), row + 1)).toString();
        }
        // lastEnd holds the end of the previous range, so each range must start exactly where the
        // last one ended.
        BigDecimal lastEnd = null;
        for (DynamicObject step : steps) {
            BigDecimal start = MMCUtils.getDynamicObjectBigDecimalData(step, "qtyentrybatchstartqty", BigDecimal.ZERO);
            BigDecimal end = MMCUtils.getDynamicObjectBigDecimalData(step, "qtyentrybatchendqty", BigDecimal.ZERO);
            // Steps are read in collection order and the first bad one ends the check. For
            // example, [0,10] then [10,20] passes; [0,10] then [11,20] fails on the second row
            // because of the gap; [5,5] fails because its start is not below its end.
            if (start.compareTo(end) >= 0 || lastEnd != null && lastEnd.compareTo(start) != 0) {
                return msg.append(String.format(ResManager.loadKDString(
                        "组件分录第%1$s行：阶梯用量第%2$s行的批量范围不连续或起始批量不小于截止批量。\n", "CheckBOMUtils_6",
                        "mmc-pdm-common", new Object[0]), row + 1, step.getInt("seq"))).toString();
            }
            lastEnd = end;
        }
        return msg.toString();
    }

    public static String checkValidDate(DynamicObject bomEntry, int seq) {
        Date valid = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
        Date invalid = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
        // A missing valid date is an error, but a missing invalid date is open-ended and passes.
        // Equal dates also pass because after() is strict.
        if (valid == null) {
            return String.format(ResManager.loadKDString("第%s行组件的生效日期为空。", "CheckBOMUtils_7",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        return invalid != null && valid.after(invalid) ? String.format(ResManager.loadKDString(
                "第%s行组件的生效日期晚于失效日期。", "CheckBOMUtils_8", "mmc-pdm-common", new Object[0]), seq) : "";
    }

    /** The legality of a BOM component row: key, dates, quantity and version. */
    public static String checkEntry(DynamicObject bomInfo, DynamicObject entry, boolean isVersion, int seq,
            DynamicObject changeOrgDO) {
        // Order of checks: key field, dates, denominator, numerator, version. Only the first
        // failure is reported.
        if (isFeatureRow(entry)) {
            if (MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype") == null) {
                return String.format(ResManager.loadKDString("第%s行特征类型不能为空。", "CheckBOMUtils_9",
                        "mmc-pdm-common", new Object[0]), seq);
            }
        } else if (material(entry, false) == null) {
            return String.format(ResManager.loadKDString("第%s行组件编码不能为空。", "CheckBOMUtils_10",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        String dates = checkValidDate(entry, seq);
        if (!dates.isEmpty()) {
            return dates;
        }
        if (BigDecimal.ZERO.compareTo(MMCUtils.getDynamicObjectBigDecimalData(entry, "entryqtydenominator", BigDecimal.ZERO)) >= 0) {
            return String.format(ResManager.loadKDString("第%s行组件的用量分母必须大于0。", "CheckBOMUtils_11",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        // The numerator may be zero, unlike the denominator; only a negative numerator fails.
        if (BigDecimal.ZERO.compareTo(MMCUtils.getDynamicObjectBigDecimalData(entry, "entryqtynumerator", BigDecimal.ZERO)) > 0) {
            return String.format(ResManager.loadKDString("第%s行组件的用量分子不能小于0。", "CheckBOMUtils_12",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
        // A version is only allowed when the caller says the BOM type uses versions.
        if (version != null && !isVersion) {
            return String.format(ResManager.loadKDString("第%s行组件：BOM类型未启用版本，不能填写版本号。", "CheckBOMUtils_13",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        DynamicObject versionMat = MMCUtils.getDynamicObjectDynamicObjectData(version, "material");
        // The version's material and the row's component are compared by primary key, so a version
        // of another material is rejected.
        if (versionMat != null && !MMCUtils.getDynamicObjectPK(versionMat).equals(MMCUtils.getDynamicObjectPK(material(entry, false)))) {
            return String.format(ResManager.loadKDString("第%s行组件的版本号不属于该组件。", "CheckBOMUtils_14",
                    "mmc-pdm-common", new Object[0]), seq);
        }
        return "";
    }

    /**
     * True (a failure) when the material has no audited ("C") and enabled ("1") record: the material
     * itself for purpose "B", else its production info, which must belong to the org (orgPk > 0).
     */
    public static boolean checkMaterialIsAudit(DynamicObject row, long orgPk, String purpose) {
        boolean isNew = checkUseNewField(row);
        // Purpose "B" checks the resolved bd_material record. Other purposes check the
        // production-info field itself, plain or new_ as checkUseNewField decides.
        DynamicObject record = "B".equals(purpose) ? material(row, isNew)
                : MMCUtils.getDynamicObjectDynamicObjectData(row, isNew ? "new_entrymaterial" : "entrymaterial");
        if (record == null || !"C".equals(MMCUtils.getDynamicObjectStringData(record, "status"))
                || !"1".equals(MMCUtils.getDynamicObjectStringData(record, "enable"))) {
            return true;
        }
        DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(record, "createorg");
        // The org test applies only to purposes other than "B", and only when orgPk is positive
        // and the record has a create org. A differing create org then counts as a failure.
        return !"B".equals(purpose) && orgPk > 0 && org != null && MMCUtils.getDynamicObjectPK(org) != orgPk;
    }

    /** True when the row holds its material in the new_ fields (a replacement row). */
    public static boolean checkUseNewField(DynamicObject row) {
        // Both conditions are needed: a replace row whose new material is still empty is checked
        // on its old fields.
        return "C".equals(changeType(row)) && material(row, true) != null;
    }

    /**
     * False for a mismatch, with the message written to msg: a component is needed, and BOM types
     * other than purpose "B" build from production info, so the material must have some.
     */
    public static boolean checkBomTypeMatchMaterial(DynamicObject material, DynamicObject bomType, int row,
            StringBuilder msg) {
        if (material == null) {
            msg.append(String.format(ResManager.loadKDString("新增失败，第%s行组件编码不能为空。", "CheckBOMUtils_15",
                    "mmc-pdm-common", new Object[0]), row));
            return false;
        }
        // For purposes other than "B" an existence query on bd_materialmftinfo, matched by
        // masterid, decides whether production info exists.
        if (!"B".equals(MMCUtils.getDynamicObjectStringData(bomType, "purpose")) && !QueryServiceHelper.exists(
                "bd_materialmftinfo", new QFilter[] {new QFilter("masterid", "=", material.getPkValue())})) {
            msg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件[%2$s]没有物料生产信息，与BOM类型[%3$s]不匹配。",
                    "CheckBOMUtils_16", "mmc-pdm-common", new Object[0]), row,
                    MMCUtils.getDynamicObjectStringData(material, "number"),
                    MMCUtils.getDynamicObjectStringData(bomType, "number")));
            return false;
        }
        return true;
    }

    /**
     * Compares the replacement (new_ material, version, auxiliary property) with the other rows of
     * the replace group: 0 no conflict; 1 the same combination under a priority of a replaced row;
     * 2 the same combination under another priority.
     */
    public int checkBomReplaceEntryNewEntry(DynamicObject bomInfo, DynamicObjectCollection bomEntries,
            DynamicObject replaceRow, String replaceGroup, Object option) {
        // Without a group name or a list of entries there is nothing to compare against, so no
        // conflict is reported.
        if (replaceGroup == null || replaceGroup.trim().isEmpty() || bomEntries == null) {
            return 0;
        }
        // Both keys have the form material:version:auxiliary property. Rows in bomEntries hold
        // their values in the plain fields, so they are keyed with isNew false in both loops.
        String oldKey = key(replaceRow, false);
        String newKey = key(replaceRow, true);
        // First pass: gather the priorities under which the replaced combination occurs in the
        // group.
        Set<Integer> replacedPriorities = new HashSet<Integer>();
        for (DynamicObject e : bomEntries) {
            if (replaceGroup.equals(e.getString("entryreplacegroup")) && oldKey.equals(key(e, false))) {
                replacedPriorities.add(MMCUtils.getDynamicObjectIntegerData(e, "entryreplacepriority"));
            }
        }
        int result = 0;
        // Second pass: look for rows that already hold the replacement combination. Example: group
        // G1 has M1 at priority 1 and the replacement is M2. If M2 also sits at priority 1 the
        // result is 1; if M2 sits only at priority 2 the result is 2.
        for (DynamicObject e : bomEntries) {
            if (replaceGroup.equals(e.getString("entryreplacegroup")) && newKey.equals(key(e, false))) {
                if (replacedPriorities.contains(MMCUtils.getDynamicObjectIntegerData(e, "entryreplacepriority"))) {
                    // A match on a replaced priority outranks the other case, so it returns at
                    // once. A result of 2 keeps scanning in case a 1 follows.
                    return 1;
                }
                result = 2;
            }
        }
        return result;
    }

    /**
     * Version and auxiliary property are part of the key, so the same material with another
     * version counts as a different combination.
     */
    private static String key(DynamicObject row, boolean isNew) {
        String prefix = isNew ? "new_" : "";
        return MMCUtils.getDynamicObjectPK(material(row, isNew)) + ":"
                + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entryversion")) + ":"
                + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entryauxproperty"));
    }

    /** The material (bd_material) of the row: its material id, else the master of its production info. */
    private static DynamicObject material(DynamicObject row, boolean isNew) {
        String prefix = isNew ? "new_" : "";
        DynamicObject mat = MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterialid");
        // A row may fill either the material id field or the production-info field. In the second
        // case the bd_material is reached through that record's masterid.
        return mat != null ? mat : MMCUtils.getDynamicObjectDynamicObjectData(
                MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterial"), "masterid");
    }

    private static String changeType(DynamicObject row) {
        return MMCUtils.getDynamicObjectStringData(row, "changetype");
    }

    private static boolean isFeatureRow(DynamicObject row) {
        // A blank change type marks a plain BOM entry rather than a change row; such an entry
        // counts as a feature row when its entry type is "B". The && binds before the ||s, so the
        // entry type is read only for a blank change type.
        String type = changeType(row);
        return "F".equals(type) || "G".equals(type) || "H".equals(type)
                || type.isEmpty() && "B".equals(MMCUtils.getDynamicObjectStringData(row, "entrytype"));
    }
}
