/*
 * Drives the scheme entity pdm_planprogram_eco through its list and bill forms and checks what is
 * stored afterwards. Each test starts from a reset host with two organizations and two data
 * sources. scheme saves a scheme with one org row per given organization, and isDefault and
 * listShowsDefault read the default flag back from storage and from the list rows. The tests cover
 * the set-default rejections, the conflict confirm with both answers, and cancel-default from the
 * list and from the bill. They also cover the save and submit checks and the picker filters.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.mmc.pdm.formplugin.SampleData.newObj;
import static kd.mmc.pdm.formplugin.SampleData.obj;
import static kd.mmc.pdm.formplugin.SampleData.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;

/** The plan scheme through the list and bill plugins of pdm_planprogram_eco. */
public class EcoPlanProgramTest {
    private static final String F = "pdm_planprogram_eco";
    /**
     * These hold the primary keys of two organizations and two mrp_resource_dataconfig rows,
     * created by setUp before each test.
     */
    private Object org1;
    private Object org2;
    private Object ds1;
    private Object ds2;

    @Before
    public void setUp() {
        Host.reset();
        org1 = obj("bos_org", "number", "O1");
        org2 = obj("bos_org", "number", "O2");
        ds1 = obj("mrp_resource_dataconfig", "number", "DS1");
        ds2 = obj("mrp_resource_dataconfig", "number", "DS2");
    }

    /**
     * enable is 1 or 0, and each org adds one orgentryentity row. Calling it without orgs leaves
     * that entry empty, as the no-org case needs. It returns the saved primary key.
     */
    private static Object scheme(String number, String type, String enable, boolean isDefault, Object... orgs) {
        DynamicObject o = newObj(F, "number", number, "estimatetype", type, "enable", enable, "isdefaultscheme", isDefault);
        for (Object org : orgs) {
            o.getDynamicObjectCollection("orgentryentity").addNew().set("org", org);
        }
        return save(o).getPkValue();
    }

    /**
     * Reads the stored scheme, so it reflects what an operation saved, not what a form shows.
     */
    private static boolean isDefault(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, F).getBoolean("isdefaultscheme");
    }

    /**
     * Reads the flag from the list row with the given key as the list currently shows it. A key
     * that is not listed fails the test.
     */
    private static boolean listShowsDefault(FormView list, Object pk) {
        for (DynamicObject row : list.listRows("billlistap")) {
            if (row.getPkValue().equals(pk)) {
                return row.getBoolean("isdefaultscheme");
            }
        }
        throw new AssertionError("not listed: " + pk);
    }

    @Test
    public void setDefaultTipsCancel() {
        Object a = scheme("P1", "A", "1", false, org1);
        Object off = scheme("P2", "A", "0", false, org1);
        Object dflt = scheme("P3", "B", "1", true, org1);
        Object noOrg = scheme("P4", "A", "1", false);
        FormView list = Host.openList(F);
        // With nothing selected, and then with two rows, setdefault returns null and only adds a
        // tip.
        assertNull(list.runOperation("setdefault"));
        list.selectListRows("billlistap", a, noOrg);
        assertNull(list.runOperation("setdefault"));
        // Each of off, dflt and noOrg is selected alone, and each adds its own tip in the order
        // asserted below.
        for (Object pk : new Object[] {off, dflt, noOrg}) {
            list.selectListRows("billlistap", pk);
            assertNull(list.runOperation("setdefault"));
        }
        assertEquals(Arrays.asList("请选择一条记录。", "设为默认只能单行操作。", "禁用状态的方案不能设为默认，请先启用。",
                "方案“P3”已是默认方案，请勿重复操作。", "当前方案未维护组织分录，无法设为默认。"), list.tips());
        assertNull(list.lastConfirm());
        // None of the rejected calls changed a default flag.
        assertFalse(isDefault(a) || isDefault(off) || isDefault(noOrg));
        assertTrue(isDefault(dflt));
    }

    @Test
    public void setDefaultWithConflictConfirm() {
        Object p1 = scheme("P1", "A", "1", true, org1);
        Object p3 = scheme("P3", "A", "1", true, org2);
        Object otherType = scheme("P5", "B", "1", true, org1);
        Object disabled = scheme("P6", "A", "0", true, org1);
        // self covers both O1 and O2 with type A, so P1 (O1) and P3 (O2) conflict with it, while
        // P5 differs in type and P6 is disabled.
        Object self = scheme("P9", "A", "1", false, org1, org2);
        FormView list = Host.openList(F);
        list.selectListRows("billlistap", self);
        assertNull(list.runOperation("setdefault"));
        // Only P1 and P3 are named, so a default of another type or a disabled default does not
        // count as a conflict.
        assertEquals("相同评估类型和组织下已存在默认方案：P1、P3。继续将取消上述方案的默认标识，是否继续？",
                list.lastConfirm().getMessage());
        // Answering No leaves every flag as it was.
        list.answerConfirm(MessageBoxResult.No);
        assertFalse(isDefault(self));
        assertTrue(isDefault(p1) && isDefault(p3));

        // The selection is kept, so running again raises the confirm again. Yes moves the default
        // to self, clears P1 and P3, and leaves P5 and P6 default.
        list.runOperation("setdefault");
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(isDefault(self));
        assertFalse(isDefault(p1) || isDefault(p3));
        assertTrue(isDefault(otherType) && isDefault(disabled));
        // The list shows the new flags without being reopened.
        assertTrue(listShowsDefault(list, self));
        assertFalse(listShowsDefault(list, p1));
        assertTrue(list.tips().isEmpty());
    }

    @Test
    public void setDefaultWithoutConflictRunsAtOnce() {
        // P1 is default for O1 only and P2 covers O2, so there is no conflict and the operation
        // succeeds without a confirm.
        scheme("P1", "A", "1", true, org1);
        Object self = scheme("P2", "A", "1", false, org2);
        FormView list = Host.openList(F);
        list.selectListRows("billlistap", self);
        assertTrue(list.runOperation("setdefault").isSuccess());
        assertNull(list.lastConfirm());
        assertTrue(isDefault(self));
        assertTrue(listShowsDefault(list, self));
    }

    @Test
    public void cancelDefaultFromListAndBill() {
        Object p1 = scheme("P1", "A", "1", true, org1);
        Object p2 = scheme("P2", "A", "1", true, org2);
        FormView list = Host.openList(F);
        list.selectListRows("billlistap", p1);
        assertTrue(list.runOperation("canceldefault").isSuccess());
        assertFalse(isDefault(p1));
        assertFalse(listShowsDefault(list, p1));

        FormView bill = Host.openBill(F, p2);
        DynamicObject shown = bill.getModel().getDataEntity();
        // canceldefault must not store the unsaved bill edits, a new number and an added
        // pentryentity row. The stored scheme keeps number P2 and no pentryentity rows.
        bill.setValue("number", "UNSAVED");
        bill.addRow("pentryentity");
        assertTrue(bill.runOperation("canceldefault").isSuccess());
        assertFalse(isDefault(p2));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(p2, F);
        assertEquals("P2", stored.getString("number"));
        assertEquals(0, stored.getDynamicObjectCollection("pentryentity").size());
        // The bill reloads its data entity after the operation, and the reloaded entity shows the
        // flag off.
        assertNotSame("the bill re-read itself", shown, bill.getModel().getDataEntity());
        assertEquals(Boolean.FALSE, bill.getModel().getValue("isdefaultscheme"));
    }

    /**
     * Opens a new bill with no primary key, numbered N1. It gets one pentryentity row and, for
     * each demand data source, one entryentity row with resourceregister filled.
     */
    private FormView newBill(String type, Object... demandDs) {
        FormView bill = Host.openBill(F, null);
        bill.setValue("number", "N1");
        bill.setValue("estimatetype", type);
        bill.addRow("pentryentity");
        for (Object ds : demandDs) {
            int row = bill.addRow("entryentity");
            bill.setValue("resourceregister", ds, row);
        }
        return bill;
    }

    @Test
    public void saveTypeBChecksSupplyDataSources() {
        FormView bill = newBill("B", ds1);
        int row = bill.addRow("scentryentity");
        // The supply row refers to DS1 and DS2 while the demand entries hold only DS1, so the save
        // stops with a tip naming DS2.
        bill.setValue("entryppdemandds", new Object[] {ds1, ds2}, row);
        assertNull(bill.runOperation("save"));
        assertEquals(Arrays.asList("供应参数分录中，适配需求数据源“DS2”在需求参数分录的数据源中不存在。"), bill.tips());
        // The pentryentity row is removed even though the save failed, and nothing is stored.
        assertEquals(0, bill.getModel().getEntryRowCount("pentryentity"));
        assertTrue(BusinessDataServiceHelper.load(F, "id", null).length == 0);

        // Adding DS2 as a demand source makes the supply row valid. Submit stores status B, drops
        // the pentryentity row again, and keeps both supply data sources.
        bill.setValue("resourceregister", ds2, bill.addRow("entryentity"));
        bill.addRow("pentryentity");
        assertTrue(bill.runOperation("submit").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), F);
        assertEquals("B", stored.getString("billstatus"));
        assertEquals(0, stored.getDynamicObjectCollection("pentryentity").size());
        assertEquals(2, stored.getDynamicObjectCollection("scentryentity").get(0)
                .getDynamicObjectCollection("entryppdemandds").size());
    }

    @Test
    public void saveOtherTypeFillsBlankDemandTypes() {
        FormView bill = newBill("A", ds1, ds2);
        // Demand row 1 gets B while row 0 stays blank, and after saving row 0 is stored as A.
        bill.setValue("entrydemandtype", "B", 1);
        assertTrue(bill.runOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), F);
        List<String> types = new ArrayList<>();
        for (DynamicObject d : stored.getDynamicObjectCollection("entryentity")) {
            types.add(d.getString("entrydemandtype"));
        }
        assertEquals(Arrays.asList("A", "B"), types);
        assertEquals(0, stored.getDynamicObjectCollection("pentryentity").size());
        assertTrue(bill.tips().isEmpty());
    }

    @Test
    public void pickersFilter() {
        Object pdmModel = obj("mrp_parammodel", "number", "M1", "fieldtype", "pdm");
        obj("mrp_parammodel", "number", "M2", "fieldtype", "mrp");
        FormView bill = newBill("B");
        int row = bill.addRow("scentryentity");
        // The supply data-source picker lists only sources already entered in the demand entries:
        // none at first, then just DS2 and not DS1.
        assertTrue(bill.openPicker("entryppdemandds", row).getRecords().isEmpty());
        bill.setValue("resourceregister", ds2, bill.addRow("entryentity"));
        assertEquals(Arrays.asList(ds2), pks(bill.openPicker("entryppdemandds", row).getRecords()));
        for (String model : new String[] {"demandmodel", "supplymodel", "relativetransfer"}) {
            // For each of the three model fields, lookUp shows only the model with fieldtype pdm,
            // while openPicker lists both models.
            assertEquals(Arrays.asList(pdmModel), pks(bill.lookUp(model, -1).getRecords()));
            assertEquals(2, bill.openPicker(model, -1).getRecords().size());
        }
    }

    private static List<Object> pks(List<DynamicObject> objs) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : objs) {
            out.add(o.getPkValue());
        }
        return out;
    }
}
