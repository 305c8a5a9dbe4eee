/*
 * Reads one boolean of an org from its customer parameters, defaulting to false.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CustomerParamsUtil {

    /**
     * The org's knead-price parameter (ocdbd_customerparams.iskneadprice), false when the org has none.
     */
    public static boolean isKneadPrice(long saleOrgId) {
        // Fetches only the iskneadprice field of the parameters row whose org matches.
        DynamicObject params = QueryServiceHelper.queryOne("ocdbd_customerparams", "iskneadprice",
                new QFilter("org", "=", saleOrgId).toArray());
        // An org with no parameters row gives false instead of a null dereference.
        return params != null && params.getBoolean("iskneadprice");
    }
}
