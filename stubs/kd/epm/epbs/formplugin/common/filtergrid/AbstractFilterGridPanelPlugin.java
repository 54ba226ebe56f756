// Stand-in for the base module's panel of a filter grid (kd.epm.epbs): before the page binds its data, the
// grid (filtergridap) offers the elements the plug-in creates and takes the conditions it was opened with
// ("filtergridValue"). Its result: the conditions (JSON, "filtergridValue") and the filter they make
// ("filtergridValue2"), refused when a condition names a field the grid does not offer; OK (btnok) returns
// the result's data.
package kd.epm.epbs.formplugin.common.filtergrid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractFilterGridPanelPlugin extends AbstractFormPlugin {

    private static final String GRID = "filtergridap";

    protected abstract void createElements(Area area);

    /** The fields of the grid: one per element created. */
    protected List<Map<String, Object>> initDynamicFilterGrid(GetFilterFieldsParameter parameter) {
        Area area = new Area();
        createElements(area);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Element element : area.getElements()) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("fieldName", element.getKey());
            field.put("fieldCaption", element.getCaption());
            field.put("type", element.getType());
            fields.add(field);
        }
        return fields;
    }

    /** An element of the kind, key and caption, with a default value. */
    protected <T extends Element> T getDynamicElememt(String caption, String key, String defaultValue, Class<T> kind) {
        try {
            T element = kind.newInstance();
            element.setCaption(caption);
            element.setKey(key);
            element.setDefaultValue(defaultValue);
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid grid = getView().getControl(GRID);
        grid.setFilterFields(initDynamicFilterGrid(new GetFilterFieldsParameter()));
        grid.setValue(getView().getFormShowParameter().getCustomParam("filtergridValue"));
    }

    public EpbsOperationResult getFormatResultData() {
        EpbsOperationResult<Map<String, Object>> result = new EpbsOperationResult<>();
        FilterGrid grid = getView().getControl(GRID);
        if (grid.getValue() == null || grid.getValue().isEmpty()) {
            return result;
        }
        List<Object> offered = new ArrayList<>();
        grid.getFilterFields().forEach(field -> offered.add(field.get("fieldName")));
        QFilter filter = null;
        for (Object item : JSON.parseArray(grid.getValue())) {
            JSONObject condition = (JSONObject) item;
            if (!offered.contains(condition.getString("field"))) {
                result.fail(String.format(ResManager.loadKDString("条件的字段%s不可用。", "AbstractFilterGridPanelPlugin_1", "epm-epbs-formplugin"), condition.getString("field")));
                return result;
            }
            QFilter next = new QFilter(condition.getString("field"), condition.getString("compare"), condition.get("value"));
            filter = filter == null ? next : filter.and(next);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("filtergridValue", grid.getValue());
        data.put("filtergridValue2", filter == null ? null : filter.toSerializedString());
        result.setData(data);
        return result;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            EpbsOperationResult result = getFormatResultData();
            if (result.isSuccess()) {
                getView().returnDataToParent(result.getData());
                getView().close();
            } else {
                getView().showTipNotification(result.getMsg());
            }
        }
    }
}
