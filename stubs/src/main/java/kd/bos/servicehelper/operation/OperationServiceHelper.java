// Stand-in for the host platform: runs an operation on data entities.
// - An operation named in the entity's metadata "form.operations" first runs that operation plugin
//   (beginOperationTransaction); for other keys than the built-in ones below nothing is stored
//   unless the plugin stores it.
// - save stores (a blank bill status becomes "A"); submit needs status A (or blank) and stores "B";
//   audit needs "B" and stores "C"; delete removes the objects; any other operation does nothing.
// A thrown exception or a refused status becomes an error of the OperationResult.
package kd.bos.servicehelper.operation;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    private static final Logger LOG = Logger.getLogger(OperationServiceHelper.class.getName());

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] objs = dataEntities == null ? new DynamicObject[0] : dataEntities;
        try {
            String plugin = Metadata.form(entityName).getOperations().get(operationKey);
            if (plugin != null) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(plugin).newInstance();
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objs));
            }
            if ("save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey)) {
                for (DynamicObject o : objs) {
                    String error = setStatus(o, operationKey);
                    if (error != null) {
                        result.addError(error);
                        return result;
                    }
                }
                Store.save(objs);
            } else if ("delete".equals(operationKey)) {
                for (DynamicObject o : objs) {
                    Store.delete(entityName, o.getPkValue());
                }
            }
        } catch (Exception | LinkageError e) {
            LOG.log(Level.WARNING, "operation " + operationKey + " on " + entityName + " failed", e);
            result.addError(e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    /** Sets the bill status for the operation; returns an error text when the status refuses it. */
    private static String setStatus(DynamicObject o, String op) {
        if (!o.containsProperty("billstatus")) {
            return null;
        }
        String s = o.getString("billstatus");
        boolean blank = s == null || s.trim().isEmpty();
        if ("save".equals(op)) {
            if (blank) {
                o.set("billstatus", "A");
            }
        } else if ("submit".equals(op)) {
            if (!blank && !"A".equals(s)) {
                return "submit: bill status is " + s + ", not A";
            }
            o.set("billstatus", "B");
        } else {
            if (!"B".equals(s)) {
                return "audit: bill status is " + s + ", not B";
            }
            o.set("billstatus", "C");
        }
        return null;
    }
}
