package kd.epm.epdm.business.datamodel.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.SessionManager;
import kd.epm.epbs.business.model.imp.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epdm.business.datamodel.valid.DataModelFieldValidator;

/**
 * The rows of a sheet of fields ({field, content, datatype, datalen, required, isprimary}, by column header;
 * an empty cell holds nothing) added to the field entry ("fields") of the settings page of a data table model. Each row must be a right
 * field (DataModelFieldValidator), and when adding, not one the page or an earlier row has; with any error no
 * row is added.
 */
public class DataModelFieldImpHandler extends ExcelImportHandler {

    private static final String[] COLUMNS = {"field", "content", "datatype", "datalen", "required", "isprimary"};

    private final DataModelFieldImpContext context;

    public DataModelFieldImpHandler(DataModelFieldImpContext context) {
        this.context = context;
    }

    @Override
    public List<String> handle(List<Map<String, String>> rows) {
        List<String> errors = new ArrayList<>();
        Set<String> fields = new HashSet<>(context.getOldFieldMap().keySet());
        DataModelFieldValidator validator = new DataModelFieldValidator(true);
        List<DynamicObject> taken = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("fields"));
            for (String column : COLUMNS) {
                String value = rows.get(i).get(column);
                row.set(column, value == null || value.isEmpty() ? null : value);
            }
            String error = validator.validate(row, i);
            if (error.isEmpty() && context.getOperationType() == MemberOperEnum.ADD && !fields.add(row.getString("field"))) {
                error = String.format(ResManager.loadKDString("第%1$s行：字段%2$s已存在。", "DataModelFieldImpHandler_1", "epm-epdm-business"), i + 1, row.getString("field"));
            }
            if (!error.isEmpty()) {
                errors.add(error);
            }
            taken.add(row);
        }
        if (errors.isEmpty()) {
            IDataModel model = SessionManager.getCurrent().getView(context.getSettingPageId()).getModel();
            for (DynamicObject row : taken) {
                int index = model.createNewEntryRow("fields");
                for (String column : COLUMNS) {
                    model.setValue(column, row.get(column), index);
                }
            }
        }
        return errors;
    }
}
