/*
 * Business rules of the batch BOM change: on the form, the rule and work-control defaults, the
 * material and feature-type defaults of a row and the detail tabs; in the run, the checks of a BOM
 * and a change row and the delete (E) and feature-type (F, G, H) changes applied to a BOM in memory.
 * Boolean checks named check* return true for a failure unless noted.
 */
package kd.mmc.pdm.business.mftbom.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * Validates batch BOM change rows and applies them to a BOM held in memory, and fills form
 * defaults for those rows. The form helpers write the values of a new component row to the header
 * controls and lock the dependent ones. They also fill a row from its chosen material or feature
 * type and switch the detail tabs. The run methods find BOM entries by a
 * material:version:auxiliary-property key, or by feature type for rows of entry type "B". They
 * report each failure by appending localized text to the caller's StringBuilder, and renumber seq
 * from 1 after a removal. Substitutes removed along with a deleted component are kept in a
 * per-instance map, which the caller reads after the deletes.
 */
public class BatchBomEditBusiness {

    /** The BOM type's configtype of a feature-configured BOM, the only kind that may hold option classes. */
    private static final String CONFIGTYPE_FEATURE = "C";

    /**
     * Written only by handleDelEntry and read through getBomEntryReplaceMap. A later delete on a
     * BOM with the same number overwrites the earlier list, so the caller must read it between
     * BOMs if both are needed.
     */
    private final Map<String, List<DynamicObject>> bomEntryReplaceMap = new HashMap<>(4);

    public BatchBomEditBusiness() {
    }

    /** Queries the change's standard rule and work-control values and writes them to the page. */
    public void initRuleAndWorkControlV(IFormView view, String changeType) {
        // The standard values are those of a new BOM component; each goes to its header control.
        DynamicObject standard = ORM.create().newDynamicObject("pdm_mftbom")
                .getDynamicObjectCollection("entry").addNew();
        IDataModel model = view.getModel();
        // The header writes sit inside the model's beginInit/endInit bracket, so they load as
        // initial values rather than as edits made on the page.
        model.beginInit();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            // replace drops every "_ctrl" in the name, so "entryunit_ctrl" maps to "entryunit".
            // Only control properties ending in "_ctrl" whose base name exists on the new
            // component row receive a value.
            String base = p.getName().replace("_ctrl", "");
            if (p.getName().endsWith("_ctrl") && standard.containsProperty(base)) {
                model.setValue(p.getName(), standard.get(base));
            }
        }
        model.endInit();
        // Controls whose condition the standard values leave unmet start locked.
        String ownerType = (String) model.getValue("entryownertype_ctrl");
        // The owner control stays open only when the owner type is supplier or customer; any other
        // value, including null, locks it.
        if (!MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equals(ownerType)
                && !MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equals(ownerType)) {
            view.setEnable(Boolean.FALSE, "entryowner_ctrl");
        }
        // Warehouse and location depend on a supply organisation, so they start locked when the
        // standard value leaves it empty.
        if (model.getValue("entrysupplyorg_ctrl") == null) {
            view.setEnable(Boolean.FALSE, "entrywarehouse_ctrl", "entrylocation_ctrl");
        }
        // Without stock allocation, the three transfer-out controls are both locked and hidden.
        if (!Boolean.TRUE.equals(model.getValue("entryisstockalloc_ctrl"))) {
            view.setEnable(Boolean.FALSE, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
            view.setVisible(Boolean.FALSE, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
        }
        // A bulk material has its issue mode locked.
        if (Boolean.TRUE.equals(model.getValue("entryisbulkmaterial_ctrl"))) {
            view.setEnable(Boolean.FALSE, "entryissuemode_ctrl");
        }
    }

    /** True when the material's manufacturing info does not fit the BOM type; the reason goes to msg. */
    public boolean checkBomMatMftInfo(DynamicObject bomType, DynamicObject changeRow, String changeType,
            StringBuilder msg, String opChangeType) {
        // Rows keyed by feature type carry no material; BOM types of purpose "B" build from the material itself.
        if ("F".equals(changeType) || "G".equals(changeType) || "H".equals(changeType)
                || "B".equals(MMCUtils.getDynamicObjectStringData(bomType, "purpose"))) {
            return false;
        }
        // && binds tighter than ||, so this reads !fill("") || ("C" && !fill("new_")). The "new_"
        // side is filled only when the current side succeeded and the operation is a replace (C).
        // Both calls may write the production info into the row as a side effect.
        return !fillMftInfo(changeRow, "", msg) || "C".equals(opChangeType) && !fillMftInfo(changeRow, "new_", msg);
    }

    /** Applies a delete row (E) to the BOM; true on success. Fills the replace map. */
    public boolean handleDelEntry(DynamicObject bom, DynamicObject changeRow, StringBuilder msg,
            List<String> modifyField, String changeType, DynamicObject changeOrgDO) {
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        String purpose = MMCUtils.getDynamicObjectStringData(MMCUtils.getDynamicObjectDynamicObjectData(bom, "type"), "purpose");
        // For purpose "B" the key uses the row's material directly; otherwise it uses the master
        // of its production info.
        String key = rowKey(changeRow, purpose);
        int row = changeRow.getInt("seq");
        String number = MMCUtils.getDynamicObjectStringData(material(changeRow), "number");
        DynamicObjectCollection matched = new DynamicObjectCollection();
        Set<String> groups = new HashSet<>(4);
        // Feature-type rows (entrytype "B") and substitute rows are never matched directly. The
        // replace groups of the matched rows are collected here so that their substitutes can be
        // found.
        for (DynamicObject entry : entries) {
            if (!"B".equals(entry.getString("entrytype")) && !entry.getBoolean("entryisreplace")
                    && key.equals(rowKey(entry, purpose))) {
                matched.add(entry);
                groups.add(entry.getString("entryreplacegroup"));
            }
        }
        if (matched.isEmpty()) {
            msg.append(String.format(ResManager.loadKDString("删除失败，第%1$s行组件[%2$s]在BOM中不存在。", "BatchBomEditBusiness_0",
                    "mmc-pdm-business", new Object[0]), row, number));
            return false;
        }
        // This only gates the delete. When the change row has a configured code, one matched entry
        // must carry it, yet every matched entry is removed below.
        if (checkBomEntryConfCode(changeRow, matched)) {
            msg.append(String.format(ResManager.loadKDString("删除失败，第%1$s行组件[%2$s]对应配置在BOM中不存在。",
                    "BatchBomEditBusiness_1", "mmc-pdm-business", new Object[0]), row, number));
            return false;
        }
        // the substitutes of a deleted main component go with it
        List<DynamicObject> substitutes = new ArrayList<>(4);
        for (DynamicObject entry : entries) {
            String group = entry.getString("entryreplacegroup");
            // Blank or null groups are skipped, so entries without a replace group are never swept
            // in. Example: matched main in group "G1", plus two other entries in "G1", gives two
            // substitutes.
            if (!matched.contains(entry) && group != null && !group.trim().isEmpty() && groups.contains(group)) {
                substitutes.add(entry);
            }
        }
        // Nothing has been removed yet, so a refusal leaves the BOM untouched. Example: 3 entries
        // with 1 match and 2 substitutes gives 3 >= 3, which is refused.
        if (matched.size() + substitutes.size() >= entries.size()) {
            msg.append(String.format(ResManager.loadKDString("删除失败，删除第%1$s行组件[%2$s]后BOM没有组件。",
                    "BatchBomEditBusiness_2", "mmc-pdm-business", new Object[0]), row, number));
            return false;
        }
        entries.removeAll(matched);
        entries.removeAll(substitutes);
        // Removal leaves gaps in seq; renumbering restores 1..n in collection order.
        renumber(entries);
        if (!substitutes.isEmpty()) {
            this.bomEntryReplaceMap.put(bom.getString("number"), substitutes);
        }
        return true;
    }

    /** Entries taken out of replace groups by handleDelEntry, keyed by BOM number. */
    public Map<String, List<DynamicObject>> getBomEntryReplaceMap() {
        return this.bomEntryReplaceMap;
    }

    /** Applies a feature-type row (F, G, H) to the BOM; true on success. */
    public boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bom, DynamicObject changeRow,
            StringBuilder msg, List<String> modifyField, String changeType, DynamicObject changeOrgDO,
            Map<String, String> extUniqueFields) {
        int row = changeRow.getInt("seq");
        DynamicObject featureType = MMCUtils.getDynamicObjectDynamicObjectData(changeRow, "featuretype");
        if (featureType == null) {
            msg.append(String.format(ResManager.loadKDString("第%s行特征类型不能为空。", "BatchBomEditBusiness_3",
                    "mmc-pdm-business", new Object[0]), row));
            return false;
        }
        String number = MMCUtils.getDynamicObjectStringData(featureType, "number");
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        List<DynamicObject> matched = new ArrayList<>(4);
        for (DynamicObject entry : entries) {
            // An entry matches on type "B", the same feature-type primary key, and equal extended
            // unique fields as BatchBOMUtils judges them.
            if ("B".equals(entry.getString("entrytype"))
                    && MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype"))
                            .equals(featureType.getPkValue())
                    && BatchBOMUtils.checkExtUniqueFieldValue(extUniqueFields, entry, changeRow)) {
                matched.add(entry);
            }
        }
        // The operation word shared by every message of this method: add for F, delete for G, and
        // modify otherwise.
        String op = "F".equals(changeType)
                ? ResManager.loadKDString("新增", "BatchBomEditBusiness_4", "mmc-pdm-business", new Object[0])
                : "G".equals(changeType) ? ResManager.loadKDString("删除", "BatchBomEditBusiness_5", "mmc-pdm-business", new Object[0])
                : ResManager.loadKDString("修改", "BatchBomEditBusiness_6", "mmc-pdm-business", new Object[0]);
        // An add (F) needs no existing match, while G and H need one. F with a match fails as
        // "already exists"; G or H without one fails as "does not exist".
        if ("F".equals(changeType) == !matched.isEmpty()) {
            msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行特征类型[%3$s]在BOM中%4$s。",
                    "BatchBomEditBusiness_7", "mmc-pdm-business", new Object[0]), op, row, number,
                    matched.isEmpty() ? ResManager.loadKDString("不存在", "BatchBomEditBusiness_8", "mmc-pdm-business", new Object[0])
                            : ResManager.loadKDString("已存在", "BatchBomEditBusiness_9", "mmc-pdm-business", new Object[0])));
            return false;
        }
        if ("F".equals(changeType)) {
            // addNew appends, so the new row's seq equals the new size, making it the last row.
            // Entry type is forced to "B" after copying so the change row cannot override it.
            DynamicObject added = entries.addNew();
            copyRow(changeRow, added, null);
            added.set("entrytype", "B");
            added.set("seq", entries.size());
            matched.add(added);
        } else if ("G".equals(changeType)) {
            // Same empty-BOM guard as the component delete. A successful delete returns without
            // the entry checks below, since no remaining row changed.
            if (matched.size() >= entries.size()) {
                msg.append(String.format(ResManager.loadKDString("删除失败，删除第%1$s行特征类型[%2$s]后BOM没有组件。",
                        "BatchBomEditBusiness_10", "mmc-pdm-business", new Object[0]), row, number));
                return false;
            }
            entries.removeAll(matched);
            renumber(entries);
            return true;
        } else {
            // Only the fields named by getModifyFieldList are copied onto each matched entry.
            List<String> fields = BatchBOMUtils.getModifyFieldList(modifyField,
                    entries.getDynamicObjectType().getProperties(), bom);
            for (DynamicObject entry : matched) {
                copyRow(changeRow, entry, fields);
            }
        }
        boolean isVersion = MMCUtils.getDynamicObjectBooleanData(MMCUtils.getDynamicObjectDynamicObjectData(bom, "type"), "isversion");
        // Each added or modified entry is checked at its own seq, and the first non-empty result
        // fails the row. By then the BOM has already been changed in memory.
        for (DynamicObject entry : matched) {
            String info = CheckBOMUtils.checkEntry(bom, entry, isVersion, entry.getInt("seq"), changeOrgDO);
            if (!info.isEmpty()) {
                msg.append(String.format(ResManager.loadKDString("%1$s特征类型后，BOM%2$s", "BatchBomEditBusiness_11",
                        "mmc-pdm-business", new Object[0]), op, info));
                return false;
            }
        }
        return true;
    }

    /** True when a configuration BOM that is not feature-configured would get option classes. */
    public boolean checkBomTypeEntryType(DynamicObject bom, String changeType) {
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
        // A feature-configured type may hold option classes, so it passes before any other test.
        if (CONFIGTYPE_FEATURE.equals(MMCUtils.getDynamicObjectStringData(type, "configtype"))) {
            return false;
        }
        // For any other type, a feature-type change fails outright, as does an existing
        // feature-type entry.
        if ("F".equals(changeType) || "G".equals(changeType) || "H".equals(changeType)) {
            return true;
        }
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            if ("B".equals(entry.getString("entrytype"))) {
                return true;
            }
        }
        return false;
    }

    /** True when the change row's configuration matches none of the matched entries. */
    public boolean checkBomEntryConfCode(DynamicObject changeRow, DynamicObjectCollection matchedEntries) {
        String code = MMCUtils.getDynamicObjectStringData(changeRow, "entryconfiguredcode");
        // A row without a configured code places no restriction, so it never fails here.
        if (code.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : matchedEntries) {
            if (code.equals(MMCUtils.getDynamicObjectStringData(entry, "entryconfiguredcode"))) {
                return false;
            }
        }
        return true;
    }

    /** The wording of an operation type ("A" add, "C" replace) for messages. */
    public String getOpTypeMsg(String opType) {
        // Any value other than "A" or "C" gets the generic "change component" wording.
        return "A".equals(opType)
                ? ResManager.loadKDString("新增组件", "BatchBomEditBusiness_12", "mmc-pdm-business", new Object[0])
                : "C".equals(opType) ? ResManager.loadKDString("替换组件", "BatchBomEditBusiness_13", "mmc-pdm-business", new Object[0])
                : ResManager.loadKDString("变更组件", "BatchBomEditBusiness_14", "mmc-pdm-business", new Object[0]);
    }

    /** Fills the row's material-info field (targetField) and its dependents from the chosen material. */
    public void setEntryMaterialInfoByMaterial(IFormView view, IDataModel model, Long changeOrg,
            ChangeData changeData, String propertyName, String targetField, DynamicObject bomType) {
        int row = changeData.getRowIndex();
        // A negative index means the event did not come from a table row, so nothing is written.
        if (row < 0) {
            return;
        }
        // The "new_" prefix of the target field decides which side of a replace row the version
        // and auxiliary-property fields belong to.
        String prefix = targetField.startsWith("new_") ? "new_" : "";
        // Clearing the material leaves both keys null, so the info, version and auxiliary property
        // are all blanked below.
        Object material = changeData.getNewValue() instanceof DynamicObject
                ? ((DynamicObject) changeData.getNewValue()).getPkValue() : null;
        Object infoPk = null;
        Object versionPk = null;
        if (material != null) {
            // The manufacturing info of the change organisation, else of any organisation.
            QFilter byMaterial = new QFilter("masterid", "=", material);
            DynamicObjectCollection infos = QueryServiceHelper.query("bd_materialmftinfo", "id",
                    new QFilter[] {byMaterial, new QFilter("createorg", "=", changeOrg)});
            // If the change organisation has no production info, info from any organisation is
            // used; the first id returned wins.
            if (infos.isEmpty()) {
                infos = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[] {byMaterial});
            }
            infoPk = infos.isEmpty() ? null : infos.get(0).get("id");
            // The first type-A version of the material under the BOM type's version rule.
            List<QFilter> filters = new ArrayList<QFilter>(3);
            filters.add(new QFilter("material", "=", material));
            filters.add(new QFilter("type", "=", "A"));
            // The version-rule filter is added only for a versioned BOM type with a non-zero rule;
            // otherwise any type-A version of the material qualifies.
            if (bomType != null && bomType.getBoolean("isversion") && bomType.getLong("versionrule") != 0L) {
                filters.add(new QFilter("bomversionrule", "=", bomType.getLong("versionrule")));
            }
            DynamicObjectCollection versions = QueryServiceHelper.query("bd_materialversion", "id",
                    filters.toArray(new QFilter[0]));
            versionPk = versions.isEmpty() ? null : versions.get(0).get("id");
        }
        model.setValue(targetField, infoPk, row);
        model.setValue(prefix + "entryversion", versionPk, row);
        // The auxiliary property is cleared because it belongs to the previous material.
        model.setValue(prefix + "entryauxproperty", null, row);
        DynamicObject info = (DynamicObject) model.getValue(targetField, row);
        // The info is read back from the model after it was set. Backflush is copied only on the
        // current side ("" prefix), and only when the info gives a non-empty value.
        String backflush = info == null || !prefix.isEmpty() ? null : info.getString("isbackflush");
        if (!MMCUtils.isEmptyString(backflush)) {
            model.setValue("entryisbackflush", backflush, row);
        }
    }

    /** Fills the row's defaults from the chosen feature type. */
    public void setDefaultValueByFeatureType(IDataModel model, ChangeData changeData, int rowIndex) {
        DynamicObject featureType = changeData.getNewValue() instanceof DynamicObject
                ? (DynamicObject) changeData.getNewValue() : null;
        if (featureType == null || rowIndex < 0) {
            return;
        }
        // Each default overwrites the row only when the feature type has a value, so empty fields
        // keep what the row already held.
        String attr = featureType.getString("materialattr");
        if (!MMCUtils.isEmptyString(attr)) {
            model.setValue("entrymaterialattr", attr, rowIndex);
        }
        String issueMode = featureType.getString("issuemode");
        if (!MMCUtils.isEmptyString(issueMode)) {
            model.setValue("entryissuemode", issueMode, rowIndex);
        }
        if (featureType.getDynamicObject("unit") != null) {
            model.setValue("entryunit", featureType.getDynamicObject("unit"), rowIndex);
        }
    }

    /** Non-empty text when the row's component is not legal for the BOM purpose. */
    public static String checkEntryLegal(String purpose, DynamicObject row, String opType) {
        // A replace (C) checks the new component; other operations check the current one.
        String prefix = "C".equals(opType) ? "new_" : "";
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterialid");
        if (material == null) {
            material = MMCUtils.getDynamicObjectDynamicObjectData(
                    MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterial"), "masterid");
        }
        if (material == null) {
            return ResManager.loadKDString("不能为空。", "BatchBomEditBusiness_15", "mmc-pdm-business", new Object[0]);
        }
        String number = MMCUtils.getDynamicObjectStringData(material, "number");
        if (MMCUtils.getDynamicObjectBooleanData(material, "isvariant")) {
            return String.format(ResManager.loadKDString("“%s”是变式物料，不能作为BOM组件。", "BatchBomEditBusiness_16",
                    "mmc-pdm-business", new Object[0]), number);
        }
        // The enable test applies only when the material object carries that property, and any
        // value other than "1" counts as disabled.
        if (material.containsProperty("enable") && !"1".equals(material.getString("enable"))) {
            return String.format(ResManager.loadKDString("“%s”已禁用。", "BatchBomEditBusiness_17",
                    "mmc-pdm-business", new Object[0]), number);
        }
        // Purpose "B" builds from the material itself, so it alone may lack production info. The
        // empty string means the row is legal.
        if (!"B".equals(purpose) && MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterial") == null) {
            return String.format(ResManager.loadKDString("“%s”没有物料生产信息。", "BatchBomEditBusiness_18",
                    "mmc-pdm-business", new Object[0]), number);
        }
        return "";
    }

    /** Shows the match-control or characteristic-rule tab for the row (-1: none). */
    public static void showTabPage(IFormView view, IDataModel model, int entryRowIndex, String tabPageKey) {
        // entryseq_rulctl names the row (1-based) whose rules the tab shows and the rule picker reads.
        boolean rule = "tabpage_chararule".equalsIgnoreCase(tabPageKey);
        // entryseq_rulctl is 1-based with 0 for no row: row index 2 writes 3, and index -1 writes
        // 0 and hides the panel.
        view.setVisible(Boolean.valueOf(entryRowIndex >= 0), rule ? "flex_chararule" : "flex_matchctlentry");
        model.beginInit();
        model.setValue("entryseq_rulctl", entryRowIndex >= 0 ? entryRowIndex + 1 : 0);
        model.endInit();
        if (entryRowIndex >= 0) {
            if (rule) {
                view.updateView("subentryentity");
            } else {
                view.updateView("entryconfiguredcode", entryRowIndex);
            }
        }
    }

    /** Shows the workstation tab for the row (-1: none). */
    public static void showTabPageWS(IFormView view, IDataModel model, int entryRowIndex) {
        // With no selected row the panel is hidden and a tip asks for a row. Otherwise the
        // workstation entries are refreshed.
        view.setVisible(Boolean.valueOf(entryRowIndex >= 0), "flex_workstation");
        if (entryRowIndex < 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行组件。",
                    "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin", new Object[0]));
            return;
        }
        view.updateView("workstationentry");
    }

    /** Fills the row's production info (prefix "" or "new_") from its material; false with a message when it has none. */
    private static boolean fillMftInfo(DynamicObject row, String prefix, StringBuilder msg) {
        // Already-filled info needs no lookup. A row without any material also passes, because
        // emptiness is reported elsewhere.
        if (MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterial") != null) {
            return true;
        }
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, prefix + "entrymaterialid");
        if (material == null) {
            return true;
        }
        // Production info is looked up from any organisation by the material master, and its id is
        // written into the row.
        DynamicObject info = QueryServiceHelper.queryOne("bd_materialmftinfo", "id",
                new QFilter[] {new QFilter("masterid", "=", material.getPkValue())});
        if (info == null) {
            msg.append(String.format(ResManager.loadKDString("第%1$s行组件[%2$s]没有物料生产信息。", "BatchBomEditBusiness_19",
                    "mmc-pdm-business", new Object[0]), row.getInt("seq"), material.getString("number")));
            return false;
        }
        row.set(prefix + "entrymaterial", info.get("id"));
        return true;
    }

    private static DynamicObject material(DynamicObject row) {
        // Prefers the row's material and falls back to the master of its production info, giving
        // the number used in delete messages.
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterialid");
        return material != null ? material : MMCUtils.getDynamicObjectDynamicObjectData(
                MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterial"), "masterid");
    }

    /** material:version:auxiliary property; the material is taken as the BOM type's purpose says. */
    private static String rowKey(DynamicObject row, String purpose) {
        DynamicObject material = "B".equals(purpose) ? MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterialid")
                : MMCUtils.getDynamicObjectDynamicObjectData(MMCUtils.getDynamicObjectDynamicObjectData(row, "entrymaterial"), "masterid");
        // Two rows match only when material, version and auxiliary-property primary keys all
        // agree.
        return MMCUtils.getDynamicObjectPK(material) + ":"
                + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(row, "entryversion")) + ":"
                + MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(row, "entryauxproperty"));
    }

    /** Copies the fields (null: every field both rows have) of a change row; child rows are rebuilt. */
    private static void copyRow(DynamicObject from, DynamicObject to, List<String> fields) {
        for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // id and seq are never copied, so a copied row keeps its own identity and position. A
            // field list, when given, restricts copying to the named fields.
            if ("id".equals(name) || "seq".equals(name) || "multilanguagetext".equals(name)
                    || !from.containsProperty(name) || fields != null && !fields.contains(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                // Child collections are cleared and rebuilt with every shared field, each child
                // row new since ids are skipped.
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject child : (DynamicObjectCollection) value) {
                    copyRow(child, target.addNew(), null);
                }
            } else {
                to.set(name, value);
            }
        }
    }

    private static void renumber(DynamicObjectCollection entries) {
        // seq becomes 1..n in the collection's current order.
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
    }
}
