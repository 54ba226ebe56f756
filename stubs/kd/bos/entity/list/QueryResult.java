// Stand-in for the host platform's list query result (kd.bos): the rows of the page loaded.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private DynamicObjectCollection collection;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
