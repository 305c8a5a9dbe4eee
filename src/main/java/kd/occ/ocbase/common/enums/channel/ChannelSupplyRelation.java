package kd.occ.ocbase.common.enums.channel;

/**
 * Who supplies an order channel: a sale channel (rather than the sale org itself).
 */
public enum ChannelSupplyRelation {

    SUPPLY_CHANNEL("2");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
