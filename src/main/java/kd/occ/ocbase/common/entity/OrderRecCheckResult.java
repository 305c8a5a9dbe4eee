/*
 * A mutable result of one order's receivable check; each getter returns what its setter stored.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;

/**
 * The receivable check of one sale order: its status, when the money is booked, and the amount used.
 */
public class OrderRecCheckResult {

    private long orderId;
    /**
     * RecCheckStatusEnum has only PAYMENT; this is null until set.
     */
    private RecCheckStatusEnum recCheckStatus;
    /**
     * SUBMIT ("1") or AUDIT ("2"); null until set.
     */
    private ControlTimeEnum updateMoneyTime;
    /**
     * Null rather than zero when no amount has been set.
     */
    private BigDecimal usedAmount;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public RecCheckStatusEnum getRecCheckStatus() {
        return recCheckStatus;
    }

    public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
        this.recCheckStatus = recCheckStatus;
    }

    public ControlTimeEnum getUpdateMoneyTime() {
        return updateMoneyTime;
    }

    public void setUpdateMoneyTime(ControlTimeEnum updateMoneyTime) {
        this.updateMoneyTime = updateMoneyTime;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }
}
