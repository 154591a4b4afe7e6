// Stand-in for the host platform: base of operation plugins (named per operation key in the
// metadata "form.operations"); OperationServiceHelper.executeOperate runs them. A plugin reports a
// failure by throwing (e.g. KDBizException); its message goes into the OperationResult.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
