package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The assignments of a scenario (rows of epml_elimassign {checkscene, elimplan, checktmpl}): which
 * elimination template works on which check template.
 */
public class ElimAssignRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> pairs = new HashSet<>();

    public void addRecord(long elimId, long checkTmplId) {
        pairs.add(elimId + "@" + checkTmplId);
    }

    /** Whether the elimination template is assigned to the check template. */
    public boolean isEffectRecord(long elimId, long checkTmplId) {
        return pairs.contains(elimId + "@" + checkTmplId);
    }
}
