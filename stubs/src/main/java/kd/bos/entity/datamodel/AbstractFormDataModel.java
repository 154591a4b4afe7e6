/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.entity.datamodel;

/** Base of the form data model (the stand-in's model is kd.bos.standin.FormModel). */
public abstract class AbstractFormDataModel implements IDataModel {
}
