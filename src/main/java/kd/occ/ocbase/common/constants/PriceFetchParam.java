/*
 * A mutable holder filled by OrderHelper.builderPriceFetchParam from six ids, one setter each.
 * Each getter returns what its setter stored, and a field that was never set reads 0.
 */
package kd.occ.ocbase.common.constants;

/**
 * The values of one price query: sale org, order channel, item, auxiliary property, unit and currency.
 */
public class PriceFetchParam {

    private long saleOrgId;
    private long orderChannelId;
    private long itemId;
    /**
     * In price policies, an assistattr of 0 means no auxiliary property, and OrderHelper.getPrice
     * accepts those rows alongside the given id.
     */
    private long auxptyId;
    private long unitId;
    private long currencyId;

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public void setSaleOrgId(long saleOrgId) {
        this.saleOrgId = saleOrgId;
    }

    public long getOrderChannelId() {
        return orderChannelId;
    }

    public void setOrderChannelId(long orderChannelId) {
        this.orderChannelId = orderChannelId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
}
