/*
 * Edits one plan scheme bill. It checks and normalizes entry rows before save or submit, and
 * reloads the bill after its default flag changes. Before saving, beforeDoOperation clears
 * "pentryentity". For estimate type "B", every demand data source referenced in the supply rows
 * must also appear in the demand rows. For other types, blank demand types are filled with "A".
 * getDemandDsIdSet gathers the demand data source ids and serves both that check and the F7 filter
 * that limits the supply rows' data source picker. registerListener must attach this plugin to the
 * F7 fields for beforeF7Select to run.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoPlanprogramEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String KEY_ENTRYDEMANDTYPE = "entrydemandtype";
    private static final String KEY_ENTRYPPDEMANDDS = "entryppdemandds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // Both save and submit go through the same cleanup and validation.
        if ("save".equals(key) || "submit".equals(key)) {
            // "pentryentity" is emptied on every save or submit, before any check runs. A
            // cancelled save therefore still leaves those rows removed from the model.
            getModel().deleteEntryData("pentryentity");
            // String.valueOf turns a null estimate type into "null", so a missing type falls into
            // the else branch.
            if ("B".equals(String.valueOf(getModel().getValue("estimatetype")))) {
                Set<Long> supplyDataSourceIdSet = getSupplyDsIdSet();
                if (!supplyDataSourceIdSet.isEmpty()) {
                    Set<Long> demandDataSourceIdSet = getDemandDsIdSet();
                    // Each missing id shows its own tip, and the loop does not stop at the first
                    // one. For example, supply ids {101, 102} against demand ids {101} give one
                    // tip, for 102, and cancel the operation.
                    for (Long id : supplyDataSourceIdSet) {
                        if (!demandDataSourceIdSet.contains(id)) {
                            DynamicObject dataConfig = BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_resource_dataconfig");
                            String msg = String.format(
                                    ResManager.loadKDString("供应参数分录中，适配需求数据源“%s”在需求参数分录的数据源中不存在。", "EcoPlanprogramEdit_1", "mmc-pdm-formplugin"),
                                    dataConfig.get("number"));
                            this.getView().showTipNotification(msg);
                            e.setCancel(true);
                        }
                    }
                }
            } else {
                DynamicObjectCollection demandColl = getModel().getEntryEntity("entryentity");
                if (!PlatformUtils.isNullCollection(demandColl)) {
                    for (DynamicObject demand : demandColl) {
                        // Demand rows with a null or empty demand type are set to "A" in the
                        // model, so that value is what gets saved.
                        if (demand.getString(KEY_ENTRYDEMANDTYPE) == null || "".equals(demand.getString(KEY_ENTRYDEMANDTYPE))) {
                            demand.set(KEY_ENTRYDEMANDTYPE, "A");
                        }
                    }
                }
            }
        }
    }

    /**
     * After default flags change, the whole bill is re-read so the form shows the stored flags. A
     * null result counts as success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (!"setdefault".equals(opKey) && !"canceldefault".equals(opKey)) {
            return;
        }
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void registerListener(EventObject e) {
        // Each control is attached only if it exists on the form, so layouts without some of these
        // fields do not fail.
        super.registerListener(e);
        final BasedataEdit demandDataSource = this.getControl(KEY_ENTRYPPDEMANDDS);
        if (demandDataSource != null)
            demandDataSource.addBeforeF7SelectListener(this);
        // 为参数模型字段注册F7监听
        Optional.ofNullable(this.<BasedataEdit>getControl("demandmodel"))
                .ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.<BasedataEdit>getControl("supplymodel"))
                .ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
        Optional.ofNullable(this.<BasedataEdit>getControl("relativetransfer"))
                .ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // rowIndex is the entry row of the clicked field; a negative value means the click did not
        // come from an entry row.
        int rowIndex = event.getRow();
        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();
        if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
        }
        // The supply rows' data source picker lists only sources already used in the demand entry.
        // The model fields are filtered by the current app id only when the list comes from a
        // lookup ("getLookUpList").
        if (KEY_ENTRYPPDEMANDDS.equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", getDemandDsIdSet());
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (("demandmodel".equals(srcDEPName) || "supplymodel".equals(srcDEPName)
                || "relativetransfer".equals(srcDEPName)) && "getLookUpList".equals(event.getSourceMethod())) {
            //参数模型字段按当前应用的fieldtype过滤
            event.addCustomQFilter(new QFilter("fieldtype", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Collects the ids of the "resourceregister" values in the demand entry, skipping rows where
     * that field is empty.
     */
    public Set<Long> getDemandDsIdSet() {
        Set<Long> idSet = new HashSet<>(16);
        DynamicObjectCollection demandColl = getModel().getEntryEntity("entryentity");
        if (!PlatformUtils.isNullCollection(demandColl)) {
            for (DynamicObject demand : demandColl) {
                //获取数据源
                DynamicObject ds = demand.getDynamicObject("resourceregister");
                if (ds == null) {
                    continue;
                }
                idSet.add(ds.getLong("id"));
            }
        }
        // When no id was found, 0L is added so the returned set is never empty. Both the "in"
        // filter and the contains check always get at least one value.
        if (PlatformUtils.isNullSet(idSet)) {
            idSet.add(0L);
        }
        return idSet;
    }

    /**
     * Unlike getDemandDsIdSet, this returns an empty set when no supply row has a data source, and
     * the caller then skips validation.
     */
    public Set<Long> getSupplyDsIdSet() {
        Set<Long> idSet = new HashSet<>(16);
        DynamicObjectCollection supplyColl = getModel().getEntryEntity("scentryentity");
        if (!PlatformUtils.isNullCollection(supplyColl)) {
            for (DynamicObject supply : supplyColl) {
                //获取数据源
                DynamicObjectCollection ds = supply.getDynamicObjectCollection(KEY_ENTRYPPDEMANDDS);
                if (PlatformUtils.isNullCollection(ds)) {
                    continue;
                }
                for (DynamicObject dataSource : ds) {
                    // Each value of the multi-select data source field is read through its
                    // "fbasedataid_id" column, and duplicates across rows collapse in the set.
                    idSet.add(dataSource.getLong("fbasedataid_id"));
                }
            }
        }
        return idSet;
    }

}
