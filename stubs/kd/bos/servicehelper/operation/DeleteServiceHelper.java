// Stand-in for the host platform's delete service: removes the matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    /** Returns the number of records deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int deleted = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            deleted += MemoryStore.remove(entity, row) ? 1 : 0;
        }
        return deleted;
    }
}
