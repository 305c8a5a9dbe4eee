// Stand-in for the host platform's record: named fields read as the host's database gives them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The names of the fields this record holds (for the store's copy). */
    public Set<String> keys() {
        return values.keySet();
    }

    /**
     * The field as held; else "x_id" gives the id of reference x; else "a.b.c" walks references
     * (held as records or as ids), and a step through an entry gives a list with one value per row.
     */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            return walk(get(key.substring(0, dot)), key.substring(dot + 1));
        }
        return key.endsWith("_id") ? idOf(get(key.substring(0, key.length() - 3))) : null;
    }

    private static Object walk(Object head, String rest) {
        if (head instanceof DynamicObjectCollection) {
            List<Object> perRow = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                perRow.add(row.get(rest));
            }
            return perRow;
        }
        if (head == null || "id".equals(rest)) {
            return head == null ? null : idOf(head);
        }
        DynamicObject ref = resolve(head);
        return ref == null ? null : ref.get(rest);
    }

    private static Object idOf(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getPkValue();
        }
        return ref == null ? 0L : ref;
    }

    private static DynamicObject resolve(Object ref) {
        return ref instanceof DynamicObject ? (DynamicObject) ref : MemoryStore.find(ref);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        return getLong("id");
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /** Numbers as decimals; a reference reads as its id, a missing value as 0. */
    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public long getLong(String key) {
        return getBigDecimal(key).longValue();
    }

    public int getInt(String key) {
        return getBigDecimal(key).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value != null && Set.of("true", "1").contains(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return resolve(get(key));
    }

    /** The entry of that name; an absent one is created empty, typed after its name, and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
        values.put(key, rows);
        return rows;
    }
}
