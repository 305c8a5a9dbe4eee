package kd.occ.ocbase.common.enums;

/**
 * Item types; the value is the id of the item type record.
 */
public enum GoodsTypeEnum {

    COMBINEGOODS("2");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
