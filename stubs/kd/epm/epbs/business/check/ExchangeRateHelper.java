// Stand-in for the base module's exchange rate service (kd.epm.epbs): the rates of a period and plan
// (rows of "epml_exchangerate"), their number format, and the preset plan ("RatePreset") each period
// type has in "epml_exchangerateplan", made when missing.
package kd.epm.epbs.business.check;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchangeRateHelper {

    /** Rates with up to 15 decimals, no grouping. */
    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("0.###############");
    }

    /** The rates of the period and plan, by "source->target". */
    public static Map<String, ExchangeRate> getExchangeRate(long periodId, long planId) {
        Map<String, ExchangeRate> rates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epml_exchangerate",
                "scurrency,tcurrency,periodend,average,userdefine,precision,modifier.name,modifytime,period.number",
                new QFilter("period", "=", periodId).and("rateplan", "=", planId).toArray())) {
            ExchangeRate rate = new ExchangeRate();
            rate.setSourceCurrency(row.getString("scurrency"));
            rate.setTargetCurrency(row.getString("tcurrency"));
            rate.setPeriodEndRate(decimal(row.get("periodend")));
            rate.setAverageRate(decimal(row.get("average")));
            rate.setUserDefineRate(decimal(row.get("userdefine")));
            rate.setPrecision(row.get("precision") == null ? null : row.getInt("precision"));
            rate.setModifyName(row.getString("modifier.name"));
            rate.setModifyTime(row.getDate("modifytime"));
            rate.setPeriodNum(row.getString("period.number"));
            rates.put(rate.getSourceCurrency() + "->" + rate.getTargetCurrency(), rate);
        }
        return rates;
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public static void initDefaultExchangeRatePlan(long periodTypeId) {
        if (periodTypeId == 0L) {
            return;
        }
        QFilter preset = new QFilter("number", "=", "RatePreset").and("periodtype", "=", periodTypeId);
        if (MemoryStore.select("epml_exchangerateplan", preset.toArray(), null).isEmpty()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("number", "RatePreset");
            row.put("name", "预置汇率方案");
            row.put("periodtype", periodTypeId);
            row.put("sequence", 0);
            MemoryStore.save("epml_exchangerateplan", row);
        }
    }
}
