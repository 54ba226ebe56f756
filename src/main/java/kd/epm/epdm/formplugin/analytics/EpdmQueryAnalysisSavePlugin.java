/*
 * Backs the popup window that saves a query scheme, either as a plain save or as a save-as copy.
 * beforeBindData pre-fills the form from the scheme named by the "id" show parameter, or else from
 * the default scheme that QueryDesignerControlHelper keeps for the parent page. On "btnok",
 * afterDoOperation picks the object to save, copies the form's fields onto it, checks that the
 * number is unique, and validates a clone with isErrorAnalysis. A save-as inserts the clone under
 * a new id; a plain save deletes the record with the same id, saves the clone and clears the
 * parent page's cache. The saved id is then returned to the parent, and propertyChanged keeps the
 * user list in step with the security option.
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.common.enums.EpdmAnalysisStatusEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisInfoEnum;

/**
 * 查询方案保存窗口插件
 */
public class EpdmQueryAnalysisSavePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 开窗带过来的查询方案
        DynamicObject dyAnalysis = null;
        boolean saveOther = false;
        if (null != this.getView().getFormShowParameter()) {
            // Only a positive id loads a scheme. It is also stored in the "analysis" field, which
            // afterDoOperation reads back instead of the show parameter.
            long id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
            if (id > 0) {
                dyAnalysis = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                this.getModel().setValue("analysis", id);
            }
            // The save-as flag is read again from the same show parameter at save time, so both
            // phases see the same mode.
            saveOther = D.x(this.getView().getFormShowParameter().getCustomParam("save_other"));
        }
        // 开窗没有带过来查询方案则取缓存的
        if (null == dyAnalysis) {
            // Needs a parent view; its page id is the key under which the designer's default
            // scheme is cached.
            dyAnalysis = QueryDesignerControlHelper.getDefault(this.getView(), this.getView().getParentView().getPageId());
        }
        if (null != dyAnalysis) {
            // Each info field is copied key for key, so the form's field keys must match the
            // scheme's property names.
            for (EpdmAnalysisInfoEnum info : EpdmAnalysisInfoEnum.values()) {
                this.getModel().setValue(info.s(), dyAnalysis.get(info.s()));
            }
            // The number field is locked only when the stored number is non-empty, differs from
            // the current user id and is not a cache number. A number equal to the user id or a
            // cache number is cleared instead, so the user has to type a real one.
            if (!D.s(UserUtils.getUserId()).equals(dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()))
                   && !QueryDesignerControlHelper.isCacheNumber(dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()))) {
                if (!StringUtils.isEmpty(dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()))) {
                    this.getView().setEnable(false, EpdmAnalysisInfoEnum.number.s());
                }
            } else {
                this.getModel().setValue(EpdmAnalysisInfoEnum.number.s(), "");
            }
            if (saveOther) {
                // Built from the scheme's stored values, not the possibly cleared field, so number
                // ABC and name Sales become ABC_copy and Sales_copy.
                this.getModel().setValue(EpdmAnalysisInfoEnum.number.s(), dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()) + "_copy");
                this.getModel().setValue(EpdmAnalysisInfoEnum.name.s(), dyAnalysis.getString(EpdmAnalysisInfoEnum.name.s()) + "_copy");
                // Mirrors what propertyChanged sets for security option "1": the current user is
                // the only user.
                this.getModel().setValue(EpdmAnalysisInfoEnum.security.s(), "1");
                Object[] users = new Object[]{UserUtils.getUserId()};
                this.getModel().setValue(EpdmAnalysisEnum.users.s(), users);
            }
        }

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A failed result stops here, so the save runs only when the bound operation succeeded or
        // no result is attached.
        if (operationResult!=null && !operationResult.isSuccess()){ return; }
        if ("btnok".equalsIgnoreCase(args.getOperateKey())){
            String number = D.s(this.getModel().getValue(EpdmAnalysisInfoEnum.number.s()));
            // A true result is treated as an invalid number; the message is shown and nothing is
            // saved.
            if(D.validityNumber(number)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("编码%s包含非法字符，只能由字母数字和下划线组成。","EpdmQueryAnalysisSavePlugin_1","epm-epml-formplugin",new Object[0]),number));
            }else {
                // 开窗带过来的查询方案
                DynamicObject dyAnalysis = null;
                long id = D.l(this.getModel().getValue("analysis"));
                if (id > 0) {
                    dyAnalysis = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
                    DynamicObject memAnalysis = QueryDesignerControlHelper.getAnalysisCache(this.getView().getParentView().getPageId());
                    if (null != memAnalysis) {
                        // 优先使用缓存中设计器的配置
                        memAnalysis.set(EpdmAnalysisEnum.id.s(), id);
                        dyAnalysis = memAnalysis;
                    }
                }
                // 判断有没有保存过查询方案
                if (null == dyAnalysis) {
                    dyAnalysis = QueryDesignerControlHelper.getDefault(this.getView(), this.getView().getParentView().getPageId());
                }
                // 没有保存过查询方案，需要重新获取一个新的
                if (null == dyAnalysis) {
                    // 编码不能重复
                    QFilter filter = new QFilter(EpdmAnalysisInfoEnum.number.s(), "=", number);
                    // Reached only when no loaded, cached or default scheme exists; any record
                    // already holding the number blocks creating a new one.
                    if (QueryServiceHelper.exists(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter})) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("已经存在编码为%s的查询方案。","EpdmQueryAnalysisSavePlugin_2","epm-epml-formplugin",new Object[0]), number));
                        return;
                    }
                    // 缺省方案使用固定主键
                    dyAnalysis = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
                    if ("UT_0001".equalsIgnoreCase(number)) {
                        dyAnalysis.set(EpdmAnalysisEnum.id.s(), 2022433978128032768L);
                    } else {
                        dyAnalysis.set(EpdmAnalysisEnum.id.s(), ID.genLongId());
                    }
                }
                // 将参数赋值给查询方案对象
                for (EpdmAnalysisInfoEnum info : EpdmAnalysisInfoEnum.values()) {
                    // Values edited in this window overwrite whatever the chosen object held,
                    // including cached designer values.
                    dyAnalysis.set(info.s(), this.getModel().getValue(info.s()));
                }
                // 另存为：复制一份新的查询方案
                boolean saveOther = D.x(this.getView().getFormShowParameter().getCustomParam("save_other"));
                // Carries only the saved id back to the parent.
                Map<String, Object> params = new HashMap(16);
                if (saveOther) {
                    // 编码不能重复
                    QFilter filter = new QFilter(EpdmAnalysisInfoEnum.number.s(), "=", number);
                    // In save-as, every record with the number blocks, including the source
                    // scheme, so leaving the "_copy" suffix from beforeBindData in place avoids a
                    // clash.
                    if (QueryServiceHelper.exists(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter})) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("已经存在编码为%s的查询方案。","EpdmQueryAnalysisSavePlugin_2","epm-epml-formplugin",new Object[0]), number));
                        return;
                    }
                    // 克隆一份再保存
                    CloneUtils cloneUtil = new CloneUtils(true, true);
                    DynamicObject dyCopy = (DynamicObject) cloneUtil.clone(dyAnalysis);
                    // Validation runs on the clone; on failure the tip is already shown and
                    // nothing is written.
                    if (isErrorAnalysis(dyCopy)) {
                        return;
                    }
                    // 重新设置
                    dyCopy.set(EpdmAnalysisEnum.creatorid.s() + "_id", UserUtils.getUserId());
                    dyCopy.set(EpdmAnalysisEnum.modifierid.s() + "_id", UserUtils.getUserId());

                    // A fresh id makes the copy a separate record, and the source scheme is left
                    // as it is.
                    dyCopy.set(EpdmAnalysisEnum.id.s(), IDService.get().genLongId());
                    // 设置状态为正式
                    dyCopy.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Formal.getCode());
                    SaveServiceHelper.save(new DynamicObject[]{dyCopy});
                    params.put(EpdmAnalysisEnum.id.s(), EpdmAnalysisEnum.id.getLong(dyCopy));
                } else {
                    // The duplicate-number check skips the scheme's own record, which would
                    // always match its own number.
                    {
                        // 编码不能重复
                        QFilter filter = new QFilter(EpdmAnalysisInfoEnum.number.s(), "=", number)
                                .and(new QFilter(EpdmAnalysisEnum.id.s(), "!=", D.l(dyAnalysis.get(EpdmAnalysisEnum.id.s()))));
                        // For a new scheme the id is still zero here, so the filter excludes id 0
                        // and still catches every real record with the number.
                        if (QueryServiceHelper.exists(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter})) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("已经存在编码为%s的查询方案。","EpdmQueryAnalysisSavePlugin_2","epm-epml-formplugin",new Object[0]), number));
                            return;
                        }
                    }
                    // 设置状态为正式
                    dyAnalysis.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Formal.getCode());
                    // A zero id gets a generated one, so the delete filter and the saved record
                    // share a real key.
                    if (D.l(dyAnalysis.get(EpdmAnalysisEnum.id.s())) == 0L) {
                        dyAnalysis.set(EpdmAnalysisEnum.id.s(), IDService.get().genLongId());
                    }
                    // 克隆一份再保存
                    CloneUtils cloneUtil = new CloneUtils(true, true);
                    DynamicObject dyCopy = (DynamicObject) cloneUtil.clone(dyAnalysis);
                    // Returning before the delete leaves the stored record untouched when the
                    // clone is incomplete.
                    if (isErrorAnalysis(dyCopy)) {
                        return;
                    }
                    // 删除
                    QFilter filter = new QFilter(EpdmAnalysisEnum.id.s(), "=", dyAnalysis.get(EpdmAnalysisEnum.id.s()));
                    // The save replaces the whole record: the row with this id is removed, then
                    // the clone is saved under the same id. For a freshly generated id the delete
                    // matches nothing.
                    DeleteServiceHelper.delete(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter});
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{dyCopy});
                    dyAnalysis = dyCopy;
                    //删除默认缓存查询方案
                    QueryDesignerControlHelper.rmAnalysisCache(this.getView().getParentView().getPageId());
                    params.put(EpdmAnalysisEnum.id.s(), EpdmAnalysisEnum.id.getLong(dyAnalysis));
                }
                // Shown on the parent because this view closes right after.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","EpdmQueryAnalysisSavePlugin_3","epm-epml-formplugin",new Object[0]));
                this.getView().returnDataToParent(params);
                this.getView().close();
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Security "1" forces the current user as the only user, and "2" adds the current user
        // only when the list is empty. "3" or "4" clear the list, and any other value leaves it as
        // it is.
        if(EpdmAnalysisEnum.security.s().equals(key)){
            if("1".equals(this.getModel().getValue(EpdmAnalysisEnum.security.s()))){
                Object[] users = new Object[]{UserUtils.getUserId()};
                this.getModel().setValue(EpdmAnalysisEnum.users.s(),users);
            }else if("2".equals(this.getModel().getValue(EpdmAnalysisEnum.security.s()))){
                // A non-null users value is cast to the multi-basedata collection before the
                // emptiness check.
                if(null == this.getModel().getValue(EpdmAnalysisEnum.users.s()) || ((MulBasedataDynamicObjectCollection)this.getModel().getValue(EpdmAnalysisEnum.users.s())).isEmpty()){
                    Object[] users = new Object[]{UserUtils.getUserId()};
                    this.getModel().setValue(EpdmAnalysisEnum.users.s(),users);
                }
            }else if("3".equals(this.getModel().getValue(EpdmAnalysisEnum.security.s())) || "4".equals(this.getModel().getValue(EpdmAnalysisEnum.security.s()))){
                this.getModel().setValue(EpdmAnalysisEnum.users.s(),null);
            }
        }
    }

    /**
     * Returns true and shows one "incomplete settings" tip at the first failed check: a missing
     * model or a model id below 1, then a missing link, then an empty field collection, then empty
     * filters. False means the scheme may be saved, and number UT_0001 (any case) skips every
     * check.
     */
    protected boolean isErrorAnalysis(DynamicObject analysis){
        //缺省方案不校验
        if ("UT_0001".equalsIgnoreCase(analysis.getString("number")))
            return false;
        DynamicObject dy = EpdmAnalysisEnum.model.getDynamicObject(analysis);
        if (null == dy || dy.getLong("id") < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("查询方案设置不完整，请打开“查询设计器”进行配置。", "EpdmQueryAnalysisSavePlugin_4", "epm-epml-formplugin", new Object[0]));
            return true;
        }
        dy = EpdmAnalysisEnum.link.getDynamicObject(analysis);
        if (null == dy || dy.getLong("id") < 1) {
            // A missing link is accepted only when isStruct returns true for the scheme's
            // model_id.
            if (!DataQueryIMUtils.isStruct(analysis.getLong("model_id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("查询方案设置不完整，请打开“查询设计器”进行配置。", "EpdmQueryAnalysisSavePlugin_4", "epm-epml-formplugin", new Object[0]));
                return true;
            }
        }
        DynamicObjectCollection dynamicObjectCollection = EpdmAnalysisEnum.fields.getDynamicObjectCollection(analysis);
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("查询方案设置不完整，请打开“查询设计器”进行配置。", "EpdmQueryAnalysisSavePlugin_4", "epm-epml-formplugin", new Object[0]));
            return true;
        }
        String filters = EpdmAnalysisEnum.filters.getString(analysis);
        if (StringUtils.isEmpty(filters)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询方案设置不完整，请打开“查询设计器”进行配置。", "EpdmQueryAnalysisSavePlugin_4", "epm-epml-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
}
