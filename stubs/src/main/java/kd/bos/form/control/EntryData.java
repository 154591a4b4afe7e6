/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows an entry grid shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) { this.dataEntitys = dataEntitys; }

    public DynamicObject[] getDataEntitys() { return dataEntitys; }
}
