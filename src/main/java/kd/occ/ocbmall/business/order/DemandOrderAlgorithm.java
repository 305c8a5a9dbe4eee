/*
 * Recomputes the derived money fields of a demand order after one field changes: the unit prices,
 * discounts, settlement-currency and local-currency amounts and taxes of each row, how much of
 * each receipt row's fund is used, and the header totals. calByChange decides whether the change
 * came from a row or from the header. A header change recalculates every row, and a row change
 * recalculates only that row; totals are rebuilt whenever something was recalculated. The header
 * flag hastax picks the direction: in tax-inclusive mode values are derived from the tax-inclusive
 * price and amount, otherwise from the net price and amount. All reads and writes go through the
 * inherited getValue, setValue and getNullToZero accessors, and rounding uses the precision fields
 * that initPrecision fills in.
 */
package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbmall.business.stock.InChannelProcessor;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;

/**
 * 订单单据算法，处理订单单据相关算法。
 * 订单单据算法汇总到这里，便于管理
 */
public abstract class DemandOrderAlgorithm extends AbstractBillAlgorithm{

    /**
     * Rounding scale for settlement-currency amounts. It stays 2 until initPrecision finds a
     * settlement currency.
     */
    private int amountPrecision = 2;                        //结算币精度，默认2
    /**
     * Rounding scale for local-currency amounts (localamount, localtax, localtaxamount). It stays
     * 2 until initPrecision finds a base currency.
     */
    private int curAmountPrecision = 2;                     //本位币精度，默认2
    /**
     * Scale for every unit price derived by division or rounding. initPrecision never changes it,
     * so prices always keep 10 decimals.
     */
    private int pricePrecision = 10;                        //单价精度，默认10

    /**
     * Copies amtprecision from the settlement and base currency objects into the precision fields.
     * It must run before any calculation for currency-specific rounding to apply. A missing
     * currency leaves the previous value, which is 2 by default.
     */
    public void initPrecision(){
        DynamicObject currency = (DynamicObject) getValue("settlecurrency");
        if(currency != null ){
            amountPrecision = currency.getInt("amtprecision");
        }
        DynamicObject curCurrency = (DynamicObject) getValue("basecurrency");
        if(curCurrency != null ){
            curAmountPrecision = curCurrency.getInt("amtprecision");
        }
    }

    /**
     * 根据变更字段重新计算表体或表头相关金额，有计算时重新计算合计字段
     * */
    public void calByChange(DataChangeEvent event){
        //区分表体变更与表头变更
        String fieldName = event.getId();
        // A non-null current entry id marks a row edit; otherwise the edit is treated as a header
        // field change.
        if(event.getCurrentEntryId() != null){
            //行号从0开始，方便调用
            int rowIndex = event.getRow();
            // Row handlers such as calByQty already rebuild totals themselves, so this second
            // calTotalFields call repeats the same sums.
            boolean hasCal = calByEntryChange(fieldName,rowIndex);
            if(hasCal){
                calTotalFields();               //金额修改重新计算合计字段
            }
        }else {
            boolean hasCal = calByChange(fieldName);
            if(hasCal){
                //表头字段变动，计算整单金额
                calTotalFields();               //金额修改重新计算合计字段
            }
        }
    }

    /**
     * Returns true only when the header field changes the calculated values. basecurrency and
     * exchangerate both rebuild the local-currency fields from the settlement amounts, and
     * settlecurrency rebuilds the settlement amounts from the local ones. Any other key returns
     * false, so the caller skips the totals.
     */
    public boolean calByChange(String key){
        boolean hasCal = true;
        switch (key){
            case "basecurrency":
                calByExchangeRate();
                break;
            case "exchangerate":
                calByExchangeRate();
                break;
            case "settlecurrency":
                calBySettleCurrency();
                break;
            default:
                hasCal = false;
                break;

        }
        return hasCal;
    }


    /**
     * Leaves every settlement-currency amount unchanged and, for each row, recomputes the
     * local-currency amount, tax and tax-inclusive amount with the header exchange rate.
     */
    public void calByExchangeRate(){
        int size = getEntrySize();
        for(int i=0 ; i<size ; i++){
            calEntryCurFileds(i);
        }
    }

    public void calBySettleCurrency(){
        //表体金额要重新计算
        int size = getEntrySize();
        // Here the local-currency amounts are treated as fixed and the settlement values are
        // derived back from them. Each row divides the local amount by the rate, recomputes the
        // taxes, and then back-computes the unit prices from the new amounts. Each step reads the
        // field written by the step before it, so the order matters.
        if(hasTax()){
            //含税模式由含税金额、含税单价算
            for(int i=0 ; i<size ; i++){
                // Tax-inclusive chain: taxamount comes from localtaxamount, tax is extracted from
                // taxamount, and amount is taxamount minus tax. Then taxprice comes from
                // taxamount/qty, and price comes from taxprice.
                calAmountAndTaxByCur(i);
                calTaxAmount(i);
                calCurTaxAmount(i);
                calAmount(i);
                calCurAmount(i);
                calTaxPriceByAmountAndTax(i);
                calPrice(i);
                calDiscountAmount(i);       //计算折扣金额
                calActualPrice(i);
                calActualTaxPrice(i);
                calStandardPriceAndAmount(i);
            }
        }else {
            //不含税模式由不含税金额、不含税单价计算
            for(int i=0 ; i<size ; i++){
                // Net chain: amount comes from localamount, tax is amount times rate, and
                // taxamount is their sum. Then price comes from amount/qty, and taxprice comes
                // from price.
                calAmountByCur(i);
                calTaxAmount(i);
                calCurTaxAmount(i);
                calAmountAndTax(i);
                calCurAmountAndTax(i);
                calPriceByAmount(i);
                calPriceAndTax(i);
                calDiscountAmount(i);
                calActualPrice(i);
                calActualTaxPrice(i);
                calStandardPriceAndAmount(i);
            }
        }
    }


    /**
     * Returns true when the row field triggers a recalculation. alterqty and qty share the
     * quantity handler, and the three discount fields share one handler. Any other field returns
     * false and leaves the row untouched.
     */
    public boolean calByEntryChange(String key, int i){
        boolean hasCal = true;
        switch (key){
            case "alterqty":
            case "qty":
                calByQty(i);
                break;
            case "price":
                calByPrice(i);
                break;
            case "taxrate":
                calByTaxRate(i);
                break;
            case "taxprice":
                calByPriceAndTax(i);
                break;
            case "pricediscount":
            case "recdiscount":
            case "promotiondiscount":
                calByPriceDiscount(i);
                break;
            default:
            	hasCal = false;
                break;

        }
        return hasCal;
    }

    /**
     * In tax-inclusive mode the leading price is taxprice, so price is rebuilt from it; in net
     * mode taxprice is rebuilt from price. The discount must come before the amounts because the
     * tax-inclusive amount subtracts discountamount. The actual prices come after the amounts
     * because they divide the amounts by qty. The standard price comes after actualtaxprice, and
     * the receipt rows come after taxamount because they sum it.
     */
    public void calByQty(int i){
        //需要重新计算：折扣金额、金额、合计字段
        if(hasTax()){
            calPrice(i);
        }else {
            calPriceAndTax(i);
        }
        calDiscountAmount(i);
        calEntryAmountFileds(i);
        calEntryCurFileds(i);
        calActualPrice(i);
        calActualTaxPrice(i);
        calStandardPriceAndAmount(i);
        calRecentryEntity();            //计算收款分录
        calTotalFields();
    }

    /**
     * Editing the net price rebuilds taxprice from it in either tax mode, then runs the same
     * follow-up chain as a quantity change.
     */
    public void calByPrice(int i){
        //含税单价由单价计算
        calPriceAndTax(i);
        calDiscountAmount(i);
        calEntryAmountFileds(i);
        calEntryCurFileds(i);
        calActualPrice(i);
        calActualTaxPrice(i);
        calStandardPriceAndAmount(i);
        calRecentryEntity();            //计算收款分录
        calTotalFields();
    }

    /**
     * A tax-rate change keeps the leading price fixed: taxprice in tax-inclusive mode (price is
     * re-derived) and price in net mode (taxprice is re-derived).
     */
    public void calByTaxRate(int i){
        if(hasTax()){
            calByPriceAndTax(i);
        }else {
            calByPrice(i);
        }
    }

    /**
     * Editing taxprice re-derives price from it in either tax mode, then rebuilds discount,
     * amounts, actual and standard prices, receipt rows and totals.
     */
    public void calByPriceAndTax(int i){
        //需要重新计算：单价、折扣金额、金额、含税金额、合计字段
        calPrice(i);
        calDiscountAmount(i);
        calEntryAmountFileds(i);
        calEntryCurFileds(i);
        calActualPrice(i);
        calActualTaxPrice(i);
        calStandardPriceAndAmount(i);
        calRecentryEntity();            //计算收款分录
        calTotalFields();
    }

    /**
     * Unlike the other row handlers, this one leaves the unit prices, the standard price and the
     * receipt rows as they are. It recomputes only the discount, the amounts, the actual prices
     * and the totals.
     */
    public void calByPriceDiscount(int i){
        calDiscountAmount(i);
        calEntryAmountFileds(i);
        calEntryCurFileds(i);
        calActualPrice(i);
        calActualTaxPrice(i);
        calTotalFields();
    }

    /***************************细节计算方法**********************************/

    private void calPriceByAmount(int i){
        BigDecimal price = BigDecimal.ZERO;          //销售单价
        // Rebuilds the pre-discount net price as amount/qty plus the per-unit discount. This is
        // the inverse of the net branch of calAmount without the promotion and order discounts.
        // Example: amount 18, qty 2, pricediscount 1 gives 9 + 1 = 10. With qty zero, price is
        // left as it is; with amount zero, price becomes 0.
        BigDecimal qty = getNullToZero("qty", i);
        //数量为0，不处理，且不计算关联字段
        if (qty.compareTo(BigDecimal.ZERO) == 0) return;
        BigDecimal amount = getNullToZero("amount", i);
        BigDecimal discount = getNullToZero("pricediscount", i);
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            //标准售价取含折前
            price = amount.divide(qty, this.pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
        }
        setValue("price", price, i);
    }
    /**
     * 根据本位币金额计算结算币金额:本位币金额÷汇率
     */
    private void calAmountByCur(int i) {
        // Example: localamount 700 at rate 7 gives 100.00 at the default precision. A zero rate or
        // zero local amount writes 0 instead of dividing.
        BigDecimal exchangeRate = getNullToZero("exchangerate");
        //如果不是(0或者null)
        BigDecimal curAmount = getNullToZero("localamount", i);
        BigDecimal amount = BigDecimal.ZERO;
        if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmount.compareTo(BigDecimal.ZERO) != 0) {
            amount = curAmount.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
        setValue("amount", amount, i);
    }

    /**
     * 根据本位币含税金额计算结算币含税金额:本位币含税金额÷汇率  正向
     */
    private void calAmountAndTaxByCur(int i) {
        // Same division as calAmountByCur, applied to the tax-inclusive amounts: localtaxamount
        // 791 at rate 7 gives taxamount 113.00.
        BigDecimal exchangeRate = getNullToZero("exchangerate");
        //如果不是(0或者null)
        BigDecimal curAmountAndTax = getNullToZero("localtaxamount", i);
        BigDecimal amountAndTax = BigDecimal.ZERO;
        if (exchangeRate.compareTo(BigDecimal.ZERO) != 0 && curAmountAndTax.compareTo(BigDecimal.ZERO) != 0) {
            amountAndTax = curAmountAndTax.divide(exchangeRate, amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
        setValue("taxamount", amountAndTax, i);
    }

    /**
     * 根据表体结算币含税金额计算结算币含税单价
     */
    private void calTaxPriceByAmountAndTax(int i) {
        // Tax-inclusive counterpart of calPriceByAmount: taxamount/qty plus pricediscount.
        // Example: taxamount 22.60, qty 2, pricediscount 0 gives 11.3000000000. Zero qty leaves
        // taxprice untouched.
        BigDecimal taxPrice = BigDecimal.ZERO;          //含税单价
        BigDecimal qty = getNullToZero( "qty",i);
        //数量为0，不处理，且不计算关联字段
        if (qty.compareTo(BigDecimal.ZERO) == 0) return;
        BigDecimal itemAmount = getNullToZero( "taxamount",i);
        BigDecimal discount = getNullToZero("pricediscount", i);
        if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
            //标准售价取含折前
            taxPrice = itemAmount.divide(qty, this.pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
        }
        setValue("taxprice", taxPrice, i);
    }

    /**
     * 根据含税单价计算表体单价:单价=含税单价/(1+税率)
     */
    private void calPrice(int i) {
        // taxrate is a percentage, so it is divided by 100 with two more decimals than it has.
        // Example: taxprice 113 with rate 13 gives 0.13, and 113/1.13 gives price 100.0000000000.
        BigDecimal taxPrice = getNullToZero( "taxprice",i);
        BigDecimal taxRate = getNullToZero( "taxrate",i);
        BigDecimal price = BigDecimal.ZERO;
        if (taxPrice != null) {
            BigDecimal zero = BigDecimalConstants.ZERO;
            BigDecimal one = BigDecimalConstants.ONE;
            BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
            taxRate = (taxRate == null ? zero : taxRate.divide(oneHundred, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP));
            price = taxPrice.divide(one.add(taxRate), this.pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        setValue("price", price, i);
    }

    /**
     * 根据标准单价计算标准含税单价:含税标准单价=标准单价*(1+税率)
     */
    private void calPriceAndTax(int i) {
        // Example: price 100 and taxrate 13 give 100 × 1.13 = 113, rescaled to pricePrecision. The
        // multiplication itself is unrounded, so rounding happens once at the end.
        BigDecimal price = getNullToZero( "price", i);
        BigDecimal taxRate = getNullToZero( "taxrate", i);
        BigDecimal taxPrice = BigDecimalConstants.ZERO;
        BigDecimal one = BigDecimalConstants.ONE;
        BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
        taxRate = taxRate.divide(oneHundred, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        taxPrice = price.multiply(one.add(taxRate));
        //订单中单价精度和含税单价精度一样
        taxPrice = taxPrice.setScale(this.pricePrecision, BigDecimal.ROUND_HALF_UP);
        setValue("taxprice", taxPrice, i);
    }

    /**
     * discountamount is the per-unit pricediscount times alterqty, plus the promotion and order
     * discounts. In net mode the per-unit part is grossed up by tax. Example with hastax: alterqty
     * 2, pricediscount 1.5, promotion 1 and order discount 0.5 give 3.00 + 1.50 = 4.50. In net
     * mode with a 13 rate the first part is 3.39. unitdiscount is 1.5 + 1.5/2 = 2.25; with zero
     * alterqty only pricediscount is kept, which avoids a division by zero.
     */
    private void calDiscountAmount(int i){
        BigDecimal qty = getNullToZero( "alterqty", i);
        BigDecimal discountRate = getNullToZero( "pricediscount", i);
        BigDecimal discountAmount = BigDecimal.ZERO;
        if(hasTax()){
            discountAmount = qty.multiply(discountRate).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
        }else {
            BigDecimal taxRate = getNullToZero( "taxrate", i);
            taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                    BigDecimal.ROUND_HALF_UP);
            discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate))
                    .setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal sumDiscount = getNullToZero("promotiondiscount", i)
        		.add(getNullToZero("recdiscount", i));
        discountAmount = discountAmount.add(sumDiscount);
        setValue("discountamount", discountAmount, i);
        setValue("unitdiscount",discountRate.add(qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : 
        	sumDiscount.divide(qty, this.amountPrecision, BigDecimal.ROUND_HALF_UP)), i);
    }

    /**
     * 根据量纲计算
     * 本位币金额、本位币税额、本位币含税金额
     */
    public void calEntryCurFileds(int i){
        // In tax-inclusive mode the gross local amount is converted first and the net one is the
        // difference; in net mode the net one is converted first and the gross one is the sum.
        // Each step reads the value written by the previous one.
        if(hasTax()){
            calCurAmountAndTax(i);
            calCurTaxAmount(i);
            calCurAmount(i);
        }else {
            calCurAmount(i);
            calCurTaxAmount(i);
            calCurAmountAndTax(i);
        }
    }

    public void calEntryAmountFileds(int i){
        // Tax-inclusive mode computes the gross amount, extracts the tax from it, then subtracts;
        // net mode computes the net amount, adds tax on top, then sums. Swapping the order would
        // read stale row values.
        if(hasTax()){
            calAmountAndTax(i);             //必须优先计算，此带折扣计算，否则含折计算
            calTaxAmount(i);
            calAmount(i);
        }else {
            calAmount(i);
            calTaxAmount(i);
            calAmountAndTax(i);
        }
    }

    /**
     * 金额：由含税金额-税额计算
     */
    private void calAmount(int i) {
        // Tax-inclusive mode: amount = taxamount − tax, with no extra rounding because both inputs
        // are already at amountPrecision.
        if(hasTax()){
            BigDecimal taxAmount = getNullToZero("taxamount", i);
            BigDecimal tax = getNullToZero("tax", i);
            BigDecimal amount = taxAmount.subtract(tax);
            setValue("amount", amount, i);
        }else {
            // Net mode: amount = qty × (price − pricediscount), rounded, minus the promotion and
            // order discounts. Example: qty 2, price 10, pricediscount 1, promotion 1, order
            // discount 0.5 gives 18.00 − 1.50 = 16.50.
            BigDecimal price = getNullToZero("price", i);
            BigDecimal qty = getNullToZero("qty", i);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal discountRate = getNullToZero("pricediscount", i);
            amount = qty.multiply(price.subtract(discountRate));
            amount = amount.setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
            //数量*(标准售价-单品折扣)-促销金额-订单分摊折扣
            amount = amount.subtract(getNullToZero("promotiondiscount", i)
            		.add(getNullToZero("recdiscount", i)));
            setValue("amount", amount, i);
        }

    }

    private void calCurAmount(int i) {
        if(hasTax()){
            // Tax-inclusive mode derives the net local amount as localtaxamount − localtax, so
            // calCurAmountAndTax and calCurTaxAmount must run first.
            BigDecimal localTaxAmount = getNullToZero("localtaxamount", i);
            BigDecimal localTax = getNullToZero("localtax", i);
            setValue("localamount", localTaxAmount.subtract(localTax), i);
        }else {
            // Net mode converts amount with the header exchange rate at the local precision.
            // Example: 100 at rate 7 gives 700.00.
            BigDecimal amount = getNullToZero("amount", i);
            BigDecimal exchangerate = getNullToZero("exchangerate");
            BigDecimal localTaxAmount = amount.multiply(exchangerate).setScale(this.curAmountPrecision, BigDecimal.ROUND_HALF_UP);
            setValue("localamount", localTaxAmount, i);
        }

    }

    private void calTaxAmount(int i) {
        // Extracts the tax contained in a gross amount: taxamount × r / (1 + r). Example: 113 at
        // 13 gives 113 × 0.13 / 1.13 = 13.00. A zero amount or zero rate gives tax 0.
        if (hasTax()) {
            BigDecimal taxAmount = getNullToZero( "taxamount", i);
            BigDecimal taxRate = getNullToZero( "taxrate", i);
            BigDecimal tax = BigDecimalConstants.ZERO;
            if (taxAmount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                tax = taxAmount.multiply(taxRate)
                        .divide(taxRate.add(BigDecimalConstants.ONE), this.amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            setValue("tax", tax, i);
        } else {
            // Net mode adds tax on top of the net amount: 100 at 13 gives 13.00.
            BigDecimal amount = getNullToZero( "amount", i);
            BigDecimal taxRate = getNullToZero( "taxrate", i);
            BigDecimal tax = BigDecimalConstants.ZERO;
            if (amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                tax = amount.multiply(taxRate).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            setValue("tax", tax, i);
        }
    }

    /**
     * 表体算本位币税额
     * 本位币税额=结算币税额*汇率
     */
    private void calCurTaxAmount(int i) {
        // Converts the already rounded settlement tax, so the local tax can differ slightly from
        // localtaxamount − localamount computed elsewhere.
        BigDecimal tax = getNullToZero( "tax", i);
        BigDecimal exchangerate = getNullToZero("exchangerate");
        BigDecimal localTax = tax.multiply(exchangerate).setScale(this.curAmountPrecision, BigDecimal.ROUND_HALF_UP);
        setValue("localtax", localTax, i);
    }

    /**
     * 将含税金额-折扣金额计算含税金额
     * @param i
     */
    private void calAmountAndTax(int i) {
        if(hasTax()){
            // Gross amount = qty × taxprice rounded, minus discountamount, so calDiscountAmount
            // must run before this. The limit check looks at the amount before the discount is
            // subtracted. Example: qty 2, taxprice 11.30, discountamount 4.50 gives 22.60 − 4.50 =
            // 18.10.
            BigDecimal priceAndTax = getNullToZero("taxprice", i);
            BigDecimal qty = getNullToZero("qty", i);
            BigDecimal discountAmount = getNullToZero("discountamount", i);
            BigDecimal taxAmount = qty.multiply(priceAndTax).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal discountTaxAmount = taxAmount.subtract(discountAmount);
            if(setTaxAmountErrorTip(taxAmount)){
                setValue("qty", BigDecimal.ONE,i);
                setValue("alterqty", BigDecimal.ONE,i);
                calByQty(i);
                return;
            }
            setValue("taxamount", discountTaxAmount, i);
        }else {
            // Net mode sums the already computed amount and tax. The limit check uses that same
            // sum.
            BigDecimal amount = getNullToZero("amount", i);
            BigDecimal tax = getNullToZero("tax", i);
            BigDecimal taxAmount = amount.add(tax);
            if(setTaxAmountErrorTip(taxAmount)){
                setValue("qty", BigDecimal.ONE,i);
                setValue("alterqty", BigDecimal.ONE,i);
                calByQty(i);
                return;
            }
            setValue("taxamount", taxAmount, i);
        }
    }

    private void calCurAmountAndTax(int i) {
        if(hasTax()){
            // Converts the gross settlement amount with the header exchange rate, rounded to the
            // local precision.
            BigDecimal taxAmount = getNullToZero("taxamount", i);
            BigDecimal exchangerate = getNullToZero("exchangerate");
            BigDecimal localTaxAmount = taxAmount.multiply(exchangerate).setScale(this.curAmountPrecision, BigDecimal.ROUND_HALF_UP);
            setValue("localtaxamount", localTaxAmount, i);
        }else {
            // Net mode sums the local net amount and local tax, both already at local precision.
            BigDecimal localAmount = getNullToZero("localamount", i);
            BigDecimal localTax = getNullToZero("localtax", i);
            setValue("localtaxamount", localAmount.add(localTax), i);

        }
    }

    /**
     * Throws a KDBizException carrying the localized over-limit message when the amount exceeds
     * BigDecimalConstants.MAX_BIGDECIMAL_VALUE. For any amount at or below that limit it returns
     * false.
     */
    public boolean setTaxAmountErrorTip(BigDecimal taxAmount){
        //结算币含税金额超出混合类型支持的最大值9999999999999，屏蔽后面验证
        if (taxAmount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            String code = "occ.ocbsoc.ERROR_MAX_TAX_AMOUNT";
            throw new KDBizException(new ErrorCode(code, ResManager.loadKDString("金额超过系统预制最大值[9999999999999]，请检查录入相关数据。","DemandOrderAlgorithm_0",
                    "occ-ocbmall-business",new Object[0])));
        }
        return false;
    }

    /**
     * 如果折扣金额等于0 则 实际单价等于无税单价
     * 否则，实际单价=结算币不含税金额/数量
     * @param i
     */
    private void calActualPrice(int i) {
        // With no discount the listed price is the actual one. Otherwise the net amount already
        // includes all discounts, so amount/qty gives the effective price. Example: 16.50 over qty
        // 2 gives 8.25. A zero amount or zero qty writes 0.
        BigDecimal discountAmount = getNullToZero("discountamount", i);
        if(BigDecimal.ZERO.compareTo(discountAmount) == 0){
            BigDecimal price = getNullToZero("price", i);
            setValue("actualprice", price, i);
        }else {
            BigDecimal amount = getNullToZero("amount", i);
            BigDecimal qty = getNullToZero("qty", i);
            if(BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(qty) != 0){
                //实际无税单价=金额/数量
                BigDecimal price = amount.divide(qty, this.pricePrecision, BigDecimal.ROUND_HALF_UP);
                setValue("actualprice", price, i);
            }else {
                setValue("actualprice", BigDecimal.ZERO, i);
            }
        }
    }

    /**
     * 如果折扣金额等于0 则 实际含税单价等于含税单价
     * 否则，实际含税单价=结算币含税金额/数量
     * @param i
     */
    private void calActualTaxPrice(int i) {
        // Same rule as calActualPrice on the gross side: taxamount 18.10 over qty 2 gives
        // 9.0500000000 at price precision.
        BigDecimal discountAmount = getNullToZero("discountamount", i);
        if(BigDecimal.ZERO.compareTo(discountAmount) == 0){
            BigDecimal taxPrice = getNullToZero("taxprice", i);
            setValue("actualtaxprice", taxPrice, i);
        }else {
            BigDecimal amountAndTax = getNullToZero("taxamount", i);
            BigDecimal qty = getNullToZero("qty", i);
            if(BigDecimal.ZERO.compareTo(amountAndTax) != 0 && BigDecimal.ZERO.compareTo(qty) != 0){
                //实际含税单价=含税金额/数量
                BigDecimal taxPrice = amountAndTax.divide(qty, this.pricePrecision, BigDecimal.ROUND_HALF_UP);
                setValue("actualtaxprice", taxPrice, i);
            }else {
                setValue("actualtaxprice", BigDecimal.ZERO, i);
            }
        }
    }


    /**
     * 更新收款分录信息
     * data=['availablebalance','billamount','usedamount','isenough','tipmsg']
     * */
    public void calRecentryEntity() {
        //获取每个被占用账户的订单账户之和
        DynamicObjectCollection entryList = getEntryDynColl();
        // Maps each money account id (moneyaccountid_id of the row's line type) to the total
        // taxamount of the rows charged to it.
        Map<Long, BigDecimal> setOffsetMoney = new HashMap<Long, BigDecimal>();
        if(entryList != null && entryList.size() > 0){
            for(DynamicObject entry : entryList){
                DynamicObject orderLineType = entry.getDynamicObject("orderlinetypeid");
                // Only line types with offsettype "1" add to the map. A row is skipped when its
                // line type is missing or its offsettype is "0" or "2".
                if(orderLineType != null && !"2".equals(orderLineType.getString("offsettype"))){
                    BigDecimal taxAmount = entry.getBigDecimal("taxamount");
                    if("0".equals(orderLineType.getString("offsettype"))){//不占用资金
                        continue;
                    }else if("1".equals(orderLineType.getString("offsettype"))){
                        long offsetMoneyAccountId = orderLineType.getLong("moneyaccountid_id");
                        if(setOffsetMoney.containsKey(offsetMoneyAccountId)){
                            setOffsetMoney.put(offsetMoneyAccountId, setOffsetMoney.get(offsetMoneyAccountId).add(taxAmount));
                        }else{
                          setOffsetMoney.put(offsetMoneyAccountId, taxAmount);
                        }
                    }
                }
            }
        }
        // Each receipt row is matched by its accounttypeid_id against the money account totals. A
        // match sets both billamount and usedamount to that total; no match leaves both zero.
        DynamicObjectCollection recEntryList = getRecEntryDynColl();
        if(recEntryList != null && recEntryList.size() > 0){
            // The running index is the receipt row's position; setValue uses it as the row for the
            // receipt fields below.
            AtomicInteger index = new AtomicInteger();
            for(DynamicObject recEntry : recEntryList){
                int rowid = index.getAndIncrement();
                BigDecimal billamount = BigDecimal.ZERO;
                BigDecimal usedamount = BigDecimal.ZERO;
                long recEntryAccountTypeId = recEntry.getLong("accounttypeid_id");
                if(setOffsetMoney.containsKey(recEntryAccountTypeId)){
                    billamount = billamount.add(setOffsetMoney.get(recEntryAccountTypeId));
                    usedamount = billamount;
                }
                //明细提示信息：订单超额，订单超额；至少还需打款{金额}元；余额充足；
                String tipMsg = "";
                boolean isenough = true;
                BigDecimal availablebalance = recEntry.getBigDecimal("availablebalance");
                // A null availablebalance keeps an empty tip and isenough true. A bill of zero or
                // less also gives no tip.
                if(availablebalance!=null){
                	if(billamount.compareTo(BigDecimal.ZERO) <= 0 ){
                		tipMsg = "";
                	}else if(billamount.compareTo(availablebalance) <= 0 ){
                		tipMsg = ResManager.loadKDString("余额充足", "DemandOrderAlgorithm_1",
                                "occ-ocbmall-business",new Object[0]);
                    }else if(billamount.compareTo(availablebalance) > 0 ){
                      // Example: billamount 150 against balance 100 on an account whose type is
                      // "C" gives the message asking for at least 50 more. Other account types get
                      // the plain over-limit text. Both cases set isenough to false.
                      if(recEntryAccountTypeId != 0 && "C".equals(recEntry.getDynamicObject("accounttypeid").getString("accounttype"))){
                        tipMsg = MessageFormat.format(ResManager.loadKDString("订单超额，至少还需打款{0}元", "DemandOrderAlgorithm_2",
                            "occ-ocbmall-business",new Object[0]),billamount.subtract(availablebalance).toString());
                      }else {
                        tipMsg = ResManager.loadKDString("订单超额", "DemandOrderAlgorithm_3",
                            "occ-ocbmall-business",new Object[0]);
                      }
                        isenough = false;
                    }
                }
                setValue("billamount",billamount,rowid);
                setValue("usedamount",usedamount,rowid);
                setValue("tipmsg",tipMsg,rowid);
                setValue("isenough",isenough,rowid);
            }
        }
    }

    /**
     * 非赠品时标准价=实际含税单价
     * 标准金额由标准价*数量计算
     */
    public void calStandardPriceAndAmount(int i) {
        // ispresent is cast to boolean, so the row value must be a non-null Boolean. For present
        // rows the stored standard price is kept; for others it follows actualtaxprice.
        boolean isPresent = (boolean)getValue("ispresent",i);
        BigDecimal standardPrice = getNullToZero("standardprice", i);
        if(!isPresent){
            BigDecimal actualTaxPrice = getNullToZero("actualtaxprice", i);
            standardPrice = actualTaxPrice;
        }
        setValue("standardprice",standardPrice,i);
        BigDecimal alterQty = getNullToZero("alterqty", i);
        // Multiplies by alterqty without rescaling, so the scale of standardamount is the sum of
        // the two inputs' scales.
        BigDecimal standardAmount = standardPrice.multiply(alterQty);
        setValue("standardamount",standardAmount,i);
    }

    /**
     * 计算合计字段
     */
    public void calTotalFields(){
        //应收合计=商品行合计-折扣合计
        //已收金额=收款分录.已使用金额合计
        //未收金额=应收合计-已收金额

    	calTotalItemAmount();
    	//分录单品折扣+促销折扣
        setValue("sumdiscountamount",sumEntryPriceDiscount().add(sumEntryFiled("promotiondiscount")));
        // Order matters: sumitemamount and sumdiscountamount must be written before the receivable
        // total, and the received total before the unreceived total. Example: items 200 and
        // discounts 20 give receivable 180; with 70 received, unreceived is 110.
        setValue("sumreceivableamount", getNullToZero("sumitemamount").subtract(getNullToZero("sumdiscountamount")));
        setValue("sumrecamount",sumRecEntryUsedAmount());
        setValue("sumunrecamount", getNullToZero("sumreceivableamount").subtract(getNullToZero("sumrecamount")));
        // The remaining totals are plain sums of the row fields over rows that have both an item
        // and a unit.
        setValue("totaltaxamount",sumEntryFiled("taxamount"));
        setValue("totalamount",sumEntryFiled("amount"));
        setValue("totaltax",sumEntryFiled("tax"));
        setValue("totallocaltaxamount",sumEntryFiled("localtaxamount"));
        setValue("totallocalamount",sumEntryFiled("localamount"));
        setValue("totallocaltax",sumEntryFiled("localtax"));
    }

    /**
     * 分录折扣合计
     */
    private BigDecimal sumEntryPriceDiscount(){
        // Sums pricediscount × qty per counted row, each product rounded to amountPrecision before
        // adding. This uses qty, while calDiscountAmount uses alterqty.
        DynamicObjectCollection entrys = getEntryDynColl();
        BigDecimal totleValue = BigDecimal.ZERO;
        // rowIndex advances for every row, including skipped ones, so it stays equal to the row's
        // position for the indexed getNullToZero reads.
        int rowIndex = 0;
        BigDecimal priceDiscount =  BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal sumPriceDiscount = BigDecimal.ZERO;
        for(DynamicObject entryDynObj : entrys){
            if(isEntryAavailable(entryDynObj) && !isCombEntry(entryDynObj)){
                priceDiscount = getNullToZero("pricediscount",rowIndex);
                qty = getNullToZero("qty",rowIndex);
                sumPriceDiscount = priceDiscount.multiply(qty).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
                totleValue = totleValue.add(sumPriceDiscount);
            }
            rowIndex ++;
        }
        return totleValue;
    }

    /**
     * 分录字段合计
     */
    private BigDecimal sumEntryFiled(String key){
        // Sums one row field over rows that have both an item and a unit, with no rounding. An
        // empty collection gives zero.
        DynamicObjectCollection entrys = getEntryDynColl();
        BigDecimal totleValue = BigDecimal.ZERO;
        int rowIndex = 0;
        for(DynamicObject entryDynObj : entrys){
            if(isEntryAavailable(entryDynObj) && !isCombEntry(entryDynObj)){
                BigDecimal value = getNullToZero(key, rowIndex);
                totleValue = totleValue.add(value);
            }
            rowIndex ++;
        }
        return totleValue;
    }

    /**
     * 计算收款分录已使用金额合计
     * @return
     */
    public BigDecimal sumRecEntryUsedAmount(){
    	//收款类型为手动收款(3)的使用金额之和取负数，其余求使用金额之和
    	DynamicObjectCollection recEntryColl = getRecEntryDynColl();
    	// Rows without a receiptoffsetid are left out of both sums. Rows whose offset type is "3"
    	// are subtracted, and all others are added. Example: type-1 usage 100 and type-3 usage 30
    	// give 70.
    	BigDecimal sumUsedAmount = recEntryColl.stream().filter(
    			obj->obj.getDynamicObject("receiptoffsetid") != null && 
    				!"3".equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
    			.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    	BigDecimal manualUsedAmount = recEntryColl.stream().filter(
    			obj->obj.getDynamicObject("receiptoffsetid") != null && 
    				"3".equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
    			.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();//负数表示收款
    	sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
    	return sumUsedAmount;
    }

    private void calTotalItemAmount(){
        // Gross item total before discounts: qty × taxprice per counted row, each product rounded.
        // Example: qty 2 at 11.30 adds 22.60.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal itemAmount = BigDecimal.ZERO;
        DynamicObjectCollection entrys = getEntryDynColl();
        BigDecimal totalValue = BigDecimal.ZERO;
        int rowIndex = 0;
        for(DynamicObject entryDynObj : entrys){
            if(isEntryAavailable(entryDynObj) && !isCombEntry(entryDynObj)){
                qty = getNullToZero("qty", rowIndex);
                taxPrice = getNullToZero( "taxprice",rowIndex);
                itemAmount = qty.multiply(taxPrice).setScale(this.amountPrecision, BigDecimal.ROUND_HALF_UP);
                totalValue = totalValue.add(itemAmount);
            }
            rowIndex ++;
        }
        setValue("sumitemamount", totalValue);
    }

    public void calQtysByReqQty(int rowIndex){
        // Converts the requested quantity alterqty into the base unit and, when the item converts
        // per assistant unit, into the assistant unit as well. It then copies these into the qty,
        // baseqty and assistqty fields.
        DynamicObject orderEntry = this.getRowInfo(rowIndex);
        DynamicObject item = orderEntry.getDynamicObject("itemid");
        BigDecimal alterQty = orderEntry.getBigDecimal("alterqty");
        DynamicObject unitDynObj = orderEntry.getDynamicObject("unitid");
        BigDecimal alterBaseQty = BigDecimal.ZERO;
        BigDecimal alterAssistQty = orderEntry.getBigDecimal("alterassistqty");
        if(item != null){
            // Material and base unit ids are read as the "_id" fields of the row.
            long materialId=orderEntry.getLong(String.join("_", "materialid", "id"));
            long baseUnitId = orderEntry.getLong(String.join("_", "baseunitid", "id"));
            if(unitDynObj!= null){
                alterBaseQty = InChannelProcessor.calculateDestQty(alterQty,materialId, 
                		unitDynObj.getLong("id"), baseUnitId);
            }else{
                // Without a selected unit, alterqty is taken to already be in the base unit.
                alterBaseQty = alterQty;
            }

            String conversionfor = null;
            if(item != null){
                conversionfor = item.getString("conversionfor");
            }
            // 辅助单位
            if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) ||
                    ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)){
                // The assistant quantity is converted from the base quantity, not from alterqty. A
                // missing assistant unit gives zero.
                DynamicObject assisUnit = orderEntry.getDynamicObject("assistunitid");
                if(assisUnit != null){
                    alterAssistQty = InChannelProcessor.calculateDestQty(alterBaseQty,
                    		materialId, baseUnitId, assisUnit.getLong("id"));
                }else{
                    alterAssistQty = BigDecimal.ZERO;
                }
            }
        }
        //设置各种数量.
        setValue("qty", alterQty,rowIndex);
        // With no item selected, the base quantities become zero and the existing alterassistqty
        // is written back unchanged.
        setValue("alterbaseqty", alterBaseQty,rowIndex);
        setValue("alterassistqty",alterAssistQty,rowIndex);
        setValue("baseqty",alterBaseQty,rowIndex);
        setValue("assistqty",alterAssistQty,rowIndex);
    }

    /**
     * 判断明细是否可用
     * @return
     */
    private boolean isEntryAavailable(DynamicObject entry){
        // A row counts in totals only when both itemid and unitid are set.
        if((entry.get("itemid") != null) && (entry.get("unitid") != null)){
            return true;
        }
        return false;
    }

    private boolean isCombEntry(DynamicObject entryDynObj){
        return false;
    }

    private boolean hasTax(){
        // The hastax header value is cast to boolean, so it must be a non-null Boolean. true
        // selects tax-inclusive mode and false selects net mode.
        boolean isTax = (boolean)getValue("hastax");
        return isTax;
    }

}
