/*
 * A plain mutable record of one rebate-account change, filled field by field through its setters.
 * An ISetAccountRecord hook receives the filled record together with its bill and may change any
 * field before booking. Bill type, bill entity, source bill and entry ids, currency, receiving
 * channel and org have setters but no getters in this class.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * One change to a rebate account pool, booked from a bill's receipt row.
 */
public class AccountRecord {

    private String billType;
    private String billEntity;
    private String sourceBillNo;
    private long channelId;
    private long sourceBillId;
    private long sourceEntryId;
    /**
     * An id, not an enum value; it reads 0 until it is set.
     */
    private long accountType;
    /**
     * Null, not zero, until setAmount is called.
     */
    private BigDecimal amount;
    private long currencyId;
    /**
     * Stored as given without copying, so later changes to the caller's list show through; null
     * until set.
     */
    private List<ItemSup> supList;
    private String poolType;
    private long receiveChannelId;
    private long customerId;
    private long orgId;
    private String updateType;
    /**
     * The only field that starts at a non-default value: a record occupies unless a caller sets
     * this to false.
     */
    private boolean updateOccupy = true;

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public long getAccountType() {
        return accountType;
    }

    public void setAccountType(long accountType) {
        this.accountType = accountType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public List<ItemSup> getSupList() {
        return supList;
    }

    public void setSupList(List<ItemSup> supList) {
        this.supList = supList;
    }

    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    public void setReceiveChannelId(long receiveChannelId) {
        this.receiveChannelId = receiveChannelId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public boolean isUpdateOccupy() {
        return updateOccupy;
    }

    public void setUpdateOccupy(boolean updateOccupy) {
        this.updateOccupy = updateOccupy;
    }
}
