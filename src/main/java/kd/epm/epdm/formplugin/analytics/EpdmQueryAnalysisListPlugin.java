/*
 * Lists query analyses, limited by the shared query-designer filter. When the list is opened from
 * epdm_analysis_tools, clicking a number either opens the designer, if the edit param is set, or
 * writes the row's key into the parent's analysis field and closes. A successful modify opens the
 * designer for the first selected row. The designer opens as a modal with the "cfgcallback" close
 * callback, and Map return data from it brings up a saved notification.
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;

public class EpdmQueryAnalysisListPlugin extends AbstractBaseListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (EpdmAnalysisEnum.number.name().equals(args.getFieldName())) {
            // The default link action is cancelled for every number click, even when the parent is
            // not epdm_analysis_tools. In that case nothing else happens.
            args.setCancel(true);
            if (StringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epdm_analysis_tools")
                    && this.getFocusRowPkId() != null) {
                // D.x decides whether the edit custom param counts as set. If it does, the
                // designer opens instead of returning a choice to the parent.
                if (null != this.getView().getFormShowParameter() &&  D.x(this.getView().getFormShowParameter().getCustomParam("edit"))){
                    floatDesigner(this.getFocusRowPkId());
                }else {
                    // The parent's analysis field takes the focused row key, and the parent is
                    // refreshed before this list closes.
                    this.getView().getParentView().getModel().setValue("analysis", this.getFocusRowPkId());
                    this.getView().getParentView().updateView();
                    this.getView().close();
                }

            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (null == operationResult || !operationResult.isSuccess()) {
            return;
        }
        if ("modify".equals(opKey)) {
            // Only the first selected row is opened, whatever the number of rows selected.
            Object id = this.getSelectedRows().get(0).getPrimaryKeyValue();
            floatDesigner(id);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        // Only Map return data triggers the notification; any other return is silent.
        if (action.equals("cfgcallback")){
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EpdmQueryAnalysisListPlugin_1", "epm-epml-formplugin"
                        , new Object[0]));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // This is the same filter the basedata controller adds, so this list and the basedata
        // lookup show the same analyses.
        e.getQFilters().addAll(QueryDesignerControlHelper.listFilter());
    }

    /**
     * 弹出查询设计器
     */
    private void floatDesigner(Object id) {

        // The record is loaded so its id can be read through EpdmAnalysisEnum and passed to the
        // designer.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setCustomParam("analysis", EpdmAnalysisEnum.id.getLong(dy));
        showParameter.setCustomParam("save", true);
        showParameter.setFormId(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "cfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The designer's form config is taken from the metadata cache and attached to the show
        // parameter.
        FormConfig formConfig = FormMetadataCache.getFormConfig(EpdmAnalyticsdesignFullEnum.getFormId());
        showParameter.setFormConfig(formConfig);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "EpdmQueryAnalysisListPlugin_2", "epm-epml-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
        // setVisible targets the designerpanel key on this list's own view, called right after the
        // designer is shown.
        this.getView().setVisible(Boolean.FALSE, new String[]{EpdmAnalyticsdesignEnum.designerpanel.name()});


    }

}
