/*
 * Drives the function designer dialog, which defines a computed field as a function expression. On
 * creation both trees are built unfiltered and the field name, script and return type are preset
 * from the show parameters. Each search box rebuilds its tree from the trimmed text, and a tree
 * click is handed to the helper as either a field or a function pick. On an operation,
 * afterDoOperationCalc checks that the field name is unique. For "btnok" it also checks the
 * script's shape and syntax, returns the values to the parent and closes the view. An operation
 * log is written whenever the name check passes.
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryDesignerFuncHelper;
import kd.epm.epdm.common.analytics.funcs.SyntaxCheckerResult;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

/**
 * 函数设计器（查询方案字段扩展）
 */
public class QueryDesignerFuncPlugin extends AbstractFormPlugin implements TreeNodeClickListener, LeftTreeSearch {
    @Override
    public void initialize() {
        super.initialize();
        // Both trees share this plugin as their listener; treeNodeClick tells them apart by node
        // id.
        TreeView funcTv = this.getView().getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        funcTv.addTreeNodeClickListener(this);
        TreeView fieldTv = this.getView().getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        fieldTv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null match builds the full tree; the search listeners below pass their text instead.
        QueryDesignerFuncHelper.initFieldsTree(this.getView(), null);
        QueryDesignerFuncHelper.initFuncTree(this.getView(), null);
        if (null != this.getView().getFormShowParameter()) {
            Object field = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.field.s(),field);
            Object script = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.script.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.script.s(), script);
            Object returntype = this.getView().getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.returntype.s());
            this.getModel().setValue(EpdmAnalysisFuncEnum.returntype.s(), returntype);
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        Search searchApField = (Search)this.getView().getControl("searchapfield");
        // Enter rebuilds the tree filtered by the trimmed search text.
        searchApField.addEnterListener((evt)->{
            String match = evt.getText().trim();
            QueryDesignerFuncHelper.initFieldsTree(this.getView(),match);
        });
        Search searchApFunc = (Search)this.getView().getControl("searchapfunc");
        searchApFunc.addEnterListener((evt)->{
            String match = evt.getText().trim();
            QueryDesignerFuncHelper.initFuncTree(this.getView(),match);
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // Node ids that are not strings are ignored.
        if(nodeId instanceof String){
            String id = (String)nodeId;
            // A "#" at position 2 or later marks a field node: "ab#c" has it at 2 and goes to
            // fieldClick. Ids without "#", or with it at 0 or 1, go to funcClick.
            if(id.indexOf("#") > 1){
                QueryDesignerFuncHelper.fieldClick(this.getView(), this.getModel(), id);
            }else {
                QueryDesignerFuncHelper.funcClick(this.getView(), this.getModel(), id, (Html) this.getControl("funcremark"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // These keys are both read from the model and sent back to the parent.
        List<String> controls = Arrays.asList(EpdmAnalysisFuncEnum.field.s(), EpdmAnalysisFuncEnum.script.s(), EpdmAnalysisFuncEnum.returntype.s());
        afterDoOperationCalc(this.getView(), args, controls);
    }

    /**
     * Takes the view and the key list as arguments, so a subclass can reuse the check with other
     * controls.
     */
    protected void afterDoOperationCalc(IFormView view, AfterDoOperationEventArgs args, List<String> controls) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String field = D.s(view.getModel().getValue(EpdmAnalysisFuncEnum.field.s()));
        ModelUtils.validityField(field);
        String currField = "";
        if (null != view.getFormShowParameter()) {
            currField =  D.s(view.getFormShowParameter().getCustomParam(EpdmAnalysisFuncEnum.field.s()));
        }
        // The duplicate check is skipped when the name equals, ignoring case, the one passed in at
        // open. So a field opened as "Amt" can be saved as "amt" without hitting its own entry.
        if(!field.equalsIgnoreCase(currField)
                && QueryDesignerFuncHelper.fieldExists(view, field)){
            view.showTipNotification(String.format(ResManager.loadKDString(
                    "字段名称：%s，已经存在。", "QueryDesignerFuncPlugin_1",
                    "epm-epml-formplugin", new Object[0]), field));
        }else {
            FormOperate formOperate = (FormOperate)args.getSource();
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("字段：%s", "QueryDesignerFuncPlugin_2", "epm-epml-formplugin", new Object[]{field});
            // The operation name comes from the operation's options and is used only for the log
            // entry.
            String operateName = formOperate.getOption().getVariableValue("operatename");
            if("btnok".equals(args.getOperateKey())){
                String script = D.s(view.getModel().getValue(EpdmAnalysisFuncEnum.script.s()));
                if(StringUtils.isEmpty(script)){
                    view.showTipNotification(ResManager.loadKDString("表达式未配置。",
                            "QueryDesignerFuncPlugin_3", "epm-epml-formplugin", new Object[0]));
                }else if (script.contains("?")) {
                    view.showTipNotification(ResManager.loadKDString("表达式还有必填参数未配置。",
                                "QueryDesignerFuncPlugin_4", "epm-epml-formplugin", new Object[0]));
                }else if(script.indexOf("(") >= 2 && script.endsWith(")")){
                    int pos = script.indexOf("(");
                    EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.getBy(script.substring(0, pos));
                    SyntaxCheckerResult syntaxRes = func.syntaxChecker(script);
                    if(!syntaxRes.isStatus()){
                        view.showTipNotification(syntaxRes.getMessage());
                    }else {
                        Map<String,Object> params = new HashMap<>(16);
                        for (String key : controls) {
                            params.put(key, view.getModel().getValue(key));
                        }
                        // Echoes the $row value received at open, unchanged.
                        params.put("$row", view.getFormShowParameter().getCustomParam("$row"));
                        view.returnDataToParent(params);
                        view.close();
                    }
                }else {
                    view.showTipNotification(String.format(ResManager.loadKDString("函数表达式配置错误：%s。",
                                    "QueryDesignerFuncPlugin_5", "epm-epml-formplugin", new Object[0]),
                            script));
                }
            }
            // Logs every operation that passes the name check, including "btnok" attempts rejected
            // by the script checks above.
            QueryDesignerControlHelper.writeLog(view, view.getModel(), new OpCodeInfo(formOperate.getOperateKey(), operateName), opDesc);
        }
    }
}
