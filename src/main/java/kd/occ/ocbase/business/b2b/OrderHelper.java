package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;

/**
 * Price look-ups of B2B orders over the price policies (ocdbd_pricepolicy).
 */
public class OrderHelper {

    public static PriceFetchParam builderPriceFetchParam(long saleOrgId, long orderChannelId, long itemId,
            long auxptyId, long unitId, long currencyId) {
        PriceFetchParam param = new PriceFetchParam();
        param.setSaleOrgId(saleOrgId);
        param.setOrderChannelId(orderChannelId);
        param.setItemId(itemId);
        param.setAuxptyId(auxptyId);
        param.setUnitId(unitId);
        param.setCurrencyId(currencyId);
        return param;
    }

    /**
     * The org's own price (no sale channel).
     */
    public static BigDecimal getPrice(long saleOrgId, long orderChannelId, long itemId, long auxptyId,
            long unitId, long currencyId) {
        return getPrice(saleOrgId, orderChannelId, 0L, itemId, auxptyId, unitId, currencyId);
    }

    /**
     * The lowest price the seller (the sale channel, or the org when the channel is 0) gives the order
     * channel for the item, in that unit and currency, with this auxiliary property or none; 0 when there
     * is no such price.
     */
    public static BigDecimal getPrice(long saleOrgId, long orderChannelId, long saleChannelId, long itemId,
            long auxptyId, long unitId, long currencyId) {
        QFilter filter = new QFilter("owner", "=", saleChannelId == 0 ? saleOrgId : saleChannelId);
        filter.and("customer", "=", orderChannelId);
        filter.and("item", "=", itemId);
        filter.and("assistattr", "in", Arrays.asList(auxptyId, 0L));
        filter.and("unit", "=", unitId);
        filter.and("currency", "=", currencyId);
        return QueryServiceHelper.query("ocdbd_pricepolicy", "price", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("price")).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
    }
}
