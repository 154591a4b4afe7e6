/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** Given to the opener when a form it opened closes. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;

    public ClosedCallBackEvent(Object source, String actionId) {
        super(source);
        this.actionId = actionId;
    }

    public String getActionId() { return actionId; }
}
