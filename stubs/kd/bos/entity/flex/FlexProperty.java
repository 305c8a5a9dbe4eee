// Stand-in for the host platform's flex (auxiliary) property metadata: one stored bd_auxproperty record.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;

public class FlexProperty {

    private final long id;
    private final String flexField;

    FlexProperty(DynamicObject auxProperty) {
        this.id = auxProperty.getLong("id");
        this.flexField = auxProperty.getString("flexfield");
    }

    public long getId() {
        return id;
    }

    public String getFlexField() {
        return flexField;
    }
}
