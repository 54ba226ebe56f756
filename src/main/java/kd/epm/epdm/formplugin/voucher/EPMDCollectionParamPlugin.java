/*
 * Builds a form at run time with one required text field for each entry of the "fields" custom
 * parameter, a map from field key to display name. The fields are prefilled from the "values"
 * parameter, and getData hands the entered values back. getEntityType and initParamArea both add a
 * text property for each key missing from the entity type, the first on a clone of the form's type
 * and the second on the live model's type. initParamArea also lays the fields out in a flex panel
 * rendered into "param_area", and onGetControl supplies a TextEdit for each dynamic key so the
 * view can bind input to it.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

public class EPMDCollectionParamPlugin extends AbstractBasePlugIn implements SubPagePlugin {
    /**
     * Container key whose control metadata is replaced by the generated flex panel.
     */
    public static final String PARAM_AREA = "param_area";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化参数区域
        this.initParamArea();
        // 初始化参数
        Map<String, IDataEntityProperty> fields = this.getModel().getDataEntityType().getAllFields();
        // This runs after initParamArea, so the dynamic fields already exist in the model; values
        // whose key is not a model field are ignored.
        Map<String, String> valueMap = this.getDynamicValues();
        valueMap.forEach((k, v) -> {
            if (fields.containsKey(k)) {
                this.getModel().setValue(k, v);
                this.getView().updateView(k);
            }
        });
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The clone is registered as the form's entity type even when there are no dynamic
            // fields, and only the clone receives the new properties.
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            Map<String, Object> fieldKey2Name = this.getDynamicField();
            if (fieldKey2Name.isEmpty()) {
                return;
            }
            this.updateEntityTypeAndMetadata(fieldKey2Name, () -> copy);
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a business error carrying the original message.
            throw new KDBizException(ex, new ErrorCode("kd.epm.epdm.formplugin.voucher.EPMDCollectionParamPlugin.getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        Map<String, Object> dynamicField = this.getDynamicField();
        // Controls are created only for keys listed in "fields"; every other key keeps its default
        // lookup.
        if (dynamicField.containsKey(ctrlKey)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.setDraggable(false);
            edit.setDroppable(true);
            e.setControl(edit);
        }
    }

    @Override
    public Map<String, Object> getData() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object> dynamicField = this.getDynamicField();
        Map<String, Object> rs = new HashMap<>(dynamicField.size());
        dynamicField.forEach((k, v) -> {
            // Values are read with the lower-cased key, while the result keeps the key exactly as
            // it was passed in.
            String key = k.toLowerCase(Locale.ROOT);
            Object value = dataEntity.get(key);
            // A null or empty-string value stops collection with an error naming the field's
            // display name; for example, a field titled Period left blank fails with the message
            // for Period.
            if (value != null && !"".equals(value)) {
                rs.put(k, value);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能为空。", "EPMDCollectionParamPlugin_1",
                        "epm-epml-formplugin", new Object[]{}), v.toString()));
            }
        });
        return rs;
    }

    private void initParamArea() {
        IFormView view = this.getView();
        Map<String, Object> fieldKey2Name = this.getDynamicField();
        if (fieldKey2Name.isEmpty()) {
            return;
        }
        // The model's entity type must hold the properties before the panel is shown, so this step
        // runs before the controls are built.
        this.updateEntityTypeAndMetadata(fieldKey2Name, () -> view.getModel().getDataEntityType());
        String flexArea = PARAM_AREA;
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexArea);
        this.addToFront(flexPanelAp, fieldKey2Name);
        Map<String, Object> control = flexPanelAp.createControl();
        // The view's metadata under param_area is replaced by the new panel's control map.
        view.updateControlMetadata(flexArea, control);
    }

    private Map<String, Object> getDynamicField() {
        return (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("fields");
    }

    private Map<String, String> getDynamicValues() {
        return (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("values");
    }

    private void updateEntityTypeAndMetadata(Map<String, Object> fieldKey2Name, Supplier<MainEntityType> getMainEntityTypeFunc) {
        MainEntityType mainEntityType = getMainEntityTypeFunc.get();
        EntityMetadata entityMetadata = this.getRuntimeMetadata(mainEntityType);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Keys already present as properties are skipped, so repeated calls for the same type add
        // nothing twice.
        fieldKey2Name.keySet().stream().filter((fieldKey) -> {
            return !properties.containsKey(fieldKey);
        }).forEach((fieldKey) -> {
            this.updateEntityTypeAndMetadata(mainEntityType, entityMetadata, fieldKey);
        });
    }

    public void addToFront(FlexPanelAp flexPanelAp, Map<String, Object> fieldKey2Name) {
        // Each key gets a required text field whose field id and key both equal the key, titled
        // with its display name and appended to the panel in map iteration order.
        fieldKey2Name.forEach((key, name) -> {
            TextField textField = new TextField();
            textField.setEditStyle(0);
            textField.setId(key);
            textField.setKey(key);
            textField.setMustInput(true);
            FieldAp controlField = new FieldAp();
            controlField.setField(textField);
            controlField.setFireUpdEvt(true);
            controlField.setName(new LocaleString(name.toString()));
            controlField.setKey(key);
            controlField.setId(key);
            controlField.setShowTitle(true);
            controlField.setLock(null);
            this.setDefaultStyle(controlField);
            controlField.setFieldStyle(0);
            flexPanelAp.getItems().add(controlField);
        });
    }

    public void setDefaultStyle(ControlAp<?> f7Field) {
        // Every generated field is left-aligned, 210px wide, uses font size 12 and gets a fresh
        // empty Style.
        f7Field.setTextAlign("left");
        f7Field.setHeight(new LocaleString("40px"));
        f7Field.setWidth(new LocaleString("210px"));
        if (f7Field.getHeight() != null) {
            f7Field.setHeight(null);
        } else {
            f7Field.setHeight(new LocaleString("40px"));
        }

        f7Field.setFontSize(12);
        f7Field.setStyle(this.getStyle());
    }

    private Style getStyle() {
        return new Style();
    }

    private EntityMetadata getRuntimeMetadata(MainEntityType mainEntityType) {
        // Finds the form's runtime metadata by the entity type's name, then loads the entity
        // metadata that form points to.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        return (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
    }

    private void updateEntityTypeAndMetadata(MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(false);
        targetEntity.addProperty(textProp);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        // The TextField is added to the entity metadata only when that metadata was found; the
        // property is added to the type in every case.
        if (entityMeta != null) {
            textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
    }


}
