/*
 * Finds the warehouses an org created that are still enabled.
 */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleOrderUtil {

    /**
     * Ids of the enabled warehouses created by the org, in query order.
     */
    public static Set<Long> getWarehouseIdByStockOrgId(long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and("enable", "=", "1");
        // A LinkedHashSet keeps query order and drops repeated ids; an org with no enabled
        // warehouse gives an empty set.
        return QueryServiceHelper.query("bd_warehouse", "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
