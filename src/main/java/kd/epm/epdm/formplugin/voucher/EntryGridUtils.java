/*
 * Reads and writes a user's per-entry grid column settings, and builds the default column list
 * from form metadata. Settings are stored as JSON under a key built from the form's entity id and
 * the entry key: updateUserSetting serializes a list of GridConfigurationRow and saves it for the
 * current user, and getUserConfigFieldNames parses that JSON back into the field keys of the
 * columns kept. getFieldApInfo reads the form's runtime metadata, finds the entry control by key
 * and passes its id to buildGridConfiguration, which recurses into field groups.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.epm.epbs.common.util.D;

public class EntryGridUtils {

    public static void updateUserSetting(IFormView formView,
                                         String entryId,
                                         List<GridConfigurationRow> rowList){
        String configKey = GridConfigDAO.buildUserConfigKey(formView.getEntityId(), entryId);
        // The loaded config only holds the new JSON; the setting is persisted through
        // UserConfigServiceHelper for the current user under the same key.
        UserConfig gridConfig = getUserConfig(formView,configKey);
        gridConfig.setSetting(SerializationUtils.toJsonString(rowList));
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),configKey,gridConfig.getSetting());
    }


    public static List<String> getUserConfigFieldNames(IFormView formView,String entryId) {
        List<String> fileNameList = new ArrayList<>(10);
        String configKey = GridConfigDAO.buildUserConfigKey(formView.getEntityId(), entryId);
        UserConfig gridConfig = getUserConfig(formView,configKey);
        // With no saved setting the result is an empty list, not null.
        if (StringUtils.isEmpty(gridConfig.getSetting())) {
            return fileNameList;
        }
        List<Object> settingList = (List) SerializationUtils.fromJsonString(gridConfig.getSetting(), Object.class);
        // Non-map elements are skipped; each kept map adds its "fieldKey", in stored order, when
        // D.x of its "hide" value is false.
        for (Object settingObject : settingList) {
            if (settingObject instanceof Map) {
                Map<String, Object> map = (Map) settingObject;
                if (!D.x(map.get("hide"))) {
                    fileNameList.add((String) map.get("fieldKey"));
                }
            }
        }
        return fileNameList;
    }

    /**
     * 获取用户配置
     */
    public static UserConfig getUserConfig(IFormView formView, String configKey) {
        FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
        UserConfig gridConfig = service.loadUserConfig(configKey);
        return gridConfig;
    }


    /**
     * 获取字段设置
     */
    public static List<GridConfigurationRow> getFieldApInfo(IFormView formView, String entryId) {
        Objects.requireNonNull(entryId);
        Objects.requireNonNull(formView);
        // The metadata id is found by the form's entity number, then the runtime form metadata is
        // read with it.
        String id = MetadataDao.getIdByNumber(formView.getEntityId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String entryApId = null;
        // The first EntryAp whose key equals entryId wins; if none matches, entryApId stays null,
        // and only column controls with a null parent id can pass the parent check.
        for (ControlAp<?> ctlAp : formMeta.getItems()) {
            if (ctlAp instanceof EntryAp && Objects.equals(entryId, ctlAp.getKey())) {
                entryApId = ctlAp.getId();
                break;
            }
        }
        return buildGridConfiguration(formView, formMeta.getItems(), entryApId);
    }

    private static List<GridConfigurationRow> buildGridConfiguration(
            IFormView formView,
            List<ControlAp<?>> items, String entryApId) {
        List<GridConfigurationRow> currentFields = new ArrayList<>(items.size());
        for (ControlAp<?> ctlAp : items) {
            // Keeps only column-like controls (fields, field groups, field containers, operation
            // columns) whose parent is the given entry or group.
            if (!(ctlAp instanceof EntryFieldAp
                    || ctlAp instanceof EntryFieldGroupAp
                    || ctlAp instanceof EntryFieldContainerAp
                    || ctlAp instanceof OperationColumnAp)
                    || !Objects.equals(entryApId, ctlAp.getParentId())) {
                continue;
            }
            // Controls that are hidden, or not visible in the "init" state, are left out.
            if (ctlAp.isHidden() || !ctlAp.getVisible().contains("init")) {
                continue;
            }
            int visibleValue = ctlAp.getVisibleValue();
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            // Bill views take the bill status from their BillShowParameter; other views take the
            // form status.
            int statusVal = formView instanceof BillView
                    ? ((BillShowParameter) formShowParameter).getBillStatus().getValue()
                    : formShowParameter.getStatus().getValue();
            // Each status needs its own bit in visibleValue: 0 needs 1, 1 needs 2, 2 needs 4, 4
            // needs 16, 5 needs 32, and any other status passes. For example, status 1 with
            // visibleValue 5 (bits 1 and 4) is skipped because bit 2 is clear.
            if ((statusVal == 0 && (visibleValue & 1) != 1)
                    || (statusVal == 1 && (visibleValue & 2) != 2)
                    || (statusVal == 2 && (visibleValue & 4) != 4)
                    || (statusVal == 4 && (visibleValue & 16) != 16)
                    || (statusVal == 5 && (visibleValue & 32) != 32)) {
                continue;
            }
            LocaleString name = ctlAp.getName();
            String textAlign = ctlAp.getTextAlign();
            String key = ctlAp.getKey();

            // Width comes from the first non-empty, non-percent width entry, for example "120.5px"
            // gives 120; percent-only or absent widths leave 0.
            int width = 0;
            if(ctlAp.getWidth() != null ){
                for (Map.Entry<String, String> entry : ctlAp.getWidth().entrySet()) {
                    if (StringUtils.isNotEmpty(entry.getValue()) && !entry.getValue().contains("%")) {
                        width = Integer.parseInt(entry.getValue().replace("px", "").split("\\.")[0]);
                        break;
                    }
                }
            }

            GridConfigurationRow bean = new GridConfigurationRow(name, width, textAlign, key);
            if (ctlAp instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
                // A field group recurses with its own id as the parent, so its columns become this
                // row's children.
                bean.setChildren(buildGridConfiguration(formView, fieldGroupAp.getItems(), ctlAp.getId()));
            }
            currentFields.add(bean);
        }
        return currentFields;
    }

}
