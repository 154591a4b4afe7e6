/*
 * Sets up a batch-edit form for manufacturing BOMs from the parameters its caller passes in.
 * initialize copies those parameters into instance fields. afterCreateNewData then filters and
 * refreshes the BOM list tab, and calls initData, which fills in the change organisation and each
 * entry row's effective date and change type. initData also sets which fields each row can edit,
 * according to a one-letter change type from A to H. registerListener hooks this plugin to the
 * button click, the entry tab, the list hyperlink and the F7 pickers for version, material,
 * feature type, location, warehouse, workstation and rule fields.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    private static final String PDM_MFTBOM = "pdm_mftbom";

    private static final String ENTITY_NAME = "pdm_batchmftbom";

    private static final String OP_CONFIRM = "batchbom_confirm";

    private static final String OP_CHANGEBOM = "batchbom_changebom";

    private static final String OP_SAVE = "batchbom_save";

    private static final String OP_EXEC = "batchbom_exec";

    private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";

    private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";

    private static final String NEW_ENTRYVERSION = "new_entryversion";

    private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";

    private static final String CHANGETYPE = "changetype";

    private static final String MASTERID = "masterid";

    private static final String CONFIG_CODE = "entryconfiguredcode";

    private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode";

    public static final String TABPAGE_CHARARULE = "tabpage_chararule";

    public static final String TABPAGE_MATCHCTLENTRY = "tabpage_matchctlentry";

    private SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);

    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

    /**
     * Field keys the user chose to modify, read from the "modifyFileds" parameter, or null when
     * that parameter is absent. Change types B, C and H pass it to BatchBomPageOPUtils to decide
     * which fields stay editable.
     */
    public List<String> modifyField = new ArrayList<>();

    /**
     * BOM ids taken from the "bomList" parameter; the list object from the parameter map is kept
     * as is.
     */
    private List<Long> bomList = new ArrayList<>();

    /**
     * A value of -1 means no change organisation; initData writes the organisation to the form
     * only when this is above zero.
     */
    public Long changeOrg = -1L;

    public DynamicObject changeOrgDO = null;

    /**
     * One-letter change type (A to H) that selects how each entry row is locked or unlocked.
     * loadFormParam resets it to "" before reading the parameter, so the "A" default here is
     * replaced on every load.
     */
    public String changeTypeParam = "A";

    public boolean replacePlanFlag = false;

    public StringBuffer errorMsg = new StringBuffer();

    public StringBuffer errorEntry = new StringBuffer();

    /**
     * Effective date written into every entry row. After loadFormParam it holds the parsed
     * parameter, or the current time when the parameter is absent.
     */
    private Date effectiveDate = new Date();

    private int successCount = 0;

    private int errorCount = 0;

    private static final String KEY_MASTERID = "masterid";

    private static final String KEY_MATERIAL = "material";

    private static final Object LocaleDynamicObjectCollection = null;

    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

    /**
     * Custom unique-field settings, loaded in initData before the row loop, because
     * initCotrolStatus passes them to setExtFieldEdit for each row.
     */
    private Map<String, String> extUniqueFields = new HashMap<>(4);

    public BatchMFTBomRangeEditPlugin() {
        int placeholder = 0;
    }

    @Override
    public void initialize() {
        // Runs before any data is created, so the fields that initData reads are already filled
        // when afterCreateNewData runs.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        loadFormParam(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The list filter is built from the raw custom parameters rather than from the fields, so
        // it does not depend on loadFormParam.
        loadBillListTap();

        this.initData();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        // String.valueOf turns a missing parameter into "null", so an absent updatetype never
        // throws and is simply not "B".
        String updateType = String.valueOf(param.get("updatetype"));
        if ("B".equals(updateType)) {
            // 隐藏表体生效、失效日期
            this.getView().setVisible(false, new String[]{"entryvaliddate"});
            this.getView().setVisible(false, new String[]{"entryinvaliddate"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        e.getSource();
        this.getModel().updateCache();
    }

    // 初始化数据
    private void initData() {
        // With no "changeOrg" parameter the field stays -1, and the organisation field is left as
        // it is.
        if (this.changeOrg > 0L) {
            // 设置变更组织默认值
            this.getModel().setValue("orgchange", this.changeOrg);
            this.getView().updateView("orgchange");
        }
        // 初始化自定义唯一字段参数
        this.extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
        // The row loop runs only when the entry collection exists. Each row gets its change type
        // before initCotrolStatus runs, and that method may also overwrite the row's entrytype.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                // Only a null date is skipped; after loadFormParam the date is either parsed or
                // the current time.
                if (this.effectiveDate != null) {
                    this.getModel().setValue("entryvaliddate", this.effectiveDate, i);
                }
                this.getModel().setValue("changetype", this.changeTypeParam, i);
                // 根据变更类型设置表体行的字段可编辑状态
                initCotrolStatus(this.changeTypeParam, this.getView(), this.getModel(), i);
            }
        }

        // 隐藏物料相关字段
        this.setMFTInfoVisible(false);

        // 保存操作类型
        this.getModel().setValue("opratetype", this.changeTypeParam);

        // 查询变更标准值并赋值到页面
        BatchBomEditBusiness batchBomObj = new BatchBomEditBusiness();
        // Uses the same change type as the rows, so the rule and work-control values match the
        // per-row editing mode.
        batchBomObj.initRuleAndWorkControlV(this.getView(), this.changeTypeParam);

        // 配置号默认为不可编辑
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryconfiguredcode"});
        // Locks both configured-code columns for the whole entry; initCotrolStatus also disables
        // the config code for each row through setConfigCodeEnable.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"new_entryconfiguredcode"});
        this.getView().updateView("entry");

        // 初始化替代料集控件状态
        this.initReplaceSetControStatus(this.getView(), this.changeTypeParam);

    }

    // 物料编码、物料名称、型号、物料子表字段字段是否可见
    private void setMFTInfoVisible(boolean flag) {
        this.getView().setVisible(flag, new String[]{"entrymaterial"});
        this.getView().setVisible(flag, new String[]{"new_entrymaterial"});
        this.getView().setVisible(flag, new String[]{"entrymaterialname_r"});
        this.getView().setVisible(flag, new String[]{"entrymaterialmodel_r"});
        this.getView().setVisible(flag, new String[]{"entrymaterialidmodel_r"});
        this.getView().setVisible(flag, new String[]{"new_entrymaterialname_r"});
        this.getView().setVisible(flag, new String[]{"new_entrymaterialmodel_r"});
    }

    // 加载表单参数
    private void loadFormParam(Map<String, Object> param) {
        // Clears everything left from an earlier load first, so any parameter missing from param
        // falls back to a fixed default. These defaults are -1 for the organisation, the current
        // time for the date, "" for the change type and false for the replace-plan flag.
        if (this.bomList != null) {
            this.bomList.clear();
        }
        if (this.modifyField != null) {
            this.modifyField.clear();
        }
        if (this.changeOrg == null || this.changeOrg.longValue() > 0L) {
            this.changeOrg = -1L;
        }
        if (this.effectiveDate != null) {
            this.effectiveDate = null;
        }
        if (!StringUtils.isEmpty(this.changeTypeParam)) {
            this.changeTypeParam = "";
        }
        this.replacePlanFlag = false;

        Object bomObj = param.get("bomList");
        if (bomObj != null) {
            this.bomList = (List<Long>)bomObj;
        }
        Object modifyObj = param.get("modifyFileds");
        if (modifyObj == null) {
            this.modifyField = null;
        } else {
            this.modifyField = (List<String>)param.get("modifyFileds");
        }
        // The value goes through String.valueOf, so both the string "12345" and a Long 12345
        // become 12345L; text that is not a number throws NumberFormatException.
        if (param.get("changeOrg") != null) {
            this.changeOrg = Long.parseLong(String.valueOf(param.get("changeOrg")));
        }
        if (param.get("effectiveDate") != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The text must match "yyyy-MM-dd HH:mm:ss". A parse failure is rethrown as a
                // KDException, which stops form setup, whereas buildBillListQFilter only logs the
                // same failure.
                this.effectiveDate = format.parse(String.valueOf(param.get("effectiveDate")));
            } catch (ParseException e) {
                throw new KDException(e, new ErrorCode("ParseException", e.getMessage()), new Object[0]);
            }
        } else {
            this.effectiveDate = new Date();
        }
        Object changeTypeObj = param.get("changetype");
        // The instanceof test also rejects null, so the change type is never null. A value that is
        // not a String leaves "", which matches no case in initCotrolStatus.
        if (changeTypeObj instanceof String) {
            this.changeTypeParam = (String)changeTypeObj;
        }
        Object replacePlan = param.get("replacePlanFlag");
        // Only a real Boolean is accepted; a string such as "true" leaves the flag false.
        if (replacePlan instanceof Boolean) {
            this.replacePlanFlag = ((Boolean)replacePlan).booleanValue();
        }
    }

    // 加载清单tab列表
    private void loadBillListTap() {
        BillList billList = (BillList)this.getControl("billlistap");
        // Clears the cached page rows for the list before the new filters are applied, so
        // refreshData queries with them instead of showing earlier rows.
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
        FilterParameter filterParameter = billList.getFilterParameter();
        List<QFilter> qFilters = buildBillListQFilter();
        filterParameter.setQFilters(qFilters);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();
    }

    /**
     * Builds the list filters from the custom parameters: BOM ids always, an invalid-date bound
     * when the date parses, and child-material and feature-type filters only for some change
     * types.
     */
    private List<QFilter> buildBillListQFilter() {
        List<QFilter> qFilters = new ArrayList<>(2);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String updateType =
            (customParams.get("updatetype") != null) ? customParams.get("updatetype").toString() : "";
        List<Long> bomPks =
            (customParams.get("bomList") != null) ? (List<Long>)customParams.get("bomList") : new ArrayList<>(1);
        // An absent bomList yields "id in" an empty list, so no BOMs are matched rather than all
        // of them.
        qFilters.add(new QFilter("id", "in", bomPks));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date effectiveDate = null;
        try {
            // A date that fails to parse is only logged here, and the date filter is then left
            // out.
            effectiveDate = (customParams.get("effectiveDate") != null)
                ? format.parse(String.valueOf(customParams.get("effectiveDate"))) : null;
        } catch (ParseException e) {
            logger.info(e.getMessage());
        }
        if (effectiveDate != null) {
            // Keeps BOMs that have an entry whose invalid date falls after the effective date,
            // meaning entries still in force at that moment.
            qFilters.add(new QFilter("entry.entryinvaliddate", ">", effectiveDate));
        }
        String changetype =
            (customParams.get("changetype") != null) ? customParams.get("changetype").toString() : "";
        List<Long> entryMatList =
            (customParams.get("entryMatList") != null) ? (List<Long>)customParams.get("entryMatList") : new ArrayList<>(1);
        // Example: changetype "C" with entryMatList [5, 7] adds "entry.entrymaterialid in [5, 7]",
        // while changetype "A" or "F", or an empty list, adds no material filter.
        if (!entryMatList.isEmpty() && !"A".equals(changetype) && !"F".equals(changetype)) {
            qFilters.add(new QFilter("entry.entrymaterialid", "in", entryMatList));
        }
        List<Long> featureTypeList =
            (customParams.get("featureTypeList") != null) ? (List<Long>)customParams.get("featureTypeList")
                : new ArrayList<>(1);
        // Same rule as the material filter: feature types narrow the list only when the list is
        // non-empty and the change type is neither A nor F.
        if (!featureTypeList.isEmpty() && !"A".equals(changetype) && !"F".equals(changetype)) {
            qFilters.add(new QFilter("entry.featuretype", "in", featureTypeList));
        }
        return qFilters;
    }

    /*
     * 根据变更类型设置表体行字段的可编辑状态
     */
    private void initCotrolStatus(String changeType, IFormView fv, IDataModel dm, int rowIndex) {
        // A null view or model, or a negative row index, leaves the row untouched, including the
        // config-code and extension-field steps after the switch.
        if (fv == null || rowIndex < 0 || dm == null) {
            return;
        }
        String entityType = dm.getDataEntityType().getName();

        // A change type outside A to H matches no case, so only the config-code and
        // extension-field calls at the end apply to the row.
        switch (changeType) {
            // For new entries the row state comes entirely from BatchBomPageOPUtils.
            case "A":
                BatchBomPageOPUtils.inicotrolNewEntryStatus(fv, dm, rowIndex);
                break;
            case "B":
                // 修改明细
                initUpdateEntryControStatus(fv, dm, rowIndex, entityType);
                break;
            case "C":
                // 替换原物料
                BatchBomPageOPUtils.inicotrolReplaceEntryStatus(fv, dm, rowIndex, entityType, this.modifyField);
                break;
            // Locks all four field tabs and the new-value fields. Material, version and effective
            // date stay editable, and the row is marked as entry type A.
            case "D":
                // 各页签字段不可编辑
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType);
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entryvaliddate"});
                dm.setValue("entrytype", "A", rowIndex);
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"featuretype"});
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entrymaterialid"});
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entryversion"});
                break;
            // Like D, but the setup-entry button is also turned off and the effective date's
            // enabled state is left as it was.
            case "E":
                // 各页签字段不可编辑
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType);
                BatchBomPageOPUtils.setSetupEntryButton(fv, false);
                dm.setValue("entrytype", "A", rowIndex);
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"featuretype"});
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entrymaterialid"});
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entryversion"});
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Only the new-value fields are locked, with the four tabs left as they are. The row
            // becomes entry type B, so feature type is editable and material and version are
            // locked.
            case "F":
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                dm.setValue("entrytype", "B", rowIndex);
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"featuretype"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entrymaterialid"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entryversion"});
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Same as F, except the four field tabs are also locked.
            case "G":
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_entrycontrol", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setControlNoEdit(fv, rowIndex, "acpp_setupentry", entityType);
                dm.setValue("entrytype", "B", rowIndex);
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"featuretype"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entrymaterialid"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entryversion"});
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
            // Feature-type counterpart of B: fields named in modifyField stay editable, but the
            // row is entry type B, so material and version are locked and feature type is
            // editable.
            case "H":
                // 根据选择的修改字段控制可编辑状态
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_entry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_entrycontrol",
                    entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_qtyentry", entityType);
                BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_setupentry", entityType);

                // 根据修改字段设置工序数量按钮状态
                BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, this.modifyField, "qty");
                dm.setValue("entrytype", "B", rowIndex);
                fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"featuretype"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entrymaterialid"});
                fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"entryversion"});
                BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
                break;
        }
        // Runs for every change type, so the config code is always disabled per row;
        // setExtFieldEdit then sets the extension fields from the change type and extUniqueFields.
        BatchBomPageOPUtils.setConfigCodeEnable(fv, rowIndex, false);

        // 设置扩展参数可编辑
        BatchBomPageOPUtils.setExtFieldEdit(fv, rowIndex, changeType, this.extUniqueFields);

    }

    /**
     * 修改明细行控件状态初始化
     */
    private void initUpdateEntryControStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType) {
        // The new-value fields are locked first, then only the fields named in modifyField are
        // unlocked on each tab. The quantity button is set from the same list.
        BatchBomPageOPUtils.setNewControlStatus(false, fv, rowIndex);
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_entry", entityType);
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_entrycontrol", entityType);
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_qtyentry", entityType);
        BatchBomPageOPUtils.setGeneralControl(fv, rowIndex, this.modifyField, "acpp_setupentry", entityType);
        BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, this.modifyField, "qty");

        // Row is keyed by material (entry type A): material and version are editable and feature
        // type is locked.
        fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entryversion"});
        dm.setValue("entrytype", "A", rowIndex);
        fv.setEnable(Boolean.valueOf(false), rowIndex, new String[]{"featuretype"});
        fv.setEnable(Boolean.valueOf(true), rowIndex, new String[]{"entrymaterialid"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_change"});
        // The tab, the entryversion picker, the bill list, the entrymaterial picker and both
        // location pickers are used without a null check, so they must exist on the form. The
        // other controls are registered only when present.
        Tab tab = (Tab)this.getControl("tab_entry");
        tab.addTabSelectListener(this);

        // beforeSelectListener 版本
        BasedataEdit versionBE = (BasedataEdit)this.getControl("entryversion");
        versionBE.addBeforeF7SelectListener(this);

        BasedataEdit newVersionBE = (BasedataEdit)this.getControl("new_entryversion");
        if (newVersionBE != null) {
            newVersionBE.addBeforeF7SelectListener(this);
        }

        // 附表超链接
        BillList bom_number = (BillList)this.getControl("billlistap");
        // Registers this plugin for hyperlink clicks in the BOM list tab.
        bom_number.addHyperClickListener(this);

        // beforeSelectListener get 父项物料
        BasedataEdit entryMetaril = (BasedataEdit)this.getControl("entrymaterial");
        BasedataEdit newEntryMetaril = (BasedataEdit)this.getControl("new_entrymaterial");

        entryMetaril.addBeforeF7SelectListener(this);
        if (newEntryMetaril != null) {
            newEntryMetaril.addBeforeF7SelectListener(this);
        }

        // beforeSelectListener get 子项物料
        BasedataEdit entryMetarilID = (BasedataEdit)this.getControl("entrymaterialid");
        if (entryMetarilID != null) {
            entryMetarilID.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryfeatureType = (BasedataEdit)this.getControl("featuretype");
        if (entryfeatureType != null) {
            entryfeatureType.addBeforeF7SelectListener(this);
        }

        // beforeSelectListener -- 领料库位  -- 退料库位
        BasedataEdit entrylocationCtrl = (BasedataEdit)this.getControl("entrylocation_ctrl");
        // The pick and return location pickers both route their F7 selection through this plugin
        // before the lookup opens.
        entrylocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryoutlocationCtrl = (BasedataEdit)this.getControl("entryoutlocation_ctrl");
        entryoutlocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryWareHouseCtrl = (BasedataEdit)this.getControl("entrywarehouse_ctrl");
        if (entryWareHouseCtrl != null) {
            entryWareHouseCtrl.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryoutwarehouseCtrl = (BasedataEdit)this.getControl("entryoutwarehouse_ctrl");
        if (entryoutwarehouseCtrl != null) {
            entryoutwarehouseCtrl.addBeforeF7SelectListener(this);
        }

        BasedataEdit workstationEdit = (BasedataEdit)this.getControl("workstation");
        if (workstationEdit != null) {
            workstationEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit chararuleno = (BasedataEdit)this.getControl("chararuleno");
        if (chararuleno != null) {
            chararuleno.addBeforeF7SelectListener(this);
        }

    }

}
