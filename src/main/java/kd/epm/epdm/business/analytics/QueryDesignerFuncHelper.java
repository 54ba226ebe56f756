package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

/**
 * The trees of the function editor of a computed field: the fields it may use (its page's parameter
 * "fields", [{field, label}]; node ids "field#CODE") and the functions (node ids their names). A click puts
 * the field's code, or the function's template, at the end of the script.
 */
public class QueryDesignerFuncHelper {

    private static final String FIELD_NODE = "field#";

    /** The tree of the fields whose code or name holds the text (all when none). */
    public static void initFieldsTree(IFormView view, String match) {
        TreeView tree = view.getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "fields", ResManager.loadKDString("字段", "QueryDesignerFuncHelper_1", "epm-epdm-business"));
        for (Map<String, Object> field : fields(view)) {
            String code = D.s(field.get("field"));
            String label = D.s(field.get("label"));
            if (matches(match, code, label)) {
                root.addChild(new TreeNode("fields", FIELD_NODE + code, label.isEmpty() ? code : label + "(" + code + ")"));
            }
        }
        tree.addNode(root);
    }

    /** The tree of all functions whose name holds the text. */
    public static void initFuncTree(IFormView view, String match) {
        initFuncTree(view, match, null);
    }

    /** The tree of the functions supported (all when none given) whose name holds the text. */
    public static void initFuncTree(IFormView view, String match, List<String> supported) {
        TreeView tree = view.getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "funcs", ResManager.loadKDString("函数", "QueryDesignerFuncHelper_2", "epm-epdm-business"));
        for (EpdmQueryFuncsEnum func : EpdmQueryFuncsEnum.values()) {
            if ((supported == null || supported.contains(func.name())) && matches(match, func.name(), func.getRemark())) {
                root.addChild(new TreeNode("funcs", func.name(), func.name()));
            }
        }
        tree.addNode(root);
    }

    /** A field node clicked: its code goes at the end of the script. */
    public static void fieldClick(IFormView view, IDataModel model, String nodeId) {
        String code = nodeId.substring(nodeId.indexOf('#') + 1);
        model.setValue(EpdmAnalysisFuncEnum.script.s(), D.s(model.getValue(EpdmAnalysisFuncEnum.script.s())) + code);
    }

    /** A function node clicked: its template goes at the end of the script, and what it does shows. */
    public static void funcClick(IFormView view, IDataModel model, String nodeId, Html remark) {
        EpdmQueryFuncsEnum func;
        try {
            func = EpdmQueryFuncsEnum.getBy(nodeId);
        } catch (RuntimeException e) {
            return;
        }
        model.setValue(EpdmAnalysisFuncEnum.script.s(), D.s(model.getValue(EpdmAnalysisFuncEnum.script.s())) + func.getTemplate());
        if (remark != null) {
            remark.setConent(func.getRemark());
        }
    }

    /** Whether a field of the page's fields (or of the fields the plan uses, "uFields") has the code. */
    public static boolean fieldExists(IFormView view, String code) {
        List<Map<String, Object>> all = new ArrayList<>(fields(view));
        Object used = view.getFormShowParameter().getCustomParam("uFields");
        if (used instanceof List) {
            all.addAll((List<Map<String, Object>>) used);
        }
        return all.stream().anyMatch(field -> D.s(field.get("field")).equalsIgnoreCase(code));
    }

    private static List<Map<String, Object>> fields(IFormView view) {
        Object fields = view.getFormShowParameter().getCustomParam("fields");
        return fields instanceof List ? (List<Map<String, Object>>) fields : new ArrayList<>();
    }

    private static boolean matches(String match, String... texts) {
        return match == null || match.isEmpty()
                || Arrays.stream(texts).anyMatch(text -> text.toLowerCase(Locale.ROOT).contains(match.toLowerCase(Locale.ROOT)));
    }
}
