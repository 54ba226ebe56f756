// Stand-in for the base module's tabs of a first-level tab of a page (kd.epm.epbs).
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabManager<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> tabs = new ArrayList<>();

    public List<T> getTabs() {
        return tabs;
    }
}
