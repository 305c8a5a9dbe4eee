/*
 * Exercises OrderProcessor against seeded sale-order data: which goods a seller may offer and at
 * what price, and the current user's cart rows. It also covers draft, submit and withdraw checks,
 * defaults, account occupation on submit and cancel, recently ordered and categorised goods, and
 * auxiliary-property flex ids. Promotions, supplements, pay status, and the splitting of order
 * discounts and knead amounts over lines are tested too. Each test runs seed(), logs in USER and
 * saves the records it needs, while orders built by record go to the processor unsaved. Numbers
 * are compared through same, so 100 equals 100.00.
 */
package kd.occ.ocbmall.business.order;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static kd.occ.ocbmall.example.MallExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.flex.*;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.*;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;

class OrderProcessorTest {

    /**
     * Ids of the records the tests add or refer to; COMBO is saved with itemtypeid 2 and enable
     * "0", and BANNED is the item under sale control.
     */
    static final long COFFEE = 6002L, BANNED = 6003L, COMBO = 6005L, OTHER_USER = 1002L, ORDER2 = 10002L,
            CUSTOMER = 5001L, BUYER = 2002L, REBATE = 5101L, PREPAY = 5102L, PAY_OFFSET = 5301L,
            PAYMENT_OFFSET = 1026781817216422912L;

    /**
     * JUnit makes a new test instance per test by default, so each test gets its own processor;
     * some methods are also called statically on the class.
     */
    private final OrderProcessor orders = new OrderProcessor();

    @BeforeEach
    void setUp() {
        seed();
        // Cart rows and sale customers belong to the logged-in user; tests switch to OTHER_USER to
        // see another user's view.
        RequestContext.login(USER);
        save("ocdbd_iteminfo", COFFEE, "name", "Coffee", "number", "C001", "enable", "1");
        save("ocdbd_iteminfo", BANNED, "name", "Banned", "enable", "1");
        save("ocdbd_iteminfo", COMBO, "name", "Gift box", "enable", "0", "itemtypeid", 2L); // combined goods
        // The org may not sell BANNED to the shop.
        save("ocdbd_itemnsalecontrol", 6103L, "saleorg", ORG, "salechannel", 0L, "orderchannel", SHOP, "item", BANNED,
                "enable", "1");
    }

    @Test
    void marketableGoodsAreTheEnabledUncontrolledItemsOfAnAuthorizedSeller() {
        // TEA and COFFEE, highest id first; BANNED is controlled, COMBO disabled.
        assertEquals(List.of(COFFEE, TEA), orders.getMarketableGoodsId(ORG, 0L, SHOP, null, 1, 10));
        // Page 2 of size 1 is the second item in that order.
        assertEquals(List.of(TEA), orders.getMarketableGoodsId(ORG, 0L, SHOP, null, 2, 1));
        assertEquals(0, ORM.openDataSets()); // each page's data set is closed, releasing its cursor
        // Counts the same two goods without paging.
        assertEquals(2, orders.getMarketableGoodsRecordCount(ORG, 0L, SHOP, null));
        // An extra filter narrows the goods to the item numbered T001.
        QFilter tea = new QFilter("number", "=", "T001");
        var page = orders.getMarketableGoodsPageResult(ORG, 0L, SHOP, tea, 1, 10);
        assertEquals(1, page.getCount());
        // Rows of the page result carry the item's thumbnail field.
        assertEquals("http://localhost/image/t001.png", page.getData().get(0).getString("thumbnail"));
        // The filters from getItemFilter select the same two items when run on ocdbd_iteminfo.
        assertEquals(2, items(orders.getItemFilter(ORG, 0L, SHOP)));
        // Nothing may be sold by a channel without an authorization.
        assertEquals(List.of(), orders.getMarketableGoodsId(ORG, 5502L, SHOP, null, 1, 10));
        // Count, list and filters all agree on no goods for channel 5502.
        assertEquals(0, orders.getMarketableGoodsRecordCount(ORG, 5502L, SHOP, null));
        assertTrue(orders.getMarketableGoods(ORG, 5502L, SHOP, null, 1, 10).isEmpty());
        assertEquals(0, items(orders.getItemFilter(ORG, 5502L, SHOP)));
    }

    private static int items(List<QFilter> filters) {
        // Applies all filters together on ocdbd_iteminfo and counts the rows.
        return QueryServiceHelper.query("ocdbd_iteminfo", "id", filters.toArray(new QFilter[0])).size();
    }

    @Test
    void goodsPricesComeFromTheCustomerPolicyThenTheGroupPolicyThenTheItemPrice() {
        // Puts SHOP in customer group 2401 of ORG, so the group's price policies apply to it.
        save("ocdbd_channel_authorize", 2302L, "authowner", ORG, "customer", SHOP, "customergroup", 2401L, "enable", "1");
        save("ocdbd_pricepolicy", 7202L, "owner", ORG, "customergroup", 2401L, "item", TEA, "price", d("90"));
        save("ocdbd_pricepolicy", 7203L, "owner", ORG, "customergroup", 2401L, "item", COFFEE, "price", d("50"));
        // Item prices for COFFEE and BANNED, the last fallback.
        save("mdr_item_price", 7301L, "customer", ORG, "itemid", COFFEE, "status", "1", "saleprice", d("40"));
        save("mdr_item_price", 7302L, "customer", ORG, "itemid", BANNED, "status", "1", "saleprice", d("20"));
        // SHOP's own TEA policy, only for assist attribute 5, the box unit and CURRENCY.
        save("ocdbd_pricepolicy", 7205L, "owner", ORG, "customer", SHOP, "item", TEA, "assistattr", 5L, "unit", BOX,
                "currency", CURRENCY, "price", d("100"));
        // For attribute 5: TEA's own 100 (before its 113 without attribute, and the group's 90); COFFEE's group
        // price without attribute (before its item price 40); BANNED's item price; 6004 has none.
        List<Map<String, String>> info = Stream.of(TEA, COFFEE, BANNED, 6004L)
                .map(item -> Map.of("item", item + "", "assistattr", "5")).collect(toList());
        // Rows are keyed by item; 6004 has no price and is absent, which leaves three entries.
        assertEquals(Map.of(TEA, d("100"), COFFEE, d("50"), BANNED, d("20")), orders.getGoodsPrice(info, ORG, SHOP)
                .stream().collect(toMap(row -> row.getLong("item"), row -> row.getBigDecimal("price"))));

        // Without an attribute, TEA's 113.
        assertEquals(d("113"), orders.getPrice(ORG, SHOP, TEA, 0L, BOX, CURRENCY));
        assertEquals(d("100"), orders.getPrice(ORG, SHOP, TEA, 5L, BOX, CURRENCY)); // min(100, 113)
        // A unit with no price gives ZERO, not null.
        assertEquals(BigDecimal.ZERO, orders.getPrice(ORG, SHOP, TEA, 0L, PIECE, CURRENCY));
        save("ocdbd_pricepolicy", 7204L, "owner", 5501L, "customer", SHOP, "item", TEA, "assistattr", 0L, "unit", BOX,
                "currency", CURRENCY, "price", d("95"));
        // The overload with owner 5501 finds only that owner's policy, 95.
        assertEquals(d("95"), orders.getPrice(ORG, SHOP, 5501L, TEA, 0L, BOX, CURRENCY));
        var param = orders.builderPriceFetchParam(ORG, SHOP, TEA, 0L, BOX, CURRENCY);
        // builderPriceFetchParam carries org, channel, item, unit and currency as given.
        assertEquals(List.of(ORG, SHOP, TEA, BOX, CURRENCY), List.of(param.getSaleOrgId(), param.getOrderChannelId(),
                param.getItemId(), param.getUnitId(), param.getCurrencyId()));
    }

    @Test
    void quickOrdersAddToOrReplaceTheCurrentUsersCartRows() {
        quickOrder("1", TEA, "3");
        // The second call adds to the TEA row and creates a COFFEE row.
        quickOrder("1", TEA, "2", COFFEE, "1");
        assertCart(TEA, "5", "60"); // 3 + 2 boxes, 36 + 24 pieces
        // Replacing sets the row to 4 boxes, 48 pieces, instead of adding.
        orders.replaceCartQtyByQuickOrder(SHOP, ORG, 0L, "1", List.of(quick(TEA, "4")));
        assertCart(TEA, "4", "48");
        List<String> both = List.of(TEA + "", COFFEE + "");
        assertEquals(2, orders.getCartData(both, SHOP, ORG, 0L, "1").size());
        // The array form takes the same arguments in another order and also finds one row per
        // item.
        assertEquals(2, orders.getCartArray(both, ORG, 0L, "1", SHOP).length);

        RequestContext.login(OTHER_USER);
        // OTHER_USER has no row, although USER's TEA row exists for the same shop and relation.
        assertNull(orders.getCartData(TEA, 0L, SHOP, ORG, 0L, "1"));
        quickOrder("1", TEA, "1");
        assertCart(TEA, "1", "12"); // a new row of this user
        // A filter alone reaches the rows of both users: one TEA row each.
        DynamicObjectCollection teaRows = orders.getCartData(new QFilter("item", "=", TEA));
        assertEquals(2, teaRows.size());
        // Rows come with the joined item name.
        assertEquals("Green tea", teaRows.get(0).getString("item.name"));
        RequestContext.login(USER);
        // USER's row kept its 4 boxes after the other user's order.
        assertCart(TEA, "4", "48");
    }

    @Test
    void cartRowsAreEditedAndDeletedById() {
        quickOrder("1", TEA, "1", COFFEE, "1");
        long tea = cartId(TEA, "1"), coffee = cartId(COFFEE, "1");
        orders.updateCartAuxptyById(tea, 77L);
        // After the change the row is found under auxpty 77, not 0.
        assertEquals(tea, orders.getCartData(TEA, 77L, SHOP, ORG, 0L, "1").getLong("id"));
        orders.updateCartQtyById(tea, d("9"));
        // A quantity alone leaves auxqty at the 12 of the first quick order.
        assertRow(cart(tea), "qty", "9", "auxqty", "12");
        orders.updateCartQtyById(tea, d("8"), d("96"));
        assertRow(cart(tea), "qty", "8", "auxqty", "96");
        orders.updateCartQtysById(tea, d("7"), d("84"), d("7"));
        // The three-quantity form sets qty, saleqty and baseqty.
        assertRow(cart(tea), "qty", "7", "saleqty", "84", "baseqty", "7");

        orders.deleteCartByIds(List.of(tea + ""), List.of(COFFEE + "")); // not the row's item: kept
        assertNotNull(cart(tea));
        // Without an item list the id alone decides.
        orders.deleteCartByIds(List.of(tea + ""), null);
        assertNull(cart(tea));
        orders.deleteCart(OTHER_USER, List.of(coffee + "")); // not that user's row: kept
        assertNotNull(cart(coffee));
        orders.deleteCart(USER, List.of(coffee + ""));
        assertNull(cart(coffee));

        quickOrder("1", TEA, "1");
        quickOrder("2", TEA, "1");
        // Only rows of relation "1" go; the relation "2" row stays.
        orders.deleteCartBySupplyRelation(SHOP, ORG, 0L, "1");
        assertNull(orders.getCartData(TEA, 0L, SHOP, ORG, 0L, "1"));
        assertNotNull(orders.getCartData(TEA, 0L, SHOP, ORG, 0L, "2"));
    }

    /** Quick-orders pairs of item and boxes (12 pieces a box) under the supply relation. */
    private void quickOrder(String supplyRelation, Object... itemsAndBoxes) {
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < itemsAndBoxes.length; i += 2) {
            rows.add(quick((Long) itemsAndBoxes[i], (String) itemsAndBoxes[i + 1]));
        }
        // All pairs go in one call for SHOP, ORG and channel 0.
        orders.saveCartByQuickOrder(SHOP, ORG, 0L, supplyRelation, rows);
    }

    private static DynamicObject quick(long item, String boxes) {
        // Each row has id 0 and auxpty 0; auxqty is boxes*12, so 3 boxes give 36.
        return record("quickorder", 0L, "item", item, "auxpty", 0L, "unit", BOX, "qty", d(boxes), "auxqty",
                d(boxes).multiply(d("12")));
    }

    private void assertCart(long item, String qty, String auxqty) {
        // Reads the current user's row for the item with auxpty 0 and relation "1", and compares
        // qty and auxqty.
        assertRow(orders.getCartData(item, 0L, SHOP, ORG, 0L, "1"), "qty", qty, "auxqty", auxqty);
    }

    private long cartId(long item, String supplyRelation) {
        return orders.getCartData(item, 0L, SHOP, ORG, 0L, supplyRelation).getLong("id");
    }

    private static DynamicObject cart(long id) {
        // Loads by id straight from ocepfp_cart, without user or relation filters; after a delete
        // this gives null.
        return BusinessDataServiceHelper.loadSingle(id, "ocepfp_cart");
    }

    @Test
    void onlyDraftOrdersAreSubmittedOrDeletedAndOnlySubmittedOnesWithdrawn() {
        // Saved with status C, not as a draft.
        save("ocbsoc_saleorder", ORDER2, "billno", "SO-0002", "orderstatus", "C");
        List<String> both = List.of(ORDER + "", ORDER2 + "");
        // null means every listed order may be deleted.
        assertNull(orders.checkDelete(List.of(ORDER)));
        // Only the failing order is named in the message.
        assertEquals("订单编号：SO-0002,不是暂存状态删除失败。", orders.checkDelete(List.of(ORDER, ORDER2)));
        assertEquals("订单编号：SO-0002,不是暂存状态提交失败。", orders.submitDemandOrder(both));
        assertEquals("A", status(ORDER)); // one failure stops all
        assertEquals("提交成功。", orders.submitDemandOrder(List.of(ORDER + "")));
        // Submitting moves ORDER from A to B; the withdraw below moves it back.
        assertEquals("B", status(ORDER));
        // ORDER2 is still C, so withdrawing both fails.
        assertEquals("订单编号：SO-0002,不是提交状态撤销失败。", orders.unSubmitDemandOrder(both));
        assertEquals("撤销成功。", orders.unSubmitDemandOrder(List.of(ORDER + "")));
        assertEquals("A", status(ORDER));
    }

    private static String status(long order) {
        return BusinessDataServiceHelper.loadSingle(order, "ocbsoc_saleorder").getString("orderstatus");
    }

    @Test
    void defaultsAreTheEnabledDefaultRecords() {
        // No order line type is default yet, which gives 0L rather than null.
        assertEquals(0L, orders.getDefaultOrderLineType());
        // Each kind gets one record the lookup must skip, either not default or disabled, beside
        // the one it must find.
        save("bos_billtype", 9601L, "billformid", "ocbsoc_saleorder", "isdefault", "0");
        save("bos_billtype", 9602L, "billformid", "ocbsoc_saleorder", "isdefault", "1");
        save("ocdbd_orderlinetype", 9701L, "isdefault", "1", "enable", "0");
        save("ocdbd_orderlinetype", 9702L, "isdefault", "1", "enable", "1");
        save("bd_warehouse", 9801L, "createorg", ORG, "enable", "0");
        save("bd_warehouse", 9802L, "createorg", ORG, "enable", "1");
        assertEquals(9602L, orders.getDefaultBillType("ocbsoc_saleorder").getLong("id"));
        assertEquals(9702L, orders.getDefaultOrderLineType());
        assertEquals(9802L, orders.getDefaultWarehouseId(ORG).getLong("id"));
        // Org 0 has no warehouse, so null.
        assertNull(orders.getDefaultWarehouseId(0L));
        // The default distribution mode comes from the seeded data.
        assertEquals("Delivery", orders.getDefaultDistributionMode().getString("name"));
    }

    @Test
    void submitOccupiesAndCancelReleasesTheAccounts() {
        DynamicObject[] order = {accountOrder("1")}; // payments booked on submit
        // The REBATE row uses 80 without an offset; the PREPAY row uses 60 with PAY_OFFSET, an
        // offset of type "2".
        recRow(order[0], REBATE, 0L, "80");
        recRow(order[0], PREPAY, PAY_OFFSET, "60");
        assertBalances("350", "300"); // 500 - 100 occupied - 50 used; 300
        List<String> billNos = new ArrayList<>();
        // Collects the source bill number of each account record that the static calls hand over.
        ISetAccountRecord hook = (record, bill) -> billNos.add(record.getSourceBillNo());
        // The instance overload takes a flag in place of a hook.
        orders.batchUpdateOccupyAmountBySubmit(order, false);
        assertBalances("270", "240"); // 80 more occupied; the payment's 60 used
        // Cancelling releases both the rebate occupation and the prepayment use.
        OrderProcessor.batchUpdateOccupyAmountByCancel(order, hook);
        assertBalances("350", "300");
        OrderProcessor.batchUpdateOccupyAmountBySubmit(order, hook);
        assertBalances("270", "240");
        orders.batchUpdateOccupyAmountByCancel(order, false);
        assertBalances("350", "300");
        // Only the two static calls take the hook, and each called it twice.
        assertEquals(List.of("SO-0001", "SO-0001", "SO-0001", "SO-0001"), billNos);
    }

    @Test
    void submitBooksOnlyPositiveUsedAmountsOnAnAccountAndLeavesCombinedGoodsOut() {
        DynamicObject order = accountOrder("2"); // payments booked on audit
        // A line type that ties lines to the REBATE account; the TEA and COMBO lines below have
        // it, COFFEE has none.
        save("ocdbd_orderlinetype", 5401L, "moneyaccountid", REBATE);
        DynamicObjectCollection goods = order.getDynamicObjectCollection("goodslist");
        set(row(goods), "itemid", TEA, "orderlinetypeid", 5401L);
        set(row(goods), "itemid", COMBO, "orderlinetypeid", 5401L);
        set(row(goods), "itemid", COFFEE);
        // Rebate rows of 80, -30 and 0 and a row without an account; of these, only the 80 is
        // booked.
        recRow(order, REBATE, 0L, "80");
        recRow(order, REBATE, 0L, "-30");
        recRow(order, REBATE, 0L, "0");
        recRow(order, 0L, 0L, "40");
        recRow(order, PREPAY, PAY_OFFSET, "60");
        List<AccountRecord> records = new ArrayList<>();
        OrderProcessor.batchUpdateOccupyAmountBySubmit(new DynamicObject[] {order}, (record, bill) -> records.add(record));
        // The hook sees the payment too, but it is dropped until audit.
        assertEquals(List.of(d("80"), d("60")), records.stream().map(AccountRecord::getAmount).collect(toList()));
        assertEquals(1, records.get(0).getSupList().size()); // TEA's line only
        // 500 - 100 - 50 - 80 = 270 for the rebate; the prepayment stays 300 until audit.
        assertBalances("270", "300");
    }

    /** The accounts of CUSTOMER (BUYER's customer), and an order balanced by BUYER without receipt rows. */
    private static DynamicObject accountOrder(String updateMoneyTime) {
        // A rebate account type A and a prepayment account type C.
        save("ocdbd_incentiveaccount", REBATE, "accounttype", "A");
        save("ocdbd_incentiveaccount", PREPAY, "accounttype", "C");
        // Rebate balance 500 with 100 occupied and 50 used; prepayment balance 300.
        save("occba_rebateaccount", 5201L, "customer", CUSTOMER, "accounttype", REBATE, "balance", d("500"),
                "occupyamount", d("100"), "usedamount", d("50"));
        save("occba_rebateaccount", 5202L, "customer", CUSTOMER, "accounttype", PREPAY, "balance", d("300"));
        // BUYER is a channel of CUSTOMER, and the order names BUYER as its balance channel.
        save("ocdbd_channel", BUYER, "customer", CUSTOMER);
        // The offset of type "2" used by the prepayment rows.
        save("ocdbd_receiptoffset", PAY_OFFSET, "type", "2");
        // Built but not saved.
        return record("ocbsoc_saleorder", ORDER, "billno", "SO-0001", "balancechannelid", BUYER, "updatemoneytime",
                updateMoneyTime);
    }

    private static void recRow(DynamicObject order, long accountType, long offset, String used) {
        set(row(order.getDynamicObjectCollection("recentryentity")), "accounttypeid", accountType, "receiptoffsetid",
                offset, "usedamount", d(used));
    }

    private void assertBalances(String rebate, String prepayment) {
        // Both balances are read for ORG and CUSTOMER and compared as decimals.
        same(rebate, orders.getRebateAcount(ORG, CUSTOMER));
        same(prepayment, orders.getPrepaymentAcount(ORG, CUSTOMER));
    }

    @Test
    void mostOrderedMarketableGoodsOfTheLastMonthComeFirst() {
        // Each past order is saved with one line per item, so a repeated item gives repeated
        // lines.
        pastOrder(20001L, 1, COFFEE, TEA);
        pastOrder(20002L, 2, COFFEE, BANNED);
        pastOrder(20003L, 40, TEA, TEA, TEA); // older than a month
        // Only the two recent orders count, with four lines.
        assertEquals(4, orders.getLastMonthOrderItemList(SHOP).size());
        List<JSONObject> shown = orders.getMostAmountOrderGoods(SHOP);
        // COFFEE, on two orders, comes before TEA on one; BANNED is not marketable to SHOP and is
        // left out.
        assertEquals(List.of("Coffee", "Green tea"), shown.stream().map(g -> g.getString("name")).collect(toList()));
        assertEquals("Sales org", shown.get(0).getString("saleCustomerName"));
    }

    /**
     * orderdate is now less whole days; daysAgo * 86_400_000L is long arithmetic, so 40 days does
     * not overflow an int.
     */
    private static void pastOrder(long id, int daysAgo, long... items) {
        DynamicObject order = record("ocbsoc_saleorder", id, "orderchannelid", SHOP, "saleorgid", ORG, "salechannelid",
                0L, "supplyrelation", "1", "orderdate", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
        for (long item : items) {
            set(row(order.getDynamicObjectCollection("goodslist")), "itemid", item);
        }
        // Saved so that the last-month queries can find it.
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    @Test
    void goodsByCategoryAreTheUsedMarketableOnesByLevel() {
        DynamicObjectCollection types = new DynamicObjectCollection();
        // Two item classes; only the row of unused has itemusestatus false.
        DynamicObject drinks = record("ocdbd_itemclass", 31L), unused = record("ocdbd_itemclass", 32L);
        typeRow(drinks, COFFEE, 2, true);
        typeRow(drinks, TEA, 1, true);
        typeRow(drinks, BANNED, 0, true);
        typeRow(unused, TEA, 1, false);
        types.addAll(List.of(drinks, unused));
        // The id list takes every row of every class, the unused TEA row included.
        assertEquals(List.of(TEA, TEA, COFFEE, BANNED), orders.getItemTypeGoodsIdList(types));
        // USER has one sale customer, keyed as ORG and channel 0.
        assertEquals(Set.of(ORG + "_0"), orders.getSaleCustomersMap().keySet());
        // BANNED is sale-controlled, so only TEA and COFFEE are marketable.
        assertEquals(Set.of(TEA, COFFEE), orders.getMarketableGoodsMap(SHOP, types).keySet());
        Map<Long, List<JSONObject>> shown = orders.getShowItemListGroupByType(SHOP, types);
        // Class 31 shows TEA at level 1 before COFFEE at level 2, without BANNED.
        assertEquals(List.of(TEA, COFFEE), shown.get(31L).stream().map(g -> g.getLong("id")).collect(toList()));
        assertEquals("Sales org", shown.get(31L).get(0).getString("saleCustomerName"));
        // Class 32 has only an unused row, so it keeps its key but shows nothing.
        assertTrue(shown.get(32L).isEmpty());
        RequestContext.login(OTHER_USER); // in no channel
        assertTrue(orders.getSaleCustomersMap().isEmpty());
    }

    private static void typeRow(DynamicObject type, long item, int level, boolean used) {
        set(row(type.getDynamicObjectCollection("itementity")), "item", item, "itemlevel", level, "itemusestatus", used);
    }

    @Test
    void materialAuxPropertiesAndTheFlexIdOfACombination() {
        // At first only f000030 has an aux property.
        save("bd_auxproperty", 8103L, "flexfield", "f000030");
        assertEquals(0L, orders.getAuxptyId(MATERIAL, colour(5L))); // f000018 and f000021 unknown: fails
        save("bd_auxproperty", 8101L, "flexfield", "f000018");
        save("bd_auxproperty", 8102L, "flexfield", "f000021");
        // The material uses aux properties 8101 and 8103, that is f000018 and f000030.
        DynamicObject material = record("bd_material", MATERIAL, "isuseauxpty", true);
        set(row(material.getDynamicObjectCollection("auxptyentry")), "auxpty", 8101L);
        set(row(material.getDynamicObjectCollection("auxptyentry")), "auxpty", 8103L);
        SaveServiceHelper.save(new DynamicObject[] {material});
        assertEquals(Set.of("f000018", "f000030"), orders.getFlexPropertyByMaterialId(MATERIAL).stream()
                .map(FlexProperty::getFlexField).collect(toSet()));
        // A material without aux entries gives an empty list.
        assertTrue(orders.getFlexPropertyByMaterialId(8002L).isEmpty());

        // With both fields known, the combination id is found and loaded from bd_flexauxprop.
        DynamicObject combination = BusinessDataServiceHelper.loadSingle(orders.getAuxptyId(MATERIAL, colour(5L)), "bd_flexauxprop");
        assertEquals(5L, combination.getLong("f000030"));
        // f000018 is filled even though colour gives a value only for f000030.
        assertEquals(889916683756616704L, combination.getLong("f000018"));
    }

    private static List<FlexEntireData.FlexData> colour(long value) {
        // One flex value for field f000030, in a list that can be changed.
        return new ArrayList<>(List.of(new FlexEntireData().new FlexData(FlexEntityMetaUtils.getFlexProperty("f000030"), value)));
    }

    @Test
    void unitsPromotionsKneadPriceFlagAndSupplements() {
        same("24", orders.unitConvert(d("2"), BOX, PIECE, MATERIAL)); // 12 pieces a box

        // One promotion line taking 12.5 off TEA on ORDER's bill.
        save("ocdpm_billpromotion", 8201L, "billentity", "ocbsoc_saleorder", "billid", ORDER, "promotionid", 8301L,
                "itemid", TEA, "discountamount", d("12.5"));
        List<PromotionDetailParams> promotions = orders.calculateBillPromotion(ORDER);
        assertEquals(1, promotions.size());
        assertEquals(TEA, promotions.get(0).getItemId());
        same("12.5", promotions.get(0).getDiscountAmount());

        // An unsaved item record with the knead flag set.
        DynamicObject kneaded = record("ocdbd_iteminfo", TEA, "iskneadprice", true);
        assertFalse(orders.getIsKneadPrice(ORG, kneaded)); // the org has no parameter yet
        save("ocdbd_customerparams", 8401L, "org", ORG, "iskneadprice", true);
        assertTrue(orders.getIsKneadPrice(ORG, kneaded));
        // False without the item flag, and also without an item.
        assertFalse(orders.getIsKneadPrice(ORG, record("ocdbd_iteminfo", COFFEE)));
        assertFalse(orders.getIsKneadPrice(ORG, null));

        // Two rebate accounts of CUSTOMER that differ only in channel, SHOP or BUYER.
        save("occba_rebateaccount", 8501L, "customer", CUSTOMER, "org", ORG, "channel", SHOP, "setcurrency", CURRENCY,
                "accounttype", REBATE);
        save("occba_rebateaccount", 8502L, "customer", CUSTOMER, "org", ORG, "channel", BUYER, "setcurrency", CURRENCY,
                "accounttype", REBATE);
        save("occba_supplement", 8601L, "rebateaccount", 8501L, "item", TEA, "supqty", d("10"));
        save("occba_supplement", 8602L, "rebateaccount", 8502L, "item", COFFEE, "supqty", d("4"));
        DynamicObjectCollection supplements = orders.getSupplementItemList(CUSTOMER, ORG, SHOP, CURRENCY, REBATE);
        // Only the supplement of SHOP's account.
        assertEquals(List.of(8601L), supplements.stream().map(s -> s.getLong("id")).collect(toList()));
        // Looked up by ids, each row carries the item's base unit.
        assertEquals(BOX, orders.getSupplementItemList(List.<Object>of(8601L)).get(0).getLong("item.baseunit"));
        // An empty id list gives null, not an empty collection.
        assertNull(orders.getSupplementItemList(List.of()));
    }

    @Test
    void payStatusAndReceivedTotalsFollowTheReceiptChecks() {
        save("ocdbd_receiptoffset", 5303L, "type", "3"); // manual: counts against the received total
        // Receivable 226 and no receipt rows.
        DynamicObject paid = record("ocbsoc_saleorder", ORDER, "sumreceivableamount", d("226"));
        // Receivable 100, money updated on audit, with a payment row of 30 and a manual row of 10.
        DynamicObject part = record("ocbsoc_saleorder", ORDER2, "updatemoneytime", "2", "sumreceivableamount", d("100"));
        recRow(part, 0L, PAYMENT_OFFSET, "30");
        recRow(part, 0L, 5303L, "10");
        // The third order has no check result.
        orders.saveSaleOrderPaystatus(List.of(paid, part, record("ocbsoc_saleorder", 10003L)),
                List.of(check(ORDER, RecCheckStatusEnum.PAYMENT, "100"), check(ORDER2, null, "50")));

        paid = BusinessDataServiceHelper.loadSingle(ORDER, "ocbsoc_saleorder");
        // A PAYMENT check of 100: paid, 100 received and 226 - 100 = 126 unreceived.
        assertRow(paid, "paystatus", "1", "updatemoneytime", "1", "sumrecamount", "100", "sumunrecamount", "126");
        // A receipt row is added to the paid order with this account type.
        assertEquals(1176015964144286720L,
                paid.getDynamicObjectCollection("recentryentity").get(0).getLong("accounttypeid_id"));
        // The existing payment row (no new one) takes 50, less 10 manual: 40 received; AUDIT already set stays.
        part = BusinessDataServiceHelper.loadSingle(ORDER2, "ocbsoc_saleorder");
        // 100 - 40 = 60 unreceived.
        assertRow(part, "paystatus", "0", "updatemoneytime", "2", "sumrecamount", "40", "sumunrecamount", "60");
        assertNull(BusinessDataServiceHelper.loadSingle(10003L, "ocbsoc_saleorder")); // no check: not saved
    }

    /**
     * Builds a check result with SUBMIT as control time and the used amount parsed from text.
     */
    private static OrderRecCheckResult check(long order, RecCheckStatusEnum status, String used) {
        OrderRecCheckResult result = new OrderRecCheckResult();
        result.setOrderId(order);
        result.setRecCheckStatus(status);
        result.setUpdateMoneyTime(ControlTimeEnum.SUBMIT);
        result.setUsedAmount(d(used));
        return result;
    }

    @Test
    void orderDiscountsAndKneadAmountsAreSplitOverTheLinesAndUndone() {
        // Tax prices 10, 30 and 20 give a receivable of 60, with 12 of a shared offset used.
        DynamicObject order = discountOrder("12", "10", "30", "20");
        // The third line below gets a set knead price of 4.999 a unit.
        DynamicObjectCollection lines = order.getDynamicObjectCollection("goodslist");
        set(lines.get(2), "isspecifykneadprice", true, "kneadprice", d("4.999"));
        DynamicObject[] both = {order};
        // Splits the used 12 over the lines and works out the knead amounts.
        orders.calRecDiscount(both);
        // 12 over receivable 60 by tax amount: 2.00, 6.00, and the rest 4.00, taken off the tax amounts.
        assertLines(lines, "recdiscount", "2", "6", "4");
        // 10 - 2, 30 - 6 and 20 - 4.
        assertLines(lines, "taxamount", "8", "24", "16");
        // Knead: 48 less the set-price line's 1 × 4.999 = 5.00 leaves 43, shared by standard amounts 10 : 30.
        assertLines(lines, "kneadtaxamount", "10.75", "32.25", "0");

        // Undoes both the split and the knead amounts.
        orders.CancelCalRecDiscount(both);
        assertLines(lines, "recdiscount", "0", "0", "0");
        assertLines(lines, "taxamount", "10", "30", "20");
        assertLines(lines, "kneadtaxamount", "0", "0", "0");
        // The received total stays 12, so 60 - 12 = 48 is unreceived.
        assertRow(order, "sumrecamount", "12", "sumunrecamount", "48");
        // Knead alone, with the discounts undone.
        orders.calculateKneadtaxamount(both);
        assertLines(lines, "kneadtaxamount", "13.75", "41.25", "0"); // 60 - 5 = 55 by 10 : 30
    }

    @Test
    void theLastLineTakesTheRemainderAndCombinedGoodsGetNoShare() {
        DynamicObject order = discountOrder("10", "10", "5", "10", "5");
        DynamicObjectCollection lines = order.getDynamicObjectCollection("goodslist");
        // The second line becomes the combined item.
        lines.get(1).set("itemid", COMBO);
        orders.calRecDiscount(new DynamicObject[] {order});
        // 10 × 10 / 30 = 3.33 twice; the last line takes 10 - 6.66 = 3.34, not its own 1.67.
        assertLines(lines, "recdiscount", "3.33", "0", "3.33", "3.34");
        // Knead leaves the combined line out: tax 6.67 + 6.67 + 1.66 = 15 by standard amounts 10 : 10 : 5.
        assertLines(lines, "kneadtaxamount", "6", "0", "6", "3");
    }

    /** The seeded order with a kneaded line of a box per tax price, worked out, and a shared offset used. */
    private static DynamicObject discountOrder(String used, String... taxPrices) {
        // Starts from the seeded ORDER but drops its lines.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(ORDER, "ocbsoc_saleorder");
        DynamicObjectCollection lines = order.getDynamicObjectCollection("goodslist");
        lines.clear();
        // The algorithm holds this order, so lines added later are seen by it.
        DemandOrderAlgorithmForOp algorithm = new DemandOrderAlgorithmForOp(order);
        for (String taxPrice : taxPrices) {
            // One box per line at tax rate 13, kneaded, with a sub row of quantity 1 that receives
            // the knead amount.
            DynamicObject line = set(row(lines), "itemid", TEA, "unitid", BOX, "qty", BigDecimal.ONE, "alterqty",
                    BigDecimal.ONE, "taxprice", d(taxPrice), "taxrate", d("13"), "ispresent", false, "iskneadprice", true);
            set(row(line.getDynamicObjectCollection("subentryentity")), "sub_qty", BigDecimal.ONE);
            // Recalculates the new last line as a qty change would, so its taxamount is
            // 1*taxprice.
            algorithm.calByEntryChange("qty", lines.size() - 1);
        }
        // An offset of type "1" for the shared receipt row.
        save("ocdbd_receiptoffset", 5304L, "type", "1");
        set(row(order.getDynamicObjectCollection("recentryentity")), "isshareoffset", true, "receiptoffsetid", 5304L,
                "usedamount", d(used));
        return order;
    }

    /** The field of each line (the knead amount: of its sub row). */
    private static void assertLines(DynamicObjectCollection lines, String field, String... expected) {
        for (int i = 0; i < expected.length; i++) {
            DynamicObject line = lines.get(i);
            // The knead amount is read from the line's first sub row, and other fields from the
            // line.
            same(expected[i], ("kneadtaxamount".equals(field)
                    ? line.getDynamicObjectCollection("subentryentity").get(0) : line).getBigDecimal(field));
        }
    }

    /** Pairs of field and value, all held as numbers or codes like "1". */
    private static void assertRow(DynamicObject row, String... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // An unset field fails here before it can be compared.
            assertNotNull(row.get(fieldsAndValues[i]), fieldsAndValues[i]);
            same(fieldsAndValues[i + 1], row.getBigDecimal(fieldsAndValues[i]));
        }
    }

    private static void same(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "8" equals 8.00.
        assertEquals(0, d(expected).compareTo(actual), expected + " expected, was " + actual);
    }

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }
}
