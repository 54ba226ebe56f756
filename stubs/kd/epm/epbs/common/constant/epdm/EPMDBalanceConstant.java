// Stand-in for the base module's balance constants (kd.epm.epbs): the business type of a compute, the
// status of a compute or of its deletion of earlier data, and where a balance row came from.
package kd.epm.epbs.common.constant.epdm;

public class EPMDBalanceConstant {

    public enum ComputeBizType {
        COMMON("1");

        private final String code;

        ComputeBizType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** B computing, C succeeded, D failed. */
    public enum ComputeStatus {
        B, C, D;

        public String getCode() {
            return name();
        }

        /** The status of the code, or null for an unknown code. */
        public static ComputeStatus getByCode(String code) {
            for (ComputeStatus status : values()) {
                if (status.getCode().equals(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** D: computed by a balance compute. */
    public enum SourceType {
        D;

        public String getCode() {
            return name();
        }

        /** The source type of the code, or null for any other code. */
        public static SourceType getByCode(String code) {
            for (SourceType type : values()) {
                if (type.getCode().equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
