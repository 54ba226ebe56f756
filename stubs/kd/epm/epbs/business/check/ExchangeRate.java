// Stand-in for the base module's exchange rate (kd.epm.epbs): one rate of a plan for a period, source
// to target currency.
package kd.epm.epbs.business.check;

import java.math.BigDecimal;
import java.util.Date;

public class ExchangeRate {

    private String sourceCurrency;

    private String targetCurrency;

    private BigDecimal periodEndRate;

    private BigDecimal averageRate;

    private BigDecimal userDefineRate;

    private Integer precision;

    private String modifyName;

    private Date modifyTime;

    private String periodNum;

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public BigDecimal getPeriodEndRate() {
        return periodEndRate;
    }

    public void setPeriodEndRate(BigDecimal periodEndRate) {
        this.periodEndRate = periodEndRate;
    }

    public BigDecimal getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(BigDecimal averageRate) {
        this.averageRate = averageRate;
    }

    public BigDecimal getUserDefineRate() {
        return userDefineRate;
    }

    public void setUserDefineRate(BigDecimal userDefineRate) {
        this.userDefineRate = userDefineRate;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public String getModifyName() {
        return modifyName;
    }

    public void setModifyName(String modifyName) {
        this.modifyName = modifyName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }
}
