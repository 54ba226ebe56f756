/*
 * Runs DDL for the chosen data models against a chosen database connection, from a dialog. When
 * the form is created it fills in a notice, preselects any models passed in by the caller and sets
 * a default connection. registerListener hooks both F7 pickers to beforeF7Select, which limits
 * what each picker offers. After a successful "ok" operation, save collects the model ids and the
 * connection number and hands them to DataModelExcuteDDLHelper. If the helper reports errors they
 * are shown and the dialog stays open; otherwise the parent is notified, receives
 * {"msg":"success"} and the dialog closes.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelExcuteDDLHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 *立即生效插件
 */
public class DataModelExcuteDDLPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IOperationResult {

   /**
     * 添加事件监听
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The casts require "datamodel" to be a multi-select basedata control and "databaselink" a
        // single basedata control; adding this plugin as the listener is what routes both pickers
        // to beforeF7Select.
        MulBasedataEdit datamodelF7 = (MulBasedataEdit) getView().getControl("datamodel");//模型
        datamodelF7.addBeforeF7SelectListener(this);
        BasedataEdit databaselinkF7 = (BasedataEdit) getView().getControl("databaselink");// 数据库连接
        databaselinkF7.addBeforeF7SelectListener(this);
    }

    /**
     * 创建新单据时
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("tip",
                ResManager.loadKDString("注意事项：目前仅支持往数据库相关的连接配置中创建数据表、增加表字段。",
                        "DataModelExcuteDDLPlugin_1","epm-epml-formplugin",new Object[0]));

        String datamodel = (String) getView().getFormShowParameter().getCustomParam("datamodel");
        // The caller passes the models as a JSON array string, which is parsed to a List and
        // turned into an array for the multi-select field; without the parameter the field is set
        // to null and starts empty.
        getModel().setValue("datamodel",null!=datamodel ? ((List) SerializationUtils.fromJsonString(datamodel, List.class)).toArray() : null);

        //获取默认数据库
        DynamicObject databaselink = EPDMConstant.getSelfLink(true);
        // The default connection comes from EPDMConstant.getSelfLink(true) and can be changed by
        // the user before confirming.
        getModel().setValue("databaselink", databaselink);
    }

    /**
     * 操作完成后，确定时执行DDL
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a result that exists and reports failure stops here; a null result falls through as
        // if the operation succeeded.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        // Only the "ok" key triggers DDL; any other operation key just passes through the base
        // handling.
        if("ok".equals(operateKey)) {
            save();//立即生效
        }
    }

    
    private void save() {
    	
    	MulBasedataDynamicObjectCollection datamodelDyns = (MulBasedataDynamicObjectCollection)getModel().getValue("datamodel");
    	// Each row of the multi-select collection carries the referenced model's id in
    	// "fbasedataid_id"; an empty selection gives an empty id list.
    	List<Long> resModelIds = datamodelDyns.stream().map(e->e.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject databaselink = (DynamicObject) getModel().getValue("databaselink");
        // A connection must be selected, because getString is called on it without a null check.
        String linkNumber = databaselink.getString("number");

        String formId = getView().getFormShowParameter().getFormId();
        String appNum = AppTypeEnum.EPDM.getAppNum();
        DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
        // The error-message helper is initialised with the EPDM app number and the current form id
        // before it is passed into the DDL run.
        dataModelMsErHelper.init(appNum, formId);

        OperationResult operationResult = new DataModelExcuteDDLHelper(true).doDDl(resModelIds,linkNumber,dataModelMsErHelper);

		// Reads only the first validate-error entry, so the DDL helper's result must hold at least
		// one; its validator key is used as the operation name in the messages.
		ValidateResult validateResult = operationResult.getValidateResult().getValidateErrors().get(0);
		String opName = validateResult.getValidatorKey();
		if(CollectionUtils.isNotEmpty(validateResult.getAllErrorInfo())) {
			// Every error is given the operation name as its title, then the result is shown.
			// Returning here keeps the dialog open so the user can change the selection and retry.
			validateResult.getAllErrorInfo().stream().forEach(e->e.setTitle(opName));
			showOperationResult(opName, operationResult, getPageCache(), getView());
			return;//如果出错，不关闭
		}

		// The success notice is shown on the parent view because this view closes right after.
		getView().getParentView().showSuccessNotification(ResManager.loadKDString("执行DDL成功。","DataModelExcuteDDLPlugin_3","epm-epml-formplugin",new Object[0]));
		
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("msg", "success");
        // The data is returned to the parent before the view is closed.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * F7过滤
     * @param beforeF7SelectEvent 事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("databaselink".equals(name)) {
            // The connection picker receives source_app=epm as a custom parameter on the form it
            // opens.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("source_app","epm");
        }
        if ("datamodel".equals(name)) {
            // The model picker gets two filters that must both match: the EPM filter and the
            // data-table filter.
            beforeF7SelectEvent.addCustomQFilter(DataModelServiceHelper.get().getEPMFilter());
            beforeF7SelectEvent.addCustomQFilter(DataModelServiceHelper.get().getDataTableFilter());
        }
    }
}
