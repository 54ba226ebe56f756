/*
 * After the btnok operation completes, returns the chosen accountorg collection to the parent form
 * and closes the dialog.
 */
package kd.epm.epdm.formplugin.period;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class PeriodSettingCleanPlugin extends AbstractBaseFormPlugin {

    private static final String BTNOK  = "btnok";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey){
            case BTNOK:
                cleanRecord();
                break;
        }
    }

    /**
     * The whole multi-select value is handed back as it is; an empty selection still returns and
     * closes the dialog.
     */
    protected void cleanRecord(){
        MulBasedataDynamicObjectCollection  list = (MulBasedataDynamicObjectCollection) getModel().getValue("accountorg");
        getView().returnDataToParent(list);
        getView().close();
    }

}
