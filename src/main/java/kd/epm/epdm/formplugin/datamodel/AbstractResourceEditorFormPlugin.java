/*
 * Base form plugin for editing one resource. Before binding, it picks a mode from the form's
 * custom parameters: add from import, new, copy, history view, or view/edit. In the id-based modes
 * it fills number, name, catalog and remark from the iscx_resource_rtm record. It then passes the
 * detail data, with an EditorMode, to the subclass's bindResourceDetails. After a successful save
 * operation it either creates a resource through ResEditorUtil or updates the loaded
 * iscx_resource, then creates or updates the main entity model through
 * MainModelCreateServiceHelper and returns the id to the parent view. Binding and saving share
 * getResourceId, which is why the copy path resets the id parameter before any save.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.datamodel.util.ResourceUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.EditorMode;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is built with the subclass's resource type, so getResourceType must already
        // work when listeners are registered; it is attached only when the form has a catalog
        // control.
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this, getResourceType());
        BasedataEdit f7 = (BasedataEdit) getView().getControl("catalog");
        if (f7 != null) {
            f7.addBeforeF7SelectListener(listener);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if ("catalog_select".equals(action)) {
            // catalog_select is the action id CatalogF7SelectListener uses when it opens the
            // catalog tree picker; the returned map carries the chosen catalog under id, and a
            // null return leaves the field as it was.
            Map<String, String> data = (Map<String, String>) e.getReturnData();
            if (data != null) {
                getModel().setValue("catalog", data.get("id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //由导入新增
        if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            // The import branch is checked first and returns, so the id-based branches below never
            // run for an import add, even when an id parameter is present.
            Object importMeta_details = getView().getFormShowParameter().getCustomParams().get("importMeta_details");
            getView().setStatus(OperationStatus.ADDNEW);
            getModel().setValue("catalog", getResourceCatalog());
            bindResourceDetails((Map<String, Object>) importMeta_details, EditorMode.NEW);
            return;
        }
        long id = getResourceId();
        // 如果id为空，认为是新增
        if (id == 0) {
            // With no resource id the form opens empty in ADDNEW status, with only the catalog
            // preset from the catalog custom parameter.
            getView().setStatus(OperationStatus.ADDNEW);
            getModel().setValue("catalog", getResourceCatalog());
            bindResourceDetails(Collections.emptyMap(), EditorMode.NEW);
        } else {
            // For a copy the loaded record is replaced by a clone, so the number and name set
            // below come from the clone: a blank number and a name marked as a copy.
            boolean isCopy = isCopy();
            DynamicObject res = getRuntimeResource(id, isCopy);
            getModel().setValue("number", res.get("number"));
            getModel().setValue("name", getResourceName(res));
            getModel().setValue("catalog", res.get("catalog"));
            getModel().setValue("remark", res.get("remark"));
            if (isCopy) {
                bindResourceInCopyAddMode(res);
            } else if (isHistory()) {
                bindResourceDetails((Map<String, Object>) getView().getFormShowParameter().getCustomParam("details"), EditorMode.VIEW);
            } else {
                bindResourceInViewOrEditMode(res);
            }
        }
    }

    /**
     * If the name has no entry for the current UI language, the GLang entry is put under that
     * language, so the name field shows a value in any language.
     */
    private Map<String, Object> getResourceName(DynamicObject res) {
        Map<String, Object> name = (Map<String, Object>) res.get("name");
        String lang = Lang.get().name();
        if (name.get(lang) == null) {
            name.put(lang, name.get("GLang"));
        }
        return name;
    }

    /**
     * The source id is moved to referId and id is set to 0 in the show parameter, then cached, so
     * getResourceId stops returning the source id from the parameter and the later save can take
     * the create path.
     */
    private void bindResourceInCopyAddMode(DynamicObject res) {
        getView().setStatus(OperationStatus.ADDNEW);
        long referId = D.l(getView().getFormShowParameter().getCustomParam("id"));
        getView().getFormShowParameter().setCustomParam("id", 0);
        getView().getFormShowParameter().setCustomParam("referId", referId);
        getView().cacheFormShowParameter();
        bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.NEW);
    }

    /**
     * Binding reads the runtime entity iscx_resource_rtm, whereas modifyResource loads
     * iscx_resource for saving.
     */
    private DynamicObject getRuntimeResource(long id, boolean isCopy) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        if (isCopy) {
            res = cloneRes(res);
        }
        return res;
    }

    /**
     * Read-only opens in VIEW status; otherwise the status is EDIT and the lockModel hook runs
     * before the details are bound in UPDATE mode.
     */
    private void bindResourceInViewOrEditMode(DynamicObject res) {
        boolean readOnly = isReadOnly();
        if (readOnly) {
            getView().setStatus(OperationStatus.VIEW);
            getView().cacheFormShowParameter();
            bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.VIEW);
        } else {
            getView().setStatus(OperationStatus.EDIT);
            getView().cacheFormShowParameter();
            lockModel();
            bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.UPDATE);
        }
    }

    /**
     * Every property is copied except id; number is cleared so a new one must be entered, and name
     * is set from the localized copy pattern applied to the source name.
     */
    private DynamicObject cloneRes(DynamicObject res) {
        DynamicObject copyOne = BusinessDataServiceHelper.newDynamicObject("iscx_resource_rtm");
        DataEntityPropertyCollection properties = res.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equals(propertyName)) {
                continue;
            }

            if ("number".equals(propertyName)) {
                copyOne.set("number", "");
                continue;
            }

            if ("name".equals(propertyName)) {
                copyOne.set("name", String.format(ResManager.loadKDString("%s（复制）", "AbstractResourceEditorFormPlugin_1", "epm-epml-formplugin", new Object[0]), getResourceName(res)));
                continue;
            }

            copyOne.set(propertyName, res.get(propertyName));
        }
        return copyOne;
    }

    /**
     * 是否历史查看
     */
    public boolean isHistory() {
        return D.x(getView().getFormShowParameter().getCustomParam("isHistory"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs only after the platform save operation succeeded; the resource and model are
        // written here, then the form closes unless a subclass overrides isAutoClosed to return
        // false.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            save();
            if (isAutoClosed()) {
                getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    protected boolean isAutoClosed() {
        return true;
    }

    /**
     * The parent receives a map holding the saved id and saveSuccess set to 1.
     */
    protected long save() {
        long id = saveResource();
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("saveSuccess", 1);

        getView().returnDataToParent(result);

        return id;
    }

    /**
     * An id of 0 means create and returns the new id; any other id updates that resource and
     * returns it unchanged.
     */
    protected long saveResource() {
        long id = getResourceId();
        if (id == 0) {
            return createResource();
        }
        modifyResource();
        return id;
    }

    protected boolean isCopy() {
        return D.x(getView().getFormShowParameter().getCustomParam("is_copy"));
    }

    //更新
    private void modifyResource() {
        long id = getResourceId();
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        updateResource(res);
    }

    //更新资源 
    private void updateResource(DynamicObject obj) {
        IDataModel m = getModel();
        String number = D.s(m.getValue("number"));
        Map<String, String> name = (Map<String, String>) m.getValue("name");
        String remark = D.s(m.getValue("remark"));
        DynamicObject catalog = (DynamicObject) m.getValue("catalog");
        // The subclass gathers the detail data from the form; the same map goes to both the
        // resource update and the model save or update.
        Map<String, Object> details = collectResourceDetails();

        ResEditorUtil.updateResource(obj, number, name, remark, catalog, details);

        //更新模型
        long mainId = getMainId();
        // With no datamodel id in the show parameters, a model is created for the existing
        // resource; otherwise the model with that id is updated.
        if (IDUtils.isEmptyLong(mainId)) {
            MainModelCreateServiceHelper.saveEntityModel(number, name, obj.getLong("id"), catalog.getLong("id"), remark, details);
        } else {
            MainModelCreateServiceHelper.updateEntityModel(mainId, name, catalog, remark, details, obj.getLong("id"));
        }
    }

    private long getMainId() {
        return D.l(getView().getFormShowParameter().getCustomParam(EpdmDatamodelTableEnum.datamodel.s()));
    }

    //创建
    private long createResource() {
        IDataModel m = getModel();
        String number = D.s(m.getValue("number"));
        Map<String, String> name = (Map<String, String>) m.getValue("name");
        String remark = D.s(m.getValue("remark"));
        String type = getResourceType();
        DynamicObject catalog = (DynamicObject) m.getValue("catalog");
        Map<String, Object> details = collectResourceDetails();

        // 将source_app参数放到资源类型属性参数上面
        Map<String, Object> params = new HashMap<>(1);
        // source_app is forwarded only when non-empty; otherwise the params map passed to
        // createResourceWithParam stays empty.
        String sourceApp = (String) getView().getFormShowParameter().getCustomParam("source_app");
        if (StringUtils.isNotEmpty(sourceApp)) {
            params.put("source_app", sourceApp);
        }

        // The new resource id is then used to create the main entity model, and catalog.getLong
        // assumes a catalog has been chosen.
        long id = ResEditorUtil.createResourceWithParam(type, number, name, remark, catalog, details, params);
        //保存模型数据
        MainModelCreateServiceHelper.saveEntityModel(number, name, id, catalog.getLong("id"), remark, details);
        return id;
    }

    //获取参数中的资源id
    protected long getResourceId() {
        // A positive id from the show parameters wins; otherwise the id comes from the df_res_id
        // page cache entry.
        long idFromParentView = D.l(getView().getFormShowParameter().getCustomParam("id"));
        if (idFromParentView > 0) {
            return idFromParentView;
        }
        return D.l(getView().getPageCache().get("df_res_id"));
    }

    //获取参数中的目录id
    protected Object getResourceCatalog() {
        // The catalog custom parameter gives the preset catalog used in the new and import modes.
        return D.l(getView().getFormShowParameter().getCustomParam("catalog"));
    }

    protected final boolean isReadOnly() {
        return D.x(getView().getFormShowParameter().getCustomParam("readOnly"));
    }

    //Begin:抽象方法
    protected abstract String getResourceType();

    //绑定详细数据到界面
    protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode editModel);

    //从界面收集详细数据，用于保存
    protected abstract Map<String, Object> collectResourceDetails();
    //End:抽象方法

    //Begin:钩子方法
    protected void lockModel() {
    }

}
