/*
 * Configures a data-permission assignment form that works in one of two modes, chosen by whether
 * the entity selected on the left is the data model form. In data model mode, the service is
 * limited to the reference-model business type, with a model id found by walking up the category
 * tree. The regular grid panels are hidden, and an embedded "epdm_dataperm_datamodel" form is
 * opened and seeded with texts stored in the "tab_refmodel" tab. When that tab's entry data is
 * requested, the embedded form is queried through sendMessage and its answers are written back as
 * text members. In the other mode the parent does most of the work, while this plugin adjusts
 * columns, resolves member names, and opens list or tree pickers whose selections are written into
 * entry rows.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.bean.TextPermMemberBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.perm.RefModelPermTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.permission.data.DataRoleRightAuthPlugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class EpdmDataPermF7Plugin extends DataRoleRightAuthPlugin implements IPluginProviderService {

    /**
     * Custom parameter name under which the field text is passed to the embedded form; the reply
     * map from that form is read back with the same key string.
     */
    public static final String REFMODEL_FIELD_VALUE ="refmodel_field_value";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    /**
     * Reads the focused category id from the page cache and looks up its cached category bean. It
     * walks from that node up through its ancestors, itself included, and keeps the first id that
     * is a registered EPDM reference model; returning false stops the walk. Example: focus on node
     * 30 whose parent 20 is registered gives 20. The result is 0 when the category is not cached
     * or no node on the path matches.
     */
    private long getDataModelId() {
        Long cateId = IDUtils.toLong(this.getView().getPageCache().get("focusParentNodeId"));
        Collection<Long> cateIds = AuthSetUtils.queryRefModelId(AppTypeEnum.EPDM.getAppNum());
        EpdmDataModelCateBean bean = EpdmDataModelCacheHelper.get().getDataModelCateMap().get(cateId);
        // A lambda cannot assign a local variable, so the matched id is held in an AtomicLong.
        AtomicLong select = new AtomicLong(0L);
        if (bean != null) {
            bean.iterateUpContainSelf(node -> {
                if (cateIds.contains(node.getId())) {
                    select.set(node.getId());
                    return false;
                }
                return true;
            });
            return select.get();
        }
        return select.get();
    }

    private boolean isDataModel() {
        // equals is called on the left entity number, so that number must not be null whenever
        // mode is checked.
        return this.getSelectLeftEntityNumber().equals(EpdmDatamodelEnum.getFormId());
    }

    /**
     * Data model mode restricts the service to REF_MODEL and passes the model id from
     * getDataModelId; every other entity uses the BIZ type only.
     */
    protected DataPermAssignPluginService initService() {
        DataPermAssignPluginService dataPermAssignPluginService = super.initService();
        if (isDataModel()) {
            dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.REF_MODEL});
            dataPermAssignPluginService.setRefmodelId(getDataModelId());
        } else {
            dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.BIZ});
        }
        return dataPermAssignPluginService;
    }

    protected void initAftercreateNewData() {
        super.initAftercreateNewData();
        // Hides whichever panels the current mode does not use: the regular second content and
        // empty panels in data model mode, the ref-model container otherwise.
        if (isDataModel()) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"secondcontentflex", "emptyflexpanelap"});
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"refmodelsecondcontentflex"});
        }

    }

    protected void changeCacheTree(Map<String, Object> params) {
        super.changeCacheTree(params);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only data model mode opens the embedded form; it is shown inside the
        // "refmodelsecondcontentflex" container that initAftercreateNewData left visible.
        if (isDataModel()) {
            //展开数据模型
            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(this.getView(), "epdm_dataperm_datamodel", ShowType.InContainer, null, null,
                    this.getView().getPageId(), null);
            formShowParameter.setCustomParam("refModelId", this.getSelectLeftBizModelId());
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            // A stored text of type "1" is passed as filtergridValue and one of type "2" as the
            // field value; either is skipped when absent or null.
            TextPermMemberBean refmodelValue = getRefModelValue(AuthTypeTabEnum.REFMODEL, "1");
            if (refmodelValue != null && refmodelValue.getText() != null) {
                formShowParameter.setCustomParam("filtergridValue", refmodelValue.getText());
            }
            refmodelValue = getRefModelValue(AuthTypeTabEnum.REFMODEL, "2");
            if (refmodelValue != null && refmodelValue.getText() != null) {
                formShowParameter.setCustomParam(REFMODEL_FIELD_VALUE, refmodelValue.getText());
            }
            formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), formShowParameter.getFormId()));
            formShowParameter.getOpenStyle().setTargetKey("refmodelsecondcontentflex");
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Scans the tabs of the "tab_refmodel" manager whose key starts with the lower-cased enum
     * name, looking only at the first row of each. It returns the first member whose type equals
     * datatype, or null if none does. Every member in those rows is cast to TextPermMemberBean, so
     * they must all be text members. Locale.ENGLISH keeps the lower-casing independent of the
     * default locale.
     */
    private TextPermMemberBean getRefModelValue(AuthTypeTabEnum tabEnum, String datatype) {
        TabManager<TabInfo<TabManagerBean>> tabManager = this.getTabManagerHelper().getTabManager(getCache(), "tab_refmodel");
        Iterator tabIterator = tabManager.getTabs().iterator();

        while (tabIterator.hasNext()) {
            TabInfo<TabManagerBean> tab = (TabInfo) tabIterator.next();
            if (((String) tab.getTabKey()).startsWith(tabEnum.name().toLowerCase(Locale.ENGLISH)) && tab.getData() != null && CollectionUtils.isNotEmpty(((TabManagerBean) tab.getData()).getTabRowBeans())) {
                TabRowBean tabRowBean = (TabRowBean) ((TabManagerBean) tab.getData()).getTabRowBeans().get(0);
                if (CollectionUtils.isNotEmpty(tabRowBean.getPermMemberBeanList())) {
                    Iterator memberIterator = tabRowBean.getPermMemberBeanList().iterator();

                    while (memberIterator.hasNext()) {
                        PermMemberBean permMemberBean = (PermMemberBean) memberIterator.next();
                        if (((TextPermMemberBean) permMemberBean).getType().equals(datatype)) {
                            return (TextPermMemberBean) permMemberBean;
                        }
                    }
                }
            }
        }

        return null;
    }

    protected void fillEntryEntity(TabManagerBean data) {
        // Ref-model tab data is not filled into the entry grid; its content lives in the embedded
        // form instead.
        if (data.getAuthType() != AuthTypeEnum.REF_MODEL.getType()) {
            super.fillEntryEntity(data);
        }
    }

    /**
     * Writes one ref-model text of the given type into the tab data. Non-empty text makes sure a
     * row exists, marks every row NOT_PERM and overwrites existing members of that type. If none
     * exists, it appends a new member to the first row. Empty or null text removes that type from every row.
     */
    private void genTextPermMemberBean(TabManagerBean data, RefModelPermTypeEnum typeEnum, String text) {
        if (StringUtils.isNotEmpty(text)) {
            if (CollectionUtils.isEmpty(data.getTabRowBeans())) {
                // A fresh row carries the tab's group id and a new global id, so the first row
                // used by the append below always exists.
                TabRowBean tabRowBean = new TabRowBean(data.getGroupId(), GlobalIdUtil.genGlobalLongId());
                data.addTabRowBean(tabRowBean);
            }

            boolean found = false;
            Iterator rowIterator = data.getTabRowBeans().iterator();

            while (rowIterator.hasNext()) {
                TabRowBean tabRowBean = (TabRowBean) rowIterator.next();
                // Every row is set to NOT_PERM, including rows with no member of this type.
                tabRowBean.setPermVal(DataPermValEnum.NOT_PERM.getVal());
                if (tabRowBean.getPermMemberBeanList() != null && StringUtils.isNotEmpty(text)) {
                    Iterator memberIterator = tabRowBean.getPermMemberBeanList().iterator();

                    while (memberIterator.hasNext()) {
                        PermMemberBean bean = (PermMemberBean) memberIterator.next();
                        if (((TextPermMemberBean) bean).getType().equals(typeEnum.getType())) {
                            ((TextPermMemberBean) bean).setText(text);
                            found = true;
                        }
                    }
                }
            }

            if (!found) {
                TextPermMemberBean bean = new TextPermMemberBean();
                // The sequence is the numeric form of the type, so every type string must parse as
                // an integer.
                bean.setSeq(Integer.parseInt(typeEnum.getType()));
                bean.setType(typeEnum.getType());
                ((TabRowBean) data.getTabRowBeans().get(0)).addPermMemberBean(bean);
                bean.setText(text);
            }
        } else if (data.getTabRowBeans() != null) {
            Iterator rowIterator = data.getTabRowBeans().iterator();

            while (rowIterator.hasNext()) {
                TabRowBean tabRowBean = (TabRowBean) rowIterator.next();
                if (tabRowBean.getPermMemberBeanList() != null) {
                    tabRowBean.getPermMemberBeanList().removeIf((e) -> {
                        return ((TextPermMemberBean) e).getType().equals(typeEnum.getType());
                    });
                }
            }

            // Rows left with no members are dropped, so clearing all three types empties the tab.
            data.getTabRowBeans().removeIf((e) -> {
                return CollectionUtils.isEmpty(e.getPermMemberBeanList());
            });
        }

    }

    @Override
    protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
        // For the ref-model tab, the returned function asks the embedded form to validate and
        // report its values, then writes them into the tab data. The other tabs keep the parent's
        // behaviour.
        if (firstLevelTab.equals("tab_refmodel")) {
            return (data) -> {
                EpbsOperationResult result = this.sendMessage("epdm_dataperm_datamodel", (IContext) new EpbsContext("queryValidate", null));
                if (result.isSuccess() && result.getData() != null) {
                    Map<String, Object> map = (Map) result.getData();
                    // A key missing from the reply yields null, which removes that member type
                    // from every row instead of setting it.
                    genTextPermMemberBean(data, RefModelPermTypeEnum.CONDITOIN, (String) map.get("filtergridValue"));
                    genTextPermMemberBean(data, RefModelPermTypeEnum.QFILTER, (String) map.get("filtergridValue2"));

                   this.genTextPermMemberBean(data, RefModelPermTypeEnum.FIELDS, (String) map.get("refmodel_field_value"));
                }

                // Any message is shown both in the parent view and in this view, whether or not
                // the request succeeded.
                if (StringUtils.isNotEmpty(result.getMsg())) {
                    this.getView().getParentView().showTipNotification(result.getMsg());
                    this.getView().showTipNotification(result.getMsg());
                }

                // The success flag is returned even when no data came back, in which case the tab
                // data is left unchanged.
                return result.isSuccess();
            };
        }
        return (super.requestEntryEntityData(firstLevelTab));
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // In data model mode tab selection is ignored; the embedded form stands in for the tab
        // content.
        if (!this.isDataModel()) {
            super.tabSelected(tabSelectEvent);
        }
    }

    protected boolean changeFirstLevelTab(String tabKey) {

        boolean b = super.changeFirstLevelTab(tabKey);
        return b;
    }

    protected void renderSecondLevelTab(String firstLevelTabKey) {
        // The ref-model tab gets no second-level tabs; all other first-level tabs render as in the
        // parent.
        if (!firstLevelTabKey.equals("tab_refmodel")) {
            super.renderSecondLevelTab(firstLevelTabKey);
        }

    }

    /**
     * After the parent builds the columns, "except" and "read" move from shown to hidden, and the
     * "write" column takes the localized title EpdmDataPermF7Plugin_1.
     */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
        super.customColumn(bean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);
        showColumn.remove("except");
        hiddenColumn.add("except");
        showColumn.remove("read");
        hiddenColumn.add("read");
        key2ColumnName.put("write", ResManager.getLocaleString("使用权", "EpdmDataPermF7Plugin_1", "epm-epml-formplugin"));
    }

    protected void formatFillDatas(TabManagerBean tab) {
        tab.getAuthSetRowBean().getDetails();
        // Groups members as entity number, then member id, then every (member, row) pair referring
        // to that id, so each entity needs only one query.
        Map<String, Map<Long, List<Pair<PermDimMemberBean, TabRowBean>>>> map = new HashMap(16);
        this.getModelId();
        Iterator pre = tab.getTabRowBeans().iterator();

        while(true) {
            while(pre.hasNext()) {
                TabRowBean tabRowBean = (TabRowBean)pre.next();
                List<PermMemberBean> beans = tabRowBean.getPermMemberBeanList();

                for(int i = 0; i < beans.size(); ++i) {
                    // Every member is cast to PermDimMemberBean, so text members must not reach
                    // this method.
                    PermDimMemberBean bean = (PermDimMemberBean)beans.get(i);
                    if (StringUtils.isNotEmpty(bean.getEntityNumber()) && StringUtils.isNotEmpty(bean.getDimnumber())) {
                        ((List)((Map)map.computeIfAbsent(bean.getEntityNumber(), (k) -> {
                            return new HashMap(16);
                        })).computeIfAbsent(IDUtils.toLong(bean.getMemberid()), (k) -> {
                            return new ArrayList(10);
                        })).add(Pair.onePair(bean, tabRowBean));
                    } else {
                        // the row is dropped once; further members of it are not checked
                        pre.remove();
                        break;
                    }
                }
            }

            if (!map.isEmpty()) {
                map.forEach((entityNum, ids) -> {
                    // For each entity, one query fetches the collected ids. Each returned id is
                    // removed from the map and its members get the current name, so the ids left
                    // over are those the query no longer finds.
                    QueryServiceHelper.query(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "in", ids.keySet())}).forEach((dy) -> {
                        ids.remove(dy.getLong("id")).forEach((a) -> {
                            ((PermDimMemberBean)a.p1).setName(dy.getString("name"));
                        });
                    });
                    // Rows holding an unmatched member are removed from the tab. Example: members
                    // 5 and 7 under one entity, query returns only 5, so 5 is renamed and 7's row
                    // is dropped.
                    if (!ids.isEmpty()) {
                        ids.values().forEach((e) -> {
                            e.forEach((a) -> {
                                tab.getTabRowBeans().remove(a.p2);
                            });
                        });
                    }

                });
            }

            return;
        }
    }
    /**
     * Only callbacks whose action id starts with "number_dim" and that carry data are handled; the
     * column index is taken from the action id.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.startsWith("number_dim") && closedCallBackEvent.getReturnData() != null ){
            int colIndex = getIndex(actionId);
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            AuthSetDetailBean bean = getDimNumberMap(colIndex);
            // The tree pickers for import schemes and data models return PermMemberF7SelectVO
            // items that carry their own entity number. Other dimensions return list rows, whose
            // entity number comes from the column's dimension number.
            if (bean.getEntityNumber().equals("epdm_importscheme") || bean.getEntityNumber().equals("epdm_datamodel")) {
                List<PermMemberF7SelectVO> res = (List)closedCallBackEvent.getReturnData();

                for(int i = 0; i < res.size(); ++i) {
                    // The first pick fills the current row, and each later pick inserts a row
                    // after the previous one. Example: three picks at row 2 fill rows 2, 3 and 4.
                    if (i > 0) {
                        this.getModel().insertEntryRow("entryentity", ++rowIndex);
                    }

                    PermDimMemberBean permMemberBean = new PermDimMemberBean();
                    permMemberBean.setName((res.get(i)).getName());
                    permMemberBean.setDimnumber((res.get(i)).getNumber());
                    permMemberBean.setMemberid((res.get(i)).getDataId() + "");
                    permMemberBean.setEntityNumber((res.get(i)).getEntityNumber());
                    this.fillEntryRowValue(permMemberBean, colIndex, rowIndex);
                }
            } else {
                ListSelectedRowCollection dys = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();

                for(int i = 0; i < dys.size(); ++i) {
                    if (i > 0) {
                        this.getModel().insertEntryRow("entryentity", ++rowIndex);
                    }

                    PermDimMemberBean permMemberBean = new PermDimMemberBean();
                    permMemberBean.setName((dys.get(i)).getName());
                    permMemberBean.setDimnumber((dys.get(i)).getNumber());
                    permMemberBean.setMemberid((dys.get(i)).getPrimaryKeyValue().toString());
                    permMemberBean.setEntityNumber(bean.getDimNumber());
                    this.fillEntryRowValue(permMemberBean, colIndex, rowIndex);
                }
            }
        }

    }
    /**
     * Opens a picker for a "number_dim" control, preselecting the member already in that cell of
     * the current entry row. The callback is keyed by the control key, so closedCallBack sees an
     * action id starting with "number_dim".
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (!key.startsWith("number_dim")) {
            return;
        }
        this.getModelId();
        int index = this.getIndex(key);

        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        PermDimMemberBean permMemberBean = DataRoleUtils.transformMemberBean(row, index);
        AuthSetDetailBean detailBean = getDimNumberMap(index);
        String dimNumber = detailBean.getDimNumber();
        // Analysis and ETL task dimensions use a plain list picker; analysis lists are further
        // filtered on the security field.
        if("epdm_analysis".equals(dimNumber) || "epdm_etl_task".equals(dimNumber)) {
            ListShowParameter lsp = BosListF7Utils.createListShowParameter(dimNumber, true, new CloseCallBack(this, key));
            if("epdm_analysis".equals(dimNumber)) {
                lsp.getListFilterParameter().getQFilters()
                        .add(new QFilter("security", "=", "3"));
            }
            lsp.setSelectedRows(new Object[]{
                    IDUtils.toLong(permMemberBean.getMemberid())
            });
            this.getView().showForm(lsp);
            return;
        }
        // Every other dimension uses a tree picker: import schemes under import categories by
        // default, or data models under iscx_catalog for "epdm_dm".
        String entityName = "epdm_importscheme";
        String catalog = "epdm_importcategory";
        String formId = "epdm_d_import_treeentryf7";
        if("epdm_dm".equals(dimNumber))
        {
            entityName = "epdm_datamodel";
            catalog = "iscx_catalog";
            formId = "epdm_datam_treeentry_f7";
        }
        TreeListF7Context tplTreeContext = new TreeListF7Context(catalog, entityName);
        // Root pre-selection is turned off so that only the current member set below is selected.
        tplTreeContext.addTreeBooleanProp(false, TreePropEnum.DEFAULT_SELECT_ROOT);
        //设置树的聚焦节点和选中节点
        tplTreeContext.setFocusTreeId(permMemberBean.getMemberid());
        tplTreeContext.setSelectRecords(Collections.singleton(IDUtils.toLong(permMemberBean.getMemberid())));

        FormShowParameter formShowParameter = new FormShowParameter();

        //传入树形F7的上下文
        formShowParameter.setCustomParam("contextparams", ObjectSerialUtil.toByteSerialized(tplTreeContext));
        //打开窗口的标识，树选框
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(this.getView().getPageId());
        //交互数据的接收
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(formShowParameter);
    }
}
