// Stand-in for the occba app's rebate services (Occba_rebateService, Occba_RebateAccountPoolService) over the in-memory store.
package kd.occ.occba;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

public class RebateService {

    /** {"data":{"totalAmount": x}}: balance - occupyamount - usedamount summed over the customer's accounts of that type code. */
    public static JSONObject getCollectAccountAmount(String customerId, String accountTypeCode) {
        QFilter filter = new QFilter("customer", "=", customerId).and("accounttype.accounttype", "=", accountTypeCode);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject account : QueryServiceHelper.query("occba_rebateaccount", "balance,occupyamount,usedamount", filter.toArray())) {
            total = total.add(account.getBigDecimal("balance")).subtract(account.getBigDecimal("occupyamount"))
                    .subtract(account.getBigDecimal("usedamount"));
        }
        JSONObject data = new JSONObject();
        data.put("totalAmount", total);
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    /** Books each record on the account of its type and of its customer (brands pool) or channel (channel pool). */
    public static void updateRebateAccountPool(List<AccountRecord> records) {
        for (AccountRecord record : records) {
            QFilter filter = new QFilter("accounttype", "=", record.getAccountType());
            if (AccountPoolTypeEnum.BRANDS.getValue().equals(record.getPoolType())) {
                filter.and("customer", "=", record.getCustomerId());
            } else {
                filter.and("channel", "=", record.getChannelId());
            }
            DynamicObject account = BusinessDataServiceHelper.loadSingle("occba_rebateaccount", "occupyamount,usedamount", filter.toArray());
            if (account == null) {
                continue;
            }
            BigDecimal occupy = account.getBigDecimal("occupyamount");
            BigDecimal used = account.getBigDecimal("usedamount");
            BigDecimal amount = record.getAmount();
            String updateType = record.getUpdateType();
            if (AccountUpdateTypeEnum.amountOccupy.getValue().equals(updateType)) {
                occupy = occupy.add(amount);
            } else if (AccountUpdateTypeEnum.amountRelease.getValue().equals(updateType)) {
                occupy = occupy.subtract(amount);
            } else if (AccountUpdateTypeEnum.useAmount.getValue().equals(updateType)) {
                used = used.add(amount);
                occupy = record.isUpdateOccupy() ? occupy.subtract(amount) : occupy;
            } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equals(updateType)) {
                used = used.subtract(amount);
                occupy = record.isUpdateOccupy() ? occupy.add(amount) : occupy;
            }
            account.set("occupyamount", occupy);
            account.set("usedamount", used);
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
    }
}
