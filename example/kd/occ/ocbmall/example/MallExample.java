// The start: does the host's part (a small database, a logged-in user) and calls a few jobs of the mall code.
package kd.occ.ocbmall.example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbmall.business.order.DemandOrderAlgorithmForOp;
import kd.occ.ocbmall.business.order.OrderProcessor;
import kd.occ.ocbmall.business.stock.InChannelProcessor;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;

/**
 * Runs the mall jobs against a small seeded store: seed fills the records, main logs in and calls
 * the cart, price, order, submit and inbound jobs, and the record, save, row and set helpers build
 * each record from key and value pairs.
 */
public class MallExample {

    /**
     * Fixed ids that the seeded records use as keys and as references to one another; USER and
     * MATERIAL are only ever referenced values and are never saved as record keys.
     */
    public static final long USER = 1001L, SHOP = 2001L, ORG = 3001L, CURRENCY = 4001L, TEA = 6001L,
            BOX = 7001L, PIECE = 7002L, MATERIAL = 8001L, WAREHOUSE = 9001L, ORDER = 10001L;

    /**
     * The order of steps matters: seed first so every lookup finds its rows, then log in, then run
     * jobs that read or change the seeded cart, order and shop.
     */
    public static void main(String[] args) {
        // Clears and refills the store, so each run starts from the same rows whatever an earlier
        // run saved.
        seed();
        // The channel-user row that seed writes ties USER to SHOP, so code that resolves the
        // current user's channels through RequestContext finds the shop only after this login.
        RequestContext.login(USER);
        OrderProcessor orders = new OrderProcessor();
        InChannelProcessor inbound = new InChannelProcessor();

        // An unsaved quick-order record that is handed straight to the cart job; its 36 pieces are
        // 3 boxes times the seeded 12/1 box-to-piece conversion.
        DynamicObject quickOrder = BusinessDataServiceHelper.newDynamicObject("quickorder");
        set(quickOrder, "item", TEA, "auxpty", 0L, "unit", BOX, "qty", new BigDecimal("3"), "auxqty", new BigDecimal("36"));
        // The same quick-order list is passed twice, so the cart read below shows how a second add
        // of the same item for the same shop and org combines with the first.
        orders.saveCartByQuickOrder(SHOP, ORG, 0L, "1", Collections.singletonList(quickOrder));
        orders.saveCartByQuickOrder(SHOP, ORG, 0L, "1", Collections.singletonList(quickOrder));
        // Reads the cart line back by item, no auxiliary property (0), shop and org to print its
        // quantity and pieces.
        DynamicObject cart = orders.getCartData(TEA, 0L, SHOP, ORG, 0L, "1");
        System.out.println("Cart after two quick orders of 3 boxes: qty " + cart.getBigDecimal("qty")
                + ", pieces " + cart.getBigDecimal("auxqty"));
        // The seeded price policy (owner ORG, customer SHOP, item TEA, no auxiliary property, BOX,
        // CURRENCY, 113) is the one row that matches these arguments.
        System.out.println("Best price of a box: " + orders.getPrice(ORG, SHOP, TEA, 0L, BOX, CURRENCY));

        // Loads the seeded order, which holds a single goods line of 2 boxes at a tax price of 113
        // and a tax rate of 13.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(ORDER, "ocbsoc_saleorder");
        // Row 0 of goodslist is the only goods line, so its qty change is the one the algorithm
        // recalculates.
        DynamicObject line = order.getDynamicObjectCollection("goodslist").get(0);
        set(line, "qty", new BigDecimal("5"), "alterqty", new BigDecimal("5"));
        // The algorithm works directly on this loaded record, so the fields printed below are read
        // from the same objects it changed.
        new DemandOrderAlgorithmForOp(order).calByChange(new DataChangeEvent("qty", line.getPkValue(), 0));
        System.out.println("Order line at 5 boxes: amount " + line.getBigDecimal("amount") + ", tax "
                + line.getBigDecimal("tax") + ", with tax " + line.getBigDecimal("taxamount")
                + "; order total " + order.getBigDecimal("totaltaxamount"));
        // submitDemandOrder receives only ids as text, so the recalculated values must be saved to
        // the store before it is called.
        SaveServiceHelper.save(new DynamicObject[] {order});
        System.out.println("Submit: " + orders.submitDemandOrder(Collections.singletonList(String.valueOf(ORDER))));
        // A second submit of the same id prints what the job returns for an order it has already
        // handled.
        System.out.println("Submit again: " + orders.submitDemandOrder(Collections.singletonList(String.valueOf(ORDER))));

        // The seeded rows these lookups can match are the shop's default warehouse, that
        // warehouse's default location, the shop's currency and sale org, the default inbound bill
        // type, and the channel function numbered 003.
        System.out.println("Inbound bill defaults for the shop: warehouse " + inbound.getWareHouseID(SHOP)
                + ", location " + inbound.getDefaultLocationId(WAREHOUSE) + ", currency "
                + inbound.getCurrencyID(SHOP) + ", sale org " + inbound.getSaleOrg(SHOP) + ", bill type "
                + inbound.getDefaultBillTypeId() + ", stock function " + inbound.inChannelStockFuncCheck(SHOP));
        // The seeded conversion for MATERIAL is 12 pieces per box (numerator 12, denominator 1),
        // and the piece unit has precision 2 with precisionaccount 1, which PrecisionAccountEnum
        // maps to half-up.
        System.out.println("2 boxes in pieces: " + InChannelProcessor.calculateDestQty(new BigDecimal("2"), MATERIAL, BOX, PIECE));
    }

    /** Empties the store and fills it as the host's database would hold this small mall. */
    public static void seed() {
        // Removes everything already in the store, so calling seed again rebuilds the same rows
        // instead of adding duplicates.
        MemoryStore.clear();
        // Links the login user to the shop; without this row the current user belongs to no
        // channel.
        save("ocdbd_channeluser", 1101L, "user", USER, "channel", SHOP);
        save("ocdbd_channelfunction", 2101L, "number", "003");
        // The shop is built unsaved because its channelfunctions row must be added before it is
        // saved.
        DynamicObject shop = record("ocdbd_channel", SHOP, "name", "Tea shop", "enable", "1", "status", "C",
                "isinnerorg", false, "saleorg", ORG, "currency", CURRENCY, "channeltype", 2201L);
        set(row(shop.getDynamicObjectCollection("channelfunctions")), "fbasedataid", 2101L);
        SaveServiceHelper.save(new DynamicObject[] {shop});
        save("ocdbd_channel_type", 2201L, "typeid", "D");
        save("bos_org", ORG, "name", "Sales org");
        // Lets the org itself sell to the shop: salechannel is 0 and supplyrelation is "1", not
        // ChannelSupplyRelation.SUPPLY_CHANNEL's "2", and an item filter built with sale channel 0
        // matches this row.
        save("ocdbd_channel_authorize", 2301L, "saleorg", ORG, "salechannel", 0L, "orderchannel", SHOP,
                "supplyrelation", "1", "enable", "1");
        // Amounts in this currency carry 2 decimals.
        save("bd_currency", CURRENCY, "name", "CNY", "amtprecision", 2);
        // The box is the item's order, base and stock unit and the piece is its assist unit, so
        // every quantity conversion in the example runs from boxes to pieces.
        save("ocdbd_iteminfo", TEA, "name", "Green tea", "number", "T001", "enable", "1", "thumbnail", "t001.png",
                "orderunit", BOX, "baseunit", BOX, "stockunit", BOX, "assistunit", PIECE, "material", MATERIAL);
        // The box has precision 0, so box quantities are whole; the piece has precision 2.
        save("bd_measureunits", BOX, "name", "box", "precision", 0, "precisionaccount", 1);
        save("bd_measureunits", PIECE, "name", "piece", "precision", 2, "precisionaccount", 1);
        save("bd_measureunitconv", 7101L, "material", MATERIAL, "srcunit", BOX, "desunit", PIECE,
                "numerator", 12, "denominator", 1);
        save("ocdbd_pricepolicy", 7201L, "owner", ORG, "customer", SHOP, "item", TEA, "assistattr", 0L,
                "unit", BOX, "currency", CURRENCY, "price", new BigDecimal("113"));
        // The shop's only warehouse is marked default and has locations enabled, so the
        // default-location lookup has a location to find.
        save("ococic_warehouse", WAREHOUSE, "ownerchannelid", SHOP, "isdefault", true, "enable", "1",
                "status", "C", "enablelocation", true);
        save("ococic_location", 9101L, "warehouseid", WAREHOUSE, "isdefault", true, "enable", "1");
        save("ocdbd_receiptoffset", 1026781817216422912L, "type", "1");
        save("ocdbd_incentiveaccount", 1176015964144286720L, "accounttype", "C");
        save("ocdbd_distributionmode", 926596971228197888L, "name", "Delivery");
        // The one enabled, default bill type for the channel inbound form.
        save("bos_billtype", 9501L, "billformid", "ococic_channelinbill", "number", "ococic_in_sys001",
                "enable", "1", "status", "C", "isdefault", "1");
        // The order header is built unsaved so that its currency references and goods line can be
        // attached before the single save below.
        DynamicObject order = record("ocbsoc_saleorder", ORDER, "billno", "SO-0001", "orderstatus", "A",
                "hastax", true, "exchangerate", BigDecimal.ONE);
        // The currency is set as a loaded record, not an id, so that reads through the reference
        // find its amtprecision.
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(CURRENCY, "bd_currency");
        set(order, "settlecurrency", currency, "basecurrency", currency);
        set(row(order.getDynamicObjectCollection("goodslist")), "itemid", TEA, "unitid", BOX, "materialid", MATERIAL,
                "baseunitid", BOX, "qty", new BigDecimal("2"), "alterqty", new BigDecimal("2"),
                "taxprice", new BigDecimal("113"), "taxrate", new BigDecimal("13"), "ispresent", false);
        // The order's goods line is saved together with its header.
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /** A new record of the entity with the given id and fields, not yet saved. */
    public static DynamicObject record(String entity, long id, Object... fields) {
        // The id is set before the pairs, so an "id" pair among the fields would replace it.
        return set(set(BusinessDataServiceHelper.newDynamicObject(entity), "id", id), fields);
    }

    /**
     * Builds the record with record and saves it as a one-element batch; returns the same object
     * that was saved.
     */
    public static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject record = record(entity, id, fields);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** A new row added to the entry. */
    public static DynamicObject row(DynamicObjectCollection entry) {
        // The new row takes the entry's own type and is appended at the end; it is stored only
        // when its owning record is saved.
        DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
        entry.add(row);
        return row;
    }

    /**
     * Reads the fields as key and value pairs and returns the target for chaining; no pairs leaves
     * it unchanged, an odd count fails at the last key's missing value, and a non-String key fails
     * on the cast.
     */
    public static DynamicObject set(DynamicObject target, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            target.set((String) fields[i], fields[i + 1]);
        }
        return target;
    }
}
