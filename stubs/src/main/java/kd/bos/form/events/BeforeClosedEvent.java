/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) { super(source); }

    /** The stand-in makes no check for unsaved changes on closing. */
    public void setCheckDataChange(boolean checkDataChange) { }
}
