// Stand-in for the host platform's row collection: a list of records; a typed one is an entry and numbers its rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** An entry row gets its 1-based seq when added without one, as the host gives it. */
    @Override
    public boolean add(DynamicObject row) {
        if (type != null && row.get("seq") == null) {
            row.set("seq", size() + 1);
        }
        return super.add(row);
    }
}
