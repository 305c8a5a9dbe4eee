/*
 * A one-constant enum whose toString gives the stored checkbox text, so YES concatenates as "1".
 */
package kd.occ.ocbase.common.enums;

/**
 * A checkbox value as stored.
 */
public enum Checked {

    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
