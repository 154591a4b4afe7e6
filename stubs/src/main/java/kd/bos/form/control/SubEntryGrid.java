/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** The grid of a sub-entry: rows of the focused row of its parent entry. */
public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, IFormView view) { super(key, view); }
}
