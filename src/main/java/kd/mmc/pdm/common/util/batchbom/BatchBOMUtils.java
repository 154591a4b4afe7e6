/*
 * Helpers of the batch BOM change: the extension unique-field and ECO batch-size settings, duplicate
 * keys and messages, field lists of a modify or replace, derived dates, and the release of the BOM
 * locks a run took.
 */
package kd.mmc.pdm.common.util.batchbom;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;

public final class BatchBOMUtils {

    private BatchBOMUtils() {
    }

    /** The extension unique fields of BOM entries from the parameter store. */
    public static Map<String, String> getParamExtUniqueFields() {
        throw new UnsupportedOperationException("[batch form] not yet");
    }

    /** Appends the change row's extension-field values to the duplicate key. */
    public static void appendUniqueStr(Map<String, String> extUniqueFields, StringBuilder key, DynamicObject changeRow) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** BOMs per engineering-change document; always > 0. */
    public static int getParamBatchBOMEcoBatchSize() {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** Releases the "modify" locks on the BOMs that the run locked. */
    public static void batchReleaseMutex(DynamicObjectCollection boms) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry,
            MainEntityType dataEntityType, Map<String, String> extUniqueFields, String checkRepeat, String changeType) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** The invalid date an invalidate row (D) writes; may be null. */
    public static Date getInvalidityDateFromChangeEntry(DynamicObject changeRow) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** False when invalidDate lies outside the entry's valid/invalid range. */
    public static boolean checkInvalidDate(DynamicObject bomEntry, Date invalidDate) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** True when the extension unique fields of the BOM entry and the change row agree. */
    public static boolean checkExtUniqueFieldValue(Map<String, String> extUniqueFields, DynamicObject bomEntry,
            DynamicObject changeRow) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    public static List<String> getModifyFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
            DynamicObject bomInfo) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    public static List<String> getReplaceFieldList(List<String> modifyField, DataEntityPropertyCollection properties,
            DynamicObject bomInfo) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** The invalid date of the old replace group derived from the new row's valid date. */
    public static Date getNewEntryValidDate(Date validTime) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    public static void setExtFieldValue(Map<String, String> extUniqueFields, DynamicObject opEntry,
            DynamicObject newEntry) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }

    /** The names of the extension fields; never null. */
    public static Set<String> getExtFields(Map<String, String> extUniqueFields) {
        throw new UnsupportedOperationException("[batch run] not yet");
    }
}
