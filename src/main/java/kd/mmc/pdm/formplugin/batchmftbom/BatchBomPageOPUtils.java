/*
 * Field states of the batch BOM change form per change type: which fields of a component row and
 * its detail tabs can be edited, and the tab buttons. An instance writes the changed-field content
 * of a run into the change log.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class BatchBomPageOPUtils {

    public BatchBomPageOPUtils(Map<Long, List<DynamicObject>> replacePlanBomEntryMap,
            Map<String, List<DynamicObject>> bomEntryRepalceMap) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Writes the changed-field text of the run into the log's content fields. */
    public void writeModifyContent(List<String> changeFieldList, DynamicObjectCollection changeRows,
            DynamicObject logDO, String contentField, String saveContentField) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    public static void inicotrolNewEntryStatus(IFormView view, IDataModel model, int rowIndex) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void inicotrolReplaceEntryStatus(IFormView view, IDataModel model, int rowIndex, String entityType,
            List<String> modifyField) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setControlNoEdit(IFormView view, int rowIndex, String containerKey, String entityType) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setNewControlStatus(boolean enable, IFormView view, int rowIndex) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setSetupEntryButton(IFormView view, boolean enable) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Unlocks the fields of modifyField (may be null) on the container. */
    public static void setGeneralControl(IFormView view, int rowIndex, List<String> modifyField, String containerKey,
            String entityType) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setQtyOrSetupEntryButton(IFormView view, List<String> modifyField, String type) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setConfigCodeEnable(IFormView view, int rowIndex, boolean enable) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void setExtFieldEdit(IFormView view, int rowIndex, String changeType,
            Map<String, String> extUniqueFields) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }
}
