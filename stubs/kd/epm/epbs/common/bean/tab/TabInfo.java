// Stand-in for the base module's tab of a page (kd.epm.epbs): its key and its data.
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;

public class TabInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    private final T data;

    public TabInfo(String tabKey, T data) {
        this.tabKey = tabKey;
        this.data = data;
    }

    public String getTabKey() {
        return tabKey;
    }

    public T getData() {
        return data;
    }
}
