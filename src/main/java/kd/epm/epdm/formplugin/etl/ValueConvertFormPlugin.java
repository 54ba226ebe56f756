/*
 * Drives a dialog that edits one value-conversion rule for an ETL task field mapping.
 * afterCreateNewData finds the parent task from the "number" parameter and the rule from
 * "vc_number", then fills the form. Clicks on the SQL and script fields open editor forms, whose
 * results come back through closedCallBack into the model. On the save operation, afterDoOperation
 * validates the fields that belong to the chosen type, writes an epdm_etl_vc_form record through
 * save, and hands the rule's number and id back to the parent before closing. The task lookup and
 * the rule lookup read different custom parameters, so a caller must supply both.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;
import kd.epm.epdm.formplugin.etl.util.EtlValidityUtil;

public class ValueConvertFormPlugin extends AbstractFormPlugin implements CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two field keys get click handling; click then dispatches on the source
        // control's key.
        addClickListeners("sql_text", "script_remark");
        EntryGrid fields = this.getControl("fields_mapping");
        // The grid listener's two methods are empty, so registering it adds no behaviour to the
        // fields_mapping grid.
        fields.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The parent passes the task number plus the source and target field names, which are
        // shown in src_field and tar_field.
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String input = (String) this.getView().getFormShowParameter().getCustomParam("input");
        String output = (String) this.getView().getFormShowParameter().getCustomParam("output");

        QFilter filter = new QFilter("number", "=", number);
        // All property names of the entity are joined with commas to form the select list, so the
        // loaded object carries every field.
        Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_task");
        DynamicObject update =
            BusinessDataServiceHelper.loadSingle("epdm_etl_task", String.join(",", propertyToAlias.keySet()), new QFilter[] {filter});
        // A missing task aborts form creation with a business exception, and no rule is loaded in
        // that case.
        if (null != update) {
            this.getModel().setValue("baseid", update.getPkValue());
            this.getModel().setValue("src_field", input);
            this.getModel().setValue("tar_field", output);
            this.getModel().setValue("inputid", update.get("datamodesrc"));
            this.getModel().setValue("outputid", update.get("datamodetar"));

            // loadSingle returns the stored rule matched by vc_number, or a fresh epdm_etl_vc_form
            // object when none exists; the primary-key test below decides whether stored values
            // are copied in.
            DynamicObject object = loadSingle();

            if (D.l(object.getPkValue()) > 0) {
                setValueByDy(object);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("未知的基础资料信息。","ValueConvertFormPlugin_1","epm-epml-formplugin",new Object[0]));
        }
    }

    /**
     * Copies a stored rule into the form. The SQL and script types share the same stored columns
     * (script_tag, script, script_remark), so both sets of form fields are filled from them, and
     * save later writes back only the set that matches the type.
     */
    protected void setValueByDy(DynamicObject object) {

        // Locks the code field once the rule has one, so an existing rule keeps the number it is
        // looked up by.
        if (!StringUtils.isEmpty(object.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        this.getModel().setValue("number", object.get("number"));
        this.getModel().setValue("name", object.get("name"));
        this.getModel().setValue("info", object.get("info"));
        this.getModel().setValue("def_value", object.get("def_value"));
        this.getModel().setValue("type", object.get("type"));
        this.getModel().setValue("constant_entity", object.get("constant_entity"));
        this.getModel().setValue("sql_tag", object.get("script_tag"));
        this.getModel().setValue("sql", object.get("script"));
        this.getModel().setValue("sql_text", object.get("script_remark"));

        this.getModel().setValue("script_tag", object.get("script_tag"));
        this.getModel().setValue("script", object.get("script"));
        this.getModel().setValue("script_remark", object.get("script_remark"));

        this.getModel().setValue("fields_mapping", object.get("fields_mapping"));
        this.getModel().setValue("class_name", object.get("class_name"));
        this.getModel().setValue("sub_rules", object.get("sub_rules"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // A failed result stops here, while a null result is treated as success and goes on.
        OperationResult result = args.getOperationResult();

        if (null != result && !result.isSuccess()) {
            return;
        }
        // Maps the rule type to the field key the validity check inspects; for example type SQL
        // gives sql_tag, and an unmatched type keeps "unknown".
        if ("save".equals(args.getOperateKey())) {
            String type = (String) this.getModel().getValue("type");
            String id = "unknown";
            switch (type) {
                case "constant":
                    id = "constant_entity";
                    break;
                case "SQL":
                    id = "sql_tag";
                    break;
                case "script":
                    id = "script_tag";
                    break;
                case "key":
                    id = "fields_mapping";
                    break;
                case "java":
                    id = "class_name";
                    break;
                case "comb":
                    id = "sub_rules";
                    break;
                default:
                    break;
            }
            
            StringBuffer messageBuffer = new StringBuffer();
            // insert is true when no rule with the vc_number parameter is stored yet, which lets
            // the validity check treat the entry as new.
            boolean insert = null == loadByNumberSingle();
            // Validation messages collect in messageBuffer and are thrown together as one business
            // exception.
            if(!EtlValidityUtil.valueConvertValidity(this.getModel(), id, messageBuffer,insert)){
                throw new KDBizException(messageBuffer.toString());
            } else {
                Long vcid = save(type);
                // save returns null after a duplicate-code notification, and in that case the
                // dialog stays open.
                if (IDUtils.isNotNull(vcid)) {
                    // The parent receives the dialog's own custom parameters plus name_number and
                    // vc_id, and then the dialog closes.
                    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                    params.put("name_number", this.getModel().getValue("number"));
                    params.put("vc_id", vcid);
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The SQL editor is seeded with sql as its remark and sql_tag as its script; its result
        // comes back under the action get_sql.
        if ("sql_text".equals(source.getKey())) {
            Map<String, Object> params = new HashMap(16);
            params.put("remark", this.getModel().getValue("sql"));
            params.put("script", this.getModel().getValue("sql_tag"));
            params.put("plugin_name", this.getView().getEntityId() + "_sql");
            params.put("field", "sql");
            FormOpener.showForm(this, "isc_sql_editor",
                ResManager.loadKDString("SQL编辑","ValueConvertFormPlugin_2","epm-epml-formplugin",new Object[0]), params, "get_sql");
        } else if ("open_script_editor".equals(source.getKey()) || "script_remark".equals(source.getKey())) {
            HashMap<String, Object> params = new HashMap(16);
            params.put("remark", this.getModel().getValue("script"));
            params.put("script", this.getModel().getValue("script_tag"));
            // The script editor opens read-only when the page cache marks form_status as view, and
            // as new otherwise; its result returns under the action get_script, with param as the
            // context variable.
            String formStatus = this.getView().getPageCache().get("form_status");
            params.put("billStatus", "view".equals(formStatus) ? OperationStatus.VIEW : OperationStatus.ADDNEW);
            params.put("env", "value_convert_script");
            params.put("context_variables", Collections.singletonList("param"));
            FormOpener.showForm(this, "isc_script_editor_new",
                ResManager.loadKDString("脚本编辑","ValueConvertFormPlugin_3","epm-epml-formplugin",new Object[0]), params, "get_script");
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent env) {
        super.closedCallBack(env);
        String action = env.getActionId();
        // SQL edits are dropped when the editor returns nothing or the form is in view status.
        if ("get_sql".equals(action)) {
            String formStatus = this.getView().getPageCache().get("form_status");
            Map<String, Object> params = (Map)env.getReturnData();
            if (params != null && !"view".equals(formStatus)) {
                // The returned remark fills both sql_text and sql, and the returned script fills
                // sql_tag, matching how click seeded the editor.
                this.getModel().setValue("sql_text", params.get("remark"));
                this.getModel().setValue("sql", params.get("remark"));
                this.getModel().setValue("sql_tag", params.get("script"));
                this.getView().updateView("script_tag");
                // This is a case-sensitive substring test, so a script without the exact text "as
                // result", or with no script at all, only raises a warning and is still kept.
                if (params.get("script") == null || !params.get("script").toString().contains("as result")) {
                    this.getView().showTipNotification(ResManager.loadKDString("警告：SQL脚本没有设置返回值as result。","ValueConvertFormPlugin_4","epm-epml-formplugin",new Object[0]));
                }
            }
        } else if ("get_script".equals(action)) {
            // Script edits are applied whenever data comes back, without checking form_status.
            Map<String, Object> params = (Map)env.getReturnData();
            if (params != null) {
                this.getModel().setValue("script_remark", params.get("remark"));
                this.getModel().setValue("script", params.get("remark"));
                this.getModel().setValue("script_tag", params.get("script"));
                this.getView().updateView("script_tag");
            }
        }

    }

    /**
     * Copies the form into the stored or new rule object, adds the fields of the chosen type,
     * saves it and returns its primary key. It returns null without saving when the duplicate-code
     * check fails.
     */
    private Long save(String type) {

        DynamicObject update = loadSingle();
        update.set("name", this.getModel().getValue("name"));
        // The duplicate check fires only when the loaded object already has a number, its id is
        // not positive, and that number equals the form's number.
        if (!StringUtils.isEmpty(update.getString("number")) && update.getLong("id") <= 0L
            && update.getString("number").equals(D.s(this.getModel().getValue("number")))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("值转换规则编码[%s]重复。","ValueConvertFormPlugin_5","epm-epml-formplugin",new Object[0]), update.getString("number")));
            return null;
        }
        update.set("number", this.getModel().getValue("number"));
        update.set("src_field", this.getModel().getValue("src_field"));
        update.set("tar_field", this.getModel().getValue("tar_field"));
        update.set("info", this.getModel().getValue("info"));
        update.set("def_value", this.getModel().getValue("def_value"));
        update.set("type", this.getModel().getValue("type"));
        update.set("baseid", this.getModel().getValue("baseid"));
        // constant and key copy entry rows through DataQueryUtil.setEntry; SQL and script both
        // write into the shared script columns from their own form fields; other types save only
        // the common fields.
        switch (type) {
            case "constant":
                DataQueryUtil.setEntry(this.getModel(), "constant_entity", update);
                break;
            case "SQL":
                update.set("script_remark", this.getModel().getValue("sql_text"));
                update.set("script", this.getModel().getValue("sql"));
                update.set("script_tag", this.getModel().getValue("sql_tag"));
                break;
            case "script":
                update.set("script_remark", this.getModel().getValue("script_remark"));
                update.set("script", this.getModel().getValue("script"));
                update.set("script_tag", this.getModel().getValue("script_tag"));
                break;
            case "key":
                DataQueryUtil.setEntry(this.getModel(), "fields_mapping", update);
                break;
            case "java":
                update.set("class_name", this.getModel().getValue("class_name"));
                break;
            default:
                break;
        }

        SaveServiceHelper.save(new DynamicObject[]{update});
        // The key is read after SaveServiceHelper.save and goes back to afterDoOperation, which
        // sends it to the parent as vc_id.
        return (Long) update.getPkValue();
    }

    private DynamicObject loadSingle() {
        DynamicObject obj = loadByNumberSingle();
        if (null == obj) {
            obj = BusinessDataServiceHelper.newDynamicObject("epdm_etl_vc_form");
        }
        return obj;
    }

    /**
     * Looks up a rule whose number equals the vc_number custom parameter; callers treat a null
     * result as meaning no rule is stored.
     */
    private DynamicObject loadByNumberSingle() {
        String number = (String) this.getView().getFormShowParameter().getCustomParam("vc_number");
        Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_vc_form");
        return BusinessDataServiceHelper.loadSingle("epdm_etl_vc_form", String.join(",", propertyToAlias.keySet()), new QFilter[] {new QFilter("number", "=", number)});
    }


}
