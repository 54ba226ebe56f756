// Stand-in for the host platform's form data model base (kd.bos): the model of a form's data.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
