/*
 * Lists the sellers that may supply the current user's channels.
 */
package kd.occ.ocbmall.business.channel;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

public class CustomerHelper {

    /**
     * The enabled channel authorizations whose order channel is one of the current user's channels.
     */
    public static DynamicObjectCollection getSaleCustomerById() {
        // First resolves the user's channels to their ids through the membership filter from
        // UserUtil.
        List<Long> channelIds = QueryServiceHelper.query("ocdbd_channel", "id",
                UserUtil.getCommonUserOwnersFilter().toArray()).stream().map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("enable", "=", "1");
        // Keeps only enabled authorizations whose order channel is one of those ids.
        filter.and("orderchannel", "in", channelIds);
        // Returns the sale org, the sale channel (0 when the org sells directly, as in the seeded
        // row), the supply relation and both names for each match.
        return QueryServiceHelper.query("ocdbd_channel_authorize",
                "saleorg,salechannel,supplyrelation,saleorg.name,salechannel.name", filter.toArray());
    }
}
