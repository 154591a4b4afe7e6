/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;

/**
 * The user's entry point: open forms as the host does (see FormView for what a user then does).
 * <ul>
 * <li>{@code reset()}: empty store, page caches, open views and locks.</li>
 * <li>{@code openForm(formId, customParams)}: a form with new data and these custom parameters.</li>
 * <li>{@code openBill(formId, pk)}: a bill, the stored one of that pk (null: a new bill).</li>
 * <li>{@code openList(formId)}: the list of the entity, with its list plugins and list "billlistap".</li>
 * </ul>
 */
public final class Host {
    private Host() {
    }

    public static void reset() {
        Store.reset();
        Pages.reset();
        DataMutex.resetAll();
    }

    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams == null ? null : new HashMap<String, Object>(customParams));
        return FormView.open(p, null);
    }

    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormView.open(p, null);
    }

    public static FormView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        return FormView.open(p, null);
    }
}
