/*
 * Same catalog tree, buttons and callbacks as DataModelFormPlugin, but the list is limited to
 * DataComb resources.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

public class DataModelIntegrationFormPlugin extends DataModelFormPlugin{

    @Override
    public void setFilter(SetFilterEvent e) {
        // Overrides the parent filter without calling it, so the catalog and EPM filters are added
        // here once and the parent's five-type filter is not applied.
        Map<String, Object> nodeData = this.getNodeData(this.getFocusNodeId());
        if (nodeData != null) {
            e.addCustomQFilter(new QFilter("catalog.long_number", "like", nodeData.get("long_number") + "%"));
        } else {
            e.addCustomQFilter(new QFilter("catalog.long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
        }
        e.addCustomQFilter(DataModelServiceHelper.get().getEPMFilter());
        // Equality on DataComb replaces the parent's "in" list of five types.
        QFilter filter = new QFilter("type", "=", ResourceTypeEnum.DataComb.getNumber());
        e.addCustomQFilter(filter);
    }
}
