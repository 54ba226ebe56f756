/*
 * Data-permission assignment plugin for this app. It limits assignment to BIZ-type objects, hides
 * some columns and renames the "write" column. Clicking a "number_dim" cell opens a picker. The
 * organization column uses a dimension-member F7 that needs a plan in column 0 of the row, and
 * other columns use a list F7. Results come back through closedCallBack or receiveMessage and are
 * written into consecutive entry rows. formatFillDatas drops rows whose members are incomplete or
 * no longer exist and refreshes member names from their entities.
 */
package kd.epm.epdm.formplugin.dataperm.epml;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.DimMemF7Bean;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.common.reportform.SkipAppF7ClickHelper;
import kd.epm.epbs.formplugin.permission.data.DataRoleRightAuthPlugin;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;

/**
 * 数据权限插件
 *
 */
public class EpmlDataPermF7Plugin extends DataRoleRightAuthPlugin implements IPluginProviderService {


    @Override
    protected DataPermAssignPluginService initService() {
        DataPermAssignPluginService dataPermAssignPluginService = super.initService();
        // Replaces whatever business types the base service set, so only BIZ business objects are
        // offered for assignment.
        dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.BIZ});
        return dataPermAssignPluginService;
    }


    @Override
    protected boolean changeFirstLevelTab(String tabKey) {
        // Delegates to the base tab switch and returns its result unchanged.
        boolean changed =super.changeFirstLevelTab(tabKey);
        return changed;
    }


    @Override
    protected void customColumn(TabManagerBean bean
            , AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
        // The base fills the column lists first; the removals below then act on what it produced.
        super.customColumn(bean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);
        showColumn.remove("except");
        hiddenColumn.add("except");
        showColumn.remove("read");
        hiddenColumn.add("read");

        // remove returns false when the column is not shown, so view_dim0 and view_dim1 are hidden
        // only if they were visible.
        if(showColumn.remove("view_dim0")){
            hiddenColumn.add("view_dim0");
        }

        if(showColumn.remove("view_dim1")){
            hiddenColumn.add("view_dim1");
        }

        // Overrides the display name of the "write" column with a localized label.
        key2ColumnName.put("write", ResManager.getLocaleString("使用权", "EpdmDataPermF7Plugin_1", "epm-epml-formplugin"));
    }

    protected void formatFillDatas(TabManagerBean tab) {
        tab.getAuthSetRowBean().getDetails();

        // Groups members by entity number and then member id. Each id maps to the (member, row)
        // pairs that use it, so one query per entity resolves the ids of every row.
        Map<String, Map<Long, List<Pair<PermDimMemberBean, TabRowBean>>>> entityId2 = new HashMap<>(16);
        long modelId = getModelId();
        Iterator<TabRowBean> iterator =  tab.getTabRowBeans().iterator();
        while (iterator.hasNext()){
            TabRowBean tabRowBean = iterator.next();
            List<PermMemberBean> beans = tabRowBean.getPermMemberBeanList();
            for(int i=0; i < beans.size(); i++){
                // Every member bean must be a PermDimMemberBean, or the cast throws
                // ClassCastException.
                PermDimMemberBean bean = (PermDimMemberBean)beans.get(i);
                if (StringUtils.isNotEmpty(bean.getEntityNumber()) && StringUtils.isNotEmpty(bean.getDimnumber())) {
                    entityId2.computeIfAbsent(bean.getEntityNumber(), key-> new HashMap<>(16))
                            .computeIfAbsent(IDUtils.toLong(bean.getMemberid()), id-> new ArrayList<>(10))
                            .add(Pair.onePair(bean, tabRowBean));
                }else {
                    // A row with a member missing its entity or dimension number is dropped. The
                    // break stops scanning the rest of that row's members.
                    iterator.remove();
                    break;
                }
            }
        }

        if (!entityId2.isEmpty()) {
            entityId2.forEach((entityNum, ids) -> {
                // One query per entity fetches the grouped ids. Each id that is found is removed
                // from the map and its name is copied onto every member that uses it.
                QueryServiceHelper.query(entityNum
                        , "id,name,number"
                        , new QFilter[]{new QFilter("id", "in", ids.keySet())})
                .forEach(dynamicObject -> ids.remove(dynamicObject.getLong("id"))
                .forEach(pair-> pair.p1.setName(dynamicObject.getString("name"))));
                // Ids still in the map were not found in the entity, so their rows are removed.
                // Example: ids {1, 2} with only 1 returned leaves 2, and every row holding member
                // 2 is dropped.
                if (!ids.isEmpty()) {
                    ids.values().forEach(pairs -> {
                        pairs.forEach(pair->tab.getTabRowBeans().remove(pair.p2));
                    });
                }
            });
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Handles only list-F7 results keyed by a "number_dim" action that returned data; the base
        // callback has already run.
        if (actionId.startsWith("number_dim") && closedCallBackEvent.getReturnData() != null) {
            int colIndex = getIndex(actionId);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            AuthSetDetailBean bean = getDimNumberMap(colIndex);
            //组织维度由维度F7回调处理
            if(bean.getDimNumber().equals("epml_entity")){
                return;
            }
            ListSelectedRowCollection dys = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The first selected record fills the current row, and each further record gets a new
            // row inserted below it. Example: three records picked on row 4 fill rows 4, 5 and 6.
            for(int i=0; i < dys.size(); i++){
                if (i > 0) {
                    rowIndex++;
                    //增加几行
                    getModel().insertEntryRow("entryentity", rowIndex);
                }
                PermDimMemberBean permMemberBean = new PermDimMemberBean();
                permMemberBean.setName(dys.get(i).getName());
                permMemberBean.setDimnumber(dys.get(i).getNumber());
                // The primary key is stored in string form as the member id.
                permMemberBean.setMemberid(dys.get(i).getPrimaryKeyValue().toString());
                // The column's dimension number becomes the member's entity number.
                permMemberBean.setEntityNumber(bean.getDimNumber());
                fillEntryRowValue(permMemberBean, colIndex, rowIndex);
            }
        }
    }


    protected String getModelAppNum(){
        return AppTypeEnum.EPML.getAppNum();
    }



    @Override
    public long getModelId() {
        // The left-hand selected business model id; click compares it with the "checkscenario"
        // field of listed entities.
        return getSelectLeftBizModelId();
    }


    @Override
    public void click(EventObject evt) {
        // The base click handling always runs first; extra handling applies only to "number_dim"
        // cells.
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(key.startsWith("number_dim")){
            int index = getIndex(key);
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The member already in the clicked cell is used to preselect the matching list row.
            PermDimMemberBean permMemberBean = DataRoleUtils.transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), index);
            AuthSetDetailBean detailBean = getDimNumberMap(index);
            if(detailBean.getDimNumber().equals("epml_entity")){
                // Column 0 is read as the plan column; without a valid plan id in it the
                // organization picker is not opened.
                PermDimMemberBean preBean = DataRoleUtils.transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), 0);
                if (!LongUtil.isvalidLong( preBean.getMemberid())) {
                    this.getView().showTipNotification(ResManager.loadKDString( "请先选架构方案。","EpmlDataPermF7Plugin_1", "epm-epml-formplugin",new Object[0]));
                    return;
                }
                    OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(LongUtil.toLong(preBean.getMemberid()));
                    // The dimension F7 opens only when the plan is found and its app type is a CM
                    // app; otherwise the click does nothing more.
                    if(orgStruct != OrgStructPlan.EMPTY_DATA && AppTypeEnum.isCMApp(orgStruct.getAppType().getAppNum())){
                        DimMemF7Bean dimMemF7Bean = new DimMemF7Bean();
                        dimMemF7Bean.setModelId(orgStruct.getModelId());
                        dimMemF7Bean.setDimNumber(orgStruct.getOrgDimNumber());
                        dimMemF7Bean.setViewNumber(orgStruct.getOrgSchemeNumber());
                        dimMemF7Bean.setMultiSelect(true);
                        dimMemF7Bean.isVerifyPerm();
                        // The "dimclosecallback" key routes the picker's result to receiveMessage
                        // instead of closedCallBack.
                        SkipAppF7ClickHelper.clickDimMemberF7(this, dimMemF7Bean, "dimclosecallback", false);
                    }
                // Returns so the organization column never falls through to the list F7.
                return;
            }
            // The control key is the callback action id, so closedCallBack's "number_dim" prefix
            // check matches the result.
            ListShowParameter lsp = BosListF7Utils.createListShowParameter(detailBean.getEntityNumber(), true, new CloseCallBack(this, key));
            // Every entity except scenarios and plans is filtered to records whose "checkscenario"
            // equals the selected model.
            if(!"epml_checkscenario".equals(detailBean.getEntityNumber()) && !"epml_effarc_plan".equals(detailBean.getEntityNumber())){
                lsp.getListFilterParameter().getQFilters().add(new QFilter("checkscenario", "=", getSelectLeftBizModelId()));
            }
            lsp.setSelectedRows(new Object[]{IDUtils.toLong(permMemberBean.getMemberid())});
            getView().showForm(lsp);
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // The data is a JSON string with a "key_values" array of chosen members and one
        // "entityNumber" for all of them.
        if("dimclosecallback".equals(context.getOpKey())){
            String data = (String) context.getData();
            JSONObject jsonObject = JSONObject.parseObject(data);
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The current row's plan is read once, so every inserted row gets the same plan in
            // column 0.
            PermDimMemberBean planBean = DataRoleUtils.transformMemberBean(getModel().getEntryRowEntity("entryentity", rowIndex), 0);
            boolean first = true;
            for(Object o : jsonObject.getJSONArray("key_values")){
                if (!first) {
                    rowIndex++;
                    getModel().insertEntryRow("entryentity", rowIndex);
                    fillEntryRowValue(planBean, 0, rowIndex);
                }
                first = false;
                PermDimMemberBean permMemberBean = new PermDimMemberBean();
                permMemberBean.setName(((JSONObject)o).getString("name"));
                permMemberBean.setDimnumber(((JSONObject)o).getString("number"));
                permMemberBean.setMemberid(((JSONObject)o).getString("id"));
                permMemberBean.setScope(((JSONObject)o).getInteger("scope"));

                permMemberBean.setEntityNumber(jsonObject.getString("entityNumber"));
                // Each organization member is written to column 1; the first fills the current
                // row and each further one a new row inserted below it, with the current row's plan.
                fillEntryRowValue(permMemberBean, 1, rowIndex);
            }
            // Returns an empty result for a handled message; any other op key goes to the base
            // plugin.
            return new EpbsOperationResult();
        }
        else {
            return super.receiveMessage(context);
        }
    }



}
