/*
 * Shows three bill lists of run records for one item whose id arrives as the custom parameter
 * "id", and lets the user refresh, delete, drill into rows or download a row's error text. Each
 * list is scoped in two places: initFilter sets a fixed filter when new data is created, and
 * setFilter adds the same condition whenever a list builds its query, choosing that condition by
 * the list's entity. Refresh acts on all three lists, and delete acts only on the list under the
 * current tab. Hyperlinks either download a row's full error text or open the row's own form, and
 * the list billlistap gets a data provider that shortens long error text for display.
 */
package kd.epm.epdm.formplugin.etl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;

import org.apache.commons.lang3.StringUtils;

public class EtlTaskLogPlugin extends AbstractFormPlugin implements SetFilterListener, HyperLinkClickListener, CreateListDataProviderListener {

    @Override
    public void initialize() {
        super.initialize();
        // The provider hook is added only to billlistap, so only that list's rows are trimmed by
        // createListDataProvider.
        BillList billListDilog = (BillList) getView().getControl("billlistap");
        billListDilog.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BillList billListSuccess = (BillList) getView().getControl("billlistap2");
        // All three lists share this plugin as their filter and hyperlink listener, so setFilter
        // and hyperLinkClick tell them apart by the event source.
        billListSuccess.addSetFilterListener(this);
        billListSuccess.addHyperClickListener(this);
        BillList billListFail = (BillList) getView().getControl("billlistap1");
        billListFail.addSetFilterListener(this);
        billListFail.addHyperClickListener(this);
        BillList billListDilog = (BillList) getView().getControl("billlistap");
        billListDilog.addSetFilterListener(this);
        billListDilog.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initFilter();
    }


    protected void initFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        BillList billListSuccess = (BillList) getView().getControl("billlistap2");
        // billlistap2 and billlistap1 match on the referenced data stream's id as given.
        // billlistap matches its batch text against the id turned into a string, so a missing id
        // becomes the text "null".
        billListSuccess.setFilter(new QFilter("data_stream.id", QCP.equals, id));
        BillList billListFail = (BillList) getView().getControl("billlistap1");
        billListFail.setFilter(new QFilter("data_stream.id", QCP.equals, id));
        BillList billListDilog = (BillList) getView().getControl("billlistap");
        billListDilog.setFilter(new QFilter("batch", QCP.equals, id + ""));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_refresh":
                refreshData();
                break;
            case "btn_delete":
                deleteData();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the list and the entity to delete from by the current tab. tabpageap1 maps to
     * billlistap1 and iscx_data_stream_log, and tabpageap maps to billlistap and
     * epdm_dischemeexecutelog. Any other tab falls back to billlistap2 and iscx_data_stream_trace.
     */
    protected void deleteData() {
        Tab tab = (Tab) getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        BillList billList = (BillList) getView().getControl("billlistap2");
        String formId = "iscx_data_stream_trace";
        if ("tabpageap1".equals(currentTab)) {
            billList = (BillList) getView().getControl("billlistap1");
            formId = "iscx_data_stream_log";
        } else if ("tabpageap".equals(currentTab)) {
            billList = (BillList) getView().getControl("billlistap");
            formId = "epdm_dischemeexecutelog";
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 0) {
            // The selected primary keys are gathered into a set, so duplicates collapse before a
            // single delete with an id-in filter. With nothing selected no delete runs, but the
            // list is still refreshed.
            Set<Object> collects = Arrays.stream(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());
            DeleteServiceHelper.delete(formId, new QFilter[]{new QFilter("id", QCP.in, collects)});
        }
        billList.refresh();
    }

    protected void refreshData() {
        BillList billListSuccess = (BillList) getView().getControl("billlistap2");
        billListSuccess.refresh();
        BillList billListFail = (BillList) getView().getControl("billlistap1");
        billListFail.refresh();
        BillList billListDilog = (BillList) getView().getControl("billlistap");
        billListDilog.refresh();
    }


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object id = formShowParameter.getCustomParam("id");
        // The list's entity decides the condition, and a list whose entity is none of these three
        // gets no extra filter. The data stream condition goes into the query filters, while the
        // batch condition is added as a custom filter.
        String entryEntity = ((BillList) setFilterEvent.getSource()).getEntryEntity();
        if ("iscx_data_stream_trace".equals(entryEntity) || "iscx_data_stream_log".equals(entryEntity)) {
            setFilterEvent.getQFilters().add(new QFilter("data_stream.id", QCP.equals, id));
        } else if ("epdm_dischemeexecutelog".equals(entryEntity)) {
            setFilterEvent.addCustomQFilter(new QFilter("batch", QCP.equals, id + ""));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        String fieldName = hyperLinkClickEvent.getFieldName();
        // The cast expects every hyperlink event here to come from a bill list row; the clicked
        // row's primary key drives both branches.
        Object primaryKeyValue = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
        if ("error".equals(fieldName)) {
            downCollectDetailInfo(primaryKeyValue);
        } else {
            String entryEntity = billList.getEntryEntity();
            FormShowParameter p = new FormShowParameter();
            // Any link other than error opens the form of the list's own entity and passes the row
            // key as pk_id. The form opens in a new tab of the main page under the current app.
            p.setFormId(entryEntity);
            p.setCustomParam("pk_id", primaryKeyValue);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(p, this.getView(), this.getView().getFormShowParameter().getAppId());
            this.getView().showForm(p);
        }
    }

    /**
     * Reads the error field of the epdm_dischemeexecutelog record with the given key and offers it
     * as a text file download. A null key, a missing record or a null error does nothing.
     */
    private void downCollectDetailInfo(Object primaryKeyValue) {
        if (primaryKeyValue != null) {
            DynamicObject errorInfo = QueryServiceHelper.queryOne("epdm_dischemeexecutelog", "error", new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
            if (errorInfo != null) {
                String errorStr = errorInfo.getString("error");
                if (errorStr != null) {
                    // The text is encoded with the platform default charset and saved to the
                    // temporary file cache. The returned URL is pushed to the client as a download
                    // action, and an empty URL sends nothing.
                    try (InputStream inputStream = new ByteArrayInputStream(errorStr.getBytes())) {
                        String fileName = ResManager.loadKDString("采集详情.txt", "EltTaskLogPlugin_1", "epm-epml-formplugin", new Object[0]);
                        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
                        if (StringUtils.isNotEmpty(url)) {
                            IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                            clientViewProxy.addAction("download", url);
                        }
                    } catch (IOException e) {
                        // An IOException is rethrown unchecked, so it surfaces as a runtime error
                        // of the click.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page is post-processed before display;
        // only the loaded rows change, and nothing here saves them.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int arg0, int arg1) {
                DynamicObjectCollection rows = super.getData(arg0, arg1);
                for (DynamicObject row : rows) {
                    String errorStr = row.getString("error");
                    // Error text longer than 2000 characters is cut to its first 1997 characters
                    // plus "...", so 2500 characters become exactly 2000. Text of 2000 characters
                    // or fewer is left as is, and the full text stays available through the error
                    // download.
                    if (errorStr != null && errorStr.length() > 2000) {
                        errorStr = errorStr.substring(0, 1997) + "...";
                        row.set("error", errorStr);
                    }
                }
                return rows;
            }
        });
    }
}
