/*
 * Drives a batch manufacturing BOM range-edit form: it narrows F7 lookup lists by field and row,
 * opens a BOM clicked in the list, and checks the change button before asking for confirmation.
 * beforeF7Select picks a filter-building branch by the field key, collects QFilters and appends
 * them to the lookup list's existing filters. Material and feature pickers go through
 * createMatOrFilterF7QFilter, which reads the BOM ids held in bomList and the row's change type.
 * hyperLinkClick passes number-column clicks to linkBom, which opens the BOM in edit mode. click
 * refreshes extUniqueFields, then requires a list selection and a passing checkChangeEntry before
 * the confirm box is shown.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener,
        BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * BOM ids whose entry materials limit the material and feature pickers;
     * createMatOrFilterF7QFilter hands them to queryMFTBOMEntryMaterialPK on every F7 open.
     */
    private List<Long> bomList = new ArrayList<>();
    //字段集合
    private Map<String, String> extUniqueFields = new HashMap<>(4);

    /**
     * 在F7选择控件值前触发该事件。
     *
     * @param event 事件
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String keyName = event.getProperty().getName();
        IDataModel dm = this.getModel();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        // Only list-style pickers carry a ListFilterParameter, so any other show parameter leaves
        // the lookup unfiltered.
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        // Filters from the branches below are gathered here and applied together at the end, and
        // only if at least one was added.
        List<QFilter> qFilterList = new ArrayList(4);
        QFilter qFilter = null;
        int rowIndex = event.getRow();
        switch (keyName) {
            case "entrymaterial":
            case "new_entrymaterial":
                qFilter = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (qFilter != null) {
                    qFilterList.add(qFilter);
                }
                // Variant materials are always hidden from both material pickers, even when no
                // BOM-based restriction applies.
                qFilterList.add(new QFilter("masterid.isvariant", "=", false));
                break;
            case "entryversion":
            case "new_entryversion":
                DynamicObject entryMFTInfoDO = null;
                if (StringUtils.equals("new_entryversion", keyName)) {
                    // The new version picker reads the new material of the same row, while the old
                    // version picker reads entrymaterialid; if that row has no material, the
                    // picker opens unfiltered.
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "new_entrymaterial", rowIndex);
                } else {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterialid", rowIndex);
                }
                if (entryMFTInfoDO == null) {
                    return;
                }
                //获取需要过滤的BOM版本规则
                Set<Long> bomTypeRuleSet = this.getBomTypeRuleIds();
                if (bomTypeRuleSet == null) {
                    return;
                }
                //获取BOMInfo关联的物料：先按照物料的主数据获取
                DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
                //如果没有物料主数据，则获取物料数据
                String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMaterialDO.getPkValue().toString();
                //转化为Long类型的ID
                Long entryMaterialID = MMCUtils.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
                // Versions are limited to the row's material and to type A.
                qFilterList.add(new QFilter("material", "=", entryMaterialID));
                qFilterList.add(new QFilter("type", "=", "A"));
                // With one rule id X, the list shows versions with bomversionrule = X; with an
                // empty set no rule filter is added, so every type-A version of the material is
                // offered.
                if (bomTypeRuleSet.size() == 1) {
                    qFilterList.add(new QFilter("bomversionrule", "=", bomTypeRuleSet.iterator().next()));//如果获取到的版本规则只有一个，将其加入过滤条件中
                } else if (bomTypeRuleSet.size() > 1) {
                    //如果获取到版本规则多于1个，则加入一个必定查不到数据的过滤ID
                    qFilterList.add(new QFilter("id", "=", 0L));
                }
                break;
            case "entryoutlocation_ctrl":
            case "entrylocation_ctrl":
                // 获取选择的仓库
                String wareHouseKey = "entrywarehouse_ctrl";
                // The outbound location picker reads the outbound warehouse and the other location
                // picker reads the plain warehouse; both read the header value, not a row.
                if (StringUtils.equalsIgnoreCase("entryoutlocation_ctrl", keyName)) {
                    wareHouseKey = "entryoutwarehouse_ctrl";
                }
                DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
                Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
                Long entryWarehousePK = (entryWarehousePKObj == null) ? 0L : Long.parseLong(entryWarehousePKObj.toString());
                // A missing warehouse yields pk 0, which falls to the branch that filters on a
                // null id.
                if (entryWarehousePK > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.setLength(0);
                    sb.append("masterid");
                    sb.append(", number");
                    sb.append(", name");
                    sb.append(", entryentity");
                    sb.append(", entryentity.seq");
                    sb.append(", entryentity.location");
                    sb.append(", entryentity.location.masterid");
                    sb.append(", entryentity.location.number");
                    sb.append(", entryentity.location.name");

                    // Loads only the warehouse's location entries, then keeps each entry's
                    // location pk as the allowed set for the picker.
                    DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehousePK, "bd_warehouse", sb.toString());
                    DynamicObjectCollection warehouseEntryDOC = warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                    if (warehouseEntryDOC == null) {
                        break;
                    }
                    int warehouseEntryDOCSize = warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size();
                    List<Object> locationPKList = new ArrayList<>();
                    for (int index = 0; index < warehouseEntryDOCSize; index++) {
                        DynamicObject warehouseEntryDO = (DynamicObject) warehouseEntryDOC.get(index);
                        if (warehouseEntryDO == null) {
                            continue;
                        }

                        DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                        Object locationDOPK = locationDO == null ? null : locationDO.getPkValue();
                        if (locationDOPK != null) {
                            locationPKList.add(locationDOPK);
                        }
                    }
                    // A warehouse whose entries hold no location adds the same null-id filter as
                    // having no warehouse.
                    if (MMCUtils.isEmptyList(locationPKList)) {
                        qFilterList.add(new QFilter("id", "is null", null));
                    } else {
                        qFilterList.add(new QFilter("id", "in", locationPKList));
                    }
                } else {
                    qFilterList.add(new QFilter("id", "is null", null));
                }
                break;
            case "entryoutwarehouse_ctrl":
            case "entrywarehouse_ctrl":
                // 获取组织
                String supplyorgCtrl = "entrysupplyorg_ctrl";
                // The outbound warehouse picker takes its organisation from entryoutorg_ctrl, the
                // other from entrysupplyorg_ctrl; a missing organisation becomes id 0.
                if (StringUtils.equalsIgnoreCase(keyName, "entryoutwarehouse_ctrl")) {
                    supplyorgCtrl = "entryoutorg_ctrl";
                }
                DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
                Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
                QFilter orgFilter = new QFilter("org.id", "=", orgID > 0 ? orgID : 0L);
                QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // Allowed warehouses are those set up for the organisation with startstatus B and
                // enable 1; their warehouse ids form the in-list.
                DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgFilter, startstatusFilter, enableFilter});
                List<Object> obj = new ArrayList<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    obj.add(((DynamicObject) col.get(i)).get("warehouse.id"));
                }
                qFilterList.add(new QFilter("id", "in", obj));
                break;
            case "entrymaterialid":
            case "featuretype":
                QFilter featuerType = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (featuerType != null) {
                    qFilterList.add(featuerType);
                }
                // Only the material picker hides variants; the feature-type picker gets just the
                // BOM-based filter.
                if (keyName.equalsIgnoreCase("entrymaterialid")) {
                    qFilterList.add(new QFilter("isvariant", "=", false));
                }
                break;
            case "chararuleno":
                // entryseq_rulctl holds a 1-based entry seq, so seq 3 reads entry row index 2.
                int seq = (int) this.getModel().getValue("entryseq_rulctl");
                DynamicObject entryDOC = (DynamicObject) this.getModel().getEntryRowEntity("entry", seq - 1);
                if (null != entryDOC) {

                    DynamicObjectCollection ruleCollection = entryDOC.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    // Rule numbers already on that entry's sub-entries are excluded, so a rule
                    // picked once is not offered again for the same entry.
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    QFilter qFilter1 = new QFilter("id", "not in", ids);
                    qFilterList.add(qFilter1);
                }
                break;
            case "workstation":
                //工作中心
                break;
            default:
                break;
        }
        if (!MMCUtils.isEmptyList(qFilterList)) {
            // Filters are added to those the picker already has, not put in their place.
            lfp.getQFilters().addAll(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * Returns null, meaning no extra restriction, for a negative row, an empty key, the new
     * material field, or a row whose change type is empty, A or F; otherwise it limits ids to the
     * materials that queryMFTBOMEntryMaterialPK returns for bomList and the key.
     */
    private QFilter createMatOrFilterF7QFilter(String keyName, int rowIndex) {
        if (rowIndex < 0 || StringUtils.isEmpty(keyName) || "new_entrymaterial".equals(keyName)) return null;
        IDataModel model = this.getModel();
        Object changeType = model.getValue("changetype", rowIndex);
        if (changeType == null || "A".equals(changeType) || "F".equals(changeType)) return null;
        List<Long> pkList = queryMFTBOMEntryMaterialPK(this.bomList, keyName);
        QFilter qFilter = null;
        // An empty or null result also gives null, so the picker then shows all records rather
        // than none.
        if (pkList != null && !pkList.isEmpty()) qFilter = new QFilter("id", "in", pkList);
        return qFilter;
    }

    /**
     * 当页面分录列举中的超链接被点击时触发该事件。
     *
     * @param event 事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        BillList billList = ((BillList) event.getSource());
        // A focused pk that is not a Long leaves the id at 0.
        Object focusRowPkId = billList.getFocusRowPkId();
        Long clickBomID = 0L;
        if (focusRowPkId instanceof Long) {
            clickBomID = (Long) focusRowPkId;
        }
        int rowIndex = event.getRowIndex();
        // Header or out-of-range clicks give a negative row and are ignored; only the number
        // column opens a BOM.
        if (rowIndex < 0) return;
        switch (fieldName) {
            case "number":
                linkBom(rowIndex, clickBomID);
                break;
            default:
                break;
        }
    }

    private void linkBom(int rowIndex, Long clickBomID) {
        if (rowIndex < 0 || clickBomID < 0) {
            return;
        }
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        // Checks the id still exists in pdm_mftbom before reading it, so a deleted BOM opens
        // nothing.
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[]{qFilterNo});
        if (exists) {
            DynamicObject bomDO = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter[]{qFilterNo});
            Object bomObj = bomDO.get("id");
            if (bomObj instanceof Long) {
                Map<String, Object> para = new HashMap<>();
                para.put("formId", "pdm_mftbom");
                para.put("pkId", String.valueOf(clickBomID));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                // The page id is built from the BOM id, so each BOM gets its own page id and opens
                // in a new main tab in edit status.
                showParameter.setPageId("pdm_mftbom" + String.valueOf(clickBomID));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String keySource = source.getKey();
        if("btn_change".equals(keySource)){
            // The unique-field settings are reloaded from BatchBOMUtils on every change click,
            // before any check runs.
            extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
            //获取列表控件的选择数据
            BillList billList = (BillList)getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues=selectRows.getPrimaryKeyValues();
            // With no selected rows the user gets a tip and checkChangeEntry is never run.
            if(entryPKValues==null || entryPKValues.length==0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。","BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            StringBuilder logEntryErrorMsg = new StringBuilder();
            StringBuilder infoStr = new StringBuilder();
            // checkChangeEntry writes error lines into logEntryErrorMsg and a summary into
            // infoStr; a false result stops the change.
            boolean checkChagneEntry = this.checkChangeEntry(logEntryErrorMsg, infoStr);
            if(!checkChagneEntry){
                String []split = logEntryErrorMsg.toString().split("\n");
                // Two or more error lines go into a confirm box with infoStr as the message and
                // the lines as detail; a single line shows as a tip notification.
                if(split!=null && split.length>1){
                    this.getView().showConfirm(infoStr.toString(), logEntryErrorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null, null, null);
                }else{
                    this.getView().showTipNotification(logEntryErrorMsg.toString());
                }
                return;
            }
            // The callback id confirm tags the user's answer so the confirm-callback handler can
            // tell this dialog apart and run the change only after OK.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
            this.getView().showConfirm(ResManager.loadKDString("确认是否变更?","BatchMFTBomRangeEditPlugin_1", "mmc-pdm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,ConfirmTypes.Default,confirmCallBacks);

        }
    }
}
