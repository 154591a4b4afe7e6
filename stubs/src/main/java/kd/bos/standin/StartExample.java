/*
 * Start of the project on the host stand-in: does the host's part and no more. It puts a little
 * sample data into the in-memory store, opens each form through the stand-in, acts as the user and
 * prints what the user sees.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class StartExample {

    private StartExample() {
    }

    public static void main(String[] args) {
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        Host.reset();
        planScheme();
        batchBom();
        impact();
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

    /** The batch BOM change form: a new component added to a BOM through the progress form. */
    private static void batchBom() {
        DynamicObject org = saved("bos_org", "number", "ORG03", "name", "Plant 3");
        DynamicObject type = saved("pdm_bomtype", "number", "STD", "purpose", "A", "configtype", "A");
        DynamicObject product = saved("bd_material", "number", "P-300");
        DynamicObject part = saved("bd_material", "number", "C-310");
        DynamicObject added = saved("bd_material", "number", "C-320");
        DynamicObject productInfo = saved("bd_materialmftinfo", "masterid", product, "createorg", org);
        DynamicObject partInfo = saved("bd_materialmftinfo", "masterid", part, "createorg", org);
        saved("bd_materialmftinfo", "masterid", added, "createorg", org);
        DynamicObject bom = saved("pdm_mftbom", "number", "BOM-300", "type", type, "createorg", org,
                "materialid", product, "material", productInfo);
        DynamicObject row = bom.getDynamicObjectCollection("entry").addNew();
        row.set("entrymaterialid", part);
        row.set("entrymaterial", partInfo);
        row.set("entryvaliddate", "2020-01-01 00:00:00");
        SaveServiceHelper.save(new DynamicObject[] {bom});

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bomList", new ArrayList<Object>(Collections.singletonList(bom.getPkValue())));
        params.put("changetype", "A");
        params.put("changeOrg", org.getPkValue());
        params.put("effectiveDate", "2024-01-01 00:00:00");
        FormView view = Host.openForm("pdm_batchmftbom", params);
        for (DynamicObject listRow : view.listRows("billlistap")) {
            System.out.println("   BOM list: " + listRow.getString("number"));
        }
        view.setValue("entrymaterialid", added.getPkValue(), 0);
        view.selectListRows("billlistap", bom.getPkValue());
        view.click("btn_change");
        show("batch BOM change: add C-320 to BOM-300", view);
        view.answerConfirm(MessageBoxResult.Yes);
        view.openedForms().get(view.openedForms().size() - 1).tick("progressbarap");
        show("batch BOM change: run finished", view);
        for (DynamicObject e : Store.load("pdm_mftbom", bom.getPkValue()).getDynamicObjectCollection("entry")) {
            System.out.println("   BOM-300 component: " + e.getString("entrymaterialid.number"));
        }
    }

    /** The engineering-change impact form on a change bill: calculation, impact list, grid, analysis log. */
    private static void impact() {
        DynamicObject org = saved("bos_org", "number", "ORG02", "name", "Plant 2");
        DynamicObject scheme = saved("pdm_planprogram_eco", "number", "PP-ER", "isdefaultscheme", true, "billstatus", "C");
        scheme.getDynamicObjectCollection("orgentryentity").addNew().set("org", org);
        DynamicObject product = saved("bd_material", "number", "P-100");
        DynamicObject part = saved("bd_material", "number", "C-200");
        DynamicObject list = saved("pom_mftstock", "billno", "MS-001", "org", org, "orderno", "MO-001", "material", product);
        DynamicObject stockRow = list.getDynamicObjectCollection("stockentry").addNew();
        stockRow.set("entrymaterial", part);
        stockRow.set("qty", 2);
        DynamicObject plan = saved("sfc_manftech", "billno", "MT-001", "org", org, "orderno", "MO-001", "material", product);
        DynamicObject op = plan.getDynamicObjectCollection("techentry").addNew();
        op.set("oprno", "OP10");
        op.set("workcenter", "WC-1");
        DynamicObject bill = saved("pdm_ecobill", "billno", "ECO-001", "org", org, "billstatus", "C", "acttime", new Date());
        DynamicObject bomRow = bill.getDynamicObjectCollection("entryentity").addNew();
        bomRow.set("bommaterial", product);
        DynamicObject change = bomRow.getDynamicObjectCollection("subentryentity").addNew();
        change.set("material", part);
        change.set("qty", 3);
        DynamicObject route = bill.getDynamicObjectCollection("pentryentity").addNew();
        route.set("pmaterial", product);
        route.set("oprno", "OP10");
        route.set("workcenter", "WC-2");
        SaveServiceHelper.save(new DynamicObject[] {scheme, list, plan, bill});

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entrys", new JSONArray().fluentAdd(change.getPkValue()));
        params.put("pentrys", new JSONArray().fluentAdd(route.getPkValue()));
        params.put("copentrys", new JSONArray());
        params.put("orgid", org.getPkValue());
        params.put("changetype", "A");
        FormView view = Host.openForm("pdm_ecobomeffectorder", params);
        view.tick("progressbarap");
        show("impact form ECO-001: calculation " + ((kd.bos.form.control.Label) view.getControl("stepname")).getText(), view);
        for (DynamicObject row : view.listRows("billlistap")) {
            System.out.println("   impact list: " + row.getString("billno") + " " + row.getString("affectedbillno"));
        }
        view.selectTab("tabap", "tabpage_effectorder");
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            System.out.println("   component list " + row.getString("stockno") + ": " + row.getString("material.number")
                    + " qty " + row.getBigDecimal("oldqty") + " -> " + row.getBigDecimal("newqty"));
        }
        view.runOperation("querywithlog");
        FormView log = view.openedForms().get(view.openedForms().size() - 1);
        System.out.println("   analysis log:\n" + log.getModel().getValue("msgstring"));
        view.close();
    }
}
