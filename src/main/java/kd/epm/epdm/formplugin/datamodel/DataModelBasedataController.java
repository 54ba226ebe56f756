/*
 * Adds the data-model list permission filter to the base-data lookup list when it is opened from a
 * BasedataEdit field; a null filter from DataModelPermHelper adds no restriction.
 */
package kd.epm.epdm.formplugin.datamodel;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;

public class DataModelBasedataController extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if (event.getSource() instanceof BasedataEdit) {

            QFilter filter = DataModelPermHelper.getDataModelListPermQFilter(null);
            if(filter !=null) {
                event.getListShowParameter().getListFilterParameter().getQFilters().add(filter);
            }
        }
    }
}
