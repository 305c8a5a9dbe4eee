// Stand-in for the ocdpm app's promotion policy service: no promotion engine, only the promotion details stored for the bill.
package kd.occ.ocdpm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PromotionPolicyService {

    /** The ocdpm_billpromotion records of that bill as maps promotionId / itemId / discountAmount. */
    public static List<Map<String, Object>> calculateBillPromotionPolicyResult(String entity, Long billId) {
        QFilter filter = new QFilter("billentity", "=", entity).and("billid", "=", billId);
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdpm_billpromotion", "promotionid,itemid,discountamount", filter.toArray())) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("promotionId", row.getLong("promotionid"));
            detail.put("itemId", row.getLong("itemid"));
            detail.put("discountAmount", row.getBigDecimal("discountamount"));
            details.add(detail);
        }
        return details;
    }
}
