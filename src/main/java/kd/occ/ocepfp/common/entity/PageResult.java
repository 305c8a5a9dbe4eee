package kd.occ.ocepfp.common.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One page of rows and the count given with it.
 */
public class PageResult {

    private final int count;
    private final DynamicObjectCollection data;

    public PageResult(int count, DynamicObjectCollection data) {
        this.count = count;
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public DynamicObjectCollection getData() {
        return data;
    }
}
