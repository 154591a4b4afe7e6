/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill plugins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
