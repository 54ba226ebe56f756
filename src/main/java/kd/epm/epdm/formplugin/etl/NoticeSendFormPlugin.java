/*
 * Edits a notice-send record: choosing recipients, requiring recipients before save, and returning
 * the saved id to the form that opened it. Clicking the recipient text box opens the user list
 * with the users stored as JSON in ierp_user_json already selected. The close callback writes the
 * chosen names to ierp_user_list and a JSON list of id and name pairs to ierp_user_json, so the
 * two fields are written together. Save is refused while both the recipient list and the recipient
 * expression are empty. After a successful save the record is found by its number, the notice
 * service updates it, and its id is returned to the parent before the form closes.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.IscxService;

/**
 * 表单插件：通知推送
 *
 */
public class NoticeSendFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加文本框点击事件
        this.addClickListeners("ierp_user_list", "ierp_user_vars");
    }

    // 编号只读
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String number = D.s(this.getModel().getValue("number"));
        // A new record has no number yet, so the field stays editable until a number exists.
        if (!StringUtils.isEmpty(number)) {
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 新建数据时，设置数据源
        if(null != this.getView().getFormShowParameter() && null != this.getView().getFormShowParameter().getCustomParam("resourceId")) {
            long resourceId = (Long)this.getView().getFormShowParameter().getCustomParam("resourceId");
            this.getModel().setValue("data_model", resourceId);
            this.getView().setEnable(false, "data_model");
        }
    }

    @Override
    public void click(EventObject evt) {
        if(evt.getSource() instanceof TextEdit){
            TextEdit editor = (TextEdit)evt.getSource();
            if("ierp_user_list".equals(editor.getKey())) {
                this.showBosUserSelectDialog();
            }
        }
    }

    /**
     * 选择接收人
     */
    private void showBosUserSelectDialog() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0);
        // The callback id select_bos_user sends the chosen users to closedCallBack, and from there
        // to setSelectedBosUsers.
        parameter.setCloseCallBack(new CloseCallBack(this, "select_bos_user"));

        // 打开时默认表单中已经选择的
        String json = D.s(this.getModel().getValue("ierp_user_json"));
        // Each stored entry's "key" value is read as a user id to preselect; when parseArray
        // returns null, nothing is preselected.
        List<Map<String, Object>> users = (List) JSON.parseArray(json);
        if(users != null) {
            List<Long> userIds = new ArrayList<>(users.size());
            for(Map<String, Object> u : users) {
                userIds.add(D.l(u.get("key")));
            }
            parameter.setSelectedRows(userIds.toArray());
        }
        this.getView().showForm(parameter);
    }

    /**
     * 弹框选中后事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A dialog closed with no return data leaves both recipient fields unchanged.
        if(e.getReturnData() == null) {
            return;
        }
        if("select_bos_user".equals(e.getActionId())) {
            this.setSelectedBosUsers(e);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        String user = D.s(this.getModel().getValue("ierp_user_list"));
        String userExpr = D.s(this.getModel().getValue("ierp_user_expr"));//表达式类型下,接收用户表达式， 为空表示未选择人；

        // Either a chosen recipient list or a recipient expression is enough to pass; only save is
        // checked.
        if("save".equals(operationKey) && StringUtils.isEmpty(user) && StringUtils.isEmpty(userExpr)){
            this.getView().showTipNotification(ResManager.loadKDString("请填写通知接收人。",
                    "NoticeSendFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            // Cancelling stops the save, so the record stays unsaved and the form stays open for
            // correction.
            args.setCancel(true);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Failed operations return early, so nothing is looked up, updated or returned.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        if("save".equals(operationKey)) {
            //向存在的页面返回结果
            QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
            // The saved row is found by its number, and queryOne takes the first match.
            DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_notice_send", "id,number,name", new QFilter[]{filter});
            if (null != update) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("noticeId", update.getLong("id"));
                //更新通知
                IscxService iscxService = new IscxService();
                // The service update runs before the id is returned, so the parent's callback
                // fires after the update.
                iscxService.updateNotice(update.getLong("id"));
                this.getView().returnDataToParent(params);
                this.getView().close();
            } else {
                // When no row matches the number, the form stays open with a tip instead of
                // closing.
                this.getView().showTipNotification(ResManager.loadKDString("请将信息填写完整。",
                        "NoticeSendFormPlugin_2", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    private void setSelectedBosUsers(ClosedCallBackEvent e) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        List<Object> users = new ArrayList<>(rows.size());
        StringBuilder names = null;
        Iterator<ListSelectedRow> rowIterator = rows.iterator();
        while (rowIterator.hasNext()) {
            ListSelectedRow row = rowIterator.next();
            // Rows that are null or have no name are skipped in both fields; for example, picking
            // users A (id 1) and B (id 2) gives "A, B" and a JSON list of two pairs.
            if (null != row && null != row.getName()) {
                if (null == names) {
                    names = new StringBuilder(row.getName());
                } else {
                    names.append(", ").append(row.getName());
                }
                users.add(new Pair(row.getPrimaryKeyValue(), row.getName()));
            }
        }
        // With no named rows the displayed list is cleared.
        if (null != names) {
            this.getModel().setValue("ierp_user_list", names.toString());
        } else {
            this.getModel().setValue("ierp_user_list", "");
        }

        // The JSON is written even when no row qualified, so an empty selection stores an empty
        // array.
        this.getModel().setValue("ierp_user_json", JSON.toJSONString(users));
    }

}
