/*
 * Tree-list F7 context holding two filter builders: one for the data-fetch base data source and
 * one for the check-template base data source. Each getter creates its builder the first time it
 * is read, starting from the always-true condition 1 = 1, so callers can add conditions to it. A
 * setter replaces the builder, and passing null makes the next get start over from 1 = 1.
 */
package kd.epm.epdm.formplugin.check.model;

import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class CheckAssignTreeListContext extends TreeListF7Context {


    /**
     * 取数基础数据来源的过滤对象
     */
    private QFBuilder calcQFBuilder;
    /**
     * 校验模板基础数据来源的过滤对象
     */
    private QFBuilder tmplQFBuilder;


    public CheckAssignTreeListContext(String catalogEntityType, String f7EntityType) {
        super(catalogEntityType, f7EntityType);
    }

    public QFBuilder getCalcQFBuilder() {
        // Created lazily, so the builder is never null when read and the same instance is returned
        // on later calls.
        if (calcQFBuilder == null) {
            calcQFBuilder = new QFBuilder("1","=",1);
        }
        return calcQFBuilder;
    }

    public void setCalcQFBuilder(QFBuilder calcQFBuilder) {
        this.calcQFBuilder = calcQFBuilder;
    }

    public QFBuilder getTmplQFBuilder() {
        if (tmplQFBuilder == null) {
            tmplQFBuilder = new QFBuilder("1","=",1);
        }
        return tmplQFBuilder;
    }

    public void setTmplQFBuilder(QFBuilder tmplQFBuilder) {
        this.tmplQFBuilder = tmplQFBuilder;
    }

    /**
     * Delegates to the inherited isMultiSelect.
     */
    public boolean isMulti() {
        return isMultiSelect();
    }
}
