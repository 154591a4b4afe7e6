/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public FieldEdit(String key, IFormView view) { super(key, view); }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
