/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress = -1;

    public ProgressEvent(Object source) { super(source); }

    /** The progress the listener reports; -1 if it set none. */
    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }
}
