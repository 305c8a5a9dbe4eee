// Stand-in for the host platform's database: records kept in memory per entity name; ids are unique across the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000L;

    public static void clear() {
        TABLES.clear();
        lastId = 100000L;
    }

    /** A fresh id, skipping ids held by stored records. */
    public static long newId() {
        do {
            lastId++;
        } while (find(lastId) != null);
        return lastId;
    }

    /** Stores a copy, replacing the record with the same id; the record and its entry rows get ids where they have none. */
    public static void put(DynamicObject record) {
        giveIds(record);
        List<DynamicObject> table = records(record.getDataEntityType().getName());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).getPkValue().equals(record.getPkValue())) {
                table.set(i, copy(record));
                return;
            }
        }
        table.add(copy(record));
    }

    private static void giveIds(DynamicObject record) {
        if (record.getLong("id") == 0) {
            record.set("id", newId());
        }
        for (String key : record.keys()) {
            if (record.get(key) instanceof DynamicObjectCollection rows) {
                rows.forEach(MemoryStore::giveIds);
            }
        }
    }

    /** The live list of the entity's stored records. */
    public static List<DynamicObject> records(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    /** A copy of the stored record with that id, in any entity; null for 0, null or an unknown id. */
    public static DynamicObject find(Object id) {
        if (QFilter.compare(id, 0L) == 0) {
            return null;
        }
        QFilter sameId = new QFilter("id", "=", id);
        for (List<DynamicObject> table : TABLES.values()) {
            for (DynamicObject record : table) {
                if (sameId.test(record)) {
                    return copy(record);
                }
            }
        }
        return null;
    }

    /** A deep copy: entries and nested records are copied too. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (String key : source.keys()) {
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection rows) {
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> copyRows.add(copy(row)));
                value = copyRows;
            } else if (value instanceof DynamicObject nested) {
                value = copy(nested);
            }
            copy.set(key, value);
        }
        return copy;
    }

    /** Removes the stored record with that record's id. */
    public static boolean remove(String entity, DynamicObject record) {
        return records(entity).removeIf(stored -> stored.getPkValue().equals(record.getPkValue()));
    }
}
