/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** A grid control; GridState tells its focused row. */
public abstract class AbstractGrid extends Control {
    protected AbstractGrid(String key, IFormView view) { super(key, view); }

    public static class GridState {
        private final int focusRow;

        public GridState(int focusRow) { this.focusRow = focusRow; }

        /** The focused row, -1 if none. */
        public int getFocusRow() { return focusRow; }
    }
}
