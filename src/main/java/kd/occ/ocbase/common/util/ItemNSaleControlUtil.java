package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Filters on ocdbd_iteminfo for the items a seller (an org, or one of its sale channels) may sell to an
 * order channel: enabled items less those under an enabled not-for-sale control (ocdbd_itemnsalecontrol).
 */
public class ItemNSaleControlUtil {

    public static List<QFilter> getItemFilterBySaleOrg(long saleOrgId, long orderChannelId) {
        return getItemFilter(saleOrgId, 0L, orderChannelId);
    }

    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        return getItemFilter(saleOrgId, saleChannelId, orderChannelId);
    }

    /**
     * Null when no enabled channel authorization lets the seller sell to the order channel.
     */
    private static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        QFilter sellerFilter = new QFilter("saleorg", "=", saleOrgId);
        sellerFilter.and("salechannel", "=", saleChannelId);
        sellerFilter.and("orderchannel", "=", orderChannelId);
        sellerFilter.and("enable", "=", "1");
        if (QueryServiceHelper.queryOne("ocdbd_channel_authorize", "id", sellerFilter.toArray()) == null) {
            return null;
        }
        List<Long> controlledIds = QueryServiceHelper.query("ocdbd_itemnsalecontrol", "item", sellerFilter.toArray())
                .stream().map(r -> r.getLong("item")).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (!controlledIds.isEmpty()) {
            filters.add(new QFilter("id", "not in", controlledIds));
        }
        return filters;
    }
}
