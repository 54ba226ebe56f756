/*
 * Builds and maintains the two mirrored entry grids of a reconciliation difference form, whose
 * columns carry the prefixes "my_" and "op_". It creates entry columns from field definitions,
 * fills rows from query rows, turns base-data keys into display names, and locks or hides cells
 * according to each row's state. Each base-data field keeps its business key in a hidden per-row
 * "basedatamap" JSON column, while the visible cell shows a resolved name. fillEntryData writes
 * those keys, fillBaseDataShowName later converts them to names, and setRowData keeps both columns
 * in step when a value is set. Scene, template and check record come from the form custom
 * parameters scenarioId, checkTmplId and checkId, and are loaded again on every call.
 */
package kd.epm.epdm.formplugin.check.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;

/**
 * 凭证对账插件
 **/
public class AbstractCheckDiffPlugin extends AbstractBaseFormPlugin implements EntryGridBindDataListener, DynamicPage, MainPage {
    /**
     * Page cache key prefix. When propertyChanged is set, setRowData stores "true" under prefix +
     * field key + row index, for example "setRowData_my_basedatamap2" for row 2 of the my_ entry.
     */
    public static final String SET_ROW_DATA_PREFIX = "setRowData_";
    /**
     * Helper columns that lockEntryData hides for each prefix. sourceid marks temporary records
     * and basedatamap holds the JSON of base-data keys.
     */
    public static final List<String> hideFieldList = Arrays.asList("dseq", "id", "sourceid", "basedatamap", BaseDataFieldEnum.VOUCHER_FIELD_FMDESCRIPTION.getField(), BaseDataFieldEnum.VOUCHER_FIELD_FBILLSTATUS.getField());
    /**
     * Amount fields. On rows that are not temporary they stay editable while unconfirmed, and
     * fillEntryData reads them as BigDecimal.
     */
    public static final List<String> amountFieldList = Arrays.asList(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField(), BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField(), BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());

    @Override
    public void initialize() {
        super.initialize();
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // Entity type building is handed to getDynamicEntityType so the model can carry the
        // entries that are created at runtime.
        getDynamicEntityType(e);
    }

    public void onGetControl(OnGetControlArgs e) {
        DynamicPage.super.getDynamicControl(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Lists both the "my_" and the "op_" column key for every base-data field of the current scene
     * and template; a field "account" yields "my_account" and "op_account". The helper is queried
     * again on each call.
     */
    protected List<String> getClickKeys() {
        List<String> result = new ArrayList<>(16);
        CheckDiffProcessHelper.getBaseEntityField(getSceneId(), getCheckTmplId()).forEach((key, field) -> {
            result.add("my_" + field.getField());
            result.add("op_" + field.getField());
        });
        return result;
    }

    /**
     * 创建分录模型
     *
     * @param myentryentity 分录标识
     * @param fields        分录字段
     * @param prefix        分录前缀，用于区分我方和对方分录
     * @param page          页面div
     */
    protected void createEntityPage(String myentryentity, List<Field> fields, String prefix, Page page) {
        DynamicEntry myentry = new DynamicEntry(myentryentity);
        myentry.getEntryAp().setShowSeq(true);
        //创建分录字段
        fields.forEach(field -> {
            // The "diff" field always becomes a combo whose options come from getCheckDiffCombo,
            // instead of using the data-type mapping.
            if ("diff".equals(field.getField())) {
                ComboEditElement comboEditElement = new ComboEditElement(prefix + field.getField(), field.getContent().getLocaleValue(), getCheckDiffCombo());
                comboEditElement.setFontSize(12);
                comboEditElement.setMustinput(false);
                myentry.addElement(comboEditElement);
            } else {
                // Other fields get their element class from getFieldClassType, keyed by data type;
                // the element's sign is prefix + field name, which is what getClickKeys returns.
                Element element = getDynamicElememt(field.getContent().getLocaleValue(), prefix + field.getField(), "", getFieldClassType(field));
                element.setFontSize(12);
                if (element instanceof TextEditElement) {
                    //基础资料字段使用带按钮的编辑样式(2)，其他为普通样式(0)
                    ((TextEditElement) element).setEditStyle(getClickKeys().contains(element.getSign()) ? 2 : 0);
                    ((TextEditElement) element).setTextBtnIcon("kdfont kdfont-f");
                }
                // Decimal cells show no trailing zero scale.
                if (element instanceof DecimalEditElement) {
                    ((DecimalEditElement) element).setNoDisplayScaleZero(true);
                }
                myentry.addElement(element);
            }
        });
        //创建基础资料存储字段，用于保存基础资料选中的对象主键值
        Element baseDataElememt = getDynamicElememt("basedatamap", prefix + "basedatamap", "", TextEditElement.class);
        myentry.addElement(baseDataElememt);
        page.addEntry(myentry);
    }

    /**
     * 临时对账记录未确认时锁定字段以外可编辑，已确认时全部不可编辑
     * 非临时对账记录仅所记金额、差异来源在未确认时可编辑
     * 隐藏辅助字段
     */
    protected void lockEntryData(String entryEntityKey, String prefix) {
        // With a null or empty entry the row locking is skipped, but the helper columns are still
        // hidden below.
        DynamicObjectCollection dyns = getModel().getEntryEntity(entryEntityKey);
        if (dyns != null && !dyns.isEmpty()) {
            List<String> lockedField = getLockFieldForTempData();
            List<Field> fields = CheckDiffProcessHelper.getEntryFieldByParam(this.getSceneId(), getCheckTmplId());
            for (int index = 0; index < dyns.size(); index++) {
                DynamicObject rowDyn = dyns.get(index);
                // A nonzero sourceid marks a temporary reconciliation record.
                boolean isTempDate = rowDyn.getLong(prefix + "sourceid") != 0;
                // Compared by name, because fillEntryData writes the enum name and not the code
                // into the cell.
                boolean isUnconfirm = CheckStatusEnum.getByName(rowDyn.getString(prefix + "checkstatus")) == CheckStatusEnum.unConfirm;
                for (Field field : fields) {
                    if (isTempDate) {//如果是临时对账记录，则部分字段不可编辑
                        if (isUnconfirm)
                            //没有确认的数据，特定字段不可编辑，其他字段可编辑
                            getView().setEnable(!lockedField.contains(field.getField()), index, prefix + field.getField());
                        else
                            //已确认的数据，所有字段不可编辑
                            getView().setEnable(false, index, prefix + field.getField());
                    } else {//如果不是临时对账记录，则所记金额、差异来源可编辑
                        // Rows that are not temporary keep only the amount fields, diff and
                        // diffetc editable, and only while unconfirmed.
                        if (amountFieldList.contains(field.getField()) || "diff".equals(field.getField()) || "diffetc".equals(field.getField()))
                            getView().setEnable(isUnconfirm, index, prefix + field.getField());
                        else
                            getView().setEnable(false, index, prefix + field.getField());
                    }
                }
            }
        }
        // Hiding works per column, not per row, so it runs once for each prefix whether or not
        // rows exist.
        hideFieldList.forEach(field -> {
            getView().setVisible(false, prefix + field);
        });
    }

    protected int fillEntryData(String myentryentity, int myIndex, List<Field> fields, String prefix, Row detailDyn) {
        // checkstatus and confirmtype arrive as codes and are shown as enum names.
        CheckStatusEnum checkStatusEnum = CheckStatusEnum.getByCode(detailDyn.getString("checkstatus"));
        CheckConfirmTypeEnum checkConfirmTypeEnum = CheckConfirmTypeEnum.getByCode(detailDyn.getString("confirmtype"));
        // Inserts a new row at myIndex and returns myIndex + 1 so callers can chain calls; a call
        // with 0 fills row 0 and returns 1.
        getModel().insertEntryRow(myentryentity, myIndex);
        Map<String, String> baseDataMap = new HashMap<>(16);
        for (Field f : fields) {
            if ("checkstatus".equals(f.getField())) {
                getModel().setValue(prefix + f.getField(), checkStatusEnum.getName(), myIndex);
            } else if ("confirmtype".equals(f.getField())) {
                getModel().setValue(prefix + f.getField(), checkConfirmTypeEnum.getName(), myIndex);
            } else if ("diff".equals(f.getField())) {
                // diff is stored as a long in which 0 means no source, so it is set to null to
                // leave the combo empty; any other value is written as its string, which matches
                // the id values of the combo items.
                if (detailDyn.getLong(f.getField()) == 0) {//对于0为空，整数表示的下拉列表，如果是0则赋null
                    getModel().setValue(prefix + f.getField(), null, myIndex);
                } else {
                    getModel().setValue(prefix + f.getField(), detailDyn.getString(f.getField()), myIndex);
                }
            } else if (amountFieldList.contains(f.getField())) {
                getModel().setValue(prefix + f.getField(), detailDyn.getBigDecimal(f.getField()), myIndex);
            } else if (CheckDiffProcessHelper.getBaseEntityField(getSceneId(), getCheckTmplId()).containsKey(f.getField())) {
                baseDataMap.put(prefix + f.getField(), detailDyn.getString(f.getField()));//存储基础资料的业务主键
            } else {
                getModel().setValue(prefix + f.getField(), detailDyn.get(f.getField()), myIndex);
            }
        }
        // The map is written even when it is empty (as "{}"), so every filled row has parseable
        // basedatamap JSON.
        getModel().setValue(prefix + "basedatamap", ObjectSerialUtil.toJson(baseDataMap), myIndex);
        myIndex++;
        return myIndex;
    }

    protected void fillBaseDataShowName(String entryEntityKey, String prefix) {
        SceneInfo sceneInfo = getSceneInfo();
        if (sceneInfo != null) {
            // Collects the parsed key map of each row; a row with blank basedatamap gets an empty
            // map, so every row index is present.
            Map<Integer, Map<String, Object>> allRowDataMap = new HashMap<Integer, Map<String, Object>>(16);//所有主键数据，用于批量填充
            for (int rowIndex = 0; rowIndex < getModel().getEntryEntity(entryEntityKey).size(); rowIndex++) {
                Map<String, Object> rowDataMap = new HashMap<String, Object>(16);
                String dataSeril = (String) getModel().getValue(prefix + "basedatamap", rowIndex);
                if (!StringUtils.isBlank(dataSeril)) {
                    rowDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
                }
                allRowDataMap.put(rowIndex, rowDataMap);
            }
            //批量查询基础资料
            if (!allRowDataMap.isEmpty()) {
                // Resolves names one field at a time with one batch call across all rows, so there
                // are as many lookups as base-data fields rather than rows × fields.
                CheckDiffProcessHelper.getBaseEntityField(this.getSceneId(), getCheckTmplId()).keySet().forEach(field -> {
                    Map<Integer, MultiDimF7Result> rowDataMap = new HashMap<>();
                    allRowDataMap.forEach((rowIndex, rowData) -> {
                        MultiDimF7Result multiDimF7Result = new MultiDimF7Result();
                        DimParamter dimParamter = new DimParamter();
                        // A row with no key for this field is sent with an empty reference number,
                        // and whatever name comes back still overwrites that row's cell.
                        dimParamter.setRefNumber(rowData.get(prefix + field) != null ? rowData.get(prefix + field).toString() : "");
                        multiDimF7Result.addSelectRangeScope(field, dimParamter);
                        rowDataMap.put(rowIndex, multiDimF7Result);
                    });
                    //批量填充引用维度显示名称
                    CheckF7Util.fillMultiDimF7ResultShowName(sceneInfo.getPkId(), sceneInfo.getOrgStructPlan(),
                            rowDataMap.values());
                    //设置显示名称
                    rowDataMap.forEach((rowIndex, multiDimF7Result) -> {
                        String showName = multiDimF7Result.getDimParamter(field).getShowname();
                        getModel().setValue(prefix + field, showName, rowIndex.intValue());
                    });
                });
            }
        }
    }

    protected void setRowData(String key, Object value, String showName, int selRowIndex, boolean propertyChanged) {
        // Any key not starting with "my_" is treated as belonging to the "op_" entry.
        String prefix = key.startsWith("my_") ? "my_" : "op_";
        if (propertyChanged) {
            // Each flag is put into the page cache before the matching setValue call, so it is
            // already there when the value changes.
            getPageCache().put(SET_ROW_DATA_PREFIX + key + selRowIndex, "true");
        }
        // The visible cell gets the display name, while the raw value goes into the row's
        // basedatamap under the full column key.
        getModel().setValue(key, showName, selRowIndex);
        //更新基础资料缓存
        Map<String, Object> dataMap = new HashMap<>(16);
        String dataSeril = (String) getModel().getValue(prefix + "basedatamap", selRowIndex);
        if (!StringUtils.isBlank(dataSeril)) {
            // Existing keys for other fields in the row are kept; only this key is added or
            // replaced.
            dataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
        }
        dataMap.put(key, value);
        if (propertyChanged) {
            getPageCache().put(SET_ROW_DATA_PREFIX + prefix + "basedatamap" + selRowIndex, "true");
        }
        getModel().setValue(prefix + "basedatamap", ObjectSerialUtil.toJson(dataMap), selRowIndex);
    }

    /**
     * 通用的设置行数据，在需要设置基础资料值时，如有辅助核算的单据和科目
     */
    protected void setRowData(String key, Object value, int selRowIndex, boolean isCheckData) {
        SceneInfo sceneInfo = getSceneInfo();
        // The field name is the text after the first underscore, so "my_account" gives "account";
        // a key without an underscore is used whole.
        String field = key.split("_").length > 1 ? key.split("_")[1] : key;
        Map<String, Field> baseEntityFields = CheckDiffProcessHelper.getBaseEntityField(getSceneId(), getCheckTmplId());
        // Non-base-data fields, null values, or a missing scene take the direct setValue branch
        // below.
        if (sceneInfo != null && baseEntityFields.containsKey(field) && value != null) {
            //字段是基础资料字段，尝试查询基础资料名称
            String showName = CheckF7Util.qryRefShowName(sceneInfo.getPkId(), sceneInfo.getOrgStructPlan(),
                    baseEntityFields.get(field), value.toString());
            //如果是校验数据调用则根据有没有查询到进行赋值
            if (isCheckData) {
                // In check mode an unresolved key only clears the visible cell; the row's
                // basedatamap is left unchanged.
                if (showName != null)//找不到值不设置
                    setRowData(key, value, showName, selRowIndex, false);
                else//主键数据不正确，是无法设置该基础资料数据的，所以其值需要清除掉
                    getModel().setValue(key, "", selRowIndex);
            } else {
                // Outside check mode an unresolved key is shown as the key itself and still stored
                // in basedatamap.
                showName = showName == null ? value.toString() : showName;//找不到则使用主键
                setRowData(key, value, showName, selRowIndex, false);
            }
        } else {
            getModel().setValue(key, value, selRowIndex);
        }
    }

    /**
     * 临时对账记录中不可编辑的字段：编码、状态、确认方式、期间、币别及模板中的主体和对账维度
     */
    protected List<String> getLockFieldForTempData() {
        // Without a template only the five fixed fields are returned; with one, the entity fields
        // of both sides and all check dimensions are added.
        CheckTmpl checkTmpl = getCheckTmpl();
        List<String> lockFields = new ArrayList<>(16);
        lockFields.add("chknumber");
        lockFields.add("checkstatus");
        lockFields.add("confirmtype");
        lockFields.add(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField());
        lockFields.add(BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField());
        if (checkTmpl != null) {
            lockFields.add(checkTmpl.getMyEntityField());
            lockFields.add(checkTmpl.getOpEntityField());
            lockFields.addAll(checkTmpl.getCheckdims());
        }
        return lockFields;
    }

    protected List<DynamicObject> getSelectedEntryRows(String entryKey) {
        List<DynamicObject> selectRowCollection = new ArrayList<>();
        EntryGrid entryGrid = (EntryGrid) getControl(entryKey);
        // Rows are returned in the order the grid reports its selection; with no selection the
        // list is empty.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0)
            Arrays.stream(selectRows).forEach(index -> selectRowCollection.add(this.getModel().getEntryRowEntity(entryKey, index)));
        return selectRowCollection;
    }

    /**
     * 差异来源下拉选项
     */
    protected List<ComboItem> getCheckDiffCombo() {
        // The result is kept in ThreadCache under "getCheckDiffCombo", so the difference types are
        // queried once per thread cache lifetime. The filter 1 = 1 selects every row, and each
        // item's value is the id as a string.
        return (List<ComboItem>) ThreadCache.get("getCheckDiffCombo", () -> {
            return QueryServiceHelper.query("epml_checkdifftype", "id,name",
                            new QFilter[]{new QFilter("1", "=", 1)}).stream()
                    .map(item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id")))
                    .collect(Collectors.toList());
        });
    }

    protected Class getFieldClassType(Field field) {
        // Maps the column data type to an editor class; "bigdecimal" gives DecimalEditElement,
        // "boolean" a combo, and any unknown type falls back to a text editor.
        switch (field.getDataType()) {
            case "varchar":
            case "text":
                return TextEditElement.class;
            case "integer":
                return IntegerEditElement.class;
            case "decimal":
            case "bigdecimal":
                return DecimalEditElement.class;
            case "long":
                return LongEditElement.class;
            case "boolean":
                return ComboEditElement.class;
            case "datetime":
                return DateTimeElement.class;
            default:
                return TextEditElement.class;

        }
    }

    protected void showAccountF7(String key) {
        SceneInfo sceneInfo = getSceneInfo();
        CheckTmpl checkTmpl = getCheckTmpl();
        // Does nothing when the scene or template cannot be loaded.
        if (sceneInfo != null && checkTmpl != null) {
            //根据对账模板的对账类型取科目类型
            QFilter qFilter = new QFilter("accounttype", "in",
                    CheckRecordHelper.getAccountTypes(checkTmpl.getChecktype()).stream().map(AccountTypeEnum::getCode).collect(Collectors.toSet()));
            // The close callback carries the column key, so the selected account can be routed
            // back to that column.
            CheckRecordHelper.showAccountF7(sceneInfo, qFilter, new ArrayList<>(8), false, new CloseCallBack(this, key), this.getView());
        }
    }


    protected Row getCheckSumDyn() {
        // Loads the checksum record whose id is the checkId parameter.
        Long checkId = IDUtils.toLong2(getFormCustomParam("checkId"));
        Row checkSumRow = null;
        SceneInfo sceneInfo = getSceneInfo();
        if (sceneInfo != null) {
            checkSumRow = CheckDBServiceHelper.queryOne(CheckRecordHelper.getCheckBizModelQueryParam(
                    sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKSUM, new HashSet<>(), new QFilter("id", "=", checkId).toArray()));
        }
        // A missing scene also leaves the row null, so it reports the same "deleted, refresh the
        // list" error as a deleted record.
        if (checkSumRow == null)
            throw new KDBizException(ResManager.loadKDString("数据已被删除，请刷新对账报告列表后重试。", "AbstractCheckDiffPlugin_1", "epm-epml-formplugin", new Object[0]));
        return checkSumRow;
    }

    protected SceneInfo getSceneInfo() {
        // No caching here; each call reads the parameter and loads the scene again.
        Long scenarioId = IDUtils.toLong2(getFormCustomParam("scenarioId"));
        return CheckSceneServiceHelper.loadSceneInfo(scenarioId);
    }

    protected CheckTmpl getCheckTmpl() {
        Long checkTmplId = IDUtils.toLong2(getFormCustomParam("checkTmplId"));
        return CheckTmplHelper.getCheckTmpl(checkTmplId);
    }

    protected Long getSceneId() {
        return IDUtils.toLong2(getFormCustomParam("scenarioId"));
    }

    protected Long getCheckTmplId() {
        return IDUtils.toLong2(getFormCustomParam("checkTmplId"));
    }

    protected CheckContext getCheckContext() {
        // Bundles freshly loaded scene and template; either may be null if loading finds nothing.
        CheckContext _ctx = new CheckContext();
        _ctx.setSceneInfo(getSceneInfo());
        _ctx.setCheckTmpl(getCheckTmpl());
        return _ctx;
    }
}
