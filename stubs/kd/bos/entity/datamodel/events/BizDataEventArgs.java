// Stand-in for the host platform's new data event (kd.bos): a plug-in may give the page's new data object.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
