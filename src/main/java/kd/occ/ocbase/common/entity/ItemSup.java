/*
 * A write-only holder for one goods line of an account record: it has setters but no getters here,
 * and unset ids stay 0.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * A goods line an account record covers, with the quantity to update.
 */
public class ItemSup {

    private long itemId;
    private long materialId;
    private long auxptyId;
    private long unitId;
    /**
     * Null until set, not zero.
     */
    private BigDecimal updateQty;

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setUpdateQty(BigDecimal updateQty) {
        this.updateQty = updateQty;
    }
}
