/*
 * Checks and applies batch edits to the component rows of manufacturing BOMs for a form plugin.
 * handleModifyEntry is the main path: it finds the BOM rows that match an edit row, then rejects
 * the edit if no row matches, the configuration is absent, the material equals the main product or
 * a co-product, or the setup quantities exceed the total quantity. Only after those checks does it
 * call handleBomEntry and re-validate each matched row with CheckBOMUtils. Failures never throw;
 * each check appends localized text to a StringBuilder the caller owns and returns a boolean. The
 * public fields modifyField and changeOrgDO are read during that path, so callers must fill them
 * before calling it.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Implements the tab, F7-selection and hyperlink listener interfaces in addition to extending the
 * form plugin base.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

    // 需要修改的字段
    public List<String> modifyField = new ArrayList<>();

    /**
     * Organization context passed to CheckBOMUtils.checkEntry when each modified row is
     * re-validated; it starts as null.
     */
    public DynamicObject changeOrgDO = null;

    // 用于保存错误信息
    public StringBuffer errorMsg = new StringBuffer();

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
                String errorMsg = String.format(msgTemplate, row, entryMatNumber);
                logEntryErrorMsg.append(errorMsg);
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
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(queryOne, "name");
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
            BigDecimal qtyNumberator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // The check runs only when both numerator and denominator are positive, which also
            // keeps divideUnit from dividing by zero.
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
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
                BigDecimal qtyNumberator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtynumerator", new BigDecimal(0));
                BigDecimal qtyDenominator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtydenominator", new BigDecimal(0));
                DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryunit");
                // Matched rows whose own numerator or denominator is not positive are skipped
                // instead of being reported.
                if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                    count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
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
    private BigDecimal divideUnit(BigDecimal _qtyNumerator, BigDecimal _qtyDenominator, DynamicObject qtyUnit) {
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
        BigDecimal entryQty = _qtyNumerator.divide(_qtyDenominator, precision, roundingMode);
        return entryQty;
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
        DynamicObject modifyMaterilDO = getMaterialToEntry(modifyEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMaterilDO, "number");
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
        boolean existEntry = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");
        // 目的是检查BOM中是否存在该分录
        if (existEntry) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]在BOM中不存在。", "BatchMFTBomRangeEditPlugin_41",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterilNumber));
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
                    row, modifyMaterilNumber));
            return false;
        }
        // 修改的物料是否与BOM主产品一致
        if (checkNewEntry(bomInfo, modifyEntry)) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM主产品一致。", "BatchMFTBomRangeEditPlugin_43",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterilNumber));
            return false;
        }
        // 1.判断是否联副产品
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            checkCoProduct = checkNewEntryCoproduct(bomInfo, modifyEntry);
        }
        // 判断修改的物料是否和联副产品是一致
        if (checkCoProduct) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("修改失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_44",
                            "mmc-pdm-formplugin"),
                    row, modifyMaterilNumber));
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
                    row, modifyMaterilNumber, qtyAndSetupErrorMsg);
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
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 功能描述： 从新物料字段中获取物料主业务数据包对象
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        // Same lookup as getMaterialToEntry but reading the new_ fields, which hold the
        // replacement material.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

}
