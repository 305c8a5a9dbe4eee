package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * One line of a bill's promotion result: the promotion, the item and its discount amount.
 */
public class PromotionDetailParams {

    private long promotionId;
    private long itemId;
    private BigDecimal discountAmount;

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }
}
