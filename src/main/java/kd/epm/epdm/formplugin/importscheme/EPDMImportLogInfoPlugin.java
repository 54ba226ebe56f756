/*
 * Shows one import log's result text on a form that has a clickable control for each result key.
 * The log id comes from the "logId" custom parameter, and showInfo loads that log through
 * EPDMImportLogHelper on every call. The field named by the chosen result key is then rendered:
 * its first line goes into billnolabel, and each later line becomes a row of the listresults
 * entry. On new data, showInfo is called with no key, which selects the first result and relabels
 * the result controls from the log's database link types. Clicks on any key in
 * EPDMImportLogConstant.RESULTS re-render with that key.
 */
package kd.epm.epdm.formplugin.importscheme;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.importscheme.EPDMImportLogHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

public class EPDMImportLogInfoPlugin extends AbstractFormPlugin {
    private static final String MESSAGE = "Message";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every result key gets a click listener, which is what routes those clicks into click().
        EPDMImportLogConstant.RESULTS.forEach(i -> addClickListeners(i));
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // null selects the first result key and also triggers the relabelling of the result
        // controls.
        showInfo(null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemkey = ((Control) evt.getSource()).getKey();
        if (EPDMImportLogConstant.RESULTS.contains(itemkey)) {
            showInfo(itemkey);
        }
    }

    /**
     * 显示指定结果页签的日志信息，为空时显示第一个
     */
    protected void showInfo(String resultkey) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Long logId = IDUtils.toLong(param.getCustomParam("logId"));

        DynamicObject info = EPDMImportLogHelper.getLogInfo(logId);

        //更新显示控件名称
        String dbtypes = null != info ? info.getString("databaselinktype") : null;
        if(StringUtils.isEmpty(resultkey)){
            // The result key doubles as the name of the log field read further down.
            resultkey = EPDMImportLogConstant.RESULTS.get(0);
            if (StringUtils.isNotEmpty(dbtypes)) {
                // databaselinktype is parsed as a JSON list of ImportDBTypeEnum, and the i-th
                // enum's label goes onto the i-th result control; for example, two types relabel
                // the first two controls, and types beyond the number of RESULTS are skipped.
                List<ImportDBTypeEnum> dbtypeList = JSONUtils.parse(dbtypes, new TypeReference<List<ImportDBTypeEnum>>() {
                });
                for (int i = 0; i < dbtypeList.size(); i++) {
                    if (i < EPDMImportLogConstant.RESULTS.size()) { //只处理已有的结果控件
                        Label label = getView().getControl(EPDMImportLogConstant.RESULTS.get(i));
                        if (null != label) {
                            label.setText(dbtypeList.get(i).getLabel());
                        }
                    }
                }
            }
        }

        Label label = getView().getControl("billnolabel");
        label.setText("");
        // Label and entry are cleared before the empty-result return, so an empty result shows a
        // blank view rather than the previous tab's lines.
        this.getModel().deleteEntryData("listresults");

        String result = null != info ? info.getString(resultkey) : "";
        if (StringUtils.isEmpty(result)) {
            return;
        }

        String[] errors = null;
        String total = "";
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("message");
        // Text that holds both "Exception" and "\r\n" is split on "\r\n"; all other text is split
        // on "\n".
        if (result.contains("Exception")) {
            if (result.contains("\r\n")) {
                errors = result.split("\r\n");
            } else {
                errors = result.split("\n");
            }
        } else {
            errors = result.split("\n");
        }
        // The first line is the summary; for example "3 errors\nrow1\nrow2" puts "3 errors" in the
        // label and two rows in listresults.
        total = errors[0];
        for (int i = 1; i < errors.length; i++) {
            tableValueSetter.addRow(new Object[] { errors[i] });
        }

        // A one-line result leaves the setter empty, so no entry rows are created.
        if (tableValueSetter.getCount() > 0) {
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("listresults", tableValueSetter);
        }

        label.setText(total);

    }
}
