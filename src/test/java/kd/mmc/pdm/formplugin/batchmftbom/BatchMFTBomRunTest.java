/*
 * Tests drive the batch BOM change form from the user's side and then check what was stored. setUp
 * builds an org, two BOM types and materials that each have production info, and bom() stores BOMs
 * built from them. open() opens the form for one change type, row() fills its change rows, and
 * run() selects BOMs, clicks the change button, confirms, ticks the progress form until it closes
 * and returns the final summary confirm. The assertions reload BOMs, logs, cost sync rows, change
 * documents and lock owners from Store. Tests count records with Store.loadAll, so they rely on
 * setUp resetting the host first.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.mmc.pdm.formplugin.SampleData.newObj;
import static kd.mmc.pdm.formplugin.SampleData.obj;
import static kd.mmc.pdm.formplugin.SampleData.openBatchForm;
import static kd.mmc.pdm.formplugin.SampleData.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.DataMutex;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The batch BOM change run (btn_change, checks, progress form, change types A-H, log). */
public class BatchMFTBomRunTest {
    /**
     * Filled in setUp; info() and entry() cast these to Long, so obj must return the stored
     * primary key as a Long.
     */
    private Object org, type, featureType, product, m1, m2, m3, m4, ft1, ft2;

    @Before
    public void setUp() {
        // Runs before any data is created, because later assertions count every stored log, cost
        // sync row and change document.
        Host.reset();
        org = obj("bos_org", "number", "O1");
        // The plain type and the feature type below differ only in configtype (A against C); the
        // F, G and H change types add or remove feature-type rows and use the latter.
        type = obj("pdm_bomtype", "number", "T", "purpose", "A", "configtype", "A");
        featureType = obj("pdm_bomtype", "number", "TF", "purpose", "A", "configtype", "C");
        product = mat("P");
        m1 = mat("M1");
        m2 = mat("M2");
        m3 = mat("M3");
        m4 = mat("M4");
        ft1 = obj("pdm_featuretype", "number", "FT1");
        ft2 = obj("pdm_featuretype", "number", "FT2");
    }

    /** A material with its production info in the org. */
    private Object mat(String number) {
        Object m = obj("bd_material", "number", number);
        // The production info record points to the material through masterid and lies in the test
        // org; without it info() finds nothing and its get() throws NoSuchElementException.
        obj("bd_materialmftinfo", "masterid", m, "createorg", org);
        return m;
    }

    private static Object info(Object material) {
        // Scans every production info record for the one whose masterid_id equals the material's
        // key; materials made with obj directly, such as MV and MA below, have none and must not
        // reach this.
        return Store.loadAll("bd_materialmftinfo").stream()
                .filter(i -> i.getLong("masterid_id") == (Long) material).findFirst().get().getPkValue();
    }

    /** A BOM of the type for the product; components are materials, or feature types (entry type B). */
    private Long bom(String number, Object bomType, Object... components) {
        // The header holds the product twice: materialid is the material itself and material is
        // its production info record.
        DynamicObject o = newObj("pdm_mftbom", "number", number, "type", bomType, "createorg", org,
                "materialid", product, "material", info(product));
        for (Object c : components) {
            DynamicObject e = o.getDynamicObjectCollection("entry").addNew();
            // Set right after addNew, so seq equals the 1-based position; with components (m1,
            // ft1), M1 gets 1 and FT1 gets 2, which keys() reports as "1:M1", "2:FT1".
            e.set("seq", o.getDynamicObjectCollection("entry").size());
            // An id counts as a feature type only when a pdm_featuretype record loads for it; any
            // other id is stored as a material together with its production info.
            if (Store.load("pdm_featuretype", c) != null) {
                e.set("entrytype", "B");
                e.set("featuretype", c);
            } else {
                e.set("entrymaterialid", c);
                e.set("entrymaterial", info(c));
            }
            // Every built entry starts on this date; the invalidate and duplicate tests compare
            // their dates against entries made here.
            e.set("entryvaliddate", "2020-01-01 00:00:00");
        }
        return (Long) save(o).getPkValue();
    }

    /**
     * Loads the stored BOM, changes one header field and saves it again, returning the saved
     * object.
     */
    private static DynamicObject set(Long pk, String field, Object value) {
        DynamicObject o = Store.load("pdm_mftbom", pk);
        o.set(field, value);
        return save(o);
    }

    private FormView open(String changeType, Long... boms) {
        return openBatchForm(org, Arrays.asList(boms), changeType);
    }

    /** A change row with these field values (set as the user does, in this order): the form's first row while empty, else a new one. */
    private static void row(FormView v, Object... kv) {
        DynamicObject first = v.getModel().getEntryRowEntity("entry", 0);
        // Row 0 is reused only while it has neither a material nor a feature type; the first call
        // fills row 0 and each later call appends a row, so calls map in order to rows 0, 1, 2 and
        // so on.
        int r = first.get("entrymaterialid") == null && first.get("featuretype") == null ? 0 : v.addRow("entry");
        for (int i = 0; i < kv.length; i += 2) {
            // Keys and values alternate in kv, so i steps by two and kv[i + 1] is the value for
            // kv[i].
            v.setValue((String) kv[i], kv[i + 1], r);
        }
    }

    /** Selects the BOMs, clicks the change, confirms, ticks the progress form; the summary confirm. */
    private static FormView.Confirm run(FormView v, Long... boms) {
        // The BOMs must be selected before the click; changeRowsAreChecked shows that a click with
        // nothing selected only produces a tip.
        v.selectListRows("billlistap", (Object[]) boms);
        v.click("btn_change");
        assertEquals("确认是否变更?", v.lastConfirm().getMessage());
        v.answerConfirm(MessageBoxResult.Yes);
        // The progress form is taken as the most recently opened form.
        FormView bar = v.openedForms().get(v.openedForms().size() - 1);
        assertEquals("pdm_batchbomprogessbar", bar.getFormShowParameter().getFormId());
        // A single tick must finish the whole run and close the progress form; the summary confirm
        // is read only after that.
        assertTrue(bar.tick("progressbarap"));
        assertTrue(bar.isClosed());
        return v.lastConfirm();
    }

    private static DynamicObjectCollection entries(Long bom) {
        return Store.load("pdm_mftbom", bom).getDynamicObjectCollection("entry");
    }

    private static List<String> keys(Long bom) {
        List<String> out = new ArrayList<>();
        for (DynamicObject e : entries(bom)) {
            // Feature-type rows (entrytype B) are keyed by the feature type's number and all other
            // rows by the material's number, giving strings such as "3:FT2".
            DynamicObject k = e.getDynamicObject("B".equals(e.getString("entrytype")) ? "featuretype" : "entrymaterialid");
            out.add(e.getInt("seq") + ":" + k.getString("number"));
        }
        return out;
    }

    private static DynamicObject entry(Long bom, Object material) {
        for (DynamicObject e : entries(bom)) {
            // Matches either the material id or the feature type id and returns the first matching
            // row; it returns null when none match, which the replace tests use to show that a row
            // was removed.
            if (e.getLong("entrymaterialid_id") == (Long) material || e.getLong("featuretype_id") == (Long) material) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void runChangesOneBomRefusesOtherAndLogs() {
        // B1 gets status C (the audited BOM whose cost sync is checked below); B2 gets datasource
        // 2 and must be refused by the run.
        Long b1 = bom("B1", type, m1, m2);
        set(b1, "status", "C");
        Long b2 = bom("B2", type, m1);
        set(b2, "datasource", "2");
        FormView v = open("A", b1, b2);
        // Change type A adds M3 with quantity numerator 2 to every selected BOM that passes the
        // checks.
        row(v, "entrymaterialid", m3, "entryqtynumerator", new BigDecimal("2"));

        FormView.Confirm summary = run(v, b1, b2);

        assertEquals("变更已完成，成功1条，失败1条。\r\n", summary.getMessage());
        assertTrue(summary.getDetail(), summary.getDetail().contains("B2：不允许变更产品选配生成的订单BOM。"));
        // The added component is appended after the existing rows and takes the next seq.
        assertEquals(Arrays.asList("1:M1", "2:M2", "3:M3"), keys(b1));
        assertEquals(0, new BigDecimal("2").compareTo(entry(b1, m3).getBigDecimal("entryqtynumerator")));
        assertEquals(Arrays.asList("1:M1"), keys(b2));
        // The version column of row 0 must be refreshed on the form after the run.
        assertTrue(v.updatedViews().contains("entryversion#0"));
        // The run must release the lock it took on the changed BOM.
        assertNull(DataMutex.lockOwner("pdm_mftbom", b1));
        List<DynamicObject> logs = Store.loadAll("pdm_batchmftbomlog");
        assertEquals(1, logs.size());
        assertEquals("A", logs.get(0).getString("updatetype"));
        assertEquals("A", logs.get(0).getString("type"));
        assertTrue(logs.get(0).getString("content_tag").contains("第1行新增组件：M3"));
        DynamicObjectCollection details = logs.get(0).getDynamicObjectCollection("logdetailentry");
        // One log covers the whole run, with one detail row per selected BOM: changestatus A for
        // the changed B1 and B for the refused B2.
        assertEquals(2, details.size());
        for (DynamicObject d : details) {
            assertEquals(d.getString("bomnum").equals("B1") ? "A" : "B", d.getString("changestatus"));
        }
        // the audited BOM's cost is synced with its new components
        List<DynamicObject> sync = Store.loadAll("pdm_bomcostsync");
        assertEquals(1, sync.size());
        assertEquals("B1", sync.get(0).getString("bomnumber"));
        // The count 3 is B1's two original components plus the added M3.
        assertEquals(3, sync.get(0).getInt("entrycount"));
    }

    /** One change type on a new BOM of the type; the BOM as stored afterwards. */
    private Long change(String changeType, Object bomType, List<String> modify, Object[] bomEntries, Object... rowValues) {
        Long b = bom("B" + changeType, bomType, bomEntries);
        FormView v = openBatchForm(org, Arrays.asList(b), changeType, "modifyFileds",
                modify == null ? null : new ArrayList<>(modify));
        row(v, rowValues);
        FormView.Confirm summary = run(v, b);
        assertEquals(summary.getDetail(), "变更已完成，成功1条，失败0条。\r\n", summary.getMessage());
        return b;
    }

    @Test
    public void eachChangeTypeChangesTheBom() {
        // A: the end-to-end test
        Object[] mats = {m1, m2};
        // Type B modifies only the fields listed in modifyFileds, so M1's numerator becomes 5
        // while M2 keeps its numerator of 1.
        Long b = change("B", type, Arrays.asList("entryqtynumerator"), mats,
                "entrymaterialid", m1, "entryqtynumerator", new BigDecimal("5"));
        assertEquals(0, new BigDecimal("5").compareTo(entry(b, m1).getBigDecimal("entryqtynumerator")));
        assertEquals(0, BigDecimal.ONE.compareTo(entry(b, m2).getBigDecimal("entryqtynumerator")));

        // Type C replaces M1 in place at seq 1, and the row's production info becomes M4's.
        Long c = change("C", type, null, mats, "entrymaterialid", m1, "new_entrymaterialid", m4);
        assertEquals(Arrays.asList("1:M4", "2:M2"), keys(c));
        assertEquals(info(m4), entry(c, m4).getDynamicObject("entrymaterial").getPkValue());

        // Type D invalidates the matched row from the date entered as entryvaliddate; unmatched
        // rows keep the far end date 2999-12-31.
        Long d = change("D", type, null, mats, "entrymaterialid", m1, "entryvaliddate", "2024-06-01 00:00:00");
        assertEquals("2024-06-01", String.format("%tF", entry(d, m1).getDate("entryinvaliddate")));
        assertEquals("2999-12-31", String.format("%tF", entry(d, m2).getDate("entryinvaliddate")));

        // Type E deletes the matched M2 row and leaves M1 at seq 1.
        Long e = change("E", type, null, mats, "entrymaterialid", m2);
        assertEquals(Arrays.asList("1:M1"), keys(e));

        Object[] features = {m1, ft1};
        // Type F appends feature type FT2 after the existing rows.
        Long f = change("F", featureType, null, features, "featuretype", ft2);
        assertEquals(Arrays.asList("1:M1", "2:FT1", "3:FT2"), keys(f));

        // Type G deletes the FT1 row, and H then modifies the numerator of the feature-type row
        // that matches FT1.
        Long g = change("G", featureType, null, features, "featuretype", ft1);
        assertEquals(Arrays.asList("1:M1"), keys(g));

        Long h = change("H", featureType, Arrays.asList("entryqtynumerator"), features,
                "featuretype", ft1, "entryqtynumerator", new BigDecimal("3"));
        assertEquals(0, new BigDecimal("3").compareTo(entry(h, ft1).getBigDecimal("entryqtynumerator")));
    }

    /** A BOM with M1 (main) and M2 (its substitute) in replace group G1, and M3. */
    private Long grouped(String number) {
        // Rows 0 and 1 (M1 and M2) share group G1 and only row 1 is flagged as a substitute; M3
        // stays outside any group.
        Long b = bom(number, type, m1, m2, m3);
        DynamicObject o = Store.load("pdm_mftbom", b);
        for (int i = 0; i < 2; i++) {
            o.getDynamicObjectCollection("entry").get(i).set("entryreplacegroup", "G1");
        }
        o.getDynamicObjectCollection("entry").get(1).set("entryisreplace", true);
        save(o);
        return b;
    }

    @Test
    public void replaceGroupsFollowTheirComponent() {
        // delete: the substitutes of the deleted component go with it, and the log names them
        Long e = grouped("BE");
        FormView v = open("E", e);
        row(v, "entrymaterialid", m1);
        run(v, e);
        assertEquals(Arrays.asList("1:M3"), keys(e));
        // savecontent_tag records the substitutes removed with a deleted component, keyed by BOM
        // number, as material(group).
        assertTrue(Store.loadAll("pdm_batchmftbomlog").get(0).getString("savecontent_tag").contains("\"BE\":[\"M2(G1)\"]"));

        // invalidate in substitute effective mode: the substitute ends with its main component
        obj("pdm_paramset", "key", "bom_repValidMode", "value", "true");
        Long d = grouped("BD");
        v = open("D", d);
        row(v, "entrymaterialid", m1, "entryvaliddate", "2024-06-01 00:00:00");
        run(v, d);
        assertEquals("2024-06-01", String.format("%tF", entries(d).get(1).getDate("entryinvaliddate")));
        assertEquals("2999-12-31", String.format("%tF", entry(d, m3).getDate("entryinvaliddate")));

        // replace dropping the plan: the substitute goes, the component leaves its group
        Long cd = grouped("BCD");
        v = open("C", cd);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m4);
        run(v, cd);
        // Without replacePlanFlag the substitute M2 is removed and the new M4 row has an empty
        // group.
        assertNull(entry(cd, m2));
        assertEquals("", entry(cd, m4).getString("entryreplacegroup"));

        // replace keeping the plan: the old group ends a second before the change, a copy goes on
        Long c = grouped("BC");
        // replacePlanFlag keeps the old replace plan: the old group rows stay but end, and a copy
        // of the whole group is appended.
        v = openBatchForm(org, Arrays.asList(c), "C", "replacePlanFlag", Boolean.TRUE);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m4);
        assertEquals("变更已完成，成功1条，失败0条。\r\n", run(v, c).getMessage());
        DynamicObjectCollection rows = entries(c);
        // Rows 4 and 5 are the copied group: M4 in place of M1, followed by a copy of M2.
        assertEquals(Arrays.asList("1:M1", "2:M2", "3:M3", "4:M4", "5:M2"), keys(c));
        // The old group rows end at 23:59:59 on 2023-12-31, one second before the copies begin on
        // 2024-01-01.
        assertEquals("2023-12-31 23:59:59", String.format("%1$tF %1$tT", rows.get(0).getDate("entryinvaliddate")));
        assertEquals("2023-12-31 23:59:59", String.format("%1$tF %1$tT", rows.get(1).getDate("entryinvaliddate")));
        for (int i = 3; i < 5; i++) {
            assertEquals("2024-01-01", String.format("%tF", rows.get(i).getDate("entryvaliddate")));
            // Both copies share the group value of row 3, the new M4 row.
            assertEquals(rows.get(3).getString("entryreplacegroup"), rows.get(i).getString("entryreplacegroup"));
        }
        // The copied M2 keeps its substitute flag.
        assertTrue(rows.get(4).getBoolean("entryisreplace"));

        // keeping the plan: a group of the component alone is copied too
        Long alone = bom("BA", type, m1, m3);
        DynamicObject o = Store.load("pdm_mftbom", alone);
        o.getDynamicObjectCollection("entry").get(0).set("entryreplacegroup", "G2");
        save(o);
        v = openBatchForm(org, Arrays.asList(alone), "C", "replacePlanFlag", Boolean.TRUE);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m4);
        run(v, alone);
        // A group holding only the replaced component is copied as well; M3 is not in the group
        // and is not copied.
        assertEquals(Arrays.asList("1:M1", "2:M3", "3:M4"), keys(alone));

        // keeping the plan: two matched rows of one group are replaced in one copy of the group
        Long twice = bom("BT", type, m1, m2, m1);
        o = Store.load("pdm_mftbom", twice);
        for (DynamicObject r : o.getDynamicObjectCollection("entry")) {
            r.set("entryreplacegroup", "G3");
        }
        o.getDynamicObjectCollection("entry").get(1).set("entryisreplace", true);
        save(o);
        v = openBatchForm(org, Arrays.asList(twice), "C", "replacePlanFlag", Boolean.TRUE);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m4);
        run(v, twice);
        // All three rows are in G3, so one copy of the group is appended with both M1 rows
        // replaced by M4 and the substitute M2 copied between them.
        assertEquals(Arrays.asList("1:M1", "2:M2", "3:M1", "4:M4", "5:M2", "6:M4"), keys(twice));
    }

    @Test
    public void changeRowsAreChecked() {
        Long b = bom("B1", type, m1);
        FormView v = open("A", b);
        // With no BOM selected, the click only shows a tip.
        v.click("btn_change");
        assertEquals("请选择要变更的BOM。", v.tips().get(0));
        v.selectListRows("billlistap", b);
        v.click("btn_change");
        // With a BOM selected but an empty change row, the first row fails because its component
        // code is missing.
        assertEquals("组件分录第1行：请填写组件编码。\n", v.tips().get(1));

        // MV and MA get no production info; they only appear in change rows and are never passed
        // to bom().
        Object variant = obj("bd_material", "number", "MV", "isvariant", true);
        Object aux = obj("bd_material", "number", "MA", "isuseauxpty", true);
        v = open("B", b);
        v.selectListRows("billlistap", b);
        row(v, "entrymaterialid", m1);
        row(v, "entrymaterialid", m1);
        row(v, "entrymaterialid", variant);
        row(v, "entrymaterialid", aux);
        // Row 5 clears the issue mode and sets quantity type C, so two checks fail on the same
        // row.
        row(v, "entrymaterialid", m2, "entryissuemode", "", "entryqtytype", "C");
        v.click("btn_change");
        String detail = v.lastConfirm().getDetail();
        assertEquals("组件校验失败", v.lastConfirm().getMessage());
        assertTrue(detail, detail.contains("组件分录第1、2组件编码、版本号、辅助属性重复。"));
        assertTrue(detail, detail.contains("物料MV：变式物料不能作为BOM的组件。"));
        assertTrue(detail, detail.contains("组件分录第4行：物料MA启用了辅助属性，请填写辅助属性。"));
        assertTrue(detail, detail.contains("请填写第5行组件分录的“领送料方式”。"));
        assertTrue(detail, detail.contains("组件分录第5行：用量类型为阶梯时，请填写阶梯用量。"));
        // When the rows fail the checks, the run stops at the failure confirm and opens no
        // progress form.
        assertTrue(v.openedForms().isEmpty());

        v = open("C", b);
        v.selectListRows("billlistap", b);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m2);
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m3);
        v.click("btn_change");
        // For replace rows, rows 1 and 2 are reported as duplicates because they name the same
        // replaced component M1, even though their new components differ.
        assertEquals("组件分录第1、2被替换的组件编码、版本号、辅助属性重复。", v.tips().get(0));
    }

    @Test
    public void bomsAreRefusedBeforeTheChange() {
        Long ok = bom("B1", type, m1);
        Long optionClass = bom("B2", type, m1, ft1);
        Long locked = bom("B3", type, m1);
        // B3 is locked under a different holder, and the holder is then reset to null so that the
        // form runs as the current user and finds B3 locked.
        DataMutex.setHolder("another user");
        assertTrue(DataMutex.create().require("pdm_mftbom", String.valueOf(locked)));
        DataMutex.setHolder(null);
        FormView v = open("A", ok, optionClass, locked);
        row(v, "entrymaterialid", m3);

        FormView.Confirm summary = run(v, ok, optionClass, locked);

        assertEquals("变更已完成，成功1条，失败2条。\r\n", summary.getMessage());
        assertTrue(summary.getDetail().contains("B2：非特征选配的配置BOM不允许维护选项类。"));
        assertTrue(summary.getDetail().contains("B3：该对象被锁定，请稍后再试，或联系系统管理员。"));
        // The refused BOMs keep their original rows, and the other user's lock on B3 survives the
        // run.
        assertEquals(Arrays.asList("1:M1", "2:FT1"), keys(optionClass));
        assertEquals(Arrays.asList("1:M1"), keys(locked));
        assertEquals("another user", DataMutex.lockOwner("pdm_mftbom", String.valueOf(locked)));
        assertEquals(Arrays.asList("1:M1", "2:M3"), keys(ok));
    }

    @Test
    public void duplicatesFollowTheCheckRepeatRule() {
        // checkrepeat C makes a duplicate component block the save; the plain type lets the same
        // duplicate through, as B1 shows.
        Object blocking = obj("pdm_bomtype", "number", "TC", "purpose", "A", "configtype", "A", "checkrepeat", "C");
        Long warn = bom("B1", type, m1);
        Long block = bom("B2", blocking, m1);
        FormView v = open("A", warn, block);
        row(v, "entrymaterialid", m1);

        FormView.Confirm summary = run(v, warn, block);

        assertEquals("变更已完成，成功1条，失败1条。\r\n", summary.getMessage());
        assertTrue(summary.getDetail(), summary.getDetail().contains("B2：新增后，第2行组件[M1]按校验维度[物料,版本,辅助属性]重复，不允许保存。"));
        assertEquals(Arrays.asList("1:M1", "2:M1"), keys(warn));
        assertEquals(Arrays.asList("1:M1"), keys(block));
        // an entry that ends before the new one starts is no repeat
        Long ended = bom("B3", blocking, m1);
        DynamicObject stored = Store.load("pdm_mftbom", ended);
        // The existing M1 row ends on 2024-03-01 and the new row starts on 2024-06-01, so their
        // validity periods do not overlap and the save is allowed.
        stored.getDynamicObjectCollection("entry").get(0).set("entryinvaliddate", "2024-03-01 00:00:00");
        save(stored);
        v = open("A", ended);
        row(v, "entrymaterialid", m1, "entryvaliddate", "2024-06-01 00:00:00");
        assertEquals("变更已完成，成功1条，失败0条。\r\n", run(v, ended).getMessage());
        assertEquals(Arrays.asList("1:M1", "2:M1"), keys(ended));
    }

    @Test
    public void updateTypeBMakesChangeDocuments() {
        Long b1 = bom("B1", type, m1);
        Long b2 = bom("B2", type, m2);
        // With updatetype B the run writes a change document (pdm_ecobill) instead of editing the
        // BOM, so B1 keeps only M1.
        FormView v = openBatchForm(org, Arrays.asList(b1, b2), "C", "updatetype", "B");
        row(v, "entrymaterialid", m1, "new_entrymaterialid", m4);

        FormView.Confirm summary = run(v, b1, b2);

        assertEquals("变更已完成，成功1条，失败1条。\r\n", summary.getMessage());
        assertTrue(summary.getDetail().contains("B2：第1行组件[M1]在BOM中不存在。"));
        assertEquals(Arrays.asList("1:M1"), keys(b1));
        List<DynamicObject> bills = Store.loadAll("pdm_ecobill");
        assertEquals(1, bills.size());
        assertEquals(org, bills.get(0).getLong("org_id"));
        DynamicObjectCollection bomRows = bills.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, bomRows.size());
        assertEquals(b1, (Long) bomRows.get(0).getLong("bom_id"));
        DynamicObjectCollection changes = bomRows.get(0).getDynamicObjectCollection("subentryentity");
        // The document's BOM row lists the old M1 first with change type B and the new M4 second
        // with change type C, each with its production info.
        assertEquals("B", changes.get(0).getString("changetype"));
        assertEquals(m1, changes.get(0).getLong("material_id"));
        assertEquals(info(m1), changes.get(0).getLong("entrymaterial_id"));
        assertEquals("C", changes.get(1).getString("changetype"));
        assertEquals(m4, changes.get(1).getLong("material_id"));
        assertEquals(info(m4), changes.get(1).getLong("entrymaterial_id"));
        // the run's log: one detail row per BOM, the one put into the document and the refused one
        List<DynamicObject> logs = Store.loadAll("pdm_batchmftbomlog");
        assertEquals(1, logs.size());
        assertEquals("B", logs.get(0).getString("updatetype"));
        assertTrue(logs.get(0).getString("content_tag").contains("第1行替换组件：M1 → M4"));
        DynamicObjectCollection details = logs.get(0).getDynamicObjectCollection("logdetailentry");
        assertEquals(2, details.size());
        for (DynamicObject d : details) {
            boolean in = d.getString("bomnum").equals("B1");
            assertEquals(in ? "A" : "B", d.getString("changestatus"));
            // For B1 the log result names the created document's bill number, and for B2 it gives
            // the refusal.
            assertTrue(d.getString("exeresult").contains(in ? bills.get(0).getString("billno") : "不存在"));
        }
        // a modify states the component after the change: the named issue mode, the BOM's own quantity
        DynamicObject stored = Store.load("pdm_mftbom", b2);
        // The stored quantity 4 is set on B2's M2 row so the modify row can be checked to carry
        // the BOM's own quantity.
        stored.getDynamicObjectCollection("entry").get(0).set("entryqty", new BigDecimal("4"));
        save(stored);
        v = openBatchForm(org, Arrays.asList(b2), "B", "updatetype", "B", "modifyFileds",
                new ArrayList<>(Arrays.asList("entryissuemode")));
        row(v, "entrymaterialid", m2, "entryissuemode", "11030");
        assertEquals("变更已完成，成功1条，失败0条。\r\n", run(v, b2).getMessage());
        DynamicObject modify = Store.loadAll("pdm_ecobill").get(1).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("A", modify.getString("changetype"));
        assertEquals(0, new BigDecimal("4").compareTo(modify.getBigDecimal("qty")));
        assertEquals("11030", modify.getString("entryissuemode"));
    }
}
