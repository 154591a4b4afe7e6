/*
 * Business rules of the batch BOM change: on the form, the rule and work-control defaults, the
 * material and feature-type defaults of a row and the detail tabs; in the run, the checks of a BOM
 * and a change row and the delete (E) and feature-type (F, G, H) changes applied to a BOM in memory.
 * Boolean checks named check* return true for a failure unless noted.
 */
package kd.mmc.pdm.business.mftbom.batch;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

public class BatchBomEditBusiness {

    public BatchBomEditBusiness() {
    }

    /** Queries the change's standard rule and work-control values and writes them to the page. */
    public void initRuleAndWorkControlV(IFormView view, String changeType) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** True when the material's manufacturing info does not fit the BOM type; the reason goes to msg. */
    public boolean checkBomMatMftInfo(DynamicObject bomType, DynamicObject changeRow, String changeType,
            StringBuilder msg, String opChangeType) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Applies a delete row (E) to the BOM; true on success. Fills the replace map. */
    public boolean handleDelEntry(DynamicObject bom, DynamicObject changeRow, StringBuilder msg,
            List<String> modifyField, String changeType, DynamicObject changeOrgDO) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Entries taken out of replace groups by handleDelEntry, keyed by BOM number. */
    public Map<String, List<DynamicObject>> getBomEntryRepalceMap() {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Applies a feature-type row (F, G, H) to the BOM; true on success. */
    public boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bom, DynamicObject changeRow,
            StringBuilder msg, List<String> modifyField, String changeType, DynamicObject changeOrgDO,
            Map<String, String> extUniqueFields) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** True when a configuration BOM that is not feature-configured would get option classes. */
    public boolean checkBomTypeEntryType(DynamicObject bom, String changeType) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** True when the change row's configuration matches none of the matched entries. */
    public boolean checkBomEntryConfCode(DynamicObject changeRow, DynamicObjectCollection matchedEntries) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** The wording of an operation type ("A" add, "C" replace) for messages. */
    public String getOpTypeMsg(String opType) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Fills the row's material-info field (targetField) and its dependents from the chosen material. */
    public void setEntryMaterialInfoByMaterial(IFormView view, IDataModel model, Long changeOrg,
            ChangeData changeData, String propertyName, String targetField, DynamicObject bomType) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Fills the row's defaults from the chosen feature type. */
    public void setDefaultValueByFeatureType(IDataModel model, ChangeData changeData, int rowIndex) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Non-empty text when the row's component is not legal for the BOM purpose. */
    public static String checkEntryLegal(String purpose, DynamicObject row, String opType) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Shows the match-control or characteristic-rule tab for the row (-1: none). */
    public static void showTabPage(IFormView view, IDataModel model, int entryRowIndex, String tabPageKey) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Shows the workstation tab for the row (-1: none). */
    public static void showTabPageWS(IFormView view, IDataModel model, int entryRowIndex) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }
}
