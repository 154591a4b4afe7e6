/*
 * Runs the list-side checks for making the selected plan scheme the default, and refreshes the
 * list after default flags change. When the "setdefault" operation starts, beforeDoOperation
 * checks the selection and the loaded scheme. It cancels if any check fails, or if other default
 * schemes would conflict; in that case it first asks the user to confirm. confirmCallBack
 * re-invokes the same operation with the "afterconfirm" option variable set, and beforeDoOperation
 * then skips all checks on that second pass. afterDoOperation reloads the list when "setdefault"
 * or "canceldefault" succeeds.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper;

public class EcoPlanProgramListPlugin extends AbstractListPlugin {

    private static final String BILLLISTAP = "billlistap";
    private static final String VAR_AFTERCONFIRM = "afterconfirm";

    /**
     * Every check here either lets "setdefault" run or cancels it with a tip. The only exception
     * is the conflict case, which cancels and defers to the user's answer in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        if (!"setdefault".equals(operate.getOperateKey())) {
            return;
        }

        // Only the presence of the variable is tested, not its value. A call re-issued from
        // confirmCallBack therefore passes straight through, because its checks already passed on
        // the first pass.
        RefObject<String> afterConfirm = new RefObject<>();
        if (operate.getOption().tryGetVariableValue(VAR_AFTERCONFIRM, afterConfirm)) {
            return;
        }

        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (selects == null || selects.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "EcoPlanProgramListPlugin_0", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }
        // For example, two selected rows give size 2, which is rejected here, so the code below
        // always works on exactly one row.
        if (selects.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("设为默认只能单行操作。", "EcoPlanProgramListPlugin_1", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }

        Object selfPk = selects.getPrimaryKeyValues()[0];
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(selfPk, "pdm_planprogram_eco");
        // A scheme that can no longer be loaded cancels the operation without any message.
        if (scheme == null) {
            e.setCancel(true);
            return;
        }
        // An "enable" value of "0" is treated as disabled, and such schemes must be enabled before
        // they can become the default.
        if ("0".equals(scheme.getString("enable"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("禁用状态的方案不能设为默认，请先启用。",
                            "EcoPlanProgramListPlugin_5", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }
        if (scheme.getBoolean("isdefaultscheme")) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("方案“%s”已是默认方案，请勿重复操作。", "EcoPlanProgramListPlugin_2",
                                    "mmc-pdm-formplugin"),
                            scheme.getString("number")));
            e.setCancel(true);
            return;
        }

        // The scheme must carry at least one organization; the same org ids are used to scope the
        // conflict query below.
        Set<Long> orgIds = EcoDefaultSchemeHelper.collectOrgIds(scheme);
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前方案未维护组织分录，无法设为默认。", "EcoPlanProgramListPlugin_3", "mmc-pdm-formplugin"));
            e.setCancel(true);
            return;
        }

        String estimateType = scheme.getString("estimatetype");
        // Other schemes that clash with this one on estimate type and organization are returned
        // with their numbers as map values. An empty map lets the operation proceed without
        // asking.
        Map<Long, String> conflicts = EcoDefaultSchemeHelper.queryConflictSchemes(selfPk, estimateType, orgIds);
        if (conflicts.isEmpty()) {
            return;
        }

        String numbers = String.join("、", conflicts.values());
        String msg = String.format(ResManager.loadKDString(
                "相同评估类型和组织下已存在默认方案：%s。继续将取消上述方案的默认标识，是否继续？", "EcoPlanProgramListPlugin_4",
                "mmc-pdm-formplugin"), numbers);
        // The operation is cancelled right after the confirm box is shown. It resumes only if the
        // user answers Yes, which re-invokes it through confirmCallBack.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("setdefault", this));
        e.setCancel(true);
    }

    /**
     * Only the "setdefault" callback id with a Yes answer acts. Any other answer leaves the
     * operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (!"setdefault".equals(messageBoxClosedEvent.getCallBackId())) {
            return;
        }
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(VAR_AFTERCONFIRM, "true");
        this.getView().invokeOperation("setdefault", option);
    }

    /**
     * A null operation result is treated as success here, so the list is also refreshed in that
     * case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (!"setdefault".equals(opKey) && !"canceldefault".equals(opKey)) {
            return;
        }
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.refresh();
    }
}
