package kd.occ.ocbase.common.enums.occba;

/**
 * When an order's money is booked to the accounts: on submit or on audit.
 */
public enum ControlTimeEnum {

    SUBMIT("1"),
    AUDIT("2");

    private final String value;

    ControlTimeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
