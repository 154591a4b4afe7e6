/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

/** Names the plugin and action id that get closedCallBack when the opened form closes. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }

    public String getActionId() { return actionId; }
}
