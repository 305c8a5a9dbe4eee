package kd.occ.ocbase.common.enums;

/**
 * The rebate account pool a record books to: a sale channel's, or the brand owner's (org and customer).
 */
public enum AccountPoolTypeEnum {

    CHANNEL("1"),
    BRANDS("2");

    private final String value;

    AccountPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
