package kd.epm.epdm.business.integratedmode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The functions a calculated field of an integrated model may use (those its queries can run). */
public class IntegratedModeCalcFieldParser {

    public static final List<String> SUPPORT_FUNCTIONS = Collections.unmodifiableList(Arrays.asList("IF", "CONCAT", "SUBSTR", "ROUND", "ABS", "UPPER", "LOWER"));
}
