/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** Before an operation runs; the source is its FormOperate. setCancel(true) stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) { super(source); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
