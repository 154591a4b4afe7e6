/*
 * The impact form pdm_ecobomeffectorder, opened through the host stand-in.
 * Sample data builders: kd.mmc.pdm.formplugin.SampleData.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static kd.mmc.pdm.formplugin.SampleData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;

/**
 * setUp gives the impact form one change bill, ECO-1, with a component change, a route change and
 * a substitute change against P, which appears in both stock lists and the process plan. open()
 * passes one entry id as a component change and always passes the route entry as a route change.
 * Each test opens the form, ticks its progress bar or polls the log, and then reads the lists,
 * tabs, tips and lock owners.
 */
public class EcoBomEffectOrderTest {
    /**
     * phantom is MS-2's jump-level row for P, and chg, route and cop are the three entries of
     * ECO-1.
     */
    private DynamicObject org, list1, list2, phantom, plan1, chg, route, cop;

    /** Change ECO-1: component C of P to qty 5; operation OP10 of P to WC9. P is the product of MS-1
     *  and MT-1, and a jump-level row of MS-2 (product X) with child C. */
    @Before
    public void setUp() {
        Host.reset();
        org = saved("bos_org", "number", "ORG1", "name", "Plant 1");
        DynamicObject p = saved("bd_material", "number", "P");
        DynamicObject c = saved("bd_material", "number", "C");
        // The org needs a usable impact scheme; ORG2 in openingRules has none and gets the
        // no-scheme tip.
        defaultScheme(org);
        list1 = stockList(org, "MS-1", p);
        stockRow(list1, c, 2, null);
        save(list1);
        list2 = stockList(org, "MS-2", saved("bd_material", "number", "X"));
        phantom = stockRow(list2, p, 1, null);
        // C is stored as a child of the phantom P row, which is how MS-2 is affected even though
        // its product is X.
        stockRow(list2, c, 3, phantom);
        save(list2);
        plan1 = plan(org, "MT-1", p, "OP10", "WC1", "OP20", "WC2");
        DynamicObject bill = ecoBill(org, "ECO-1");
        chg = componentChange(bill, p, "A", c, 5);
        route = routeChange(bill, p, "OP10", "A", "WC9");
        cop = substituteChange(bill, p, "C", c, saved("bd_material", "number", "S"));
        save(bill);
    }

    private FormView open(String changeType, Object entry) {
        // The route entry is always passed as well, so the MT-1 plan can appear for either change
        // type.
        return Host.openForm("pdm_ecobomeffectorder", params(changeType, org, new Object[] {entry}, new Object[] {route}));
    }

    private static List<String> col(List<DynamicObject> rows, String key) {
        List<String> out = new ArrayList<String>();
        for (DynamicObject r : rows) {
            out.add(r.getString(key));
        }
        return out;
    }

    private static FormView lastOpened(FormView v) {
        return v.openedForms().get(v.openedForms().size() - 1);
    }

    private static void setLog(FormView v, String status, int percent) {
        // Loads the calculation log whose id the form keeps under pc_logid, sets its status and
        // percent, and saves it; the next tick reads these values.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(v.getPageCache().get("pc_logid"), "mrp_caculate_log");
        log.set("calculatestatus", status);
        log.set("calculatepro", percent);
        save(log);
    }

    @Test
    public void openRunsTheCalculationAndListsItsResults() {
        FormView v = open("A", chg);
        ProgressBar bar = v.getControl("progressbarap");
        // Opening starts the calculation at once, and the result list stays empty until a tick
        // finishes it.
        assertTrue(bar.isRunning());
        assertTrue(v.listRows("billlistap").isEmpty());
        v.tick("progressbarap");
        assertFalse(bar.isRunning());
        assertEquals(100, bar.getPercent());
        assertEquals("正常结束", ((Label) v.getControl("stepname")).getText());
        assertEquals(Arrays.asList("MS-1", "MS-2"), col(v.listRows("billlistap"), "affectedbillno"));
        assertTrue(v.isVisible("tabpage_effectorder"));
        assertFalse(v.isVisible("tabpage_effectmaftech"));
        assertTrue(v.isVisible("entrygroupno"));
    }

    @Test
    public void openingRules() {
        FormView b = open("B", route);
        // Opening with change type B forces the data type to B and disables the field.
        assertEquals("B", b.getModel().getValue("getdatatype"));
        assertFalse(b.isEnabled("getdatatype"));
        assertTrue(b.isVisible("tabpage_effectmaftech"));
        // With no entry ids the form shows a tip and never starts the bar.
        FormView none = Host.openForm("pdm_ecobomeffectorder", params("A", org, new Object[0], new Object[0]));
        assertEquals(Arrays.asList("传入参数未解析出工程变更分录ID集合数据。"), none.tips());
        assertFalse(((ProgressBar) none.getControl("progressbarap")).isRunning());
        DynamicObject org2 = saved("bos_org", "number", "ORG2", "name", "Plant 2");
        FormView noScheme = Host.openForm("pdm_ecobomeffectorder", params("A", org2, new Object[] {chg}, new Object[0]));
        assertEquals(Arrays.asList("依据变更组织“Plant 2”未找到审核可用的影响范围方案。"), noScheme.tips());
        assertFalse(noScheme.isVisible("progressbarap"));
        assertFalse(noScheme.isVisible("stepname"));
        Map<String, Object> copOnly = params("A", org, new Object[0], new Object[0]);
        // Substitute entries passed alone under copentrys still give MS-1 and MS-2.
        copOnly.put("copentrys", ids(cop));
        FormView substitutes = Host.openForm("pdm_ecobomeffectorder", copOnly);
        substitutes.tick("progressbarap");
        assertEquals(Arrays.asList("MS-1", "MS-2"), col(substitutes.listRows("billlistap"), "affectedbillno"));
        // This parameter hides the group number column, which is visible by default.
        saved("pdm_paramset", "key", "ecoPlatForm_disableGroupNo", "value", "true");
        assertFalse(open("A", chg).isVisible("entrygroupno"));
    }

    @Test
    public void pollingFollowsTheLogStatus() {
        FormView v = open("A", chg);
        // Status D at 40 keeps the bar running at 40 percent and shows no results yet.
        setLog(v, "D", 40);
        v.tick("progressbarap");
        assertTrue(((ProgressBar) v.getControl("progressbarap")).isRunning());
        assertEquals(40, ((ProgressBar) v.getControl("progressbarap")).getPercent());
        assertTrue(v.listRows("billlistap").isEmpty());
        // Status B ends the run as failed: the next tick returns false, the fail image shows, the
        // bar turns red and both results are listed.
        setLog(v, "B", 60);
        v.tick("progressbarap");
        assertFalse(v.tick("progressbarap"));
        assertEquals("异常终止", ((Label) v.getControl("stepname")).getText());
        assertTrue(v.isVisible("image_fail"));
        assertFalse(v.isVisible("image_success"));
        assertEquals("rgba(255,0,0,0.7)", v.controlMetadata("progressbarap").get("fc"));
        assertEquals(2, v.listRows("billlistap").size());
        FormView c = open("A", chg);
        // Status C ends the run with a different step text from status B.
        setLog(c, "C", 10);
        c.tick("progressbarap");
        assertEquals("手工终止", ((Label) c.getControl("stepname")).getText());
    }

    @Test
    public void impactListFiltersAndOpens() {
        FormView v = open("A", chg);
        v.tick("progressbarap");
        v.setValue("getdatatype", "B");
        assertEquals(Arrays.asList("MT-1"), col(v.listRows("billlistap"), "affectedbillno"));
        assertFalse(v.isVisible("tabpage_effectorder"));
        v.setValue("getdatatype", "A");
        // A result saved against the same log appears after refreshresult, with an empty affected
        // bill number.
        saved("pdm_ecoeffectrange_result", "billno", "R-new", "getdatatype", "A", "ecocallog", v.getPageCache().get("pc_logid"));
        v.runOperation("refreshresult");
        assertEquals(Arrays.asList("MS-1", "MS-2", ""), col(v.listRows("billlistap"), "affectedbillno"));
        v.runOperation("openlog");
        FormView log = lastOpened(v);
        assertEquals("pdm_ecocal_log", log.getFormShowParameter().getFormId());
        assertEquals("A", log.getModel().getValue("calculatestatus"));
        // Clicking the bill number in row 1 opens that result, which here is MS-2.
        v.clickHyperlink("billlistap", "billno", 1);
        FormView result = lastOpened(v);
        assertEquals("pdm_ecoeffectrange_result", result.getFormShowParameter().getFormId());
        assertEquals("MS-2", result.getModel().getValue("affectedbillno"));
    }

    @Test
    public void componentListsInlineLockedAndFiltered() {
        // MS-2 is locked by another holder, so its row is marked locked and a tip names it, while
        // MS-1 gets locked by the current holder.
        lockedElsewhere("pom_mftstock", list2);
        FormView v = open("A", chg);
        v.selectTab("tabap", "tabpage_effectorder");
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("MS-1", "MS-2"), col(rows, "stockno"));
        assertEquals(0, new BigDecimal(2).compareTo(rows.get(0).getBigDecimal("oldqty")));
        assertEquals(0, new BigDecimal(5).compareTo(rows.get(0).getBigDecimal("newqty")));
        assertEquals(chg.getPkValue(), rows.get(0).getLong("samebatchid"));
        assertEquals(phantom.getPkValue(), rows.get(1).getLong("parentstockentryid"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(rows.get(0).getBoolean("islock"), rows.get(1).getBoolean("islock")));
        assertEquals(Arrays.asList("组件清单已锁定：MS-2"), v.tips());
        assertEquals(DataMutex.currentHolder(), DataMutex.lockOwner("pom_mftstock", list1.getPkValue()));
        // Hiding child rows drops MS-2, whose only affected row is the jump-level child.
        v.setValue("isshowchild", false);
        assertEquals(Arrays.asList("MS-1"), col(v.getModel().getEntryEntity("entryentity"), "stockno"));
    }

    @Test
    public void progressFormFromTheTaskNumber() {
        // With taskNum 1 the order tab loads through a separate progress form instead of inline,
        // so the entries stay empty until that form is ticked.
        saved("pdm_paramset", "key", "ecoPlatFormEffectOrder_taskNum", "value", "1");
        FormView v = open("A", chg);
        v.selectTab("tabap", "tabpage_effectorder");
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
        FormView progress = lastOpened(v);
        assertEquals("pdm_effectorderprogress", progress.getFormShowParameter().getFormId());
        progress.tick("progressbarap");
        assertTrue(progress.isClosed());
        assertEquals(Arrays.asList("MS-1", "MS-2"), col(v.getModel().getEntryEntity("entryentity"), "stockno"));
        assertNotNull(v.getPageCache().get("processRecordIds"));
        assertEquals(DataMutex.currentHolder(), DataMutex.lockOwner("pom_mftstock", list2.getPkValue()));
    }

    @Test
    public void processPlans() {
        FormView v = open("B", route);
        v.tick("progressbarap");
        assertEquals(Arrays.asList("MT-1"), col(v.listRows("billlistap"), "affectedbillno"));
        v.selectTab("tabap", "tabpage_effectmaftech");
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentitysfc");
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("MT-1", "OP10", "WC1", "WC9", "C"), Arrays.asList(rows.get(0).getString("technosfc"),
                rows.get(0).getString("oprnosfc"), rows.get(0).getString("oldworkcentersfc"),
                rows.get(0).getString("newworkcentersfc"), rows.get(0).getString("ecochangebillstatussfc")));
        // The plan row points to the first operation entry of MT-1, and the plan is locked by the
        // current holder.
        assertEquals(plan1.getDynamicObjectCollection("techentry").get(0).getPkValue(), rows.get(0).getLong("techentryidsfc"));
        assertEquals(DataMutex.currentHolder(), DataMutex.lockOwner("sfc_manftech", plan1.getPkValue()));
    }

    @Test
    public void analysisLog() {
        FormView v = open("A", chg);
        v.runOperation("querywithlog");
        String text = (String) lastOpened(v).getModel().getValue("msgstring");
        assertTrue(text, text.contains("ECO-1") && text.contains("组件清单MS-1") && text.contains("组件清单MS-2"));
        FormView b = open("B", route);
        b.runOperation("querywithlogsfc");
        assertTrue(((String) lastOpened(b).getModel().getValue("msgstring")).contains("工序计划MT-1"));
        // 42 is the id of no change entry, so the log analysis returns null, shows both tips and
        // opens no form.
        FormView none = open("A", 42L);
        assertNull(none.runOperation("querywithlog"));
        assertEquals(Arrays.asList("没有找到符合条件的工程变更数据。", "日志分析数据缺失。"), none.tips());
        assertTrue(none.openedForms().isEmpty());
    }

    @Test
    public void locksReleasedOnClose() {
        FormView v = open("A", chg);
        v.selectTab("tabap", "tabpage_effectorder");
        assertNotNull(DataMutex.lockOwner("pom_mftstock", list1.getPkValue()));
        // Closing the form releases the locks on both stock lists.
        v.close();
        assertNull(DataMutex.lockOwner("pom_mftstock", list1.getPkValue()));
        assertNull(DataMutex.lockOwner("pom_mftstock", list2.getPkValue()));
    }
}
