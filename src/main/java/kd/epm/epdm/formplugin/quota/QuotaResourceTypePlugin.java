/*
 * Lets the user pick a quota resource type from a list. Before binding, it installs a data
 * provider that adds an icon URL to each row whose number matches a QuotaResTypeEnum. On the
 * "next" operation, exactly one selected row is required. If that row maps to a type with a
 * non-empty edit form id, the enum is returned to the parent and the dialog closes.
 */
package kd.epm.epdm.formplugin.quota;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.url.UrlService;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;

/**
 * <b> 选择资源类型插件 </b>
 */
public class QuotaResourceTypePlugin extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList) this.getControl("billlistap");
        // Registered before binding so the list loads its rows through this provider and gets icon
        // URLs.
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("next".equals(eventArgs.getOperateKey())) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectResources = billList.getSelectedRows();
            // Zero or several selected rows show the error. A single row with an unknown number or
            // no edit form id does nothing, and the dialog stays open with no message.
            if (selectResources.size() == 1) {
                String number = selectResources.get(0).getNumber();
                QuotaResTypeEnum resource = QuotaResTypeEnum.get(number);
                if (resource != null &&
                        StringUtils.isNotEmpty(resource.getEditFormId())) {
                    this.getView().returnDataToParent(resource);
                    this.getView().close();
                }
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择一种类型。",
                                "ResTypeSelectorFormPlugin_1", "epm-epml-formplugin"));
            }
        }
    }

    /**
     * Acts as both the listener and the provider: when the list asks for a provider, it hands over
     * itself.
     */
    static class resourceTypeDataProvider extends ListDataProvider implements CreateListDataProviderListener {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // The icon path is built on the domain context URL, so icons resolve against the
            // current server.
            String url = UrlService.getDomainContextUrl();
            for (DynamicObject row : rows) {
                QuotaResTypeEnum resource = QuotaResTypeEnum.get(row.getString("number"));
                // Rows whose number matches no enum keep their icon_url as loaded.
                if (resource != null) {
                    row.set("icon_url", url + "/kingdee/isc/isc_res_type_logo/" + resource.getIconUrl());
                }
            }
            return rows;
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(this);
        }
    }
}
