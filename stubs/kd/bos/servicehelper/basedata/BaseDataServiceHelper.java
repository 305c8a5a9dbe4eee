// Stand-in for the host platform's base data service: unit conversions and base data queries over the in-memory store.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The bd_measureunitconv record (numerator, denominator) of that material and pair of units, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        return BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator", filter.toArray());
    }

    /** Base data is shared by all orgs here, so the org does not narrow the query. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, filter.toArray());
    }
}
