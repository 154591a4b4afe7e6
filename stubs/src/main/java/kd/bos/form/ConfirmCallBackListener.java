/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

/** Callback id of a confirm box and, optionally, the plugin that gets confirmCallBack. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }

    public Object getPlugin() { return plugin; }
}
