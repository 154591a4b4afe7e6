/*
 * Material attributes of a BOM entry (field entrymaterialattr): self-made, outsourced-processing,
 * purchased and phantom parts, with one-letter codes.
 */
package kd.mmc.pdm.common.enums;

public enum MaterialAttrEnum {
    FABRICATEDPART("A"),
    EXTERNALPROCESSINPART("B"),
    PURCHASEDPART("C"),
    PHANTOMPART("D");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
