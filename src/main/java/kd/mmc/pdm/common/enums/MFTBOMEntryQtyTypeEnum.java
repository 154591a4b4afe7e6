/*
 * Quantity types of a manufacturing BOM entry (field entryqtytype). STEP is the step ("阶梯")
 * quantity, whose code "C" the batch form tests directly.
 */
package kd.mmc.pdm.common.enums;

public enum MFTBOMEntryQtyTypeEnum {
    STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
