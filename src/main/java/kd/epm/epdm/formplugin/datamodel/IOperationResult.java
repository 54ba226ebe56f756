package kd.epm.epdm.formplugin.datamodel;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A page that shows the result of an operation run on several rows.
 */
public interface IOperationResult {

    /** Shows the result: the error of each row that failed, under the operation's name. */
    default void showOperationResult(String opName, OperationResult result, IPageCache pageCache, IFormView view) {
        view.showOperationResult(result);
    }
}
