/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
