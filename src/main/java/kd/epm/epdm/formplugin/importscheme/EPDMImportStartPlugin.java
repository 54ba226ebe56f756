/*
 * Runs the form that starts a data import. The user picks an import scheme from a lookup filtered
 * by the caller's data model, uploads a data file and chooses an import type. The OK button checks
 * that all three are present and passes them as a map to EPDMImportLogHelper.openImporting. State
 * is kept in the model fields importscheme, keyfields, filename, filepath and importtype.
 * Visibility of the upload, upload-success and tips panels is switched as that state changes, and
 * keyfields is recomputed whenever a scheme is set.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.importscheme.EPDMImportLogHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;

//数据引入
public class EPDMImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * One key serves as the model field, the lookup control, the custom parameter read on creation
     * and the map key built in getParams.
     */
    private static final String IMPORT_SCHEME = "importscheme";

    /**
     * FILE_PATH and IMPORT_TYPE also act as keys of the map returned by getParams.
     */
    public static final String FILE_PATH = "filepath";       //附件路径
    private static final String BTN_OK = "btnok";
    public static final String BTN_RESETFILE = "btnresetfile";
    public static final String BTN_CLOSETIPS = "btnclosetips";
    public static final String IMPORT_TYPE = "importtype";

    @Override
    public void initialize() {
        super.initialize();
        // Only these keys are registered, so only these buttons reach click.
        this.addClickListeners(new String[]{EPDMImportStartPlugin.BTN_CLOSETIPS, EPDMImportStartPlugin.BTN_RESETFILE, BTN_OK});
        //上传初始化
        Image upload = (Image) this.getControl("btnupload");
        // Registers this plugin as the upload listener, so afterUpload receives the uploaded file.
        upload.addUploadListener(this);

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit importScheme = this.getControl(IMPORT_SCHEME);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The datamodel parameter is read once and captured by the lambda. The model filter is
        // added only when it is a Number, while the billstatus filter is always added.
        Object param = parameter.getCustomParam("datamodel");
        importScheme.addBeforeF7SelectListener(event -> {
            // 增加数据过滤条件
            List<QFilter> customQFilters = event.getCustomQFilters();
            if (param instanceof Number) {
                customQFilters.add(new QFilter("datamodel", "=", param));
            }
            customQFilters.add(new QFilter("billstatus", "=", EPDMImportSchemeConstant.BillStatus.B.name()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object importScheme = parameter.getCustomParam("importscheme");
        // The scheme must be set before keyfields, because queryKeyFieldNames reads the scheme
        // back from the model and returns "" when it is null.
        this.getModel().setValue(IMPORT_SCHEME, importScheme);
        getModel().setValue("keyfields", queryKeyFieldNames()); // 关键字段
        Object param = parameter.getCustomParam("datamodel");
        Object source = parameter.getCustomParam("source");
        // When the source is "emr" the preselected scheme is locked so it cannot be changed.
        if (!ObjectUtils.isEmpty(source) && "emr".equals(source.toString())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{IMPORT_SCHEME});
        }
        Label label = this.getControl("title");
        // The title is chosen by equals against preset ids. A datamodel of another type or value
        // falls through to the EPM库 label.
        if (DataModelPresetEnum.T_EPM_BALANCE.getId().equals(param)) {
            label.setText(ResManager.loadKDString("余额", "EPDMImportStartPlugin_1", "epm-epml-formplugin", new Object[0]));
        } else if (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(param)) {
            label.setText(ResManager.loadKDString("凭证", "EPDMImportStartPlugin_2", "epm-epml-formplugin", new Object[0]));
        } else {
            label.setText(ResManager.loadKDString("EPM库", "EPDMImportStartPlugin_3", "epm-epml-formplugin", new Object[0]));
        }
        // The tips panel starts hidden. setImportStartTypeTip shows it only for the two update
        // import types.
        showUpdateTips(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The form starts in the not-uploaded state, with the upload panel visible and the success
        // panel hidden.
        uploadState(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof  Button){
            Button btOK = (Button) evt.getSource();
            String key = btOK.getKey();
            if (BTN_OK.equals(key)) {
                // getParams throws KDBizException when an input is missing, so openImporting is
                // only reached with a complete map.
                EPDMImportLogHelper.openImporting(this.getView(), this.getParams());
            } else if(BTN_RESETFILE.equals(key)){
                // Clearing both name and path makes a later OK fail the file check until a new
                // upload, and brings back the upload panel.
                this.getModel().setValue("filename",null);
                this.getModel().setValue("filepath",null);
                uploadState(false);
            } else if (BTN_CLOSETIPS.equals(key)) {
                showUpdateTips(Boolean.FALSE);
            }
        }
    }

    private void showUpdateTips(boolean isVisible) {
        this.getView().setVisible(isVisible, "updatetipspanel");
    }

    private Map<String, Object> getParams() {
        // The checks run in order of type, file and scheme, and only the first missing one is
        // reported.
        String importType = (String) this.getModel().getValue(IMPORT_TYPE);
        if(StringUtils.isEmpty(importType)){
            throw new KDBizException(
                    ResManager.loadKDString("请选择一种导入类型。", "EPDMImportStartPlugin_4", "epm-epml-formplugin", new Object[0]));
        }
        String filepath = (String) this.getModel().getValue(FILE_PATH);
        if(StringUtils.isEmpty(filepath)){
            throw new KDBizException(
                    ResManager.loadKDString("请上传要导入的数据文件。", "EPDMImportStartPlugin_5", "epm-epml-formplugin", new Object[0]));
        }
        DynamicObject importScheme = (DynamicObject) this.getModel().getValue(IMPORT_SCHEME);
        if(null == importScheme){
            throw new KDBizException(
                    ResManager.loadKDString("请选择导入方案。", "EPDMImportStartPlugin_6", "epm-epml-formplugin", new Object[0]));
        }
        Map<String,Object> params=new HashMap<>();
        params.put(IMPORT_TYPE,importType);
        // The map carries only the scheme's primary key, not the scheme object.
        params.put(IMPORT_SCHEME,importScheme.getPkValue());
        params.put(FILE_PATH,filepath);
        return params;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Runs on every property change; the method itself ignores properties other than
        // importtype.
        setImportStartTypeTip(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (IMPORT_SCHEME.equals(name)) {
            // Choosing another scheme recomputes keyfields, and clearing it sets keyfields to "".
            this.getModel().setValue("keyfields", queryKeyFieldNames());
        }
    }
    @Override
    public void afterUpload(UploadEvent evt) {
        super.afterBindData(evt);
        Object[] names = evt.getNames();
        Object[] urls = evt.getUrls();
        // Only the first URL is used. The file name is the text after the last slash, so
        // ".../dir/data.xlsx" gives "data.xlsx", and a URL with no slash keeps the whole string
        // because -1 + 1 is 0.
        if (names.length > 0) {
            String url = (String)urls[0];
            getModel().setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            getModel().setValue(FILE_PATH, url);
            uploadState(true);
        }


    }

    /**
     * 已上传状态判断
     *
     * @param isUploaded 是否已上传
     */
    private void uploadState(boolean isUploaded) {
        // The two panels are always set to opposite visibility, so exactly one of them shows.
        this.getView().setVisible(isUploaded, new String[]{"filepaneluploadsuccess"});
        this.getView().setVisible(!isUploaded, new String[]{"uploadpanel"});
    }

    private String queryKeyFieldNames() {
        DynamicObject importScheme = (DynamicObject) this.getModel().getValue(IMPORT_SCHEME);
        if (null == importScheme) {
            return "";
        }
        Object pkValue = importScheme.getPkValue();
        // Selects the content column of the scheme's entry rows that are flagged as candidate
        // keys.
        String candidateKey = String.join(".", "entryentity", "iscandidatekey");
        QFBuilder qfBuilder = new QFBuilder("id", "=", pkValue).and(candidateKey, "=", true);
        String colName = String.join(".", "entryentity", "content");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epdm_importscheme", colName,
                qfBuilder.toArray());
        // Joins the contents with "+", so rows "org" and "period" give "org+period". No matching
        // rows give "".
        return dynamicObjects.stream()
                .map(dy -> dy.getString(colName))
                .reduce((a, b) -> String.join("+", a, b))
                .orElseGet(() -> "");
    }

    private void setImportStartTypeTip(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (IMPORT_TYPE.equalsIgnoreCase(propertyName)) {
            // String.valueOf turns a null value into "null", which matches no type number, so both
            // the tip and the panel are left unchanged.
            String importType = String.valueOf((Object) getModel().getValue(propertyName));
            if (EPDMImportLogConstant.ImportTypeEnum.NEW_ADD.getNumber().equals(importType)) {
                updateTipContent(ResManager.loadKDString("引入时在系统中添加全新的数据。", "EPDMImportStartPlugin_7", "epm-epml-formplugin", new Object[0]));
                // The text is still updated for NEW_ADD even though the panel is hidden, so it is
                // already correct if the panel is shown later.
                showUpdateTips(Boolean.FALSE);
            }
            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE.getNumber().equals(importType)) {
                updateTipContent(ResManager.loadKDString("引入时根据数据替换规则的唯一值定义的匹配字段，做唯一性匹配，匹配系统中已存在的唯一一条数据，对其进行数据更新。", "EPDMImportStartPlugin_8", "epm-epml-formplugin", new Object[0]));
                showUpdateTips(Boolean.TRUE);
            }
            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE_NEW.getNumber().equals(importType)) {
                updateTipContent(ResManager.loadKDString("引入时先根据更新规则，匹配系统中已存在的数据进行更新，未匹配到的数据，按添加新数据逻辑执行。", "EPDMImportStartPlugin_9", "epm-epml-formplugin", new Object[0]));
                showUpdateTips(Boolean.TRUE);
            }
        }
    }

    private void updateTipContent(String content) {
        Map<String, Object> controlMap = new HashMap<>();
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("content", content);
        controlMap.put("tips", contentMap);
        // Changes the tips metadata of the labelap control at runtime rather than setting a model
        // value.
        this.getView().updateControlMetadata("labelap", controlMap);
    }
}
