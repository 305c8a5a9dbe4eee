package kd.occ.ocbase.common.item;

/**
 * An item's conversionfor: which way its assist quantity follows the base quantity.
 */
public enum ConversionDirection {

    FOR_EACH("1"),
    FOR_ASSISTUNIT("2");

    private final String conversionFor;

    ConversionDirection(String conversionFor) {
        this.conversionFor = conversionFor;
    }

    public String getConversionFor() {
        return conversionFor;
    }
}
