/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
