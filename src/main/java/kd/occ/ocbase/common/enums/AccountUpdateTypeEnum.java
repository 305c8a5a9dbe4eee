package kd.occ.ocbase.common.enums;

/**
 * How a record changes a rebate account: occupy or release an amount, use it or release the use.
 */
public enum AccountUpdateTypeEnum {

    amountOccupy("1"),
    amountRelease("2"),
    useAmount("3"),
    useAmountRelease("4");

    private final String value;

    AccountUpdateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
