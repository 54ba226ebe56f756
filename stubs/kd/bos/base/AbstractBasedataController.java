// Stand-in for the host platform's basedata controller (kd.bos): a class metadata.json names for a basedata
// entity ("controller"); before the F7 list of a field of that entity opens, it may add to the list's filter.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
