// Stand-in for the base module's voucher constants (kd.epm.epbs): how a voucher page was opened.
package kd.epm.epbs.common.constant.epdm;

public class EPMDVoucherConstant {

    /** New, from a template, a copy of a voucher, or a voucher opened by a link. */
    public enum OpenType {
        NEW, TEMPLATE, COPY, HYPER_LINK
    }
}
