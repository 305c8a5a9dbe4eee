package kd.occ.ocbase.common.enums;

/**
 * Outcome of a sale order's receivable check.
 */
public enum RecCheckStatusEnum {

    PAYMENT
}
