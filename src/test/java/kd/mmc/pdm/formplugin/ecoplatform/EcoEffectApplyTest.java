/*
 * The change operations changeop and changeopsfc on the impact form pdm_ecobomeffectorder, opened through
 * the host stand-in with the sample data of SampleData.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static kd.mmc.pdm.formplugin.SampleData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class EcoEffectApplyTest {
    /**
     * Fixtures rebuilt by setUp before every test: p, c and x are the materials P, C and X, list1
     * and list2 are the component lists MS-1 and MS-2, and row1 and child are the C rows whose
     * quantities the tests read back. plan1 is the process plan MT-1, bill is the change bill
     * ECO-1, and chg and route are its component and operation change rows.
     */
    private DynamicObject org, p, c, x, list1, list2, row1, child, plan1, bill, chg, route;

    /** ECO-1: component C of P to qty 5, operation OP10 of P to WC9. MS-1 (product P) has C 2;
     *  MS-2 (product X) has a jump-level row P with child C 3; MT-1 (product P) has OP10 at WC1. */
    @Before
    public void setUp() {
        // The tests assert exact counts of stored documents, such as two component-list change
        // documents, so each test depends on starting from a reset host.
        Host.reset();
        org = saved("bos_org", "number", "ORG1", "name", "Plant 1");
        p = saved("bd_material", "number", "P");
        c = saved("bd_material", "number", "C");
        defaultScheme(org);
        list1 = stockList(org, "MS-1", p);
        // The last argument is the parent row, and null makes C a top-level row of MS-1 with
        // quantity 2. The list is saved only after its rows are added.
        row1 = stockRow(list1, c, 2, null);
        save(list1);
        x = saved("bd_material", "number", "X");
        list2 = stockList(org, "MS-2", x);
        // The inner call runs first as an argument, so the P row (quantity 1) becomes stockentry
        // row 0 and C (quantity 3) becomes row 1 under it. This nesting is what lets a change of C
        // under P also reach MS-2, whose product is X.
        child = stockRow(list2, c, 3, stockRow(list2, p, 1, null));
        save(list2);
        // MT-1 for P has OP10 at WC1 and OP20 at WC2, and only OP10 is targeted by the route
        // change below.
        plan1 = plan(org, "MT-1", p, "OP10", "WC1", "OP20", "WC2");
        bill = ecoBill(org, "ECO-1");
        // Change type A on component C of P sets the new quantity 5. Both change rows are added
        // before the bill is saved once.
        chg = componentChange(bill, p, "A", c, 5);
        route = routeChange(bill, p, "OP10", "A", "WC9");
        save(bill);
    }

    /**
     * Opens the impact form for the given change rows and selects the tab for the type: A shows
     * the component-list grid entryentity, and any other type shows the process-plan grid
     * entryentitysfc. The route row is passed as the last params argument in both cases.
     */
    private FormView grid(String type, Object... entrys) {
        FormView v = Host.openForm("pdm_ecobomeffectorder", params(type, org, entrys, new Object[] {route}));
        v.selectTab("tabap", "A".equals(type) ? "tabpage_effectorder" : "tabpage_effectmaftech");
        return v;
    }

    /**
     * Reloads the list from the store so the persisted quantity is read, not the fixture object.
     * stripTrailingZeros lets a stored 5.00 equal new BigDecimal(5), because BigDecimal.equals
     * compares scale. Null means the row id is no longer in the list.
     */
    private static BigDecimal qty(DynamicObject list, DynamicObject row) {
        for (DynamicObject r : Store.load("pom_mftstock", list.getPkValue()).getDynamicObjectCollection("stockentry")) {
            if (r.getPkValue().equals(row.getPkValue())) {
                return r.getBigDecimal("qty").stripTrailingZeros();
            }
        }
        return null;
    }

    private static List<DynamicObject> records(FormView v) {
        // The form keeps the process record ids as a JSON list in its page cache; only the first
        // record is loaded and its entryentity rows are returned.
        List<?> ids = SerializationUtils.fromJsonString(v.getPageCache().get("processRecordIds"), List.class);
        return BusinessDataServiceHelper.loadSingle(ids.get(0), "pdm_er_processrecord").getDynamicObjectCollection("entryentity");
    }

    @Test
    public void applyToComponentLists() {
        FormView v = grid("A", chg);
        v.selectRows("entryentity", 0);
        // The result is null because the operation stops at the confirm, and nothing is written
        // until the answer below. Grid row 0 yields two entries: the row C of MS-1 and the
        // jump-level child C of MS-2.
        assertNull(v.runOperation("changeop"));
        assertEquals("本次将生成“2”条组件清单变更单分录数据，包括跳层件子项、关联数据和成组数据。是否确认执行操作？",
                v.lastConfirm().getMessage());
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("下游组件数据更新成功。"), v.successes());
        // Both the direct row of MS-1 (was 2) and the child of MS-2 (was 3) now hold 5.
        assertEquals(new BigDecimal(5), qty(list1, row1));
        assertEquals(new BigDecimal(5), qty(list2, child));
        List<DynamicObject> docs = Store.loadAll("pom_xmftstockchange");
        assertEquals(2, docs.size());
        // Every generated change document is stored with status C.
        for (DynamicObject doc : docs) {
            assertEquals("C", doc.getString("billstatus"));
        }
        DynamicObject rec = records(v).get(0);
        assertEquals("A", rec.getString("updateresult"));
        // The first record is compared with the first stored document, so this relies on both
        // being listed in the same order.
        assertEquals(docs.get(0).getString("billno"), rec.getString("updatedbillno"));
        assertEquals(docs.get(0).getPkValue(), rec.getLong("updatedbillid"));
        assertEquals(docs.get(0).getString("srcbillno"), rec.getString("erbillno"));
        // recomputed: the applied rows differ in nothing any more
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    public void applyToProcessPlansAndTheNoAnswer() {
        FormView v = grid("B", route);
        v.selectRows("entryentitysfc", 0);
        // The first run only raises the confirm for one process-plan entry. Answering No must
        // leave no effect order bill stored and OP10 still at WC1.
        v.runOperation("changeopsfc");
        assertEquals("本次共将生成“1”条工序计划变更单分录数据，您确定要执行操作吗？", v.lastConfirm().getMessage());
        v.answerConfirm(MessageBoxResult.No);
        assertTrue(Store.loadAll("pdm_ecoeffectorderbill").isEmpty());
        assertEquals("WC1", Store.load("sfc_manftech", plan1.getPkValue()).getDynamicObjectCollection("techentry")
                .get(0).getString("workcenter"));
        // Running again raises a fresh confirm, and Yes applies it, so OP10 moves from WC1 to WC9.
        v.runOperation("changeopsfc");
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("更新下游工序计划数据成功。"), v.successes());
        assertEquals("WC9", Store.load("sfc_manftech", plan1.getPkValue()).getDynamicObjectCollection("techentry")
                .get(0).getString("workcenter"));
        DynamicObject doc = Store.loadAll("sfc_xmanftechchange").get(0);
        assertEquals("C", doc.getString("billstatus"));
        assertEquals(doc.getString("billno"), records(v).get(0).getString("updatedbillno"));
        assertTrue(v.getModel().getEntryEntity("entryentitysfc").isEmpty());
    }

    @Test
    public void selectionRules() {
        // MS-2 locked by another user, the change bill not audited
        lockedElsewhere("pom_mftstock", list2);
        // Status B makes ECO-1 not audited, and the lock on MS-2 is taken before the grid opens.
        bill.set("billstatus", "B");
        save(bill);
        FormView v = grid("A", chg);
        // With no row selected, the operation stops with the please-select tip.
        assertNull(v.runOperation("changeop"));
        assertEquals("请选择需要变更的数据。", last(v.tips()));
        // the lock flag survives hiding and showing the child rows
        v.setValue("isshowchild", false);
        v.setValue("isshowchild", true);
        // Grid row 1 is MS-2, which is both locked and under the unaudited bill, yet the lock tip
        // is shown, so the lock is checked before the status. Row 0 is MS-1, which fails only on
        // the status.
        v.selectRows("entryentity", 1);
        assertNull(v.runOperation("changeop"));
        assertEquals("第2行组件清单“MS-2”已被锁定，不允许进行操作。", last(v.tips()));
        v.selectRows("entryentity", 0);
        assertNull(v.runOperation("changeop"));
        assertEquals("第1行组件清单“MS-1”对应的工程变更单据状态不是已审核，不允许进行变更操作。", last(v.tips()));
        // With samebatchid 0 on row 0, the data-error tip replaces the status tip, so the
        // zero-batch check runs before the audit check.
        v.setValue("samebatchid", 0L, 0);
        assertNull(v.runOperation("changeop"));
        assertEquals("第1行程序数据异常，存在sameBatchId为0的情况，请联系管理员进行分析处理。", last(v.tips()));
        FormView b = grid("B", route);
        b.selectRows("entryentitysfc", 0);
        assertNull(b.runOperation("changeopsfc"));
        assertEquals("第1行工序计划“MT-1”对应的工程变更单据状态不是已审核，不允许进行变更操作。", last(b.tips()));
        // The plan grid is closed and reopened after MT-1 is locked. The lock tip then replaces
        // the status tip, so for plans too the lock is checked first.
        b.close();
        lockedElsewhere("sfc_manftech", plan1);
        b = grid("B", route);
        b.selectRows("entryentitysfc", 0);
        assertNull(b.runOperation("changeopsfc"));
        assertEquals("第1行工序计划“MT-1”已被锁定，不允许进行变更操作。", last(b.tips()));
        // No rejected selection on either grid reached the confirm step.
        assertNull(v.lastConfirm());
        assertNull(b.lastConfirm());
    }

    @Test
    public void checkDataAcrossBatches() {
        DynamicObject bill2 = ecoBill(org, "ECO-2");
        DynamicObject again = componentChange(bill2, p, "A", c, 6);
        // upper changes P inside MS-2, the list of X, and P is the parent of the C row that chg
        // changes; this sets up the level conflict below.
        DynamicObject upper = componentChange(bill2, x, "A", p, 2);
        save(bill2);
        // two batches hitting the row C of MS-1
        FormView v = grid("A", chg, again);
        // Rows 0 and 2 come from the two batches chg and again, which both target row C of MS-1,
        // so the selection is rejected as a repeated change.
        v.selectRows("entryentity", 0, 2);
        assertNull(v.runOperation("changeop"));
        assertEquals("组件清单“MS-1”的分录物料“C”对应的数据存在多次变更，请分批选择处理。", last(v.tips()));
        // P in MS-2 (batch upper) and its child C (batch chg)
        v = grid("A", chg, upper);
        // The rows from chg and upper meet in MS-2 at parent P and child C, so the selection is
        // rejected for its parent-child relation.
        v.selectRows("entryentity", 0, 2);
        assertNull(v.runOperation("changeop"));
        assertEquals("组件清单“MS-2”的分录物料“C”与前面所选的数据存在上下层级关系，请分批选择处理。", last(v.tips()));
        // a list locked elsewhere in the batch of the selected row
        v.close();
        lockedElsewhere("pom_mftstock", list2);
        v = grid("A", chg);
        // Only the MS-1 row is selected, yet the lock on MS-2 rejects it, because MS-2 is reached
        // by the same change chg.
        v.selectRows("entryentity", 0);
        assertNull(v.runOperation("changeop"));
        assertEquals("组件清单“MS-2”已被锁定，不允许进行变更。", last(v.tips()));
        assertNull(v.lastConfirm());
    }

    @Test
    public void confirmCountTakesGroupAndReferenceRows() {
        DynamicObject b2 = ecoBill(org, "ECO-2");
        DynamicObject delC = componentChange(b2, p, "B", c, 0);
        // ECO-2 deletes C (type B, quantity 0) in group G1 with reference R1, adds D in group G1,
        // and adds E with reference R1.
        delC.set("groupno", "G1");
        delC.set("refno", "R1");
        componentChange(b2, p, "C", saved("bd_material", "number", "D"), 1).set("groupno", "G1");
        DynamicObject addE = componentChange(b2, p, "C", saved("bd_material", "number", "E"), 1);
        addE.set("refno", "R1");
        save(b2);
        // the delete of C (group G1, reference R1) takes the add of D (G1) and the add of E (R1)
        FormView v = grid("A", delC, addE);
        // The grid for delC and addE holds six rows, and selecting only row 0 still counts six
        // entries in the confirm.
        assertEquals(6, v.getModel().getEntryEntity("entryentity").size());
        v.selectRows("entryentity", 0);
        v.runOperation("changeop");
        assertTrue(v.lastConfirm().getMessage(), v.lastConfirm().getMessage().startsWith("本次将生成“6”条"));
        v.answerConfirm(MessageBoxResult.Yes);
        // Afterwards MS-1 holds only D and E, in that order, and the C row is gone.
        List<DynamicObject> rows = Store.load("pom_mftstock", list1.getPkValue()).getDynamicObjectCollection("stockentry");
        assertEquals(Arrays.asList("D", "E"), Arrays.asList(rows.get(0).getString("entrymaterial.number"),
                rows.get(1).getString("entrymaterial.number")));
        // recomputed to no rows: the locks of the old rows are gone
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
        // No lock on MS-1 remains after the apply.
        assertNull(DataMutex.lockOwner("pom_mftstock", list1.getPkValue()));
    }

    @Test
    public void deletedListGivesTheErrorText() {
        FormView v = grid("A", chg);
        // MS-2 is deleted after the grid was computed, so the grid still offers it.
        DeleteServiceHelper.delete("pom_mftstock", new Object[] {list2.getPkValue()});
        v.selectRows("entryentity", 0);
        v.runOperation("changeop");
        v.answerConfirm(MessageBoxResult.Yes);
        // The failure comes as a tip prefixed with the list number. No success message appears
        // even though MS-1 was applied, which the read-back of 5 shows.
        assertEquals("MS-2: 组件清单已不存在，未生成变更单。", last(v.tips()));
        assertTrue(v.successes().isEmpty());
        assertEquals(new BigDecimal(5), qty(list1, row1));
        // Record row 0 holds result A and row 1 holds result B, with the tip's reason text but
        // without the number prefix.
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(records(v).get(0).getString("updateresult"),
                records(v).get(1).getString("updateresult")));
        assertEquals("组件清单已不存在，未生成变更单。", records(v).get(1).getString("updatefailreason"));
    }

    @Test
    public void failedStepRollsBack() {
        FormView v = grid("A", chg);
        // another user changes MS-2 after the grid was computed
        DynamicObject l2 = Store.load("pom_mftstock", list2.getPkValue());
        l2.getDynamicObjectCollection("stockentry").get(1).set("qty", new BigDecimal(4));
        save(l2);
        v.selectRows("entryentity", 0);
        v.runOperation("changeop");
        try {
            // The apply must throw, with a message ending in the request to recompute the impact
            // range.
            v.answerConfirm(MessageBoxResult.Yes);
            fail();
        } catch (KDBizException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("对应的组件清单已被修改或删除，请重新计算影响范围。"));
        }
        // Nothing of the apply is kept: there are no change documents, and MS-1, which the other
        // user never touched, still reads 2.
        assertTrue(Store.loadAll("pom_xmftstockchange").isEmpty());
        assertEquals(new BigDecimal(2), qty(list1, row1));
        // In the stored effect order bill, every after-change sub row of the first entry is marked
        // B with no next bill id.
        for (DynamicObject sub : Store.loadAll("pdm_ecoeffectorderbill").get(0).getDynamicObjectCollection("entryentity")
                .get(0).getDynamicObjectCollection("subentryentityafter")) {
            assertEquals(0L, sub.getLong("nextbillid"));
            assertEquals("B", sub.getString("updateresult"));
        }
        // Every process record row is marked B with updated bill id 0.
        for (DynamicObject rec : records(v)) {
            assertEquals(Arrays.asList("B", "0"), Arrays.asList(rec.getString("updateresult"), rec.getString("updatedbillid")));
        }
    }

    /**
     * Returning null on an empty list lets assertEquals report the expected tip instead of an
     * index error.
     */
    private static String last(List<String> l) {
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
