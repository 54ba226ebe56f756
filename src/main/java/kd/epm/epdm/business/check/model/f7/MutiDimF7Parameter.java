/*
 * Holds the opening settings of the several-dimension picker as plain get/set state. Both
 * collection fields start non-null: an empty insertion-ordered set and an empty result. A setter
 * can still replace either with any value it is given.
 */
package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * What the several-dimension member picker is opened with: the scenario, the dimensions to pick
 * members of, and the members picked before.
 */
public class MutiDimF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sceneId;

    /**
     * A LinkedHashSet by default, so dimension keys keep the order they were added in and a
     * repeated key is kept once; a collection set later keeps its own rules.
     */
    private Collection<String> showDimScope = new LinkedHashSet<>();

    /**
     * Starts as an empty result, so a caller that never sets it reads no earlier picks rather than
     * null.
     */
    private MultiDimF7Result dimMemSelectRangeMap = new MultiDimF7Result();

    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public Collection<String> getShowDimScope() {
        return showDimScope;
    }

    public void setShowDimScope(Collection<String> showDimScope) {
        this.showDimScope = showDimScope;
    }

    public MultiDimF7Result getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    public void setDimMemSelectRangeMap(MultiDimF7Result dimMemSelectRangeMap) {
        this.dimMemSelectRangeMap = dimMemSelectRangeMap;
    }
}
