package kd.epm.epdm.business.integratedmode;

import java.util.Map;

import kd.epm.epdm.common.integratedmode.TableField;

/** The names an integrated model's node gives out its fields under. */
public class IntegratedModeConverter {

    /** The output number of the field: its rename at the node (by unique name), else its own number. */
    public static String getRenameMapOutputNumber(TableField field, String uniqueName, Map<String, String> renames) {
        String renamed = renames == null ? null : renames.get(uniqueName);
        return renamed == null || renamed.isEmpty() ? field.getNumber() : renamed;
    }
}
