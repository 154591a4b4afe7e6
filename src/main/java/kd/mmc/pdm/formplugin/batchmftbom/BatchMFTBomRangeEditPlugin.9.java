/*
 * Helpers for a batch manufacturing-BOM range edit form that react to changes in its header
 * control fields, whose keys end in _ctrl, and to entry rows. They clear, enable, show or hide
 * dependent fields, such as supply org, warehouse and location, and the outbound org, warehouse
 * and location. They also fill defaults from the material's manufacturing info and keep each entry
 * row's valid and invalid dates consistent. Most enabling goes through
 * BatchBomRangePropertyChange.setContorlEnable, always with row -1 and the shared changeTypeParam.
 * The cascade depends on order: an org change clears and locks the location, and the warehouse
 * step then decides whether the location may be edited.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin whose private handlers each take the view and data model explicitly, so they act on
 * whatever form instance the caller passes.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * 变更类型
     */
    public String changeTypeParam = "A";

    /**
     * Keeps the location paired with the chosen warehouse consistent: propertyName picks the
     * inbound or outbound location field, and propertyValuePK is the new warehouse's key. A
     * location is kept only if it appears in the warehouse's location entries, and it stays
     * editable only if the warehouse has locations enabled.
     */
    private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
        String locationKey = "entrylocation_ctrl";
        // Only the outbound warehouse field switches to the outbound location. Any other name,
        // including the inbound warehouse, uses the inbound location.
        if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
            locationKey = "entryoutlocation_ctrl";
        }
        DynamicObject entryLocationDO = MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
        Object entryLocationPKObj = (entryLocationDO == null) ? null : entryLocationDO.getPkValue();

        Long entryLocationPK;
        // A missing location becomes 0, and 0 can never match, because the check below requires
        // both keys to be positive.
        if (entryLocationPKObj == null) {
            entryLocationPK = 0L;
        } else {
            entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
        }

        DynamicObject warehouseDO;
        Long locationPK;
        DynamicObjectCollection warehouseEntryDOC;
        DynamicObject warehouseEntryDO;
        DynamicObject locationDO;
        int warehouseEntryDOCSize;

        boolean isBelongWarehouse = false;
        boolean isopenlocation = false;
        // With no positive warehouse key, nothing is loaded, so isBelongWarehouse and
        // isopenlocation stay false and the location is cleared and disabled below.
        if (propertyValuePK > 0L) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            sb.append(", isopenlocation");
            sb.append(", entryentity");
            sb.append(", entryentity.seq");
            sb.append(", entryentity.location");
            sb.append(", entryentity.location.masterid");
            sb.append(", entryentity.location.number");
            sb.append(", entryentity.location.name");
            // Only the listed properties are loaded: the open-location flag and each location
            // entry's key, number and name are enough for the membership check.
            warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse", sb.toString());
            if (warehouseDO == null) {
                warehouseEntryDOC = null;
                warehouseEntryDOCSize = 0;
            } else {
                warehouseEntryDOC = warehouseDO.getDynamicObjectCollection("entryentity");
                warehouseEntryDOCSize = warehouseEntryDOC.size();
            }
            isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
            // Scans every location entry without stopping at the first match. Example: with
            // selected location 5 and warehouse entries 3 and 5, the second entry sets
            // isBelongWarehouse and the location is kept.
            for (int index = 0; (index < warehouseEntryDOCSize) && (warehouseEntryDOC != null) && !warehouseEntryDOC
                    .isEmpty(); index++) {
                warehouseEntryDO = warehouseEntryDOC.get(index);
                if (null != warehouseEntryDO) {

                    locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                    Object locationPKObj = (locationDO == null) ? null : locationDO.getPkValue();

                    if (locationPKObj == null) {
                        locationPK = 0L;
                    } else {
                        locationPK = Long.parseLong(locationPKObj.toString());
                    }

                    if ((entryLocationPK > 0L) && (locationPK > 0L) && (locationPK.compareTo(entryLocationPK) == 0)) {
                        isBelongWarehouse = true;
                    }
                }
            }
        }
        // The location is cleared first if it does not belong to the new warehouse. It is then
        // cleared again and locked if the warehouse has no locations enabled, so both conditions
        // must pass for the value to survive.
        if (!isBelongWarehouse) {
            dm.setValue(locationKey, null);
        }
        if (!isopenlocation) {
            fv.setEnable(Boolean.FALSE, new String[] { locationKey });
            dm.setValue(locationKey, null);
        } else {
            // Locations are enabled: the field is unlocked but keeps any value that passed the
            // membership check.
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, locationKey);
        }
    }

    /**
     * Reacts to a new inbound supply org. A positive key unlocks the warehouse but keeps the
     * location locked until a warehouse is chosen. Any other key clears and locks both. Both
     * branches clear warehouse and location, because they may belong to the previous org.
     */
    private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entrywarehouse_ctrl");
            // 货位字段不可编辑 选择仓库后再进行赋值
            fv.setEnable(Boolean.FALSE, new String[] { "entrylocation_ctrl" });
            fv.setVisible(Boolean.TRUE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
            // 仓库字段清空 货位字段清空
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
        } else {
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            fv.setEnable(Boolean.FALSE, new String[] { "entrywarehouse_ctrl", "entrylocation_ctrl" });
        }
    }

    /**
     * Same pattern as batchSupplyORG, applied to the outbound org and its outbound warehouse and
     * location.
     */
    private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryoutwarehouse_ctrl");
            // 货位字段不可编辑 选择仓库后再进行赋值
            fv.setEnable(Boolean.FALSE, new String[] { "entryoutlocation_ctrl" });
            fv.setVisible(Boolean.TRUE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            // 仓库字段清空 货位字段清空
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(Boolean.FALSE, new String[] { "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
        }
    }

    /**
     * Toggles the stock-allocation group. When on, only the outbound org becomes editable, and the
     * outbound warehouse and location stay as they are until batchOutORG unlocks the warehouse.
     * Both branches clear all three values, so toggling never leaves stale outbound data.
     */
    private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
        if (propertyValueBoolean) {
            fv.setEnable(Boolean.TRUE, new String[] { "entryoutorg_ctrl" });
            fv.setVisible(Boolean.TRUE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            // 出库供应组织，出库仓库，出库货位清空
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            // 出库供应组织，出库仓库，出库货位清空
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            // When allocation is off, the three outbound fields are locked as well as hidden.
            fv.setEnable(Boolean.FALSE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
            fv.setVisible(Boolean.FALSE,
                    new String[] { "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl" });
        }
    }

    /**
     * Reacts to an owner-type change. For supplier or customer owners, the owner field opens and
     * the supply fields are reset. For any other type, the owner field is locked and the supply
     * and outbound fields are refilled from the manufacturing info of the row's material.
     */
    private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
            // 所有者类型为供应商或客户时 所有者控件可操作
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryowner_ctrl");
            fv.setVisible(Boolean.TRUE, new String[] { "entryowner_ctrl" });
            // 清空供应组织/仓库/货位，发料方式与是否库存分配恢复默认值
            dm.setValue("entrysupplyorg_ctrl", null);
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            // Resets the issue mode to the fixed code the form uses as its default.
            dm.setValue("entryissuemode_ctrl", "11040");
            dm.setValue("entryisstockalloc_ctrl", Boolean.FALSE);
        } else {
            fv.setEnable(Boolean.FALSE, new String[] { "entryowner_ctrl" });
            boolean isBulk;
            String changeType;
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            // entryseq_ctrl is 1-based: seq 3 selects entry row 2, and a seq below 1 gives -1.
            int entryRowIndex = (entrySeq < 1) ? -1 : (entrySeq - 1);
            DynamicObject entryDO = (DynamicObject) dm.getEntryRowEntity("entry", entryRowIndex);
            // Without a matching entry row, the owner field stays locked but no supply values are
            // changed.
            if (entryDO == null) {
                return;
            }
            String materFieldN;
            // The change type is read from the model at rowIndex, not at the entry row found
            // through the sequence. Type "C" takes the material from new_entrymaterial.
            changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);
            if (StringUtils.equals(changeType, "C")) {
                materFieldN = "new_entrymaterial";
            } else {
                materFieldN = "entrymaterial";
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materFieldN);
            Long infoPk = MMCUtils.getDynamicObjectPK(materialInfDo);
            // A material with no positive key leaves every supply field untouched.
            if (infoPk > 0L) {
                DynamicObject newMaterialInfo = BusinessDataServiceHelper.loadSingle(infoPk, "bd_materialmftinfo");
                DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "supplyorgunitid");
                Object entrySupplyOrgPKObject = (entrySupplyOrg == null) ? null : entrySupplyOrg.getPkValue();
                // A key is accepted only if it is a Long above 0. Any other key type, or no
                // object, yields 0, and the field is set to null rather than to a bad key.
                Long entrySupplyOrgPK = entrySupplyOrgPKObject instanceof Long ? (Long) entrySupplyOrgPKObject : 0L;
                dm.setValue("entrysupplyorg_ctrl", entrySupplyOrgPK > 0L ? entrySupplyOrgPK : null);

                DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
                Object entrywarehousePKObject = (entrywarehouse == null) ? null : entrywarehouse.getPkValue();
                Long entrywarehousePK = entrywarehousePKObject instanceof Long ? (Long) entrywarehousePKObject : 0L;
                dm.setValue("entrywarehouse_ctrl", entrywarehousePK > 0L ? entrywarehousePK : null);

                DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
                Object entryLocaltionPKObject = (entryLocation == null) ? null : entryLocation.getPkValue();
                Long entryLocaltionPK = entryLocaltionPKObject instanceof Long ? (Long) entryLocaltionPKObject : 0L;
                dm.setValue("entrylocation_ctrl", entryLocaltionPK > 0L ? entryLocaltionPK : null);

                isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
                // Bulk materials keep their current issue mode; only non-bulk rows take the
                // material's issue mode.
                if (!isBulk) {
                    dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
                }
                Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
                // The stock-allocation flag and the outbound org, warehouse and location are then
                // set directly from the material info. batchStockAlloc and batchOutORG are not
                // called here, so their clearing and enabling do not run.
                dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
                DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outstorageunit");
                Object entryOutOrgPKObject = (entryOutOrg == null) ? null : entryOutOrg.getPkValue();
                Long entryOutOrgPK = entryOutOrgPKObject instanceof Long ? (Long) entryOutOrgPKObject : 0L;
                dm.setValue("entryoutorg_ctrl", entryOutOrgPK > 0L ? entryOutOrgPK : null);

                DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outwarehouse");
                Object entryOutWarehousePKObject = (entryOutWarehouse == null) ? null : entryOutWarehouse.getPkValue();
                Long entryOutWarehousePK = entryOutWarehousePKObject instanceof Long ? (Long) entryOutWarehousePKObject
                        : 0L;
                dm.setValue("entryoutwarehouse_ctrl", entryOutWarehousePK > 0L ? entryOutWarehousePK : null);

                DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo,
                        "outwarelocation");
                Object entryOutLocationPKObject = (entryOutLocation == null) ? null : entryOutLocation.getPkValue();
                Long entryOuLocationPK = entryOutLocationPKObject instanceof Long ? (Long) entryOutLocationPKObject
                        : 0L;
                dm.setValue("entryoutlocation_ctrl", entryOuLocationPK > 0L ? entryOuLocationPK : null);
            }

        }
    }

    /**
     * Sets the per-row jump-level flag from the material attribute. An empty attribute or a
     * purchased part forces false and locks the flag. A fabricated or external-processing part
     * unlocks it and keeps its value. A phantom part forces true and locks it. Any other attribute
     * leaves the flag as it is. A negative row or a null view or model returns before anything
     * changes.
     */
    private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        if (rowIndex < 0 || fv == null || dm == null) {
            return;
        }
        if (StringUtils.isEmpty(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr)
                || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            fv.setEnable(Boolean.valueOf(true), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        } else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr)) {
            dm.setValue("entryisjumplevel", Boolean.valueOf(true), rowIndex);
            fv.setEnable(Boolean.valueOf(false), rowIndex, new String[] { "entryisjumplevel" });
        }

        // The tab page is refreshed after every non-guarded call, even when no branch matched.
        BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
    }

    /**
     * Validates an entry row's dates after one of them changes. propertyValueDate is the new value
     * of the edited field, and the other date is read from the model. On the first failed check,
     * it shows a message with the 1-based row number, puts the cursor back on the edited cell,
     * restores a value through setOldValue, and stops.
     */
    private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
                                  Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        Date entryValidDate, entryInvalidDate;
        // The edited date comes from the argument rather than from the model, so validation uses
        // the value just entered for that field.
        entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate
                : (Date) dm.getValue("entryvaliddate", rowIndex.intValue());
        entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate
                : (Date) dm.getValue("entryinvaliddate", rowIndex.intValue());

        if (entryValidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“生效日期”不能为空。", "BatchMFTBomRangeEditPlugin_54",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                // With no previous value to fall back on, an empty valid date is replaced by the
                // current date and time.
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        if (entryInvalidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“失效日期”不能为空。", "BatchMFTBomRangeEditPlugin_55",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj, rowIndex);
            } else {
                // 无旧值时失效日期取默认的 2999-12-31
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate",
                            simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex);
                } catch (ParseException e) {

                    throw new KDBizException(e,
                            new ErrorCode("dateParseException", ResManager.loadKDString("日期转换错误",
                                    "BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin")), "");
                }
            }
            return;
        }
        // after() is strict, so equal valid and invalid dates pass. Only a valid date later than
        // the invalid date rejects the edit.
        if (entryValidDate.after(entryInvalidDate)) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行“失效日期”必须大于“生效日期”。", "BatchMFTBomRangeEditPlugin_57",
                            "mmc-pdm-formplugin"), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            // Unlike the null cases, the restore targets the edited field itself and passes the
            // old value even if it is null.
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

}
