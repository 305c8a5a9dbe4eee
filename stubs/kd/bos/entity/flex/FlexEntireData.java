// Stand-in for the host platform's flex field value set: one value per flex property.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {

    public enum FlexFieldDataType { LONG }

    private List<FlexData> flexDatas = new ArrayList<>();

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    public class FlexData {

        private final FlexProperty property;
        private final Object value;
        private FlexFieldDataType dbType;

        public FlexData(FlexProperty property, Object value) {
            this.property = property;
            this.value = value;
        }

        public FlexProperty getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }
}
