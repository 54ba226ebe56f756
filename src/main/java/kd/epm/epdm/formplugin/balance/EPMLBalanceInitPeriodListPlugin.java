/*
 * Lists balance initial-period records and opens them for editing or creation. In initialize the
 * list's data provider is replaced so each query gets a shared base-data filter, and each page of
 * rows has its reference fields and period-type display converted before it is shown. Clicking the
 * "entity" link or running btn_new opens the list's own entity in a modal form. Closing that form
 * triggers a refresh of the list. filterContainerInit tells the helper that filter columns belong
 * to "epml_balance_initp".
 */
package kd.epm.epdm.formplugin.balance;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.period.PeriodHelper;

public class EPMLBalanceInitPeriodListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_NEW = "btn_new";
    private static final String REFRESH = "refresh";

    @Override
    public void initialize() {
        super.initialize();

        // The list control key is "billlistap"; both listeners below are attached to it, so they
        // apply to every page this list loads.
        BillList bill = (BillList) getView().getControl("billlistap");

        // The provider is swapped for an anonymous subclass so that every query builder the list
        // hands over passes through the common base-data filter handling.
        bill.addCreateListDataProviderListener(e -> {
            e.setListDataProvider(new ListDataProvider() {

                @Override
                public void setQueryBuilder(QueryBuilder queryBuilder) {
                    // The builder is stored through super first, then its filter list is given to
                    // the helper.
                    super.setQueryBuilder(queryBuilder);

                    EPMDBalanceServiceHelper.dealCommonBaseDataFilter(queryBuilder.getFilters());
                }
            });
        });
        // Runs before each page of rows is packaged for display; reference fields are converted
        // first, then the period type text, both on the same collection.
        bill.addBeforePackageDataListener(e -> {
            DynamicObjectCollection pageData = e.getPageData();
            EPMDBalanceServiceHelper.convertRefField(pageData);

            PeriodHelper.get().convertPeriodTypeShow(pageData);
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        EPMDBalanceServiceHelper.setFilterColumnEntityType("epml_balance_initp");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // Only the "entity" column is handled here; links in other columns keep the default
        // behaviour.
        if ("entity".equals(args.getFieldName())) {
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            this.showBaseInfo(event.getCurrentRow().getPrimaryKeyValue(), BTN_NEW);
            // Cancelling stops the platform's default link handling, so the row is opened only
            // through showBaseInfo.
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        switch (actionId) {
            // Both the link-opened edit form and the new form pass BTN_NEW as action id, so
            // closing either one refreshes the list.
            case BTN_NEW:
                //刷新列表
                this.getView().invokeOperation(REFRESH);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();
        switch (itemKey) {
            case BTN_NEW:
                //新增
                showBaseInfo(null, itemKey);
                break;
        }
    }

    /**
     * A non-null pkId opens that row in EDIT status; null opens an empty ADDNEW form. The form id
     * is the list's own entity, and the close callback carries actionId back to closedCallBack.
     */
    private void showBaseInfo(Object pkId, String actionId) {
        BillShowParameter showParameter = new BillShowParameter();

        if (null != pkId) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(this.getBillList().getEntityId());
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));

        this.getView().showForm(showParameter);
    }
}
