/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives click(EventObject) with the clicked Control as source. */
public interface ClickListener {
    void click(EventObject e);
}
