/*
 * Dialog for editing a numeric display format. When new data is created, it fills its fields from
 * the JSON custom parameter "numericformat", if that parameter is present. When the btnok
 * operation succeeds, it reads the fields back into a NumericFormat, returns that object to the
 * parent page and closes. Each field key maps one-to-one to a NumericFormat property in both
 * directions.
 */
package kd.epm.epdm.formplugin.quota;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.formplugin.EpdmAbstractBaseFormPlugin;

//数值格式插件
public class QuotaNumericFormatPlugin extends EpdmAbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is registered, but returning data depends on btnok also running as an
        // operation that reaches afterDoOperation.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.init();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String ckey = args.getOperateKey();
        switch (ckey){
            case "btnok":
                // A failed operation leaves the dialog open and returns nothing.
                if (args.getOperationResult().isSuccess()) {
                    getView().returnDataToParent(this.getNumericFormat());
                    this.getView().close();
                }
                break;
        }
    }

    private void init(){
        String info = (String) getFormCustomParam("numericformat");
        // With a null or empty parameter, the fields keep their defaults.
        if(StringUtils.isNotEmpty(info)){
            NumericFormat numericFormat = JSONUtils.parse(info, NumericFormat.class);
            this.setValue("decimalplaces",numericFormat.getDecimalplaces());
            this.setValue("decimalsymbol",numericFormat.getDecimalsymbol());
            this.setValue("separator_thousand",numericFormat.isSeparatorThousand());
            this.setValue("separator_tenthousand",numericFormat.isSeparatorTenthousand());
            this.setValue("separatorsymbol",numericFormat.getSeparatorsymbol());
            this.setValue("unit",numericFormat.getUnit());
            this.setValue("negative",numericFormat.getNegative());
            this.setValue("prefix",numericFormat.getPrefix());
            this.setValue("suffix",numericFormat.getSuffix());
        }
    }

    private NumericFormat getNumericFormat(){
        NumericFormat numericFormat = new NumericFormat();
        // The cast requires the field to hold a non-null BigDecimal; intValue drops any fractional
        // part.
        numericFormat.setDecimalplaces(((BigDecimal) this.getValue("decimalplaces")).intValue());
        numericFormat.setDecimalsymbol((String) this.getValue("decimalsymbol"));
        numericFormat.setSeparatorThousand((Boolean) this.getValue("separator_thousand"));
        numericFormat.setSeparatorTenthousand((Boolean) this.getValue("separator_tenthousand"));
        numericFormat.setSeparatorsymbol((String) this.getValue("separatorsymbol"));
        numericFormat.setUnit((String) this.getValue("unit"));
        numericFormat.setNegative((String) this.getValue("negative"));
        numericFormat.setPrefix((String) this.getValue("prefix"));
        numericFormat.setSuffix((String) this.getValue("suffix"));
        return numericFormat;
    }

}
