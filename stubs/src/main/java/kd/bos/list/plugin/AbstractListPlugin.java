/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of list plugins; the list's view has the list control (e.g. "billlistap"). */
public class AbstractListPlugin extends AbstractFormPlugin {
}
