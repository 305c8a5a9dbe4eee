package kd.occ.ocbase.common.status;

/**
 * A sale order's paystatus: received or not.
 */
public enum SaleOrderReceStatus {

    ALREADY_RECE("1"),
    NO_RECE("0");

    private final String flagStr;

    SaleOrderReceStatus(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
