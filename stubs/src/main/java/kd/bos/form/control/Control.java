/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control of a form, by key (buttons, panels and images are plain Controls). */
public class Control {
    private final String key;
    private final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() { return key; }

    public IFormView getView() { return view; }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** The user clicks the control: click(EventObject with this control as source) to its listeners. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<ClickListener>(clickListeners)) {
            l.click(e);
        }
    }
}
