package kd.epm.epdm.business.balance;

import java.util.List;

/**
 * What a balance compute of one org and period was given and did, kept as the JSON "submitinfo" of its
 * compute log.
 */
public class BalanceComputeOrgBean {

    /** The org computed. */
    private Long orgId;

    private String orgNumber;

    /** The number of the period computed. */
    private String period;

    /** Whether the period is the org's initial balance period. */
    private boolean initPeriod;

    /** The plan's source period, where balances start at the initial period. */
    private String periodSrc;

    /** Last year's last period. */
    private String lastYearLastClosed;

    /** The period before. */
    private String preClosed;

    /** The org's base currency. */
    private String basecurrency;

    /** Which vouchers were summed (SQL, values in voucherParams). */
    private String voucherWhere;

    private List<Object> voucherParams;

    /** The balances of the periods the computed one builds on (SQL, values in balanceParams). */
    private String balanceWhere;

    private List<Object> balanceParams;

    /** The balances of the period computed (SQL, values: org and period). */
    private String balanceWhereCurPeriod;

    /** The earlier computed balances deleted (SQL, values: org, period, source type). */
    private String delBalanceWhere;

    /** Milliseconds the deletion took. */
    private Long delBalanceTime;

    /** The dimension fields balances are kept apart by. */
    private List<String> balanceDims;

    /** The table balances are kept in. */
    private String balanceTableName;

    /** Milliseconds the summing took. */
    private Long sumBalanceTimeByAccount;

    /** The chart of accounts used. */
    private Long accountTableId;

    /** Milliseconds the save-as took. */
    private Long saveAsTime;

    /** The schedule task that ran the compute. */
    private String taskId;

    /** The data engine task, when the data engine computed. */
    private String dbeTaskId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isInitPeriod() {
        return initPeriod;
    }

    public void setInitPeriod(boolean initPeriod) {
        this.initPeriod = initPeriod;
    }

    public String getPeriodSrc() {
        return periodSrc;
    }

    public void setPeriodSrc(String periodSrc) {
        this.periodSrc = periodSrc;
    }

    public String getLastYearLastClosed() {
        return lastYearLastClosed;
    }

    public void setLastYearLastClosed(String lastYearLastClosed) {
        this.lastYearLastClosed = lastYearLastClosed;
    }

    public String getPreClosed() {
        return preClosed;
    }

    public void setPreClosed(String preClosed) {
        this.preClosed = preClosed;
    }

    public String getBasecurrency() {
        return basecurrency;
    }

    public void setBasecurrency(String basecurrency) {
        this.basecurrency = basecurrency;
    }

    public String getVoucherWhere() {
        return voucherWhere;
    }

    public void setVoucherWhere(String voucherWhere) {
        this.voucherWhere = voucherWhere;
    }

    public List<Object> getVoucherParams() {
        return voucherParams;
    }

    public void setVoucherParams(List<Object> voucherParams) {
        this.voucherParams = voucherParams;
    }

    public String getBalanceWhere() {
        return balanceWhere;
    }

    public void setBalanceWhere(String balanceWhere) {
        this.balanceWhere = balanceWhere;
    }

    public List<Object> getBalanceParams() {
        return balanceParams;
    }

    public void setBalanceParams(List<Object> balanceParams) {
        this.balanceParams = balanceParams;
    }

    public String getBalanceWhereCurPeriod() {
        return balanceWhereCurPeriod;
    }

    public void setBalanceWhereCurPeriod(String balanceWhereCurPeriod) {
        this.balanceWhereCurPeriod = balanceWhereCurPeriod;
    }

    public String getDelBalanceWhere() {
        return delBalanceWhere;
    }

    public void setDelBalanceWhere(String delBalanceWhere) {
        this.delBalanceWhere = delBalanceWhere;
    }

    public Long getDelBalanceTime() {
        return delBalanceTime;
    }

    public void setDelBalanceTime(Long delBalanceTime) {
        this.delBalanceTime = delBalanceTime;
    }

    public List<String> getBalanceDims() {
        return balanceDims;
    }

    public void setBalanceDims(List<String> balanceDims) {
        this.balanceDims = balanceDims;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public Long getSumBalanceTimeByAccount() {
        return sumBalanceTimeByAccount;
    }

    public void setSumBalanceTimeByAccount(Long sumBalanceTimeByAccount) {
        this.sumBalanceTimeByAccount = sumBalanceTimeByAccount;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getSaveAsTime() {
        return saveAsTime;
    }

    public void setSaveAsTime(Long saveAsTime) {
        this.saveAsTime = saveAsTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDbeTaskId() {
        return dbeTaskId;
    }

    public void setDbeTaskId(String dbeTaskId) {
        this.dbeTaskId = dbeTaskId;
    }
}
