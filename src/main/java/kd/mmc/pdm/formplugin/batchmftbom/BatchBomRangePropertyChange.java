/*
 * Reactions of the batch BOM change form to edits: the detail tab of the focused row, a changed
 * material, and header controls enabled by change type. It works on the modify-field list the form
 * hands it before each change.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public final class BatchBomRangePropertyChange {

    private BatchBomRangePropertyChange() {
    }

    public static void setModifyField(List<String> modifyField) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Refreshes the field controls of the current detail tab (pageFlex may be null). */
    public static void updateTabPage(String pageFlex, boolean moveRow, IFormView view, IDataModel model) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    public static void entryMaterialChanged(IFormView view, IDataModel model, String propertyName, int rowIndex,
            DynamicObject oldValue, DynamicObject newValue, Long changeOrg, DynamicObject bomType) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Enables a control; row -1 means a header control. */
    public static void setContorlEnable(IFormView view, boolean enable, int row, String changeType, String fieldKey) {
        throw new UnsupportedOperationException("[batch form] not yet");
    }
}
