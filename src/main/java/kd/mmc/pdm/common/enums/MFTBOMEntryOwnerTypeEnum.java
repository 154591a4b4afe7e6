/*
 * Owner types of a BOM entry (field entryownertype) that name an outside owner: supplier and
 * customer, with one-letter codes.
 */
package kd.mmc.pdm.common.enums;

public enum MFTBOMEntryOwnerTypeEnum {
    SUPPLIER("B"),
    CUSTOMER("C");

    private final String value;

    MFTBOMEntryOwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
