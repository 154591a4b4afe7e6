/*
 * Field states of the batch BOM change form per change type: which fields of a component row and
 * its detail tabs can be edited, and the tab buttons. An instance writes the changed-field content
 * of a run into the change log.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class BatchBomPageOPUtils {

    /** Fields of the new values of a replace (change type C). */
    static final String[] NEW_FIELDS = {"new_entrymaterialid", "new_entrymaterial", "new_entryversion",
        "new_entryauxproperty"};

    /**
     * The fields of each tab container of a component row: the row's columns (acpp_entry), the
     * header fields of the entry-control tab that mirror the focused row (acpp_entrycontrol), and
     * the columns of the step-quantity and setup sub-entries.
     */
    static final Map<String, String[]> CONTAINERS = new LinkedHashMap<String, String[]>(8);

    static {
        CONTAINERS.put("acpp_entry", new String[] {"entrymaterialid", "entryversion", "entryauxproperty",
            "featuretype", "entryvaliddate", "entryinvaliddate", "entryqtytype", "entryqtynumerator",
            "entryqtydenominator", "entryunit", "entrymaterialattr", "entryisjumplevel", "entryissuemode",
            "entryisbackflush", "entryownertype", "entryoperationnumber"});
        CONTAINERS.put("acpp_entrycontrol", new String[] {"entryownertype_ctrl", "entryowner_ctrl",
            "entrysupplyorg_ctrl", "entrywarehouse_ctrl", "entrylocation_ctrl", "entryoutorg_ctrl",
            "entryoutwarehouse_ctrl", "entryoutlocation_ctrl", "entryisstockalloc_ctrl", "entryisbulkmaterial_ctrl",
            "entryissuemode_ctrl", "entryisjumplevel_ctrl", "entryqtytype_ctrl", "entryreplaceplan_ctrl",
            "entryoperationnumber_ctrl"});
        CONTAINERS.put("acpp_qtyentry", new String[] {"qtyentrybatchstartqty", "qtyentrybatchendqty",
            "qtyentryscraprate", "qtyentryisstepfix"});
        CONTAINERS.put("acpp_setupentry", new String[] {"setupentrysetuplocation", "setupentryqty"});
    }

    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap;

    private Map<String, List<DynamicObject>> bomEntryReplaceMap;

    public BatchBomPageOPUtils(Map<Long, List<DynamicObject>> replacePlanBomEntryMap,
            Map<String, List<DynamicObject>> bomEntryReplaceMap) {
        this.replacePlanBomEntryMap = replacePlanBomEntryMap;
        this.bomEntryReplaceMap = bomEntryReplaceMap;
    }

    /** Writes the changed-field text of the run into the log's content fields. */
    public void writeModifyContent(List<String> changeFieldList, DynamicObjectCollection changeRows,
            DynamicObject logDO, String contentField, String saveContentField) {
        StringBuilder content = new StringBuilder();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : changeRows) {
            String type = row.getString("changetype");
            Map<String, Object> values = new LinkedHashMap<>();
            content.append(String.format(ResManager.loadKDString("第%1$s行%2$s：%3$s", "BatchBomPageOPUtils_0",
                    "mmc-pdm-formplugin", new Object[0]), row.getInt("seq"), logOpName(type),
                    logText(row.get("F".equals(type) || "G".equals(type) || "H".equals(type) ? "featuretype" : "entrymaterialid"))));
            if ("C".equals(type)) {
                content.append(" → ").append(logText(row.get("new_entrymaterialid")));
            }
            List<String> fields = "B".equals(type) || "C".equals(type) || "H".equals(type) ? changeFieldList
                    : "D".equals(type) ? Collections.singletonList("entryvaliddate") : new ArrayList<String>();
            for (String field : fields) {
                if (row.containsProperty(field)) {
                    values.put(field, logText(row.get(field)));
                }
            }
            if (!values.isEmpty()) {
                content.append("；").append(values.toString().replaceAll("^\\{|\\}$", ""));
            }
            content.append("\n");
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("seq", row.getInt("seq"));
            saved.put("changetype", type);
            saved.put("values", values);
            rows.add(saved);
        }
        Map<String, Object> replaced = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : bomEntryReplaceMap.entrySet()) {
            replaced.put(e.getKey(), logEntries(e.getValue()));
        }
        for (Map.Entry<Long, List<DynamicObject>> e : replacePlanBomEntryMap.entrySet()) {
            replaced.put(String.valueOf(e.getKey()), logEntries(e.getValue()));
        }
        for (Map.Entry<String, Object> e : replaced.entrySet()) {
            content.append(String.format(ResManager.loadKDString("BOM %1$s 一并处理的替代分录：%2$s\n",
                    "BatchBomPageOPUtils_1", "mmc-pdm-formplugin", new Object[0]), e.getKey(), e.getValue()));
        }
        Map<String, Object> save = new LinkedHashMap<>();
        save.put("fields", changeFieldList);
        save.put("rows", rows);
        save.put("replaceEntries", replaced);
        logPut(logDO, contentField, content.toString());
        logPut(logDO, saveContentField, JSON.toJSONString(save));
    }

    public static void initControlNewEntryStatus(IFormView view, IDataModel model, int rowIndex) {
        for (String container : CONTAINERS.keySet()) {
            apply(view, rowIndex, container, null, true);
        }
        setNewControlStatus(false, view, rowIndex);
        model.setValue("entrytype", "A", rowIndex);
        view.setEnable(Boolean.FALSE, rowIndex, "featuretype");
        view.setEnable(Boolean.TRUE, rowIndex, "entrymaterialid", "entryversion");
        view.setEnable(Boolean.TRUE, "acptb_qtyentry", "acptb_setupentry");
    }

    public static void initControlReplaceEntryStatus(IFormView view, IDataModel model, int rowIndex, String entityType,
            List<String> modifyField) {
        for (String container : CONTAINERS.keySet()) {
            setGeneralControl(view, rowIndex, modifyField, container, entityType);
        }
        setQtyOrSetupEntryButton(view, modifyField, "qty");
        setQtyOrSetupEntryButton(view, modifyField, "set");
        // The replaced row is found by its material and version; the new values and the hand-over
        // date are what the replace writes.
        setNewControlStatus(true, view, rowIndex);
        model.setValue("entrytype", "A", rowIndex);
        view.setEnable(Boolean.FALSE, rowIndex, "featuretype");
        view.setEnable(Boolean.TRUE, rowIndex, "entrymaterialid", "entryversion", "entryvaliddate");
    }

    public static void setControlNoEdit(IFormView view, int rowIndex, String containerKey, String entityType) {
        apply(view, rowIndex, containerKey, null, false);
    }

    public static void setNewControlStatus(boolean enable, IFormView view, int rowIndex) {
        view.setEnable(Boolean.valueOf(enable), rowIndex, NEW_FIELDS);
    }

    public static void setSetupEntryButton(IFormView view, boolean enable) {
        view.setEnable(Boolean.valueOf(enable), "acptb_setupentry");
    }

    /** Unlocks the fields of modifyField (may be null) on the container. */
    public static void setGeneralControl(IFormView view, int rowIndex, List<String> modifyField, String containerKey,
            String entityType) {
        apply(view, rowIndex, containerKey, modifyField == null ? new ArrayList<String>(0) : modifyField, false);
    }

    public static void setQtyOrSetupEntryButton(IFormView view, List<String> modifyField, String type) {
        String container = "qty".equals(type) ? "acpp_qtyentry" : "acpp_setupentry";
        boolean named = false;
        for (String key : CONTAINERS.get(container)) {
            named |= isNamed(modifyField, container, key);
        }
        view.setEnable(Boolean.valueOf(named), "qty".equals(type) ? "acptb_qtyentry" : "acptb_setupentry");
    }

    public static void setConfigCodeEnable(IFormView view, int rowIndex, boolean enable) {
        view.setEnable(Boolean.valueOf(enable), rowIndex, "entryconfiguredcode", "new_entryconfiguredcode");
    }

    public static void setExtFieldEdit(IFormView view, int rowIndex, String changeType,
            Map<String, String> extUniqueFields) {
        if (extUniqueFields != null && !extUniqueFields.isEmpty()) {
            // Extension fields identify or fill the row in every change but a delete.
            view.setEnable(Boolean.valueOf(!"E".equals(changeType)), rowIndex,
                    extUniqueFields.keySet().toArray(new String[0]));
        }
    }

    /**
     * Whether a field of a container may be edited on a row of the change type: everything for a
     * new row (A) or a feature-type add (F), the fields named in modifyField for a modify (B, H)
     * or a replace (C), nothing for an invalidate (D), a delete (E) or a feature-type delete (G).
     */
    static boolean isEditable(String changeType, List<String> modifyField, String container, String key) {
        if ("B".equals(changeType) || "C".equals(changeType) || "H".equals(changeType)) {
            return isNamed(modifyField, container, key);
        }
        return !"D".equals(changeType) && !"E".equals(changeType) && !"G".equals(changeType);
    }

    /**
     * Whether modifyField names the field: by its key, or its key with or without the mirror suffix
     * (_ctrl, _qty, _set), or for a sub-entry column the sub-entry itself (qtyentry, setupentry).
     */
    static boolean isNamed(List<String> modifyField, String container, String key) {
        if (modifyField == null) {
            return false;
        }
        String sub = container.substring("acpp_".length());
        for (String name : modifyField) {
            String base = baseName(name);
            if (base.equals(baseName(key)) || base.equals(sub) && !"acpp_entry".equals(container)
                    && !"acpp_entrycontrol".equals(container)) {
                return true;
            }
        }
        return false;
    }

    private static String baseName(String name) {
        for (String suffix : new String[] {"_ctrl", "_qty", "_set"}) {
            if (name != null && name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name == null ? "" : name;
    }

    /**
     * Sets the container's fields: all to locked when named is null, else editable when named in
     * it. The row's columns are set on the row; the header and sub-entry fields, which show the
     * focused row, as a whole (every row of a form has the same change type).
     */
    private static void apply(IFormView view, int rowIndex, String container, List<String> named, boolean all) {
        String[] keys = CONTAINERS.get(container);
        if (view == null || keys == null) {
            return;
        }
        for (String key : keys) {
            Boolean enable = Boolean.valueOf(all || named != null && isNamed(named, container, key));
            if ("acpp_entry".equals(container)) {
                view.setEnable(enable, rowIndex, key);
            } else if ("acpp_entrycontrol".equals(container)) {
                // A header control also needs what it depends on (owner type, org, warehouse, ...).
                IDataModel model = view.getModel();
                view.setEnable(Boolean.valueOf(enable.booleanValue() && BatchBomRangePropertyChange.dependsMet(model,
                        model.getEntryRowEntity("entry", rowIndex), key)), key);
            } else {
                view.setEnable(enable, key);
            }
        }
    }

    /** The field gets the text cut to 255 characters, its "_tag" companion (when present) the whole text. */
    private static void logPut(DynamicObject logDO, String field, String text) {
        logDO.set(field, text.length() > 255 ? text.substring(0, 255) : text);
        if (logDO.containsProperty(field + "_tag")) {
            logDO.set(field + "_tag", text);
        }
    }

    /** The entries as "number(replace group)" texts. */
    private static List<String> logEntries(List<DynamicObject> entries) {
        List<String> out = new ArrayList<>();
        for (DynamicObject entry : entries) {
            out.add(logText(entry.get("entrymaterialid")) + "(" + entry.getString("entryreplacegroup") + ")");
        }
        return out;
    }

    /** A value for the log: a reference by its number (else pk), a date, a number, a row count. */
    private static String logText(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return d.containsProperty("number") ? d.getString("number") : String.valueOf(d.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            return String.format(ResManager.loadKDString("%s行", "BatchBomPageOPUtils_2", "mmc-pdm-formplugin",
                    new Object[0]), ((DynamicObjectCollection) value).size());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    /** The change-log name of a change type (A to H); any other type stands for itself. */
    private static String logOpName(String type) {
        switch (type == null ? "" : type) {
            case "A":
                return ResManager.loadKDString("新增组件", "BatchBomPageOPUtils_3", "mmc-pdm-formplugin", new Object[0]);
            case "B":
                return ResManager.loadKDString("修改组件", "BatchBomPageOPUtils_4", "mmc-pdm-formplugin", new Object[0]);
            case "C":
                return ResManager.loadKDString("替换组件", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin", new Object[0]);
            case "D":
                return ResManager.loadKDString("失效组件", "BatchBomPageOPUtils_6", "mmc-pdm-formplugin", new Object[0]);
            case "E":
                return ResManager.loadKDString("删除组件", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin", new Object[0]);
            case "F":
                return ResManager.loadKDString("新增特征类型", "BatchBomPageOPUtils_8", "mmc-pdm-formplugin", new Object[0]);
            case "G":
                return ResManager.loadKDString("删除特征类型", "BatchBomPageOPUtils_9", "mmc-pdm-formplugin", new Object[0]);
            case "H":
                return ResManager.loadKDString("修改特征类型", "BatchBomPageOPUtils_10", "mmc-pdm-formplugin", new Object[0]);
            default:
                return type;
        }
    }
}
