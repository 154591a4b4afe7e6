/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill; with setPkId the stored bill of that pk. */
public class BillShowParameter extends FormShowParameter {
    private String caption;

    public void setCaption(String caption) { this.caption = caption; }
}
