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
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    /**
     * Both replace maps are only read in writeChangeBomLog, where they are handed to
     * BatchBomPageOPUtils along with the changed field names.
     */
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<String, List<DynamicObject>>(32);
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<Long, List<DynamicObject>>(32);

    /**
     * Public and filled from outside this class; writeChangeBomLog trims names carrying a _ctrl,
     * _qty or _set marker down to the part before the first underscore.
     */
    public List<String> modifyField = new ArrayList<String>();
    /**
     * The error text and both counters only grow; nothing here resets them, so they cover every
     * BOM handled by this plugin instance.
     */
    public StringBuffer errorMsg = new StringBuffer();
    private int successCount = 0, errorCount = 0;
    private static final Object LocaleDynamicObjectCollection = null;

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
            // The scrap rate is always written to the last quantity row and outside init mode,
            // unlike the range values below.
            model.setValue("qtyentryscraprate", wastagerate, qtyEntryRowCount - 1);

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

        batchMFTBomLogDO.set("updatetype", "A");//变更类型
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
                    materialNameL.keySet().stream().forEach(keyMap -> {
                        DynamicObject multiDO = multiTextObjDOC.addNew();
                        String value = materialNameL.get(keyMap);
                        multiDO.set("localeid", keyMap);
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
        List<String> changeFiedList = new ArrayList<>(16);
        // Example: wastagerate_qty becomes wastagerate, and a_b_ctrl becomes a, since the cut is
        // at the first underscore; names without a marker are kept whole.
        modifyField.forEach(fieldName -> {
            if (!StringUtils.contains(fieldName, "_ctrl")
                    && !StringUtils.contains(fieldName, "_qty")
                    && !StringUtils.contains(fieldName, "_set")) {
                changeFiedList.add(fieldName);
            } else {
                changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
            }
        });
        // Changed-field text is written into the log's content and savecontent fields, using the
        // replace maps filled before this call.
        new BatchBomPageOPUtils(replacePlanBomEntryMap, bomEntryRepalceMap).
                writeModifyContent(changeFiedList, changeEntryDOC, batchMFTBomLogDO,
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

    private void initReplaceSetControStatus(IFormView fv, String changeType) {
    }

    /**
     * 获取所选BOM的BOM类型版本规则id
     */
    private Set<Long> getBomTypeRuleIds() {
        // Assumes billlistap is a BillList and that its selected primary keys are Longs; any other
        // key type fails the cast.
        BillList billList = (BillList) this.getControl("billlistap");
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
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom",
                "type,type.isversion isversion,type.versionrule versionrule,type.purpose purpose",
                new QFilter[]{new QFilter("id", "in", bomIds)});
        for (DynamicObject data : coll) {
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
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
        Object[] entryPKValues = selectRows.getPrimaryKeyValues();
        if (entryPKValues == null || entryPKValues.length == 0) {
            return null;
        }
        // Only the first selected BOM is read, and its type reference comes from the cached copy
        // loaded with the type fields.
        Long bomId = (Long) entryPKValues[0];
        String sp = "type,type.isversion,type.versionrule";
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom", sp);
        DynamicObject type = bom.getDynamicObject("type");
        return type;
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
