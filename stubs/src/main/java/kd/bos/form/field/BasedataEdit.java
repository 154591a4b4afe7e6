/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** The edit control of a reference field, with its picker (F7). */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<BeforeF7SelectListener>();

    public BasedataEdit(String key, IFormView view) { super(key, view); }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listeners.add(listener); }

    /** Host side: the picker is about to open; beforeF7Select goes to the listeners. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<BeforeF7SelectListener>(listeners)) {
            l.beforeF7Select(e);
        }
    }
}
