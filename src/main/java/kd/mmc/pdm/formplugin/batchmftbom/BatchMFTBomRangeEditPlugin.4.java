/*
 * Applies one set of change rows to many manufacturing BOMs and saves the ones that succeed.
 * changeBom resets the per-run state, loads the BOMs and passes them to preCheckBomData. That step
 * drops BOMs from product configuration and BOMs that fail the tab-type check, and it takes a
 * strict modify lock on each remaining BOM. Each locked BOM then runs through execBatchBOMHandle,
 * which sends every change row to a handler by its change type and then checks for duplicate rows.
 * All successful BOMs are saved in one call, the log is written and the locks are released in a
 * finally block. errorMsg, errorEntry and the two counters are shared by all steps of a run.
 */
package kd.mmc.pdm.formplugin.batchmftbom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener,
        BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    /**
     * Cleared by initChangeParams at the start of each run. After every type E row it takes in the
     * replace map of that row's BatchBomEditBusiness, so it gathers entries from every BOM in the
     * run, and a later identical key overwrites an earlier one.
     */
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);

    /**
     * Only cleared by initChangeParams at the start of each run.
     */
    private Map<Long, List<DynamicObject>> replacePlanBomEntryMap = new HashMap<>(32);

    /**
     * Passed to the type E and F/G/H handlers, which write into it. initChangeParams does not
     * reset it, so its contents stay across runs on the same plugin instance.
     */
    public List<String> modifyField = new ArrayList<>();

    /**
     * Starts at -1. getFormParamOrg keeps the current value when the form has no changeOrg
     * parameter. The value is used for the cache refresh, for the change log and by the
     * feature-type handlers.
     */
    public Long changeOrg = -1L;

    /**
     * Set only when the form passes changeOrg, so it stays null or keeps an earlier run's value
     * otherwise.
     */
    public DynamicObject changeOrgDO = null;

    /**
     * 变更类型参数
     */
    public String changeTypeParam = "A";

    /**
     * 是否是批量替换参数
     */
    public boolean replacePlanFlag = false;

    /**
     * Holds the messages for the whole run. initChangeParams replaces it, and each message is
     * prefixed with the BOM number and a colon.
     */
    public StringBuffer errorMsg = new StringBuffer();

    /**
     * Per-BOM scratch buffer. changeBom empties it before each BOM so that the log line for a BOM
     * carries only that BOM's messages.
     */
    public StringBuffer errorEntry = new StringBuffer();

    /**
     * Both counters are reset by initChangeParams. errorCount also counts BOMs rejected during the
     * pre-check, and their sum is reported as the run's metric count.
     */
    private int successCount = 0;
    private int errorCount = 0;

    /**
     * 扩展属性唯一点校验
     */
    private Map<String, String> extUniqueFields = new HashMap<>(4);

    /**
     * Returns quietly when either argument is null, and shows a tip when no BOM is found.
     */
    private void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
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
            StringBuilder syncCastbillNo = new StringBuilder();
            List<Object> syncCastBomId = new ArrayList<>(2);
            List<DynamicObject> syncCastBoms = new ArrayList<>(2);
            this.errorEntry = new StringBuffer();
            for (DynamicObject bomDO : modifyBomDOC) {
                if (bomDO == null) {
                    continue;
                }
                String bomNumberStr = bomDO.getString("number");
                // An empty row of the page's entry type, passed to writeLogEntry as the log row
                // for this BOM.
                DynamicObject obj = new DynamicObject(this.getModel()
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
                            this.writeLogEntry(bomDO, obj, new StringBuilder(errorEntry), true));
                    handleBom.add(bomDO);
                    //同步需要的字段信息
                    String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
                    // BOMs with status C are collected so their cost can be synced after the save.
                    if (StringUtils.equals(bomStatus, "C") && bomDO != null) {
                        syncCastBomId.add(bomDO.getPkValue());
                        syncCastBoms.add(bomDO);
                        syncCastbillNo.append(bomNumberStr);
                    }
                    successCount++;
                    logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
                    continue;
                }
                // A failed BOM with no message is still counted as an error, but it gets no log
                // row.
                if (!StringUtils.isBlank(errorEntry)) {
                    logEntryList.add(this.writeLogEntry(bomDO, obj, new StringBuilder(errorEntry),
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
                if (!syncCastBomId.isEmpty()) {
                    // Runs only after the save has succeeded and only for BOMs that were in status
                    // C.
                    BomSyncCostUtils.syncCost(syncCastBoms.toArray(new DynamicObject[syncCastBoms.size()]));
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
                    bomEntryRepalceMap.putAll(batchBomEditBusiness.getBomEntryRepalceMap());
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
            DynamicObject bom = (DynamicObject) bomDOC.get(i);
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
        this.bomEntryRepalceMap.clear();
        this.replacePlanBomEntryMap.clear();
        this.errorMsg = new StringBuffer();
        this.errorCount = 0;
        this.successCount = 0;
        // getFormParamOrg also loads changeOrgDO as a side effect.
        this.changeOrg = this.getFormParamOrg();
        this.replacePlanFlag = this.getFromParamReplacePlan();
    }

    /**
     * Only a real Boolean value counts. A string such as "true" gives false.
     */
    private boolean getFromParamReplacePlan() {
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

}
