// Stand-in for the base module's user memory of a page (kd.epm.epbs): when the user changes the key field
// of the page's memory, the value is remembered and, once the change has been handled, the plug-in is told
// (it may refuse first); a changed remembered field is kept for the key value; a new page takes the key
// value last chosen and the fields kept for it.
package kd.epm.epbs.formplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;

public interface IUserMemoryPlugin {

    /** The client callback that tells the plug-in of a changed key field. */
    String KEY_CHANGED = "userMemoryKeyChanged";

    IFormView getView();

    IDataModel getModel();

    IPageCache getPageCache();

    UserMemoryBean initUserMemoryBean();

    /** The memory, for the key value the page holds. */
    default UserMemoryBean getUserMemoryBean() {
        UserMemoryBean bean = initUserMemoryBean();
        if (bean != null && bean.getKeyField() != null && bean.getKeyValue() == null) {
            Object value = getModel().getValue(bean.getKeyField());
            bean.setKeyValue(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            UserQuerySelectHelper.load(bean);
        }
        return bean;
    }

    default boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        return true;
    }

    default void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
    }

    /** Sets the key value last chosen, then the remembered fields kept for it. */
    default void afterCreateNewDataWithUserMemory() {
        UserMemoryBean bean = getUserMemoryBean();
        Object last = bean == null || bean.getKeyField() == null ? null : UserQuerySelectHelper.getLastKeyValue(bean);
        if (last == null) {
            return;
        }
        getModel().setValue(bean.getKeyField(), last);
        bean.setKeyValue(last);
        UserQuerySelectHelper.load(bean);
        for (String field : bean.getProp().getF7Fields()) {
            JSONObject kept = bean.getSrcJson(field);
            if (kept != null && kept.containsKey("value")) {
                getModel().setValue(field, kept.get("value"));
            }
        }
    }

    /** Tells the plug-in of the key field changed, with the memory of its new value. */
    default void afterUserMemoryKeyChanged() {
        String name = getPageCache().get(KEY_CHANGED);
        if (name == null) {
            return;
        }
        getPageCache().remove(KEY_CHANGED);
        UserMemoryBean bean = getUserMemoryBean();
        Object value = getModel().getValue(name);
        UserMemoryProp.Tree node = new UserMemoryProp.Tree(name);
        if (beforeChangeUserMemoryKey(node, value, bean)) {
            afterChangeUserMemoryKey(node, value, bean);
        }
    }

    default void propertyChanged(PropertyChangedArgs e) {
        UserMemoryBean bean = getUserMemoryBean();
        if (bean == null || bean.getKeyField() == null) {
            return;
        }
        String name = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (name.equals(bean.getKeyField())) {
            bean.setKeyValue(id);
            UserQuerySelectHelper.saveLastKeyValue(bean);
            getPageCache().put(KEY_CHANGED, name);
            getView().addClientCallBack(KEY_CHANGED, 0);
        } else if (bean.getProp().getF7Fields().contains(name)) {
            JSONObject kept = new JSONObject();
            kept.put("value", id);
            bean.replaceJson(name, kept);
            UserQuerySelectHelper.saveAndCache(bean, getPageCache());
        }
    }
}
