package kd.epm.epdm.common.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a check task reports: tips, and errors (a result without errors succeeded).
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> tips = new ArrayList<>();

    private final List<String> errors = new ArrayList<>();

    public static CheckResult of() {
        return new CheckResult();
    }

    /** Adds a tip; no text adds none. */
    public CheckResult addTip(String tip) {
        if (tip != null && !tip.isEmpty()) {
            tips.add(tip);
        }
        return this;
    }

    public CheckResult addError(String error) {
        if (error != null && !error.isEmpty()) {
            errors.add(error);
        }
        return this;
    }

    /** Takes the tips and errors of another result. */
    public CheckResult append(CheckResult other) {
        if (other != null) {
            tips.addAll(other.tips);
            errors.addAll(other.errors);
        }
        return this;
    }

    /** Whether no error was added. */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The tips, then the errors, one a line. */
    public String getMessageText() {
        List<String> lines = new ArrayList<>(tips);
        lines.addAll(errors);
        return String.join("\n", lines);
    }
}
