/*
 * Base quota-editing logic tied to one form data model, which every method reads or writes through
 * the fields "gmethod", "expression", "quotatype" and the "entryentity" rows. initFieldTree builds
 * a flat field tree whose node ids encode id, number and type. updateExpression parses such an id,
 * checks the field type against the chosen aggregation through fieldTypeCheck and
 * getGroupActionParamType, and appends the field to the expression. Other methods open the
 * numeric-format and trial-calculation pages, back-fill entry rows from a member selection, and
 * build the ordered field map used for the trial calculation. Subclasses override
 * getGroupActionParamType to change type matching.
 */
package kd.epm.epdm.formplugin.quota.handler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.common.enums.DataQueryGroupActionDescEnum;

public class QuotaServiceHandler {
    public static final String key_gmethod = "gmethod";
    public static final String key_gmethoddesc = "gmethoddesc";
    public static final String key_expression = "expression";
    protected IDataModel dataModel;
    public QuotaServiceHandler(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Builds a single opened root with id "0" and one flat child per field, captioned "number
     * name". Existing nodes are deleted before adding, so repeated calls replace the tree, and the
     * root is then cached through AbstractTreeBuilder.
     */
    public void initFieldTree(TreeView treeView, List<FieldInfo> fields, String rootName) {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(StringUtils.isNotEmpty(rootName) ? rootName : "root");
        root.setParentid("");
        root.setIsOpened(true);
        if (CollectionUtils.isNotEmpty(fields)) {
            for (FieldInfo field : fields) {
                TreeNode node = new TreeNode("0", this.getFieldTreeNodeId(field), field.getNumber() + " " + field.getName());
                root.addChild(node);
            }
        }
        treeView.deleteAllNodes();
        treeView.addNode(root);
        AbstractTreeBuilder.cacheNode(treeView, root);
    }

    /**
     * Builds ids of the form id#number#type, preferring mdDimType over type; for example, id 123,
     * number "amt", empty mdDimType and type "decimal" give "123#amt#decimal". updateExpression
     * relies on exactly three '#'-separated parts.
     */
    public String getFieldTreeNodeId(FieldInfo field) {
        String mdDimType = field.getMdDimType();
        if (StringUtils.isNotEmpty(mdDimType)) {
            return IDUtils.toString(field.getId()) + "#" + field.getNumber() + "#" + field.getMdDimType();
        }
        return IDUtils.toString(field.getId()) + "#" + field.getNumber() + "#" + field.getType();
    }

    public void initDataModelTree(TreeView treeView, String focusNodeId) {
        DataModelServiceHelper.get().initDataModelTree(treeView, focusNodeId);
    }

    /**
     * 打开数值格式设置
     * @param plugin 当前页面
     * @param numericFormat 数值格式
     */
    public void openNumericFormatPage(AbstractFormPlugin plugin, NumericFormat numericFormat) {
        Map<String, Object> params = new HashMap<>(2);
        // A null format leaves the "numericformat" key out, and the page opens with a null
        // caption.
        if (null != numericFormat) {
            params.put("numericformat", JSONUtils.toJson(numericFormat));
        }
        FormOpener.showForm(plugin, "epdm_quota_numericformat", null, params, "epdm_quota_numericformat");
    }

    /**
     * 试计算
     * @param plugin 当前页面
     * @param fields 字段列表
     * @param datas 数据
     */
    public void openTryCalcPage(AbstractFormPlugin plugin, LinkedHashMap<String, String> fields, List<Map<String, Object>> datas) {
        Map<String, Object> params = new HashMap<>(2);
        // The field map is passed in serialized byte form while the data rows are passed as they
        // are.
        params.put("trycalc_fields", ObjectSerialUtil.toByteSerialized(fields));
        params.put("trycalc_data", datas);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParams(params);
        //显示该页面是列表
        showParameter.setFormId("epdm_quota_trycalc");
        showParameter.setBillFormId("epdm_quota_trycalcentity");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("试计算", "QuotaServiceHandler_3", "epm-epml-formplugin", new Object[0]));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 维度成员（回填）赋值
     * @param plugin 当前视图
     * @param returnData 回填数据
     */
    public void setDmEntryEntity(AbstractFormPlugin plugin, Object returnData) {
        // Anything other than a List is ignored. Items fill consecutive rows starting at the
        // current row, and items past the last row are dropped; for example, with 3 rows, current
        // row 2 and two items, only row 2 is filled. Both fieldname and alias take fullnumber.
        if (returnData instanceof List) {
            List<Map<String, Object>> dataList = (List) returnData;
            if (dataList.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
            int row = dataModel.getEntryCurrentRowIndex("entryentity");
            for (Map<String, Object> data : dataList) {
                if (row < entryEntity.size()) {
                    DynamicObject entryRow = (DynamicObject) entryEntity.get(row);
                    entryRow.set("fieldname", data.get("fullnumber"));
                    entryRow.set("alias", data.get("fullnumber"));
                    entryRow.set("fieldcontent", data.get("label"));
                }
                row++;
            }
            plugin.getView().updateView("entryentity");
        }
    }

    /**
     * 更新表达式
     * @param plugin 当前页面
     * @param nodeId 字段树节点ID
     * @return 更新后的表达式
     */
    public String updateExpression(AbstractFormPlugin plugin, String nodeId) {
        IFormView view = plugin.getView();
        // An aggregation function must be chosen before a field can be added; every rejection
        // returns "" and leaves the stored expression unchanged.
        String gmethod = D.s(dataModel.getValue(key_gmethod));
        if (StringUtils.isEmpty(gmethod)) {
            view.showTipNotification(ResManager.loadKDString("请先选择聚合函数。", "QuotaServiceHandler_1", "epm-epml-formplugin", new Object[0]));
            return "";
        }

        String[] fields = nodeId.split("#");
        // Only ids with exactly three parts are used, so a field number containing '#' is silently
        // ignored.
        if (null != fields && 3 == fields.length) {
            String fieldNumber = fields[1];
            String fieldType = fields[2];

            // 字段底层数据类型与函数参数类型匹配校验
            if (!this.fieldTypeCheck(fieldType)) {
                view.showTipNotification(ResManager.loadKDString("字段类型与函数参数类型不符，请重新选择。", "QuotaServiceHandler_2", "epm-epml-formplugin", new Object[0]));
                return "";
            }

            // Appends with '+': an expression "a" and node "1#b#decimal" give "a+b", and an empty
            // expression gives just "b".
            StringJoiner sj = new StringJoiner("+");
            String expression = D.s(dataModel.getValue(key_expression));
            if (StringUtils.isNotEmpty(expression)) {
                sj.add(expression);
            }
            sj.add(fieldNumber);
            dataModel.setValue(key_expression, sj.toString());
            return sj.toString();
        }
        return "";
    }

    /**
     * 字段类型校验
     * @param fieldType 字段类型
     */
    public boolean fieldTypeCheck(String fieldType) {
        String gmethod = D.s(dataModel.getValue(key_gmethod));
        // An unknown gmethod throws instead of returning false, and valueOf below relies on this
        // check having passed.
        if (!DataQueryGroupActionDescEnum.exists(gmethod)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business", new Object[0]), gmethod));
        }
        //获取字段对应的函数参数类型
        String key = this.getGroupActionParamType(fieldType);
        DataQueryGroupActionDescEnum func = DataQueryGroupActionDescEnum.valueOf(gmethod);
        //在参数类型集合中或为计数函数时通过
        return func.getParamTypes().contains(key) || DataQueryGroupActionDescEnum.COUNT == func;
    }

    /**
     * 获取函数参数类型
     * @param fieldType 字段类型
     * @return 函数参数类型
     */
    public String getGroupActionParamType(String fieldType) {
        String type;
        // Numeric storage types collapse to "number", and any other type string is passed through
        // unchanged as the parameter type.
        switch (fieldType) {
            case "decimal":
            case "integer":
            case "long":
            case "bigint":
                type = "number";
                break;
            default:
                type = fieldType;
        }
        return type;
    }

    public int getCurrentRowIndex(){
        int row = dataModel.getEntryCurrentRowIndex("entryentity");
        return row;
    }

    public QuotaResTypeEnum getQuotaType() {
        final String quotaType = (String) dataModel.getValue("quotatype");
        return QuotaResTypeEnum.get(quotaType);
    }

    /**
     * 获取当前字段列表
     * @param keyNumber 字段编码
     * @param keyName 字段名称
     * @return 字段列表
     */
    public LinkedHashMap<String, String> getTryCalcFields(String keyNumber, String keyName) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>(10);

        // Field numbers and names are lowercased with Locale.ROOT; a repeated number keeps its
        // first position but takes the last row's name.
        for (DynamicObject entry : dataModel.getEntryEntity("entryentity")) {
            fields.put(entry.getString(keyNumber).toLowerCase(Locale.ROOT), entry.getString(keyName).toLowerCase(Locale.ROOT));
        }
        final String gmethod = D.s(dataModel.getValue(QuotaServiceHandler.key_gmethod));
        final String expression = D.s(dataModel.getValue(QuotaServiceHandler.key_expression));
        // The final entry is keyed by validityContent of "gmethod_expression" and holds the
        // function name, so the aggregate column comes after all entry fields.
        fields.put(new EPDMDataRequest().validityContent(gmethod + "_" + expression).toLowerCase(Locale.ROOT), gmethod.toLowerCase(Locale.ROOT));
        return fields;
    }
}
