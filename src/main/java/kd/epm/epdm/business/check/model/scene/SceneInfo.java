/*
 * Holds one scenario's settings as a Serializable bean that other code fills and reads.
 * CheckMsService, for one, takes the head and line field keys of its voucher model as columns to
 * read. Scalar fields are set one by one through setters. The two models are final and created
 * empty with the instance, so their field maps are filled in place through the getters and never
 * replaced.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;

import kd.epm.epdm.common.check.enums.CheckTypeEnum;

/**
 * A check scenario (a row of epml_checkscenario): how it checks, its period type, org structure plan,
 * account catalog and rate plan, whether it is enabled, and its voucher and balance models.
 */
public class SceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What loading an unknown scenario gives. */
    public static final SceneInfo EMPTY_SCENEINFO = new SceneInfo();

    private long pkId;

    private String number;

    private String name;

    /**
     * Defaults to balance checking, so an instance left unset, EMPTY_SCENEINFO included, reports
     * that kind.
     */
    private CheckTypeEnum checkType = CheckTypeEnum.BALANCE;

    private long periodType;

    private String desc;

    /**
     * Ids of linked rows (rate plan, org structure plan, account catalog) are plain longs that
     * stay 0 until set.
     */
    private long rateplan;

    private long orgStructPlan;

    private String groupNum;

    private long accountObject;

    /**
     * False until set, so EMPTY_SCENEINFO reads as not enabled.
     */
    private boolean enable;

    /**
     * Final and created with the instance, so each scenario owns its own models and the getters
     * never return null.
     */
    private final VoucherModel voucherModel = new VoucherModel();

    private final BalanceModel balanceModel = new BalanceModel();

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CheckTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckTypeEnum checkType) {
        this.checkType = checkType;
    }

    public long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(long periodType) {
        this.periodType = periodType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getRateplan() {
        return rateplan;
    }

    public void setRateplan(long rateplan) {
        this.rateplan = rateplan;
    }

    public long getOrgStructPlan() {
        return orgStructPlan;
    }

    public void setOrgStructPlan(long orgStructPlan) {
        this.orgStructPlan = orgStructPlan;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public long getAccountObject() {
        return accountObject;
    }

    public void setAccountObject(long accountObject) {
        this.accountObject = accountObject;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public VoucherModel getVoucherModel() {
        return voucherModel;
    }

    public BalanceModel getBalanceModel() {
        return balanceModel;
    }
}
