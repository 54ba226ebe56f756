/*
 * A form plugin for the import scheme editor that links a chosen data model's fields to columns of
 * an uploaded template file. Field rows in the "entryentity" grid come from the data model, and
 * the sheet and column-name combos come from parsing the attachment. Binding fills defaults for
 * new records, loads the combos and merges in new model fields, then restores the dirty flag so
 * these programmatic edits don't mark the form as changed. Property changes rebuild the grid or
 * the combos. Save is validated and given defaults before it runs, and "enable" is blocked while
 * edits are unsaved. The "automapping" operation matches model fields to sheet columns by text
 * similarity. Custom show parameters ("biz", "nodeId", "hideflexpanelap", "iscopy", "filter")
 * adjust defaults and F7 filters, and receiveMessage lets another component run an operation on
 * this view.
 */
package kd.epm.epdm.formplugin.importscheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.etl.mapping.SimilarityPair;
import kd.epm.epdm.business.importscheme.EPDMAbstractImportService;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeAttService;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.etl.util.DataQueryUtil;

/**
 * 导入方案配置
 */
public class EPDMImportSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, InetConsumerService<Map<String, Object>, DynamicObjectCollection> {
    /**
     * Operate key of the status conversion that beforeDoOperation cancels while the form has
     * unsaved changes.
     */
    private static final String ENABLE_OP = "enable";

    private static final String BTN_SAVEANDNEW = "btn_saveandnew";

    /**
     * Toolbar buttons toggled by changeButtonState from the saved record's bill status.
     */
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    /**
     * Key of the entry column holding the data model field; it is also the click key that opens
     * the field selector.
     */
    private static final String FIELD_NAME = "fieldname";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = (BasedataEdit) this.getControl("datamodel");
        control.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{FIELD_NAME});
        BasedataEdit parentControl = this.getControl("category");
        parentControl.addBeforeF7SelectListener(this);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the fieldname control is handled; clicks on other registered controls fall through
        // to the base class.
        String key = ((Control)evt.getSource()).getKey();
        if(FIELD_NAME.equals(key)){
            showFieldSelectForm();
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        FormOpener.closedResourceSelector(this, event);
        Object returnData = event.getReturnData();
        switch (action){
            case "entryentity":
                DataQueryUtil.setFields(this.getModel(),this.getView(),returnData,action);
                break;

        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String hideFlexPanelAp = this.getHideflexpanelap();
        // Any non-empty "hideflexpanelap" value hides the panel; the value itself is not
        // inspected.
        if(StringUtils.isNotEmpty(hideFlexPanelAp)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }
        changeButtonState();
        // 初始化下拉框内容
        initCombo();

        // 获取存储状态
        boolean dataChanged = this.getModel().getDataChanged();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Defaults are applied only to new records; an opened existing scheme keeps its stored
        // values and only goes through synchronisation below.
        if(OperationStatus.ADDNEW == status){
            Object isCopy = formShowParameter.getCustomParam("iscopy");
            // Copy path: number "IMP01" becomes "IMP01_copy", and the name gets the localized copy
            // suffix only when it is non-empty; category and start row/column come from the copied
            // data.
            if(Boolean.TRUE.equals(isCopy)){
                Object number= this.getModel().getValue("number");
                Object name = this.getModel().getValue("name");
                this.getModel().setValue("number",String.format("%1$s_copy", number));
                if (!ObjectUtils.isEmpty(name)) {
                    this.getModel().setValue("name",String.format(ResManager.loadKDString("%1$s_复制", "EPDMImportSchemePlugin_1", "epm-epml-formplugin", new Object[0]), name));
                }
            }else{
                // Fresh record: a throwaway epdm_importscheme object with a create time is passed
                // to the code rule service, and a number is written only when a code rule is
                // configured for the entity.
                ICodeRuleService service =
                        (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
                String entityName = "epdm_importscheme";
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
                CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
                if (codeRule != null) {
                    dy.set("createtime", TimeServiceHelper.now());
                    String number = service.getNumber(entityName,dy,null);
                    this.getModel().setValue("number",number);
                }

                // Category comes first from the "nodeId" custom param, otherwise from the focused
                // node of the parent view's tree; if that chain throws (for example on a
                // non-numeric id), the root category is used instead.
                String nodeId = this.getNodeId();
                if(StringUtils.isNotEmpty(nodeId)){
                    this.getModel().setValue("category", Long.parseLong(nodeId));
                }else{
                    try{
                        // When the chain simply yields nothing (no parent view, tree or focus), no
                        // category is set here; the Save path's defaultCategory fills it later.
                        Optional.ofNullable(this.getView())
                                .map(IFormView::getParentView)
                                .map(view -> view.getControl("treeviewap"))
                                .map(TreeView.class::cast)
                                .map(TreeView::getTreeState)
                                .map(TreeView.TreeState::getFocusNodeId)
                                .filter(StringUtils::isNotEmpty)
                                .map(Long::parseLong)
                                .ifPresent(category -> this.getModel().setValue("category", category));
                    } catch (Exception ex) {
                        this.defaultCategory();
                    }
                }
                this.defaultStartRowAndCol();
            }

            // 如果能获取到业务数据，则以此设置为业务数据
            String bizData = this.getBizData();
            if(StringUtils.isNotEmpty(bizData)){
                this.getModel().setValue("biz", bizData);
            }

        }
        // Runs for every status, so opening an existing scheme also refreshes labels and, if it is
        // not enabled, adds newly published model fields.
        this.synchronizeConfig();
        this.getModel().setDataChanged(dataChanged);
        // 判断是否启用了clickhouse
        this.getView().setVisible(EPDMConstant.enableClickHouse(),new String[]{"databaselinktype"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            checkNumberName();
            defaultCategory();
            defaultStartRowAndCol();
        } else if(source instanceof StatusConvert){
            // Only the "enable" conversion is blocked on unsaved changes; other status conversions
            // proceed even when the form is dirty.
            if(this.getModel().getDataChanged()
            && ENABLE_OP.equals(((StatusConvert) source).getOperateKey())){
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "EPDMImportSchemePlugin_2", "epm-epml-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.changeButtonState();
        String operateKey = args.getOperateKey();
        // After disabling, the scheme is no longer in status B, so synchronizeConfig can append
        // new model fields; the dirty flag is kept so this merge is not treated as a user edit.
        if("disable".equals(operateKey)){
            boolean dataChanged = this.getModel().getDataChanged();
            this.synchronizeConfig();
            this.getModel().setDataChanged(dataChanged);
        }else if("automapping".equals(operateKey)){
            autoMapping();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if("datamodel".equals(name)){
            // 初始化数据模型字段信息
            initEntryEntity((DynamicObject) newValue);
        }else if("attachment".equals(name)){
            // The sheet combo is rebuilt first so a sheet missing from the new file is cleared
            // before the column combo reads the sheet value.
            IRunnable task = () -> {
                this.changeSheetCombo();
                this.changeColNameCombo();
            };
            this.wrapTask((MulBasedataDynamicObjectCollection) newValue, task);
        }else if ("startcol".equals(name) || "startrow".equals(name)){
            this.changeColNameCombo();
        }else if("sheet".equals(name)){
            this.changeColNameCombo();
        }
    }

    /**
     * When the attachment is cleared, the task runs without a loading mask and no start cell
     * defaults are applied. Otherwise the task runs under a loading mask, then the start row and
     * column are normalised for the first file's type. hideLoading sits in finally so a parsing
     * failure does not leave the mask on screen.
     */
    private void wrapTask(MulBasedataDynamicObjectCollection newValue,IRunnable task){
        if(newValue.isEmpty()){
            task.run();
        }else {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析附件。", "EPDMImportSchemePlugin_3", "epm-epml-formplugin", new Object[0])));
                task.run();
                // The file type is read from the first attachment only; additional attachments do
                // not affect the start column format.
                String type = ((DynamicObject) newValue.get(0)).getDynamicObject("fbasedataid").getString("type");
                Integer startRow = (Integer) this.getModel().getValue("startrow");
                // A missing, zero or negative start row is reset to 1.
                if (startRow == null || startRow < 1) {
                    this.getModel().setValue("startrow", 1);
                }

                Object startCol = this.getModel().getValue("startcol");
                // An existing start column is converted to the format for the file type; a missing
                // or empty one gets that type's default.
                String newStartCol = Optional.ofNullable(startCol)
                        .map(String.class::cast)
                        .filter(StringUtils::isNotEmpty)
                        .map(col -> EPDMImportSchemeHelper.startColConvert(col, type))
                        .orElseGet(() -> EPDMImportSchemeHelper.startColDefault(type));
                this.getModel().setValue("startcol", newStartCol);

            }finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * Replaces the whole grid with the model's fields. A null model just empties it. Fields listed
     * in DEFAULT_FIELD for this model are dropped by upper-cased name (field "org" matches key
     * "ORG"), then permission filtering runs. Example: 5 fields, 1 default and 1 without
     * permission gives 3 rows, indexes 0 to 2.
     */
    private void initEntryEntity(DynamicObject newDataModel) {
        if (newDataModel == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        // 获取需要隐藏的字段
        Object pkValue = newDataModel.getPkValue();
        // Default fields are looked up only when the primary key is a Long; any other key type
        // hides nothing.
        Map<String, Supplier<String>> supplierMap = pkValue instanceof Long ? EPDMAbstractImportService.DEFAULT_FIELD.getOrDefault((Long) pkValue,
                Collections.emptyMap()) : Collections.emptyMap();
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray fields = serviceHelper.getDataModelFields(pkValue);
        // 过滤掉不需要的字段
        fields.removeIf(item -> supplierMap.containsKey(((JSONObject) item).getString("field").toUpperCase(Locale.ROOT)));
        DataModelPermHelper.filterFields(IDUtils.toLong(pkValue), fields);
        // The grid is cleared and exactly fields.size() rows are created, so the loop below can
        // address rows by a running index starting at 0.
        this.getModel().deleteEntryData("entryentity");
        if (!fields.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryentity", fields.size());
        }
        //获取字段
        boolean flag = DataQueryUtil.fixKey(D.l(pkValue),fields);
        int i = 0;
        for (Object row : fields) {
            JSONObject rowJson = (JSONObject) row;
            String field = rowJson.getString("field");
            Object content = rowJson.get("label");
            // Missing "is_required" or "is_candidate_key" flags count as false.
            boolean required = Optional.ofNullable(rowJson.getBoolean("is_required")).orElseGet(() -> false);
            boolean candidateKey = Optional.ofNullable(rowJson.getBoolean("is_candidate_key")).orElseGet(() -> false);
            this.getModel().setValue("fieldname", field, i);
            this.getModel().setValue("content", content, i);
            this.getModel().setValue("iscandidatekey", candidateKey, i);
            // The index is advanced only on the last setValue, so all four values land in the same
            // row.
            this.getModel().setValue("isrequired", required, i++);
        }
        if(flag){
            DataQueryUtil.disEnableCandidateKeyField(this.getView(),"entryentity", "iscandidatekey",this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
        }


    }

    /**
     * Rebuilds the column combo from the current sheet and start cell. Any row whose selected
     * column is not among the new item values, including an empty selection, has its column
     * cleared before the items are replaced.
     */
    private void changeColNameCombo(){
        List<ComboItem> comboItems = this.getComboItems();
        Set<String> newColNames = comboItems.stream().map(ComboItem::getValue)
                .collect(Collectors.toSet());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject dynamicObject = entry.get(i);
            String colName = dynamicObject.getString("colname");
            if(!newColNames.contains(colName)){
                this.getModel().setValue("colname",null,i);
            }
        }

        ComboEdit combo = this.getControl("colname");
        combo.setComboItems(comboItems);
    }

    /**
     * 根据当前选择的sheet页签和 行 列 生成列名下拉内容
     * @return
     */
    private List<ComboItem> getComboItems() {
        DynamicObjectCollection attachment = (DynamicObjectCollection)this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        String sheetName = (String) this.getModel().getValue("sheet");
        String startCol = (String) this.getModel().getValue("startcol");
        if(!EPDMImportSchemeHelper.startColCheck(startCol)){
            this.getView().showTipNotification(ResManager.loadKDString("起始列名不符合要求。", "EPDMImportSchemePlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        int startRow = Optional.ofNullable((Integer)this.getModel().getValue("startrow"))
                .map(Integer.class::cast)
                .orElseGet(() -> 0);
        List<ComboItem> comboItems = service.analyzeColNameComboItems(sheetName, startCol, startRow);
        return comboItems;
    }

    /**
     * Keeps the current sheet only if the reparsed file still offers a combo item with that exact
     * value; otherwise the sheet is cleared, which later empties dependent column selections.
     */
    private void changeSheetCombo(){
        DynamicObjectCollection attachment = (DynamicObjectCollection)this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        List<ComboItem> comboItems = service.analyzeSheetComboItems();
        Object current = this.getModel().getValue("sheet");
        Optional<String> firstCurrentSelect = comboItems.stream().map(ComboItem::getValue)
                .filter(value -> value.equals(current))
                .findFirst();
        if(!firstCurrentSelect.isPresent()){
            this.getModel().setValue("sheet",null);
        }

        ComboEdit combo = this.getControl("sheet");
        combo.setComboItems(comboItems);
    }

    /**
     * Enable and disable buttons are active only for records already stored in epdm_importscheme;
     * unsaved records get both disabled.
     */
    private void changeButtonState(){
        Object customParam = this.getView().getFormShowParameter().getCustomParam("");
        if(null != customParam){
            this.getView().setEnable(false,new String[]{BTN_SAVEANDNEW});
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if(null != pkValue
        && QueryServiceHelper.exists("epdm_importscheme",pkValue)){
            Object billStatus = this.getModel().getValue("billstatus");
            // Status B is treated as enabled: the enable button is turned off and disable on, and
            // the reverse for any other status.
            boolean enableStatus = EPDMImportSchemeConstant.BillStatus.B.name().equals(billStatus);
            this.getView().setEnable(!enableStatus,new String[]{BTN_ENABLE});
            this.getView().setEnable(enableStatus,new String[]{BTN_DISABLE});
        }else {
            this.getView().setEnable(false,new String[]{BTN_ENABLE,BTN_DISABLE});
        }


    }


    /**
     * Fills only empty values, so user-entered start cells are never overwritten; defaults are row
     * 1 and column "A".
     */
    private void defaultStartRowAndCol(){
        // 初始化初始行和起始列
        Object startRow = this.getModel().getValue("startrow");
        if(startRow == null){
            // 默认第一行
            this.getModel().setValue("startrow", 1L);
        }
        String startCol = (String)this.getModel().getValue("startcol");
        if(StringUtils.isEmpty(startCol)){
            // 默认起始列为A列
            this.getModel().setValue("startcol", "A");
        }
    }

    /**
     * Looks up the category whose number is "root"; if none exists, the category stays empty.
     */
    private void defaultCategory(){
        Object category = this.getModel().getValue("category");
        if(category == null){
            // 默认设置为根节点分类
            QFBuilder qfBuilder = new QFBuilder("number", "=", "root");
            DynamicObjectCollection query = QueryServiceHelper.query("epdm_importcategory",
                    "id", qfBuilder.toArray());
            if(!query.isEmpty()){
                this.getModel().setValue("category", query.get(0).getLong("id"));
            }

        }
    }

    /**
     * 校验编码和名称是否正确
     */
    private void checkNumberName(){
        String number = (String) this.getModel().getValue("number");
        if(StringUtils.isEmpty(number)){
            throw new KDBizException(ResManager.loadKDString("方案编码不能为空。", "EPDMImportSchemePlugin_5", "epm-epml-formplugin",
                    new Object[0]));
        }
        if(number.length() > 50){
            throw new KDBizException(ResManager.loadKDString("方案编码长度超过50个字符，请修改。",
                    "EPDMImportSchemePlugin_6",
                    "epm-epml-formplugin", new Object[0]));
        }

        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        String localeValue = name.getLocaleValue();
        if(!StringUtils.isEmpty(localeValue)
                && localeValue.length() > 50){
            throw new KDBizException(ResManager.loadKDString("方案名称长度不能超过50个字符，请修改。",
                    "EPDMImportSchemePlugin_7",
                    "epm-epml-formplugin", new Object[0]));
        }

    }
    /**
     * 初始化下拉框数据内容
     */
    private void initCombo(){
        DynamicObjectCollection attachment = (DynamicObjectCollection)this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        List<ComboItem> sheetComboItems = service.analyzeSheetComboItems();
        ComboEdit combo = this.getControl("sheet");
        combo.setComboItems(sheetComboItems);

        // 初始化列名下拉框
        String sheetName = (String) this.getModel().getValue("sheet");
        String startCol = (String) this.getModel().getValue("startcol");
        int startRow = Optional.ofNullable((Integer)this.getModel().getValue("startrow"))
                .map(Integer.class::cast)
                .orElseGet(() -> 0);
        List<ComboItem> colNameComboItems = service.analyzeColNameComboItems(sheetName, startCol, startRow);
        ComboEdit colNameCombo = this.getControl("colname");
        colNameCombo.setComboItems(colNameComboItems);
    }


    /**
     * 同步数据模型字段
     */
    private void synchronizeConfig(){
        DynamicObject newDataModel = (DynamicObject) this.getModel().getValue("datamodel");
        if (newDataModel == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        Object pkValue = newDataModel.getPkValue();
        Map<String, String> labelMapping = DataModelServiceHelper.get().getLabelMappingById(pkValue);
        DataModelServiceHelper.get().autoFillDataModelLabel(labelMapping, this.getView(), this.getModel(), "entryentity", "fieldname", "content");

        // 已启用的方案不再补充新字段
        Object status = this.getModel().getValue("billstatus");
        // Enabled schemes stop after the label refresh, so their field set stays fixed until
        // disabled.
        if(EPDMImportSchemeConstant.BillStatus.B.name().equals(status)){
            return;
        }


        // 获取需要隐藏的字段
        Map<String, Supplier<String>> supplierMap = pkValue instanceof Long ? EPDMAbstractImportService.DEFAULT_FIELD.getOrDefault((Long) pkValue,
                Collections.emptyMap()) : Collections.emptyMap();
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray fields = serviceHelper.getDataModelFields(pkValue);
        // 过滤掉不需要的字段
        fields.removeIf(item -> supplierMap.containsKey(((JSONObject) item).getString("field").toUpperCase(Locale.ROOT)));
        DataModelPermHelper.filterFields(IDUtils.toLong(pkValue), fields);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<String> oldFieldSet = entryEntity.stream().map(entry -> entry.getString("fieldname"))
                .collect(Collectors.toSet());
        // 过滤掉已经存在的字段
        fields.removeIf(item -> oldFieldSet.contains(((JSONObject) item).getString("field")));

        for (Object row : fields) {
            JSONObject rowJson = (JSONObject) row;
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            String field = rowJson.getString("field");
            Object content = rowJson.get("label");
            // Appended rows get fieldname, label and required flag only; the candidate key flag
            // and fixKey handling from initEntryEntity are not applied here.
            boolean required = Optional.ofNullable(rowJson.getBoolean("is_required")).orElseGet(() -> false);
            this.getModel().setValue("fieldname", field, newEntryRow);
            this.getModel().setValue("content", content, newEntryRow);
            this.getModel().setValue("isrequired", required, newEntryRow);
        }
    }

    /**
     * Needs a chosen data model. The selector receives the model id, the current grid row as
     * "$row" and the fieldnames already used, and its result comes back through closedCallBack
     * under the "entryentity" action.
     */
    private void showFieldSelectForm() {
        DynamicObject dataModel = (DynamicObject) this.getModel().getValue("datamodel");
        if (null == dataModel) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EPDMImportSchemePlugin_8", "epm-epml-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", IDataModelUtils.getEntryRowIndex(this, "entryentity"));
        param.put("customData", customData);
        param.put("resourceId", dataModel.getLong("id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<String> selectList = entryEntity.stream().map(o -> o.getString("fieldname")).collect(Collectors.toList());
        param.put("selectList", selectList);
        FormOpener.showForm(this, "epdm_etl_field_select", "", param, "entryentity");
    }
    /**
     * 自动映射
     */
    private void autoMapping() {
        DynamicObject dataModel = (DynamicObject) this.getModel().getValue("datamodel");
        if (null == dataModel) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EPDMImportSchemePlugin_8", "epm-epml-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection attachment = (DynamicObjectCollection)this.getModel().getValue("attachment");
        if(attachment ==null || attachment.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先上传模板文件。", "EPDMImportSchemePlugin_9", "epm-epml-formplugin", new Object[0]));
            return;
        }

        // 加载字段内容
        String entryName = "entryentity";
        String tarFieldName = "fieldname";
        String srcFieldName = "colname";
        String tarFieldContect = "content";
        this.initEntryEntity(dataModel);
        DynamicObjectCollection tarObjects = this.getModel().getEntryEntity(entryName);
        //初始化
        List<ComboItem> comboItems = getComboItems();
        // Keys are the caption text after its first space (caption "B Amount" gives "Amount"; a
        // caption without a space is used whole), values are the combo item values; on duplicate
        // caption text the first item wins.
        Map<String, String> comboMap = comboItems.stream().collect(Collectors.toMap(comboItem -> {
                    String caption = comboItem.getCaption().toString();
                    return caption.substring(caption.indexOf(" ") + 1);
                }, ComboItem::getValue,
                (existing, replacement) -> existing));

        // 待匹配字段
        Map<String, SimilarityPair<DynamicObject,String>> mappingRs = new HashMap<>(16);
        // 存储最高相似度的字段
        double maxRatio = 0;
        Map<String, Double> maxRatioMap = new HashMap<>(16);
        for (DynamicObject tar : tarObjects) {
            String tarCol = tar.getString(tarFieldName);
            String tarColContent = tar.getString(tarFieldContect);
            // Both the field name and its label are scored against each caption;
            // calculateSimilarity keeps the pairs it selects in mappingRs, tracking scores in
            // maxRatioMap.
            for (String colNames :comboMap.keySet()){
                String srcCol = colNames;
                DataQueryUtil.calculateSimilarity(mappingRs,maxRatioMap,tarCol,srcCol,tar);
                DataQueryUtil.calculateSimilarity(mappingRs,maxRatioMap,tarColContent,srcCol,tar);
            }
        }
        // 赋值内容
        DynamicObjectCollection entries = this.getModel().getEntryEntity(entryName);
        for (int i = 0;i < entries.size();i++){
            DynamicObject dy = entries.get(i);
            SimilarityPair<DynamicObject,String> rs = mappingRs.get(dy.getString(tarFieldName));
            // A match keyed by the field name is preferred; the label is tried only when the name
            // has none.
            rs = (null == rs) ? mappingRs.get(dy.getString(tarFieldContect)):rs;
            if(null != rs){
                // 进行赋值。
                String mapping = rs.getValue();
                // The matched caption text is turned back into its combo value through comboMap
                // before being stored in colname.
                this.getModel().setValue(srcFieldName, comboMap.get(mapping), i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if(key.equals("datamodel")){
            // 只显示数据表和数据实体类型的模型
            String[] types = new String[]{ResourceTypeEnum.DataTable.getNumber(),ResourceTypeEnum.DataEntity.getNumber()};
            beforeF7SelectEvent.addCustomQFilter(new QFilter("type", "in", types));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 有业务数据时改用数据模型列表选择界面
            String bizData = this.getBizData();
            if(StringUtils.isNotEmpty(bizData)){
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setBillFormId("epdm_dm_listf7");
                listShowParameter.setFormId("bos_listf7");
            }
            Object filterStr = formShowParameter.getCustomParam("filter");
            if(!ObjectUtils.isEmpty(filterStr)){
                beforeF7SelectEvent.addCustomQFilter( QFilter.fromSerializedString(filterStr.toString()));
            }
        }else if(key.equals("category")){
            // 按业务数据过滤分类，根节点始终可选
            String bizData = this.getBizData();
            if(StringUtils.isNotEmpty(bizData)){
                QFilter filter = new QFilter("biz", "=", bizData).or("number", "=", "root");
                beforeF7SelectEvent.addCustomQFilter(filter);
            }
        }
    }

    /**
     * Returns the "biz" custom param as text, or an empty string when it is absent or empty, so
     * callers test with isNotEmpty rather than null.
     */
    public String getBizData(){
        String biz = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        if(MapUtils.isNotEmpty(map)){
            Object bizData = map.get("biz");
            if(!ObjectUtils.isEmpty(bizData)){
                biz = bizData.toString();
            }
        }
        return biz;
    }

    /**
     * Returns the "nodeId" custom param as text, or empty; afterBindData parses a non-empty value
     * as a Long category id.
     */
    public String getNodeId(){
        String nodeId = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        if(MapUtils.isNotEmpty(map)){
            Object nodeIdData = map.get("nodeId");
            if(!ObjectUtils.isEmpty(nodeIdData)){
                nodeId = nodeIdData.toString();
            }
        }
        return nodeId;
    }

    /**
     * Returns the "hideflexpanelap" custom param as text, or empty when absent.
     */
    public String getHideflexpanelap(){
        String hideflexpanelap = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        if(MapUtils.isNotEmpty(map)){
            Object bizData = map.get("hideflexpanelap");
            if(!ObjectUtils.isEmpty(bizData)){
                hideflexpanelap = bizData.toString();
            }
        }
        return hideflexpanelap;
    }
    @Override
    public EpbsOperationResult<DynamicObjectCollection> receiveMessage(IContext<Map<String, Object>> iContext) {
        // 先判断key值是否存在
        String opKey = iContext.getOpKey();
        if(StringUtils.isNotEmpty(opKey)){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult operationResult = this.getView().invokeOperation(opKey, option);
            return new EpbsOperationResult<>(operationResult.isSuccess(), operationResult.getMessage(), operationResult);
        }
        return new EpbsOperationResult<>(true, "");
    }
}
