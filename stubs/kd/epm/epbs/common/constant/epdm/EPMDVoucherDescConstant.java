// Stand-in for the base module's constants of voucher rows (kd.epm.epbs): a voucher's status and where
// it came from.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.resource.ResManager;

public class EPMDVoucherDescConstant {

    /** A draft, B submitted, C rejected, D posted, E unposted. */
    public enum BillStatus {
        A("草稿"), B("已提交"), C("已驳回"), D("已过账"), E("反过账");

        private final String des;

        BillStatus(String des) {
            this.des = des;
        }

        public String getCode() {
            return name();
        }

        public String getDes() {
            return ResManager.loadKDString(des, "EPMDVoucherDescConstant_" + name(), "epm-epbs-common");
        }

        /** The status of the code, or null for none or an unknown one. */
        public static BillStatus getBillStatusByCode(Object code) {
            for (BillStatus status : values()) {
                if (status.getCode().equals(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** A collected by an EPM voucher collection, B entered by hand, C imported. */
    public enum SourcesType {
        A, B, C;

        public String getCode() {
            return name();
        }
    }
}
