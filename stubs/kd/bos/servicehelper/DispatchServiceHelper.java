// Stand-in for the host platform's service dispatch: routes to the replacements of the other apps' services.
package kd.bos.servicehelper;

import java.util.List;

import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.RebateService;
import kd.occ.ocdpm.PromotionPolicyService;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        switch (app + "/" + service + "." + method) {
            case "occba/Occba_rebateService.getCollectAccountAmount":
                return RebateService.getCollectAccountAmount((String) args[0], (String) args[1]);
            case "occba/Occba_RebateAccountPoolService.updateRebateAccountPool":
                RebateService.updateRebateAccountPool((List<AccountRecord>) args[0]);
                return null;
            case "ocdpm/PromotionPolicyService.calculateBillPromotionPolicyResult":
                return PromotionPolicyService.calculateBillPromotionPolicyResult((String) args[0], (Long) args[1]);
            // Only these three services are served, by direct calls, ignoring cloud; the host
            // platform looks up any named service.
            default:
                throw new IllegalArgumentException("No such service: " + cloud + "/" + app + "/" + service + "." + method);
        }
    }
}
