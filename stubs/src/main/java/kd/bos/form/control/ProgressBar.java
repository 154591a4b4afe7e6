/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: start() makes it run; while it runs each tick calls onProgress on its listeners. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<ProgresssListener>();
    private boolean running;
    private int percent;

    public ProgressBar(String key, IFormView view) { super(key, view); }

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }

    public void start() { running = true; }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    public int getPercent() { return percent; }

    public void setPercent(int percent) { this.percent = percent; }

    /**
     * Host side, one poll of the client: when running, each listener gets onProgress and the
     * progress it reports becomes the percent. Returns whether the bar was running.
     */
    public boolean tick() {
        if (!running) {
            return false;
        }
        for (ProgresssListener l : new ArrayList<ProgresssListener>(listeners)) {
            ProgressEvent e = new ProgressEvent(this);
            l.onProgress(e);
            if (e.getProgress() >= 0) {
                percent = e.getProgress();
            }
        }
        return true;
    }
}
