/*
 * Handles operations and links on the import scheme list. Delete is cancelled in beforeDoOperation
 * when a selected scheme is not in status "A" or already has import logs. After importstart, the
 * epdm_importstart form opens modally, with the first selected scheme preset when its status is B.
 * After importlog, the epdm_importlog list opens modally and receives the selected scheme ids
 * under EPDMImportLogListPlugin.SCHEME_IDS, so that list filters to those schemes. Clicking the
 * attachment_name link downloads the scheme's file instead of following the link.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;

public class EPDMImportSchemeListPlugin extends AbstractBaseListPlugin {
    private static final String IMPORT_START = "importstart";
    private static final String IMPORT_LOG = "importlog";
    private static final String DELETE = "delete";

    /**
     * For a list show parameter, the bill form id is returned in place of the form id taken from
     * the event's source.
     */
    public String getFormId(PreOpenFormEventArgs e){
        String formId = ((FormShowParameter) e.getSource()).getFormId();
        if(e.getFormShowParameter() instanceof ListShowParameter){
            formId = ((ListShowParameter) e.getFormShowParameter()).getBillFormId();
        }
        return formId;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the attachment column is handled here; links in other columns keep the behaviour
        // from super.
        if("attachment_name".equals(args.getFieldName())){
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            // The row key is resolved to a full file URL for the view's download, and cancelling
            // keeps the default link handling from also running.
            String fullUrl = EPDMImportSchemeHelper.queryFullUrlById(primaryKeyValue);
            getView().download(fullUrl);
            args.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if(DELETE.equals(operateKey)){
            // Selected keys are collected into a set, so duplicates collapse and all schemes are
            // read in one query; log existence is then checked one scheme at a time.
            Set<Object> pkSet = getBillList().getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            StringJoiner selectFields = new StringJoiner(",");
            selectFields.add("id");
            selectFields.add("billstatus");
            DynamicObjectCollection importCollection = QueryServiceHelper.query("epdm_importscheme",selectFields.toString(),new QFilter[]{new QFilter("id", QCP.in, pkSet)});
            for (DynamicObject object : importCollection) {
                Long id = object.getLong("id");
                QFBuilder qfBuilder =  new QFBuilder("scheme", QCP.equals, id);
                // One exists query per selected scheme against epdm_importlog, matched on its
                // scheme field.
                boolean logExists = QueryServiceHelper.exists("epdm_importlog",qfBuilder.toArray());
                String status = object.getString("billstatus");
                // The delete is cancelled when a scheme is not in status "A" or has at least one
                // log. The loop does not stop at the first hit, so the notification can
                // appear once per blocked scheme.
                if(!StringUtils.equals("A",status) || logExists){
                    getView().showErrorNotification(ResManager.loadKDString("方案状态不为草稿或存在执行纪录，不能删除。",
                            "EPDMImportSchemeListPlugin_1", "epm-epml-formplugin"));
                    args.setCancel(true);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if(IMPORT_START.equals(operateKey)){
            FormShowParameter showParameter = new FormShowParameter();
            // Must run before showForm so that the "importscheme" parameter, when set, is already
            // on the parameter when the form opens.
            focusAbleIdSet(showParameter);
            showParameter.setFormId("epdm_importstart");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }else if(IMPORT_LOG.equals(operateKey)){
            ListShowParameter para = new ListShowParameter();
            para.setBillFormId("epdm_importlog");
            para.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            // Fixed 960x580 size for the modal log list.
            css.setWidth("960px");
            css.setHeight("580px");
            para.getOpenStyle().setInlineStyleCss(css);
            // With no selection no parameter is set, so the log list shows every scheme's logs.
            selectedSchemeIds(para);
            getView().showForm(para);
        }
    }

    private void selectedSchemeIds(ListShowParameter para){
        Set<Object> collect = getBillList().getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (!collect.isEmpty()) {
            // The set itself is passed; the log list uses it in a QCP.in filter on scheme.
            para.setCustomParam(EPDMImportLogListPlugin.SCHEME_IDS,collect);
        }
    }

    private void focusAbleIdSet(FormShowParameter showParameter){
        ListSelectedRowCollection selectedRows = getBillList().getSelectedRows();
        if(selectedRows != null && !selectedRows.isEmpty()){
            // Only the first selected row counts when several are selected.
            Object focusRowPkId = selectedRows.get(0).getPrimaryKeyValue();
            // Example: if the first selected scheme has billstatus B, its id is preset as
            // "importscheme"; a scheme in any other status opens the start form with no preset.
            QFBuilder qf = new QFBuilder("id", QCP.equals, focusRowPkId)
                    .and("billstatus", QCP.equals, EPDMImportSchemeConstant.BillStatus.B.name());
            if (QueryServiceHelper.exists("epdm_importscheme",qf.toArray())){
                showParameter.setCustomParam("importscheme",focusRowPkId);
            }
        }
    }
}
