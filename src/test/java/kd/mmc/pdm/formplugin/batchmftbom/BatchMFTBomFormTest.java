/*
 * Tests the batch BOM form pdm_batchmftbom by opening it through SampleData.openBatchForm on three
 * saved BOMs and driving it as a user would: setting values, adding rows, focusing rows, switching
 * tabs, opening pickers and hyperlinks, and running operations. Each test then asserts on model
 * values, enabled and visible states, list rows and the tips shown. setUp rebuilds the same
 * fixture of org, materials, feature types, rules, versions, warehouses and BOMs before every
 * test. Tips collect in order on a view, so an index such as tips().get(2) counts the refusals
 * made earlier on that same view.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static kd.mmc.pdm.formplugin.SampleData.DATE;
import static kd.mmc.pdm.formplugin.SampleData.newObj;
import static kd.mmc.pdm.formplugin.SampleData.obj;
import static kd.mmc.pdm.formplugin.SampleData.openBatchForm;
import static kd.mmc.pdm.formplugin.SampleData.save;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;

/** The batch BOM form through BatchMFTBomRangeEditPlugin on pdm_batchmftbom, then its rules. */
public class BatchMFTBomFormTest {
    /**
     * Each field holds the pk of a saved fixture object rather than the object itself, so tests
     * compare model values through pk(...) and pks(...).
     */
    private Object org, m1, m3, variant, info1, info3, ft1, ft2, rule1, rule2, type, v1, v2, w1, w2, loc1, b1, b2, b3;

    @Before
    public void setUp() {
        // Runs before any object is created, so each test's fixture is built after the reset.
        Host.reset();
        org = obj("bos_org", "number", "O1");
        m1 = obj("bd_material", "number", "M1");
        m3 = obj("bd_material", "number", "M3");
        // The variant material is left out of the change type A material picker in pickersFilter,
        // which expects only m1 and m3.
        variant = obj("bd_material", "number", "MV", "isvariant", true);
        info1 = obj("bd_materialmftinfo", "masterid", m1, "createorg", org, "materialattr", "A");
        // The issue mode 11020 and backflush B of m3's manufacturing info are the values
        // editRowsFillsDefaultsAndControls expects copied into a row once m3 is chosen.
        info3 = obj("bd_materialmftinfo", "masterid", m3, "createorg", org, "materialattr", "A",
                "issuemode", "11020", "isbackflush", "B");
        obj("bd_materialmftinfo", "masterid", variant);
        // ft1 carries its own material attribute C and issue mode 11030, which are expected to
        // replace m3's values when ft1 is set on the row.
        ft1 = obj("pdm_featuretype", "number", "FT1", "materialattr", "C", "issuemode", "11030");
        ft2 = obj("pdm_featuretype", "number", "FT2");
        rule1 = obj("pdm_chararule", "number", "R1");
        rule2 = obj("pdm_chararule", "number", "R2");
        // The BOM type is versioned with rule 7, and only v1 of m3 has that rule, so the version
        // picker for m3 lists v1 alone and v1 becomes the row's default version.
        type = obj("pdm_bomtype", "number", "T", "isversion", true, "versionrule", 7L);
        v1 = obj("bd_materialversion", "material", m3, "bomversionrule", 7L);
        v2 = obj("bd_materialversion", "material", m3, "bomversionrule", 8L);
        loc1 = obj("bd_location", "number", "L1");
        // W1 opens locations and has loc1 as its only location, which the location picker is
        // expected to list once W1 is chosen.
        DynamicObject w = newObj("bd_warehouse", "number", "W1", "isopenlocation", true);
        w.getDynamicObjectCollection("entryentity").addNew().set("location", loc1);
        w1 = save(w).getPkValue();
        w2 = obj("bd_warehouse", "number", "W2");
        // The two warehouse setups differ only in start status, and the warehouse picker for the
        // org is expected to list only w1, the warehouse whose setup has status B.
        obj("im_warehousesetup", "warehouse", w1, "org", org, "startstatus", "B");
        obj("im_warehousesetup", "warehouse", w2, "org", org, "startstatus", "A");
        // B2 differs from B1 only in its invalid date, which is before DATE, and the list is
        // expected to leave B2 out in every test.
        b1 = bom("B1", m3, ft1, "2999-12-31 00:00:00");
        b2 = bom("B2", m3, ft1, "2020-01-01 00:00:00");
        b3 = bom("B3", m1, ft2, "2999-12-31 00:00:00");
    }

    /**
     * Every BOM gets parent material m1 and exactly one entry. The entry's manufacturing info is
     * chosen by comparing the material by reference with m3, so callers must pass the m3 field
     * itself.
     */
    private Object bom(String number, Object material, Object featureType, String invalid) {
        DynamicObject o = newObj("pdm_mftbom", "number", number, "type", type, "materialid", m1);
        DynamicObject e = o.getDynamicObjectCollection("entry").addNew();
        e.set("entrymaterialid", material);
        e.set("entrymaterial", material == m3 ? info3 : info1);
        e.set("featuretype", featureType);
        e.set("entryinvaliddate", invalid);
        return save(o).getPkValue();
    }

    /** The form on the three BOMs. */
    private FormView open(String changeType, Object... more) {
        // Values in more are put after bomList, so a "bomList" pair replaces the three BOMs, as
        // numberOpensBom and pickersFilter do.
        return openBatchForm(org, Arrays.asList(b1, b2, b3), changeType, more);
    }

    /**
     * Collecting pks into a set makes the assertions independent of row order.
     */
    private static Set<Object> pks(List<DynamicObject> rows) {
        Set<Object> pks = new HashSet<Object>();
        for (DynamicObject r : rows) {
            pks.add(r.getPkValue());
        }
        return pks;
    }

    private static Set<Object> set(Object... pks) {
        return new HashSet<Object>(Arrays.asList(pks));
    }

    /**
     * Returns null for an empty reference field, so assertNull-style checks and equality with a pk
     * both work.
     */
    private static Object pk(Object o) {
        return o == null ? null : ((DynamicObject) o).getPkValue();
    }

    @Test
    public void openSetsListRowsAndLocks() throws Exception {
        // the form opens with one component row
        FormView v = open("B", "modifyFileds", Arrays.asList("entryqtynumerator", "entryowner_ctrl"),
                "entryMatList", Arrays.asList(m3));
        // Only b1 is listed, because entryMatList names m3 and b3 holds m1 instead.
        assertEquals(set(b1), pks(v.listRows("billlistap")));
        assertEquals(org, pk(v.getModel().getValue("orgchange")));
        assertEquals("B", v.getModel().getValue("opratetype"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DATE), v.getModel().getValue("entryvaliddate", 0));
        assertEquals("B", v.getModel().getValue("changetype", 0));
        // entryqtynumerator is enabled because it is named in modifyFileds, while entryqtytype,
        // which is not named, stays locked.
        assertTrue(v.isEnabled("entryqtynumerator", 0));
        assertFalse(v.isEnabled("entryqtytype", 0));
        assertTrue(v.isEnabled("entrymaterialid", 0));
        assertFalse(v.isEnabled("featuretype", 0));
        assertFalse(v.isEnabled("new_entrymaterialid", 0));
        assertFalse(v.isEnabled("entryconfiguredcode", 0));
        assertFalse(v.isEnabled("entryreplaceplan"));
        // Rule and work-control values: the standard values of a new component, dependents locked.
        assertEquals("A", v.getModel().getValue("entryownertype_ctrl"));
        assertEquals("11010", v.getModel().getValue("entryissuemode_ctrl"));
        assertFalse(v.isEnabled("entryowner_ctrl"));
        assertFalse(v.isVisible("entryoutorg_ctrl"));
        assertTrue(v.isVisible("entryvaliddate"));
        // Update type B is expected to hide the invalid date column.
        assertFalse(open("B", "updatetype", "B").isVisible("entryinvaliddate"));
    }

    @Test
    public void addRowsGetDefaultsAndStepRanges() {
        FormView v = open("D");
        // The form opens with one row at index 0, so the first added row is at index 1.
        int row = v.addRow("entry");
        assertEquals(1, row);
        assertEquals("D", v.getModel().getValue("changetype", 1));
        assertEquals("A", v.getModel().getValue("entrytype", 1));
        assertTrue(v.getModel().getValue("entryvaliddate", 1) != null);
        assertFalse(v.isEnabled("entryqtynumerator", 1));
        assertTrue(v.isEnabled("entryvaliddate", 1));
        FormView a = open("A");
        a.setValue("entryqtytype", "C", 0);
        a.addRow("qtyentry");
        // The first step row ends at 10, and the next added row is expected to start at 10 and end
        // at 11, with a scrap rate of zero.
        a.setValue("qtyentrybatchendqty", new BigDecimal("10"), 0);
        int q = a.addRow("qtyentry");
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) a.getModel().getValue("qtyentrybatchstartqty", q)));
        assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) a.getModel().getValue("qtyentrybatchendqty", q)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) a.getModel().getValue("qtyentryscraprate", q)));
    }

    @Test
    public void editRowsFillsDefaultsAndControls() {
        FormView v = open("A");
        v.selectListRows("billlistap", b1);
        v.setValue("entrymaterialid", m3, 0);
        assertEquals(info3, pk(v.getModel().getValue("entrymaterial", 0)));
        assertEquals(v1, pk(v.getModel().getValue("entryversion", 0)));
        assertEquals("11020", v.getModel().getValue("entryissuemode", 0));
        assertEquals("A", v.getModel().getValue("entrymaterialattr", 0));
        assertEquals("B", v.getModel().getValue("entryisbackflush", 0));
        assertTrue(v.isEnabled("entryisjumplevel", 0));
        v.setValue("featuretype", ft1, 0);
        assertEquals("C", v.getModel().getValue("entrymaterialattr", 0));
        assertEquals("11030", v.getModel().getValue("entryissuemode", 0));
        assertFalse(v.isEnabled("entryisjumplevel", 0));
        v.setValue("entryqtynumerator", new BigDecimal("1"), 0);
        v.setValue("entryqtydenominator", new BigDecimal("3"), 0);
        // One third to ten decimals would be 0.3333333333 when rounded to nearest, but the test
        // expects the last digit rounded up to 4.
        assertEquals(new BigDecimal("0.3333333334"), v.getModel().getValue("entryqty", 0));
        v.selectTab("tab_entry", "tabpage_entrycontrol");
        assertEquals(1, v.getModel().getValue("entryseq_ctrl"));
        assertFalse(v.isEnabled("entryoutorg_ctrl"));
        v.setValue("entryisstockalloc_ctrl", true);
        assertTrue(v.isEnabled("entryoutorg_ctrl"));
        assertEquals(Boolean.TRUE, v.getModel().getValue("entryisstockalloc", 0));
        v.setValue("entrysupplyorg_ctrl", org);
        v.setValue("entrywarehouse_ctrl", w1);
        assertEquals(w1, pk(v.getModel().getValue("entrywarehouse", 0)));
        // Clearing the supply organisation is expected to clear the row's warehouse and lock the
        // warehouse control.
        v.setValue("entrysupplyorg_ctrl", null);
        assertNull(v.getModel().getValue("entrywarehouse", 0));
        assertFalse(v.isEnabled("entrywarehouse_ctrl"));
        // Marking the component as bulk material is expected to force issue mode 11040 and lock
        // its control.
        v.setValue("entryisbulkmaterial_ctrl", true);
        assertEquals("11040", v.getModel().getValue("entryissuemode", 0));
        assertFalse(v.isEnabled("entryissuemode_ctrl"));
        v.selectTab("tab_entry", "tabpage_setupentry");
        v.addRow("setupentry");
        v.setValue("setupentrysetuplocation", "P1", 0);
        // An empty install location is refused with a tip and the earlier P1 is restored; toString
        // is used because the stored value is compared as text.
        v.setValue("setupentrysetuplocation", "", 0);
        assertEquals("第1行“安装位置”不能为空。", v.tips().get(0));
        assertEquals("P1", v.getModel().getValue("setupentrysetuplocation", 0).toString());
    }

    @Test
    public void pickersFilter() {
        FormView v = open("B");
        v.selectListRows("billlistap", b1);
        // The material picker lists both manufacturing infos whatever BOM row is selected.
        assertEquals(set(info1, info3), pks(v.openPicker("entrymaterial", 0).getRecords()));
        assertEquals(set(ft1, ft2), pks(v.openPicker("featuretype", 0).getRecords()));
        v.setValue("entrymaterialid", m3, 0);
        assertEquals(set(v1), pks(v.openPicker("entryversion", 0).getRecords()));
        // A: every material but variants, whatever the BOMs hold; C: the materials of the BOMs.
        FormView a = open("A", "bomList", Arrays.asList(b1));
        assertEquals(set(m1, m3), pks(a.openPicker("entrymaterialid", 0).getRecords()));
        assertEquals(set(m3), pks(open("C", "bomList", Arrays.asList(b1)).openPicker("entrymaterialid", 0).getRecords()));
        // With no supply organisation set, the warehouse picker is expected to be empty.
        assertEquals(Collections.emptySet(), pks(a.openPicker("entrywarehouse_ctrl", -1).getRecords()));
        a.setValue("entrysupplyorg_ctrl", org);
        assertEquals(set(w1), pks(a.openPicker("entrywarehouse_ctrl", -1).getRecords()));
        assertEquals(Collections.emptySet(), pks(a.openPicker("entrylocation_ctrl", -1).getRecords()));
        a.setValue("entrywarehouse_ctrl", w1);
        assertEquals(set(loc1), pks(a.openPicker("entrylocation_ctrl", -1).getRecords()));
        a.focusRow("entry", 0);
        a.addRow("subentryentity");
        // rule1 is already used in the row, so the rule picker is expected to offer only rule2.
        a.setValue("chararuleno", rule1, 0);
        a.selectTab("tab_entry", "tabpage_chararule");
        assertEquals(set(rule2), pks(a.openPicker("chararuleno", 0).getRecords()));
    }

    @Test
    public void tabsNeedAFittingRow() {
        FormView v = open("A");
        // Index -1 leaves no row focused, so opening the step tab is refused with a tip and its
        // panel stays hidden.
        v.focusRow("entry", -1);
        v.selectTab("tab_entry", "tabpage_qtyentry");
        assertEquals("请选择一行组件。", v.tips().get(0));
        assertFalse(v.isVisible("flex_qtyentry"));
        v.focusRow("entry", 0);
        v.selectTab("tab_entry", "tabpage_qtyentry");
        // The row's quantity type is not the step type C, so the step tab is refused.
        assertTrue(v.tips().get(1).contains("不能设置阶梯用量"));
        // Material attribute D is refused on the setup tab with a tip naming the item kind.
        v.setValue("entrymaterialattr", "D", 0);
        v.selectTab("tab_entry", "tabpage_setupentry");
        assertTrue(v.tips().get(2).contains("虚拟件"));
        v.setValue("entryqtytype", "B", 0);
        v.setValue("entrymaterialattr", "A", 0);
        // The row quantity 4 is expected to be copied into the setup tab's header field
        // entryqty_set.
        v.setValue("entryqty", new BigDecimal("4"), 0);
        v.selectTab("tab_entry", "tabpage_setupentry");
        assertTrue(v.isVisible("flex_setupentry"));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) v.getModel().getValue("entryqty_set")));
        v.selectTab("tab_entry", "tabpage_chararule");
        assertEquals(1, v.getModel().getValue("entryseq_rulctl"));
        v.focusRow("entry", -1);
        v.selectTab("tab_entry", "workstationtab");
        assertFalse(v.isVisible("flex_workstation"));
        // After an operation the current tab shows the focused row again.
        v.focusRow("entry", 0);
        v.selectTab("tab_entry", "tabpage_entrycontrol");
        // Setting the owner type directly on the row entity bypasses the form's change handling,
        // so only the nextentry operation can bring the control tab up to date.
        v.getModel().getEntryRowEntity("entry", 0).set("entryownertype", "B");
        v.runOperation("nextentry");
        assertEquals("B", v.getModel().getValue("entryownertype_ctrl"));
        assertTrue(v.isEnabled("entryowner_ctrl"));
    }

    @Test
    public void numberOpensBom() {
        FormView v = open("A", "bomList", Arrays.asList(b1));
        // Clicking the number link is expected to open pdm_mftbom in edit status on b1. The pks
        // are compared as strings so the id's Java type does not matter.
        v.clickHyperlink("billlistap", "number", 0);
        FormView bom = v.openedForms().get(0);
        assertEquals("pdm_mftbom", bom.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(b1), String.valueOf(bom.getFormShowParameter().getPkId()));
        assertEquals(OperationStatus.EDIT, bom.getFormShowParameter().getStatus());
        assertEquals("B1", bom.getModel().getValue("number"));
    }

    @Test
    public void locksPerChangeType() {
        List<String> named = Arrays.asList("entryqtytype", "entryissuemode_ctrl", "qtyentry");
        // type: qtytype, featuretype, material, new material, valid date, issue-mode control, qty button, entrytype
        String[][] expect = {{"A", "1", "0", "1", "0", "1", "1", "1", "A"}, {"B", "1", "0", "1", "0", "0", "1", "1", "A"},
            {"C", "1", "0", "1", "1", "1", "1", "1", "A"}, {"D", "0", "0", "1", "0", "1", "0", "1", "A"},
            {"E", "0", "0", "1", "0", "0", "0", "1", "A"}, {"F", "1", "1", "0", "0", "1", "1", "1", "B"},
            {"G", "0", "1", "0", "0", "0", "0", "1", "B"}, {"H", "1", "1", "0", "0", "0", "1", "1", "B"}};
        for (String[] e : expect) {
            FormView v = open(e[0], "modifyFileds", named);
            String got = e[0] + (v.isEnabled("entryqtytype", 0) ? 1 : 0) + (v.isEnabled("featuretype", 0) ? 1 : 0)
                    + (v.isEnabled("entrymaterialid", 0) ? 1 : 0) + (v.isEnabled("new_entrymaterialid", 0) ? 1 : 0)
                    + (v.isEnabled("entryvaliddate", 0) ? 1 : 0) + (v.isEnabled("entryissuemode_ctrl") ? 1 : 0)
                    + (v.isEnabled("acptb_qtyentry") ? 1 : 0) + v.getModel().getValue("entrytype", 0);
            assertEquals(String.join("", e), got);
        }
        // Change type E locks the setup add button and change type B locks the step add button.
        assertFalse(open("E").isEnabled("acptb_setupentry"));
        assertFalse(open("B").isEnabled("acptb_qtyentry"));
    }

    @Test
    public void malformedEffectiveDateStopsOpening() {
        try {
            open("A", "effectiveDate", "2024/01/01");
            fail("opened");
        } catch (KDException expected) {
            // The expected message is the java.text parse failure for a date that does not match
            // the form's date pattern, carried in the KDException.
            assertEquals("Unparseable date: \"2024/01/01\"", expected.getMessage());
        }
    }

    @Test
    public void listFiltersByChangeType() {
        List<Object> mats = Arrays.<Object>asList(m1);
        List<Object> fts = Arrays.<Object>asList(ft2);
        // Types A and F list each current BOM whatever the named material or feature type, while C
        // and G list only the BOMs that hold it. b3 is the only BOM with m1 and ft2.
        assertEquals(set(b1, b3), pks(open("A", "entryMatList", mats).listRows("billlistap")));
        assertEquals(set(b3), pks(open("C", "entryMatList", mats).listRows("billlistap")));
        assertEquals(set(b1, b3), pks(open("F", "featureTypeList", fts).listRows("billlistap")));
        assertEquals(set(b3), pks(open("G", "featureTypeList", fts).listRows("billlistap")));
        // Without bomList the form lists nothing.
        assertEquals(Collections.emptySet(), pks(Host.openForm("pdm_batchmftbom",
                Collections.<String, Object>singletonMap("changetype", "A")).listRows("billlistap")));
    }

    @Test
    public void dateAndQuantityChecksRefuseAndRestore() {
        FormView v = open("A");
        Object valid = v.getModel().getValue("entryvaliddate", 0);
        // An invalid date before the valid date is refused, and the BOM entry's 2999-12-31 is
        // restored.
        v.setValue("entryinvaliddate", "2020-01-01", 0);
        assertTrue(v.tips().get(0).contains("必须大于"));
        assertEquals("2999-12-31", new SimpleDateFormat("yyyy-MM-dd").format(v.getModel().getValue("entryinvaliddate", 0)));
        v.setValue("entryvaliddate", null, 0);
        assertTrue(v.tips().get(1).contains("不能为空"));
        assertEquals(valid, v.getModel().getValue("entryvaliddate", 0));
        v.setValue("entryqtytype", "C", 0);
        v.addRow("qtyentry");
        v.addRow("qtyentry");
        // A start of 0.5 overlaps the first step row, so it is refused and the second row's start
        // is restored to 1.
        v.setValue("qtyentrybatchstartqty", new BigDecimal("0.5"), 1);
        assertTrue(v.tips().get(2).contains("重叠"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) v.getModel().getValue("qtyentrybatchstartqty", 1)));
        FormView s = open("A");
        s.setValue("entryqty", new BigDecimal("3"), 0);
        s.selectTab("tab_entry", "tabpage_setupentry");
        s.addRow("setupentry");
        // A setup quantity of 5 exceeds the row quantity of 3, so it is refused and reset to zero.
        // Setting 2 is accepted and adds no tip.
        s.setValue("setupentryqty", new BigDecimal("5"), 0);
        assertTrue(s.tips().get(0).contains("总数量"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) s.getModel().getValue("setupentryqty", 0)));
        s.setValue("setupentryqty", new BigDecimal("2"), 0);
        assertEquals(1, s.tips().size());
        // a refused step quantity type keeps the setup rows
        s.setValue("entrymaterialattr", "D", 0);
        s.setValue("entryqtytype", "C", 0);
        assertTrue(s.tips().get(1).contains("虚拟"));
        assertEquals("A", s.getModel().getValue("entryqtytype", 0));
        assertEquals(1, s.getModel().getEntryRowEntity("entry", 0).getDynamicObjectCollection("setupentry").size());
    }
}
