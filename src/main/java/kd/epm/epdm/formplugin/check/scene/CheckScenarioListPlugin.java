/*
 * Drives the check scenario list: toolbar clicks are dispatched in itemClick to add, enable or
 * disable, copy, refresh and show-config handlers, and hyperlink clicks open the edit page. Enable
 * and disable start a background task, and its result returns through closedCallBack under a
 * shared action id. Add, copy and hyperlink all go through openEditPage, which reuses an open tab
 * when the page id built from the main page, app and scene already exists. Delete clears scene
 * caches and then removes scene data models on a thread pool, while setFilter limits non-F7 lists
 * by data permission.
 */
package kd.epm.epdm.formplugin.check.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.dataperm.EpmlBizDataPermHelper;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.formplugin.check.servicehelper.CheckRealTimeJobServiceHelper;

/**
 * 检查场景
 */
public class CheckScenarioListPlugin extends AbstractBaseListPlugin {

    /**
     * 工具栏
     */
    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar here is what routes button clicks into itemClick.
        super.registerListener(e);
        // 工具栏按钮点击事件
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Enable and disable share one handler, and the boolean is true only for btn_enable.
        switch (evt.getItemKey()) {
            case "btn_add":
                //新增
                openEditPage(null);
                break;
            case "btn_enable":
            case "btn_disable":
                //启用，禁用
                this.itemClick_Enable("btn_enable".equals(evt.getItemKey()));
                break;
            case "btn_refresh":
                this.refresh();
                break;
            case "btn_copy":
                this.itemClick_Copy();
                break;
            case "btn_showconfig":
                //查看配置内容
                this.showConfigForm();
                break;
            default:
                break;
        }
    }

    private void showConfigForm() {
        // Exactly one row must be selected; otherwise a tip is shown and the method returns
        // without an exception, unlike copy and enable, which throw.
        if (this.getSelectedRows().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个情景进行操作。", "CheckScenarioListPlugin_4", "epm-epml-formplugin", new Object[0]));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, this.getView(), this.getBizAppId());
        //单据标识
        showParameter.setFormId("epml_checkconfig");
        //显示单据状态 新增 OperationStatus.ADDNEW;修改 OperationStatus.EDIT
        showParameter.setStatus(OperationStatus.EDIT);
        //参数：单据ID
        showParameter.setPkId(CheckSceneServiceHelper.getSceneConfig(IDUtils.toLong2(this.getSelectedRows().get(0).getPrimaryKeyValue())).getLong("id"));

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //启用，禁用
        //任务是否执行成功
        if (closedCallBackEvent.getActionId().equals("enable_task_closeback")) {
            this.doClosedCallBack_Enable(closedCallBackEvent);
        }
    }

    private void doClosedCallBack_Enable(ClosedCallBackEvent closedCallBackEvent) {
        // A null result carries no task info, so no message is shown and the list is not
        // refreshed.
        JSONObject data = CheckRealTimeJobServiceHelper.getTaskInfoData((Map<String, String>) closedCallBackEvent.getReturnData());
        if (data == null) {
            return;
        }
        String errormsg = data.getString("errormsg");
        // An empty error message counts as full success; otherwise counts are reported, e.g. count
        // 5 and successCount 3 give "成功3条，失败2条".
        if (StringUtils.isEmpty(errormsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "CheckScenarioListPlugin_1", "epm-epml-formplugin", new Object[0]));
        } else {
            //提示失败原因
            int count = data.getInteger("count");
            int successCount = data.getInteger("successCount");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条，失败原因：%3$s。", "CheckScenarioListPlugin_2", "epm-epml-formplugin", new Object[0]), successCount, count - successCount, errormsg));
        }
        // Refresh after both outcomes so the list shows the updated statuses.
        this.refresh();
    }

    private void itemClick_Enable(boolean isEnable) {
        if (this.getBillList().getSelectedRows().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一个情景进行操作。", "CheckScenarioListPlugin_3", "epm-epml-formplugin", new Object[0]));
        }
        // The ids are collected into a set, so each selected scene is passed once.
        Set<Long> pkArray = this.getBillList().getSelectedRows().stream().map(p -> IDUtils.toLong2(p.getPrimaryKeyValue())).collect(Collectors.toSet());
        // The task runs in the background, and its outcome reaches closedCallBack under
        // "enable_task_closeback".
        CheckRealTimeJobServiceHelper.createEnableTask(this, isEnable, pkArray, "enable_task_closeback");
    }

    private void itemClick_Copy() {
        // Both tests together amount to requiring exactly one selected row.
        if (this.getBillList().getSelectedRows().isEmpty() || this.getBillList().getSelectedRows().size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个情景进行操作。", "CheckScenarioListPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        List<DynamicObject> toSaveList = new ArrayList<>(16);
        Date now = new Date();
        Object[] pkArray = this.getBillList().getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // The full scenario objects are loaded by primary key so they can be cloned with their
        // entries.
        DynamicObject[] srcs = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("epml_checkscenario").getDynamicObjectType());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (DynamicObject src : srcs) {
            DynamicObject targetObject = (DynamicObject) cloneUtils.clone(src);
            // A fresh global id becomes the number so the copy does not clash with its source, and
            // the status is set to the enum's EABLE value whatever the source status was.
            targetObject.set("number", GlobalIdUtil.genStringId());
            targetObject.set("billstatus", CheckBillnoStatusEnum.EABLE.getStatus());
            // The creator, modifier and both times are reset to the current user and one shared
            // timestamp.
            targetObject.set("creator", RequestContext.getOrCreate().getCurrUserId());
            targetObject.set("createtime", now);
            targetObject.set("modifier", RequestContext.getOrCreate().getCurrUserId());
            targetObject.set("modifytime", now);
            // Rows in the "fields" entry also get the current user and the same timestamp as their
            // creator and creation time.
            for (DynamicObject field : targetObject.getDynamicObjectCollection("fields")) {
                field.set("entrycreator", RequestContext.getOrCreate().getCurrUserId());
                field.set("entrycreatetime", now);
            }
            toSaveList.add(targetObject);
        }
        // The save runs inside a transaction through PlatUtil.
        PlatUtil.executeWithTX(tx -> SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0])));
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "CheckScenarioListPlugin_5", "epm-epml-formplugin", new Object[0]));
        this.refresh();
        // The edit page is opened for the copy, using the id read from the saved object.
        this.openEditPage(toSaveList.get(0).getLong("id"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 非F7列表时按数据权限过滤
        if (!"bos_listf7".equals(((ListView) this.getView()).getFormId())) {
            e.addCustomQFilter(EpmlBizDataPermHelper.getQfitler2Manager(null, "epml_checkscenario").qFilter());
        }
    }

    private void refresh() {
        this.getBillList().refresh();
    }

    /**
     * 超链接
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink action is cancelled, and the btn_update permission is checked
        // before the edit page opens.
        args.setCancel(true);//取消默认事件
        this.checkOperationPerm("btn_update");
        openEditPage(IDUtils.toLong2(((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue()));
    }

    private void openEditPage(Long sceneId) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        OperationStatus status = OperationStatus.EDIT;
        // For a new scene, an id is generated up front and passed as pkId, so the edit page and
        // its page id already use the final scene id.
        if(IDUtils.isNull(sceneId)) {
            sceneId = GlobalIdUtil.genGlobalLongId();
            status = OperationStatus.ADDNEW;
        }
        String pageId = this.buildPageId(sceneId);
        // If a tab with the same page id is already open under the main view, it is activated and
        // brought forward instead of opening a second copy.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            //如果该tabPage 已经打开，则激活
            IFormView childFormView = mainPageView.getView(pageId);
            //切换页面使激活
            childFormView.activate();
            //同时切换首页tab使选中页面为childFormView
            this.getView().sendFormAction(childFormView);
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setStatus(status);
        //params：1、单据的标识
        param.setFormId("epml_checkscenario_edit");
        // 场景ID
        param.setCustomParam("pkId", sceneId);
        // 在新标签页中打开
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, parentView != null ? parentView : this.getView(), this.getBizAppId());
        param.setPageId(pageId);
        // 为子页面设置一个父标识
        param.setParentPageId(this.getView().getPageId());

        // When there is a parent view, it shows the form, and sendFormAction pushes that view's
        // pending actions to the client.
        if (parentView == null) {
            this.getView().showForm(param);
        } else {
            parentView.showForm(param);
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * The parts are joined with "_", e.g. main page "p1", app "a" and scene 123 give "p1_a_123".
     * Without a main view, this view's own page id is used, and a null id gets a newly generated
     * string.
     */
    private String buildPageId(Long sceneId) {
        return new StringJoiner("_")
                //操作界面的id
                .add(this.getView().getMainView() == null ? this.getView().getPageId() : this.getView().getMainView().getPageId())
                // 应用id
                .add(this.getView().getFormShowParameter().getAppId())
                // 场景id
                .add(IDUtils.isNull(sceneId) ? GlobalIdUtil.genStringId() : IDUtils.toString(sceneId))
                .toString();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //删除后清理缓存
        if (afterDoOperationEventArgs.getSource() instanceof Delete) {
            //清理缓存
            afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().forEach((successPkId) -> {
                // The cache is cleared synchronously, before the method returns.
                CheckSceneServiceHelper.clearSceneInfoCache(successPkId);
            });
            //异步清理数据模型的数据
            ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).execute(() -> {
                for (Object pkId : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
                    CheckDDLServiceHelper.delSceneDataModel(IDUtils.toLong2(pkId));
                }
            });
        }
    }
}
