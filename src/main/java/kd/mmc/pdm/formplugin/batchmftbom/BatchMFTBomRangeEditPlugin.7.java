/*
 * Validates and applies batch edits to a manufacturing BOM's component rows: adding a row,
 * modifying matched rows, or replacing rows with another material. A new row passes a chain of
 * checks in handleNewEntry before handleBomEntry appends it. Existing rows are matched by
 * checkBomExistEntry, which collects the hits. handleBomEntry then dispatches on the operation
 * code "A" (add), "B" (modify) or "C" (replace), down through handlePropertyData to the field-copy
 * helpers. The instance fields modifyField, changeOrgDO, replacePlanFlag and extUniqueFields are
 * shared state that callers must fill before these methods run.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * Form plugin holding the batch BOM edit logic; the listener interfaces tie it into tab, F7
 * selection and hyperlink events.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    /**
     * Names of the fields the user chose to change; BatchBOMUtils filters this against the entry
     * properties to decide what "B" and "C" copy.
     */
    public List<String> modifyField = new ArrayList<>();
    /**
     * Organisation passed to CheckBOMUtils.checkEntry when a new row is validated.
     */
    public DynamicObject changeOrgDO = null;
    /**
     * When true, replacing a row that belongs to a replace group retires the whole group and
     * copies it into a new group, instead of editing the row in place.
     */
    public boolean replacePlanFlag = false;
    private static final Object LocaleDynamicObjectCollection = null;
    /**
     * Entity whose ORM id sequence supplies the numeric part of newly generated replace group
     * numbers.
     */
    public static String ENTITY_REPLACEPLAN = "mpdm_replaceplan";
    /**
     * Extra uniqueness fields, used both when matching existing rows and when copying replacement
     * values; setEditPropData skips them so they are written only through
     * BatchBOMUtils.setExtFieldValue.
     */
    private Map<String, String> extUniqueFields = new HashMap<>(4);

    /**
     * Runs a new row through checks in a fixed order and stops at the first failure, which returns
     * false; the later checks each add a message to logEntryErrorMsg. Only a row that passes every
     * check is appended to the BOM, and then the method returns true.
     */
    private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
        // A null BOM or null row is rejected without any message.
        if (bomInfo != null && newEntry != null) {
            if (logEntryErrorMsg == null) {
                logEntryErrorMsg = new StringBuilder();
            }

            // The material number is read only so it can be placed in the error messages below.
            DynamicObject materilDO = this.getMaterialToEntry(newEntry);
            String newMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            int row = newEntry.getInt("seq");
            DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
            // The type check gets the builder directly and writes its own message, so this branch
            // returns without adding one.
            boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row, logEntryErrorMsg);
            if (!checkBomTypeMatchMaterial) {
                return false;
            } else if (this.checkNewEntry(bomInfo, newEntry)) {
                logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与主产品一致。", "BatchMFTBomRangeEditPlugin_47", "mmc-pdm-formplugin", new Object[0]), row, newMaterilNumber));
                return false;
            } else {
                // The co-product check runs only for BOMs flagged as co-product; otherwise
                // checkCoProduct stays false and this step passes.
                Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
                boolean checkCoProduct = false;
                if (coIsProduct) {
                    checkCoProduct = this.checkNewEntryCoproduct(bomInfo, newEntry);
                }

                if (checkCoProduct) {
                    logEntryErrorMsg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码[%2$s]与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_48", "mmc-pdm-formplugin", new Object[0]), row, newMaterilNumber));
                    return false;
                } else {
                    DynamicObject type = bomInfo.getDynamicObject("type");
                    // A BOM without a type uses an empty purpose, so the audit and legality checks
                    // still run, just without a purpose.
                    String purpose = type == null ? "" : type.getString("purpose");
                    long bomCreateOrgPk = this.getBomCreateOrgPK(bomInfo);
                    if (CheckBOMUtils.checkMaterialIsAudit(newEntry, bomCreateOrgPk, purpose)) {
                        // The audit check reports failure by returning true, which is why the row
                        // is rejected on a true result.
                        getCheckMatIsAuditMsg(logEntryErrorMsg, newEntry, bomCreateOrgPk, purpose, "A");
                        return false;
                    } else {
                        // A non-empty result means the row is illegal; it gets a "row N component"
                        // prefix before the detail.
                        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, newEntry, "A");
                        if (StringUtils.isNotEmpty(checkEntryLegal)) {
                            logEntryErrorMsg.append(String.format(ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_34", "mmc-pdm-formplugin", new Object[0]), row)).append(checkEntryLegal);
                            return false;
                        } else {
                            String entryInfo = CheckBOMUtils.checkEntry(bomInfo, newEntry, isVersion, row, this.changeOrgDO);
                            if (!StringUtils.isBlank(entryInfo)) {
                                logEntryErrorMsg.append(entryInfo);
                                return false;
                            } else {
                                // Passing null as the target collection is fine for "A", which
                                // appends a new row and never reads the collection.
                                this.handleBomEntry(bomInfo, newEntry, "A", null);
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the BOM has no creating organisation; that 0 is then passed to the audit
     * check as the organisation.
     */
    private long getBomCreateOrgPK(DynamicObject bomInfo) {
        DynamicObject bomCreateOrg = bomInfo.getDynamicObject("createorg");
        return bomCreateOrg != null ? bomCreateOrg.getLong("id") : 0L;
    }

    // Returns false when the modified valid date falls within the BOM entry's validity range.
    private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
        // Both bounds are inclusive, because the check only asks "not before valid" and "not after
        // invalid". For a row valid from day 1 to day 10, a modify date of day 10 returns false
        // and a date of day 11 returns true. A null argument returns true, which means no overlap.
        if (modifyEntry != null && bomEntry != null) {
            boolean resultFlag = true;
            Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
            Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
            Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
            if (!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
                if (StringUtils.equals(opKey, "D")) {}
                resultFlag = false;
            }

            return resultFlag;
        } else {
            return true;
        }
    }

    /**
     * Finds BOM rows that match the edited row and collects them into modifyEntryDOC. It returns
     * false when at least one row matched, and true when none did or when an input is null.
     */
    private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC, String purpose, String opKey) {
        if (bomEntry != null && modifyEntry != null) {
            boolean resultFlag = true;
            DynamicObject modifyMaterial = null;
            // For purpose "B" the material comes straight from entrymaterialid; for other purposes
            // it is the master of the entrymaterial reference. Both sides of the comparison use
            // the same rule, so the keys can be compared.
            if ("B".equals(purpose)) {
                modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
            } else {
                DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
                modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
            }

            long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
            DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
            long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
            DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
            long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
            StringBuilder modifyEntryStr = new StringBuilder();
            // The match key is material, version and auxiliary-property primary keys joined by
            // colons; PKs 101, 202 and 303 give "101:202:303".
            modifyEntryStr.append(mMaterialNumber).append(":").append(mVersionNumber).append(":").append(mAuxproAONumber);

            for (DynamicObject entry : bomEntry) {
                DynamicObject entryMaterial = null;
                if ("B".equals(purpose)) {
                    entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
                } else {
                    DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                    entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
                }

                long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
                DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
                long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
                DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
                long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
                StringBuilder entryEntryStr = new StringBuilder();
                entryEntryStr.append(eMaterialNumber).append(":").append(eVersionNumber).append(":").append(eAuxproAONumber);
                boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
                // A row matches only if its key is equal, it is not a replacement row, and the
                // extra unique fields agree.
                if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce
                        && BatchBOMUtils.checkExtUniqueFieldValue(this.extUniqueFields, entry, modifyEntry)) {
                    boolean validdate = this.checkBomEntryValidDate(modifyEntry, entry, opKey);
                    // This adds the BOM's own row object, not a clone, so later edits to the
                    // collected rows change the BOM in place.
                    DynamicObject copyEntry = entry;
                    if (!validdate) {
                        resultFlag = false;
                        modifyEntryDOC.add(copyEntry);
                    }
                }
            }

            return resultFlag;
        } else {
            return true;
        }
    }

    /**
     * Gives each call its own empty map of new-to-old replace groups, so group tracking is not
     * shared between separate calls.
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType, DynamicObjectCollection opEntryDOC) {
        Map<String, String> newAndOldReplaceG = new HashMap<>(1);
        this.handleBomEntry(bomInfo, newEntry, opType, opEntryDOC, newAndOldReplaceG);
    }

    /**
     * Applies one operation to the BOM's "entry" collection. Codes other than "A", "B" and "C"
     * change nothing beyond the child-entry PK handling done first.
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType, DynamicObjectCollection opEntryDOC, Map<String, String> newAndOldReplaceG) {
        DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
        bomInfo.getDynamicObject("type");
        DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
        bomEntryDOC.getDynamicObjectType();
        this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
        switch (opType) {
            case "A": {
                // The new row is added first, so the seq assigned after the loop equals the new
                // collection size; with 5 existing rows the new row gets seq 6.
                DynamicObject addNew = bomEntryDOC.addNew();

                for (int i = 0; i < properties.size(); ++i) {
                    String proName = ((IDataEntityProperty) properties.get(i)).getName();
                    // The four child collections cannot be set as values. They fall to the else
                    // branch, which appends the new row's child rows into the fresh row's own
                    // collections.
                    if (!"qtyentry".equals(proName) && !"setupentry".equals(proName) && !StringUtils.equals("subentryentity", proName) && !StringUtils.equals("workstationentry", proName)) {
                        if (newEntryProperties.containsKey(proName)) {
                            // The multilanguage property is not copied onto the new row; only the
                            // pkid of each source locale row is cleared.
                            if (StringUtils.equals(proName, "multilanguagetext")) {
                                Object multiObj = newEntry.get(proName);
                                if (multiObj instanceof LocaleDynamicObjectCollection) {
                                    LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                                    for (DynamicObject multiDO : multiDOC) {
                                        multiDO.set("pkid", null);
                                    }
                                }
                            } else {
                                addNew.set(proName, newEntry.get(proName));
                            }
                        }
                    } else {
                        Object bomQtyEntryObj = addNew.get(proName);
                        Object newQtyEntryObj = newEntry.get(proName);
                        if (bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                            this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
                        }
                    }
                }

                addNew.set("seq", bomEntryDOC.size());
                break;
            }
            case "B": {
                // Modify and replace need the matched rows from checkBomExistEntry; without them
                // there is nothing to change.
                if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                    return;
                }

                // The modify field list is logged so it is possible to see which fields a batch
                // edit actually wrote.
                List<String> mPropList = BatchBOMUtils.getModifyFieldList(this.modifyField, properties, bomInfo);
                logger.info(String.format("修改字段：%s", mPropList));
                for (DynamicObject opEntry : opEntryDOC) {
                    this.handlePropertyData(bomEntryDOC, mPropList, newEntry, opEntry, "B", newAndOldReplaceG);
                }
                break;
            }
            case "C": {
                if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                    return;
                }

                // Replace uses its own field list from BatchBOMUtils.getReplaceFieldList; it is
                // not the same list as modify.
                List<String> rplacePropList = BatchBOMUtils.getReplaceFieldList(this.modifyField, properties, bomInfo);
                for (DynamicObject opEntry : opEntryDOC) {
                    this.handlePropertyData(bomEntryDOC, rplacePropList, newEntry, opEntry, "C", newAndOldReplaceG);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Strips entryconfiguredcode from the field list unless the BOM type is a sale BOM, so
     * configured codes are only edited on sale BOMs. An empty or null list, or a null type, leaves
     * the list unchanged.
     */
    public void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
        if (propList != null && !propList.isEmpty()) {
            if (bomTypeDO != null) {
                boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
                if (!issalebom || !propList.contains("entryconfiguredcode")) {
                    propList.remove("entryconfiguredcode");
                }
            }

        }
    }

    /**
     * Sends "C" to the replace-group logic and every other code to a direct field copy. It returns
     * the edited row, or null when the field list, new row or target row is null.
     */
    private DynamicObject handlePropertyData(DynamicObjectCollection bomEntryDOC, List<String> propField, DynamicObject newEntry, DynamicObject opEntry, String opType, Map<String, String> newAndOldReplaceG) {
        if (propField != null && newEntry != null && opEntry != null) {
            if (StringUtils.equals(opType, "C")) {
                this.handleReplaceEntryPropertyData(bomEntryDOC, newEntry, propField, opEntry, opType, newAndOldReplaceG);
            } else {
                this.setEditPropData(propField, opEntry, newEntry, opType);
            }

            return opEntry;
        } else {
            return null;
        }
    }

    /**
     * Without a replace plan, or for a row outside any replace group, the row's material and
     * fields are simply overwritten.
     */
    private void handleReplaceEntryPropertyData(DynamicObjectCollection bomEntryDOC, DynamicObject newEntry, List<String> propField, DynamicObject opEntry, String opType, Map<String, String> newAndOldReplaceG) {
        String entryrePlaceGroup = opEntry.getString("entryreplacegroup");
        if (this.replacePlanFlag && StringUtils.isNotEmpty(entryrePlaceGroup)) {
            Date validTime = newEntry.getDate("entryvaliddate");
            // The old group's rows get an invalid date derived from the new valid date, so the old
            // and new groups hand over at that point.
            Date invalidDate = BatchBOMUtils.getNewEntryValidDate(validTime);
            // Only the groups whose key matches the old group name are expired; the key is checked
            // below.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            long masterEntryPk = opEntry.getLong("id");
            DynamicObject masterCloneEntry = null;
            DynamicObjectCollection cloneEntryRows = new DynamicObjectCollection();
            // Keys of newAndOldReplaceG are groups created earlier in this same operation, so a
            // row already in a new group is edited directly instead of being copied again.
            if (newAndOldReplaceG.containsKey(entryrePlaceGroup)) {
                this.setReplaceEntryMaterialInfo(opEntry, newEntry);
                this.setEditPropData(propField, opEntry, newEntry, opType);
            } else {
                // Expire the rows of the old replace group and copy them into a new group
                for (int i = 0; i < bomEntryDOC.size(); ++i) {
                    DynamicObject entryRowData = (DynamicObject) bomEntryDOC.get(i);
                    long masterRowPk = entryRowData.getLong("id");
                    if (StringUtils.equals(entryrePlaceGroup, entryRowData.getString("entryreplacegroup"))) {
                        DynamicObject cloneEntryRow = (DynamicObject) cloneUtils.clone(entryRowData);
                        // The matched row's clone is kept apart so it alone receives the
                        // replacement material; the other group members are copied unchanged.
                        if (masterRowPk == masterEntryPk) {
                            masterCloneEntry = cloneEntryRow;
                        } else {
                            cloneEntryRows.add(cloneEntryRow);
                        }

                        // The original row stays in the BOM but expires; the edits go only to the
                        // clones added below.
                        entryRowData.set("entryinvaliddate", invalidDate);
                    }
                }

                if (!cloneEntryRows.isEmpty()) {
                    int maxSeq = bomEntryDOC.size();
                    // The group number suffix is the entry count before any clone is added. With 8
                    // rows the group ends in "_8", the master clone gets seq 9, and the other
                    // clones get 10, 11 and so on.
                    String newReplaceGroupNo = genReplaceGroupNo(bomEntryDOC.size());
                    maxSeq = this.setReplaceCopyMasterEntryData(bomEntryDOC, masterCloneEntry, newEntry, propField, opType, newReplaceGroupNo, maxSeq);
                    // The new group is recorded with its old group as the value, so later rows
                    // from the same call land in the in-place branch above.
                    newAndOldReplaceG.put(newReplaceGroupNo, entryrePlaceGroup);

                    for (int i = 0; i < cloneEntryRows.size(); ++i) {
                        DynamicObject rowData = (DynamicObject) cloneEntryRows.get(i);
                        // Copied members take the new valid date, so they start exactly where the
                        // expired originals were cut off.
                        rowData.set("entryvaliddate", validTime);
                        rowData.set("seq", maxSeq + (i + 1));
                        rowData.set("entryreplacegroup", newReplaceGroupNo);
                    }

                    bomEntryDOC.addAll(cloneEntryRows);
                }
            }
        } else {
            this.setReplaceEntryMaterialInfo(opEntry, newEntry);
            this.setEditPropData(propField, opEntry, newEntry, opType);
        }

    }

    /**
     * Turns the master clone into the replacement row and appends it with the next seq. It returns
     * the updated highest seq, or leaves maxSeq unchanged when there is no master clone, so the
     * following rows keep counting from there.
     */
    private int setReplaceCopyMasterEntryData(DynamicObjectCollection bomEntryDOC, DynamicObject masterCloneEntry, DynamicObject newEntry, List<String> propField, String opType, String newReplaceGroupNo, int maxSeq) {
        if (masterCloneEntry != null) {
            this.setReplaceEntryMaterialInfo(masterCloneEntry, newEntry);
            this.setEditPropData(propField, masterCloneEntry, newEntry, opType);
            ++maxSeq;
            masterCloneEntry.set("seq", maxSeq);
            masterCloneEntry.set("entryreplacegroup", newReplaceGroupNo);
            bomEntryDOC.add(masterCloneEntry);
        }

        return maxSeq;
    }

    private static String genReplaceGroupNo(int seq) {
        // Uniqueness rests on the ORM long id for the replace-plan entity; the suffix only records
        // the entry count at creation time.
        return ORM.create().genLongId(ENTITY_REPLACEPLAN) + "_" + seq;
    }

    /**
     * Copies the new_* replacement material, material id, version and auxiliary property onto the
     * row. Reference fields are set even when they are null, and then the extra unique fields are
     * copied.
     */
    private void setReplaceEntryMaterialInfo(DynamicObject opEntry, DynamicObject newEntry) {
        DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterial");
        DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterialid");
        DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryversion");
        DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryauxproperty");
        opEntry.set("entrymaterial", replaceMaterialInfo);
        opEntry.set("entrymaterialid", replaceMaterial);
        opEntry.set("entryversion", replaceVersion);
        opEntry.set("entryauxproperty", replaceAux);
        BatchBOMUtils.setExtFieldValue(this.extUniqueFields, opEntry, newEntry);
    }

    /**
     * Plain fields are copied only when the target row's type has them. The four child collections
     * are rebuilt instead of assigned, which replaces their rows rather than appending to them.
     */
    private void setEditPropData(List<String> propField, DynamicObject opEntry, DynamicObject newEntry, String opType) {
        DataEntityPropertyCollection properties = opEntry.getDynamicObjectType().getProperties();
        Set<String> excludeExtUniqueFields = BatchBOMUtils.getExtFields(this.extUniqueFields);

        for (String field : propField) {
            if (excludeExtUniqueFields.contains(field)) {
                continue;
            }
            if (!"qtyentry".equals(field) && !"setupentry".equals(field) && !StringUtils.equals("subentryentity", field) && !StringUtils.equals("workstationentry", field)) {
                if (properties.containsKey(field)) {
                    opEntry.set(field, newEntry.get(field));
                }
                continue;
            }
            Object opQtyEntryObj = opEntry.get(field);
            Object newQtyEntryObj = newEntry.get(field);
            if (opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                this.updateChildEntry((DynamicObjectCollection) opQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj, opType);
            }
        }

    }

    /**
     * Clears the target child rows and rebuilds one row per source row, copying every property the
     * target type defines. If properties is null, the target is left empty.
     */
    private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC, DynamicObjectCollection changeEntry, String type) {
        if (changeEntry != null && opQtyEntryDOC != null) {
            DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
            if (opQtyEntryDOC.size() > 0) {
                opQtyEntryDOC.clear();
            }

            for (DynamicObject dynamicObject : changeEntry) {
                if (properties != null) {
                    DynamicObject addRow = opQtyEntryDOC.addNew();
                    for (IDataEntityProperty proName : properties) {
                        addRow.set(proName, dynamicObject.get(proName));
                    }
                }
            }

        }
    }

    /**
     * Unlike updateChildEntry, this keeps the existing rows and appends copies, since it fills the
     * still-empty collections of a freshly added BOM row.
     */
    private void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
        if (newQtyEntry != null && bomQtyEntry != null) {
            DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();

            for (DynamicObject dynamicObject : newQtyEntry) {
                DynamicObject addRow = bomQtyEntry.addNew();

                for (IDataEntityProperty proName : properties) {
                    // The multilanguage property is not copied to the appended row; the pkid of
                    // each source locale row is cleared instead.
                    if (StringUtils.equals(proName.getName(), "multilanguagetext")) {
                        Object multiObj = dynamicObject.get(proName);
                        if (multiObj instanceof LocaleDynamicObjectCollection) {
                            LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                            for (DynamicObject multiDO : multiDOC) {
                                multiDO.set("pkid", null);
                            }
                        }
                    } else {
                        addRow.set(proName, dynamicObject.get(proName));
                    }
                }
            }

        }
    }
}
