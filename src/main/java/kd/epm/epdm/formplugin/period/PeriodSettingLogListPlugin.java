/*
 * List plugin for the period setting log. It hides two panels when data is created, and before
 * each page is packaged it replaces every row's opname code with the display name of the matching
 * OperationTypeEnum.
 */
package kd.epm.epdm.formplugin.period;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.common.enums.OperationTypeEnum;

public class PeriodSettingLogListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "flexpanelap4", "flexpanelap1");

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt){
        super.beforePackageData(evt);

        DynamicObjectCollection data = evt.getPageData();
        if (CollectionUtils.isEmpty(data)) {return;}
        for (DynamicObject row:data){
            OperationTypeEnum op =OperationTypeEnum.get(row.getString("opname"));
            // Codes with no matching enum value keep their stored text.
            if (null!=op){
                row.set("opname",op.getNameString());
            }
        }

    }

}
