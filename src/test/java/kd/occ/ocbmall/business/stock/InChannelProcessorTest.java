/*
 * Exercises InChannelProcessor's lookups for a channel's inbound stock bill against records saved
 * into the example mall before each test. Each test saves the records it needs with save(...), or
 * builds records with entry rows through record, row and set, and then asserts the ids, lists,
 * flags and quantities the processor returns. The later tests pin the fallbacks: records that are
 * disabled or unaudited are left out, missing or zero ids give 0, null or an empty list, and
 * conversions without a usable rate give zero. The logged-in user is shared state, since the
 * channel range depends on it.
 */
package kd.occ.ocbmall.business.stock;

import static kd.occ.ocbmall.example.MallExample.*;
import static kd.occ.ocbmall.business.stock.InChannelProcessor.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InChannelProcessorTest {

    /**
     * Fixed ids for the records these tests save; 5999 is used both as SUPPLY's sale org and as an
     * id that matches no item, unit or bill type.
     */
    static final long SUPPLY = 5001L, INNER = 5002L, GROUP = 5101L, KG = 5102L, DOWN = 5103L, UP = 5104L,
            ITEM = 5201L, LOT = 5301L, SN = 5401L, AUX = 5501L;

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own processor.
     */
    final InChannelProcessor p = new InChannelProcessor();

    /** The example's mall, plus a supply channel authorized for the shop and a lot- and serial-managed item. */
    @BeforeEach
    void setUp() {
        seed();
        // Logs in before any lookup, because getInChannelFilterRage reads the current user; the
        // disabled-records test switches to user 1002 to check that.
        RequestContext.login(USER);
        save("ocdbd_channel_type", 5011L, "typeid", "E");
        // SUPPLY is enabled and audited (status C) and has a channel type whose typeid is E, so
        // getsellOrgChannelId cannot answer with SUPPLY itself; its sale org 5999 is never saved
        // in bos_org.
        save("ocdbd_channel", SUPPLY, "enable", "1", "status", "C", "channeltype", 5011L, "saleorg", 5999L);
        // This enabled authorization makes SUPPLY a sale channel for SHOP under ORG, which
        // preSetSupplyChannelId and getSupplyChannelFilterIds depend on.
        save("ocdbd_channel_authorize", 5012L, "saleorg", ORG, "salechannel", SUPPLY, "orderchannel", SHOP,
                "enable", "1");
        save("bd_measureunitgroup", GROUP);
        // KG has precision 2 and precisionaccount 1, which the conversion test expects to mean
        // rounding half-up to two places.
        save("bd_measureunits", KG, "group", GROUP, "precision", 2, "precisionaccount", 1);
        save("ocdbd_iteminfo", ITEM, "name", "Oolong", "modelnum", "M-1", "stockunit", BOX, "baseunit", KG,
                "assistunit", PIECE, "serialunit", 5105L, "material", MATERIAL, "costprice", new BigDecimal("8.50"),
                "enablelot", true, "enableserial", true);
        // The lot and the serial number carry AUX, so a filter on auxptyid = AUX keeps them and
        // drops the later ones with 5502.
        save("ococic_lot", LOT, "itemid", ITEM, "number", "L1", "enable", "1", "auxptyid", AUX);
        save("ococic_snmainfile", SN, "itemid", ITEM, "number", "SN1", "auxptyid", AUX);
    }

    @Test
    void inboundBillDefaultsForChannel() {
        save("ococic_channelinbill", 5601L, "billno", "IN-1", "inchannelid", SHOP, "supplychannelid", SUPPLY);
        save("ococic_stocktype", 5701L, "name", "普通", "enable", "1", "ispreset", "1");
        save("ococic_stockstatus", 5702L, "name", "可用", "enable", "1", "ispreset", "1");
        // getSupplyChannelId returns the inbound bill record whose inchannelid is SHOP, not an id,
        // so its fields are read from it.
        DynamicObject bill = p.getSupplyChannelId(SHOP);
        assertEquals("IN-1", bill.getString("billno"));
        assertEquals(SUPPLY, bill.getLong("supplychannelid"));
        // authorized sale channels are 0 (the org's own row) and SUPPLY; only SUPPLY is an enabled channel
        assertEquals(SUPPLY, p.preSetSupplyChannelId(SHOP));
        assertEquals(CURRENCY, p.getCurrencyID(SHOP));
        assertEquals(WAREHOUSE, p.getWareHouseID(SHOP));
        assertEquals(WAREHOUSE, getDefaultWareHouseIdByChannelId(SHOP));
        assertEquals(9101L, p.getDefaultLocationId(WAREHOUSE));
        assertTrue(p.whetherEnableWarehouseLocation(WAREHOUSE));
        assertEquals(ORG, p.getSaleOrg(SHOP));
        assertEquals(SHOP, p.getsellOrgChannelId(SHOP, ORG)); // the shop's type is D: the shop itself
        // Both records are enabled and preset, which is what getStockType and getStockStatus are
        // expected to pick.
        assertEquals(5701L, p.getStockType());
        assertEquals(5702L, p.getStockStatus());
        assertEquals(9501L, p.getDefaultBillTypeId());
        assertTrue(p.getInWay(9501L));
        assertTrue(p.inChannelStockFuncCheck(SHOP));
    }

    @Test
    void itemFacts() {
        assertEquals(BOX, p.getStockUnit(ITEM));
        assertEquals(BOX, p.getunitId(ITEM));
        assertEquals(KG, p.getBaseunitId(ITEM));
        assertEquals(KG, p.getStockBaseUnit(ITEM));
        assertEquals(PIECE, p.getAssistUnit(ITEM));
        assertEquals(5105L, p.getSerialUnit(ITEM));
        // getSerialValue returns the stored serialunit whatever the flag, unlike getSerialUnit.
        assertEquals(5105L, p.getSerialValue(ITEM));
        assertEquals(GROUP, p.getItemUnitGroupId(ITEM)); // read through the base unit KG
        assertEquals(MATERIAL, p.getMaterialId(ITEM));
        assertEquals(MATERIAL, p.getMaterial(ITEM));
        assertEquals(new BigDecimal("8.50"), p.getPrice(ITEM));
        assertEquals("Oolong", p.getItemName(ITEM));
        assertEquals("M-1", p.getItemModel(ITEM));
        assertTrue(p.whetherEnableLot(ITEM));
        assertTrue(p.whetherEnableSEQ(ITEM));
    }

    @Test
    void pickerRanges() {
        save("ococic_lot", 5302L, "itemid", ITEM, "number", "L2", "enable", "1", "auxptyid", 5502L);
        save("ococic_snmainfile", 5402L, "itemid", ITEM, "number", "SN2", "auxptyid", 5502L);
        DynamicObject notUsers = record("ocdbd_channel", 5005L, "enable", "1", "status", "C");
        set(row(notUsers.getDynamicObjectCollection("channelfunctions")), "fbasedataid", 2101L); // number 003
        // Channel 5005 has function 003 but no channel-user record, so it stays out of
        // getInChannelFilterRage; only SHOP remains.
        SaveServiceHelper.save(new DynamicObject[] {notUsers});
        QFilter aux = new QFilter("auxptyid", "=", AUX);
        assertEquals(List.of(WAREHOUSE), p.getWareHouseFilter(SHOP));
        assertEquals(List.of(9101L), p.getLocationIdFilter(WAREHOUSE));
        assertEquals(List.of(SUPPLY), p.getSupplyChannelFilterIds(SHOP));
        assertEquals(List.of(ORG), p.getSaleOrgFilterIds(SHOP));
        // Without an extra filter both enabled lots of ITEM come back, in the order they were
        // saved.
        assertEquals(List.of(LOT, 5302L), p.filterLotIdByItemId(ITEM));
        assertEquals(List.of(LOT), p.filterLotIdByItemId(ITEM, aux));
        assertEquals(List.of(SN), p.filterSQNIdByItemId(ITEM, aux));
        assertEquals(List.of(9501L), p.filterBillTypeByBillFormId("ococic_channelinbill"));
        assertEquals(List.of(SHOP), p.getInChannelFilterRage());
        assertEquals(List.of(KG), p.getUnitFilterRange(GROUP, ITEM, MATERIAL)); // BOX and PIECE have no group
    }

    @Test
    void lotsAndSerialNumbers() {
        // An inbound bill with three entry rows, TEA, ITEM and TEA, so getItemIds is expected to
        // keep the repeated TEA.
        DynamicObject bill = record("ococic_channelinbill", 5601L);
        for (long item : new long[] {TEA, ITEM, TEA}) {
            set(row(bill.getDynamicObjectCollection("billentry")), "itemid", item);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        save("ococic_snmainfile", 5402L, "itemid", ITEM, "number", "SN2");
        // The item id is passed as a string here, while getIdByItemIdAndLotNumber takes the long.
        assertTrue(p.checkLotNumberExist("L1", String.valueOf(ITEM)));
        assertEquals(LOT, p.getIdByItemIdAndLotNumber(ITEM, "L1"));
        assertEquals("L1", p.getLotDateCollection(LOT).getString("number"));
        // Filtering by the set {SN1} must return only SN1's record even though SN2 exists for the
        // same item.
        DynamicObjectCollection serials = p.filterSEQbySEQNum(Set.of("SN1"));
        assertEquals(1, serials.size());
        assertEquals(SN, serials.get(0).getLong("id"));
        assertEquals(List.of(TEA, ITEM, TEA), p.getItemIds()); // one per entry line, repeats kept
    }

    @Test
    void unitConversionRoundedToTargetUnit() {
        // Rate numerator 1 over denominator 3 gives 1/3, which getUnitRateConv is expected to
        // return at ten places: 0.3333333333.
        save("bd_measureunitconv", 5121L, "material", MATERIAL, "srcunit", BOX, "desunit", KG,
                "numerator", 1, "denominator", 3);
        save("bd_measureunits", DOWN, "precision", 2, "precisionaccount", 2);
        save("bd_measureunits", UP, "precision", 1, "precisionaccount", 3);
        assertEquals(new BigDecimal("0.3333333333"), getUnitRateConv(MATERIAL, BOX, KG));
        // 5 x 0.3333333333 = 1.6666666665, KG keeps 2 places half-up
        assertEquals(new BigDecimal("1.67"), calculateDestQty(new BigDecimal("5"), MATERIAL, BOX, KG));
        // DOWN has precisionaccount 2: 1.6666666665 truncates to 1.66; UP has precisionaccount 3
        // and precision 1: 1.3333333332 rounds up to 1.4.
        assertEquals(new BigDecimal("1.66"), dealWithprecision(DOWN, new BigDecimal("1.6666666665")));
        assertEquals(new BigDecimal("1.4"), dealWithprecision(UP, new BigDecimal("1.3333333332")));
    }

    @Test
    void disabledOrUnauditedRecordsAreLeftOut() {
        long shop2 = 5003L;
        // Warehouse 5801 is disabled and 5802 is enabled but unaudited (status A), so shop2 is
        // expected to have no warehouse at all.
        save("ococic_warehouse", 5801L, "ownerchannelid", shop2, "isdefault", true, "enable", "0", "status", "C");
        save("ococic_warehouse", 5802L, "ownerchannelid", shop2, "isdefault", true, "enable", "1", "status", "A");
        save("ococic_location", 5811L, "warehouseid", 5802L, "isdefault", true, "enable", "0");
        save("ocdbd_channel", 5004L, "enable", "0");
        // Both authorizations for shop2 are disabled, so neither its supply channels nor its sale
        // orgs are found.
        save("ocdbd_channel_authorize", 5014L, "salechannel", 5004L, "orderchannel", shop2, "enable", "0");
        save("ocdbd_channel_authorize", 5015L, "saleorg", ORG, "salechannel", 0L, "orderchannel", shop2,
                "enable", "0");
        save("ococic_lot", 5303L, "itemid", TEA, "number", "L9", "enable", "0");
        // Re-saving 9501 as unaudited, with 5901 disabled, leaves no usable bill type for the
        // inbound bill form, so the default becomes 0.
        save("bos_billtype", 9501L, "billformid", "ococic_channelinbill", "enable", "1", "status", "A",
                "isdefault", "1");
        save("bos_billtype", 5901L, "billformid", "ococic_channelinbill", "enable", "0", "status", "C",
                "isdefault", "1");
        save("ocdbd_channeluser", 5016L, "user", 1002L, "channel", SUPPLY);
        assertEquals(0L, p.getWareHouseID(shop2));
        assertEquals(0L, getDefaultWareHouseIdByChannelId(shop2));
        assertEquals(List.of(), p.getWareHouseFilter(shop2));
        assertFalse(p.whetherEnableWarehouseLocation(5802L));
        assertEquals(0L, p.getDefaultLocationId(5802L));
        assertEquals(List.of(), p.getLocationIdFilter(5802L));
        assertEquals(0L, p.preSetSupplyChannelId(shop2)); // its only sale channel 5004 is disabled
        assertEquals(List.of(), p.getSupplyChannelFilterIds(shop2));
        assertEquals(List.of(), p.getSaleOrgFilterIds(shop2));
        assertEquals(List.of(), p.filterLotIdByItemId(TEA));
        // A null extra filter is accepted and gives the same empty result as the one-argument
        // call.
        assertEquals(List.of(), p.filterLotIdByItemId(TEA, null));
        assertEquals(0L, p.getDefaultBillTypeId());
        assertEquals(List.of(), p.filterBillTypeByBillFormId("ococic_channelinbill"));
        RequestContext.login(1002L);
        assertEquals(List.of(), p.getInChannelFilterRage()); // SUPPLY has no stock function 003
    }

    @Test
    void channelDefaultsFallBack() {
        // INNER is an enabled, audited internal channel of ORG, the one getsellOrgChannelId falls
        // back to for a channel typed E.
        save("ocdbd_channel", INNER, "saleorg", ORG, "status", "C", "enable", "1", "isinnerorg", true);
        save("bos_billtype", 5902L, "number", "OCOCIC_IN_SYS004");
        // SUPPLY's type is E, not D or F: the enabled, audited internal channel of the sale org instead
        assertEquals(INNER, p.getsellOrgChannelId(SUPPLY, ORG));
        // Null channel and org give 0 instead of failing.
        assertEquals(0L, p.getsellOrgChannelId(null, null));
        assertEquals(0L, p.getSaleOrg(SUPPLY)); // its sale org 5999 is not in bos_org
        // A bill type numbered OCOCIC_IN_SYS004 is expected to give false, while an id with no
        // bill type record (5999) gives true.
        assertFalse(p.getInWay(5902L));
        assertTrue(p.getInWay(5999L));
        assertFalse(p.inChannelStockFuncCheck(SUPPLY));
        assertFalse(p.inChannelStockFuncCheck(0L));
        // SUPPLY has no inbound bill, so getSupplyChannelId returns null rather than an empty
        // record.
        assertNull(p.getSupplyChannelId(SUPPLY));
        assertEquals(0L, p.preSetSupplyChannelId(SUPPLY)); // nothing authorized for it
    }

    @Test
    void missingOrZeroIdsAndFlagsOff() {
        // Item 5202 has a serial unit but neither lot nor serial flag set.
        save("ocdbd_iteminfo", 5202L, "serialunit", 5105L);
        assertEquals(0L, p.getSerialUnit(5202L)); // serial numbers off
        assertEquals(5105L, p.getSerialValue(5202L));
        assertFalse(p.whetherEnableLot(5202L));
        assertFalse(p.whetherEnableSEQ(5202L));
        long missing = 5999L;
        assertEquals(0L, p.getStockUnit(missing));
        assertEquals(0L, p.getMaterial(missing));
        assertEquals(0L, p.getItemUnitGroupId(missing));
        // A missing item's price is BigDecimal.ZERO at scale 0; assertEquals on BigDecimal
        // compares scale too.
        assertEquals(BigDecimal.ZERO, p.getPrice(missing));
        assertNull(p.getItemName(missing));
        assertFalse(p.whetherEnableLot(missing));
        assertEquals(0L, p.getItemUnitGroupId(null));
        assertEquals(0L, p.getCurrencyID(null));
        assertEquals(List.of(), p.getWareHouseFilter(null));
        assertEquals(List.of(), p.getSupplyChannelFilterIds(null));
        // Item id 0 gives an empty unit range even though GROUP holds KG.
        assertEquals(List.of(), p.getUnitFilterRange(GROUP, 0L, MATERIAL));
        assertFalse(p.checkLotNumberExist("L1", String.valueOf(TEA))); // L1 belongs to ITEM
        assertEquals(0L, p.getIdByItemIdAndLotNumber(TEA, "L1"));
    }

    @Test
    void conversionWithoutUsableRateGivesZero() {
        // A zero numerator for BOX to DOWN and a zero denominator for BOX to UP are both expected
        // to give a rate of zero, not a quotient or an exception.
        save("bd_measureunitconv", 5122L, "material", MATERIAL, "srcunit", BOX, "desunit", DOWN,
                "numerator", 0, "denominator", 3);
        save("bd_measureunitconv", 5123L, "material", MATERIAL, "srcunit", BOX, "desunit", UP,
                "numerator", 1, "denominator", 0);
        BigDecimal five = new BigDecimal("5");
        assertEquals(BigDecimal.ZERO, getUnitRateConv(MATERIAL, PIECE, BOX)); // only BOX -> PIECE is stored
        assertEquals(BigDecimal.ZERO, getUnitRateConv(MATERIAL, BOX, DOWN));
        assertEquals(BigDecimal.ZERO, getUnitRateConv(MATERIAL, BOX, UP));
        // A null material gives zero even for the same unit, so the null check comes before the
        // same-unit shortcut that returns one.
        assertEquals(BigDecimal.ZERO, getUnitRateConv(null, BOX, BOX));
        assertEquals(BigDecimal.ONE, getUnitRateConv(MATERIAL, BOX, BOX)); // same unit, no record needed
        // Only the sign is checked, because the zero's scale after multiplying five by a zero rate
        // is not pinned.
        assertEquals(0, calculateDestQty(five, MATERIAL, PIECE, BOX).signum());
        assertEquals(BigDecimal.ZERO, calculateDestQty(five, 0L, BOX, PIECE));
        // Unit 0 returns the very same BigDecimal instance, untouched by any rounding.
        assertSame(five, dealWithprecision(0L, five));
        assertSame(five, dealWithprecision(5999L, five)); // no such unit
    }
}
