/*
 * Backs a calculated-field editing form. On new data it fills the field and function trees and
 * copies the field, script, return type and name passed in by the opening form into the model. Two
 * search boxes rebuild those trees using the entered text. After an operation it requires a code
 * and a name, then hands the four control keys to the inherited afterDoOperationCalc. The
 * return-type control is visible only for IF scripts or IF tree nodes.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epdm.business.analytics.QueryDesignerFuncHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeCalcFieldParser;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.formplugin.analytics.QueryDesignerFuncPlugin;

import org.elasticsearch.common.Strings;

public class IntegratedModeCalcFieldPlugin extends QueryDesignerFuncPlugin
{
    /**
     * Key used both to read the custom parameter and to read and write the name in the model.
     */
    public static String fieldname = "fieldname";

    public void afterCreateNewData(EventObject e) {
        //字段初始化
        QueryDesignerFuncHelper.initFieldsTree(this.getView(), null);
        //函数初始化
        QueryDesignerFuncHelper.initFuncTree(this.getView(), null, IntegratedModeCalcFieldParser.SUPPORT_FUNCTIONS);

        // Without show parameters the model keeps its defaults and return-type visibility is left
        // unchanged.
        if (null != this.getView().getFormShowParameter()) {
            Object field = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.field.s(), field);

            Object script = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.script.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.script.s(), script);

            Object returntype = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.returntype.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.returntype.s(), returntype);

            Object fieldName = this.getView().getFormShowParameter().getCustomParam(fieldname);
            this.getModel().setValue(fieldname, fieldName);

            //目前只有if语句需要维护类型
            if (script instanceof String) {
                // For example, a script beginning with "IF" shows the return type and any other
                // string hides it; a non-string script leaves visibility as it was.
                this.getView().setVisible(((String)script).startsWith(EpdmQueryFuncsEnum.IF.name()), new String[] {EpdmAnalysisFuncEnum.returntype.s()});
            }
        }
    }

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        Search searchApField = (Search)this.getView().getControl("searchapfield");
        searchApField.addEnterListener((evt) -> {
            // The trimmed search text replaces the null filter passed when the form is created.
            QueryDesignerFuncHelper.initFieldsTree(this.getView(), evt.getText().trim());
        });

        Search searchApFunc = (Search)this.getView().getControl("searchapfunc");
        searchApFunc.addEnterListener((evt) -> {
            QueryDesignerFuncHelper.initFuncTree(this.getView(), evt.getText().trim(), IntegratedModeCalcFieldParser.SUPPORT_FUNCTIONS);
        });
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        List<String> controls = Arrays.asList(EpdmAnalysisFuncEnum.field.s(),
                EpdmAnalysisFuncEnum.script.s(),
                EpdmAnalysisFuncEnum.returntype.s(),
                fieldname);

        String number = (String) this.getView().getModel().getValue(EpdmAnalysisFuncEnum.field.s());
        // The code is checked before the name, so only the first missing value is reported, and
        // afterDoOperationCalc does not run.
        if (Strings.isNullOrEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "IntegratedModeCalcFieldPlugin_1", "epm-epml-formplugin", new Object[0]));
            return;
        }
        String name = (String) this.getView().getModel().getValue(fieldname);
        if (Strings.isNullOrEmpty(name)) {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "IntegratedModeCalcFieldPlugin_2", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // Any failure in the calculation step is shown to the user as a notification instead of
        // propagating.
        try {
            afterDoOperationCalc(this.getView(), args, controls);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        Object nodeId = evt.getNodeId();
        if (nodeId instanceof String) {
            String id = (String)nodeId;
            //只有一级子节点
            if (id.indexOf("#")  <= 1) {
                this.getView().setVisible(EpdmQueryFuncsEnum.IF.name().equals(id), EpdmAnalysisFuncEnum.returntype.s());
            }
        }
    }
}
