// Stand-in for the base module's list plug-in base (kd.epm.epbs): a list of one model's data (its key
// field, "model" unless a plug-in names another, is what the user memory follows), its F7 listening and
// operation permission check.
package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;

public abstract class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, EpbsBaseFunction,
        IUserMemoryPlugin, IPermItemCheckListener, CellClickListener {

    @Override
    public void cellClick(CellClickEvent event) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    /** The key field of the list's user memory. */
    public String getModelSign() {
        return "model";
    }

    /** What an F7 of the key field is limited to. */
    protected F7ParamContext getModelF7Param() {
        return null;
    }

    /** What the list remembers for the user between visits. */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        return UserQuerySelectHelper.get(getView(), getModelSign(), this::getModelF7Param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IUserMemoryPlugin.super.propertyChanged(e);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        if (KEY_CHANGED.equals(event.getName())) {
            afterUserMemoryKeyChanged();
        }
    }

    /** The plug-in listens to the F7 of the basedata fields. */
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            ((BasedataEdit) getControl(key)).addBeforeF7SelectListener(listener);
        }
    }

    public BillList getBillList() {
        return getControl(BillList.KEY);
    }

    public <T> T getFormCustomParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    public String toByteSerialized(Object value) {
        return ObjectSerialUtil.toByteSerialized(value);
    }

    public <T> T deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /** The entity of the page. */
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    /** An operation log's description of the numbers of the rows it acted on. */
    public String getOpDescriotionByNumber(List<String> numbers) {
        return String.join(",", numbers);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** The ids of the selected list rows. */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            ids.add(IDUtils.toLong(pk));
        }
        return ids;
    }

    /** Whether rows are selected; if not, the message is shown. */
    public boolean isSelectedRows(String message) {
        if (getSelectedRows().isEmpty()) {
            getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /** Whether exactly one row is selected; if not, the message is shown. */
    public boolean isSelectedOneRow(String message) {
        if (getSelectedRows().size() != 1) {
            getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /** This plug-in listens to the F7 of the basedata fields. */
    public void addBasedataListener(String... keys) {
        for (String key : keys) {
            ((BasedataEdit) getControl(key)).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** Writes an operation log on the form's entity; without a description it has none. */
    public void writeLog(IOperationTypeInfo type, MultiLangEnumBridge description) {
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), type,
                description == null ? null : description.loadKDString());
    }

    /** Writes an operation log of an operation on rows of the entity. */
    public void writeLog(String entityNumber, IOperationTypeInfo type, Object[] primaryKeyValues) {
        writeLog(entityNumber, entityNumber, type, primaryKeyValues);
    }

    /** Writes an operation log of an operation of the type on rows of a basedata entity; the log names no rows here. */
    public void writeLog(String entityNumber, String baseEntity, OperationTypeEnum type, Object[] primaryKeyValues) {
        OperationLogUtil.writeLog(entityNumber, new OperationTypeInfo(type.getNumber(), type.getName()), null);
    }

    /** Writes an operation log of an operation on rows of a basedata entity; the log names no rows here. */
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo type, Object[] primaryKeyValues) {
        OperationLogUtil.writeLog(entityNumber, type, null);
    }

    /** Writes an operation log on the form's entity. */
    public void writeLog(OperationTypeEnum type, MultiLangEnumBridge description) {
        OperationLogUtil.writeLog(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), type, description);
    }
}
