/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** A hyperlink cell was clicked; the source is the list control. */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() { return fieldName; }

    public int getRowIndex() { return rowIndex; }
}
