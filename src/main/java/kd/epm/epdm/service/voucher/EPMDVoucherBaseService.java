/*
 * Runs the voucher edit form through its IFormView. Construction loads the voucher data-model
 * presets once, and later calls use them to decide which title fields and entry columns show, how
 * a clicked reference field opens a picker, and how text fields map to base-data controls. The
 * host form plugin calls registerListener so that toolbar, grid-cell, F7 and click events reach
 * it, then passes click, itemClick, propertyChanged and closedCallBack on to this class. State
 * shared between calls lives in the view's page cache: the comma-joined title selection, the
 * split-panel flag, the last picked primary key for each clicked field, and the reference ids that
 * the F7 filter reads. fillByQuery and fillByTemplate fill the header and entry rows, and account
 * names, currency objects, display names and the accounting summary are then derived from the
 * loaded text values.
 */
package kd.epm.epdm.service.voucher;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherConstant;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.bd.manage.ManageRefPropsPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.form.FormOpener;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.formplugin.voucher.EntryGridUtils;

/**
 * 业务对象编辑/录入页面操作处理类
 */
public class EPMDVoucherBaseService {

    private static final String TOOL_BAR = "toolbarap";
    private static final String VOUCHER_ROWS_TOOL_BAR = "entitycontoolbar";
    private static final String ACCOUNTING = "accounting";
    private static final String ACCOUNT_NAME = "accountname";      //科目名称
    private static final String OPK_NEW_ENTRY = "newentry";         // 标准分录新增按钮
    private static final String OPK_INSERT_ENTRY = "insertentry";     // 标准分录插入按钮
    private static final String CURRENCY = "currency";             //币种基础属性
    private static final String ORG_BASE = "orgbasedata";        //公司基础属性
    private static final String PERIOD_BASE = "periodbasedata";     //期间基础属性
    private static final String TREE_ENTITY = "voucherrows";      //分录标识
    private static final String SPLIT_AREA = "splitcontainerap";    //分隔栏标识

    /**
     * The delete icon of a title field has the field key plus this suffix as its control key, e.g.
     * "ext1_del_btn"; click() uses the suffix to tell a delete from a picker request.
     */
    private static final String TITLE_FIELD_DEL = "_del_btn";   //删除图标后缀

    /**
     * The cached value is one comma-joined string of "f"-prefixed field names, read by
     * getSelectTitleByCache and written by cacheSelectTitles.
     */
    private static final String TITLE_SELECT_FIELD_CACHE = "TITLE_SELECT_FIELD_CACHE";  //暂存选中的标题字段

    /**
     * Used both as the close-callback action id and as the page-cache key holding the primary key
     * last picked for a field, e.g. "field_key_org".
     */
    private static final String CLICK_FIELD_KEY_PRE = "field_key_";  //字段点击会调的前缀

    /**
     * Every method acts through this view's model, controls and page cache, so an instance belongs
     * to a single form.
     */
    private final IFormView view;
    /**
     * Presets keyed by their stored field name such as "faccount"; if two presets share a field
     * the first one is kept, so the toMap call cannot throw on duplicates.
     */
    private Map<String, EPDMDataModelPreset> dimToPreset;
    /**
     * Dimension field names from the helper; updateAccounting and transferRefField iterate it, and
     * the summary order follows its iteration order.
     */
    private Set<String> dimSetting;
    /**
     * Voucher presets grouped by key; this class reads the "Title", "IT" and "Line" groups.
     */
    private Multimap<String, EPDMDataModelPreset> preset;

    /**
     * Default entry columns: showChooseCol always keeps them, and hideEntryFields falls back to
     * them when the user has no saved grid setting.
     */
    private List<String> initFields = Lists.newArrayList("description", "account", ACCOUNT_NAME, ACCOUNTING, CURRENCY,
            "debitlocal", "creditlocal");               //初始界面分录显示字段
    /**
     * Caption of each non-preset field, keyed by the field name without its "f", applied as column
     * headers by updateEntryColName.
     */
    private Map<String, String> fieldNameMap = new HashMap<>(32); //字段名称Map

    /**
     * A property named X plus this suffix is a display field for X; propertyChanged clears X when
     * that display field is emptied.
     */
    public static final String Refshow = "refshow";

    /**
     * Maps a model field to its display-only counterpart; "org" → "orgrefshow" is the single pair,
     * used by click, transferRefFieldByTextShow, changeBaseDataAndRefShow and
     * setValueByRefshowClosedCallBack.
     */
    private static Map<String, String> textShowFieldMap = new HashMap<String, String>(2) {{
        put("org", "orgrefshow");
    }};

    /**
     * Visibility recorded per base-data control when a hyperlink-opened voucher puts off the
     * decision; setVisibleForBaseData and changeBaseDataAndRefShow write it,
     * getBaseDataFieldVisible reads it.
     */
    protected Map<String,Boolean> baseDataFieldVisibleMap = new HashMap<>(4);



    public EPMDVoucherBaseService(IFormView view) {
        this.view = view;
        // Each construction runs three helper lookups, and the maps built here are not reloaded
        // afterwards.
        Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
        this.dimToPreset = refCollection.stream().collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
        this.dimSetting = DataModelPresetHelper.getDimSetting();
        this.preset = DataModelPresetHelper.queryPresetByFilter(qFilter ->
                qFilter.and("datamodel.number", "=", DataModelPresetEnum.T_EPM_VOUCHER.getNumber()));

        // A non-preset entry with field "fext1" and content "Project" puts "ext1" → "Project";
        // replaceFirst removes the first "f", which is the leading one for fields that start with
        // "f".
        preset.values().stream().filter(p -> !p.isPreSet()).forEach(p ->
                fieldNameMap.put(p.getField().replaceFirst("f", ""), p.getContent()));

    }

    /**
     * Shows a non-preset Title or IT text field only when it already holds a value; its delete
     * icon shows too, except in VIEW status. Every other text edit in the panel, and its icon, is
     * hidden.
     */
    public void initOtherTitleArea(OperationStatus operationStatus) {
        List<EPDMDataModelPreset> unPresetFields = new ArrayList<>(10);

        unPresetFields.addAll(preset.get("Title"));
        unPresetFields.addAll(preset.get("IT"));

        // A field key must not appear in both the Title and IT groups, because this toMap has no
        // merge function and throws on a duplicate key.
        Map<String, String> notPresetTitleMap = unPresetFields.stream().filter(t -> !t.isPreSet())
                .collect(Collectors.toMap(k -> k.getField().replaceFirst("f", ""), v -> v.getContent()));
        IDataModel dataModel = this.view.getModel();

        // The text edits are collected recursively, so ones inside nested containers of this panel
        // are handled too.
        Container container = this.view.getControl("advconchildpanelap4");
        List<Control> textEditList = new ArrayList<>(10);
        getContainerTextEdit(container, textEditList);
        for (Control item : textEditList) {
            if (!(item instanceof TextEdit)) {
                continue;
            }
            TextEdit textEdit = (TextEdit) item;
            String fieldKey = textEdit.getFieldKey();
            if (notPresetTitleMap.containsKey(fieldKey)
                    && StringUtils.isNotEmpty((String) dataModel.getValue(fieldKey))) {
                view.setVisible(true, new String[]{fieldKey});
                if (operationStatus == OperationStatus.VIEW) {
                    view.setVisible(false, new String[]{fieldKey + TITLE_FIELD_DEL});
                } else {
                    view.setVisible(true, new String[]{fieldKey + TITLE_FIELD_DEL});
                }

                // The cache stores names with the "f" prefix, e.g. edit "ext1" becomes "fext1",
                // matching the numbers the preset F7 returns; each call appends without checking
                // for an existing entry.
                List<String> cacheList = getSelectTitleByCache();
                cacheList.add("f" + fieldKey);
                cacheSelectTitles(cacheList);

            } else {
                view.setVisible(false, new String[]{fieldKey});
                view.setVisible(false, new String[]{fieldKey + TITLE_FIELD_DEL});
            }
            // The caption is set whether or not the field is shown, so a field the user adds later
            // already carries its configured name.
            if (notPresetTitleMap.containsKey(fieldKey)) {
                textEdit.setCaption(new LocaleString(notPresetTitleMap.get(fieldKey)));
            }
        }
        // Collapses the right panel and stores "1" so the cached flag matches the panel state
        // before showMoreTitleOpr first toggles it.
        SplitContainer splitContainer = this.view.getControl(SPLIT_AREA);
        splitContainer.hidePanel(SplitDirection.right, true);
        this.view.getPageCache().put(SPLIT_AREA, "1");      //默认收起
    }

    /**
     * 获取当前用户配置显示字段
     *
     * @param controlId 实体/控件标识
     * @return 显示字段编码
     */
    private Set<String> getUserConfigShowFields(String controlId) {
        // Parses the stored grid setting as a list of maps and collects each "fieldKey" whose
        // "hide" is false; an empty setting gives an empty set.
        Set<String> showDimSet = new HashSet<>(16);
        String configKey = GridConfigDAO.buildUserConfigKey(this.view.getEntityId(), controlId);
        FormUserConfig service = (FormUserConfig) this.view.getService(IFormUserConfig.class);
        UserConfig gridConfig = service.loadUserConfig(configKey);
        if (StringUtils.isNotEmpty(gridConfig.getSetting())) {
            List<Map> settingList = (List) SerializationUtils.fromJsonString(gridConfig.getSetting(), Object.class);
            for (Map map : settingList) {
                // Every setting entry must carry a Boolean "hide"; a missing value fails when
                // unboxed.
                if (!(Boolean) map.get("hide")) {
                    showDimSet.add((String) map.get("fieldKey"));
                }
            }
        }
        return showDimSet;
    }

    /**
     * 获取容器下的文本控件
     *
     * @param container 容器
     * @param itemList  返回的字段集合
     */
    private void getContainerTextEdit(Container container, List<Control> itemList) {
        // Depth-first walk: containers are descended into and never added, and only TextEdit
        // leaves are appended, in container order.
        if (container == null) {
            return;
        }
        for (Control item : container.getItems()) {
            if (item instanceof Container) {
                getContainerTextEdit((Container) item, itemList);
                continue;
            }

            if (item instanceof TextEdit) {
                itemList.add(item);
            }
        }
    }

    public void showMoreTitleOpr() {
        SplitContainer splitContainer = this.view.getControl(SPLIT_AREA);
        // The hidden state applied to the panel is the negation of the converted cached flag.
        boolean showFlag = D.x(this.view.getPageCache().get(SPLIT_AREA));
        splitContainer.hidePanel(SplitDirection.right, !showFlag);

        // The cache then records the state just applied: "1" when the panel was hidden, "0" when
        // shown, matching what initOtherTitleArea writes.
        this.view.getPageCache().put(SPLIT_AREA, !showFlag ? "1" : "0");
    }

    /**
     * 添加标题字段操作
     *
     * @param plugin 表单插件
     */
    public void addTitleFieldOpr(AbstractFormPlugin plugin) {
        // Candidates are the non-preset Title and IT presets; their names keep the "f" prefix
        // because the F7 filter compares them with the stored field column.
        List<String> fieldList = preset.get("Title").stream().filter(t -> !t.isPreSet()).map(t -> t.getField())
                .collect(Collectors.toList());
        preset.get("IT").stream().filter(t -> !t.isPreSet()).forEach(it -> fieldList.add(it.getField()));

        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()));
        filterList.add(new QFilter("field", "in", fieldList));

        // The cached selection is turned into preset ids so the F7 opens with those rows already
        // selected; its result comes back to closedCallBack under "add_title_field".
        List<String> idList = DataModelPresetHelper.getVoucherPresetIdList(getSelectTitleByCache());

        FormOpener.showF7(plugin, "epdm_dm_preset", "55%", "70%", true,
                idList.toArray(), "add_title_field", null, filterList);
    }

    /**
     * 选择分录列操作
     *
     * @param plugin 表单插件
     */
    public void chooseCloOpr(AbstractFormPlugin plugin) {
        // These columns are always shown through initFields, so they are left out of both the
        // preselected list and the choices offered.
        List<String> fixFieldNameList = Lists.newArrayList("frownum", "faccount", "faccountname", "faccounting",
                "fcurrency", "fdebitlocal", "fcreditlocal", "fdescription");

        List<String> configFieldSet = EntryGridUtils.getUserConfigFieldNames(this.view, TREE_ENTITY);

        // Saved grid keys have no prefix; adding "f" makes them comparable with preset fields,
        // e.g. "ext2" → "fext2".
        List<String> showList = configFieldSet.stream().map(a -> "f" + a).collect(Collectors.toList());
        showList.removeIf(a -> fixFieldNameList.contains(a));

        List<EPDMDataModelPreset> lineList = preset.get("Line").stream().collect(Collectors.toList());
        lineList.removeIf(f -> fixFieldNameList.contains(f.getField()));

        // If two Line presets share a field, the first caption is kept; the dialog result returns
        // to closedCallBack as "choosecol".
        Map<String, String> fieldMap = lineList.stream()
                .collect(Collectors.toMap(k -> k.getField(), v -> v.getContent(), (k1, k2) -> k1));
        // 打开选择列字段
        ManageRefPropsPlugin.openEpdmDataModel(plugin, ResManager.loadKDString("列字段选择", "EPMDVoucherPlugin_15",
                "epm-epml-formplugin"), ResManager.loadKDString("凭证行", "EPMDVoucherPlugin_16",
                "epm-epml-formplugin"), fieldMap, showList, "choosecol", true);
    }

    /**
     * A key ending in "_del_btn" removes a title field: for "ext1_del_btn" it clears "ext1", hides
     * both controls, drops "fext1" from the cached selection and forgets the remembered picked
     * key. Any other key opens the reference picker of the preset that matches the field.
     */
    public void click(String key, IFormPlugin formPlugin) {
        if (key.endsWith(TITLE_FIELD_DEL)) {
            String fileName = key.replace(TITLE_FIELD_DEL, "");
            this.view.getModel().setValue(fileName, "");    //清空字段值，然后删除
            this.view.setVisible(false, new String[]{fileName});
            this.view.setVisible(false, new String[]{key});
            List<String> fieldNameList = getSelectTitleByCache();
            fieldNameList = fieldNameList.stream().filter(f -> !f.equals("f" + fileName)).collect(Collectors.toList());
            cacheSelectTitles(fieldNameList);
            this.view.getPageCache().remove(CLICK_FIELD_KEY_PRE + fileName);

        } else {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()));
            // Maps the clicked key to its preset field: "org" and its display field "orgrefshow"
            // use "fentity", "currencystr" uses "fcurrency", and any other key uses "f" plus the
            // key.
            if ("org".equals(key) || key.equals(textShowFieldMap.get("org"))) {
                qFilterList.add(new QFilter(EpdmDmPresetEnum.field.s(), "=", "fentity"));
            } else if ("currencystr".equals(key)) {
                qFilterList.add(new QFilter(EpdmDmPresetEnum.field.s(), "=", "fcurrency"));
            } else {
                qFilterList.add(new QFilter(EpdmDmPresetEnum.field.s(), "=", "f" + key));
            }

            DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), qFilterList.toArray(new QFilter[0]));
            // A field with no matching preset opens nothing.
            if (dynamicObject == null) {
                return;
            }

            // The helper returns true when it opened the data-model reference itself; otherwise a
            // list F7 is tried, and its action id routes the result to closedCallBack's prefix
            // branch.
            boolean dataModelRef = DataModelPresetHelper.showRefValueDataModel((AbstractFormPlugin) formPlugin, dynamicObject, CLICK_FIELD_KEY_PRE + key);
            if (!dataModelRef) {
                ListShowParameter showParameter = DataModelPresetHelper.showRefValueF7(this.view, dynamicObject, para -> {
                });
                if (null != showParameter) {
                    showParameter.setCloseCallBack(new CloseCallBack(formPlugin, CLICK_FIELD_KEY_PRE + key));
                    // Preselects the primary key that closedCallBack stored for this field after
                    // the previous pick.
                    showParameter.setSelectedRow(this.view.getPageCache().get(CLICK_FIELD_KEY_PRE + key));
                    // If showing the form throws, the user gets a tip about a wrong relation
                    // setting instead of an error; a null parameter gets a tip that the relation
                    // is not configured.
                    try {
                        this.view.showForm(showParameter);
                    } catch (Exception e) {
                        this.view.showTipNotification(ResManager.loadKDString("请先配置正确的关联设置信息。", "EPMDVoucherBaseService_3", "epm-epml-formplugin"));
                    }
                } else {
                    this.view.showTipNotification(ResManager.loadKDString("请先配置关联设置信息。", "EPMDVoucherBaseService_2", "epm-epml-formplugin"));
                }
            }

        }
    }

    /**
     * Must run before the events arrive: it connects toolbar item clicks, the accounting cell
     * click, the F7 filters of the org and period base data, and the click listeners for title
     * fields, their delete icons, org, period, orgrefshow and referenced Line fields.
     */
    public void registerListener(AbstractFormPlugin plugin) {
        String[] clickItem = new String[]{TOOL_BAR, VOUCHER_ROWS_TOOL_BAR};
        for (String s : clickItem) {
            Control c = this.view.getControl(s);
            // The instanceof check skips a toolbar that is absent or not clickable.
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(plugin);
            }
        }
        EntryGrid entry = this.view.getControl(TREE_ENTITY);
        entry.addCellClickListener(new CellClickListener() {
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Only a single click on the "accounting" column does anything; the clicked row
                // index goes to the config dialog and comes back in its result.
                if ("accounting".equals(fieldKey)) {
                    int row = cellClickEvent.getRow();
                    showAccountingConfig(row, plugin);
                }
            }

            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        });

        // The filter value is the reference id cached under the base-data key by typeEnum or
        // typeAssistantData: enum pickers filter on "ref", assistant-data pickers on "group", and
        // other entity types get no extra filter.
        BeforeF7SelectListener f7SelectListener = e -> {
            BasedataProp property = (BasedataProp) e.getProperty();
            String name = property.getName();
            String baseEntityId = property.getBaseEntityId();
            if ("epdm_datamodelenumf7".equals(baseEntityId)) {
                e.addCustomQFilter(new QFilter("ref", "=", LongUtil.toLong(this.view.getPageCache().get(name))));
            } else if ("bos_assistantdata_detail".equals(baseEntityId)) {
                e.addCustomQFilter(new QFilter("group", "=", LongUtil.toLong(this.view.getPageCache().get(name))));
            }
        };

        BasedataEdit orgControl = this.view.getControl(ORG_BASE);
        orgControl.addBeforeF7SelectListener(f7SelectListener);

        BasedataEdit periodControl = this.view.getControl(PERIOD_BASE);
        periodControl.addBeforeF7SelectListener(f7SelectListener);

        // Title field names lose their "f" so they match control keys, and each one gets a
        // listener for itself and one for its delete icon.
        List<String> titleList = preset.get("Title").stream().filter(t -> !t.isPreSet())
                .map(t -> t.getField().replaceFirst("f", ""))
                .collect(Collectors.toList());

        titleList.stream().forEach(t -> plugin.addClickListeners(t));
        titleList.stream().forEach(t -> plugin.addClickListeners(t + TITLE_FIELD_DEL));
        plugin.addClickListeners("org", "period");
        plugin.addClickListeners(textShowFieldMap.values().toArray(new String[0]));

        // Only Line presets with a non-empty reference type get click listeners.
        List<String> lineList = preset.get("Line").stream()
                .filter(t -> StringUtils.isNotEmpty(t.getRefType()))
                .map(t -> t.getField().replaceFirst("f", ""))
                .collect(Collectors.toList());
        lineList.stream().forEach(t -> plugin.addClickListeners(t));

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, so a batch change is handled through its
        // first row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A new account number fills "accountname" on the same row from the display name of the
        // "faccount" preset.
        if ("account".equals(name)) {
            String field = "faccount";
            String showName = DataModelPresetHelper.qryRefShowName(dimToPreset.get(field), (String) newValue);
            this.view.getModel().setValue(ACCOUNT_NAME, showName, changeData.getRowIndex());
        } else if ("basecurrency".equals(name)) {
            // Base currency text is turned into the bd_currency record with that number; empty
            // text or no match sets null.
            this.view.getModel().setValue("basecurrencybasedata", qryCurrencyBaseData((String) newValue), changeData.getRowIndex());
        } else if ("periodbasedata".equals(name)) {
            // Copies the chosen period's number into "period"; "periodtype" gets the number of its
            // period type only for epml_period records, and is emptied otherwise or when the
            // period is cleared.
            DynamicObject period = (DynamicObject) newValue;
            if (period == null) {
                this.view.getModel().setValue("period", "");
                this.view.getModel().setValue("periodtype", "");
            } else {
                this.view.getModel().setValue("period", period.getString("number"));
                String entityTypeName = period.getDataEntityType().getName();
                if ("epml_period".equals(entityTypeName)) {
                    this.view.getModel().setValue("periodtype", period.getDynamicObject("periodtype").getString("number"));
                } else {
                    this.view.getModel().setValue("periodtype", "");
                }
            }
        } else if (name.endsWith("basedata")) {
            final String replace = name.replace("basedata", "");
            // "basecurrencybasedata" is skipped here because its value comes from the base
            // currency text in the branch above, and copying it back would reverse that direction.
            if ("basecurrency".equals(replace)) {
                return;
            }
            if (newValue instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject) newValue;
                BasedataEntityType dataEntityType = (BasedataEntityType) dy.getDataEntityType();
                String billNo = dataEntityType.getBillNo();
                // A base-data type without a bill-number property cannot be turned into text, so
                // the change is rejected with an error.
                if (StringUtils.isEmpty(billNo)) {
                    throw new KDBizException(ResManager.loadKDString("无编码，基础资料类型配置错误。",
                            "EPMDVoucherBaseService_1", "epm-epml-formplugin"));
                }
                newValue = dy.get(billNo);
            }
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.view.getModel();
            if (rowIndex > -1) {
                model.setValue(replace, newValue, rowIndex);
            } else {
                model.setValue(replace, newValue);
            }
            // Clears the business-changed flag of the text field, so this derived copy is not
            // counted as a change made by the user.
            removeBizChange(replace, rowIndex, model);
        } else if (name.endsWith(Refshow) && StringUtils.isEmpty(D.s(newValue))) {
            this.view.getModel().setValue(name.replace(Refshow, ""), "");
        }
    }

    /**
     * Returns null for empty text or when no currency has that number, and the first record when
     * several match.
     */
    private DynamicObject qryCurrencyBaseData(String currencyStr) {
        if (StringUtils.isEmpty(currencyStr)) {
            return null;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_currency",
                "id,number,name,amtprecision,priceprecision,sign,isshowsign",
                new QFilter[]{new QFilter("number", "=", currencyStr)});
        return load.length > 0 ? load[0] : null;
    }


    /**
     * On new or insert entry, each selected row above index 0 takes the currency of the row before
     * it, or of row 0 when that is null; e.g. selected row 3 copies row 2's currency, and row 0 is
     * never changed.
     */
    public void itemClick(ItemClickEvent evt) {
        if (OPK_NEW_ENTRY.equals(evt.getOperationKey()) || OPK_INSERT_ENTRY.equals(evt.getOperationKey())) {
            EntryGrid rows = this.view.getControl(TREE_ENTITY);
            int[] selectRows = rows.getSelectRows();
            for (int selectRow : selectRows) {
                if (selectRow > 0) {
                    Object currency = this.view.getModel().getValue(CURRENCY, selectRow - 1);
                    currency = currency == null ? this.view.getModel().getValue(CURRENCY, 0) : currency;
                    this.view.getModel().setValue(CURRENCY, currency, selectRow);
                }
            }
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Each branch is chosen by action id and does nothing when the dialog returns null.
        if ("epdm_accountingconfig".equals(e.getActionId()) && returnData != null) {
            Map<?, ?> rsMap = (Map<?, ?>) returnData;
            // "row" is removed first so the map holds only dimension values and "accounting"; its
            // value must be an Integer.
            Object startRow = rsMap.remove("row");
            Integer startRowInt = (Integer) startRow;
            // Writes dim1 to dim100 on that row and blanks every dim missing from the result, so
            // the dialog's values fully replace the row's dimensions.
            for (int i = 1; i <= 100; i++) {
                String presetPrefix = "dim";
                String dim = presetPrefix + i;
                Object value = rsMap.get(dim);
                this.view.getModel().setValue(dim, value == null ? "" : value, startRowInt);
            }
            this.view.getModel().setValue(ACCOUNTING, rsMap.get(ACCOUNTING), startRowInt);
            // Caches the returned key names (without "row") as JSON; dimSelected reads them to
            // preselect these dims next time.
            this.view.getPageCache().put(ACCOUNTING, SerializationUtils.toJsonString(rsMap.keySet()));
        } else if ("choosecol".equals(e.getActionId()) && returnData != null) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            List<String> refProps = (List<String>) map.get("RefProps");
            // Column settings are saved first, because updateAccounting sums only the dims that
            // are not visible columns; the grid is then refreshed and headers renamed.
            showChooseCol(refProps);
            // 重新渲染 财务维度
            updateAccounting(view.getModel().getEntryEntity(TREE_ENTITY));
            view.updateView(TREE_ENTITY);
            // 更新分录列名称
            updateEntryColName();
        } else if ("add_title_field".equals(e.getActionId()) && returnData != null) {
            // The numbers of the selected rows are "f"-prefixed field names.
            List<ListSelectedRow> selectedRows = (List<ListSelectedRow>) returnData;
            List<String> selectNameList = new ArrayList<>(10);
            for (ListSelectedRow row : selectedRows) {
                selectNameList.add(row.getNumber());
            }
            List<String> oldNameList = getSelectTitleByCache();
            // The new selection is cached first; fields that were selected before but not now are
            // cleared, hidden and lose their remembered pick, then every newly selected field is
            // shown.
            cacheSelectTitles(selectNameList);
            for (String oldName : oldNameList) {
                if (!selectNameList.contains(oldName)) {
                    String fieldName = oldName.replaceFirst("f", "");
                    this.view.getModel().setValue(fieldName, "");
                    this.view.setVisible(false, new String[]{fieldName});
                    this.view.setVisible(false, new String[]{fieldName + TITLE_FIELD_DEL});
                    this.view.getPageCache().remove(CLICK_FIELD_KEY_PRE + fieldName);
                }
            }
            showChooseTitle(selectNameList);
        } else if (e.getActionId().startsWith(CLICK_FIELD_KEY_PRE) && returnData != null) {
            String field = e.getActionId().replaceFirst(CLICK_FIELD_KEY_PRE, "");
            if (returnData instanceof List) {
                List<ListSelectedRow> selectedRows = (List<ListSelectedRow>) returnData;
                for (ListSelectedRow row : selectedRows) {
                    this.view.getPageCache().put(e.getActionId(), row.getPrimaryKeyValue().toString());
                    this.view.getModel().setValue(field, row.getNumber());
                    // When the field is a display field such as "orgrefshow", the same value is
                    // also written to its source field "org".
                    setValueByRefshowClosedCallBack(field, row.getNumber());
                }
            }else if (returnData instanceof Map) {
                this.view.getModel().setValue(field, ((Map) returnData).get("code"));
                setValueByRefshowClosedCallBack(field, ((Map) returnData).get("code"));
            }
        }
    }


    /**
     * 显示选择的字段标题
     *
     * @param selectNameList 字段名称列表
     */
    private void showChooseTitle(List<String> selectNameList) {
        // "fext1" shows both "ext1" and its "ext1_del_btn" icon.
        for (String selectName : selectNameList) {
            String fieldName = selectName.replaceFirst("f", "");
            this.view.setVisible(true, new String[]{fieldName});
            this.view.setVisible(true, new String[]{fieldName + TITLE_FIELD_DEL});
        }
    }

    /**
     * 显示分录配置列
     *
     * @param selectNameList 选中字段名称列表
     */
    private void showChooseCol(List<String> selectNameList) {
        // Visible columns are initFields plus the chosen fields without "f"; the grid setting is
        // saved first, then hideEntryFields applies visibility from the reloaded setting.
        List<String> showFields = new ArrayList<>(10);
        showFields.addAll(initFields);
        selectNameList.stream().forEach(s -> showFields.add(s.replaceFirst("f", "")));
        this.updateEntryUserConfig(showFields);
        hideEntryFields();
    }


    /**
     * 根据字段列表更新分录列用户配置
     *
     * @param updateFields 字段名称列表
     */
    private void updateEntryUserConfig(List<String> updateFields) {
        // Keeps only the grid rows whose key is listed and marks them visible before saving, so
        // unlisted columns are left out of the saved setting rather than stored as hidden.
        List<GridConfigurationRow> configurationList = EntryGridUtils.getFieldApInfo(this.view, TREE_ENTITY);
        configurationList.removeIf(c -> !updateFields.contains(c.getFieldKey()));                        // 删除不在更新字段集合里的元素
        for (GridConfigurationRow row : configurationList) {
            row.setHide(false);
        }
        EntryGridUtils.updateUserSetting(this.view, TREE_ENTITY, configurationList);
    }

    public void afterBindData() {

        // 修改是否为基础资料属性
        Map<String, IDataEntityProperty> aliasToProperty = MetadataUtil.getAliasToProperty("epdm_voucherbase");
        Multimap<String, EPDMDataModelPreset> preset = DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=",
                DataModelPresetEnum.T_EPM_VOUCHER.getNumber()));
        changeBaseData(preset, aliasToProperty);
        // Runs after changeBaseData, because fillBaseData queries whatever base entity each
        // control was just bound to.
        fillBaseData(ORG_BASE);
        fillBaseData(PERIOD_BASE);
    }

    /**
     * 修改预置字段类型为实体类型
     *
     * @param preset           预设字段
     * @param aliasToProperty  字段信息
     */
    private void changeBaseData(Multimap<String, EPDMDataModelPreset> preset, Map<String, IDataEntityProperty> aliasToProperty) {
        // Only fentity and fperiod are handled, compared in lower case; their upper-cased alias
        // must be in aliasToProperty, as the property is used without a null check.
        Set<String> fields = Sets.newHashSet("fentity", "fperiod");
        preset.forEach((k, v) -> {
            String field = v.getField();
            if (!fields.contains(field.toLowerCase(Locale.ROOT))) {
                return;
            }
            IDataEntityProperty property = aliasToProperty.get(field.toUpperCase(Locale.ROOT));
            String propertyName = property.getName();
            String refType = v.getRefType();
            String ref = v.getRef();
            // The reference type picks the rebinding: Entityobject binds to the ref entity, Enum
            // to the enum F7 filtered by ref, Assistantdata to assistant detail filtered by group;
            // any other type shows the text field.
            if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                typeEntity(propertyName, ref);
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                typeEnum(propertyName, ref);
            } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                typeAssistantData(propertyName, ref);
            } else {
                // 非关联类型：显示文本字段，隐藏基础资料字段
                view.setVisible(true, propertyName);
                view.setVisible(false, propertyName.toLowerCase(Locale.ROOT) + "basedata");
                // "strflag" marks the property as a plain text field in the page cache.
                view.getPageCache().put(propertyName, "strflag");
            }
        });
    }

    /**
     * 设置关联字段为实体
     *
     * @param textField 文本控件
     * @param ref       实体名称
     */
    private void typeEntity(String textField, String ref) {
        // Rebinds the base-data control to the ref entity only when the control exists and the
        // primary key types match; true shows the base-data control, false leaves the text field
        // in view.
        final String baseDataField = textField + "basedata";
        BasedataEdit control = (BasedataEdit) this.view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control).map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ref);
                    // 仅支持主键类型相同的
                    return complexType.getPrimaryKey().getPropertyType() == dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(ref);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(ref));
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }

    /**
     * 设置关联字段为字段类型
     *
     * @param textField 文本控件
     * @param ref       字段名称
     */
    private void typeEnum(String textField, String ref) {
        // Like typeEntity but binds to a fixed enum F7 entity, and caches ref under the base-data
        // key for the F7 listener's "ref" filter.
        String f7EntityNumber = "epdm_datamodelenumf7";
        final String baseDataField = textField + "basedata";
        BasedataEdit control = (BasedataEdit) this.view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control).map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(f7EntityNumber);
                    // 仅支持主键类型相同的
                    return complexType.getPrimaryKey().getPropertyType() == dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(f7EntityNumber);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(f7EntityNumber));
                    // Cached only when rebinding succeeds, so without it the F7 listener filters
                    // on an empty value.
                    view.getPageCache().put(baseDataField, ref);
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }

    /**
     * 设置关联字段为辅助资料类型
     *
     * @param textField 文本控件
     * @param ref       辅助资料主数据一：N 的字段ID
     */
    private void typeAssistantData(String textField, String ref) {
        String f7EntityNumber = "bos_assistantdata_detail";
        // Unlike the two methods above, the text field is lower-cased before adding the suffix,
        // matching the control key used for non-reference types.
        final String baseDataField = textField.toLowerCase(Locale.ROOT) + "basedata";
        BasedataEdit control = (BasedataEdit) this.view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control).map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(f7EntityNumber);
                    // 仅支持主键类型相同的
                    return complexType.getPrimaryKey().getPropertyType() == dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(f7EntityNumber);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(f7EntityNumber));
                    // The cached ref becomes the "group" filter in registerListener's F7 listener.
                    view.getPageCache().put(baseDataField, ref);
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }


    /**
     * 显示财务维度配置页面
     *
     * @param row    选择字段行
     * @param plugin 插件对象
     */
    private void showAccountingConfig(int row, IFormPlugin plugin) {
        // A status name cached under "OperationStatus" wins over the form's own status; it must be
        // a valid enum name, or valueOf throws.
        String operationStatus = view.getPageCache().get("OperationStatus");
        OperationStatus status = operationStatus == null ?
                view.getFormShowParameter().getStatus() : OperationStatus.valueOf(operationStatus);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_accountingconfig");
        // The row travels out and back: closedCallBack reads "row" to know which entry line
        // receives the dims.
        showParameter.setCustomParam("row", row);
        showParameter.setCustomParam("userConfigFields", EntryGridUtils.getUserConfigFieldNames(view, TREE_ENTITY));   //用户配置列字段信息编码
        showParameter.setStatus(status);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "epdm_accountingconfig"));

        // 已选择的字段
        dimSelected(showParameter, row);

        this.view.showForm(showParameter);
    }

    /**
     * 打开维度配置页面，已选择字段参数同步
     *
     * @param showParameter 维度配置页面参数
     * @param row           行
     */
    private void dimSelected(FormShowParameter showParameter, int row) {
        // A dim is passed when it has a value on this row or was among the keys returned by the
        // last dialog close; e.g. an empty dim3 that was returned before still goes out, with a
        // null value.
        String accountingFields = this.view.getPageCache().get(ACCOUNTING);
        List<String> selectFields = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(accountingFields)) {
            selectFields = SerializationUtils.fromJsonString(accountingFields, List.class);
        }
        StringJoiner uds = new StringJoiner(",");
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
        for (String dim : dimSetting) {
            Object value = this.view.getModel().getValue(dim, row);
            // The row value is cast to String, so dim fields must hold text or null.
            if (!StringUtils.isNotEmpty((String) value) && !selectFields.contains(dim)) {
                continue;
            }
            uds.add(dim);
            showParameter.setCustomParam(dim, value);
        }
        // "dimselected" holds the passed dim names joined by commas.
        showParameter.setCustomParam("dimselected", uds.toString());
    }

    /**
     * 设置字段显示状态
     *
     * @param textField       文本控件
     * @param baseDataField   基础数据控件
     * @param baseDataVisible 基础数据属性类型
     */
    public void setVisible(String textField, String baseDataField, Boolean baseDataVisible) {
        // Only in ADDNEW can the base-data control show, and then the text field shows exactly
        // when it does not; every other status shows the text and hides the base data. Callers
        // pass a non-null Boolean from orElseGet.
        OperationStatus status = this.view.getFormShowParameter().getStatus();
        final boolean isNewAdd = OperationStatus.ADDNEW == status;
        if (isNewAdd) {
            setVisibleForBaseData(textField, baseDataField,baseDataVisible);
            view.setVisible(!baseDataVisible, new String[]{textField});
        } else {
            view.setVisible(false, new String[]{baseDataField});
            view.setVisible(true, new String[]{textField});
        }
    }


    /**
     * 将文本值赋值给页面基础资料属性
     *
     * @param baseData 节点名称
     */
    private void fillBaseData(String baseData) {
        // Finds the base-data record whose bill number equals the text value, e.g. "orgbasedata"
        // reads "org", and sets the record's primary key; with no bill-number property it returns
        // before anything else.
        BasedataEdit orgBaseData = (BasedataEdit) this.view.getControl(baseData);
        BasedataProp property = (BasedataProp) orgBaseData.getProperty();
        BasedataEntityType propertyType = (BasedataEntityType) property.getDynamicComplexPropertyType();
        String numberProp = propertyType.getBillNo();
        String pkey = propertyType.getPrimaryKey().getName();
        if (StringUtils.isEmpty(numberProp)) {
            return;
        }
        String textField = baseData.replace("basedata", "");
        IDataModel dataModel = view.getModel();
        Object value = dataModel.getValue(textField);
        QFilter qFilter = new QFilter(numberProp, "=", value);
        // For epml_period the filter also needs the period type id resolved from "periodtype", so
        // that the same period number under different types selects the right record.
        if (PERIOD_BASE.equals(baseData) && property.getBaseEntityId().equals("epml_period")) {
            String periodType = (String) view.getModel().getValue("periodtype");
            if (StringUtils.isNotEmpty(periodType)) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epml_periodtype", "id",
                        new QFilter[]{new QFilter("number", "=", periodType)});
                if (dynamicObject != null) {
                    qFilter.and(new QFilter("periodtype", "=", Long.valueOf(dynamicObject.getLong("id"))));
                }
            }
        }
        // When several records match, the first one is used; with none the control keeps its
        // value, yet the display field is still updated from the empty result.
        DynamicObjectCollection id = QueryServiceHelper.query(property.getBaseEntityId(), pkey, new QFilter[]{qFilter});
        if (!id.isEmpty()) {
            dataModel.setValue(baseData, ((DynamicObject) id.get(0)).get(pkey));
        }
        //为关联字段，修改refshow字段
        changeBaseDataAndRefShow(baseData, id);
    }

    /**
     * 将分录文本值赋值给页面基础资料属性
     *
     * @param baseData  基础资料属性字段
     * @param textField 文本属性字段
     */
    private void fillEntryBaseData(String baseData, String textField) {
        // Entry version of fillBaseData: collects textField from every row, runs one "in" query,
        // maps bill number to primary key (first kept on duplicates) and writes a key for each
        // row. It returns early when the entry type has no such text field.
        BasedataEdit orgBaseData = (BasedataEdit) this.view.getControl(baseData);
        BasedataProp property = (BasedataProp) orgBaseData.getProperty();
        BasedataEntityType propertyType = (BasedataEntityType) property.getDynamicComplexPropertyType();
        String numberProp = propertyType.getBillNo();
        String pkey = propertyType.getPrimaryKey().getName();
        if (StringUtils.isEmpty(numberProp)) {
            return;
        }
        IDataModel dataModel = view.getModel();
        Map<Integer, Object> rowValueMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity().getDynamicObjectCollection(TREE_ENTITY);
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        Optional<String> textPresent = properties.stream().map(IMetadata::getName).filter(p -> p.equals(textField)).findAny();
        if (!textPresent.isPresent()) {
            return;
        }
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
            Object value = dynamicObject.get(textField);
            rowValueMap.put(i, value);
        }
        Map<Object, Object> valueIdMap = QueryServiceHelper.query(property.getBaseEntityId(), String.join(",", pkey, numberProp),
                        new QFilter[]{new QFilter(numberProp, "in", rowValueMap.values())})
                .stream()
                .collect(Collectors.toMap(dy -> dy.get(numberProp), dy -> dy.get(pkey), (v1, v2) -> v1));
        // If no number matched at all, the rows are left alone; otherwise every row is written and
        // rows without a match get null.
        if (!valueIdMap.isEmpty()) {
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                Object oldValue = rowValueMap.get(i);
                Object newValue = valueIdMap.get(oldValue);
                rowValueMap.replace(i, newValue);
                dataModel.setValue(baseData, newValue, i);
            }
        }

    }

    /**
     * 取消属性改变事件
     *
     * @param propertyName 属性名称
     * @param rowIndex     分录行
     * @param model        界面Model对象
     */
    private void removeBizChange(String propertyName, int rowIndex, IDataModel model) {
        // A header property clears its business-changed bit on the main entity; a name not found
        // on the header is treated as an entry field on row rowIndex.
        MainEntityType dataEntityType = model.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            int ordinal = property.getOrdinal();
            DynamicObject dataEntity = model.getDataEntity();
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            dataEntityState.setBizChanged(ordinal, false);
        } else {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(TREE_ENTITY);
            if (dynamicObjectCollection.size() > rowIndex) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(rowIndex);
                DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
                // The entry property must exist on the row type, since its ordinal is read without
                // a null check.
                int ordinal = ((IDataEntityProperty) dynamicObjectType.getProperties().get(propertyName)).getOrdinal();
                dynamicObject.getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }

    /**
     * 从缓存中获取标题已选择的字段名称列表
     *
     * @return 标题已选择的字段名称列表
     */
    public List<String> getSelectTitleByCache() {
        // Builds a new mutable list on each call, so callers may change it and store it back with
        // cacheSelectTitles; an absent or empty cache gives an empty list.
        List<String> cacheList = Lists.newArrayList();
        String fields = this.view.getPageCache().get(TITLE_SELECT_FIELD_CACHE);
        if (StringUtils.isNotEmpty(fields)) {
            String[] fieldArray = fields.split(",");
            cacheList.addAll(Arrays.asList(fieldArray));
            return cacheList;
        }
        return cacheList;
    }

    /**
     * 标题选择的字段存入缓存
     *
     * @param fieldNameList 字段名称列表
     */
    public void cacheSelectTitles(List<String> fieldNameList) {
        // Names are joined with commas, so a name must not contain one; an empty list stores "",
        // which reads back as an empty list.
        StringJoiner joiner = new StringJoiner(",");
        fieldNameList.stream().forEach(f -> joiner.add(f));
        this.view.getPageCache().put(TITLE_SELECT_FIELD_CACHE, joiner.toString());
    }

    /**
     * 按用户配置显示或隐藏分录字段
     */
    public void hideEntryFields() {
        // With no saved grid setting the default initFields decide visibility; every grid column
        // is then shown or hidden by membership in that list.
        List<String> userConfigFieldNames = EntryGridUtils.getUserConfigFieldNames(this.view, TREE_ENTITY);
        if (userConfigFieldNames.isEmpty()) {
            userConfigFieldNames.addAll(initFields);
        }

        List<GridConfigurationRow> configurationList = EntryGridUtils.getFieldApInfo(this.view, TREE_ENTITY);
        for (GridConfigurationRow row : configurationList) {
            if (userConfigFieldNames.contains(row.getFieldKey())) {
                view.setVisible(true, new String[]{row.getFieldKey()});
            } else {
                view.setVisible(false, new String[]{row.getFieldKey()});
            }
        }
    }

    /**
     * ADDNEW only when the source type is B or C and the bill status is A, C or E; every other
     * combination, including unknown codes, gives VIEW.
     */
    public OperationStatus getOperationStatus() {
        IDataModel dataModel = this.view.getModel();
        Object billStatus = dataModel.getValue("billstatus");
        Object sys = dataModel.getValue("sourcestype");
        boolean isNotCollection = EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sys)
                || EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sys);
        EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
        OperationStatus operationStatus = OperationStatus.VIEW;
        if (isNotCollection && (EPMDVoucherDescConstant.BillStatus.A == status || EPMDVoucherDescConstant.BillStatus.C == status
                || EPMDVoucherDescConstant.BillStatus.E == status)) {
            operationStatus = OperationStatus.ADDNEW;
        }
        return operationStatus;
    }

    /**
     * Returns the internal multimap itself, so changes made by callers affect this service.
     */
    public Multimap<String, EPDMDataModelPreset> getPreset() {
        return preset;
    }

    /**
     * 根据主键组查询数据
     *
     * @param filterMap 主键字段名称和值
     */
    public void fillByQuery(Map<String, String> filterMap) {
        // Loads voucher rows by their key fields and clears the entry first; the header comes from
        // the first row's "<name>row" columns, and every row then becomes an entry line.
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection dynamicObjects = EPMDVoucherHelper.queryByUniKey(filterMap);
        dataModel.deleteEntryData(TREE_ENTITY);
        MainEntityType voucherType = MetadataServiceHelper.getDataEntityType("epdm_voucher");
        DataEntityPropertyCollection properties = voucherType.getProperties();
        IDataEntityProperty property = properties.get(TREE_ENTITY);
        DynamicObjectType propertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entityProperties = propertyType.getProperties();
        if (!dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(0);
            DataEntityPropertyCollection objectPropertys = dynamicObject.getDynamicObjectType().getProperties();
            for (IDataEntityProperty dataEntityProperty : properties) {
                String name = dataEntityProperty.getName();
                String nameRow = name + "row";
                // Skips header properties without a "<name>row" column, base-data and filter
                // companions, id, properties with an empty alias, Long, entry and localized
                // properties.
                if (!objectPropertys.containsKey(nameRow) || name.endsWith("basedata")
                        || name.endsWith("basefilter") || "id".equals(name)
                        || "".equals(dataEntityProperty.getAlias()) || dataEntityProperty instanceof LongProp
                        || dataEntityProperty instanceof EntryProp || dataEntityProperty instanceof DynamicLocaleProperty) {
                    continue;
                }
                String strValue = D.s(dynamicObject.get(nameRow));
                // The text "null", in any case, counts as empty, so it is never copied.
                if (StringUtils.isNotEmpty(strValue) && !"null".equalsIgnoreCase(strValue)) {
                    dataModel.setValue(name, dynamicObject.get(nameRow));
                }
            }
        }

        DynamicObjectCollection entry = dataModel.getEntryEntity(TREE_ENTITY);
        Set<String> lineFieldSet = EPMDVoucherHelper.getModelLineFieldSet();
        // Entity, period, booked date and number are added to the line fields so each entry line
        // keeps them too.
        lineFieldSet.addAll(Lists.newArrayList(new String[]{"fentity", "fperiod", "fbookeddate", "fnumber"}));

        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(i);
            DynamicObject entryDynamic = entry.addNew();
            for (IDataEntityProperty entityProperty : entityProperties) {
                String name = entityProperty.getName();
                String alias = entityProperty.getAlias();
                if (!lineFieldSet.contains(alias) || name.endsWith("basedata")
                        || "id".equals(name) || "seq".equals(name)
                        || entityProperty instanceof LongProp || entityProperty instanceof DynamicLocaleProperty) {
                    continue;
                }
                Object value = dynamicObject.get(name);
                // Zero amounts are skipped so they stay unset; compareTo ignores scale, so 0.00
                // also counts as zero.
                if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                    continue;
                }
                String strVal = D.s(value);
                if (StringUtils.isNotEmpty(strVal) && !"null".equalsIgnoreCase(strVal)) {
                    entryDynamic.set(name, dynamicObject.get(name));
                }
            }
            // The id is copied after the loop, because the loop skips "id".
            entryDynamic.set("id", dynamicObject.get("id"));
        }
        // Derived values are filled from the loaded text: account names, both currency objects,
        // then references by status.
        batchUpdateAccountName(entry);
        updateCurrency(entry, "basecurrencybasedata", "basecurrency");
        updateCurrency(entry, CURRENCY, "currencystr");
        // In VIEW the stored codes are replaced by display names; in ADDNEW only the "orgrefshow"
        // display field is filled, so the codes stay editable.
        if (OperationStatus.VIEW == this.getOperationStatus()) {
            transferRefField(dataModel, entry);
        } else if (OperationStatus.ADDNEW == this.getOperationStatus()) {
            transferRefFieldByTextShow(dataModel);
        }
        updateAccounting(entry);
        view.updateView(TREE_ENTITY);
    }

    /**
     * 将表中的数据映射增加字段对应的辅助资料信息。
     *
     * @param dataModel 界面模型
     * @param entry     分录
     */
    public void transferRefField(IDataModel dataModel, DynamicObjectCollection entry) {
        // Header pass: every property whose alias has a preset gets its value replaced by the
        // display name.
        MainEntityType voucherType = MetadataServiceHelper.getDataEntityType("epdm_voucher");
        DataEntityPropertyCollection properties = voucherType.getProperties();
        for (IDataEntityProperty dataEntityProperty : properties) {
            String modelField = dataEntityProperty.getName();
            String dbField = dataEntityProperty.getAlias();
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbField);
            if (epdmDataModelPreset == null) {
                continue;
            }
            String showName = DataModelPresetHelper.qryRefShowName(epdmDataModelPreset,
                    D.s(dataModel.getValue(modelField)));
            dataModel.setValue(modelField, showName);
        }

        // Entry pass: only dim fields with a preset are translated, with one bulk lookup per
        // field.
        IDataEntityProperty property = properties.get(TREE_ENTITY);
        DynamicObjectType propertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entityProperties = propertyType.getProperties();

        for (IDataEntityProperty entityProperty : entityProperties) {
            String modelField = entityProperty.getName();
            String dbField = entityProperty.getAlias();
            if (!dimSetting.contains(modelField)) {
                continue;
            }
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbField);
            if (epdmDataModelPreset == null) {
                continue;
            }

            // Collects distinct non-empty values of this field across all rows; a field empty on
            // every row is skipped.
            Set<String> valueSet = new HashSet<>(16);
            for (int i = 0; i < entry.size(); i++) {
                String strVal = ((DynamicObject) entry.get(i)).getString(modelField);
                if (StringUtils.isNotEmpty(strVal)) {
                    valueSet.add(strVal);
                }
            }

            if (valueSet.isEmpty()) {
                continue;
            }
            Map<String, String> refMap = DataModelPresetHelper.qryRefShowNameMulti(epdmDataModelPreset, valueSet);

            for (int i = 0; i < entry.size(); i++) {
                String strVal = ((DynamicObject) entry.get(i)).getString(modelField);
                // Values missing from the lookup are left unchanged.
                if (refMap.containsKey(strVal)) {
                    ((DynamicObject) entry.get(i)).set(modelField, refMap.get(strVal));
                }
            }

        }
    }

    /**
     * 更新分录的财务维度字段
     *
     * @param entry 分录分类信息
     */
    public void updateAccounting(DynamicObjectCollection entry) {
        // Dims that already show as their own column are left out of the summary so they are not
        // shown twice.
        Set<String> showDimSet = getUserConfigShowFields(TREE_ENTITY);

        for (int i = 0; i < entry.size(); i++) {
            StringJoiner joiner = new StringJoiner(";");
            for (String dim : dimSetting) {
                if (showDimSet.contains(dim)) {
                    continue;
                }
                // Each remaining dim with a preset and a value adds "caption:value", joined by
                // ";"; e.g. dim1 "Dept" = "D01" and dim2 "Project" = "P9" give
                // "Dept:D01;Project:P9".
                EPDMDataModelPreset preset = dimToPreset.get("f" + dim);
                String value = ((DynamicObject) entry.get(i)).getString(dim);
                if (null != preset && !StringUtils.isEmpty(value)) {
                    String name = preset.getContent();
                    joiner.add(name + ":" + value);
                }
            }
            ((DynamicObject) entry.get(i)).set(ACCOUNTING, joiner.toString());
        }
    }

    /**
     * 批量更新科目名称
     *
     * @param entry 分录
     */
    public void batchUpdateAccountName(DynamicObjectCollection entry) {
        // One bulk lookup fills every row's account name; rows with an empty or unmatched account
        // get null. Nothing is written when no row has an account or there is no "faccount"
        // preset.
        Set<String> valueSet = new HashSet<>(16);
        for (DynamicObject row : entry) {
            String accountNum = row.getString("account");
            if (StringUtils.isNotEmpty(accountNum)) {
                valueSet.add(accountNum);
            }
        }

        if (!valueSet.isEmpty()) {
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get("faccount");
            if (null != epdmDataModelPreset) {
                Map<String, String> refMap = DataModelPresetHelper.qryRefShowNameMulti(epdmDataModelPreset, valueSet);
                for (int i = 0; i < entry.size(); i++) {
                    String strVal = ((DynamicObject) entry.get(i)).getString("account");
                    ((DynamicObject) entry.get(i)).set(ACCOUNT_NAME, refMap.get(strVal));
                }
            }
        }
    }

    /**
     * 更新币种的基础属性
     *
     * @param entry         分录
     * @param baseDataField 基础数据字段
     * @param textField     文本字段
     */
    public void updateCurrency(DynamicObjectCollection entry, String baseDataField, String textField) {
        // Collects each row's currency text, null included, so the set is empty only when the
        // entry has no rows.
        Set<String> currSet = new HashSet<>(16);
        for (DynamicObject row : entry) {
            currSet.add(row.getString(textField));
        }
        if (currSet.isEmpty()) {
            return;
        }
        // One "in" query loads every needed currency; rows whose text matches none keep their
        // current base-data value.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_currency",
                "id,number,name,amtprecision,priceprecision,sign,isshowsign", new QFilter[]{new QFilter("number",
                        "in", currSet)});
        if (load == null || load.length == 0) {
            return;
        }
        Map<String, DynamicObject> baseCurrMap = new HashMap<>(16);
        for (DynamicObject baseCurr : load) {
            baseCurrMap.put(baseCurr.getString("number"), baseCurr);
        }
        for (DynamicObject row : entry) {
            if (baseCurrMap.containsKey(row.getString(textField))) {
                row.set(baseDataField, baseCurrMap.get(row.getString(textField)));
            }
        }

    }


    /**
     * 更新分录列字段名称
     */
    public void updateEntryColName() {
        // Keys are field names without "f", used directly as grid column keys.
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            EntryGrid grid = this.view.getControl(TREE_ENTITY);
            grid.setColumnProperty(entry.getKey(), "header", new LocaleString(entry.getValue()));

        }
    }

    /**
     * 根据模板填充单据
     *
     * @param tempId    模板内码
     * @param dataModel 页面模型
     */
    public void fillByTemplate(Object tempId, IDataModel dataModel) {
        // Copies every property of epdm_voucherbase from the loaded template, except id and
        // localized properties, into the model.
        MainEntityType voucherBaseType = MetadataServiceHelper.getDataEntityType("epdm_voucherbase");
        DataEntityPropertyCollection properties = voucherBaseType.getProperties();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(tempId, "epdm_vouchertemplate");

        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof DynamicLocaleProperty) {
                continue;
            }

            // Entries are cleared first, so row i created here is index i when the values are
            // written; id and seq are left to the new row.
            if (property instanceof EntryProp) {
                dataModel.deleteEntryData(name);
                DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(name);
                DynamicObjectType propertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entityProperties = propertyType.getProperties();

                for (int i = 0; i < collection.size(); i++) {
                    dataModel.createNewEntryRow(name);
                    for (IDataEntityProperty entityProperty : entityProperties) {
                        String entityPName = entityProperty.getName();
                        if ("id".equals(entityPName) || "seq".equals(entityPName)) {
                            continue;
                        }
                        dataModel.setValue(entityPName, ((DynamicObject) collection.get(i)).get(entityPName), i);
                    }
                    // Currency is written again after the row's other fields, so each row ends
                    // with the template's currency.
                    dataModel.setValue(CURRENCY, ((DynamicObject) collection.get(i)).get(CURRENCY), i);
                }
            } else {
                dataModel.setValue(name, dynamicObject.get(name));
            }
        }
        // The summary is rebuilt after filling, since template rows bring their own dim values.
        updateAccounting(dataModel.getEntryEntity(TREE_ENTITY));
    }

    /**
     * For each model → display pair ("org" → "orgrefshow"), writes the display name into the
     * display field when the model field's alias has a preset and the display property exists; the
     * model field keeps its code.
     */
    public void transferRefFieldByTextShow(IDataModel dataModel) {
        MainEntityType voucherType = view.getModel().getDataEntityType();
        for (Map.Entry<String, String> entry : textShowFieldMap.entrySet()) {
            String modelField = entry.getKey();
            IDataEntityProperty dataEntityProperty = voucherType.getProperty(modelField);
            EPDMDataModelPreset epdmDataModelPreset = null != dataEntityProperty ?
                    dimToPreset.get(dataEntityProperty.getAlias()) : null;
            if (epdmDataModelPreset != null && voucherType.getProperty(entry.getValue()) != null) {
                String showName = DataModelPresetHelper.qryRefShowName(epdmDataModelPreset,
                        D.s(dataModel.getValue(modelField)));
                dataModel.setValue(entry.getValue(), showName);
            }
        }
    }



    /**
     * Applies only to the epdm_voucher form and to a field with a display counterpart, i.e. org; a
     * non-hyperlink open always hides the display field and leaves the base data alone.
     */
    public void changeBaseDataAndRefShow(String baseData,DynamicObjectCollection baseDataValue){
        String textField = baseData.replace("basedata", "");
        String refshow = textShowFieldMap.get(textField);
        if(view.getFormShowParameter().getFormId().equals("epdm_voucher")&&StringUtils.isNotEmpty(refshow)){
            if (EPMDVoucherConstant.OpenType.HYPER_LINK.name().equals(view.getFormShowParameter().getCustomParam("openType"))) {
                // Starts from the recorded visibility, false when nothing was recorded.
                boolean baseDataVisible = Objects.equals(Boolean.TRUE, baseDataFieldVisibleMap.get(baseData));
                boolean refshowVisible = false;
                MainEntityType voucherType =  view.getModel().getDataEntityType();
                if( voucherType.getProperty(refshow) != null ) {
                    // In ADDNEW, with the display property present, the display field shows
                    // exactly when no base-data record was found, and the base-data control shows
                    // otherwise.
                    if (OperationStatus.ADDNEW == this.getOperationStatus()) {
                        refshowVisible = CollectionUtils.isEmpty(baseDataValue);
                        baseDataVisible = !refshowVisible;
                    }
                }
                if( voucherType.getProperty(refshow) != null ) {
                    view.setVisible(refshowVisible, new String[]{refshow});
                }
                view.setVisible(baseDataVisible, new String[]{baseData});
                // The result is recorded, so getBaseDataFieldVisible can return it later in
                // ADDNEW.
                baseDataFieldVisibleMap.put(baseData,baseDataVisible);
            }else{
                view.setVisible(false, new String[]{refshow});
            }
        }
    }

    public void setVisibleForBaseData(String textField,String baseDataField,Boolean baseDataVisible){
        // For a hyperlink-opened voucher and the org field, visibility is only recorded and later
        // applied by changeBaseDataAndRefShow; otherwise it is applied at once.
        if(view.getFormShowParameter().getFormId().equals("epdm_voucher") && textShowFieldMap.containsKey(textField)
                && EPMDVoucherConstant.OpenType.HYPER_LINK.name().equals(view.getFormShowParameter().getCustomParam("openType")) ){
            baseDataFieldVisibleMap.put(baseDataField, baseDataVisible);
        }else{
            view.setVisible(baseDataVisible, new String[]{baseDataField});
        }
    }

    public boolean getBaseDataFieldVisible(String baseData, boolean def){
        Boolean visible = baseDataFieldVisibleMap.get(baseData);
        // The recorded value is used only in ADDNEW and when one exists; otherwise the caller's
        // default is returned.
        return null != visible && OperationStatus.ADDNEW == this.getOperationStatus() ? visible : def;
    }

    /**
     * Reverse lookup: when field is a display field such as "orgrefshow", the same String value is
     * written to its source field "org"; non-String values are ignored.
     */
    public void setValueByRefshowClosedCallBack(String field,Object value){
        if(value instanceof String){
            Map.Entry<String, String> entry = textShowFieldMap.entrySet().stream()
                    .filter(e -> Objects.equals(e.getValue(), field)).findFirst().orElseGet(()->null);
            if(null != entry){
                view.getModel().setValue(entry.getKey(),value);
            }
        }
    }





}
