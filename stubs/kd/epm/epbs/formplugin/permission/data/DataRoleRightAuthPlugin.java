// Stand-in for the base module's right side of a data role's permission page (kd.epm.epbs): the permission of
// the role (custom parameter roleId) on the business picked on the left (leftEntity, leftBizModelId, the
// catalog focusParentNodeId) of the model (KEY_MODEL_ID). Its first-level tab is "tab_refmodel" when the
// service assigns reference models, else "tab_biz"; the tabs under it are those of TabManagerHelper. The
// entry (entryentity) shows the rows of the first tab, one column per column of its row group (number_dimN,
// name_dimN, id_dimN, entity_dimN, scope_dimN; five at most, number_dimN clicked to pick its member) and the
// permission columns read, write and except, as the
// plug-in customises them; a tab without rows shows one empty row. Save (btnsave) takes the rows the plug-in
// requests of the entry into the tab and stores them. A message a picker sends back is received.
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.authset.TabManagerHelper;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DataRoleRightAuthPlugin extends AbstractBaseFormPlugin implements IPluginProviderService {

    private static final String ENTRY = "entryentity";

    private static final String FIRST_LEVEL_TAB = "epbs_firstleveltab";

    /** The member columns the entry has. */
    private static final int COLUMNS = 5;

    protected DataPermAssignPluginService initService() {
        return new DataPermAssignPluginService();
    }

    public String getSelectLeftEntityNumber() {
        return D.s(getView().getFormShowParameter().getCustomParam("leftEntity"));
    }

    public long getSelectLeftBizModelId() {
        return D.l(getView().getFormShowParameter().getCustomParam("leftBizModelId"));
    }

    protected IPageCache getCache() {
        return getPageCache();
    }

    protected TabManagerHelper getTabManagerHelper() {
        return new TabManagerHelper(getModelId(), getSelectLeftEntityNumber(), D.l(getView().getFormShowParameter().getCustomParam("roleId")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsave");
        for (int i = 0; i < COLUMNS; i++) {
            addClickListeners("number_dim" + i);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initAftercreateNewData();
    }

    /** The left's catalog is kept, the first-level tab shown. */
    protected void initAftercreateNewData() {
        Object catalog = getView().getFormShowParameter().getCustomParam("focusParentNodeId");
        if (catalog != null) {
            getPageCache().put("focusParentNodeId", catalog.toString());
        }
        boolean refModel = Arrays.asList(initService().getBizTypeEnums()).contains(AuthBizTypeEnum.REF_MODEL);
        changeFirstLevelTab(refModel ? "tab_refmodel" : "tab_biz");
    }

    /** The left tree the page follows changed: the tree is not on this page here, so nothing to change. */
    protected void changeCacheTree(Map<String, Object> params) {
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        changeFirstLevelTab(tabSelectEvent.getTabKey());
    }

    protected boolean changeFirstLevelTab(String tabKey) {
        getPageCache().put(FIRST_LEVEL_TAB, tabKey);
        renderSecondLevelTab(tabKey);
        return true;
    }

    /** The tab's columns, as customised, and its rows. */
    protected void renderSecondLevelTab(String firstLevelTabKey) {
        TabManagerBean bean = firstTab(firstLevelTabKey);
        if (bean == null) {
            return;
        }
        List<String> show = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        Map<String, ILocaleString> names = new LinkedHashMap<>();
        customColumn(bean, AuthTypeTabEnum.BIZ, show, hidden, names);
        getView().setVisible(true, show.toArray(new String[0]));
        getView().setVisible(false, hidden.toArray(new String[0]));
        fillEntryEntity(bean);
    }

    /** A column per column of the row group, named so, and the permission columns. */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn,
                                Map<String, ILocaleString> key2ColumnName) {
        List<AuthSetDetailBean> details = bean.getAuthSetRowBean().getDetails();
        for (int i = 0; i < details.size(); i++) {
            showColumn.add("number_dim" + i);
            key2ColumnName.put("number_dim" + i, new LocaleString(details.get(i).getName()));
        }
        showColumn.addAll(Arrays.asList("read", "write", "except"));
    }

    /** The rows of the tab (their names refreshed first), or one empty row. */
    protected void fillEntryEntity(TabManagerBean data) {
        formatFillDatas(data);
        getModel().deleteEntryData(ENTRY);
        for (TabRowBean row : data.getTabRowBeans()) {
            int index = getModel().createNewEntryRow(ENTRY);
            for (int i = 0; i < row.getPermMemberBeanList().size(); i++) {
                fillEntryRowValue((PermDimMemberBean) row.getPermMemberBeanList().get(i), i, index);
            }
        }
        if (data.getTabRowBeans().isEmpty()) {
            getModel().createNewEntryRow(ENTRY);
        }
    }

    /** The names of the members of the tab's rows, as they are now: kept here. */
    protected void formatFillDatas(TabManagerBean tab) {
    }

    /** What takes the rows of the entry into the tab: a row each, its members column by column. */
    protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
        return data -> {
            data.getTabRowBeans().clear();
            int columns = data.getAuthSetRowBean().getDetails().size();
            for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
                TabRowBean bean = new TabRowBean(data.getGroupId(), GlobalIdUtil.genGlobalLongId());
                for (int i = 0; i < columns; i++) {
                    bean.addPermMemberBean(DataRoleUtils.transformMemberBean(row, i));
                }
                data.addTabRowBean(bean);
            }
            return true;
        };
    }

    /** The column of a key ("number_dim2": 2). */
    protected int getIndex(String key) {
        return Integer.parseInt(key.replaceAll("\\D", ""));
    }

    /** The column of the index of the first tab's row group. */
    protected AuthSetDetailBean getDimNumberMap(int index) {
        return firstTab(getPageCache().get(FIRST_LEVEL_TAB)).getAuthSetRowBean().getDetails().get(index);
    }

    /** Writes the member into the column of the entry row. */
    protected void fillEntryRowValue(PermDimMemberBean bean, int column, int row) {
        getModel().setValue("id_dim" + column, bean.getMemberid(), row);
        getModel().setValue("number_dim" + column, bean.getDimnumber(), row);
        getModel().setValue("name_dim" + column, bean.getName(), row);
        getModel().setValue("entity_dim" + column, bean.getEntityNumber(), row);
        getModel().setValue("scope_dim" + column, bean.getScope(), row);
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        return new EpbsOperationResult();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String callbacks = getPageCache().get(MESSAGE_CALLBACKS);
        if (callbacks != null && Arrays.asList(callbacks.split(",")).contains(e.getActionId()) && e.getReturnData() != null) {
            receiveMessage(new EpbsContext(e.getActionId(), JSON.toJSONString(e.getReturnData())));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnsave".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String firstLevelTab = getPageCache().get(FIRST_LEVEL_TAB);
        TabManagerBean bean = firstTab(firstLevelTab);
        if (bean == null || !requestEntryEntityData(firstLevelTab).apply(bean)) {
            return;
        }
        long role = D.l(getView().getFormShowParameter().getCustomParam("roleId"));
        DeleteServiceHelper.delete("epbs_dataroleperm", new QFilter("role", "=", role).and("groupid", "=", bean.getGroupId()).toArray());
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("epbs_dataroleperm");
        stored.set("role", role);
        stored.set("groupid", bean.getGroupId());
        stored.set("rows", ObjectSerialUtil.toByteSerialized(bean.getTabRowBeans()));
        SaveServiceHelper.save(new DynamicObject[]{stored});
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataRoleRightAuthPlugin_1", "epm-epbs-formplugin"));
    }

    /** The first tab under the first-level tab, or null. */
    private TabManagerBean firstTab(String firstLevelTab) {
        List<TabInfo<TabManagerBean>> tabs = getTabManagerHelper().getTabManager(getCache(), firstLevelTab).getTabs();
        return tabs.isEmpty() ? null : tabs.get(0).getData();
    }
}
