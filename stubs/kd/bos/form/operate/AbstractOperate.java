// Stand-in for the host platform's operation base (kd.bos): an operation key run on a form, and its name.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.MetadataServiceHelper;

public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The name of the operation: the one metadata.json gives it ("operations"), else its key. */
    public LocaleString getOperateName() {
        String name = MetadataServiceHelper.section("operations").getString(operateKey);
        return new LocaleString(name == null ? operateKey : name);
    }
}
