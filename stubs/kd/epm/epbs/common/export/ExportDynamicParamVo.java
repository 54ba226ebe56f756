// Stand-in for the base module's parameters of an export of data objects (kd.epm.epbs): the page, the file
// name, the main and referenced objects.
package kd.epm.epbs.common.export;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ExportDynamicParamVo {

    private final IFormView view;

    private final String fileName;

    private final DynamicObject[] mainObjects;

    private final DynamicObject[] refObjects;

    /** What to export besides (the fifth parameter) and the keys not to export are not kept: nothing else is exported here. */
    public ExportDynamicParamVo(IFormView view, String fileName, DynamicObject[] mainObjects, DynamicObject[] refObjects, Object others,
                                Set<String> ignorePks) {
        this.view = view;
        this.fileName = fileName;
        this.mainObjects = mainObjects;
        this.refObjects = refObjects;
    }

    public IFormView getView() {
        return view;
    }

    public String getFileName() {
        return fileName;
    }

    public DynamicObject[] getMainObjects() {
        return mainObjects;
    }

    public DynamicObject[] getRefObjects() {
        return refObjects;
    }
}
