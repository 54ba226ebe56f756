/*
 * Drives the import log list. initialize restricts the rows to the scheme ids passed under
 * SCHEME_IDS, which the scheme list sets when it opens this list. packageData fills the OPERATE
 * column with a fixed "view log" text. A hyperlink click on a row opens either the running-import
 * view or the log detail form, depending on whether the log is still running, and cancels the
 * default link handling in both branches.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.importscheme.EPDMImportLogHelper;

public class EPDMImportLogListPlugin extends AbstractBaseListPlugin {
    public static final String SCHEME_IDS = "scheme_ids";
    public static final String OPERATE = "operate";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        //按传入的方案过滤执行记录
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Read once and captured by the listener lambda, so each later filter refresh reuses the
        // same ids.
        Object schemeIds = parameter.getCustomParam(SCHEME_IDS);
        billList.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            // Without the parameter, logs of all schemes are listed.
            if (null != schemeIds) {  //指定执行记录
                qFilters.add(new QFilter("scheme", QCP.in, schemeIds));
            }

        });
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent event = args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)event).getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // A running log opens the importing view, keyed by its scheme id and the log id; any other
        // log opens the detail form through the helper.
        if(EPDMImportLogHelper.isRunning(primaryKeyValue)){
            openImporting(primaryKeyValue);
            args.setCancel(true);
        }else {
            EPDMImportLogHelper.openImportLogInfo(getView(),primaryKeyValue);
            args.setCancel(true);
        }
    }

    private void openImporting(Object logId){
        // The scheme id is looked up from the log id because the importing view is given both.
        long schemeId  = EPDMImportLogHelper.queryScheme(logId);
        Map<String,Object> map = new HashMap<>(2);
        map.put("importscheme", schemeId); //方案id
        map.put("logId", String.valueOf(logId));  //执行记录id
        EPDMImportLogHelper.openImporting(getView(),map);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {


        super.beforeCreateListColumns(args);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();
        // Only the OPERATE column's value is replaced; every other column keeps the value
        // formatted by super.
        if(Objects.equals(EPDMImportLogListPlugin.OPERATE, fieldKey)){
            e.setFormatValue(ResManager.loadKDString("查看日志", "EPDMImportLogListPlugin_1", "epm-epml-formplugin"));
        }
    }

}
