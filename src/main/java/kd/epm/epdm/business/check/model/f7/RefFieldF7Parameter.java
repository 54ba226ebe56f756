package kd.epm.epdm.business.check.model.f7;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.check.model.ddl.Field;

/**
 * What the member picker of one field is opened with: the scenario, a caption, the field, a filter of
 * the rows offered (and the members picked before, not offered again here).
 */
public class RefFieldF7Parameter {

    private final long sceneId;

    private final String caption;

    private final Field field;

    private final QFilter filter;

    public RefFieldF7Parameter(long sceneId, String caption, Field field, QFilter filter, Object selected) {
        this.sceneId = sceneId;
        this.caption = caption;
        this.field = field;
        this.filter = filter;
    }

    public long getSceneId() {
        return sceneId;
    }

    public String getCaption() {
        return caption;
    }

    public Field getField() {
        return field;
    }

    public QFilter getFilter() {
        return filter;
    }
}
