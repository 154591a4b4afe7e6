/*
 * Reactions of the batch BOM change form to edits: the detail tab of the focused row, a changed
 * material, and header controls enabled by change type. It works on the modify-field list the form
 * hands it before each change.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public final class BatchBomRangePropertyChange {

    /** The form's modify-field list (the same instance; may be null: no field named). */
    private static List<String> modifyField;

    private BatchBomRangePropertyChange() {
    }

    public static void setModifyField(List<String> modifyField) {
        BatchBomRangePropertyChange.modifyField = modifyField;
    }

    /**
     * Refreshes the field controls of the current detail tab (pageFlex may be null: the tab of
     * tab_entry) for the focused component row. The tab's header fields take the row's values when
     * moveRow is true or the entry-control tab shows another row (entryseq_ctrl); then every field of
     * the tab is enabled when the row's change type lets it be edited and what it depends on is set.
     */
    public static void updateTabPage(String pageFlex, boolean moveRow, IFormView view, IDataModel model) {
        if (pageFlex == null) {
            Tab tab = view.getControl("tab_entry");
            String tabKey = tab == null ? null : tab.getCurrentTab();
            pageFlex = tabKey == null ? null : tabKey.replace("tabpage_", "flex_");
        }
        String container = pageFlex == null ? null : pageFlex.replace("flex_", "acpp_");
        EntryGrid grid = view.getControl("entry");
        int row = grid == null ? -1 : grid.getEntryState().getFocusRow();
        DynamicObject entry = model.getEntryRowEntity("entry", row);
        String[] keys = container == null ? null : BatchBomPageOPUtils.CONTAINERS.get(container);
        if (entry == null || keys == null || "acpp_entry".equals(container)) {
            return;
        }
        model.beginInit();
        if ("acpp_entrycontrol".equals(container)) {
            if (moveRow || MMCUtils.getDataModelIntegerData(model, "entryseq_ctrl") != row + 1) {
                model.setValue("entryseq_ctrl", row + 1);
                for (String key : keys) {
                    model.setValue(key, entry.get(key.replace("_ctrl", "")));
                }
            }
        } else if ("acpp_qtyentry".equals(container)) {
            DynamicObject info = entry.getDynamicObject("entrymaterial");
            DynamicObject material = info == null ? entry.getDynamicObject("entrymaterialid") : info.getDynamicObject("masterid");
            model.setValue("entrymaterial_qty", material);
        } else {
            model.setValue("entryqty_set", entry.get("entryqty"));
        }
        model.endInit();
        String changeType = entry.getString("changetype");
        boolean anyEditable = false;
        for (String key : keys) {
            boolean editable = BatchBomPageOPUtils.isEditable(changeType, modifyField, container, key);
            anyEditable |= editable;
            view.setEnable(Boolean.valueOf(editable && dependsMet(model, entry, key)), key);
            view.updateView(key);
        }
        if (!"acpp_entrycontrol".equals(container)) {
            view.setEnable(Boolean.valueOf(anyEditable), container.replace("acpp_", "acptb_"));
        }
    }

    /** Whether the field's header control has what it depends on (owner type, org, warehouse, ...). */
    static boolean dependsMet(IDataModel model, DynamicObject entry, String key) {
        switch (key) {
            case "entryowner_ctrl":
                String ownerType = (String) model.getValue("entryownertype_ctrl");
                return MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(ownerType)
                        || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(ownerType);
            case "entrywarehouse_ctrl":
                return model.getValue("entrysupplyorg_ctrl") != null;
            case "entrylocation_ctrl":
                return openLocation(model, "entrywarehouse_ctrl");
            case "entryoutorg_ctrl":
                return Boolean.TRUE.equals(model.getValue("entryisstockalloc_ctrl"));
            case "entryoutwarehouse_ctrl":
                return Boolean.TRUE.equals(model.getValue("entryisstockalloc_ctrl"))
                        && model.getValue("entryoutorg_ctrl") != null;
            case "entryoutlocation_ctrl":
                return openLocation(model, "entryoutwarehouse_ctrl");
            case "entryissuemode_ctrl":
                return !Boolean.TRUE.equals(model.getValue("entryisbulkmaterial_ctrl"));
            case "entryisjumplevel_ctrl":
                String attr = entry == null ? null : entry.getString("entrymaterialattr");
                return MaterialAttrEnum.FABRICATEDPART.getValue().equals(attr)
                        || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(attr);
            default:
                return true;
        }
    }

    private static boolean openLocation(IDataModel model, String warehouseKey) {
        DynamicObject warehouse = MMCUtils.getDataModelDynamicObjectData(model, warehouseKey);
        return MMCUtils.getDynamicObjectBooleanData(warehouse, "isopenlocation");
    }

    /**
     * A new material (manufacturing info) on the row: its material attribute and issue mode (a
     * bulk-material row keeps the bulk issue mode) and the material's name and model for display;
     * no material clears them.
     */
    public static void entryMaterialChanged(IFormView view, IDataModel model, String propertyName, int rowIndex,
            DynamicObject oldValue, DynamicObject newValue, Long changeOrg, DynamicObject bomType) {
        if (rowIndex < 0) {
            return;
        }
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(newValue, "masterid");
        String prefix = propertyName.startsWith("new_") ? "new_" : "";
        model.setValue(prefix + "entrymaterialname_r", material == null ? null : material.getString("name"), rowIndex);
        model.setValue(prefix + "entrymaterialmodel_r", material == null ? null : material.getString("modelnum"), rowIndex);
        model.setValue("entrymaterialattr", newValue == null ? null : newValue.getString("materialattr"), rowIndex);
        boolean bulk = Boolean.TRUE.equals(model.getValue("entryisbulkmaterial", rowIndex));
        String issueMode = newValue == null ? null : newValue.getString("issuemode");
        if (!bulk && !MMCUtils.isEmptyString(issueMode)) {
            model.setValue("entryissuemode", issueMode, rowIndex);
        }
    }

    /** Enables a control; row -1 means a header control. It stays locked where the change type forbids edits. */
    public static void setControlEnable(IFormView view, boolean enable, int row, String changeType, String fieldKey) {
        for (String container : BatchBomPageOPUtils.CONTAINERS.keySet()) {
            for (String key : BatchBomPageOPUtils.CONTAINERS.get(container)) {
                if (key.equals(fieldKey)) {
                    enable &= BatchBomPageOPUtils.isEditable(changeType, modifyField, container, key);
                }
            }
        }
        if (row < 0) {
            view.setEnable(Boolean.valueOf(enable), fieldKey);
        } else {
            view.setEnable(Boolean.valueOf(enable), row, fieldKey);
        }
    }
}
