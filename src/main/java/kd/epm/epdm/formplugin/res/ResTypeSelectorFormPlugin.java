/*
 * Backs a picker that lists resource types in the "billlistap" list and hands the chosen type's
 * form id back to the opening form. Before binding, it attaches a nested data provider and filters
 * rows to those with for_module true, narrowing further by the optional "group" custom parameter.
 * The provider rewrites each fetched page of rows in place, filling the icon URL, the group's
 * display text and the enum name. On the "next" operation it needs exactly one selected row,
 * returns a form id and closes.
 */
package kd.epm.epdm.formplugin.res;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.ResourceTypeGroupEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

/**
 * 选择资源类型插件
 */
public class ResTypeSelectorFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BillList billList = this.getControl("billlistap");
        // The listener hands this provider instance to the list, so every page the list loads goes
        // through getData below.
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());

        QFilter qFilter = new QFilter("for_module", "=", Boolean.TRUE);

        String group = D.s(this.getView().getFormShowParameter().getCustomParam("group"));
        if (group != null) {
            qFilter.and(new QFilter("group", "=", group));
            if(ResourceTypeGroupEnum.DataModel.value().equals(group)){
                // Every enum number except DataStruct, so the data model group lists all types but
                // DataStruct.
                List<String> list = Arrays.stream(ResourceTypeEnum.values()).map(r->r.getNumber()).collect(Collectors.toList());
                list.remove(ResourceTypeEnum.DataStruct.getNumber());
                qFilter.and(new QFilter("number", "in",list));
            }
        }

        billList.setFilter(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if (Objects.equals("next", eventArgs.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectResources = billList.getSelectedRows();
            // Zero or several selected rows fall through to the error notification, and the view
            // stays open.
            if (selectResources.size() == 1) {
                String number = selectResources.get(0).getNumber();
                ResourceTypeEnum resource = ResourceTypeEnum.get(number);
                // DataTable gets the table form id from EpdmDatamodelTableEnum, not the enum's own
                // edit form id.
                if (resource == ResourceTypeEnum.DataTable){
                    this.getView().returnDataToParent(EpdmDatamodelTableEnum.getFormId());
                }else {
                    this.getView().returnDataToParent(resource.getEditFormId());
                }

                this.getView().close();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择一种类型。", "ResTypeSelectorFormPlugin_1", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    static class resourceTypeDataProvider extends ListDataProvider implements CreateListDataProviderListener {


        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Rows are decorated only if the page is non-empty and its entity type has an icon_url
            // property; otherwise they are returned unchanged.
            if (!rows.isEmpty() && rows.get(0).getDataEntityType().getProperties().containsKey("icon_url")) {
                try {
                    this.setFieldData(rows);
                } catch (UnknownHostException e) {
                    // Wrapped in KDBizException because getData cannot declare the checked
                    // UnknownHostException thrown by setFieldData.
                    throw new KDBizException(e.getMessage());
                }
            }
            return rows;
        }

        /**
         * Overwrites display fields on the fetched rows themselves, so the list shows the
         * decorated values, not the stored ones.
         */
        private void setFieldData(DynamicObjectCollection rows) throws UnknownHostException {
            String url = UrlService.getDomainContextUrl();
            for (DynamicObject row : rows) {
                ResourceTypeEnum typeEnum = ResourceTypeEnum.get(row.getString("number"));
                // The icon path is the domain context URL, then "/kingdee/isc/isc_res_type_logo/",
                // then the row number plus ".png".
                row.set("icon_url", url + "/kingdee/isc/isc_res_type_logo/" + D.s(row.get("number") + ".png"));
                // Replaces the stored group code with the text the matching ResourceTypeGroupEnum
                // loads.
                row.set("group", ResourceTypeGroupEnum.get(row.getString("group")).loadKDString());
                row.set("name", typeEnum.getName());
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(this);
        }

    }
}
