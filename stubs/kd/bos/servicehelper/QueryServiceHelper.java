// Stand-in for the host platform's query service: the query engine over the in-memory store (filter, order, flat rows).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /**
     * Flat rows keyed by the selected texts ("item", "item.name", "saleprice price" renames). A reference
     * selected alone gives its id. Selecting fields inside an entry gives one row per entry row (a record
     * without rows gives one row with nulls there).
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] pathAndName = field.trim().split("\\s+");
            columns.add(new String[] {pathAndName[0], pathAndName[pathAndName.length - 1]});
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : select(entity, filters, orderBy)) {
            String entry = columns.stream().map(column -> column[0].split("\\.")[0])
                    .filter(head -> record.get(head) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                for (String[] column : columns) {
                    String path = column[0];
                    Object value;
                    if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                        value = entryRow == null ? null
                                : path.equals(entry) ? entryRow.getPkValue() : entryRow.get(path.substring(entry.length() + 1));
                    } else {
                        value = record.get(path);
                    }
                    row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return select(entity, filters, orderBy).stream().limit(top).map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    /** The stored records (live) that pass every filter (null: all), sorted by orderBy like "isdefault desc, id". */
    static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> hits = MemoryStore.records(entity).stream()
                .filter(record -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .collect(Collectors.toList());
        if (orderBy != null) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] fieldAndWay = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(fieldAndWay[0]), b.get(fieldAndWay[0]));
                order = order.thenComparing(fieldAndWay.length > 1 && "desc".equalsIgnoreCase(fieldAndWay[1]) ? byField.reversed() : byField);
            }
            hits.sort(order);
        }
        return hits;
    }
}
