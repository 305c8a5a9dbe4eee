/*
 * Adapts the order algorithms to a loaded sale order: header reads and writes go to the order, and
 * row reads and writes are routed by key either to the goods lines or to the receipt rows. The
 * order record passed in is changed in place.
 */
package kd.occ.ocbmall.business.order;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The order algorithms over a sale order record (ocbsoc_saleorder): header fields on the order, goods
 * lines in goodslist, and the receipt fields written by calRecentryEntity in recentryentity.
 */
public class DemandOrderAlgorithmForOp extends DemandOrderAlgorithm {

    /**
     * Keys held on receipt rows; every other row key is read from and written to goodslist.
     */
    private static final Set<String> REC_ENTRY_FIELDS = Set.of("availablebalance", "billamount", "usedamount",
            "isenough", "tipmsg");

    private final DynamicObject order;

    /**
     * The order is assigned before initPrecision, so any field read it makes through getValue sees
     * this order.
     */
    public DemandOrderAlgorithmForOp(DynamicObject order) {
        this.order = order;
        initPrecision();
    }

    @Override
    public Object getValue(String key) {
        return order.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getRow(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        order.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getRow(key, row).set(key, value);
    }

    @Override
    public int getEntrySize() {
        return getEntryDynColl().size();
    }

    @Override
    public DynamicObjectCollection getEntryDynColl() {
        return order.getDynamicObjectCollection("goodslist");
    }

    @Override
    public DynamicObjectCollection getRecEntryDynColl() {
        return order.getDynamicObjectCollection("recentryentity");
    }

    @Override
    public DynamicObject getRowInfo(int row) {
        return getEntryDynColl().get(row);
    }

    private DynamicObject getRow(String key, int row) {
        return REC_ENTRY_FIELDS.contains(key) ? getRecEntryDynColl().get(row) : getRowInfo(row);
    }
}
