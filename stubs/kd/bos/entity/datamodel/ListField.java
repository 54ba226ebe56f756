// Stand-in for the host platform's list field (kd.bos): a field a list column shows, and its property.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {

    private final String fieldName;

    private final IDataEntityProperty srcFieldProp;

    private IDataEntityProperty fieldProp;

    public ListField(String fieldName, IDataEntityProperty srcFieldProp) {
        this.fieldName = fieldName;
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = srcFieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
