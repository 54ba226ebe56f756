// Stand-in for the host platform's whole-number (long) property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
