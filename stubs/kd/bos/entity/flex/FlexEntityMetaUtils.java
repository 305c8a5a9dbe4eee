// Stand-in for the host platform's flex metadata lookup: properties read from stored bd_auxproperty records.
package kd.bos.entity.flex;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {

    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_auxproperty", "id,flexfield",
                new QFilter("flexfield", "=", flexField).toArray());
        return row == null ? null : new FlexProperty(row);
    }

    public static List<FlexProperty> getFlexProperty(List<Long> auxPropertyIds) {
        return QueryServiceHelper.query("bd_auxproperty", "id,flexfield", new QFilter("id", "in", auxPropertyIds).toArray())
                .stream().map(FlexProperty::new).collect(Collectors.toList());
    }
}
