// Stand-in for the host platform's text property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public void setDbIgnore(boolean dbIgnore) {
    }
}
