/*
 * Start of the project on the host stand-in: does the host's part and no more. It puts a little
 * sample data into the in-memory store, opens each form through the stand-in, acts as the user and
 * prints what the user sees.
 */
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class StartExample {

    private StartExample() {
    }

    public static void main(String[] args) {
        Host.reset();
        planScheme();
    }

    static DynamicObject saved(String entity, Object... keyValues) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static void show(String title, FormView view) {
        System.out.println("== " + title);
        System.out.println("   tips: " + view.tips() + ", successes: " + view.successes());
        if (view.lastConfirm() != null) {
            System.out.println("   confirm: " + view.lastConfirm());
        }
    }

    private static void planScheme() {
        DynamicObject org = saved("bos_org", "number", "ORG01", "name", "Plant 1");
        DynamicObject old = saved("pdm_planprogram_eco", "number", "PP-OLD", "isdefaultscheme", true);
        old.getDynamicObjectCollection("orgentryentity").addNew().set("org", org);
        DynamicObject scheme = saved("pdm_planprogram_eco", "number", "PP-NEW");
        scheme.getDynamicObjectCollection("orgentryentity").addNew().set("org", org);
        SaveServiceHelper.save(new DynamicObject[] {old, scheme});

        FormView list = Host.openList("pdm_planprogram_eco");
        for (DynamicObject row : list.listRows("billlistap")) {
            System.out.println("   list row: " + row.getString("number") + " default=" + row.getBoolean("isdefaultscheme"));
        }
        list.selectListRows("billlistap", scheme.getPkValue());
        list.runOperation("setdefault");
        show("plan scheme list: set PP-NEW as default", list);
        list.answerConfirm(MessageBoxResult.Yes);
        for (DynamicObject row : list.listRows("billlistap")) {
            System.out.println("   list row: " + row.getString("number") + " default=" + row.getBoolean("isdefaultscheme"));
        }

        FormView bill = Host.openBill("pdm_planprogram_eco", scheme.getPkValue());
        bill.runOperation("canceldefault");
        show("plan scheme bill PP-NEW: cancel default", bill);
        System.out.println("   isdefaultscheme: " + bill.getModel().getValue("isdefaultscheme"));
    }
}
