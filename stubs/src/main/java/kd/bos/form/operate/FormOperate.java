/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** The source of BeforeDoOperationEventArgs. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) { super(operateKey, option); }
}
