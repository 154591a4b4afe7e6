/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Fired before a reference field's picker opens. The source is the field control; the show
 * parameter is a ListShowParameter of the referenced entity. sourceMethod is "click" for the
 * picker button and "getLookUpList" for a lookup typed into the field.
 */
public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final String sourceMethod;
    private FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<QFilter>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row,
            FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public IDataEntityProperty getProperty() { return property; }

    public int getRow() { return row; }

    public String getSourceMethod() { return sourceMethod; }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public void setFormShowParameter(FormShowParameter formShowParameter) { this.formShowParameter = formShowParameter; }

    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }

    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
