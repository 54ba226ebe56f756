/*
 * Form for adding or editing a model set. A catalogId custom parameter selects edit mode: it sets
 * the title and preloads name and remark from iscx_catalog. After a successful save it builds a
 * parameter map and checks the name against the catalog id and parent through
 * DataModelServiceHelper. It then calls IscResourceBuildService.buildIscxCatalog in the isc
 * service, reloads the returned catalog to store the full localized name, and reports success to
 * the parent. An operation log entry is written last.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

public class DataModelCataLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //edit
        if (customParams.containsKey("catalogId")) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("编辑模型集", "DataModelCataLogFormPlugin_1", "epm-epml-formplugin", new Object[0])));
        } else {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增模型集", "DataModelCataLogFormPlugin_2", "epm-epml-formplugin", new Object[0])));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // catalogId must be a String holding a number, as Long.parseLong throws on anything else;
        // setting the catalog field links the form to that record for the save.
        String catalogId = (String) this.getView().getFormShowParameter().getCustomParam("catalogId");
        if (catalogId != null) {
            Long pkId = Long.parseLong(catalogId);
            getModel().setValue("catalog", pkId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "iscx_catalog", "id, number, name, remark");
            getModel().setValue("name", dynamicObject.get("name"));
            getModel().setValue("remark", dynamicObject.get("remark"));
        }
    }

    /**
     * 保存模型集
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // A null operation result counts as success and falls through to the save handling.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        else {
            String operateKey = args.getOperateKey();
            if ("save".equals(operateKey)) {
                //新增or编辑
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue("catalog");

                // A non-null catalog field means edit, so id and parent_id come from that record;
                // for a new catalog the parent comes from the parent parameter, or 0 when it is
                // absent.
                Map<String, Object> param = new HashMap<>(16);
                // Only the default item of the localized name goes to the service and the name
                // check; the full localized value is written back after the catalog is built.
                String name = ((OrmLocaleValue) getModel().getValue("name")).getDefaultItem();
                param.put("name", name);
                param.put("remark", getModel().getValue("remark"));
                String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
                // Without a type parameter the catalog is built as Module, the type the catalog
                // tree list shows.
                param.put("type", type != null ? type : "Module");
                param.put("source_app", "epm");

                if (dynamicObject != null) {
                    param.put("id", dynamicObject.get("id"));
                    param.put("parent", dynamicObject.get("parent_id"));
                } else {
                    Long parent = (Long) this.getView().getFormShowParameter().getCustomParam("parent");
                    param.put("parent", parent != null ? (long) parent : 0L);
                }
                // For a new catalog the map has no id entry, so null is passed to IDUtils.toLong
                // for the priority lookup and the name check.
                param.put("priority", DataModelServiceHelper.get().getCatalogPriority(IDUtils.toLong(param.get("id"))));

                try {

                    DataModelServiceHelper.get().checkCatalogName(IDUtils.toLong(param.get("id")),IDUtils.toLong(param.get("parent")), name );

                    // The service result must be a map holding an id; otherwise the name is not
                    // rewritten and no success is returned, but the log entry below is still
                    // written.
                    Object obj = DispatchServiceHelper.invokeBizService("isc", "iscx", "IscResourceBuildService", "buildIscxCatalog", new Object[]{param});

                    if (obj instanceof Map) {
                        Map<String, Object> result = (Map<String, Object>) obj;
                        Object id = result.get("id");

                        if (id != null) {
                            //update名字
                            DynamicObject catalog = BusinessDataServiceHelper.loadSingle(id, "iscx_catalog", "id,name");
                            catalog.set("name", getModel().getValue("name"));

                            SaveServiceHelper.save(new DynamicObject[]{catalog});

                            this.getView().returnDataToParent("success");
                        }
                    }
                } catch (Exception exception) {
                    // Any failure, including a rejected name from checkCatalogName, is rethrown as
                    // a KDBizException with the same message, which skips the log entry.
                    throw new KDBizException(exception.getMessage());
                }

                FormOperate formOprate = (FormOperate) args.getSource();
                // The log uses the operation key plus the operatename variable from the operation
                // options, with a success status.
                String operatename = (String) formOprate.getOption().getVariableValue("operatename");
                OperationLogUtil.writeLog(this.getModel().getDataEntityType().getName(), new OpCodeInfo(formOprate.getOperateKey(), operatename), OperationMsgUtil.getSucStatus());
            }
        }
    }

}
