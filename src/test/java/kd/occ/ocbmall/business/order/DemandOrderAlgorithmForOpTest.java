/*
 * Checks how DemandOrderAlgorithmForOp recalculates a sale order's goods lines and totals when the
 * form reports a field change, using records from MallExample's seeded store. Helpers build an
 * unsaved order and append tea-in-box lines with decimal fields. A field change is then sent as a
 * DataChangeEvent through calByChange, and results are compared as decimals, so scale does not
 * matter. The cases cover tax-inclusive and tax-exclusive pricing, header changes, currency
 * precision, receipt rows, conversion of the requested quantity, the amount limit, totals, and
 * zero-quantity or gift lines.
 */
package kd.occ.ocbmall.business.order;

import static kd.occ.ocbmall.example.MallExample.BOX;
import static kd.occ.ocbmall.example.MallExample.CURRENCY;
import static kd.occ.ocbmall.example.MallExample.MATERIAL;
import static kd.occ.ocbmall.example.MallExample.PIECE;
import static kd.occ.ocbmall.example.MallExample.TEA;
import static kd.occ.ocbmall.example.MallExample.record;
import static kd.occ.ocbmall.example.MallExample.row;
import static kd.occ.ocbmall.example.MallExample.save;
import static kd.occ.ocbmall.example.MallExample.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbmall.example.MallExample;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;

class DemandOrderAlgorithmForOpTest {

    @BeforeEach
    void seed() {
        // Runs before each test; the order helper loads CURRENCY as a bd_currency record, so that
        // record must exist after this call.
        MallExample.seed();
    }

    /** An unsaved order; the seeded currency (amtprecision 2) settles and is the base. */
    private static DynamicObject order(boolean hasTax, String rate) {
        // One loaded record is both settlement and base currency, so local amounts differ from
        // settlement ones only by the rate: 1110 at rate 7 gives 7770.
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(CURRENCY, "bd_currency");
        // The rate is parsed from text, so "1.23456" keeps its five places when local amounts are
        // multiplied out.
        return record("ocbsoc_saleorder", 50001L, "hastax", hasTax, "exchangerate", new BigDecimal(rate),
                "settlecurrency", currency, "basecurrency", currency);
    }

    /** A goods line of tea in boxes, not a gift; text values are decimals. */
    private static DynamicObject line(DynamicObject order, Object... fields) {
        // row appends to goodslist, so a line's index is the order in which this helper was
        // called, which change relies on; fill runs after these defaults, so a test can pass null
        // or another value for itemid, unitid or ispresent.
        DynamicObject line = set(row(order.getDynamicObjectCollection("goodslist")), "itemid", TEA,
                "unitid", BOX, "ispresent", false);
        return fill(line, fields);
    }

    /**
     * Takes alternating field names and values; an odd count fails on fields[i + 1].
     */
    private static DynamicObject fill(DynamicObject row, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            // Only String values become decimals; records, flags, ids and null are set as they
            // are, so "10" is stored as BigDecimal 10 while null clears the field.
            row.set((String) fields[i], value instanceof String ? new BigDecimal((String) value) : value);
        }
        return row;
    }

    /** The change of a line field (row >= 0) or a header field (row -1), as the form reports it. */
    private static void change(DynamicObject order, String field, int row) {
        // Row 2 reports entry id 3L at row 2; row -1 reports a null entry id at row 0.
        new DemandOrderAlgorithmForOp(order)
                .calByChange(new DataChangeEvent(field, row < 0 ? null : (Object) (row + 1L), Math.max(row, 0)));
    }

    /** A number given as text must be held as a decimal of that value; anything else must be equal. */
    private static void check(DynamicObject target, Object... pairs) {
        // Walks alternating field names and expected values.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object want = pairs[i + 1], got = target.get(key);
            // Text against a non-text value is compared with compareTo, so "100" matches 100.00;
            // text against text, such as tipmsg, and flags such as isenough fall through to
            // assertEquals.
            if (want instanceof String text && !(got instanceof String)) {
                assertTrue(got instanceof BigDecimal && new BigDecimal(text).compareTo((BigDecimal) got) == 0,
                        key + " is " + got);
            } else {
                assertEquals(want, got, key);
            }
        }
    }

    @Test
    void taxInclusiveQtyChangeRecalculatesLineAndTotals() {
        // Tax-inclusive at rate 7; the first line is the one the qty change recalculates.
        DynamicObject order = order(true, "7");
        DynamicObject line = line(order, "qty", "10", "alterqty", "10", "taxprice", "113", "taxrate", "13",
                "pricediscount", "2");
        // This line is never changed, so its preset amounts reach the totals as they are: 1110 +
        // 50 = 1160 tax amount, 7770 + 350 = 8120 local, 982.30 + 45 = 1027.30 untaxed, and
        // receivable 1180 - 20 = 1160.
        line(order, "qty", "1", "taxprice", "50", "taxamount", "50", "amount", "45", "tax", "5",
                "localtaxamount", "350", "localamount", "315", "localtax", "35");
        // Beyond the worked values below: amount 1110 - 127.70 = 982.30, actualprice 982.30/10 =
        // 98.23, actualtaxprice 1110/10 = 111, local tax 127.70*7 = 893.90 and local amount 7770 -
        // 893.90 = 6876.10.
        change(order, "qty", 0);
        // price 113/1.13; taxamount 10*113 - 10*2 = 1110; tax 1110*0.13/1.13 = 127.699 -> 127.70; local at rate 7
        check(line, "price", "100", "discountamount", "20", "unitdiscount", "2", "taxamount", "1110",
                "tax", "127.70", "amount", "982.30", "localtaxamount", "7770", "localtax", "893.90",
                "localamount", "6876.10", "actualprice", "98.23", "actualtaxprice", "111",
                "standardprice", "111", "standardamount", "1110");
        // both lines: item amount 1130 + 50, discount 20 only on the first
        check(order, "sumitemamount", "1180", "sumdiscountamount", "20", "sumreceivableamount", "1160",
                "sumrecamount", "0", "sumunrecamount", "1160", "totaltaxamount", "1160", "totalamount", "1027.30",
                "totaltax", "132.70", "totallocaltaxamount", "8120", "totallocalamount", "7191.10",
                "totallocaltax", "928.90");
    }

    @Test
    void taxExclusivePriceChangeRecalculatesLineAndTotals() {
        // Tax-exclusive: price is the entered value, and taxprice 100*1.13 = 113 is derived from
        // it.
        DynamicObject order = order(false, "7");
        // unitdiscount is the untaxed discount per unit, (10*2 + 5 + 3)/10 = 2.80, while
        // discountamount grosses up only the price discount by the tax rate.
        DynamicObject line = line(order, "qty", "10", "alterqty", "10", "price", "100", "taxrate", "13",
                "pricediscount", "2", "promotiondiscount", "5", "recdiscount", "3");
        // actualprice 972/10 = 97.2 and actualtaxprice 1098.36/10 = 109.836 stay unrounded; local
        // amounts are the settlement ones *7, so 972*7 = 6804, and receivable is 1130 - 25 = 1105.
        change(order, "price", 0);
        // discount 10*2*1.13 + 5 + 3 = 30.60; amount 10*(100-2) - 8 = 972; tax 972*0.13 = 126.36
        check(line, "taxprice", "113", "discountamount", "30.60", "unitdiscount", "2.80", "amount", "972",
                "tax", "126.36", "taxamount", "1098.36", "localamount", "6804", "localtax", "884.52",
                "localtaxamount", "7688.52", "actualprice", "97.2", "actualtaxprice", "109.836",
                "standardprice", "109.836", "standardamount", "1098.36");
        // item amount 10*113; discount 10*2 + promotion 5 (rec discount left out)
        check(order, "sumitemamount", "1130", "sumdiscountamount", "25", "sumreceivableamount", "1105",
                "totaltaxamount", "1098.36", "totalamount", "972", "totaltax", "126.36", "totallocalamount", "6804");
    }

    @Test
    void eachLineFieldKeepsItsModesEnteredPrice() {
        // Rate 1 with one currency, so only the direction in which price and taxprice are derived
        // matters here.
        DynamicObject order = order(true, "1");
        DynamicObject line = line(order, "qty", "1", "alterqty", "1", "price", "100", "taxprice", "226",
                "taxrate", "13");
        // A line field outside the recalculated ones changes nothing: there is no tax amount on
        // the line and no total on the order.
        change(order, "remark", 0);
        assertNull(line.get("taxamount"));
        assertNull(order.get("totaltaxamount"));

        change(order, "taxrate", 0); // tax-inclusive: price from taxprice, 226/1.13
        // 226/1.13 = 200 overwrites the entered price 100, while taxprice stays.
        check(line, "price", "200", "taxprice", "226");
        set(order, "hastax", false);
        set(line, "price", new BigDecimal("100"));
        change(order, "taxrate", 0); // tax-exclusive: taxprice from price
        // 100*1.13 = 113 replaces the entered taxprice 226.
        check(line, "price", "100", "taxprice", "113");
        set(line, "taxprice", new BigDecimal("339"));
        change(order, "taxprice", 0); // an entered taxprice gives the price in either mode
        // 339/1.13 = 300, although the order is now tax-exclusive.
        check(line, "price", "300", "taxprice", "339");
        set(line, "price", new BigDecimal("50"));
        change(order, "alterqty", 0); // tax-exclusive quantity change: taxprice from price
        // taxprice is 50*1.13 = 56.5, and taxamount is 1*56.5 held at the currency's two places.
        check(line, "taxprice", "56.5", "taxamount", "56.50");
    }

    @Test
    void taxExclusiveDiscountChangeGrossesUpAtTheTaxRatesScale() {
        DynamicObject order = order(false, "1");
        // standardprice 7 is preset to show that a discount change leaves it alone.
        DynamicObject line = line(order, "qty", "10", "alterqty", "10", "price", "100", "taxrate", "6.5",
                "pricediscount", "2", "standardprice", "7");
        change(order, "pricediscount", 0);
        // 10*2*(1 + 6.5/100 at scale 1+2 = 0.065) = 21.30; at scale 2 the rate would be 0.07, giving 21.40
        // amount 10*(100-2) = 980; tax 980*0.065 = 63.70; prices and standard price untouched
        check(line, "discountamount", "21.30", "amount", "980", "tax", "63.70", "taxamount", "1043.70",
                "actualprice", "98", "price", "100", "standardprice", "7");
        // A discount change in tax-exclusive mode derives no taxprice.
        assertNull(line.get("taxprice"));
        // The order's discount total is the untaxed 10*2 = 20, not the grossed-up 21.30.
        check(order, "totaltaxamount", "1043.70", "sumdiscountamount", "20");
    }

    @Test
    void headerChangeRecalculatesEveryLine() {
        // The lines carry only quantities and local amounts, so a currency change has to derive
        // everything else from localamount.
        DynamicObject order = order(false, "7");
        DynamicObject first = line(order, "qty", "1", "alterqty", "1", "taxrate", "13", "localamount", "700");
        DynamicObject second = line(order, "qty", "2", "alterqty", "2", "taxrate", "13", "localamount", "1400");
        // A header field outside the recalculated ones leaves every line and total unset.
        change(order, "remark", -1);
        assertNull(first.get("amount"));
        assertNull(order.get("totalamount"));

        change(order, "settlecurrency", -1); // local amounts stay, settlement amounts are 700/7 and 1400/7
        // price is 100/1 and taxprice 113; localtax is 13*7 = 91 and localtaxamount 113*7 = 791.
        check(first, "amount", "100", "tax", "13", "taxamount", "113", "localtax", "91", "localtaxamount", "791",
                "price", "100", "taxprice", "113", "actualprice", "100", "actualtaxprice", "113", "standardprice", "113");
        // Second line: 1400/7 = 200, tax 26, local tax amount 226*7 = 1582, price 200/2 = 100.
        check(second, "amount", "200", "tax", "26", "taxamount", "226", "localtaxamount", "1582", "price", "100");
        // Sums of both lines: 100 + 200, 113 + 226 and 700 + 1400.
        check(order, "totalamount", "300", "totaltaxamount", "339", "totallocalamount", "2100");

        set(order, "exchangerate", new BigDecimal("5"));
        change(order, "exchangerate", -1); // settlement amounts stay, local ones are *5
        // 100*5 = 500, 13*5 = 65, 113*5 = 565.
        check(first, "amount", "100", "localamount", "500", "localtax", "65", "localtaxamount", "565");
        check(second, "localamount", "1000", "localtax", "130", "localtaxamount", "1130");
        // 565 + 1130 = 1695, while the settlement total stays 300.
        check(order, "totallocaltaxamount", "1695", "totalamount", "300");
        set(order, "exchangerate", new BigDecimal("2"));
        // A base-currency change also recomputes local amounts at the current rate: 100*2 = 200
        // and 113*2 = 226.
        change(order, "basecurrency", -1);
        check(first, "localamount", "200", "localtaxamount", "226");
    }

    @Test
    void initPrecisionRoundsToTheCurrenciesAmtprecision() {
        // A rate with five places shows the local rounding; the currencies are replaced next by
        // ones with 0 and 3 places.
        DynamicObject order = order(true, "1.23456");
        set(order, "settlecurrency", save("bd_currency", 4002L, "amtprecision", 0),
                "basecurrency", save("bd_currency", 4003L, "amtprecision", 3));
        DynamicObject line = line(order, "qty", "3", "alterqty", "3", "taxprice", "10.5", "taxrate", "13");
        change(order, "qty", 0);
        // 3*10.5 = 31.5 -> 32; tax 32*0.13/1.13 = 3.68 -> 4; local 32*1.23456 = 39.50592 -> 39.506, 4*1.23456 -> 4.938
        String[] expected = {"taxamount", "32", "tax", "4", "amount", "28", "localtaxamount", "39.506",
                "localtax", "4.938", "localamount", "34.568", "price", "9.2920353982"};
        // Compared as plain text, so scale counts here: "32" must have no places and "39.506"
        // exactly three; amount is 32 - 4 = 28, localamount 39.506 - 4.938 = 34.568, and price
        // 10.5/1.13 is held at ten places.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i + 1], line.getBigDecimal(expected[i]).toPlainString(), expected[i]);
        }
        // The header sum uses the settlement precision too: 31.5 becomes 32.
        assertEquals("32", order.getBigDecimal("sumitemamount").toPlainString());

        set(order, "settlecurrency", null); // no settlement currency: the default 2 places
        change(order, "qty", 0);
        // Two places: 3*10.5 = 31.50.
        assertEquals("31.50", line.getBigDecimal("taxamount").toPlainString());
        assertEquals("38.889", line.getBigDecimal("localtaxamount").toPlainString()); // 31.50*1.23456
    }

    @Test
    void receiptRowsShowWhatTheFundTyingLinesNeedPerAccount() {
        // Rate 1 and one currency; only the tax amounts of lines feed the receipt rows.
        DynamicObject order = order(true, "1");
        DynamicObject cash = record("ocdbd_incentiveaccount", 501L, "accounttype", "C");
        DynamicObject rebate = record("ocdbd_incentiveaccount", 502L, "accounttype", "A");
        // Each entry gives a line's offsettype, money account and tax amount; the line's type
        // record is built from the first two.
        Object[][] lines = {{"1", cash, "300"}, {"1", cash, "200"}, {"0", cash, "400"}, {"2", cash, "100"},
                {"1", rebate, "800"}};
        for (Object[] l : lines) {
            line(order, "taxamount", l[2], "orderlinetypeid",
                    record("ocdbd_orderlinetype", 0L, "offsettype", l[0], "moneyaccountid", l[1]));
        }
        // A line without a line type adds to no account.
        line(order, "taxamount", "50"); // no line type
        DynamicObject[] rec = new DynamicObject[4];
        // Each receipt row gives an account, an available balance and an offset type, where null
        // means a row without an offset.
        Object[][] recRows = {{cash, "450", "1"}, {rebate, "700", "3"}, {rebate, "1000", null},
                {record("ocdbd_incentiveaccount", 503L, "accounttype", "A"), "100", null}};
        for (int i = 0; i < rec.length; i++) {
            // fill turns the balance text into a decimal and sets the offset record, or null.
            rec[i] = fill(row(order.getDynamicObjectCollection("recentryentity")), "accounttypeid", recRows[i][0],
                    "availablebalance", recRows[i][1], "receiptoffsetid", recRows[i][2] == null ? null
                            : record("ocdbd_receiptoffset", 600L + i, "type", recRows[i][2]));
        }
        DemandOrderAlgorithmForOp algorithm = new DemandOrderAlgorithmForOp(order);
        // Fills billamount, usedamount, isenough and tipmsg on every receipt row; the received
        // totals checked later read these usedamount values.
        algorithm.calRecentryEntity();
        // cash account: 300 + 200 (offsettype 0 and 2 lines left out), 50 over for type C
        check(rec[0], "billamount", "500", "usedamount", "500", "isenough", false, "tipmsg", "订单超额，至少还需打款50元");
        // The rebate account of type A takes the 800 of its offsettype 1 line; a balance of 700 is
        // short, but this message names no amount, unlike the cash account's.
        check(rec[1], "billamount", "800", "usedamount", "800", "isenough", false, "tipmsg", "订单超额");
        // The second rebate row sees the same 800 and, with 1000 available, is enough.
        check(rec[2], "billamount", "800", "isenough", true, "tipmsg", "余额充足");
        // An account with no lines needs 0 and shows an empty message.
        check(rec[3], "billamount", "0", "usedamount", "0", "isenough", true, "tipmsg", "");

        algorithm.calTotalFields(); // received: 500 of an offset row less 800 of a manual ("3") one
        check(order, "sumrecamount", "-300", "sumunrecamount", "300");

        // received amounts add exactly as decimals: 100.10 + 200.20 of offset rows less 800 of the manual one
        fill(rec[0], "usedamount", "100.10");
        fill(rec[2], "usedamount", "200.20");
        // rec[2] now has an offset of type 1, so its 200.20 counts as received; rec[1] keeps the
        // 800 set by calRecentryEntity and still counts against the total.
        rec[2].set("receiptoffsetid", record("ocdbd_receiptoffset", 610L, "type", "1"));
        algorithm.calTotalFields();
        check(order, "sumrecamount", "-499.70", "sumunrecamount", "499.70");
    }

    @Test
    void calQtysByReqQtyConvertsThroughStoredUnitConversions() {
        // A case unit with precision 0; the conversion below makes one case 5/3 boxes of MATERIAL.
        save("bd_measureunits", 7003L, "name", "case", "precision", 0, "precisionaccount", 1);
        save("bd_measureunitconv", 7102L, "material", MATERIAL, "srcunit", 7003L, "desunit", BOX,
                "numerator", 5, "denominator", 3);
        DynamicObject order = order(true, "1");
        // An item record with conversionfor "1" replaces the tea id; the line unit is the new
        // case, base is BOX and assist is PIECE.
        DynamicObject line = line(order, "itemid", record("ocdbd_iteminfo", TEA, "conversionfor", "1"),
                "unitid", 7003L, "materialid", MATERIAL, "baseunitid", BOX, "assistunitid", PIECE, "alterqty", "2");
        // Called directly on row 0 without a change event; qty takes the requested 2 unchanged.
        new DemandOrderAlgorithmForOp(order).calQtysByReqQty(0);
        // 2 cases * 1.6666666667 = 3.33 boxes -> 3 (box precision 0); 3 boxes * 12 = 36 pieces (not 40)
        check(line, "qty", "2", "alterbaseqty", "3", "baseqty", "3", "alterassistqty", "36", "assistqty", "36");
    }

    @Test
    void calQtysByReqQtyFallsBackWithoutUnitAssistUnitOrItem() {
        DynamicObject order = order(true, "1");
        // Neither a line unit nor an assist unit, on an item with conversionfor "2".
        DynamicObject noUnit = line(order, "itemid", record("ocdbd_iteminfo", TEA, "conversionfor", "2"),
                "unitid", null, "materialid", MATERIAL, "baseunitid", BOX, "alterqty", "4", "alterassistqty", "9");
        // The plain TEA id is the item, so no conversionfor is given.
        DynamicObject noConversion = line(order, "materialid", MATERIAL, "baseunitid", BOX, "alterqty", "4",
                "alterassistqty", "9");
        // No item at all: qty follows alterqty, but baseqty becomes 0.
        DynamicObject noItem = line(order, "itemid", null, "alterqty", "4", "alterassistqty", "9");
        DemandOrderAlgorithmForOp algorithm = new DemandOrderAlgorithmForOp(order);
        // Rows 0 to 2 are the three lines, in the order they were built.
        for (int i = 0; i < 3; i++) {
            algorithm.calQtysByReqQty(i);
        }
        check(noUnit, "baseqty", "4", "assistqty", "0"); // alterqty taken as base; no assist unit clears it
        check(noConversion, "baseqty", "4", "assistqty", "9"); // no conversion direction keeps it
        check(noItem, "qty", "4", "baseqty", "0", "assistqty", "9");
    }

    @Test
    void amountOverTheLimitStopsTheChange() {
        DynamicObject inclusive = order(true, "1");
        DynamicObject line = line(inclusive, "qty", "10", "alterqty", "10", "taxprice", "1000000000000",
                "taxrate", "13");
        // 10 boxes at 1e12 give 1e13, one more than the 9999999999999 named in the message.
        KDBizException error = assertThrows(KDBizException.class, () -> change(inclusive, "qty", 0));
        assertTrue(error.getMessage().contains("9999999999999"), error.getMessage());
        // The limit is checked before anything is written, so taxamount stays unset.
        assertNull(line.get("taxamount"));

        DynamicObject exclusive = order(false, "1"); // 9999999999999 + 13% tax
        line(exclusive, "qty", "1", "alterqty", "1", "price", "9999999999999", "taxrate", "13");
        assertThrows(KDBizException.class, () -> change(exclusive, "price", 0));

        DynamicObject atLimit = order(true, "1");
        // With tax rate 0 the tax amount equals the limit exactly and passes, so the bound is
        // inclusive.
        line = line(atLimit, "qty", "1", "alterqty", "1", "taxprice", "9999999999999", "taxrate", "0");
        change(atLimit, "qty", 0);
        check(line, "taxamount", "9999999999999");
    }

    @Test
    void totalsRoundEachLineAndLeaveOutLinesWithoutItemOrUnit() {
        DynamicObject order = order(true, "1");
        // The recalculated line: item amount 1*0.005 becomes 0.01, discount 0.01, tax amount 0.
        line(order, "qty", "1", "alterqty", "1", "taxprice", "0.005", "pricediscount", "0.005");
        // Not recalculated, so its preset taxamount 7 is the whole tax total, and the untaxed
        // total stays 0 with no amount set.
        line(order, "qty", "1", "taxprice", "0.005", "pricediscount", "0.005", "taxamount", "7");
        // The lines without item or unit hold amounts of 100 that appear in no total.
        Object[] held = {"qty", "1", "taxprice", "100", "pricediscount", "1", "taxamount", "100", "amount", "100"};
        set(line(order, held), "itemid", null);
        set(line(order, held), "unitid", null);
        change(order, "qty", 0);
        // 0.005 rounds half-up to 0.01 on each line before the sum: 0.02, not round(0.010) = 0.01
        check(order, "sumitemamount", "0.02", "sumdiscountamount", "0.02", "totaltaxamount", "7", "totalamount", "0");
    }

    @Test
    void zeroQuantityAndGiftRows() {
        DynamicObject order = order(true, "1");
        // A gift keeps its preset standardprice 50 instead of taking the actual tax price, so
        // standardamount is 2*50 = 100.
        DynamicObject gift = line(order, "ispresent", true, "standardprice", "50", "qty", "2", "alterqty", "2",
                "taxprice", "113", "taxrate", "13");
        // Zero quantity with a promotion discount of 5.
        DynamicObject empty = line(order, "qty", "0", "alterqty", "0", "taxprice", "113", "taxrate", "13",
                "promotiondiscount", "5");
        change(order, "qty", 0);
        check(gift, "actualtaxprice", "113", "standardprice", "50", "standardamount", "100");
        // taxamount is 0*113 - 5 = -5, and amount is -5 - (-0.58) = -4.42.
        change(order, "qty", 1);
        // no quantity: the promotion stays whole, nothing is divided by 0; tax of -5 is -0.575 -> -0.58
        check(empty, "discountamount", "5", "unitdiscount", "0", "taxamount", "-5", "tax", "-0.58",
                "amount", "-4.42", "actualprice", "0", "actualtaxprice", "0", "standardamount", "0");

        change(order, "settlecurrency", -1); // with qty 0 the taxprice is not derived back
        check(empty, "taxprice", "113", "taxamount", "-5");
        check(gift, "taxprice", "113", "standardprice", "50");
    }
}
