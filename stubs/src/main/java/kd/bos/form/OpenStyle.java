/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

/** How a form opens (FormShowParameter.getOpenStyle()). */
public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) { this.showType = showType; }
}
