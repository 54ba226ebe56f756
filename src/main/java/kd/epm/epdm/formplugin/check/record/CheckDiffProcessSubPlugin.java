/*
 * Shows the confirmed detail records of one reconciliation summary record in the entry grid
 * "conentryentity". Its columns are generated from fields chosen by scene and template before rows
 * are filled. Each grid data binding relocks the fields prefixed "co_". The check numbers of
 * selected rows are sent as a "doUnAuditForSubPage" command addressed to "epml_checkdiffprocess".
 * disPatchMsg routes messages to the parent view, the default handler, or both, depending on the
 * receiver.
 */
package kd.epm.epdm.formplugin.check.record;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;

public class CheckDiffProcessSubPlugin extends AbstractCheckDiffPlugin implements DynamicPage, EntryGridBindDataListener, RowClickEventListener, MainPage {

    /**
     * Entry field keys in this grid use the prefix "co_".
     */
    private static final String CONFIRMENTRY = "conentryentity";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(CONFIRMENTRY);
        // Registering here makes entryGridBindData run on every bind of the confirmed grid.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Field> fields = CheckDiffProcessHelper.getEntryFieldByParam(this.getSceneId(),this.getCheckTmplId());
        // Columns are created first because the refresh fills rows keyed by the same fields.
        this.createEntryColumns(fields);
        this.refreshEntryEntity(fields);
    }

    private String getSender(){
        return "epml_checkdiffconfirmpage";
    }

    private String getReceiver(){
        return "epml_checkdiffprocess";
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid)evt.getSource()).getKey();
    }

    public void entryGridBindData(EntryGridBindDataEvent e){
        // Relocking on each bind keeps rebound rows locked.
        lockEntryData(CONFIRMENTRY,"co_");
    }

    public void refreshEntryEntity(Long id){
        // Reloads the field list for the current scene and template and refills the grid.
        refreshEntryEntity(CheckDiffProcessHelper.getEntryFieldByParam(this.getSceneId(),this.getCheckTmplId()));
    }

    public void getSelectIds(Long id){
        List<DynamicObject> selectedEntryRows = this.getSelectedEntryRows(CONFIRMENTRY);
        // Collecting into a set merges rows that share a check number, so each number is sent
        // once.
        CommandParam com = new CommandParam(this.getSender(), this.getReceiver(),"doUnAuditForSubPage", new Object[]{selectedEntryRows.stream().map(x->x.getString("co_chknumber")).collect(Collectors.toSet())});
        com.setReFlect(true);
        sendMsg(getView(), com);
    }

    private void refreshEntryEntity(List<Field> fields) {
        // Old rows are cleared first; if the scene, summary row or template is missing the grid
        // stays empty but is still locked.
        this.getModel().deleteEntryData(CONFIRMENTRY);
        SceneInfo sceneInfo = this.getSceneInfo();
        Row sumDyn = this.getCheckSumDyn();
        CheckTmpl checkTmpl = this.getCheckTmpl();
        if(sceneInfo != null && sumDyn != null && checkTmpl != null ) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            this.getModel().beginInit();
            // Only detail records linked to this summary row's id and in confirmed status are
            // loaded.
            CheckBizModelQueryParam queryParam = CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL,
                    fields.stream().map(Field::getField).collect(Collectors.toSet()), new QFilter[]{
                            new QFilter("mainrecord", "=", sumDyn.getLong("id")),
                            new QFilter("checkstatus", "=", CheckStatusEnum.confirm.getCode())
                    }
            );
            queryParam.setOrderBy("chknumber,dseq");
            List<Row> detailDyns = CheckDBServiceHelper.query(queryParam);
            int confirmIndex = 0;
            if (!detailDyns.isEmpty()) {
                for(Row confirmedData : detailDyns) {
                    // fillEntryData returns the next free row index, so records are appended in
                    // query order.
                    confirmIndex = fillEntryData(CONFIRMENTRY, confirmIndex, fields,  "co_", confirmedData);
                }
                // Display names for base-data fields are filled only when rows exist.
                this.fillBaseDataShowName(CONFIRMENTRY, "co_");
            }
            this.getModel().endInit();
            this.getView().updateView(CONFIRMENTRY);
        }
        lockEntryData(CONFIRMENTRY,"co_");
    }

    private void createEntryColumns(List<Field> fields) {
        Page page = new Page();
        createEntityPage(CONFIRMENTRY, fields, "co_", page);//往page里添加列
        setPage(this.getView(), page);//更新实际的单据体
        page.updatePage(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the two account fields open the account picker.
        if("my_faccount".equals(key) || "op_faccount".equals(key)){
            this.showAccountF7(key);
        }
    }

    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        String receiver = com.getReceiver();
        // An empty receiver is treated as a broadcast, handled both by the parent and by the
        // default dispatch.
        if(StringUtils.isEmpty(receiver)){
            disPatchMsgMsgToParent(curview, com);
            super.disPatchMsg(curview, com);
        }else if(curview.getParentView().getFormShowParameter().getFormId().equals(receiver)){//接收消息为parent
            disPatchMsgMsgToParent(curview, com);
        }else {
            super.disPatchMsg(curview, com);
        }
    }

    public void disPatchMsgMsgToParent(IFormView curview, CommandParam com) {
        // Without a current or parent view the message is dropped.
        if(curview==null || curview.getParentView()==null){
            return;
        }
        super.disPatchMsg(curview.getParentView(), com);
        // sendFormAction is called with the parent view right after its dispatch.
        curview.sendFormAction(curview.getParentView());
    }
}
