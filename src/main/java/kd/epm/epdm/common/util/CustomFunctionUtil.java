package kd.epm.epdm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Checks on the entry rows of a page.
 */
public class CustomFunctionUtil {

    /** Whether two rows of the entry hold the same value in the field; if so, a tip names the row and the value. */
    public static boolean isEntryDuplicate(String entry, String field, IDataModel model, IFormView view) {
        Set<String> values = new HashSet<>();
        int row = 0;
        for (DynamicObject object : model.getEntryEntity(entry)) {
            row++;
            String value = object.getString(field);
            if (value != null && !value.isEmpty() && !values.add(value)) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行：%2$s重复。", "CustomFunctionUtil_1", "epm-epdm-common"), row, value));
                return true;
            }
        }
        return false;
    }
}
