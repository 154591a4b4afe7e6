/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.standin.FormModel;

/**
 * The grid of an entry. Its focused row is kept by the model (sub-entry rows follow the focused
 * parent row); its selected rows are kept here.
 */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) { super(key, view); }

    public IDataModel getModel() { return getView().getModel(); }

    public int[] getSelectRows() { return selectRows.clone(); }

    /** Host side: the user's selection. */
    public void setSelectRows(int... rows) { selectRows = rows == null ? new int[0] : rows.clone(); }

    public GridState getEntryState() { return new GridState(((FormModel) getModel()).getFocusRow(getKey())); }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** Focuses the cell: the row becomes the entry's focused row. */
    public void focusCell(int row, String fieldKey) {
        ((FormModel) getModel()).setFocusRow(getKey(), row);
    }
}
