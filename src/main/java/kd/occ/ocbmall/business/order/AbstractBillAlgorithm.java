/*
 * The base type for bill algorithms: subclasses map the abstract key and row accessors onto their
 * bill, and the shared getNullToZero reads build on them. Rows are 0-based indexes into the entry.
 */
package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Field access of a bill for its algorithms: header fields by key, entry fields by key and 0-based row.
 */
public abstract class AbstractBillAlgorithm {

    public abstract Object getValue(String key);

    public abstract Object getValue(String key, int row);

    public abstract void setValue(String key, Object value);

    public abstract void setValue(String key, Object value, int row);

    public abstract int getEntrySize();

    public abstract DynamicObjectCollection getEntryDynColl();

    public abstract DynamicObjectCollection getRecEntryDynColl();

    public abstract DynamicObject getRowInfo(int row);

    /**
     * A missing header value reads as zero, so sums need no null check.
     */
    public BigDecimal getNullToZero(String key) {
        return toBigDecimal(getValue(key));
    }

    /**
     * The same as the header form, for the field of one entry row.
     */
    public BigDecimal getNullToZero(String key, int row) {
        return toBigDecimal(getValue(key, row));
    }

    /**
     * Null becomes 0; any other non-BigDecimal goes through its text, so Integer 2 becomes 2 and
     * non-numeric text throws NumberFormatException.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
