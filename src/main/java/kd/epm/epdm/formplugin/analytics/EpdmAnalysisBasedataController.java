/*
 * Adds the shared query-designer list filters from QueryDesignerControlHelper.listFilter() to a
 * basedata field's lookup list, so its selection dialog shows only rows those filters admit.
 * Events whose source is not a BasedataEdit get no extra filter.
 */
package kd.epm.epdm.formplugin.analytics;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;

public class EpdmAnalysisBasedataController extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent baseDataCustomControllerEvent) {
        Object source = baseDataCustomControllerEvent.getSource();
        if (source instanceof BasedataEdit) {

            baseDataCustomControllerEvent.getListShowParameter().getListFilterParameter().getQFilters().addAll(
                    QueryDesignerControlHelper.listFilter()
            );
        }
    }

}
