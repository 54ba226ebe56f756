package kd.epm.epdm.formplugin.etl.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * The result of an ETL task operation: whether it succeeded, its message, the tasks it changed (to be
 * saved) and the page to show it on. Only success and message travel with it when it is serialized (from
 * a background job back to the page).
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    private transient List<DynamicObject> updatedObjs;

    private transient IFormView formView;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getUpdatedObjs() {
        if (updatedObjs == null) {
            updatedObjs = new ArrayList<>();
        }
        return updatedObjs;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
