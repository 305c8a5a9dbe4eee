// Stand-in for the host platform's save service: stores copies; a new record gets a fresh id.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    /** Returns the ids of the saved records. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MemoryStore.put(record);
        }
        return Arrays.stream(records).map(DynamicObject::getPkValue).toArray();
    }

    public static Object[] save(DynamicObjectType type, Object[] records) {
        return save(Arrays.copyOf(records, records.length, DynamicObject[].class));
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
