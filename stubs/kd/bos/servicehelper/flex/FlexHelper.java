// Stand-in for the host platform's flex data service: a combination of flex values kept once, as a record of the flex entity.
package kd.bos.servicehelper.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FlexHelper {

    /** The id of the stored record holding exactly these values (field = the property's flexfield); else saves a new one. */
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        DynamicObject combination = new DynamicObject(type);
        QFilter sameValues = new QFilter("id", "!=", 0L);
        for (FlexEntireData.FlexData flexData : data.getFlexDatas()) {
            combination.set(flexData.getProperty().getFlexField(), flexData.getValue());
            sameValues.and(flexData.getProperty().getFlexField(), "=", flexData.getValue());
        }
        for (DynamicObject stored : MemoryStore.records(type.getName())) {
            if (stored.keys().size() == combination.keys().size() + 1 && sameValues.test(stored)) {
                return stored.getLong("id");
            }
        }
        MemoryStore.put(combination);
        return combination.getLong("id");
    }
}
