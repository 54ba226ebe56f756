package kd.epm.epdm.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Import logs (epdm_importlog): the result fields, one per database type imported into in turn (each
 * also the key of the control that shows it), and the import types.
 */
public class EPDMImportLogConstant {

    public static final List<String> RESULTS = Collections.unmodifiableList(Arrays.asList("result", "result2"));

    public static final String STATUS_RUNNING = "running";

    public static final String STATUS_DONE = "done";

    /** How imported rows meet stored ones: added, updating their match by the candidate keys, or both. */
    public enum ImportTypeEnum {
        NEW_ADD("new"),
        OVERRIDE("override"),
        OVERRIDE_NEW("overridenew");

        private final String number;

        ImportTypeEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        /** The type of the number, or null. */
        public static ImportTypeEnum getImportTypeByNumber(String number) {
            return Arrays.stream(values()).filter(type -> type.number.equals(number)).findFirst().orElse(null);
        }
    }
}
