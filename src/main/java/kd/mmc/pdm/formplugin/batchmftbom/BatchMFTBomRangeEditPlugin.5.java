/*
 * Validates and applies batch edits to a BOM's entry collection, either setting an invalid date on
 * a component or replacing a component, and appends the first failure reason to a caller-supplied
 * message builder. Each handler first gathers the BOM entries that match the change row into a
 * working collection. It then runs a fixed chain of checks that each return early with a localized
 * message, writes the change into the gathered entries and re-checks each one with
 * CheckBOMUtils.checkEntry. Entries that share a substitute group with a changed entry are drawn
 * into the change, and bomEntryRepalceMap collects them per BOM number across calls. The caller
 * sets replacePlanFlag and changeOrgDO before a replace: the flag decides whether substitute plans
 * are kept, and changeOrgDO feeds the entry check.
 */
package kd.mmc.pdm.formplugin.batchmftbom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
    implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    /**
     * Used only to show the invalid date in log lines and error messages; a null date is shown as
     * an empty string instead.
     */
    private SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // BOM编码 -> 被一并处理的替代分录
    private Map<String, List<DynamicObject>> bomEntryRepalceMap = new HashMap<>(32);
    /**
     * Handed to checkQtyAndSetup during a replace; nothing in this code fills it.
     */
    public List<String> modifyField = new ArrayList<>();

    /**
     * Passed to CheckBOMUtils.checkEntry for every entry that is re-checked after an edit; it
     * stays null unless the caller sets it.
     */
    public DynamicObject changeOrgDO = null;
    /**
     * True keeps substitute plans during a replace and validates them through reserveReplacePlan;
     * false strips them through delReplacePlanEntry.
     */
    public boolean replacePlanFlag = false;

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

        DynamicObject materilDO = getMaterialToEntry(invalidEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");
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
        boolean existEntry = checkBomExistEntry(entryDOC, invalidEntry, modifyBomEntryDOC, purpose, "D");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("失效失败，失效组件[%1$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_21",
                            "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
            return false;
        }
        // A true result means the configuration of the change row matches none of the gathered
        // entries.
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("失效失败，失效组件[%1$s]对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                    modifyMaterilNumber));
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
                String invalidDateStr = invalidDate != null ? formatData.format(invalidDate) : "";
                logEntryErrorMsg
                        .append(String.format(ResManager.loadKDString(
                                "失效失败，失效组件“%1$s”进行了替代，失效时间“%2$s”不在主料或者替代料的生失效时间范围之内，请检查主料和替代料的生失效时间。",
                                "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin", new Object[0]),
                                modifyMaterilNumber, invalidDateStr));
                return false;
            }
        }
        logger.info("失效组件：失效操作后失效时间为" + (invalidDate != null ? formatData.format(invalidDate) : "") + " ；");
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
            // This check sees the entry as it stands, before the new invalid date is written on
            // the following line; the date is set only if the check passes.
            String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
            if (!StringUtils.isEmpty(checkValidDate)) {
                logEntryErrorMsg
                    .append(ResManager.loadKDString("失效失败，变更后", "BatchMFTBomRangeEditPlugin_23",
                        "mmc-pdm-formplugin", new Object[0]))
                    .append(checkValidDate);
                return false;
            }
            modifyBomEntryDO.set("entryinvaliddate", invalidDate);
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
        boolean replaceDivide = true;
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
            return replaceDivide;
        }
        // Extends any list already stored for this BOM number, so entries gathered over several
        // change rows for the same BOM accumulate.
        List<DynamicObject> bomEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(4));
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
            replaceDivide = BatchBOMUtils.checkInvalidDate(bomEntry, invalidDate);
            if (!replaceDivide) { // 失效日期不合法则结束校验
                break;
            }
            // The loop only stops at a failure, so entries accepted before the failing one stay in
            // both lists.
            modifyBomEntryDOC.add(bomEntry);
            bomEntrys.add(bomEntry);
        }
        // The list is stored back whether or not the date check failed.
        bomEntryRepalceMap.put(bomNumber, bomEntrys);
        return replaceDivide;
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
        DynamicObject modifyMateril = getMaterialToEntry(replaceEntry);
        if (modifyMateril == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");
        DynamicObject replaceMaterilInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterilInfo == null) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%s行替换组件不能为空。",
                    "BatchMFTBomRangeEditPlugin_26", "mmc-pdm-formplugin", new Object[0]), row));
            return false;
        }
        String replaceMaterilNumber = MMCUtils.getDynamicObjectStringData(replaceMaterilInfo, "number");
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null || entryDOC.isEmpty()) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，%s不存在分录。",
                    "BatchMFTBomRangeEditPlugin_27", "mmc-pdm-formplugin", new Object[0]), bomNumber));
            return false;
        }

        boolean existEntry = checkBomExistEntry(entryDOC, replaceEntry, modifyBomEntryDOC, purpose, "C");
        if (existEntry) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行被替换组件[%2$s]在BOM中不存在。",
                    "BatchMFTBomRangeEditPlugin_28", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }
        boolean confCode = new BatchBomEditBusiness().checkBomEntryConfCode(replaceEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("替换失败，第%1$s行组件编码[%2$s]对应配置在BOM中不存在。",
                    "BatchMFTBomRangeEditPlugin_29", "mmc-pdm-formplugin", new Object[0]), row, modifyMaterilNumber));
            return false;
        }

        // A true result means the new component equals the BOM's main product.
        boolean checkProduct = checkNewEntry(bomInfo, replaceEntry);// 替换后的组件不能与BOM主产品一致
        if (checkProduct) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行替换组件[%2$s]与BOM主产品一致。",
                            "BatchMFTBomRangeEditPlugin_30", "mmc-pdm-formplugin", new Object[0]),
                    row, replaceMaterilNumber));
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
                        row, replaceMaterilNumber));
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
        boolean existReplace = checkRepEntryExsitReplace(logEntryErrorMsg, row, replaceEntry, bomInfo, modifyBomEntryDOC);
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
                    row, modifyMaterilNumber, qtyAndSetupErrorMsg));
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
    private boolean checkRepEntryExsitReplace(StringBuilder logEntryErrorMsg, int row, DynamicObject replaceEntry,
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
            List<DynamicObject> bomLogEntrys = bomEntryRepalceMap.getOrDefault(bomNumber, new ArrayList<>(8));
            bomLogEntrys.addAll(logBomEntrys);
            bomEntryRepalceMap.put(bomNumber, bomLogEntrys);
        }
    }

}
