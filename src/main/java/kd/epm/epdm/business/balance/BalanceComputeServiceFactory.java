package kd.epm.epdm.business.balance;

import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant.ComputeBizType;

/**
 * The compute service of a business type; null means the standard (COMMON) computes, the only type
 * here.
 */
public class BalanceComputeServiceFactory {

    public static BalanceComputeService get(ComputeBizType bizType) {
        return new BalanceComputeService();
    }
}
