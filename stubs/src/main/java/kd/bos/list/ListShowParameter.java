/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list (also the picker of a reference field). */
public class ListShowParameter extends FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
