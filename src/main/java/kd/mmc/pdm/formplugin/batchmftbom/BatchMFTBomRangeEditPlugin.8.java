/*
 * Drives a batch edit form for manufacturing BOM ranges. It decides whether the detail tabs of the
 * component entry grid may open for the focused row, and it routes each changed field by name to a
 * handler or business helper. The public propertyChanged drops changes whose text is unchanged and
 * passes the rest to the private dispatcher. After its switch, the dispatcher copies any "_ctrl"
 * field back onto the entry row chosen by entryseq_ctrl. The fields modifyField, changeOrg and
 * changeTypeParam are shared with the helpers on every change, and other helpers compare entry
 * materials with a BOM's material or co-product rows and load BOMs by id.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {
    /**
     * Handed to BatchBomRangePropertyChange.setModifyField before every dispatched change, so the
     * helper works on this same list instance; it starts empty.
     */
    public List<String> modifyField = new ArrayList<>();
    /**
     * Passed as the organisation argument to the material handlers; it stays -1 until something
     * assigns it.
     */
    public Long changeOrg = -1L;
    /**
     * Passed to setContorlEnable when the issue-mode control is unlocked again after bulk material
     * is unticked.
     */
    public String changeTypeParam = "A";

    /**
     * Sets "id" to null on every row of the collection; a null collection is ignored.
     */
    private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            dynamicObject.set("id", null);
        }
    }

    /**
     * Returns true when the entry's material and the BOM's "materialid" have the same primary key,
     * compared as text. Rows whose changetype is "C" are read from new_entrymaterialid, and all
     * others from entrymaterialid. A missing changetype counts as "A". Example: an entry material
     * with pk 1001 against a BOM material with pk 1001 gives "1001" equal to "1001", so true. A
     * null argument or an empty entry material gives false.
     */
    public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
        if (bomInfo == null || newEntry == null) {
            return false;
        }
        String changeTypeValue = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
        String entryKey = "entrymaterialid";
        if (StringUtils.equals(changeTypeValue, "C")) {
            entryKey = "new_entrymaterialid";
        }
        DynamicObject entryMaterialInfo = newEntry.getDynamicObject(entryKey);
        if (entryMaterialInfo == null) {
            return false;
        }
        StringBuilder entryMaterialBuild = new StringBuilder();
        StringBuilder bomMaterialBuild = new StringBuilder();
        entryMaterialBuild.append(entryMaterialInfo.getPkValue());
        DynamicObject bomMaterialInfo = bomInfo.getDynamicObject("materialid");
        // A BOM without a material leaves this builder empty, so it matches only when the entry pk
        // text is also empty.
        if (bomMaterialInfo != null) {
            bomMaterialBuild.append(bomMaterialInfo.getPkValue());
        }
        if (StringUtils.equals(entryMaterialBuild.toString(), bomMaterialBuild.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the entry's material matches the copentrymaterial of any co-product row in
     * the BOM's "copentry" collection. bomInfo must be non-null because it is read before the null
     * checks. The entry key is new_entrymaterial when changetype is "C", and entrymaterial
     * otherwise.
     */
    public boolean checkNewEntryCoproduct(DynamicObject bomInfo, DynamicObject newEntry) {
        DynamicObjectCollection newEntryCodRowDos = bomInfo.getDynamicObjectCollection("copentry");
        MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
        if (newEntryCodRowDos == null || newEntry == null) {
            return false;
        }
        String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
        String entryKey = "entrymaterial";
        if (StringUtils.equals(changeType, "C")) {
            entryKey = "new_entrymaterial";
        }
        DynamicObject entryMaterialBomInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, entryKey);
        if (entryMaterialBomInfo == null) {
            return false;
        }
        StringBuilder entryMaterialBuild = new StringBuilder();
        new StringBuilder();
        entryMaterialBuild.append(entryMaterialBomInfo.getPkValue());
        // The scan stops at the first matching row. A row with no co-product material compares as
        // empty text, so it cannot match a present pk.
        for (DynamicObject newEntryCodRowDo : newEntryCodRowDos) {
            StringBuilder copEntryMaterialBuild = new StringBuilder();
            DynamicObject copEntryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntryCodRowDo,
                    "copentrymaterial");
            MMCUtils.getDynamicObjectDynamicObjectData(newEntryCodRowDo, "copentryauxproperty");
            if (copEntryMaterialInfo != null) {
                copEntryMaterialBuild.append(copEntryMaterialInfo.getPkValue());
            }
            if (StringUtils.equals(copEntryMaterialBuild.toString(), entryMaterialBuild.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one query on pdm_mftbom with the filters from buildBillListQFilter and collects every
     * positive value of entry.<materialPKField>, keeping duplicates. A null or empty bomPkList
     * returns an empty list at once. materialPKField must name a selected column such as
     * entrymaterial or entrymaterialid; any other name fails containsKey on every row, and the
     * list comes back empty.
     */
    private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialPKField) {
        List<Long> materialPKList = new ArrayList<>(32);
        if (bomPkList == null || bomPkList.isEmpty()) {
            return materialPKList;
        }
        List<QFilter> qFilterList = buildBillListQFilter();
        DynamicObjectCollection bomEntryInfoDOC = QueryServiceHelper.query("pdm_mftbom",
                "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype",
                qFilterList.toArray(new QFilter[0]));
        if (bomEntryInfoDOC != null) {
            DataEntityPropertyCollection bomEntryIfDPC = bomEntryInfoDOC.getDynamicObjectType().getProperties();
            for (DynamicObject bomEntryRowDo : bomEntryInfoDOC) {
                if (bomEntryIfDPC.containsKey("entry." + materialPKField)) {
                    long materialPK = bomEntryRowDo.getLong("entry." + materialPKField);
                    // Rows with a zero id, which is an empty reference, are left out.
                    if (materialPK > 0L) {
                        materialPKList.add(Long.valueOf(materialPK));
                    }
                }
            }
        }
        return materialPKList;
    }

    /**
     * Loads full pdm_mftbom objects for the given ids, using the type taken from a fresh
     * pdm_mftbom instance. It returns null for null or empty ids or when the load gives null.
     * Loaded items that are not DynamicObject are skipped, so the result can be shorter than ids.
     */
    public DynamicObjectCollection queryMFTBOM(Long[] ids) {
        if (ids == null || ids.length < 1) {
            return null;
        }
        new QFilter("id", "in", ids);
        DynamicObject bomDo = ORM.create().newDynamicObject("pdm_mftbom");
        Object[] loadObj = BusinessDataServiceHelper.load(ids, bomDo.getDynamicObjectType());
        if (loadObj == null) {
            return null;
        }
        DynamicObjectCollection bomDoC = new DynamicObjectCollection();
        for (Object bomInfo : loadObj) {
            if (bomInfo instanceof DynamicObject) {
                bomDoC.add((DynamicObject) bomInfo);
            }
        }
        return bomDoC;
    }

    /**
     * Handles a tab switch for the focused component row. The entry-control, step-quantity and
     * setup tabs need a focused row, or their flex panel is hidden with a tip. When a row is
     * focused, flex_entrycontrol is shown and checkTabPageVisible checks the row, and only a
     * passing row reaches updateTabPage. The match-control and characteristic-rule tabs also need
     * a row and then go to showTabPage. The workstation tab is handed over even when the row index
     * is -1.
     */
    public void tabSelected(TabSelectEvent event) {
        String tabPageKey = event.getTabKey();
        IDataModel model = getModel();
        IFormView fv = getView();
        EntryGrid entryGrid = (EntryGrid) getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        int entryRowIndex = entryGS.getFocusRow();
        TextEdit entryoperationnumber = (TextEdit) fv.getControl("entryoperationnumber_ctrl");
        // The operation number is made optional on every tab switch, before any branch runs.
        entryoperationnumber.setMustInput(false);
        if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry")
                || tabPageKey.equals("tabpage_setupentry")) {
            String pageFlex = getTabFlexName(tabPageKey);
            // The outer condition has already matched these tab keys, so only a missing focus row
            // (-1) leads to the hide-and-return path.
            if (entryRowIndex < 0 && (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")
                    || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry"))) {
                fv.setVisible(Boolean.valueOf(false), new String[] { pageFlex });
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_49",
                        "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex);
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_entrycontrol" });
            boolean tpvFlag = checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);
            if (!tpvFlag) {
                return;
            }
            BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, getModel());
        } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
            if (entryRowIndex < 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_49",
                        "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
        } else if ("workstationtab".equals(tabPageKey)) {
            BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
        }
    }

    /**
     * Returns false and hides the panel, with a tip naming the 1-based row, when the row may not
     * use it. For example, focus row 0 is reported as row 1. flex_qtyentry needs the STEP quantity
     * type, compared without case. flex_setupentry rejects the STEP type, compared with case, and
     * the phantom-part material attribute. Any other panel, or a null view or row, gets true or
     * false without any change to visibility.
     */
    private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
        if (fv == null || entryDO == null || entryRowIndex < 0) {
            return false;
        }
        String entryQtyType = entryDO.getString("entryqtytype");
        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
            entryDO.getString("entrymaterialattr");
            if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的【用量类型】≠阶梯，不能设置阶梯用量。",
                                "BatchMFTBomRangeEditPlugin_50", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_qtyentry" });
                return false;
            }
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_qtyentry" });
            return true;
        } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的“用量类型”为阶梯，不允许设置“安装位置”。",
                                "BatchMFTBomRangeEditPlugin_51", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_setupentry" });
                return false;
            } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
                fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行组件的物料属性为虚拟件，无法设置安装位置。",
                                "BatchMFTBomRangeEditPlugin_52", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(entryRowIndex + 1)));
                fv.setVisible(Boolean.valueOf(false), new String[] { "flex_setupentry" });
                return false;
            }
            fv.setVisible(Boolean.valueOf(true), new String[] { "flex_setupentry" });
            EntryGrid entryGrid = (EntryGrid) getControl("entry");
            // Reads the row again from the grid's own data rather than from entryDO. A quantity
            // type of "C" then hides the acpp_setupentry and acptb_setupentry fields, and any
            // other type shows them.
            DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
            String entryqtytype = entryObj.getString("entryqtytype");
            if ("C".equals(entryqtytype)) {
                fv.setVisible(Boolean.valueOf(false), new String[] { "acpp_setupentry", "acptb_setupentry" });
            } else {
                fv.setVisible(Boolean.valueOf(true), new String[] { "acpp_setupentry", "acptb_setupentry" });
            }
            return true;
        }
        return true;
    }

    /**
     * Called by the framework for each changed property. A change goes on only when either value
     * is null or their texts differ without regard to case. So "a" to "A" is dropped, while null
     * to null is still forwarded.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if (oldObject == null || newObject == null
                    || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                propertyChanged(getView(), getModel(), propertyName, changeData);
            }
        }
    }

    /**
     * Prepares three values before the switch. newValue is taken as a BigDecimal, or ZERO for any
     * other type. pkValue is the Long pk of a DynamicObject newValue, or -1. dynamicOldValue is
     * set only when the old value is a DynamicObject. After the switch, "_ctrl" fields are copied
     * to the entry row unless a case returned early.
     */
    private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
        if (fv == null || dm == null || StringUtils.isBlank(propertyName) || changeData == null) {
            return;
        }
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        SubEntryGrid qtyEntryEG = (SubEntryGrid) getControl("qtyentry");
        SubEntryGrid setupEntryEG = (SubEntryGrid) getControl("setupentry");
        DynamicObject propertyValueCDDE = changeData.getDataEntity();
        BigDecimal propertyValueBigDecimal;
        if (newValue instanceof BigDecimal) {
            propertyValueBigDecimal = (BigDecimal) newValue;
        } else {
            propertyValueBigDecimal = BigDecimal.ZERO;
        }
        // pkValue stays -1 when the new value is not a DynamicObject or has no pk; the cast
        // expects the pk to be a Long.
        Long pkValue = Long.valueOf(-1L);
        if (newValue instanceof DynamicObject) {
            DynamicObject newValueDo = (DynamicObject) newValue;
            Object pkValueObj = newValueDo.getPkValue();
            if (pkValueObj != null) {
                pkValue = (Long) pkValueObj;
            }
        }
        DynamicObject dynamicOldValue = null;
        if (oldValue instanceof DynamicObject) {
            dynamicOldValue = (DynamicObject) oldValue;
        }
        // Gives the helper the shared list before any case runs, so the handlers below work on
        // modifyField.
        BatchBomRangePropertyChange.setModifyField(modifyField);
        switch (propertyName) {
        // The business helper fills related fields from the chosen material, using changeOrg and
        // the BOM type. The listed columns of the changed row are then refreshed so the grid shows
        // the new values.
        case "entrymaterialid":
            new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,
                    "entrymaterial", getBomType());
            fv.updateView("entrymaterial", changeData.getRowIndex());
            fv.updateView("entryversion", changeData.getRowIndex());
            fv.updateView("new_entryversion", changeData.getRowIndex());
            fv.updateView("entryauxproperty", changeData.getRowIndex());
            fv.updateView("new_entryauxproperty", changeData.getRowIndex());
            fv.updateView("entryissuemode", changeData.getRowIndex());
            fv.updateView("entryisjumplevel", changeData.getRowIndex());
            fv.updateView("entryisbackflush", changeData.getRowIndex());
            break;
        // Same flow for the replacement material column, but it refreshes only the material,
        // version and auxiliary-property columns.
        case "new_entrymaterialid":
            new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,
                    "new_entrymaterial", getBomType());
            fv.updateView("new_entrymaterial", changeData.getRowIndex());
            fv.updateView("entryversion", changeData.getRowIndex());
            fv.updateView("new_entryversion", changeData.getRowIndex());
            fv.updateView("entryauxproperty", changeData.getRowIndex());
            fv.updateView("new_entryauxproperty", changeData.getRowIndex());
            break;
        case "entryvaliddate":
        case "entryinvaliddate":
            Date dateNewValue = (Date) changeData.getNewValue();
            EntryGrid entryGrid = (EntryGrid) getControl("entry");
            entryDataChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyName, dateNewValue, entryGrid,
                    propertyValueCDDE, changeData.getOldValue());
            break;
        case "featuretype":
            new BatchBomEditBusiness().setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
            break;
        // On a row whose changetype is "C", a change to entrymaterial is ignored here and only
        // new_entrymaterial is handled. Rows of other change types handle both.
        case "entrymaterial":
        case "new_entrymaterial":
            DynamicObject dynamicNewValue = (DynamicObject) newValue;
            String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
            if ("C".equals(changeType) && "entrymaterial".equals(propertyName)) {
                break;
            }
            BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName, changeData.getRowIndex(),
                    dynamicOldValue, dynamicNewValue, changeOrg, getBomType());
            fv.updateView("entryissuemode", changeData.getRowIndex());
            fv.updateView("entrymaterialattr", changeData.getRowIndex());
            break;
        case "entryqtytype":
            // String.valueOf turns a null value into the text "null" before it reaches
            // qtyTypeChanged.
            String propertyValueStr = String.valueOf(changeData.getNewValue());
            DynamicObject dataEntity = changeData.getDataEntity();
            String propertyOldValueStr = String.valueOf(changeData.getOldValue());
            qtyTypeChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyValueStr, dataEntity,
                    propertyOldValueStr);
            break;
        // A numerator or denominator whose new value is not a BigDecimal reaches entryQtyChanged
        // as zero.
        case "entryqtynumerator":
        case "entryqtydenominator":
            entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
            break;
        case "qtyentrybatchstartqty":
        case "qtyentrybatchendqty":
            batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal, qtyEntryEG,
                    propertyValueCDDE, changeData.getOldValue());
            break;
        case "setupentrysetuplocation":
            setupChanged(fv, dm, Integer.valueOf(changeData.getRowIndex()), propertyName, changeData.getNewValue(),
                    changeData.getOldValue(), setupEntryEG, propertyValueCDDE);
            break;
        case "setupentryqty":
            setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(),
                    propertyValueBigDecimal, setupEntryEG, propertyValueCDDE);
            break;
        case "entrymaterialattr":
            batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
            break;
        case "entryownertype_ctrl":
            batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
            break;
        case "entryisstockalloc_ctrl":
            batchStockAlloc(fv, dm, ((Boolean) newValue).booleanValue());
            break;
        case "entryoutorg_ctrl":
            // Org and warehouse handlers get pkValue, which is -1 when the reference was cleared
            // or the value was not an object.
            batchOutORG(fv, dm, pkValue);
            break;
        case "entrysupplyorg_ctrl":
            batchSupplyORG(fv, dm, pkValue);
            break;
        case "entrywarehouse_ctrl":
        case "entryoutwarehouse_ctrl":
            batchWarehouse(fv, dm, propertyName, pkValue);
            break;
        // Ticking bulk material sets the issue-mode control to a fixed code and locks it.
        // Unticking unlocks it through setContorlEnable with changeTypeParam and leaves the value
        // as it is.
        case "entryisbulkmaterial_ctrl":
            if (((Boolean) newValue).booleanValue()) {
                dm.setValue("entryissuemode_ctrl", "11040");
                fv.setEnable(Boolean.valueOf(false), new String[] { "entryissuemode_ctrl" });
                break;
            }
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryissuemode_ctrl");
            break;
        // Jump level cannot be ticked when entryqtytype_ctrl is "C". The flag is reset to false,
        // and the early return also skips the copy to the entry row below.
        case "entryisjumplevel_ctrl":
            String entryqtytype = (String) dm.getValue("entryqtytype_ctrl");
            if (((Boolean) newValue).booleanValue() && "C".equals(entryqtytype)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("选中行组件“用量类型”为“阶梯”，不能设置为跳层。",
                        "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(changeData.getRowIndex() + 1)));
                dm.setValue("entryisjumplevel_ctrl", Boolean.valueOf(false));
                fv.updateView(propertyName, changeData.getRowIndex());
                return;
            }
            break;
        // Ticking step-fix sets the row's scrap rate to 0 and locks it, and unticking unlocks it.
        // A value that is not a Boolean changes nothing.
        case "qtyentryisstepfix":
            if (newValue instanceof Boolean) {
                if (((Boolean) newValue).booleanValue()) {
                    dm.setValue("qtyentryscraprate", Integer.valueOf(0), changeData.getRowIndex());
                    fv.setEnable(Boolean.valueOf(false), changeData.getRowIndex(),
                            new String[] { "qtyentryscraprate" });
                } else {
                    fv.setEnable(Boolean.valueOf(true), changeData.getRowIndex(), new String[] { "qtyentryscraprate" });
                }
            }
            break;
        default:
            break;
        }
        // Copy the value of a "_ctrl" field back to the focused entry row
        int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
        // entryseq_ctrl is 1-based, so seq 3 maps to row index 2, and a seq of 0 or less gives -1,
        // which stops the copy.
        int entryRowIndex = entrySeq < 1 ? -1 : entrySeq - 1;
        // Only fields whose names contain "_ctrl" are copied. Their target is the same name with
        // "_ctrl" removed, for example entryowner_ctrl to entryowner.
        if (entryRowIndex < 0 || !propertyName.contains("_ctrl")) {
            return;
        }
        // The reference fields listed here are written as a pk, and a pk of 0 or less, such as the
        // -1 for a cleared value, becomes null. For example, entrywarehouse_ctrl with pk 42 writes
        // 42 into entrywarehouse on the focused row. Every other "_ctrl" field copies newValue
        // unchanged.
        if (!propertyName.equalsIgnoreCase("entryowner_ctrl")
                && !propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
                && !propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
                && !propertyName.equalsIgnoreCase("entrylocation_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutorg_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
                && !propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
                && !propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
            dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
        } else {
            dm.setValue(propertyName.replace("_ctrl", ""),
                    pkValue == null ? null : pkValue.longValue() <= 0L ? null : pkValue, entryRowIndex);
        }
    }
}
