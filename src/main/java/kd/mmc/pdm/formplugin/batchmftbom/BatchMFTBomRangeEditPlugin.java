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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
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

    /**
     * Used only to show the invalid date in log lines and error messages; a null date is shown as
     * an empty string instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Cleared by initChangeParams at the start of each run. After every type E row it takes in the
     * replace map of that row's BatchBomEditBusiness, so it gathers entries from every BOM in the
     * run, and a later identical key overwrites an earlier one.
     */
    // BOM编码 -> 被一并处理的替代分录
    private Map<String, List<DynamicObject>> bomEntryReplaceMap = new HashMap<>(32);

    /**
     * Only cleared by initChangeParams at the start of each run.
     */
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

    /**
     * The copy of each BOM row, by the row's id, made when a replace keeping the plan copies the
     * row's replace group into a new group. Cleared by initChangeParams.
     */
    private Map<Long, DynamicObject> replaceCopyEntryMap = new HashMap<>(16);

    /**
     * Field keys the user chose to modify, read from the "modifyFileds" parameter, or null when
     * that parameter is absent. Change types B, C and H pass it to BatchBomPageOPUtils to decide
     * which fields stay editable.
     *
     * Reloaded from the form's "modifyFileds" custom parameter on every confirm; it is an empty
     * list when that parameter is absent.
     *
     * Passed to the type E and F/G/H handlers, which write into it. initChangeParams does not
     * reset it, so its contents stay across runs on the same plugin instance.
     *
     * Names of the fields the user chose to change; BatchBOMUtils filters this against the entry
     * properties to decide what "B" and "C" copy.
     *
     * Handed to BatchBomRangePropertyChange.setModifyField before every dispatched change, so the
     * helper works on this same list instance; it starts empty.
     */
    // 需要修改的字段
    public List<String> modifyField = new ArrayList<>();

    /**
     * BOM ids taken from the "bomList" parameter; the list object from the parameter map is kept
     * as is.
     *
     * BOM ids whose entry materials limit the material and feature pickers;
     * createMatOrFilterF7QFilter hands them to queryMFTBOMEntryMaterialPK on every F7 open.
     */
    private List<Long> bomList = new ArrayList<>();

    /**
     * A value of -1 means no change organisation; initData writes the organisation to the form
     * only when this is above zero.
     *
     * Starts at -1. getFormParamOrg keeps the current value when the form has no changeOrg
     * parameter. The value is used for the cache refresh, for the change log and by the
     * feature-type handlers.
     *
     * Passed as the organisation argument to the material handlers; it stays -1 until something
     * assigns it.
     */
    public Long changeOrg = -1L;

    /**
     * Set only when the form passes changeOrg, so it stays null or keeps an earlier run's value
     * otherwise.
     *
     * Passed to CheckBOMUtils.checkEntry for every entry that is re-checked after an edit; it
     * stays null unless the caller sets it.
     *
     * Organization context passed to CheckBOMUtils.checkEntry when each modified row is
     * re-validated; it starts as null.
     *
     * Organisation passed to CheckBOMUtils.checkEntry when a new row is validated.
     */
    public DynamicObject changeOrgDO = null;

    /**
     * 变更类型参数
     * 变更类型
     *
     * One-letter change type (A to H) that selects how each entry row is locked or unlocked.
     * loadFormParam resets it to "" before reading the parameter, so the "A" default here is
     * replaced on every load.
     *
     * Passed to setControlEnable when the issue-mode control is unlocked again after bulk material
     * is unticked.
     *
     * Default change type written into every new component row by addRowEntry; when it is empty,
     * both the change-type write and the initControlStatus call are skipped.
     */
    public String changeTypeParam = "A";

    /**
     * 是否是批量替换参数
     *
     * True keeps substitute plans during a replace and validates them through reserveReplacePlan;
     * false strips them through delReplacePlanEntry.
     *
     * When true, replacing a row that belongs to a replace group retires the whole group and
     * copies it into a new group, instead of editing the row in place.
     */
    public boolean replacePlanFlag = false;

    /**
     * Replaced on confirm, then replaced again when the progress bar closes, with the text it
     * stored under "errorMsgFormBar".
     *
     * Holds the messages for the whole run. initChangeParams replaces it, and each message is
     * prefixed with the BOM number and a colon.
     */
    // 用于保存错误信息
    public StringBuffer errorMsg = new StringBuffer();

    /**
     * Per-BOM scratch buffer. changeBom empties it before each BOM so that the log line for a BOM
     * carries only that BOM's messages.
     */
    public StringBuffer errorEntry = new StringBuffer();

    /**
     * Effective date written into every entry row. After loadFormParam it holds the parsed
     * parameter, or the current time when the parameter is absent.
     */
    private Date effectiveDate = new Date();

    /**
     * Counted per component row by checkChangeEntry, reset to zero on confirm, and overwritten
     * from the page cache when the progress bar closes.
     *
     * Both counters are reset by initChangeParams. errorCount also counts BOMs rejected during the
     * pre-check, and their sum is reported as the run's metric count.
     */
    private int successCount = 0;

    private int errorCount = 0;

    private static final String KEY_MASTERID = "masterid";

    private static final String KEY_MATERIAL = "material";

    /**
     * Entity whose ORM id sequence supplies the numeric part of newly generated replace group
     * numbers.
     */
    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";

    /**
     * 扩展属性唯一点校验
     *
     * Custom unique-field settings, loaded in initData before the row loop, because
     * initControlStatus passes them to setExtFieldEdit for each row.
     *
     * Extra field names whose values are added to the duplicate key of B/C rows; reloaded from
     * BatchBOMUtils.getParamExtUniqueFields on each confirm.
     *
     * Extra uniqueness fields, used both when matching existing rows and when copying replacement
     * values; setEditPropData skips them so they are written only through
     * BatchBOMUtils.setExtFieldValue.
     */
    //字段集合
    Map<String, String> extUniqueFields = new HashMap<>(4);

    public BatchMFTBomRangeEditPlugin() {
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
        // before initControlStatus runs, and that method may also overwrite the row's entrytype.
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
                initControlStatus(this.changeTypeParam, this.getView(), this.getModel(), i);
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
        // Locks both configured-code columns for the whole entry; initControlStatus also disables
        // the config code for each row through setConfigCodeEnable.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"new_entryconfiguredcode"});
        this.getView().updateView("entry");

        // 初始化替代料集控件状态
        this.initReplaceSetControlStatus(this.getView(), this.changeTypeParam);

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
        // not a String leaves "", which matches no case in initControlStatus.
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
        BillList billList = this.getControl("billlistap");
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
    private void initControlStatus(String changeType, IFormView fv, IDataModel dm, int rowIndex) {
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
                BatchBomPageOPUtils.initControlNewEntryStatus(fv, dm, rowIndex);
                break;
            case "B":
                // 修改明细
                initUpdateEntryControlStatus(fv, dm, rowIndex, entityType);
                break;
            case "C":
                // 替换原物料
                BatchBomPageOPUtils.initControlReplaceEntryStatus(fv, dm, rowIndex, entityType, this.modifyField);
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
    private void initUpdateEntryControlStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType) {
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
        Tab tab = this.getControl("tab_entry");
        tab.addTabSelectListener(this);

        // beforeSelectListener 版本
        BasedataEdit versionBE = this.getControl("entryversion");
        versionBE.addBeforeF7SelectListener(this);

        BasedataEdit newVersionBE = this.getControl("new_entryversion");
        if (newVersionBE != null) {
            newVersionBE.addBeforeF7SelectListener(this);
        }

        // 附表超链接
        BillList billList = this.getControl("billlistap");
        // Registers this plugin for hyperlink clicks in the BOM list tab.
        billList.addHyperClickListener(this);

        // beforeSelectListener get 父项物料
        BasedataEdit entryMaterial = this.getControl("entrymaterial");
        BasedataEdit newEntryMaterial = this.getControl("new_entrymaterial");

        entryMaterial.addBeforeF7SelectListener(this);
        if (newEntryMaterial != null) {
            newEntryMaterial.addBeforeF7SelectListener(this);
        }

        // beforeSelectListener get 子项物料
        BasedataEdit entryMaterialId = this.getControl("entrymaterialid");
        if (entryMaterialId != null) {
            entryMaterialId.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryfeatureType = this.getControl("featuretype");
        if (entryfeatureType != null) {
            entryfeatureType.addBeforeF7SelectListener(this);
        }

        // beforeSelectListener -- 领料库位  -- 退料库位
        BasedataEdit entrylocationCtrl = this.getControl("entrylocation_ctrl");
        // The pick and return location pickers both route their F7 selection through this plugin
        // before the lookup opens.
        entrylocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryoutlocationCtrl = this.getControl("entryoutlocation_ctrl");
        entryoutlocationCtrl.addBeforeF7SelectListener(this);

        BasedataEdit entryWareHouseCtrl = this.getControl("entrywarehouse_ctrl");
        if (entryWareHouseCtrl != null) {
            entryWareHouseCtrl.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryoutwarehouseCtrl = this.getControl("entryoutwarehouse_ctrl");
        if (entryoutwarehouseCtrl != null) {
            entryoutwarehouseCtrl.addBeforeF7SelectListener(this);
        }

        BasedataEdit workstationEdit = this.getControl("workstation");
        if (workstationEdit != null) {
            workstationEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit chararuleno = this.getControl("chararuleno");
        if (chararuleno != null) {
            chararuleno.addBeforeF7SelectListener(this);
        }

    }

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
                        DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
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
                DynamicObjectCollection warehouseSetups = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgFilter, startstatusFilter, enableFilter});
                List<Object> warehouseIds = new ArrayList<>(warehouseSetups.size());
                for (int i = 0; i < warehouseSetups.size(); i++) {
                    warehouseIds.add(warehouseSetups.get(i).get("warehouse.id"));
                }
                qFilterList.add(new QFilter("id", "in", warehouseIds));
                break;
            case "entrymaterialid":
            case "featuretype":
                QFilter matOrFeatureFilter = createMatOrFilterF7QFilter(keyName, rowIndex);
                if (matOrFeatureFilter != null) {
                    qFilterList.add(matOrFeatureFilter);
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
                DynamicObject entryDO = this.getModel().getEntryRowEntity("entry", seq - 1);
                if (null != entryDO) {

                    DynamicObjectCollection ruleCollection = entryDO.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    // Rule numbers already on that entry's sub-entries are excluded, so a rule
                    // picked once is not offered again for the same entry.
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    qFilterList.add(new QFilter("id", "not in", ids));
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
            BillList billList = getControl("billlistap");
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
            if(!this.checkChangeEntry(logEntryErrorMsg, infoStr)){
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

    /*
     * Runs a batch change of manufacturing BOMs from a form. The user picks BOMs in the bill list and
     * fills the component entry rows. Confirming the "confirm" message box resets the run state and
     * opens a modal progress-bar form, passing it the selected BOM ids. When that form closes, the
     * success count, error count and error text are read from the page cache and shown as a summary.
     * checkChangeEntry validates each component row and adds to the shared counters. branchBillHandle
     * groups BOMs by BOM type and hands them in fixed-size batches to
     * BatchBomToECNBusiness.doEcnmodify.
     *
     * The run state is kept in instance fields; confirmCallBack resets it before each run so counts
     * and messages from an earlier run do not carry over.
     */

	//子项的物料、版本号、辅助属性不能重复：变更类型为B和C的行，子项必须是唯一的，
	//如果子项有重复，进行提示。
	private boolean checkChangeEntry(StringBuilder logEntryErrorMsg, StringBuilder infoStr) {
		// With no rows, only the message is added and false is returned; the counters and infoStr
		// stay untouched.
		DynamicObjectCollection changeEntrys = getModel().getEntryEntity("entry");
		if (changeEntrys == null || changeEntrys.isEmpty()) {
			logEntryErrorMsg.append(ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2",
					"mmc-pdm-formplugin", new Object[0]));
			return false;
		}
		changeOrg = this.getFormParamOrg();
		// isAddEntry turns false at the first failing check in any row and never turns back;
		// successFlag tracks only the current row.
		boolean isAddEntry = true;
		// Maps each duplicate key "materialId:versionId:auxPropId", plus any extension values, to
		// the 1-based row numbers that produced it.
		Map<String, List<Integer>> repeatMap = new HashMap<>(4);
		// row is the 0-based index and messages show row + 1; every path that leaves an iteration
		// early increments it first, so numbering stays aligned.
		int row = 0;
		String repeatText = "";
		for (DynamicObject changeEntry : changeEntrys) {
			boolean successFlag = true;
			//对组件进行校验：校验基本项
			String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
			if (!StringUtils.isBlank(materialStr)) {
				materialStr = materialStr.replace("。", "。\n");
				logEntryErrorMsg.append(materialStr);
				isAddEntry = false;
				successFlag = false;
				row = row + 1;
				errorCount++;
				continue;
			}

			//对组件进行校验：辅助属性
			String auxpropertyStr = CheckBOMUtils.checkEntryAuxproperty(changeEntry, row + 1, changeOrgDO);
			if (!StringUtils.isBlank(auxpropertyStr)) {
				auxpropertyStr = auxpropertyStr.replace("。", "。\n");
				logEntryErrorMsg.append(auxpropertyStr);
				isAddEntry = false;
				successFlag = false;
			}
			
			//对组件进行校验：不能选择变式物料作为bom的组件。
			DynamicObject entmaterial = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
			if (entmaterial != null && entmaterial.containsProperty("isvariant")
					&& entmaterial.getBoolean("isvariant")) {
				String s = String.format(
						ResManager.loadKDString("物料%1$s：变式物料不能作为BOM的组件。", "BatchMFTBomRangeEditPlugin_78",
								"mmc-pdm-formplugin", new Object[0]),
						entmaterial.getString("number"));
				s = s.replace("。", "。\n");
				logEntryErrorMsg.append(s);
				isAddEntry = false;
				successFlag = false;
			}
		
			String changeType = MMCUtils.getDynamicObjectStringData(changeEntry, "changetype");
			// Only rows of change type B or C take part in the uniqueness check. For example, if
			// rows 2 and 5 are both B with key "100:7:9", row 5 is added to the list [2, 5],
			// counted as an error and skips the quantity and required-field checks.
			if (StringUtils.equals(changeType, "B")
					|| StringUtils.equals(changeType, "C")) {
				// 子项的物料、版本号、辅助属性不能重复
				DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
				Long materialId = MMCUtils.getDynamicObjectPK(materialDO);
				DynamicObject materialVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryversion");
				Long versionId = MMCUtils.getDynamicObjectPK(materialVersionDO);
				DynamicObject materialAuxProp = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryauxproperty");
				Long auxPropId = MMCUtils.getDynamicObjectPK(materialAuxProp);
				StringBuilder entryEntryStr = new StringBuilder();
				entryEntryStr.append(materialId).append(":").append(versionId).append(":").append(auxPropId);
				//追加扩展的去重字段
				BatchBOMUtils.appendUniqueStr(extUniqueFields, entryEntryStr, changeEntry);
				
				if (repeatMap.containsKey(entryEntryStr.toString())) {
					List<Integer> list = repeatMap.get(entryEntryStr.toString());
					list.add(row + 1);
					// Set once, and only when a duplicate row is of type C; the same suffix is
					// then added to every duplicate message built below.
					if (StringUtils.equals(repeatText, "") && StringUtils.equals(changeType, "C")) {
						repeatText = ResManager.loadKDString("被替换的", "BatchMFTBomRangeEditPlugin_3",
								"mmc-pdm-formplugin", new Object[0]);
					}
					isAddEntry = false;
					successFlag = false;
					row = row + 1;
					errorCount++;
					continue;
				}
				List<Integer> rowList = new ArrayList<>(1);
				rowList.add(row + 1);
				repeatMap.put(entryEntryStr.toString(), rowList);
			}
			
			//校验数量
			String qtyEntryStr = CheckBOMUtils.qtyEntryValidate(changeEntry, row);
			if (!StringUtils.isEmpty(qtyEntryStr)) {
				logEntryErrorMsg.append(qtyEntryStr);
				isAddEntry = false;
				successFlag = false;
			}
			
			//校验：是否包含必填项
			String ownerType = MMCUtils.getDynamicObjectStringData(changeEntry, "entryownertype");
			String issueMode = MMCUtils.getDynamicObjectStringData(changeEntry, "entryissuemode");
			String isBackflush = MMCUtils.getDynamicObjectStringData(changeEntry, "entryisbackflush");
			StringBuilder mustErrorMsg = new StringBuilder();
			// Supply mode, issue mode and backflush are all required; their messages are joined
			// with a full-width comma and ended once with "。\n".
			if (StringUtils.isEmpty(ownerType)) {
				isAddEntry = false;
				successFlag = false;
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写组件分录第%s行的“供应方式”。", "BatchMFTBomRangeEditPlugin_4",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
			}
			if (StringUtils.isEmpty(issueMode)) {
				isAddEntry = false;
				successFlag = false;
				if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
					mustErrorMsg.append("，");
				}
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写第%s行组件分录的“领送料方式”。", "BatchMFTBomRangeEditPlugin_5",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
			}
			if (StringUtils.isEmpty(isBackflush)) {
				if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
					mustErrorMsg.append("，");
				}
				mustErrorMsg.append(
						String.format(ResManager.loadKDString("请填写组件分录第%s行“倒冲”", "BatchMFTBomRangeEditPlugin_6",
								"mmc-pdm-formplugin", new Object[0]), row + 1));
				successFlag = false;
				isAddEntry = false;
			}
			if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
				mustErrorMsg.append("。\n");
				logEntryErrorMsg.append(mustErrorMsg);
			}
			
			// Rows that reach the end are counted exactly once here, as a success or as an error.
			row = row + 1;
			if (successFlag) {
				successCount++;
			} else {
				errorCount++;
			}
		}
		Iterator<Map.Entry<String, List<Integer>>> repeatMapIterator;
		// After the loop, each key seen on more than one row produces one message listing its rows
		// joined by "、", for example "2、5".
		for (repeatMapIterator = repeatMap.entrySet().iterator(); repeatMapIterator.hasNext();) {
			Map.Entry<String, List<Integer>> next = repeatMapIterator.next();
			List<Integer> valueList = next.getValue();
			if (valueList != null && valueList.size() > 1) {
				StringBuffer valueMsg = new StringBuffer();
				for (int i = 0; i < valueList.size(); i++) {
					if (i == valueList.size() - 1) {
						valueMsg.append(valueList.get(i));
					} else {
						valueMsg.append(valueList.get(i)).append("、");
					}
				}
				valueMsg.append(repeatText);
				String msg = String.format(ResManager.loadKDString("组件分录第%1$s组件编码、版本号、辅助属性重复。",
						"BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin", new Object[0]), valueMsg);
				logEntryErrorMsg.append(msg);
			}
		}
		// The heading is added whenever rows exist; only the boolean result tells whether
		// validation passed.
		infoStr.append(ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin",
				new Object[0]));
		return isAddEntry;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the "confirm" box is handled; choosing Cancel returns before any state is reset.
		if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
				return;
			}
			// Resets all per-run state before the selection is read, so an early return below
			// leaves empty counters.
			this.extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
			this.modifyField = this.getModifyField();
			this.errorMsg = new StringBuffer();
			this.errorEntry = new StringBuffer();
			this.successCount = 0;
			this.errorCount = 0;
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
			// Each primary key is cast to Long, so the bill list's keys must be Long values.
			Object[] entryPKValues = selectRows.getPrimaryKeyValues();
			
			if (entryPKValues == null || entryPKValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。",
						"BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			Long[] bomIds = new Long[entryPKValues.length];
			for (int i = 0; i < entryPKValues.length; i++) {
				bomIds[i] = (Long) entryPKValues[i];
			}
			// Component rows must exist before the progress form opens, because nothing is changed
			// without them.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
			if (entryEntity == null || entryEntity.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写组件信息。",
						"BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
				return;
			}
			logger.info("开始执行变更：");
			// 智能异常检测-批量变更BOM-记录开始时间
			IntellExceBizMetricsRecord confirmRecord = new IntellExceBizMetricsRecord();
			confirmRecord.setEntity("pdm_batchmftbom");
			confirmRecord.setNumber("batchbom_confirm");
			confirmRecord.recordStartTime();
			confirmRecord.setIdcount(String.valueOf(bomIds.length));
			IntellExceBizMetricsHelper.bizMetrics(confirmRecord.getStartTime(), confirmRecord.getLabels());
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// bomidArr is put into the map returned by getCustomParams, and that same map, along
			// with entries such as updatetype, is handed to the progress form.
			Map<String, Object> param = formShowParameter.getCustomParams();
			String updateType = String.valueOf(param.get("updatetype"));
			
			FormShowParameter progressBarShow = new FormShowParameter();
			progressBarShow.setFormId("pdm_batchbomprogessbar");
			progressBarShow.getOpenStyle().setShowType(ShowType.Modal);
			param.put("bomidArr", bomIds);
			progressBarShow.setCustomParams(param);
			// The "progressBar" action id is what closedCallBack matches to collect the results.
			progressBarShow.setCloseCallBack(new CloseCallBack(this, "progressBar"));
			this.getView().showForm(progressBarShow);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("progressBar".equals(actionId)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> param = formShowParameter.getCustomParams();
			String updateType = String.valueOf(param.get("updatetype"));

			IPageCache pageCache = this.getPageCache();
			// Integer.parseInt throws if the progress form did not store these page-cache keys, so
			// the form must always write both counts before closing.
			this.successCount = Integer.parseInt(pageCache.get("successNumFormBar"));
			this.errorCount = Integer.parseInt(pageCache.get("errorNumFormBar"));
			this.errorMsg = new StringBuffer().append(pageCache.get("errorMsgFormBar"));

			// Unless updatetype is "B", the bill list is reloaded and the version cells of every
			// entry row are redrawn, so the grid shows the values now held in the model.
			if (!"B".equals(updateType)) {
				this.loadBillListTap();
				DynamicObjectCollection entryEntity = this.getModel()
						.getEntryEntity("entry");
				if (entryEntity != null && !entryEntity.isEmpty()) {
					IFormView view = this.getView();
					int size = entryEntity.size();
					for (int i = 0; i < size; i++) {
						view.updateView("entryversion", i);
						view.updateView("new_entryversion", i);
					}
				}
			}
			logger.info("变更结束；");
			StringBuilder info = new StringBuilder();
			String msg = String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条。",
					"BatchMFTBomRangeEditPlugin_76", "mmc-pdm-formplugin", new Object[0]), successCount, errorCount);
			info.append(msg).append("\r\n");
			// The counts form the main text and the collected error text is shown as the detail.
			this.getView().showConfirm(info.toString(), this.errorMsg.toString(), MessageBoxOptions.None,
					ConfirmTypes.Default, null, null, null);
			this.getModel().updateCache();
		}
	}

	/**
	 * Loads the BOMs by id, groups their ids by BOM type id and keeps the first type object seen
	 * for each type. Each group is split into batches of the configured size, and doEcnmodify gets
	 * one batch at a time. The returned success counts are summed; for example, 250 BOMs of one
	 * type with a batch size of 100 lead to calls with 100, 100 and 50 ids.
	 */
	int branchBillHandle(Long[] bomIds, DynamicObjectCollection entryEntity, Map<String, Object> param,
			StringBuffer errorMsg) {
		int successTotal = 0;
		DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
				"id,number,type.id,type.number,type.purpose,type.configtype,status", new QFilter[] { new QFilter("id", "in", bomIds) });
		// If none of the ids match a BOM, a tip is shown and 0 is returned.
		if (bomInfos == null || bomInfos.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17",
					"mmc-pdm-formplugin", new Object[0]));
			return successTotal;
		}
		Map<Long, Object> typeMap = new HashMap<>(8);
		Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);
		for (int i = 0; i < bomInfos.length; i++) {
			DynamicObject bomInfo = bomInfos[i];
			long bomPkValue = bomInfo.getLong("id");
			long typePkValue = bomInfo.getLong("type.id");
			Object type = bomInfo.get("type");
			if (!typeMap.containsKey(typePkValue)) {
				typeMap.put(typePkValue, type);
			}
			// getOrDefault creates the list for a new type, and put stores it so later BOMs of the
			// same type are added to it.
			List<Object> bomPkList = bomToTypeMap.getOrDefault(typePkValue, new ArrayList<Object>(16));
			bomPkList.add(bomPkValue);
			bomToTypeMap.put(typePkValue, bomPkList);
		}
		if (typeMap.isEmpty()) {
			return successTotal;
		}
		int success = 0;
		for (Map.Entry<Long, Object> entry : typeMap.entrySet()) {
			Long typePk = entry.getKey();
			Object typeObj = entry.getValue();
			List<Object> bomPkList = bomToTypeMap.get(typePk);
			if (bomPkList == null) {
				continue;
			}
			int batchSize = BatchBOMUtils.getParamBatchBOMEcoBatchSize();
			for (int i = 0; i < bomPkList.size(); i += batchSize) {
				List<Object> batchData = bomPkList.subList(i, Math.min(i + batchSize, bomPkList.size()));
				Long[] bomPks = batchData.toArray(new Long[batchData.size()]);
				// Each batch gets its own copy of the parameters, so adding typePK and typeObj
				// leaves the caller's map unchanged.
				Map<String, Object> branchParam = new HashMap<>(16);
				branchParam.putAll(param);
				branchParam.put("typePK", typePk);
				branchParam.put("typeObj", typeObj);
				success = BatchBomToECNBusiness.getInstance().doEcnmodify(this.getModel(), bomPks, entryEntity,
						branchParam, errorMsg);
				successTotal += success;
			}
		}
		return successTotal;

	}
	/**
	 * Returns the list stored under "modifyFileds" cast to List<String>, or a new empty list when
	 * that parameter is missing.
	 */
	private List<String> getModifyField() {
		List<String> modifyFields = new ArrayList<>(16);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		Object modifyObj = param.get("modifyFileds");
		if (modifyObj != null) {
			modifyFields = (List<String>) param.get("modifyFileds");
		}
		return modifyFields;
	}

    /*
     * Applies one set of change rows to many manufacturing BOMs and saves the ones that succeed.
     * changeBom resets the per-run state, loads the BOMs and passes them to preCheckBomData. That step
     * drops BOMs from product configuration and BOMs that fail the tab-type check, and it takes a
     * strict modify lock on each remaining BOM. Each locked BOM then runs through execBatchBOMHandle,
     * which sends every change row to a handler by its change type and then checks for duplicate rows.
     * All successful BOMs are saved in one call, the log is written and the locks are released in a
     * finally block. errorMsg, errorEntry and the two counters are shared by all steps of a run.
     */

    /**
     * Returns quietly when either argument is null, and shows a tip when no BOM is found.
     */
    void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
        if (bomIds == null) {
            return;
        }
        if (changeEntrys == null) {
            return;
        }
        // Times the whole run. Its id count starts as the number of requested ids and is
        // overwritten in the finally block with the number of BOMs actually counted.
        IntellExceBizMetricsRecord changeBomRecord = new IntellExceBizMetricsRecord();
        changeBomRecord.setEntity("pdm_batchmftbom");
        changeBomRecord.setNumber("batchbom_changebom");
        changeBomRecord.recordStartTime();
        changeBomRecord.setIdcount(String.valueOf(bomIds.length));
        // Must run before preCheckBomData, because the pre-check appends to errorMsg and
        // errorCount, and a later reset would wipe those values.
        this.initChangeParams();
        List<DynamicObject> handleBom = new ArrayList<>(8);
        List<DynamicObject> lockBomList = new ArrayList<>(8);
        DynamicObjectCollection bomDOC = this.queryMFTBOM(bomIds);
        if (bomDOC == null || bomDOC.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17",
                    "mmc-pdm-formplugin", new Object[0]));

            return;
        }
        List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
        // Returns only the BOMs whose lock was granted. Rejected BOMs have already been counted
        // and added to logEntryList.
        DynamicObjectCollection modifyBomDOC = this.preCheckBomData(bomDOC, logEntryList, lockBomList);
        // The try starts once the locks are held, so the finally block releases them even if a
        // handler or the save throws.
        try {
            StringBuilder syncCostBillNo = new StringBuilder();
            List<Object> syncCostBomId = new ArrayList<>(2);
            List<DynamicObject> syncCostBoms = new ArrayList<>(2);
            this.errorEntry = new StringBuffer();
            for (DynamicObject bomDO : modifyBomDOC) {
                if (bomDO == null) {
                    continue;
                }
                String bomNumberStr = bomDO.getString("number");
                // An empty row of the page's entry type, passed to writeLogEntry as the log row
                // for this BOM.
                DynamicObject logEntryRow = new DynamicObject(this.getModel()
                        .getEntryEntity("entry").getDynamicObjectType());
                logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
                DynamicObject bomTypeDO = bomDO.getDynamicObject("type");
                errorEntry.setLength(0);
                // Created once per BOM and shared by the type B and C handlers for that BOM.
                Set<Integer> bomReplaceRowSet = new HashSet<>(1);
                // True only when every change row passed and the duplicate check did not block.
                // errorEntry may still hold warnings at that point, so it is copied before the
                // next BOM clears it.
                if (this.execBatchBOMHandle(changeEntrys, bomDO, bomTypeDO, bomNumberStr, bomReplaceRowSet)) {
                    logEntryList.add(
                            this.writeLogEntry(bomDO, logEntryRow, new StringBuilder(errorEntry), true));
                    handleBom.add(bomDO);
                    //同步需要的字段信息
                    String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
                    // BOMs with status C are collected so their cost can be synced after the save.
                    if (StringUtils.equals(bomStatus, "C") && bomDO != null) {
                        syncCostBomId.add(bomDO.getPkValue());
                        syncCostBoms.add(bomDO);
                        syncCostBillNo.append(bomNumberStr);
                    }
                    successCount++;
                    logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
                    continue;
                }
                // A failed BOM with no message is still counted as an error, but it gets no log
                // row.
                if (!StringUtils.isBlank(errorEntry)) {
                    logEntryList.add(this.writeLogEntry(bomDO, logEntryRow, new StringBuilder(errorEntry),
                            false));
                    this.errorMsg.append(errorEntry.toString());
                }
                errorCount++;
                logger.info(String.format("BOM（%s）组件变更处理失败。失败信息：%s", bomNumberStr,
                        errorEntry.toString()));
            }
            // Only successful BOMs are saved, all in one call. Changes made in memory to failed
            // BOMs are not saved here.
            if (!handleBom.isEmpty()) {
                IntellExceBizMetricsRecord saveRecord = new IntellExceBizMetricsRecord();
                saveRecord.setEntity("pdm_batchmftbom");
                saveRecord.setNumber("batchbom_save");
                saveRecord.recordStartTime();
                saveRecord.setIdcount(String.valueOf(handleBom.size()));
                SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
                IntellExceBizMetricsHelper
                        .bizMetrics(saveRecord.getStartTime(), saveRecord.getLabels());
                // Runs after the save, so the pdm_mftbom base-data cache of the change org is
                // refreshed with the stored data.
                EcoUtils.refreshBaseDataCache("pdm_mftbom", changeOrg);
                logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
                this.writeChangeBomLog(changeEntrys, logEntryList, new Date(), this.changeOrg);
                logger.info(String.format("本次变更结束。"));
                if (!syncCostBomId.isEmpty()) {
                    // Runs only after the save has succeeded and only for BOMs that were in status
                    // C.
                    BomSyncCostUtils.syncCost(syncCostBoms.toArray(new DynamicObject[syncCostBoms.size()]));
                }
                // 加载当前页签数据
                this.loadBillListTap();
            } else {
                // The log is written even when nothing was saved, so pre-check rejections and
                // failures are still recorded.
                this.writeChangeBomLog(changeEntrys, logEntryList, new Date(), this.changeOrg);
                logger.info(String.format("本次变更结束。"));
            }
        } finally {
            // Releases the locks on exactly the set of BOMs that preCheckBomData locked.
            BatchBOMUtils.batchReleaseMutex(modifyBomDOC);
            logger.info(String.format("释放BOM的互斥锁。BOM信息：%s",
                    lockBomList == null ? "[]" : lockBomList.toArray()));
            changeBomRecord.setIdcount(String.valueOf(successCount + errorCount));
            IntellExceBizMetricsHelper
                    .bizMetrics(changeBomRecord.getStartTime(), changeBomRecord.getLabels());
        }
    }

    /**
     * Applies every change row to the same BOM in order. A failed row sets the result to false but
     * does not stop the loop, so later rows are still applied and their messages collected.
     * Returns true only if no row failed and the duplicate check did not block.
     */
    public boolean execBatchBOMHandle(DynamicObjectCollection changeEntrys, DynamicObject bomDO,
                                      DynamicObject bomTypeDO, String bomNumberStr, Set<Integer> bomReplaceRowSet) {
        boolean isAddEntry = true;
        IntellExceBizMetricsRecord execRecord = new IntellExceBizMetricsRecord();
        execRecord.setEntity("pdm_batchmftbom");
        execRecord.setNumber("batchbom_exec");
        execRecord.recordStartTime();
        execRecord.setIdcount(String.valueOf(changeEntrys.size()));
        // Shared by all type C rows of this BOM only.
        Map<String, String> newAndOldReplaceG = new HashMap<>(4);
        // Keeps the last row's type after the loop and is passed to the duplicate check. For rows
        // A then C it is "C".
        String changeType = "";
        for (DynamicObject changeEntry : changeEntrys) {
            StringBuilder logEntryErrorMsg = new StringBuilder();
            changeType = changeEntry.getString("changetype");

            // A true result means the row failed this check. Its message is recorded and the row
            // is skipped before the switch.
            if (new BatchBomEditBusiness().checkBomMatMftInfo(bomTypeDO, changeEntry, changeType, logEntryErrorMsg, changeType)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg)
                        .append("\n");
                isAddEntry = false;
                continue;
            }
            // Unknown change types fall to default, which does nothing and does not fail the BOM.
            switch (changeType) {
                case "A":
                    if (!this.handleNewEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "B":
                    if (!this.handleModifyEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet)) {
                        isAddEntry = false;
                    }
                    break;
                case "C":
                    if (!this
                            .handleReplaceEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet,
                                    newAndOldReplaceG)) {
                        isAddEntry = false;
                    }
                    break;
                case "D":
                    if (!this.handleInvalidEntry(bomDO, changeEntry, logEntryErrorMsg)) {
                        isAddEntry = false;
                    }
                    break;
                case "E":
                    // Uses a local instance so that its replace map can be read afterwards. The
                    // map is merged even when the handler fails.
                    BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
                    if (!batchBomEditBusiness
                            .handleDelEntry(bomDO, changeEntry, logEntryErrorMsg, this.modifyField, "E",
                                    this.changeOrgDO)) {
                        isAddEntry = false;
                    }
                    bomEntryReplaceMap.putAll(batchBomEditBusiness.getBomEntryReplaceMap());
                    break;
                case "F":
                case "G":
                case "H":
                    if (!new BatchBomEditBusiness()
                            .handleFeatureTypeEntry(this.changeOrg, bomDO, changeEntry, logEntryErrorMsg,
                                    this.modifyField, changeType, this.changeOrgDO, this.extUniqueFields)) {
                        isAddEntry = false;
                    }
                    break;
                default:
                    break;
            }
            // Handler messages are appended even when the handler returned true, so warnings reach
            // the log of a BOM that succeeded.
            if (!StringUtils.isEmpty(logEntryErrorMsg)) {
                this.errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg)
                        .append("\n");
            }
        }
        // The duplicate check runs only when every row succeeded, because a failed BOM is not
        // saved anyway.
        if (isAddEntry) {
            if (validBomEntryRepeatData(bomDO, changeType)) {
                isAddEntry = false;
            }
        }
        IntellExceBizMetricsHelper.bizMetrics(execRecord.getStartTime(), execRecord.getLabels());
        return isAddEntry;

    }

    /**
     * Reads checkrepeat and verifydimension from the BOM type. BOMUniqueUtil compares each entry
     * with the earlier ones through the shared repeatEntryDataMap, using extUniqueFields. At the
     * first repeat it appends one message to errorEntry and stops scanning. Only checkrepeat "C"
     * returns true and blocks the save. Any other value apart from "A" only adds a message. For
     * example, with "B" and two identical rows, the message is logged and the BOM is still saved.
     */
    private boolean validBomEntryRepeatData(DynamicObject bomDO, String changeType) {
        DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
        String checkRepeat = type.getString("checkrepeat");
        String verifyDimension = type.getString("verifydimension");
        Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);
        DynamicObjectCollection entryDOC = bomDO.getDynamicObjectCollection("entry");
        boolean repeatFlag = false;
        // "A" turns the duplicate check off completely.
        if (!"A".equals(checkRepeat)) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            for (DynamicObject entry : entryDOC) {
                DynamicObject repeatRow = BOMUniqueUtil.repeatEntryValidate(verifyDimension, repeatEntryDataMap, entry,
                        extUniqueFields);
                if (repeatRow != null) {
                    MainEntityType dataEntityType = this.getModel().getDataEntityType();
                    errorMsgBuilder.append(BatchBOMUtils.buildErrorMessageInfo(verifyDimension, entry,
                            dataEntityType, extUniqueFields, checkRepeat, changeType));
                    if ("C".equals(checkRepeat)) {
                        repeatFlag = true;
                    }
                    errorEntry.append(bomDO.getString("number")).append("：").append(errorMsgBuilder).append("\n");
                    break;
                }
            }
        }
        return repeatFlag;
    }

    /**
     * 预检查BOM数据，并加锁
     */
    public DynamicObjectCollection preCheckBomData(DynamicObjectCollection bomDOC,
                                                   List<MFTBOMLogEntry> logEntryList, List<DynamicObject> lockBomList) {
        // BOMs rejected here are counted in errorCount and logged. Only BOMs whose lock was
        // granted are returned, and an empty input returns an empty collection without requesting
        // any lock.
        DynamicObjectCollection mutexBomDOC = new DynamicObjectCollection();
        if (bomDOC.isEmpty()) {
            return mutexBomDOC;
        }
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(128);
        Map<String, DynamicObject> pkBomMap = new HashMap<>(128);
        BatchBomEditBusiness batchBomEditBusiness = new BatchBomEditBusiness();
        // BOMs with datasource "2" are skipped. A false result from checkBomTypeEntryType means
        // the BOM is accepted and queued for a lock, keyed by its id as a string. A true result
        // logs the option-class error.
        for (int i = 0; i < bomDOC.size(); i++) {
            DynamicObject bom = bomDOC.get(i);
            String bomNumber = bom.getString("number");
            long bomPk = bom.getLong("id");
            if (checkBomSource(bom, bomNumber, logEntryList)) {
                continue;
            }
            if (!batchBomEditBusiness.checkBomTypeEntryType(bom, this.changeTypeParam)) {
                pkBomMap.put(bomPk + "", bom);
                mutexRequireList.add(this.buildRequireMutexParam(bomPk + "", groupId, "pdm_mftbom"));

                continue;
            }
            this.writeBomTypeEntryTypeLog(bom, bomNumber, logEntryList);
        }
        // DataMutex is closed when the block ends. Each result key is looked up in pkBomMap, so it
        // must be the dataObjId string that was sent in the request.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> result : mutexResult.entrySet()) {
                String dataPk = result.getKey();
                boolean mutex = result.getValue().booleanValue();
                DynamicObject bomData = pkBomMap.get(dataPk);
                if (mutex) {
                    mutexBomDOC.add(bomData);
                } else {
                    StringBuilder mutexErrorMsg = new StringBuilder(ResManager.loadKDString(
                            "该对象被锁定，请稍后再试，或联系系统管理员。", "BatchMFTBomRangeEditPlugin_69",
                            "mmc-pdm-formplugin", new Object[0]));
                    // Only this path adds a newline before appending. The other rejection paths
                    // append directly after the previous message.
                    if (!StringUtils.isEmpty(this.errorMsg)) {
                        this.errorMsg.append("\n");
                    }
                    this.errorMsg.append(bomData.getString("number")).append("：")
                            .append(mutexErrorMsg);
                    errorCount++;
                    logEntryList.add(this.writeLogEntry(bomData, null, mutexErrorMsg, false));
                }
            }
        } catch (Exception e) {
            // Any failure in the block, including failures while handling the results, is rethrown
            // as a KDException with code RequireMutexException.
            throw new KDException(e, new ErrorCode("RequireMutexException", e.getMessage()), new Object[0]);
        }
        return mutexBomDOC;
    }

    /**
     * Builds a strict lock request for the modify operation on pdm_mftbom, tagged with
     * batch_bom_modify as its call source.
     */
    private Map<String, Object> buildRequireMutexParam(String bomPk, String groupId,
                                                       String entityKey) {
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", bomPk);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", "modify");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "batch_bom_modify");

        return requireParam;
    }

    /**
     * 写入【选项类页签类型检查】相关日志
     */
    private void writeBomTypeEntryTypeLog(DynamicObject bomDO, String bomNumberStr,
                                          List<MFTBOMLogEntry> logEntryList) {
        // Counts the BOM as an error and logs it without a row object. The message is appended to
        // errorMsg with no separator.
        String sourceMsg = ResManager
                .loadKDString("非特征选配的配置BOM不允许维护选项类。", "BatchMFTBomRangeEditPlugin_19",
                        "mmc-pdm-formplugin", new Object[0]);
        this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
        errorCount++;
        logEntryList.add(this.writeLogEntry(bomDO, null, new StringBuilder(sourceMsg), false));
    }

    /**
     * 初始化变更参数
     */
    public void initChangeParams() {
        // Runs at the start of each changeBom. It does not reset modifyField, changeOrgDO or
        // extUniqueFields.
        this.bomEntryReplaceMap.clear();
        this.replacePlanBomEntryMap.clear();
        this.replaceCopyEntryMap.clear();
        this.errorMsg = new StringBuffer();
        this.errorCount = 0;
        this.successCount = 0;
        // getFormParamOrg also loads changeOrgDO as a side effect.
        this.changeOrg = this.getFormParamOrg();
        this.replacePlanFlag = this.getFormParamReplacePlan();
    }

    /**
     * Only a real Boolean value counts. A string such as "true" gives false.
     */
    private boolean getFormParamReplacePlan() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        Object replacePlan = param.get("replacePlanFlag");
        if (replacePlan instanceof Boolean) {
            return ((Boolean) replacePlan).booleanValue();
        }

        return false;
    }

    /**
     * Falls back to the current changeOrg when the parameter is missing. String.valueOf lets both
     * a number and a numeric string parse, while a non-numeric value throws NumberFormatException.
     * For example, "1001" gives 1001 and loads id, number and name of that bos_org record.
     */
    private Long getFormParamOrg() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> param = formShowParameter.getCustomParams();
        long changeOrgPk = this.changeOrg;
        if (param.get("changeOrg") != null) {
            changeOrgPk = Long.parseLong(String.valueOf(param.get("changeOrg")));
            this.changeOrgDO = BusinessDataServiceHelper.loadSingle(Long.valueOf(changeOrgPk), "bos_org",
                    "id,number,name");
        }

        return changeOrgPk;
    }


    /**
     * 检查BOM来源
     *
     * @param bomDO        bom信息
     * @param bomNumberStr bom编码
     * @param logEntryList 日志
     * @return false:不是产品选配生成的订单bom true：是产品选配生成的订单bom
     */
    public boolean checkBomSource(DynamicObject bomDO, String bomNumberStr,
                                  List<MFTBOMLogEntry> logEntryList) {
        // A null BOM returns false, so the caller does not skip it. Only datasource "2" is
        // rejected, counted and logged.
        boolean bomSourceFlag = false;
        if (bomDO == null) {
            return bomSourceFlag;
        }
        String dataSource = MMCUtils.getDynamicObjectStringData(bomDO, "datasource");
        if (StringUtils.equals(dataSource, "2")) {
            bomSourceFlag = true;
            String sourceMsg = ResManager
                    .loadKDString("不允许变更产品选配生成的订单BOM。", "BatchMFTBomRangeEditPlugin_18",
                            "mmc-pdm-formplugin", new Object[0]);
            this.errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
            errorCount++;
            logEntryList.add(this.writeLogEntry(bomDO, null, new StringBuilder(sourceMsg), false));
        }

        return bomSourceFlag;
    }

    /*
     * Validates and applies batch edits to a BOM's entry collection, either setting an invalid date on
     * a component or replacing a component, and appends the first failure reason to a caller-supplied
     * message builder. Each handler first gathers the BOM entries that match the change row into a
     * working collection. It then runs a fixed chain of checks that each return early with a localized
     * message, writes the change into the gathered entries and re-checks each one with
     * CheckBOMUtils.checkEntry. Entries that share a substitute group with a changed entry are drawn
     * into the change, and bomEntryReplaceMap collects them per BOM number across calls. The caller
     * sets replacePlanFlag and changeOrgDO before a replace: the flag decides whether substitute plans
     * are kept, and changeOrgDO feeds the entry check.
     */

    /**
     * Returns true only when every check passes and each gathered entry has its new invalid date.
     * On failure it appends one reason and returns false, and the BOM may already be partly
     * changed, because dates are written entry by entry inside the final loop. Null inputs return
     * false without adding a message.
     */
    private boolean handleInvalidEntry(DynamicObject bomInfo, DynamicObject invalidEntry, StringBuilder logEntryErrorMsg) {

        if (bomInfo == null || invalidEntry == null) {
            return false;
        }

        DynamicObject type = bomInfo.getDynamicObject("type");
        // A missing type gives an empty purpose, which is passed to checkBomExistEntry together
        // with action code "D".
        String purpose = type == null ? "" : type.getString("purpose");

        DynamicObject materialDO = getMaterialToEntry(invalidEntry);
        String modifyMaterialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，%1$s不存在分录。",
                    "BatchMFTBomRangeEditPlugin_20", "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }
        // A true result is treated as the component being absent from the BOM; the matches are
        // gathered into modifyBomEntryDOC, and every later step works on that collection.
        boolean entryNotExist = checkBomExistEntry(entryDOC, invalidEntry, modifyBomEntryDOC, purpose, "D");
        if (entryNotExist) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("失效失败，失效组件[%1$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_21",
                            "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterialNumber));
            return false;
        }
        // A true result means the configuration of the change row matches none of the gathered
        // entries.
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterialNumber));
            return false;
        }
        // 根据BOM类型获取BOM版本属性
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // The type is read again here, and unlike the purpose lookup above, this read has no null
        // guard.
        boolean isVersion = bomTypeDO.getBoolean("isversion");

        // The date can be null; in that case the messages below show an empty date.
        Date invalidDate = BatchBOMUtils.getInvalidityDateFromChangeEntry(invalidEntry);
        // 替代件生效模式：分录的替代组存在替代件时，校验替代件的失效时间
        boolean isValideMode = BOMUniqueUtil
            .getRepValideMode((Long)bomInfo.getDynamicObject("createorg").getPkValue());// 获取BOM的创建组织
        // Only in substitute effective mode are the other entries of the same substitute group
        // added to modifyBomEntryDOC, so they get the same invalid date in the loop below.
        // Otherwise only the directly matched entries change.
        if (isValideMode) {// 启用替代件生效模式时校验替代件
            boolean replaceInvalid =
                replacePlanInvalidBomEntry(bomNumber, entryDOC, modifyBomEntryDOC, invalidDate);
            if (!replaceInvalid) {
                String invalidDateStr = invalidDate != null ? dateFormat.format(invalidDate) : "";
                logEntryErrorMsg
                        .append(String.format(ResManager.loadKDString(
                                "失效失败，失效组件“%1$s”进行了替代，失效时间“%2$s”不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
                                "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin", new Object[0]),
                                modifyMaterialNumber, invalidDateStr));
                return false;
            }
        }
        logger.info("失效组件：失效操作后失效时间为" + (invalidDate != null ? dateFormat.format(invalidDate) : "") + " ；");
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
            // The new invalid date is written first, so the check sees the entry as it is after
            // the change.
            modifyBomEntryDO.set("entryinvaliddate", invalidDate);
            String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
            if (!StringUtils.isEmpty(checkValidDate)) {
                logEntryErrorMsg
                    .append(ResManager.loadKDString("失效失败，变更后", "BatchMFTBomRangeEditPlugin_23",
                        "mmc-pdm-formplugin", new Object[0]))
                    .append(checkValidDate);
                return false;
            }
            // 校验失效后的分录
            String entryInfo =
                    CheckBOMUtils.checkEntry(bomInfo, modifyBomEntryDO, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(
                    ResManager.loadKDString("失效组件后，BOM", "BatchMFTBomRangeEditPlugin_24",
                        "mmc-pdm-formplugin", new Object[0]))
                    .append(entryInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as a same-group entry fails BatchBOMUtils.checkInvalidDate for the
     * given date, and true otherwise, including when no changed entry has a group.
     */
    private boolean replacePlanInvalidBomEntry(String bomNumber, DynamicObjectCollection bomEntryDOC,
            DynamicObjectCollection modifyBomEntryDOC, Date invalidDate) {
        // 存在替代组时，校验同组其他分录的失效时间，并将其一并加入待修改分录
        boolean dateValid = true;
        // Maps each substitute group to a single changed entry id. If two changed entries share a
        // group, the later id overwrites the earlier one: entries 11 and 12 both in group G leave
        // G -> 12, so entry 11 is not skipped in the loop below.
        HashMap<String, Long> replacePlanGroupMap = new HashMap<>(2);
        for (DynamicObject modifyEntry : modifyBomEntryDOC) {
            String entryReplacePlan = modifyEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(entryReplacePlan)) { // 如果没分录替代组，则跳过。
                continue;
            }
            long entryID = modifyEntry.getLong("id");
            replacePlanGroupMap.put(entryReplacePlan, entryID);// 替代组
        }
        if (replacePlanGroupMap.isEmpty()) {// 如果需记录的替代组为空，则无需进行替代件校验。
            return dateValid;
        }
        // Extends any list already stored for this BOM number, so entries gathered over several
        // change rows for the same BOM accumulate.
        List<DynamicObject> bomEntrys = bomEntryReplaceMap.getOrDefault(bomNumber, new ArrayList<>(4));
        // 同替代组的其他分录一并失效
        for (DynamicObject bomEntry : bomEntryDOC) {
            String bomReplaceGroup = bomEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(bomReplaceGroup) || !replacePlanGroupMap.containsKey(bomReplaceGroup)) {
                continue;
            }
            long entryID = replacePlanGroupMap.get(bomReplaceGroup);
            long bomEntryID = bomEntry.getLong("id");
            // The changed entry is already in modifyBomEntryDOC.
            if (entryID == bomEntryID) {// 如果是同一分录则跳过
                continue;
            }
            // 生失效时间校验
            dateValid = BatchBOMUtils.checkInvalidDate(bomEntry, invalidDate);
            if (!dateValid) { // 失效日期不合法则结束校验
                break;
            }
            // The loop only stops at a failure, so entries accepted before the failing one stay in
            // both lists.
            modifyBomEntryDOC.add(bomEntry);
            bomEntrys.add(bomEntry);
        }
        // The list is stored back whether or not the date check failed.
        bomEntryReplaceMap.put(bomNumber, bomEntrys);
        return dateValid;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, adding one message that names the
     * change row's seq. The order is: both materials present, BOM has entries, old component
     * found, configuration matched, new component differs from the main product and any
     * co-products, substitute plan, kept or removed plans, quantity and setup, material audit,
     * entry legality. handleBomEntry writes the replacement only after all of these pass, but the
     * final checks can still return false on a BOM that is already changed.
     */
    private boolean handleReplaceEntry(DynamicObject bomInfo, DynamicObject replaceEntry,
            StringBuilder logEntryErrorMsg, Set<Integer> bomReplaceRowSet, Map<String, String> newAndOldReplaceG) {
        if (bomInfo == null || replaceEntry == null) {
            return false;
        }
        // The change row's seq is used only in messages.
        int row = replaceEntry.getInt("seq");
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject modifyMaterial = getMaterialToEntry(replaceEntry);
        if (modifyMaterial == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String modifyMaterialNumber = MMCUtils.getDynamicObjectStringData(modifyMaterial, "number");
        DynamicObject replaceMaterialInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterialInfo == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_26", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String replaceMaterialNumber = MMCUtils.getDynamicObjectStringData(replaceMaterialInfo, "number");
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，%s不存在分录。",
                    "BatchMFTBomRangeEditPlugin_27", "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }

        boolean entryNotExist = checkBomExistEntry(entryDOC, replaceEntry, modifyBomEntryDOC, purpose, "C");
        if (entryNotExist) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行被替换组件[%2$s]在BOM中不存在。",
                    "BatchMFTBomRangeEditPlugin_28", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterialNumber));
            return false;
        }
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(replaceEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                    "BatchMFTBomRangeEditPlugin_29", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterialNumber));
            return false;
        }

        // A true result means the new component equals the BOM's main product.
        boolean checkProduct = checkNewEntry(bomInfo, replaceEntry);// 替换后的组件不能与BOM主产品一致
        if (checkProduct) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM主产品一致。",
                            "BatchMFTBomRangeEditPlugin_30", "mmc-pdm-formplugin", new Object[0]),
                    row, replaceMaterialNumber));
            return false;
        }
        // BOM存在联副产品时，判断替换物料是否与联副产品相同
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, replaceEntry);
            if (checkCoProduct) {
                logEntryErrorMsg.append(String.format(
                        ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM联副产品一致。",
                                "BatchMFTBomRangeEditPlugin_31", "mmc-pdm-formplugin", new Object[0]),
                        row, replaceMaterialNumber));
                return false;
            }
        }
        // 替代计划校验
        StringBuilder replaceErrorMsg = new StringBuilder();
        // A failure needs both a true result and a non-empty message; a true result with an empty
        // builder lets the replace go on. bomReplaceRowSet is passed on to checkReplacePlan.
        boolean checkReplacePlan = checkReplacePlan(replaceEntry, modifyBomEntryDOC, replaceErrorMsg, bomReplaceRowSet);
        if (checkReplacePlan && !StringUtils.isEmpty(replaceErrorMsg)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("替换失败，第%s行。", "BatchMFTBomRangeEditPlugin_32",
                            "mmc-pdm-formplugin", new Object[0]), row))
                    .append(replaceErrorMsg);
            return false;
        }

        // 保留替代计划时进行校验，否则清除替代计划分录
        boolean existReplace = checkRepEntryExistReplace(logEntryErrorMsg, row, replaceEntry, bomInfo, modifyBomEntryDOC);
        if (existReplace) {
            return false;
        }

        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        // 数量及设置字段校验
        boolean checkQtyAndSetup = checkQtyAndSetup(replaceEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg);
        if (checkQtyAndSetup) {
            logEntryErrorMsg.append(
                String.format(ResManager.loadKDString("第“%1$s”行组件编码“%2$s”已替换，%3$s。",
                    "BatchMFTBomRangeEditPlugin_73", "mmc-pdm-formplugin", new Object[0]),
                    row, modifyMaterialNumber, qtyAndSetupErrorMsg));
            return false;
        }

        // The BOM's creation organization scopes the material audit check; when that check fails,
        // getCheckMatIsAuditMsg writes the message.
        long bomCreateOrgPk = getBomCreateOrgPK(bomInfo);
        if (CheckBOMUtils.checkMaterialIsAudit(replaceEntry, bomCreateOrgPk, purpose)) {
            getCheckMatIsAuditMsg(logEntryErrorMsg, replaceEntry, bomCreateOrgPk, purpose, "C");
            return false;
        }
        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, replaceEntry, "C");
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            logEntryErrorMsg
                .append(String.format(ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_34",
                    "mmc-pdm-formplugin", new Object[0]), row))
                .append(checkEntryLegal);
            return false;
        }

        // From here on, the entries in modifyBomEntryDOC carry the replacement; newAndOldReplaceG
        // is passed through to handleBomEntry.
        handleBomEntry(bomInfo, replaceEntry, "C", modifyBomEntryDOC, newAndOldReplaceG); // 替换动作

        // 根据BOM类型获取BOM版本属性
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            // 校验替换后的分录
            String entryInfo = CheckBOMUtils.checkEntry(bomInfo, modifyBomEntry, isVersion, seq, changeOrgDO);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg
                    .append(ResManager.loadKDString("替换组件后，BOM", "BatchMFTBomRangeEditPlugin_35",
                        "mmc-pdm-formplugin", new Object[0]))
                    .append(entryInfo);
                return false;
            }
            // 记录替换后的分录版本
            replaceEntry.set("new_entryversion", modifyBomEntry.get("entryversion"));
        }
        return true;
    }

    /**
     * Returns true only when plans are kept and reserveReplacePlan reports a problem; the removal
     * branch always returns false.
     */
    private boolean checkRepEntryExistReplace(StringBuilder logEntryErrorMsg, int row, DynamicObject replaceEntry,
            DynamicObject bomInfo, DynamicObjectCollection modifyBomEntryDOC) {
        boolean existReplace = false;
        if (replacePlanFlag) {
            existReplace = reserveReplacePlan(bomInfo, replaceEntry, modifyBomEntryDOC, row, logEntryErrorMsg);
        } else {
            delReplacePlanEntry(bomInfo, modifyBomEntryDOC);
        }
        return existReplace;
    }

    // 不保留替代计划进行处理
    private void delReplacePlanEntry(DynamicObject bomInfo, DynamicObjectCollection modifyBomEntryDOC) {
        // This is the BOM's own entry collection, so the removals and clears below change the BOM
        // directly.
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");
        List<DynamicObject> rmBomEntrys = new ArrayList<>(8);
        List<DynamicObject> logBomEntrys = new ArrayList<>(8);
        CloneUtils cloneUtils = new CloneUtils(false, false);
        // Holds the groups of all changed entries. A blank group may be added, but it matches
        // nothing, because blank groups are skipped below.
        Set<String> replaceGroups = new HashSet<>(modifyBomEntryDOC.size());
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyBOMEntry = modifyBomEntryDOC.get(i);
            String replaceGroup = modifyBOMEntry.getString("entryreplacegroup");
            replaceGroups.add(replaceGroup);
        }
        for (int j = 0; j < bomEntryColls.size(); j++) {
            DynamicObject bomEntry = bomEntryColls.get(j);
            String bomEntryReplaceGroup = bomEntry.getString("entryreplacegroup");
            if (StringUtils.isBlank(bomEntryReplaceGroup) || !replaceGroups.contains(bomEntryReplaceGroup)) {
                continue;
            }
            // Example: group G holds main entry A and substitute B. B is queued for removal, while
            // A keeps its place with its group, plan and plan flag cleared.
            boolean entryIsReplace = bomEntry.getBoolean("entryisreplace");
            if (entryIsReplace) { // 如果当前分录是替代件，则将其录入待删除集合。
                rmBomEntrys.add(bomEntry);
            } else { // 如果当前分录不是替代件，则将其替代计划、替代组等信息进行清空处理。
                bomEntry.set("entryreplacegroup", "");
                bomEntry.set("entryreplaceplan", null);
                bomEntry.set("entryisreplaceplanmm", false);
            }
            // The copy is taken after the clearing, so the log holds A in its cleared state and B
            // as it was before removal.
            logBomEntrys.add((DynamicObject)cloneUtils.clone(bomEntry));
        }
        if (!rmBomEntrys.isEmpty()) {
            // Removal waits until the index loop has finished, so the positions being walked do
            // not shift during the loop.
            bomEntryColls.removeAll(rmBomEntrys);
        }
        if (!logBomEntrys.isEmpty()) { // 如果用于记录修改计划的物料有值，则将替代数据进行记录
            String bomNumber = bomInfo.getString("number");
            // The copies join any entries already recorded for this BOM number, including those
            // added by replacePlanInvalidBomEntry.
            List<DynamicObject> bomLogEntrys = bomEntryReplaceMap.getOrDefault(bomNumber, new ArrayList<>(8));
            bomLogEntrys.addAll(logBomEntrys);
            bomEntryReplaceMap.put(bomNumber, bomLogEntrys);
        }
    }

    /*
     * Checks and applies batch edits to the component rows of manufacturing BOMs for a form plugin.
     * handleModifyEntry is the main path: it finds the BOM rows that match an edit row, then rejects
     * the edit if no row matches, the configuration is absent, the material equals the main product or
     * a co-product, or the setup quantities exceed the total quantity. Only after those checks does it
     * call handleBomEntry and re-validate each matched row with CheckBOMUtils. Failures never throw;
     * each check appends localized text to a StringBuilder the caller owns and returns a boolean. The
     * public fields modifyField and changeOrgDO are read during that path, so callers must fill them
     * before calling it.
     *
     * Implements the tab, F7-selection and hyperlink listener interfaces in addition to extending the
     * form plugin base.
     */

    /**
     * 功能描述：此方法功能为校验新增替代件时，新替代件物料及其属性与原BOM的替代组信息存在同优先、同义替代物料重复。
     */
    private boolean reserveReplacePlan(DynamicObject bomInfo, DynamicObject replaceEntry,
            DynamicObjectCollection modifyBomEntryDOC, int row, StringBuilder logEntryErrorMsg) {
        // Becomes true on the first conflict but the loop keeps going, so every conflicting
        // replace group adds its own message.
        boolean existReplace = false;
        // The full entry list of the BOM, not just the matched rows, is what the replacement
        // candidate is compared against.
        DynamicObjectCollection bomEntryColls = bomInfo.getDynamicObjectCollection("entry");
        // 复制替代件，物料、版本号，辅助属性取新的字段
        cloneReplaceEntry(replaceEntry);
        CheckBOMUtils checkBOMUtils = new CheckBOMUtils();
        // 遍历所有需要被修改的 entry的数据
        for (int i = 0; i < modifyBomEntryDOC.size(); i++) {
            DynamicObject modifyEntry = modifyBomEntryDOC.get(i);
            // The replace group comes from each matched row, so one candidate is checked once per
            // group that the edit touches.
            String replaceGroup = modifyEntry.getString("entryreplacegroup");
            // A positive result means a conflict; the two messages below show that 2 means an
            // identical material, version and auxiliary property combination under different
            // priorities, and any other positive value means a duplicate under the same priority.
            int checkResult = checkBOMUtils.checkBomReplaceEntryNewEntry(bomInfo, bomEntryColls, replaceEntry,
                    replaceGroup, null);
            if (checkResult > 0) {
                existReplace = true;
                // An empty number keeps the message formattable when the new material is not set.
                String entryMatNumber =
                        replaceEntry.getDynamicObject("new_entrymaterialid") != null ? replaceEntry.getDynamicObject("new_entrymaterialid").getString("number") : "";
                String msgTemplate;
                if (checkResult == 2) {
                    msgTemplate = ResManager.loadKDString(
                            "替换失败，第%1$s行，保留替代方案时替换后的组件“%2$s”导致同一替代组内，不同优先级下出现了完全相同的物料、版本号、辅助属性组合。", "BatchMFTBomRangeEditPlugin_79", "mmc-pdm-formplugin");
                } else {
                    msgTemplate = ResManager.loadKDString(
                            "替换失败，第%1$s行，保留替代方案时替换后的组件“%2$s”导致同替代组同优先级下物料、版本号、辅助属性重复。", "BatchMFTBomRangeEditPlugin_68", "mmc-pdm-formplugin");
                }
                // The row is the caller's edit line number; messages are appended with no
                // separator, so several conflicts run together in one string.
                logEntryErrorMsg.append(String.format(msgTemplate, row, entryMatNumber));
            }
        }
        return existReplace;
    }

    /**
     * Returns a copy whose material, material id, version and auxiliary property are replaced with
     * the values of the matching new_ fields; the set calls act only on the copy, so replaceEntry
     * itself keeps its fields.
     */
    private DynamicObject cloneReplaceEntry(DynamicObject replaceEntry) {
        CloneUtils cloneUtils = new CloneUtils(false, false);
        DynamicObject copyReplaceEntry = (DynamicObject) cloneUtils.clone(replaceEntry);
        copyReplaceEntry.set("entrymaterial", replaceEntry.getDynamicObject("new_entrymaterial"));
        copyReplaceEntry.set("entrymaterialid", replaceEntry.getDynamicObject("new_entrymaterialid"));
        copyReplaceEntry.set("entryversion", replaceEntry.getDynamicObject("new_entryversion"));
        copyReplaceEntry.set("entryauxproperty", replaceEntry.getDynamicObject("new_entryauxproperty"));
        return copyReplaceEntry;
    }

    /**
     * Appends a message saying the material has no audited and usable record in the changing
     * organization, worded by operation type and BOM purpose.
     */
    private void getCheckMatIsAuditMsg(StringBuilder logEntryErrorMsg, DynamicObject entry, Long changeOrg,
            String purpose, String opType) {
        // CheckBOMUtils decides whether the row carries its material in the new_ field (a
        // replacement) or in the ordinary field.
        boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
        String materialField = "entrymaterialid";
        if (useNewField) {
            materialField = "new_entrymaterialid";
        }
        DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, materialField);
        String matNumber = MMCUtils.getDynamicObjectStringData(entryMaterialDO, "number");
        // Resolves the organization id to its display name through the bos_org entity, for the
        // message text only.
        QFilter orgQFilter = new QFilter("id", "in", changeOrg);
        DynamicObject orgDO = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(orgDO, "name");
        // 根据操作类型获取提示信息，根据目标BOM用途选择物料描述
        String opTypeMsg = new BatchBomEditBusiness().getOpTypeMsg(opType);
        String matStr = ResManager.loadKDString("物料生产信息", "BatchMFTBomRangeEditPlugin_36", "mmc-pdm-formplugin");
        // Purpose "B" uses the generic material wording; every other purpose, including an empty
        // one, uses the production-information wording.
        if ("B".equals(purpose)) {
            matStr = ResManager.loadKDString("物料", "BatchMFTBomRangeEditPlugin_37", "mmc-pdm-formplugin");
        }
        // The four placeholders are, in order: organization name, operation text, material number
        // and material wording.
        logEntryErrorMsg.append(String.format(
                ResManager.loadKDString("在“%1$s”下，“%2$s”、“%3$s”不存在审核且可用的“%4$s”。", "BatchMFTBomRangeEditPlugin_38", "mmc-pdm-formplugin"),
                org, opTypeMsg, matNumber, matStr));
    }

    /**
     * 功能描述：收集设置了替代方案的分录行号
     */
    private boolean checkReplacePlan(DynamicObject replaceEntry,
            DynamicObjectCollection modifyBomEntryDOC, StringBuilder errorMsg, Set<Integer> bomReplaceRowSet) {
        // A missing edit row or missing matched rows leaves bomReplaceRowSet untouched.
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            logger.info("");
            return false;
        }
        boolean entryIsJumpLevel = MMCUtils.getDynamicObjectBooleanData(replaceEntry, "entryisjumplevel");
        // Only matched rows that already reference a replacement plan are collected.
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            DynamicObject replacePlanDO = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryreplaceplan");
            if (replacePlanDO != null) {
                // seq is one-based, so a row with seq 3 is stored as index 2.
                int row = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
                // 收集连跳处理行号
                bomReplaceRowSet.add(row - 1);
            }
        }
        return false;
    }

    /**
     * 功能描述： 校验替换数量、总数量
     *
     * @param replaceEntry 批量替换的组件行对应的数据（在选择修改生产信息时此参数代表单据体数据，其他时候为 替换的组件行数据）
     * @param modifyBomEntryDOC 需要被修改的行分录数据
     * @param fieldList 需要修改的字段集合
     */
    private boolean checkQtyAndSetup(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            List<String> fieldList, StringBuilder qtyAndSetupErrorMsg) {
        // Without an edit row or matched rows there is nothing to compare, and false means no
        // quantity error.
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            return false;
        }
        if (qtyAndSetupErrorMsg == null) {
            qtyAndSetupErrorMsg = new StringBuilder();
        }
        // There are two modes. If the edit changes numerator and denominator but not setup, the
        // edit's new total is compared with each matched row's existing setup sum. If the edit
        // changes only the setup, the edit's setup sum is compared with each matched row's
        // existing total. Any other field combination runs no check and returns false.
        if (fieldList.contains("entryqtynumerator") && fieldList.contains("entryqtydenominator")
                && !fieldList.contains("setupentry")) {
            BigDecimal count = new BigDecimal(0);
            // Missing quantities default to zero, which the positive-value guard below then
            // excludes.
            BigDecimal qtyNumerator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // The check runs only when both numerator and denominator are positive, which also
            // keeps divideUnit from dividing by zero.
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumerator) < 0) {
                count = divideUnit(qtyNumerator, qtyDenominator, qtyUnit);
                for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                    BigDecimal setupCount = new BigDecimal(0);
                    DynamicObjectCollection setupDOC = modifyBomEntryDO.getDynamicObjectCollection("setupentry");
                    // Rows without setup entries have a sum of zero and cannot exceed the total.
                    if (setupDOC != null && !setupDOC.isEmpty()) {
                        for (DynamicObject setupDo : setupDOC) {
                            BigDecimal setupEntryQty =
                                    MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                            setupCount = setupCount.add(setupEntryQty);
                        }
                        // 增加校验:组件数量之和不能大于物料数量
                        if (setupCount.compareTo(count) > 0) {
                            qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                                    "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin"));
                            // The check stops at the first offending row, so later rows are not
                            // examined.
                            return true;
                        }
                    }
                }
            }
        } else if (!fieldList.contains("entryqtynumerator") && !fieldList.contains("entryqtydenominator")
                && fieldList.contains("setupentry")) {
            // In the setup-only mode, the setup sum is taken once from the edit row and reused for
            // every matched row.
            DynamicObjectCollection setupDOC = replaceEntry.getDynamicObjectCollection("setupentry");
            BigDecimal setupCount = new BigDecimal(0);
            if (setupDOC != null && !setupDOC.isEmpty()) {
                for (DynamicObject setupDo : setupDOC) {
                    BigDecimal setupEntryQty =
                            MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                    setupCount = setupCount.add(setupEntryQty);
                }
            }
            BigDecimal zero = new BigDecimal("0");
            for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                BigDecimal count = new BigDecimal(0);
                BigDecimal qtyNumerator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtynumerator", new BigDecimal(0));
                BigDecimal qtyDenominator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtydenominator", new BigDecimal(0));
                DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryunit");
                // Matched rows whose own numerator or denominator is not positive are skipped
                // instead of being reported.
                if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumerator) < 0) {
                    count = divideUnit(qtyNumerator, qtyDenominator, qtyUnit);
                    // 增加校验:组件数量之和不能大于物料数量
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。",
                                "BatchMFTBomRangeEditPlugin_39", "mmc-pdm-formplugin"));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 功能描述： 按单位精度及舍入规则计算分子除以分母
     */
    private BigDecimal divideUnit(BigDecimal qtyNumerator, BigDecimal qtyDenominator, DynamicObject qtyUnit) {
        // Divides numerator by denominator to the unit's decimal precision, choosing the rounding
        // mode from the unit's precisionaccount setting.
        String precisionaccount = "1";
        // With no unit the total is zero, so any positive setup sum compared against it counts as
        // exceeding the total.
        if (qtyUnit == null) {
            return new BigDecimal(0);
        }
        // 读取单位自带的精度规则
        precisionaccount = MMCUtils.getDynamicObjectStringData(qtyUnit, "precisionaccount");
        Integer precision = 10;
        if (qtyUnit != null) {
            // The scale of the result comes from the unit's precision field.
            precision = MMCUtils.getDynamicObjectIntegerData(qtyUnit, "precision");
        }
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;
        }
        // Example: 10 / 3 with precision 2 gives 3.33 half up, 3.33 with FLOOR and 3.34 with
        // CEILING.
        return qtyNumerator.divide(qtyDenominator, precision, roundingMode);
    }

    /**
     * 用来处理正常的修改：校验修改的组件并更新BOM分录。
     */
    private boolean handleModifyEntry(DynamicObject bomInfo, DynamicObject modifyEntry, StringBuilder logEntryErrorMsg,
            Set<Integer> bomReplaceRowSet) {
        // Returns true only when every check passes; each failure returns false right after
        // appending one message.
        if (bomInfo == null || modifyEntry == null) {
            return false;
        }
        DynamicObject type = bomInfo.getDynamicObject("type");
        // A BOM without a type gets an empty purpose for the existence check.
        String purpose = type == null ? "" : type.getString("purpose");
        // The material number is used only to label the failure messages.
        DynamicObject modifyMaterialDO = getMaterialToEntry(modifyEntry);
        String modifyMaterialNumber = MMCUtils.getDynamicObjectStringData(modifyMaterialDO, "number");
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        // BOM中与修改行匹配的分录
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_40", "mmc-pdm-formplugin"),
                    bomNumber));
            return false;
        }
        // The edit row's own seq, not the BOM row's, identifies the line in the messages.
        int row = modifyEntry.getInt("seq");
        // Also fills modifyBomEntryDOC with the BOM rows matching the edit, which every later
        // check and the update rely on; a true result is reported as the component not existing.
        boolean entryNotExist = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");
        // 目的是检查BOM中是否存在该分录
        if (entryNotExist) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_41",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterialNumber));
            return false;
        }
        // A true result is reported as the component's configuration being absent from the BOM.
        boolean confCode =
                new BatchBomEditBusiness().checkBomEntryConfCode(modifyEntry, modifyBomEntryDOC);
        // 检查配置代码是否存在
        if (confCode) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。", "BatchMFTBomRangeEditPlugin_42",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterialNumber));
            return false;
        }
        // 修改的物料是否与BOM主产品一致
        if (checkNewEntry(bomInfo, modifyEntry)) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM主产品一致。", "BatchMFTBomRangeEditPlugin_43",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterialNumber));
            return false;
        }
        // 1.判断是否联副产品
        Boolean isCoProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (isCoProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, modifyEntry);
        }
        // 判断修改的物料是否和联副产品是一致
        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_44",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterialNumber));
            return false;
        }
        // 2.校验替换数量、总数量
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        // Uses the shared modifyField list to choose the quantity-check mode, so it must already
        // list the edited fields.
        boolean qtyAndSetupFlag = checkQtyAndSetup(modifyEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            String msg = String.format(
                    ResManager.loadKDString("第“%1$s行”组件编码“%2$s”已更新：%3$s。", "BatchMFTBomRangeEditPlugin_74",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterialNumber, qtyAndSetupErrorMsg);
            logEntryErrorMsg.append(msg);
            return false;
        }
        // isversion from the BOM type decides whether CheckBOMUtils.checkEntry validates versions.
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // 修改时也要处理自定义字段，放在校验前面，有些校验依赖于这些赋值的操作
        handleBomEntry(bomInfo, modifyEntry, "B", modifyBomEntryDOC);
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            // Each matched row is checked under its own seq, so the message names the BOM row
            // rather than the edit line.
            int rowIndex = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            // 校验修改后的组件
            String entryInfo = CheckBOMUtils.checkEntry(bomInfo, modifyBomEntry, isVersion, rowIndex, changeOrgDO);
            // The first non-blank result stops the loop; rows after it are not checked.
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg
                        .append(String.format(ResManager.loadKDString("修改组件后，BOM %1$s", "BatchMFTBomRangeEditPlugin_75",
                                "mmc-pdm-formplugin"), entryInfo));
                return false;
            }
        }
        return true;
    }

    /**
     * 功能描述： 从物料字段中获取物料主业务数据包对象
     */
    private DynamicObject getMaterialToEntry(DynamicObject entry) {
        // Prefers the material id field and otherwise falls back to the master record of the
        // material field; the result is null when neither is set.
        DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materialDO == null) {
            DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materialDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfo, "masterid");
        }
        return materialDO;
    }

    /**
     * 功能描述： 从新物料字段中获取物料主业务数据包对象
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        // Same lookup as getMaterialToEntry but reading the new_ fields, which hold the
        // replacement material.
        DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materialDO == null) {
            DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materialDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfo, "masterid");
        }
        return materialDO;
    }

    /*
     * Validates and applies batch edits to a manufacturing BOM's component rows: adding a row,
     * modifying matched rows, or replacing rows with another material. A new row passes a chain of
     * checks in handleNewEntry before handleBomEntry appends it. Existing rows are matched by
     * checkBomExistEntry, which collects the hits. handleBomEntry then dispatches on the operation
     * code "A" (add), "B" (modify) or "C" (replace), down through handlePropertyData to the field-copy
     * helpers. The instance fields modifyField, changeOrgDO, replacePlanFlag and extUniqueFields are
     * shared state that callers must fill before these methods run.
     *
     * Form plugin holding the batch BOM edit logic; the listener interfaces tie it into tab, F7
     * selection and hyperlink events.
     */

    /**
     * Runs a new row through checks in a fixed order and stops at the first failure, which returns
     * false; the later checks each add a message to logEntryErrorMsg. Only a row that passes every
     * check is appended to the BOM, and then the method returns true.
     */
    private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
        // A null BOM or null row is rejected without any message.
        if (bomInfo != null && newEntry != null) {
            if (logEntryErrorMsg == null) {
                logEntryErrorMsg = new StringBuilder();
            }

            // The material number is read only so it can be placed in the error messages below.
            DynamicObject materialDO = this.getMaterialToEntry(newEntry);
            String newMaterialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            int row = newEntry.getInt("seq");
            DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
            // The type check gets the builder directly and writes its own message, so this branch
            // returns without adding one.
            boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row, logEntryErrorMsg);
            if (!checkBomTypeMatchMaterial) {
                return false;
            } else if (this.checkNewEntry(bomInfo, newEntry)) {
                logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与主产品一致。", "BatchMFTBomRangeEditPlugin_47", "mmc-pdm-formplugin", new Object[0]), row, newMaterialNumber));
                return false;
            } else {
                // The co-product check runs only for BOMs flagged as co-product; otherwise
                // checkCoProduct stays false and this step passes.
                Boolean isCoProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
                boolean checkCoProduct = false;
                if (isCoProduct) {
                    checkCoProduct = this.checkNewEntryCoproduct(bomInfo, newEntry);
                }

                if (checkCoProduct) {
                    logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_48", "mmc-pdm-formplugin", new Object[0]), row, newMaterialNumber));
                    return false;
                } else {
                    DynamicObject type = bomInfo.getDynamicObject("type");
                    // A BOM without a type uses an empty purpose, so the audit and legality checks
                    // still run, just without a purpose.
                    String purpose = type == null ? "" : type.getString("purpose");
                    long bomCreateOrgPk = this.getBomCreateOrgPK(bomInfo);
                    if (CheckBOMUtils.checkMaterialIsAudit(newEntry, bomCreateOrgPk, purpose)) {
                        // The audit check reports failure by returning true, which is why the row
                        // is rejected on a true result.
                        getCheckMatIsAuditMsg(logEntryErrorMsg, newEntry, bomCreateOrgPk, purpose, "A");
                        return false;
                    } else {
                        // A non-empty result means the row is illegal; it gets a "row N component"
                        // prefix before the detail.
                        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, newEntry, "A");
                        if (StringUtils.isNotEmpty(checkEntryLegal)) {
                            logEntryErrorMsg.append(String.format(ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_34", "mmc-pdm-formplugin", new Object[0]), row)).append(checkEntryLegal);
                            return false;
                        } else {
                            String entryInfo = CheckBOMUtils.checkEntry(bomInfo, newEntry, isVersion, row, this.changeOrgDO);
                            if (!StringUtils.isBlank(entryInfo)) {
                                logEntryErrorMsg.append(entryInfo);
                                return false;
                            } else {
                                // Passing null as the target collection is fine for "A", which
                                // appends a new row and never reads the collection.
                                this.handleBomEntry(bomInfo, newEntry, "A", null);
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the BOM has no creating organisation; that 0 is then passed to the audit
     * check as the organisation.
     */
    private long getBomCreateOrgPK(DynamicObject bomInfo) {
        DynamicObject bomCreateOrg = bomInfo.getDynamicObject("createorg");
        return bomCreateOrg != null ? bomCreateOrg.getLong("id") : 0L;
    }

    // Returns false when the modified valid date falls within the BOM entry's validity range.
    private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
        // Both bounds are inclusive, because the check only asks "not before valid" and "not after
        // invalid". For a row valid from day 1 to day 10, a modify date of day 10 returns false
        // and a date of day 11 returns true. A null argument returns true, which means no overlap.
        if (modifyEntry != null && bomEntry != null) {
            boolean resultFlag = true;
            Date modifyValidDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
            Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
            Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
            if (!modifyValidDate.before(bomEntryValidDate) && !modifyValidDate.after(bomEntryInvalidDate)) {
                if (StringUtils.equals(opKey, "D")) {}
                resultFlag = false;
            }

            return resultFlag;
        } else {
            return true;
        }
    }

    /**
     * Finds BOM rows that match the edited row and collects them into modifyEntryDOC. It returns
     * false when at least one row matched, and true when none did or when an input is null.
     */
    private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC, String purpose, String opKey) {
        if (bomEntry != null && modifyEntry != null) {
            boolean resultFlag = true;
            DynamicObject modifyMaterial = null;
            // For purpose "B" the material comes straight from entrymaterialid; for other purposes
            // it is the master of the entrymaterial reference. Both sides of the comparison use
            // the same rule, so the keys can be compared.
            if ("B".equals(purpose)) {
                modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
            } else {
                DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
                modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
            }

            long modifyMaterialPk = MMCUtils.getDynamicObjectPK(modifyMaterial);
            DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
            long modifyVersionPk = MMCUtils.getDynamicObjectPK(modifyVersion);
            DynamicObject modifyAuxProperty = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
            long modifyAuxPropertyPk = MMCUtils.getDynamicObjectPK(modifyAuxProperty);
            StringBuilder modifyEntryStr = new StringBuilder();
            // The match key is material, version and auxiliary-property primary keys joined by
            // colons; PKs 101, 202 and 303 give "101:202:303".
            modifyEntryStr.append(modifyMaterialPk).append(":").append(modifyVersionPk).append(":").append(modifyAuxPropertyPk);

            for (DynamicObject entry : bomEntry) {
                DynamicObject entryMaterial = null;
                if ("B".equals(purpose)) {
                    entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                } else {
                    DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                    entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
                }

                long entryMaterialPk = MMCUtils.getDynamicObjectPK(entryMaterial);
                DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
                long entryVersionPk = MMCUtils.getDynamicObjectPK(entryVersion);
                DynamicObject entryAuxProperty = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
                long entryAuxPropertyPk = MMCUtils.getDynamicObjectPK(entryAuxProperty);
                StringBuilder entryEntryStr = new StringBuilder();
                entryEntryStr.append(entryMaterialPk).append(":").append(entryVersionPk).append(":").append(entryAuxPropertyPk);
                boolean isReplace = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
                // A row matches only if its key is equal, it is not a replacement row, and the
                // extra unique fields agree.
                if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isReplace
                        && BatchBOMUtils.checkExtUniqueFieldValue(this.extUniqueFields, entry, modifyEntry)) {
                    boolean validdate = this.checkBomEntryValidDate(modifyEntry, entry, opKey);
                    // This adds the BOM's own row object, not a clone, so later edits to the
                    // collected rows change the BOM in place.
                    if (!validdate) {
                        resultFlag = false;
                        modifyEntryDOC.add(entry);
                    }
                }
            }

            return resultFlag;
        } else {
            return true;
        }
    }

    /**
     * Gives each call its own empty map of new-to-old replace groups, so group tracking is not
     * shared between separate calls.
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType, DynamicObjectCollection opEntryDOC) {
        Map<String, String> newAndOldReplaceG = new HashMap<>(1);
        this.handleBomEntry(bomInfo, newEntry, opType, opEntryDOC, newAndOldReplaceG);
    }

    /**
     * Applies one operation to the BOM's "entry" collection. Codes other than "A", "B" and "C"
     * change nothing beyond the child-entry PK handling done first.
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType, DynamicObjectCollection opEntryDOC, Map<String, String> newAndOldReplaceG) {
        DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
        bomInfo.getDynamicObject("type");
        DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
        bomEntryDOC.getDynamicObjectType();
        this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
        switch (opType) {
            case "A": {
                // The new row is added first, so the seq assigned after the loop equals the new
                // collection size; with 5 existing rows the new row gets seq 6.
                DynamicObject addNew = bomEntryDOC.addNew();

                for (int i = 0; i < properties.size(); ++i) {
                    String proName = properties.get(i).getName();
                    // The four child collections cannot be set as values. They fall to the else
                    // branch, which appends the new row's child rows into the fresh row's own
                    // collections.
                    if (!"qtyentry".equals(proName) && !"setupentry".equals(proName) && !StringUtils.equals("subentryentity", proName) && !StringUtils.equals("workstationentry", proName)) {
                        if (newEntryProperties.containsKey(proName)) {
                            // The multilanguage property is not copied onto the new row; only the
                            // pkid of each source locale row is cleared.
                            if (StringUtils.equals(proName, "multilanguagetext")) {
                                Object multiObj = newEntry.get(proName);
                                if (multiObj instanceof LocaleDynamicObjectCollection) {
                                    LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                                    for (DynamicObject multiDO : multiDOC) {
                                        multiDO.set("pkid", null);
                                    }
                                }
                            } else {
                                addNew.set(proName, newEntry.get(proName));
                            }
                        }
                    } else {
                        Object bomQtyEntryObj = addNew.get(proName);
                        Object newQtyEntryObj = newEntry.get(proName);
                        if (bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                            this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
                        }
                    }
                }

                addNew.set("seq", bomEntryDOC.size());
                break;
            }
            case "B": {
                // Modify and replace need the matched rows from checkBomExistEntry; without them
                // there is nothing to change.
                if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                    return;
                }

                // The modify field list is logged so it is possible to see which fields a batch
                // edit actually wrote.
                List<String> mPropList = BatchBOMUtils.getModifyFieldList(this.modifyField, properties, bomInfo);
                logger.info(String.format("修改字段：%s", mPropList));
                for (DynamicObject opEntry : opEntryDOC) {
                    this.handlePropertyData(bomEntryDOC, mPropList, newEntry, opEntry, "B", newAndOldReplaceG);
                }
                break;
            }
            case "C": {
                if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                    return;
                }

                // Replace uses its own field list from BatchBOMUtils.getReplaceFieldList; it is
                // not the same list as modify.
                List<String> replacePropList = BatchBOMUtils.getReplaceFieldList(this.modifyField, properties, bomInfo);
                for (DynamicObject opEntry : opEntryDOC) {
                    this.handlePropertyData(bomEntryDOC, replacePropList, newEntry, opEntry, "C", newAndOldReplaceG);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Strips entryconfiguredcode from the field list unless the BOM type is a sale BOM, so
     * configured codes are only edited on sale BOMs. An empty or null list, or a null type, leaves
     * the list unchanged.
     */
    public void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
        if (propList != null && !propList.isEmpty()) {
            if (bomTypeDO != null) {
                boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
                if (!issalebom || !propList.contains("entryconfiguredcode")) {
                    propList.remove("entryconfiguredcode");
                }
            }

        }
    }

    /**
     * Sends "C" to the replace-group logic and every other code to a direct field copy. It returns
     * the edited row, or null when the field list, new row or target row is null.
     */
    private DynamicObject handlePropertyData(DynamicObjectCollection bomEntryDOC, List<String> propField, DynamicObject newEntry, DynamicObject opEntry, String opType, Map<String, String> newAndOldReplaceG) {
        if (propField != null && newEntry != null && opEntry != null) {
            if (StringUtils.equals(opType, "C")) {
                this.handleReplaceEntryPropertyData(bomEntryDOC, newEntry, propField, opEntry, opType, newAndOldReplaceG);
            } else {
                this.setEditPropData(propField, opEntry, newEntry, opType);
            }

            return opEntry;
        } else {
            return null;
        }
    }

    /**
     * Without a replace plan, or for a row outside any replace group, the row's material and
     * fields are simply overwritten.
     */
    private void handleReplaceEntryPropertyData(DynamicObjectCollection bomEntryDOC, DynamicObject newEntry, List<String> propField, DynamicObject opEntry, String opType, Map<String, String> newAndOldReplaceG) {
        String entryReplaceGroup = opEntry.getString("entryreplacegroup");
        if (this.replacePlanFlag && StringUtils.isNotEmpty(entryReplaceGroup)) {
            Date validTime = newEntry.getDate("entryvaliddate");
            // The old group's rows get an invalid date derived from the new valid date, so the old
            // and new groups hand over at that point.
            Date invalidDate = BatchBOMUtils.getNewEntryValidDate(validTime);
            // Only the groups whose key matches the old group name are expired; the key is checked
            // below.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            long masterEntryPk = opEntry.getLong("id");
            DynamicObject masterCloneEntry = null;
            DynamicObjectCollection cloneEntryRows = new DynamicObjectCollection();
            // Keys of newAndOldReplaceG are groups created earlier in this same operation, so a
            // row already in a new group is edited directly instead of being copied again.
            if (newAndOldReplaceG.containsKey(entryReplaceGroup)) {
                this.setReplaceEntryMaterialInfo(opEntry, newEntry);
                this.setEditPropData(propField, opEntry, newEntry, opType);
            } else if (newAndOldReplaceG.containsValue(entryReplaceGroup) && this.replaceCopyEntryMap.containsKey(masterEntryPk)) {
                // The old group was already copied for an earlier matched row, so the copy of this
                // row takes the replacement instead of the group being copied again.
                DynamicObject copyEntry = this.replaceCopyEntryMap.get(masterEntryPk);
                this.setReplaceEntryMaterialInfo(copyEntry, newEntry);
                this.setEditPropData(propField, copyEntry, newEntry, opType);
            } else {
                // Expire the rows of the old replace group and copy them into a new group
                for (int i = 0; i < bomEntryDOC.size(); ++i) {
                    DynamicObject entryRowData = bomEntryDOC.get(i);
                    long masterRowPk = entryRowData.getLong("id");
                    if (StringUtils.equals(entryReplaceGroup, entryRowData.getString("entryreplacegroup"))) {
                        DynamicObject cloneEntryRow = (DynamicObject) cloneUtils.clone(entryRowData);
                        this.replaceCopyEntryMap.put(masterRowPk, cloneEntryRow);
                        // The matched row's clone is kept apart so it alone receives the
                        // replacement material; the other group members are copied unchanged.
                        if (masterRowPk == masterEntryPk) {
                            masterCloneEntry = cloneEntryRow;
                        } else {
                            cloneEntryRows.add(cloneEntryRow);
                        }

                        // The original row stays in the BOM but expires; the edits go only to the
                        // clones added below.
                        entryRowData.set("entryinvaliddate", invalidDate);
                    }
                }

                if (masterCloneEntry != null || !cloneEntryRows.isEmpty()) {
                    int maxSeq = bomEntryDOC.size();
                    // The group number suffix is the entry count before any clone is added. With 8
                    // rows the group ends in "_8", the master clone gets seq 9, and the other
                    // clones get 10, 11 and so on.
                    String newReplaceGroupNo = genReplaceGroupNo(bomEntryDOC.size());
                    maxSeq = this.setReplaceCopyMasterEntryData(bomEntryDOC, masterCloneEntry, newEntry, propField, opType, newReplaceGroupNo, maxSeq);
                    // The new group is recorded with its old group as the value, so later rows
                    // from the same call land in the in-place branch above.
                    newAndOldReplaceG.put(newReplaceGroupNo, entryReplaceGroup);

                    for (int i = 0; i < cloneEntryRows.size(); ++i) {
                        DynamicObject rowData = cloneEntryRows.get(i);
                        // Copied members take the new valid date, so they start exactly where the
                        // expired originals were cut off.
                        rowData.set("entryvaliddate", validTime);
                        rowData.set("seq", maxSeq + (i + 1));
                        rowData.set("entryreplacegroup", newReplaceGroupNo);
                    }

                    bomEntryDOC.addAll(cloneEntryRows);
                }
            }
        } else {
            this.setReplaceEntryMaterialInfo(opEntry, newEntry);
            this.setEditPropData(propField, opEntry, newEntry, opType);
        }

    }

    /**
     * Turns the master clone into the replacement row and appends it with the next seq. It returns
     * the updated highest seq, or leaves maxSeq unchanged when there is no master clone, so the
     * following rows keep counting from there.
     */
    private int setReplaceCopyMasterEntryData(DynamicObjectCollection bomEntryDOC, DynamicObject masterCloneEntry, DynamicObject newEntry, List<String> propField, String opType, String newReplaceGroupNo, int maxSeq) {
        if (masterCloneEntry != null) {
            this.setReplaceEntryMaterialInfo(masterCloneEntry, newEntry);
            this.setEditPropData(propField, masterCloneEntry, newEntry, opType);
            ++maxSeq;
            masterCloneEntry.set("seq", maxSeq);
            masterCloneEntry.set("entryreplacegroup", newReplaceGroupNo);
            bomEntryDOC.add(masterCloneEntry);
        }

        return maxSeq;
    }

    private static String genReplaceGroupNo(int seq) {
        // Uniqueness rests on the ORM long id for the replace-plan entity; the suffix only records
        // the entry count at creation time.
        return ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
    }

    /**
     * Copies the new_* replacement material, material id, version and auxiliary property onto the
     * row. Reference fields are set even when they are null, and then the extra unique fields are
     * copied.
     */
    private void setReplaceEntryMaterialInfo(DynamicObject opEntry, DynamicObject newEntry) {
        DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterial");
        DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterialid");
        DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryversion");
        DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryauxproperty");
        opEntry.set("entrymaterial", replaceMaterialInfo);
        opEntry.set("entrymaterialid", replaceMaterial);
        opEntry.set("entryversion", replaceVersion);
        opEntry.set("entryauxproperty", replaceAux);
        BatchBOMUtils.setExtFieldValue(this.extUniqueFields, opEntry, newEntry);
    }

    /**
     * Plain fields are copied only when the target row's type has them. The four child collections
     * are rebuilt instead of assigned, which replaces their rows rather than appending to them.
     */
    private void setEditPropData(List<String> propField, DynamicObject opEntry, DynamicObject newEntry, String opType) {
        DataEntityPropertyCollection properties = opEntry.getDynamicObjectType().getProperties();
        Set<String> excludeExtUniqueFields = BatchBOMUtils.getExtFields(this.extUniqueFields);

        for (String field : propField) {
            if (excludeExtUniqueFields.contains(field)) {
                continue;
            }
            if (!"qtyentry".equals(field) && !"setupentry".equals(field) && !StringUtils.equals("subentryentity", field) && !StringUtils.equals("workstationentry", field)) {
                if (properties.containsKey(field)) {
                    opEntry.set(field, newEntry.get(field));
                }
                continue;
            }
            Object opQtyEntryObj = opEntry.get(field);
            Object newQtyEntryObj = newEntry.get(field);
            if (opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                this.updateChildEntry((DynamicObjectCollection) opQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj, opType);
            }
        }

    }

    /**
     * Clears the target child rows and rebuilds one row per source row, copying every property the
     * target type defines. If properties is null, the target is left empty.
     */
    private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC, DynamicObjectCollection changeEntry, String type) {
        if (changeEntry != null && opQtyEntryDOC != null) {
            DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
            if (opQtyEntryDOC.size() > 0) {
                opQtyEntryDOC.clear();
            }

            for (DynamicObject dynamicObject : changeEntry) {
                if (properties != null) {
                    DynamicObject addRow = opQtyEntryDOC.addNew();
                    for (IDataEntityProperty property : properties) {
                        addRow.set(property, dynamicObject.get(property));
                    }
                }
            }

        }
    }

    /**
     * Unlike updateChildEntry, this keeps the existing rows and appends copies, since it fills the
     * still-empty collections of a freshly added BOM row.
     */
    private void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
        if (newQtyEntry != null && bomQtyEntry != null) {
            DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();

            for (DynamicObject dynamicObject : newQtyEntry) {
                DynamicObject addRow = bomQtyEntry.addNew();

                for (IDataEntityProperty property : properties) {
                    // The multilanguage property is not copied to the appended row; the pkid of
                    // each source locale row is cleared instead.
                    if (StringUtils.equals(property.getName(), "multilanguagetext")) {
                        Object multiObj = dynamicObject.get(property);
                        if (multiObj instanceof LocaleDynamicObjectCollection) {
                            LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                            for (DynamicObject multiDO : multiDOC) {
                                multiDO.set("pkid", null);
                            }
                        }
                    } else {
                        addRow.set(property, dynamicObject.get(property));
                    }
                }
            }

        }
    }

    /*
     * Drives a batch edit form for manufacturing BOM ranges. It decides whether the detail tabs of the
     * component entry grid may open for the focused row, and it routes each changed field by name to a
     * handler or business helper. The public propertyChanged drops changes whose text is unchanged and
     * passes the rest to the private dispatcher. After its switch, the dispatcher copies any "_ctrl"
     * field back onto the entry row chosen by entryseq_ctrl. The fields modifyField, changeOrg and
     * changeTypeParam are shared with the helpers on every change, and other helpers compare entry
     * materials with a BOM's material or co-product rows and load BOMs by id.
     */

    /**
     * Sets "id" to null on every row of the collection; a null collection is ignored.
     */
    private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            dynamicObject.set("id", null);
        }
    }

    /**
     * Returns true when the entry's material and the BOM's "materialid" have the same primary key,
     * compared as text. Rows whose changetype is "C" are read from new_entrymaterialid, and all
     * others from entrymaterialid. A missing changetype counts as "A". Example: an entry material
     * with pk 1001 against a BOM material with pk 1001 gives "1001" equal to "1001", so true. A
     * null argument or an empty entry material gives false.
     */
    public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
        if (bomInfo == null || newEntry == null) {
            return false;
        }
        String changeTypeValue = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
        String entryKey = "entrymaterialid";
        if (StringUtils.equals(changeTypeValue, "C")) {
            entryKey = "new_entrymaterialid";
        }
        DynamicObject entryMaterialInfo = newEntry.getDynamicObject(entryKey);
        if (entryMaterialInfo == null) {
            return false;
        }
        StringBuilder entryMaterialBuild = new StringBuilder();
        StringBuilder bomMaterialBuild = new StringBuilder();
        entryMaterialBuild.append(entryMaterialInfo.getPkValue());
        DynamicObject bomMaterialInfo = bomInfo.getDynamicObject("materialid");
        // A BOM without a material leaves this builder empty, so it matches only when the entry pk
        // text is also empty.
        if (bomMaterialInfo != null) {
            bomMaterialBuild.append(bomMaterialInfo.getPkValue());
        }
        if (StringUtils.equals(entryMaterialBuild.toString(), bomMaterialBuild.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the entry's material matches the copentrymaterial of any co-product row in
     * the BOM's "copentry" collection. bomInfo must be non-null because it is read before the null
     * checks. The entry key is new_entrymaterial when changetype is "C", and entrymaterial
     * otherwise.
     */
    public boolean checkNewEntryCoproduct(DynamicObject bomInfo, DynamicObject newEntry) {
        DynamicObjectCollection copEntryRows = bomInfo.getDynamicObjectCollection("copentry");
        MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
        if (copEntryRows == null || newEntry == null) {
            return false;
        }
        String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
        String entryKey = "entrymaterial";
        if (StringUtils.equals(changeType, "C")) {
            entryKey = "new_entrymaterial";
        }
        DynamicObject entryMaterialBomInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, entryKey);
        if (entryMaterialBomInfo == null) {
            return false;
        }
        StringBuilder entryMaterialBuild = new StringBuilder();
        entryMaterialBuild.append(entryMaterialBomInfo.getPkValue());
        // The scan stops at the first matching row. A row with no co-product material compares as
        // empty text, so it cannot match a present pk.
        for (DynamicObject copEntryRow : copEntryRows) {
            StringBuilder copEntryMaterialBuild = new StringBuilder();
            DynamicObject copEntryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(copEntryRow,
                    "copentrymaterial");
            MMCUtils.getDynamicObjectDynamicObjectData(copEntryRow, "copentryauxproperty");
            if (copEntryMaterialInfo != null) {
                copEntryMaterialBuild.append(copEntryMaterialInfo.getPkValue());
            }
            if (StringUtils.equals(copEntryMaterialBuild.toString(), entryMaterialBuild.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one query on pdm_mftbom with the filters from buildBillListQFilter and collects every
     * positive value of entry.<materialPKField>, keeping duplicates. A null or empty bomPkList
     * returns an empty list at once. materialPKField must name a selected column such as
     * entrymaterial or entrymaterialid; any other name fails containsKey on every row, and the
     * list comes back empty.
     */
    private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialPKField) {
        List<Long> materialPKList = new ArrayList<>(32);
        if (bomPkList == null || bomPkList.isEmpty()) {
            return materialPKList;
        }
        List<QFilter> qFilterList = buildBillListQFilter();
        DynamicObjectCollection bomEntryInfoDOC = QueryServiceHelper.query("pdm_mftbom",
                "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype",
                qFilterList.toArray(new QFilter[0]));
        if (bomEntryInfoDOC != null) {
            DataEntityPropertyCollection bomEntryIfDPC = bomEntryInfoDOC.getDynamicObjectType().getProperties();
            for (DynamicObject bomEntryRowDo : bomEntryInfoDOC) {
                if (bomEntryIfDPC.containsKey("entry." + materialPKField)) {
                    long materialPK = bomEntryRowDo.getLong("entry." + materialPKField);
                    // Rows with a zero id, which is an empty reference, are left out.
                    if (materialPK > 0L) {
                        materialPKList.add(Long.valueOf(materialPK));
                    }
                }
            }
        }
        return materialPKList;
    }

    /**
     * Loads full pdm_mftbom objects for the given ids, using the type taken from a fresh
     * pdm_mftbom instance. It returns null for null or empty ids or when the load gives null.
     * Loaded items that are not DynamicObject are skipped, so the result can be shorter than ids.
     */
    public DynamicObjectCollection queryMFTBOM(Long[] ids) {
        if (ids == null || ids.length < 1) {
            return null;
        }
        new QFilter("id", "in", ids);
        DynamicObject bomDo = ORM.create().newDynamicObject("pdm_mftbom");
        Object[] loadObj = BusinessDataServiceHelper.load(ids, bomDo.getDynamicObjectType());
        if (loadObj == null) {
            return null;
        }
        DynamicObjectCollection bomDoC = new DynamicObjectCollection();
        for (Object bomInfo : loadObj) {
            if (bomInfo instanceof DynamicObject) {
                bomDoC.add((DynamicObject) bomInfo);
            }
        }
        return bomDoC;
    }

    /**
     * Handles a tab switch for the focused component row. The entry-control, step-quantity and
     * setup tabs need a focused row, or their flex panel is hidden with a tip. When a row is
     * focused, flex_entrycontrol is shown and checkTabPageVisible checks the row, and only a
     * passing row reaches updateTabPage. The match-control and characteristic-rule tabs also need
     * a row and then go to showTabPage. The workstation tab is handed over even when the row index
     * is -1.
     */
    public void tabSelected(TabSelectEvent event) {
        String tabPageKey = event.getTabKey();
        IDataModel model = getModel();
        IFormView fv = getView();
        EntryGrid entryGrid = getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        int entryRowIndex = entryGS.getFocusRow();
        TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
        // The operation number is made optional on every tab switch, before any branch runs.
        entryoperationnumber.setMustInput(false);
        if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry")
                || tabPageKey.equals("tabpage_setupentry")) {
            String pageFlex = getTabFlexName(tabPageKey);
            // The outer condition has already matched these tab keys, so only a missing focus row
            // (-1) leads to the hide-and-return path.
            if (entryRowIndex < 0 && (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")
                    || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry"))) {
                fv.setVisible(Boolean.valueOf(false), new String[] { pageFlex });
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_49",
                        "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex);
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_entrycontrol" });
            if (!checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex)) {
                return;
            }
            BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, getModel());
        } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
            if (entryRowIndex < 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_49",
                        "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
        } else if ("workstationtab".equals(tabPageKey)) {
            BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
        }
    }

    /**
     * Returns false and hides the panel, with a tip naming the 1-based row, when the row may not
     * use it. For example, focus row 0 is reported as row 1. flex_qtyentry needs the STEP quantity
     * type, compared without case. flex_setupentry rejects the STEP type, compared with case, and
     * the phantom-part material attribute. Any other panel, or a null view or row, gets true or
     * false without any change to visibility.
     */
    private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
        if (fv == null || entryDO == null || entryRowIndex < 0) {
            return false;
        }
        String entryQtyType = entryDO.getString("entryqtytype");
        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
            entryDO.getString("entrymaterialattr");
            if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的【用量类型】≠阶梯，不能设置阶梯用量。",
                                "BatchMFTBomRangeEditPlugin_50", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_qtyentry" });
                return false;
            }
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_qtyentry" });
            return true;
        } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的“用量类型”为阶梯，不允许设置“安装位置”。",
                                "BatchMFTBomRangeEditPlugin_51", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_setupentry" });
                return false;
            } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的物料属性为虚拟件，无法设置安装位置。",
                                "BatchMFTBomRangeEditPlugin_52", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_setupentry" });
                return false;
            }
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_setupentry" });
            EntryGrid entryGrid = getControl("entry");
            // Reads the row again from the grid's own data rather than from entryDO. A quantity
            // type of "C" then hides the acpp_setupentry and acptb_setupentry fields, and any
            // other type shows them.
            DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
            String entryqtytype = entryObj.getString("entryqtytype");
            if ("C".equals(entryqtytype)) {
                fv.setVisible(Boolean.valueOf(false), new String[] { "acpp_setupentry", "acptb_setupentry" });
            } else {
                fv.setVisible(Boolean.valueOf(true), new String[] { "acpp_setupentry", "acptb_setupentry" });
            }
            return true;
        }
        return true;
    }

    /**
     * Called by the framework for each changed property. A change goes on only when either value
     * is null or their texts differ without regard to case. So "a" to "A" is dropped, while null
     * to null is still forwarded.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if (oldObject == null || newObject == null
                    || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                propertyChanged(getView(), getModel(), propertyName, changeData);
            }
        }
    }

    /**
     * Prepares three values before the switch. newValue is taken as a BigDecimal, or ZERO for any
     * other type. pkValue is the Long pk of a DynamicObject newValue, or -1. dynamicOldValue is
     * set only when the old value is a DynamicObject. After the switch, "_ctrl" fields are copied
     * to the entry row unless a case returned early.
     */
    private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
        if (fv == null || dm == null || StringUtils.isBlank(propertyName) || changeData == null) {
            return;
        }
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        SubEntryGrid qtyEntryEG = getControl("qtyentry");
        SubEntryGrid setupEntryEG = getControl("setupentry");
        DynamicObject propertyValueCDDE = changeData.getDataEntity();
        BigDecimal propertyValueBigDecimal;
        if (newValue instanceof BigDecimal) {
            propertyValueBigDecimal = (BigDecimal) newValue;
        } else {
            propertyValueBigDecimal = BigDecimal.ZERO;
        }
        // pkValue stays -1 when the new value is not a DynamicObject or has no pk; the cast
        // expects the pk to be a Long.
        Long pkValue = Long.valueOf(-1L);
        if (newValue instanceof DynamicObject) {
            DynamicObject newValueDo = (DynamicObject) newValue;
            Object pkValueObj = newValueDo.getPkValue();
            if (pkValueObj != null) {
                pkValue = (Long) pkValueObj;
            }
        }
        DynamicObject dynamicOldValue = null;
        if (oldValue instanceof DynamicObject) {
            dynamicOldValue = (DynamicObject) oldValue;
        }
        // Gives the helper the shared list before any case runs, so the handlers below work on
        // modifyField.
        BatchBomRangePropertyChange.setModifyField(modifyField);
        switch (propertyName) {
        // The business helper fills related fields from the chosen material, using changeOrg and
        // the BOM type. The listed columns of the changed row are then refreshed so the grid shows
        // the new values.
        case "entrymaterialid":
            new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,
                    "entrymaterial", getBomType());
            fv.updateView("entrymaterial", changeData.getRowIndex());
            fv.updateView("entryversion", changeData.getRowIndex());
            fv.updateView("new_entryversion", changeData.getRowIndex());
            fv.updateView("entryauxproperty", changeData.getRowIndex());
            fv.updateView("new_entryauxproperty", changeData.getRowIndex());
            fv.updateView("entryissuemode", changeData.getRowIndex());
            fv.updateView("entryisjumplevel", changeData.getRowIndex());
            fv.updateView("entryisbackflush", changeData.getRowIndex());
            break;
        // Same flow for the replacement material column, but it refreshes only the material,
        // version and auxiliary-property columns.
        case "new_entrymaterialid":
            new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,
                    "new_entrymaterial", getBomType());
            fv.updateView("new_entrymaterial", changeData.getRowIndex());
            fv.updateView("entryversion", changeData.getRowIndex());
            fv.updateView("new_entryversion", changeData.getRowIndex());
            fv.updateView("entryauxproperty", changeData.getRowIndex());
            fv.updateView("new_entryauxproperty", changeData.getRowIndex());
            break;
        case "entryvaliddate":
        case "entryinvaliddate":
            Date dateNewValue = (Date) changeData.getNewValue();
            EntryGrid entryGrid = getControl("entry");
            entryDataChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyName, dateNewValue, entryGrid,
                    propertyValueCDDE, changeData.getOldValue());
            break;
        case "featuretype":
            new BatchBomEditBusiness().setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
            break;
        // On a row whose changetype is "C", a change to entrymaterial is ignored here and only
        // new_entrymaterial is handled. Rows of other change types handle both.
        case "entrymaterial":
        case "new_entrymaterial":
            DynamicObject dynamicNewValue = (DynamicObject) newValue;
            String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
            if ("C".equals(changeType) && "entrymaterial".equals(propertyName)) {
                break;
            }
            BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName, changeData.getRowIndex(),
                    dynamicOldValue, dynamicNewValue, changeOrg, getBomType());
            fv.updateView("entryissuemode", changeData.getRowIndex());
            fv.updateView("entrymaterialattr", changeData.getRowIndex());
            break;
        case "entryqtytype":
            // String.valueOf turns a null value into the text "null" before it reaches
            // qtyTypeChanged.
            String propertyValueStr = String.valueOf(changeData.getNewValue());
            DynamicObject dataEntity = changeData.getDataEntity();
            String propertyOldValueStr = String.valueOf(changeData.getOldValue());
            qtyTypeChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyValueStr, dataEntity,
                    propertyOldValueStr);
            break;
        // A numerator or denominator whose new value is not a BigDecimal reaches entryQtyChanged
        // as zero.
        case "entryqtynumerator":
        case "entryqtydenominator":
            entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
            break;
        case "qtyentrybatchstartqty":
        case "qtyentrybatchendqty":
            batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal, qtyEntryEG,
                    propertyValueCDDE, changeData.getOldValue());
            break;
        case "setupentrysetuplocation":
            setupChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyName, changeData.getNewValue(),
                    changeData.getOldValue(), setupEntryEG, propertyValueCDDE);
            break;
        case "setupentryqty":
            setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(),
                    propertyValueBigDecimal, setupEntryEG, propertyValueCDDE);
            break;
        case "entrymaterialattr":
            batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
            break;
        case "entryownertype_ctrl":
            batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
            break;
        case "entryisstockalloc_ctrl":
            batchStockAlloc(fv, dm, ((Boolean) newValue).booleanValue());
            break;
        case "entryoutorg_ctrl":
            // Org and warehouse handlers get pkValue, which is -1 when the reference was cleared
            // or the value was not an object.
            batchOutORG(fv, dm, pkValue);
            break;
        case "entrysupplyorg_ctrl":
            batchSupplyORG(fv, dm, pkValue);
            break;
        case "entrywarehouse_ctrl":
        case "entryoutwarehouse_ctrl":
            batchWarehouse(fv, dm, propertyName, pkValue);
            break;
        // Ticking bulk material sets the issue-mode control to a fixed code and locks it.
        // Unticking unlocks it through setControlEnable with changeTypeParam and leaves the value
        // as it is.
        case "entryisbulkmaterial_ctrl":
            if (((Boolean) newValue).booleanValue()) {
                dm.setValue("entryissuemode_ctrl", "11040");
                fv.setEnable(Boolean.valueOf(false), new String[] { "entryissuemode_ctrl" });
                break;
            }
            BatchBomRangePropertyChange.setControlEnable(fv, true, -1, changeTypeParam, "entryissuemode_ctrl");
            break;
        // Jump level cannot be ticked when entryqtytype_ctrl is "C". The flag is reset to false,
        // and the early return also skips the copy to the entry row below.
        case "entryisjumplevel_ctrl":
            String entryqtytype = (String) dm.getValue("entryqtytype_ctrl");
            if (((Boolean) newValue).booleanValue() && "C".equals(entryqtytype)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("选中行组件“用量类型”为“阶梯”，不能设置为跳层。",
                        "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(changeData.getRowIndex() + 1)));
                dm.setValue("entryisjumplevel_ctrl", Boolean.valueOf(false));
                fv.updateView(propertyName, changeData.getRowIndex());
                return;
            }
            break;
        // Ticking step-fix sets the row's scrap rate to 0 and locks it, and unticking unlocks it.
        // A value that is not a Boolean changes nothing.
        case "qtyentryisstepfix":
            if (newValue instanceof Boolean) {
                if (((Boolean) newValue).booleanValue()) {
                    dm.setValue("qtyentryscraprate", Integer.valueOf(0), changeData.getRowIndex());
                    fv.setEnable(Boolean.valueOf(false), changeData.getRowIndex(),
                            new String[] { "qtyentryscraprate" });
                } else {
                    fv.setEnable(Boolean.valueOf(true), changeData.getRowIndex(), new String[] { "qtyentryscraprate" });
                }
            }
            break;
        default:
            break;
        }
        // Copy the value of a "_ctrl" field back to the focused entry row
        int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
        // entryseq_ctrl is 1-based, so seq 3 maps to row index 2, and a seq of 0 or less gives -1,
        // which stops the copy.
        int entryRowIndex = entrySeq < 1 ? -1 : entrySeq - 1;
        // Only fields whose names contain "_ctrl" are copied. Their target is the same name with
        // "_ctrl" removed, for example entryowner_ctrl to entryowner.
        if (entryRowIndex < 0 || !propertyName.contains("_ctrl")) {
            return;
        }
        // The reference fields listed here are written as a pk, and a pk of 0 or less, such as the
        // -1 for a cleared value, becomes null. For example, entrywarehouse_ctrl with pk 42 writes
        // 42 into entrywarehouse on the focused row. Every other "_ctrl" field copies newValue
        // unchanged.
        if (!propertyName.equalsIgnoreCase("entryowner_ctrl")
                && !propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
                && !propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
                && !propertyName.equalsIgnoreCase("entrylocation_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutorg_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
                && !propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
            dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
        } else {
            dm.setValue(propertyName.replace("_ctrl", ""),
                    pkValue == null ? null : pkValue.longValue() <= 0L ? null : pkValue, entryRowIndex);
        }
    }

    /*
     * Helpers for a batch manufacturing-BOM range edit form that react to changes in its header
     * control fields, whose keys end in _ctrl, and to entry rows. They clear, enable, show or hide
     * dependent fields, such as supply org, warehouse and location, and the outbound org, warehouse
     * and location. They also fill defaults from the material's manufacturing info and keep each entry
     * row's valid and invalid dates consistent. Most enabling goes through
     * BatchBomRangePropertyChange.setControlEnable, always with row -1 and the shared changeTypeParam.
     * The cascade depends on order: an org change clears and locks the location, and the warehouse
     * step then decides whether the location may be edited.
     *
     * Form plugin whose private handlers each take the view and data model explicitly, so they act on
     * whatever form instance the caller passes.
     */

    /**
     * Keeps the location paired with the chosen warehouse consistent: propertyName picks the
     * inbound or outbound location field, and propertyValuePK is the new warehouse's key. A
     * location is kept only if it appears in the warehouse's location entries, and it stays
     * editable only if the warehouse has locations enabled.
     */
    private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
        String locationKey = "entrylocation_ctrl";
        // Only the outbound warehouse field switches to the outbound location. Any other name,
        // including the inbound warehouse, uses the inbound location.
        if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
            locationKey = "entryoutlocation_ctrl";
        }
        DynamicObject entryLocationDO = MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
        Object entryLocationPKObj = (entryLocationDO == null) ? null : entryLocationDO.getPkValue();

        Long entryLocationPK;
        // A missing location becomes 0, and 0 can never match, because the check below requires
        // both keys to be positive.
        if (entryLocationPKObj == null) {
            entryLocationPK = 0L;
        } else {
            entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
        }

        DynamicObject warehouseDO;
        Long locationPK;
        DynamicObjectCollection warehouseEntryDOC;
        DynamicObject warehouseEntryDO;
        DynamicObject locationDO;
        int warehouseEntryDOCSize;

        boolean isBelongWarehouse = false;
        boolean isopenlocation = false;
        // With no positive warehouse key, nothing is loaded, so isBelongWarehouse and
        // isopenlocation stay false and the location is cleared and disabled below.
        if (propertyValuePK > 0L) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            sb.append(", isopenlocation");
            sb.append(", entryentity");
            sb.append(", entryentity.seq");
            sb.append(", entryentity.location");
            sb.append(", entryentity.location.masterid");
            sb.append(", entryentity.location.number");
            sb.append(", entryentity.location.name");
            // Only the listed properties are loaded: the open-location flag and each location
            // entry's key, number and name are enough for the membership check.
            warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse", sb.toString());
            if (warehouseDO == null) {
                warehouseEntryDOC = null;
                warehouseEntryDOCSize = 0;
            } else {
                warehouseEntryDOC = warehouseDO.getDynamicObjectCollection("entryentity");
                warehouseEntryDOCSize = warehouseEntryDOC.size();
            }
            isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
            // Scans every location entry without stopping at the first match. Example: with
            // selected location 5 and warehouse entries 3 and 5, the second entry sets
            // isBelongWarehouse and the location is kept.
            for (int index = 0; (index < warehouseEntryDOCSize) && (warehouseEntryDOC != null) && !warehouseEntryDOC
                    .isEmpty(); index++) {
                warehouseEntryDO = warehouseEntryDOC.get(index);
                if (null != warehouseEntryDO) {

                    locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                    Object locationPKObj = (locationDO == null) ? null : locationDO.getPkValue();

                    if (locationPKObj == null) {
                        locationPK = 0L;
                    } else {
                        locationPK = Long.parseLong(locationPKObj.toString());
                    }

                    if ((entryLocationPK > 0L) && (locationPK > 0L) && (locationPK.compareTo(entryLocationPK) == 0)) {
                        isBelongWarehouse = true;
                    }
                }
            }
        }
        // The location is cleared first if it does not belong to the new warehouse. It is then
        // cleared again and locked if the warehouse has no locations enabled, so both conditions
        // must pass for the value to survive.
        if (!isBelongWarehouse) {
            dm.setValue(locationKey, null);
        }
        if (!isopenlocation) {
            fv.setEnable(Boolean.FALSE, new String[] { locationKey });
            dm.setValue(locationKey, null);
        } else {
            // Locations are enabled: the field is unlocked but keeps any value that passed the
            // membership check.
            BatchBomRangePropertyChange.setControlEnable(fv, true, -1, changeTypeParam, locationKey);
        }
    }

    /**
     * Reacts to a new inbound supply org. A positive key unlocks the warehouse but keeps the
     * location locked until a warehouse is chosen. Any other key clears and locks both. Both
     * branches clear warehouse and location, because they may belong to the previous org.
     */
    private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setControlEnable(fv, true, -1, changeTypeParam, "entrywarehouse_ctrl");
            // 货位字段不可编辑 选择仓库后再进行赋值
            fv.setEnable(Boolean.FALSE, new String[] { "entrylocation_ctrl" });
            fv.setVisible(Boolean.TRUE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
            // 仓库字段清空 货位字段清空
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
        } else {
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            fv.setEnable(Boolean.FALSE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
        }
    }

    /**
     * Same pattern as batchSupplyORG, applied to the outbound org and its outbound warehouse and
     * location.
     */
    private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setControlEnable(fv, true, -1, changeTypeParam, "entryoutwarehouse_ctrl");
            // 货位字段不可编辑 选择仓库后再进行赋值
            fv.setEnable(Boolean.FALSE, new String[] { "entryoutlocation_ctrl" });
            fv.setVisible(Boolean.TRUE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            // 仓库字段清空 货位字段清空
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(Boolean.FALSE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
        }
    }

    /**
     * Toggles the stock-allocation group. When on, only the outbound org becomes editable, and the
     * outbound warehouse and location stay as they are until batchOutORG unlocks the warehouse.
     * Both branches clear all three values, so toggling never leaves stale outbound data.
     */
    private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
        if (propertyValueBoolean) {
            fv.setEnable(Boolean.TRUE, new String[] { "entryoutorg_ctrl" });
            fv.setVisible(Boolean.TRUE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            // 出库供应组织，出库仓库，出库货位清空
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            // 出库供应组织，出库仓库，出库货位清空
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            // When allocation is off, the three outbound fields are locked as well as hidden.
            fv.setEnable(Boolean.FALSE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            fv.setVisible(Boolean.FALSE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
        }
    }

    /**
     * Reacts to an owner-type change. For supplier or customer owners, the owner field opens and
     * the supply fields are reset. For any other type, the owner field is locked and the supply
     * and outbound fields are refilled from the manufacturing info of the row's material.
     */
    private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
            // 所有者类型为供应商或客户时 所有者控件可操作
            BatchBomRangePropertyChange.setControlEnable(fv, true, -1, changeTypeParam, "entryowner_ctrl");
            fv.setVisible(Boolean.TRUE, new String[] { "entryowner_ctrl" });
            // 清空供应组织/仓库/货位，发料方式与是否库存分配恢复默认值
            dm.setValue("entrysupplyorg_ctrl", null);
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            // Resets the issue mode to the fixed code the form uses as its default.
            dm.setValue("entryissuemode_ctrl", "11040");
            dm.setValue("entryisstockalloc_ctrl", Boolean.FALSE);
        } else {
            fv.setEnable(Boolean.FALSE, new String[] { "entryowner_ctrl" });
            boolean isBulk;
            String changeType;
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            // entryseq_ctrl is 1-based: seq 3 selects entry row 2, and a seq below 1 gives -1.
            int entryRowIndex = (entrySeq < 1) ? -1 : (entrySeq - 1);
            DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
            // Without a matching entry row, the owner field stays locked but no supply values are
            // changed.
            if (entryDO == null) {
                return;
            }
            String materialField;
            // The change type is read from the model at rowIndex, not at the entry row found
            // through the sequence. Type "C" takes the material from new_entrymaterial.
            changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);
            if (StringUtils.equals(changeType, "C")) {
                materialField = "new_entrymaterial";
            } else {
                materialField = "entrymaterial";
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materialField);
            Long infoPk = MMCUtils.getDynamicObjectPK(materialInfDo);
            // A material with no positive key leaves every supply field untouched.
            if (infoPk > 0L) {
                DynamicObject newMaterialInfo = BusinessDataServiceHelper.loadSingle(infoPk, "bd_materialmftinfo");
                DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "supplyorgunitid");
                Object entrySupplyOrgPKObject = (entrySupplyOrg == null) ? null : entrySupplyOrg.getPkValue();
                // A key is accepted only if it is a Long above 0. Any other key type, or no
                // object, yields 0, and the field is set to null rather than to a bad key.
                Long entrySupplyOrgPK = entrySupplyOrgPKObject instanceof Long ? (Long) entrySupplyOrgPKObject : 0L;
                dm.setValue("entrysupplyorg_ctrl", entrySupplyOrgPK > 0L ? entrySupplyOrgPK : null);

                DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
                Object entrywarehousePKObject = (entrywarehouse == null) ? null : entrywarehouse.getPkValue();
                Long entrywarehousePK = entrywarehousePKObject instanceof Long ? (Long) entrywarehousePKObject : 0L;
                dm.setValue("entrywarehouse_ctrl", entrywarehousePK > 0L ? entrywarehousePK : null);

                DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
                Object entryLocationPKObject = (entryLocation == null) ? null : entryLocation.getPkValue();
                Long entryLocationPK = entryLocationPKObject instanceof Long ? (Long) entryLocationPKObject : 0L;
                dm.setValue("entrylocation_ctrl", entryLocationPK > 0L ? entryLocationPK : null);

                isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
                // Bulk materials keep their current issue mode; only non-bulk rows take the
                // material's issue mode.
                if (!isBulk) {
                    dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
                }
                Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
                // The stock-allocation flag and the outbound org, warehouse and location are then
                // set directly from the material info. batchStockAlloc and batchOutORG are not
                // called here, so their clearing and enabling do not run.
                dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
                DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outstorageunit");
                Object entryOutOrgPKObject = (entryOutOrg == null) ? null : entryOutOrg.getPkValue();
                Long entryOutOrgPK = entryOutOrgPKObject instanceof Long ? (Long) entryOutOrgPKObject : 0L;
                dm.setValue("entryoutorg_ctrl", entryOutOrgPK > 0L ? entryOutOrgPK : null);

                DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outwarehouse");
                Object entryOutWarehousePKObject = (entryOutWarehouse == null) ? null : entryOutWarehouse.getPkValue();
                Long entryOutWarehousePK = entryOutWarehousePKObject instanceof Long ? (Long) entryOutWarehousePKObject
                        : 0L;
                dm.setValue("entryoutwarehouse_ctrl", entryOutWarehousePK > 0L ? entryOutWarehousePK : null);

                DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outwarelocation");
                Object entryOutLocationPKObject = (entryOutLocation == null) ? null : entryOutLocation.getPkValue();
                Long entryOutLocationPK = entryOutLocationPKObject instanceof Long ? (Long) entryOutLocationPKObject
                        : 0L;
                dm.setValue("entryoutlocation_ctrl", entryOutLocationPK > 0L ? entryOutLocationPK : null);
            }

        }
    }

    /**
     * Sets the per-row jump-level flag from the material attribute. An empty attribute or a
     * purchased part forces false and locks the flag. A fabricated or external-processing part
     * unlocks it and keeps its value. A phantom part forces true and locks it. Any other attribute
     * leaves the flag as it is. A negative row or a null view or model returns before anything
     * changes.
     */
    private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        if (rowIndex < 0 || fv == null || dm == null) {
            return;
        }
        if (StringUtils.isEmpty(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr)
                || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            fv.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(true), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        }

        // The tab page is refreshed after every non-guarded call, even when no branch matched.
        BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
    }

    /**
     * Validates an entry row's dates after one of them changes. propertyValueDate is the new value
     * of the edited field, and the other date is read from the model. On the first failed check,
     * it shows a message with the 1-based row number, puts the cursor back on the edited cell,
     * restores a value through setOldValue, and stops.
     */
    private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
                                  Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        Date entryValidDate, entryInvalidDate;
        // The edited date comes from the argument rather than from the model, so validation uses
        // the value just entered for that field.
        entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate
                : (Date) dm.getValue("entryvaliddate", rowIndex.intValue());
        entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate
                : (Date) dm.getValue("entryinvaliddate", rowIndex.intValue());

        if (entryValidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“生效日期”不能为空。", "BatchMFTBomRangeEditPlugin_54",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            } else {
                // With no previous value to fall back on, an empty valid date is replaced by the
                // current date and time.
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        if (entryInvalidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“失效日期”不能为空。", "BatchMFTBomRangeEditPlugin_55",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            } else {
                // 无旧值时失效日期取默认的 2999-12-31
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate",
                            simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex);
                } catch (ParseException e) {

                    throw new KDBizException(e,
                            new ErrorCode("dateParseException", ResManager.loadKDString("日期转换错误",
                                    "BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin")), "");
                }
            }
            return;
        }
        // after() is strict, so equal valid and invalid dates pass. Only a valid date later than
        // the invalid date rejects the edit.
        if (entryValidDate.after(entryInvalidDate)) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“失效日期”必须大于“生效日期”。", "BatchMFTBomRangeEditPlugin_57",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            // Unlike the null cases, the restore targets the edited field itself and passes the
            // old value even if it is null.
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /*
     * Form plugin logic for a batch manufacturing-BOM editor that keeps three grids consistent:
     * component rows ("entry"), batch-quantity tiers ("qtyentry") and setup positions ("setupentry").
     * Edit handlers check a new cell value against the row or against sibling rows, and on rejection
     * show a numbered tip, focus the cell and write the old value back through setOldValue inside
     * beginInit/endInit. Two static converters turn either multilingual value shape into a
     * LocaleString so blank setup positions can be detected. New component rows are stamped with the
     * instance's effectiveDate and changeTypeParam as soon as afterAddRow fires.
     */

	  /**
	   * Reacts to a change of a component row's quantity type. propertyValueCDDE is the row object
	   * that receives the revert and propertyOldValueObj is the value written back when the change
	   * is refused.
	   */
	  private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr, DynamicObject propertyValueCDDE, String propertyOldValueObj)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
	    if (entry == null) {
	      return;
	    }
	    DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
	    if (setupEntryCol == null) {
	      return;
	    }
	    DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
	    if (qtyEntryCol == null) {
	      return;
	    }
	    IPageCache pc = getPageCache();
	    String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex);
	    String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex);
	    // Phantom components may not use the tiered type. The old type is written back inside
	    // beginInit/endInit on both the model and the row, so it is stored as initialisation
	    // rather than as a new edit, and updateView then redraws the cell.
	    if ((MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) && (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr))) {
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView("entryqtytype", rowIndex.intValue());
	      // Rows are shown one-based, so model row 0 appears to the user as row 1.
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
	      return;
	    }
	    // Same revert-and-tip sequence as above, here for rows whose jump-level flag reads "true"
	    // in any letter case.
	    if ((MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) && ("true".equalsIgnoreCase(entryisjumplevel))) {
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView("entryqtytype", rowIndex.intValue());
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件为跳层件，“用量类型”不能为“阶梯”。", "BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
	      return;
	    }
	    // Clearing runs after the phantom and jump-level checks, so a reverted type change keeps
	    // both sub-grids.
	    if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
	      setupEntryCol.clear();
	      fv.updateView("setupentry");
	    } else {
	      qtyEntryCol.clear();
	      fv.updateView("qtyentry");
	    }
	    if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
	      DynamicObject bom = dm.getDataEntity();
	      DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
	      // Stays 0 when the BOM has no create org; orgpk is computed but not read further in this
	      // method.
	      Long orgpk = Long.valueOf(0L);
	      if (createorgDO != null) {
	        orgpk = Long.valueOf(Long.parseLong(createorgDO.getPkValue().toString()));
	      }
	      DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
	      if (entryDO == null) {
	        return;
	      }
	      DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");

	      DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
	      Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
	      Long entryMaterialDOPK;
	      // A component with no material master falls back to key 0, so all such rows share the
	      // cache key "wastagerate-0".
	      if (entryMaterialDOPKObj == null) {
	        entryMaterialDOPK = Long.valueOf(0L);
	      }
	      else {
	        entryMaterialDOPK = Long.valueOf(Long.parseLong(entryMaterialDOPKObj.toString()));
	      }
	      BigDecimal wastagerate = new BigDecimal("0");
	      // Seeds the page cache with a zero wastage rate keyed by material master, e.g.
	      // "wastagerate-1001" -> "0" for master 1001.
	      pc.put("wastagerate-" + entryMaterialDOPK, String.valueOf(wastagerate));

	    }

	  }

	  /**
	   * Recomputes the row's entry quantity from numerator and denominator. The edited field takes
	   * the incoming propValue and the other field is read from the model at that row.
	   */
	  private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName, BigDecimal propValue)
	  {
	    if (rowIndex < 0) {
	      return;
	    }
	    BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propValue : (BigDecimal)dm.getValue("entryqtynumerator", rowIndex);
	    BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propValue : (BigDecimal)dm.getValue("entryqtydenominator", rowIndex);
	    if ((entryQtyNumerator != null) && (entryQtyDenominator != null) && (BigDecimal.ZERO

	      .compareTo(entryQtyNumerator) < 0) && (BigDecimal.ZERO

	      .compareTo(entryQtyDenominator) < 0)) {
	      // Ten decimals rounded up, so 1 / 3 gives 0.3333333334; a null or non-positive part on
	      // either side sets the quantity to zero instead.
	      BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.UP);
	      dm.setValue("entryqty", entryQty, rowIndex);
	    } else {
	      dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
	    }
	  }

	  /**
	   * Validates a batch tier's start and end. Both bounds are read from the model without a row
	   * index, except the one being edited, which takes the incoming value.
	   */
	  private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE, Object propertyOldValueObj)
	  {
	    BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchstartqty");
	    BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchendqty");

	    // Start may be zero but not negative; a null start is refused as well.
	    if ((qtyEntryBatchStartQty == null) || (BigDecimal.ZERO

	      .compareTo(qtyEntryBatchStartQty) > 0)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量开始”必须大于等于0。", "BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }

	    // End must be strictly positive, so a tier ending at 0 is refused.
	    if ((qtyEntryBatchEndQty == null) || (BigDecimal.ZERO

	      .compareTo(qtyEntryBatchEndQty) >= 0)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量截止”必须大于0。", "BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }

	    // Equal bounds are refused, so every tier has a non-empty span.
	    if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量截止”必须大于“批量开始”。", "BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }
	    int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
	    // Checks the edited tier against every other row and stops at the first overlap. Rows
	    // missing either bound are skipped.
	    for (int index = 0; index < qtyEntryRowCount; index++) {
	      if (index != rowIndex.intValue()) {
	        BigDecimal tmpBatchStartQty = (BigDecimal)dm.getValue("qtyentrybatchstartqty", index);
	        BigDecimal tmpBatchEndQty = (BigDecimal)dm.getValue("qtyentrybatchendqty", index);
	        // Half-open overlap test: [10,20] against an existing [0,10] gives 10 < 10 false, so
	        // touching tiers pass, while [5,15] gives 5 < 10 and 15 > 0, so it is refused.
	        if ((tmpBatchStartQty != null) && (tmpBatchEndQty != null) && (

	          qtyEntryBatchStartQty

	          .compareTo(tmpBatchEndQty) < 0) && (

	          qtyEntryBatchEndQty

	          .compareTo(tmpBatchStartQty) > 0)) {
	          fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行“批量开始”和“批量截止”与第%2$s行重叠。", "BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1), Integer.valueOf(index + 1) }));

	          qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	          setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	          return;
	        }
	      }
	    }
	  }

	  /**
	   * Refuses a blank setup position. The incoming value may be an OrmLocaleValue or a locale
	   * row collection, so both conversions are tried.
	   */
	  private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    LocaleString olvLS = ormLocaleValueToLocaleString(propertyValueObj);
	    LocaleString ldocLS = localeDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);
	    LocaleString ls;
	    // The OrmLocaleValue result wins whenever it exists; the collection result is used only
	    // when that conversion yields null.
	    if (olvLS == null) {
	      if ((ldocLS == null) || (ldocLS.size() == 0))
	        ls = new LocaleString();
	      else
	        ls = ldocLS;
	    } else if (olvLS.size() == 0)
	      ls = new LocaleString();
	    else {
	      ls = olvLS;
	    }
	    // getLocaleValue gives the text for the current locale, so a value filled in only for
	    // another language still counts as empty here.
	    String curLocaleValue = ls.size() == 0 ? null : ls.getLocaleValue();
	    if (StringUtils.isEmpty(curLocaleValue)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“安装位置”不能为空。", "BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        LocaleString oldcLS = ormLocaleValueToLocaleString(propertyOldValueObj);
	        if (oldcLS == null || oldcLS.size() == 0) {
	          oldcLS = localeDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
	        }
	        propertyValueCDDE.set(propertyName, oldcLS);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView(propertyName, rowIndex.intValue());
	    }
	  }

	  /**
	   * Ensures the setup quantities of all setup rows do not add up to more than the component's
	   * total quantity in entryqty_set.
	   */
	  private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    BigDecimal entryQty = (BigDecimal)dm.getValue("entryqty_set");
	    int setupEntryRowCount = dm.getEntryRowCount("setupentry");
	    BigDecimal setupEntryQtySum = BigDecimal.ZERO;
	    for (int index = 0; index < setupEntryRowCount; index++) {
	      if (index == rowIndex.intValue()) {
	        // The edited row adds the incoming value, with null or non-positive values counted as
	        // zero, because the model may not yet hold the new value.
	        setupEntryQtySum = setupEntryQtySum.add(propertyValueBigDecimal != null && (BigDecimal.ZERO

	          .compareTo(propertyValueBigDecimal) < 0) ? propertyValueBigDecimal : BigDecimal.ZERO);
	      }
	      else {
	        BigDecimal tmpSetupEntryQty;
	        if (dm.getValue("setupentryqty", 
	          index) == null)
	          tmpSetupEntryQty = BigDecimal.ZERO;
	        else {
	          tmpSetupEntryQty = (BigDecimal)dm.getValue("setupentryqty", 
	            index);
	        }
	        setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
	      }
	    }

	    // With a total of 10 and other rows at 4 and 3, entering 5 gives a sum of 12, so the edit
	    // is reverted; entering 3 gives exactly 10 and is kept.
	    if (entryQty.compareTo(setupEntryQtySum) < 0) {
	      fv.showTipNotification(ResManager.loadKDString("“组件数量”之和不能大于“总数量”。", "BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin", new Object[0]));

	      setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	    }
	  }

	  /**
	   * Shared revert step for the validators. It writes oldObject into the row inside init
	   * brackets on both the model and the row, then refreshes only that cell. When
	   * propertyValueCDDE is null, nothing is written and the cell is only redrawn.
	   */
	  public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName, Object oldObject, int row)
	  {
	    dm.beginInit();
	    if (propertyValueCDDE != null) {
	      propertyValueCDDE.beginInit();
	      propertyValueCDDE.set(propertyName, oldObject);
	      propertyValueCDDE.endInit();
	    }
	    dm.endInit();
	    fv.updateView(propertyName, row);
	  }

	  /**
	   * Builds a locale-id to text map from a locale row collection, using each row's locale-id
	   * property and the propName column.
	   */
	  public static LocaleString localeDynamicObjectCollectionToLocaleString(Object ldocObj, String propName)
	  {
	    if ((ldocObj == null) || (StringUtils.isEmpty(propName))) {
	      return null;
	    }
	    LocaleString ls = new LocaleString();
	    LocaleDynamicObjectCollection ldoc = ldocObj instanceof LocaleDynamicObjectCollection ? (LocaleDynamicObjectCollection)ldocObj : null;
	    IDataEntityProperty localeDEP = ldoc == null ? null : ldoc.getLocaleIdProperty();
	    String localeDEPName = localeDEP == null ? null : localeDEP.getName();
	    int ldocSize = ldoc == null ? 0 : ldoc.size();
	    Object localeIDObj = ldoc == null ? null : localeDEP == null ? null : ldoc.getCurrentLocaleValue(localeDEP);
	    String localeID = localeIDObj == null ? null : localeIDObj.toString();
	    // Returns null when the collection has no current locale value, even if its rows hold
	    // text.
	    if (StringUtils.isEmpty(localeID)) {
	      return null;
	    }
	    for (int ldocIndex = 0; ldocIndex < ldocSize; ldocIndex++) {
	      if ((ldoc == null) || (ldoc.isEmpty())) {
	        break;
	      }
	      DynamicObject ldo = ldoc.get(ldocIndex);
	      if ((ldo != null) && (!StringUtils.isEmpty(localeDEPName)))
	      {
	        String tmpLocaleID = ldo.getString(localeDEPName);
	        // Rows with a blank locale id are skipped, while a blank text is still stored under
	        // its locale.
	        if (!StringUtils.isEmpty(tmpLocaleID)) {
	          String localeText = ldo.getString(propName);
	          ls.setItem(tmpLocaleID, localeText);
	        }
	      }
	    }
	    // Null rather than an empty LocaleString lets callers treat an empty value and the wrong
	    // type alike.
	    return ls.size() == 0 ? null : ls;
	  }

	  /**
	   * Copies every entry with a non-empty key from an OrmLocaleValue into a new LocaleString.
	   * Any other type, or no usable keys, yields null.
	   */
	  public static LocaleString ormLocaleValueToLocaleString(Object olvObj)
	  {
	    if (olvObj == null) {
	      return null;
	    }
	    LocaleString ls = new LocaleString();
	    OrmLocaleValue olv = olvObj instanceof OrmLocaleValue ? (OrmLocaleValue)olvObj : null;
	    Set olvKeySet = olv == null ? null : olv.keySet();
	    Iterator olvIterator = olvKeySet == null ? null : olvKeySet.iterator();
	    if (olvIterator != null) {
	      while (olvIterator.hasNext()) {
	        Object olvKeyObj = olvIterator.next();
	        String olvKey = olvKeyObj == null ? null : olvKeyObj.toString();
	        if (!StringUtils.isEmpty(olvKey)) {
	          String olvValue = olv.get(olvKey);
	          ls.setItem(olvKey, olvValue);
	        }
	      }
	    }
	    return ls.size() == 0 ? null : ls;
	  }

	  /**
	   * Routes newly added rows by grid name. Component rows get defaults, tier rows go to
	   * addRowQtyEntry, and setup rows need no action.
	   */
	  public void afterAddRow(AfterAddRowEventArgs event)
	  {
	    IFormView fv = getView();
	    IDataModel dm = getModel();
	    String epName = event.getEntryProp().getName();
	    RowDataEntity[] rdes = event.getRowDataEntities();
	    // Returns early when the event carries no rows, so the handlers below never see an empty
	    // array.
	    if ((rdes == null) || (rdes.length == 0))
	      return;
	    IPageCache pc = getPageCache();
	    int rdesSize = rdes.length;
	    switch (epName) {
	    case "entry":
	      addRowEntry(fv, dm, rdes, rdesSize);
	      break;
	    case "qtyentry":
	      addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
	    case "setupentry":
	    }
	  }

	  /**
	   * Applies defaults to each added component row at that row's own model index, so several
	   * rows added in one event are each filled.
	   */
	  private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize)
	  {
	    if ((fv == null) || (dm == null)) {
	      return;
	    }
	    if (rdesSize < 1) {
	      return;
	    }
	    for(int i=0;i<rdes.length;i++){
	    	int index = rdes[i].getRowIndex();
			// Each setValue is followed by updateView for the same cell so the grid shows the
			// default right away.
			dm.setValue("entryvaliddate", effectiveDate, index);
			fv.updateView("entryvaliddate", index);
			if (!StringUtils.isEmpty(changeTypeParam)) {
				dm.setValue("changetype", changeTypeParam, index);
				fv.updateView("changetype", index);
				// Called only after changetype is set, and with the same value, so the row's
				// control state matches the stored change type.
				initControlStatus(changeTypeParam, fv, dm, index);
			}
	    }
	  }

    /*
     * Supports a batch BOM range edit form. After a successful operation it refreshes the field
     * controls of the current detail tab for the focused entry row. It gives newly added quantity rows
     * consecutive batch ranges and reads the BOMs selected in the billlistap list to find their type
     * and version rules. Success and failure counts and error text build up on this instance through
     * the add and append methods, and setFinallyInfo publishes them with the final progress through
     * page caches. writeLogEntry builds one MFTBOMLogEntry per BOM, and writeChangeBomLog saves them
     * all as one pdm_batchmftbomlog record, using modifyField and the two replace maps to build the
     * changed-field content.
     */

    //新增用量行按已有行的最大批量止点依次设置批量起止数量
    private void addRowQtyEntry(IFormView view, IDataModel model, IPageCache pageCache, int rowDataSize,
                                RowDataEntity[] rowDataEntities) {
        // A missing view or model, or no new rows, leaves the quantity entry untouched; pageCache
        // is not checked and must be non-null.
        if (view == null || model == null || rowDataEntities == null || rowDataEntities.length == 0) {
            return;
        }
        int qtyEntryRowCount = 1;
        // The row count already includes the rowDataSize rows just added, so it replaces the
        // initial value of 1.
        qtyEntryRowCount = model.getEntryRowCount("qtyentry");
        BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
        for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {
            // Only the pre-existing rows count toward the maximum; the last rowDataSize rows are
            // the new ones. Example: 5 rows with 2 new scans rows 0 to 2.
            if (qtyRowIndex < qtyEntryRowCount - rowDataSize) {
                //已经存在的用量数据行
                BigDecimal qtyEntryBatchEndQty = MMCUtils
                        .getDataModelBigDecimalData(model, "qtyentrybatchendqty", qtyRowIndex,
                                BigDecimal.ZERO);
                if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
                    maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
                }
            }
        }

        for (int i = 0; i < rowDataEntities.length; i++) {
            DynamicObject entryQtyDataObject = MMCUtils.getDataModelDynamicObjectData(model, "entrymaterial_qty");
            // Gives -1 when no material is set or its key is not a Long, so the cache lookup then
            // uses the key wastagerate--1.
            Long entryMaterialPk = getDynamicObjectLongPK(entryQtyDataObject);
            //选择行更新缓存中的报废率数据到用量明细中
            BigDecimal wastagerate = BigDecimal.ZERO;
            // The scrap rate is read as a string from the page cache, and zero is used when
            // nothing is cached for this material.
            String wastageRateStr = pageCache.get("wastagerate-" + entryMaterialPk);
            if (StringUtils.isNotEmpty(wastageRateStr)) {
                wastagerate = new BigDecimal(wastageRateStr);
            }
            // The scrap rate is written to this new row outside init mode, unlike the range values
            // below.
            model.setValue("qtyentryscraprate", wastagerate, rowDataEntities[i].getRowIndex());

            DynamicObject rowDO = rowDataEntities[i].getDataEntity();
            int rowIndex = rowDataEntities[i].getRowIndex();
            // The range values are set with both model and row in init mode, which is why the two
            // fields are refreshed on the view explicitly afterwards.
            model.beginInit();
            rowDO.beginInit();

            //start
            BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
            // Each new row starts at the running maximum and spans one unit. Example: existing
            // ends 10 and 25 with two new rows give 25 to 26 and then 26 to 27.
            model.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);
            //end
            BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
            model.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);
            // Carrying the new end forward makes the next added row start exactly where this one
            // stops.
            maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;

            rowDO.endInit();
            model.endInit();

            // The client only shows the new start and end once these fields are refreshed, because
            // they were set in init mode.
            view.updateView("qtyentrybatchstartqty", rowIndex);
            view.updateView("qtyentrybatchendqty", rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        OperationResult operationResult = event.getOperationResult();
        // Any error or validation message from the operation stops the refresh, so the tabs
        // reflect only successful operations.
        List<IOperateInfo> errorInfoList = operationResult == null ? null : operationResult.getAllErrorOrValidateInfo();
        if (errorInfoList != null && !errorInfoList.isEmpty()) {
            return;
        }
        String opKey = event.getOperateKey();
        if (StringUtils.isEmpty(opKey)) {
            return;
        }
        Tab entryTab = this.getControl("tab_entry");
        String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();
        EntryGrid entryGrid = this.getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        // Stays -1 when there is no entry grid or no focused row, which keeps the three control
        // tabs from refreshing.
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();

        if (StringUtils.isNotEmpty(tabPageKey)) {
            //刷新当前页签的字段控制，切换上下行时传入true
            if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)
                    || "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
                    || "tabpage_setupentry".equalsIgnoreCase(tabPageKey))
                    && entryRowIndex >= 0) {
                String pageFlex = getTabFlexName(tabPageKey);
                // Moving to the next or previous entry passes true to updateTabPage; every other
                // operation passes false.
                if (opKey.equalsIgnoreCase("nextentry")
                        || opKey.equalsIgnoreCase("preventry")) {
                    BatchBomRangePropertyChange.updateTabPage(pageFlex, true, this.getView(), this.getModel());
                } else {
                    BatchBomRangePropertyChange.updateTabPage(pageFlex, false, this.getView(), this.getModel());
                }
            }
            // The match control and characteristic rule tabs go to showTabPage instead, and this
            // happens even when entryRowIndex is -1.
            if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)
                    || "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
                BatchBomEditBusiness.showTabPage(this.getView(), this.getModel(), entryRowIndex, tabPageKey);
            }
        }
    }

    /**
     * Maps a tab page key to the flex panel it holds. The switch is case-sensitive, so any other
     * key, including a differently cased one, gives null.
     */
    private String getTabFlexName(String tabPageKey) {
        String pageFlex;
        switch (tabPageKey) {
            case "tabpage_entrycontrol":
                pageFlex = "flex_entrycontrol";
                break;
            case "tabpage_qtyentry":
                pageFlex = "flex_qtyentry";
                break;
            case "tabpage_setupentry":
                pageFlex = "flex_setupentry";
                break;
            default:
                pageFlex = null;
                break;
        }
        return pageFlex;
    }

    /**
     * Returns -1 for a null object or for a primary key that is not a Long, such as a String or
     * Integer key, so callers never get null.
     */
    public static Long getDynamicObjectLongPK(DynamicObject dynamicObj) {
        if (dynamicObj == null) {
            return -1L;
        }
        Object pkValue = dynamicObj.getPkValue();
        if (pkValue instanceof Long) {
            return (Long) pkValue;
        } else {
            return -1L;
        }
    }

    /**
     * 获取成功或失败的日志实体对象
     */
    public MFTBOMLogEntry writeLogEntry(DynamicObject bomDO, DynamicObject changeEntry,
                                        StringBuilder logEntryErrorMsg, boolean success) {
        // A null BOM yields no log entry; changeEntry is not read.
        if (bomDO == null) {
            return null;
        }
        MFTBOMLogEntry logEntry = new MFTBOMLogEntry();
        //获取BOM主键
        Long bomId = MMCUtils.getDynamicObjectPK(bomDO);
        logEntry.setBomid(bomId);
        //BOM编号
        String bomNumber = MMCUtils.getDynamicObjectStringData(bomDO, "number");
        logEntry.setBomnum(bomNumber);
        //BOM物料
        DynamicObject materialInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
        // The master record under material's masterid supplies number and name; when it is absent
        // the BOM's materialid field is used instead.
        DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfoDO, "masterid");
        if (materialDO == null) {
            materialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "materialid");
        }
        // The logged material id comes from the material info object, while number and name come
        // from the master record found above.
        Long materialInfoId = MMCUtils.getDynamicObjectPK(materialInfoDO);
        String materialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
        // Without a master record the material id, number and name stay unset on the entry.
        if (materialDO != null) {
            OrmLocaleValue materialName = (OrmLocaleValue) MMCUtils.getDynamicObjectLocaleStringData(materialDO, "name");
            logEntry.setBommaterialid(materialInfoId);
            logEntry.setBommaterialnumber(materialNumber);
            logEntry.setBommatername(materialName);
        }

        //bom版本
        MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "masterid");
        MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");

        //BOM属性
        DynamicObject bomauxpropertyDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
        Long bomauxpropertyId = MMCUtils.getDynamicObjectPK(bomauxpropertyDO);
        logEntry.setBomauxpropertyid(bomauxpropertyId);

        //变更状态（A:变更成功，B:变更失败）
        if (success) {
            logEntry.setChangestatus("A");
            StringBuilder msgInfo = new StringBuilder(ResManager
                    .loadKDString("变更成功", "BatchMFTBomRangeEditPlugin_66", "mmc-pdm-formplugin", new Object[0]));
            // On success the localized success text comes first, then a newline, then the passed
            // message; on failure the passed message is stored alone.
            msgInfo.append("\n").append(logEntryErrorMsg);
            logEntry.setExeresult(msgInfo);
        } else {
            logEntry.setChangestatus("B");
            logEntry.setExeresult(logEntryErrorMsg);
        }
        return logEntry;
    }

    /**
     * 写入“BOM批量修改变更日志”
     */
    public void writeChangeBomLog(DynamicObjectCollection changeEntryDOC, List<MFTBOMLogEntry> logEntryList,
                                  Date changeDate, Long orgId) {
        // Nothing is saved without change entries or a log list; an empty log list still saves a
        // header with no detail rows.
        if (changeEntryDOC == null || changeEntryDOC.isEmpty() || logEntryList == null) {
            return;
        }
        ORM orm = ORM.create();
        DynamicObject batchMFTBomLogDO = orm.newDynamicObject("pdm_batchmftbomlog");

        RequestContext requestContext = RequestContext.getOrCreate();
        Long userId = requestContext.getCurrUserId();

        // The change organization, the creating organization and both timestamps all take the same
        // values, and the current request user is both creator and modifier.
        batchMFTBomLogDO.set("orgchange", orgId);//变更组织
        batchMFTBomLogDO.set("createorg", orgId);
        batchMFTBomLogDO.set("createorg_id", orgId);
        batchMFTBomLogDO.set("creator", userId);
        batchMFTBomLogDO.set("modifier", userId);
        batchMFTBomLogDO.set("modifytime", changeDate);
        batchMFTBomLogDO.set("createtime", changeDate);
        batchMFTBomLogDO.set("showcontent", ResManager
                .loadKDString("详情", "BatchMFTBomRangeEditPlugin_72", "mmc-pdm-formplugin", new Object[0]));

        // "B" for a run through engineering-change documents, else "A"
        Object updateType = this.getView().getFormShowParameter().getCustomParams().get("updatetype");
        batchMFTBomLogDO.set("updatetype", "B".equals(updateType) ? "B" : "A");//变更类型
        if (changeEntryDOC.size() > 0) {
            // The log's change type is taken from the first change entry only, and later entries
            // are assumed to share it.
            DynamicObject typeDO = changeEntryDOC.get(0);
            String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
            batchMFTBomLogDO.set("type", typeStr);
        }
        //变更明细
        DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
        for (MFTBOMLogEntry mftBomLogEntry : logEntryList) {
            DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
            //变更结果
            logDetailEntry.set("changestatus", mftBomLogEntry.getChangestatus());
            //BOM主键
            logDetailEntry.set("bomid", mftBomLogEntry.getBomid());
            //BOM编号
            logDetailEntry.set("bomnum", mftBomLogEntry.getBomnum());
            //物料
            logDetailEntry.set("bommaterialid", mftBomLogEntry.getBommaterialid());
            //物料编号
            logDetailEntry.set("bommaterialnumber", mftBomLogEntry.getBommaterialnumber());
            //物料名称（多语言）
            Object multiTextObj = logDetailEntry.get("multilanguagetext");
            // The localized material name becomes one multilanguage row per locale key, each
            // holding that locale's text.
            if (multiTextObj instanceof LocaleDynamicObjectCollection) {
                LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
                OrmLocaleValue materialNameL = mftBomLogEntry.getBommatername();
                if (materialNameL != null) {
                    materialNameL.keySet().stream().forEach(localeId -> {
                        DynamicObject multiDO = multiTextObjDOC.addNew();
                        String value = materialNameL.get(localeId);
                        multiDO.set("localeid", localeId);
                        multiDO.set("bommatername", value);
                    });
                }
            }
            logDetailEntry.set("multilanguagetext", multiTextObj);
            //bom属性辅助属性
            logDetailEntry.set("bomauxpropertyid", mftBomLogEntry.getBomauxpropertyid());
            //执行结果
            logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
        }
        //存储处理前后变更数据
        List<String> changeFieldList = new ArrayList<>(16);
        // Example: wastagerate_qty becomes wastagerate, and a_b_ctrl becomes a, since the cut is
        // at the first underscore; names without a marker are kept whole.
        modifyField.forEach(fieldName -> {
            if (!StringUtils.contains(fieldName, "_ctrl")
                    && !StringUtils.contains(fieldName, "_qty")
                    && !StringUtils.contains(fieldName, "_set")) {
                changeFieldList.add(fieldName);
            } else {
                changeFieldList.add(fieldName.substring(0, fieldName.indexOf("_")));
            }
        });
        // Changed-field text is written into the log's content and savecontent fields, using the
        // replace maps filled before this call.
        new BatchBomPageOPUtils(replacePlanBomEntryMap, bomEntryReplaceMap).
                writeModifyContent(changeFieldList, changeEntryDOC, batchMFTBomLogDO,
                        "content", "savecontent");

        // A failed save is only logged with the joined error messages; nothing is thrown, and the
        // method returns normally either way.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
                "pdm_batchmftbomlog", new DynamicObject[]{batchMFTBomLogDO}, OperateOption.create());
        logger.info("变更日志创建组织：" + orgId);
        if (!executeOperate.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();

            StringBuilder saveErrorInfo = new StringBuilder();
            if (allErrorOrValidateInfo != null) {
                for (IOperateInfo info : allErrorOrValidateInfo) {
                    saveErrorInfo.append(info.getMessage()).append("；");
                }
            }
            logger.info(String.format("BOM批量修改变更日志写入失败。失败信息：%s", saveErrorInfo.toString()));
        } else {
            logger.info(String.format("BOM批量修改变更日志写入成功；变更字段信息：%s；变更显示信息：%s；",
                    batchMFTBomLogDO.get("savecontent_tag"), batchMFTBomLogDO.get("content_tag")));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never prompts about unsaved data changes.
        e.setCheckDataChange(false);
    }

    private void initReplaceSetControlStatus(IFormView fv, String changeType) {
        // The replace group is numbered by the run; the substitute plan is set on a new component,
        // or on a modify that names it.
        boolean plan = "A".equals(changeType) || ("B".equals(changeType) || "H".equals(changeType))
                && this.modifyField != null && (this.modifyField.contains("entryreplaceplan")
                || this.modifyField.contains("entryreplaceplan_ctrl"));
        fv.setEnable(Boolean.valueOf(plan), new String[]{"entryreplaceplan", "entryreplaceplan_ctrl"});
        fv.setEnable(Boolean.FALSE, new String[]{"entryreplacegroup"});
    }

    /**
     * 获取所选BOM的BOM类型版本规则id
     */
    private Set<Long> getBomTypeRuleIds() {
        // Assumes billlistap is a BillList and that its selected primary keys are Longs; any other
        // key type fails the cast.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
        Object[] entryPKValues = selectRows.getPrimaryKeyValues();
        if (entryPKValues == null || entryPKValues.length == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要变更的BOM。",
                            "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
            // Returns null when nothing is selected, after showing a tip, but returns an empty set
            // when the selected BOMs have no usable rule, so callers must tell the two apart.
            return null;
        }
        Set<Long> bomIds = new HashSet<Long>(16);
        for (int i = 0; i < entryPKValues.length; i++) {
            bomIds.add((Long) entryPKValues[i]);
        }
        Set<Long> ruleIdset = new HashSet<Long>(16);
        DynamicObjectCollection bomTypeDOC = QueryServiceHelper.query("pdm_mftbom",
                "type,type.isversion isversion,type.versionrule versionrule,type.purpose purpose",
                new QFilter[]{new QFilter("id", "in", bomIds)});
        for (DynamicObject data : bomTypeDOC) {
            boolean isversion = data.getBoolean("isversion");
            Long versionrule = data.getLong("versionrule");//bom类型表
            // Only BOM types with versioning enabled and a nonzero version rule count; several
            // BOMs sharing a rule add it once.
            if (isversion && versionrule != null && !versionrule.equals(0L)) {
                ruleIdset.add(versionrule);
            }
        }
        return ruleIdset;
    }

    /**
     * 获取第一个选中BOM的BOM类型
     */
    private DynamicObject getBomType() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
        Object[] entryPKValues = selectRows.getPrimaryKeyValues();
        if (entryPKValues == null || entryPKValues.length == 0) {
            return null;
        }
        // Only the first selected BOM is read, and its type reference comes from the cached copy
        // loaded with the type fields.
        Long bomId = (Long) entryPKValues[0];
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom", "type,type.isversion,type.versionrule");
        return bom.getDynamicObject("type");
    }

    /**
     * These counters and the error buffer are the running tallies published by setFinallyInfo.
     */
    public void addSuccessCount() {
        successCount++;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void addErrorCount() {
        errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getErMsg() {
        return errorMsg.toString();
    }

    public void appendErMsg(String msg) {
        errorMsg.append(msg);
    }

    /**
     * Copies the counts and error text into the parent page cache and marks progress complete on
     * this page once every BOM is counted.
     */
    public void setFinallyInfo(String parentPageId, int bomLength, String pageId) {
        if (!StringUtils.isEmpty(parentPageId)) {
            PageCache parentPageCache = new PageCache(parentPageId);
            parentPageCache.put("successNumFormBar", successCount + "");
            parentPageCache.put("errorNumFormBar", errorCount + "");
            parentPageCache.put("errorMsgFormBar", errorMsg.toString());
        }

        // bomLength must be positive, as zero divides by zero. Example: 3 done of 7 gives 42 and
        // writes nothing, while 7 of 7 gives 100.
        int stepProgress = (successCount + errorCount) * 100 / bomLength;
        if (stepProgress >= 100) {
            stepProgress = 100;
            if (!StringUtils.isEmpty(pageId)) {
                //最后一次如果手动停止了操作，则不再更新进度
                PageCache pageCache = new PageCache(pageId);
                // A stop flag of 1 in the page cache leaves the stored progress unchanged.
                if (!"1".equals(pageCache.get("opProgressStop"))) {
                    pageCache.put("opProgressPro", String.valueOf(stepProgress));
                }
            }
        }
    }

}
