/*
 * Base plugin for forms that host a spreadsheet control, wiring server events to client calls on
 * the control named by getSpreadKey. During initialize it registers a SpreadDataModel as the
 * form's ISpreadAction service and adds after-listeners that send row and column inserts and
 * removals to the client. afterCreateNewData sends the client its setup: view lock and upload, the
 * zoom switch, the locked-cell request flag, and the context menu items to hide. Before and after
 * notifications go through a SpreadEventChain keyed by action name and skip cancelled events.
 * Update-value commands build up in a list and are sent after an UPDATE_VALUE action. The current
 * selection is read from a field or from the page cache.
 */
package kd.epm.epdm.formplugin.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epdm.common.spread.domain.view.SpreadSelector;
import kd.epm.epdm.common.spread.domain.view.event.EventConstant.ActionName;
import kd.epm.epdm.common.spread.domain.view.event.IAfterEventHandle;
import kd.epm.epdm.common.spread.domain.view.event.IRegisterEvent;
import kd.epm.epdm.common.spread.domain.view.event.ISpreadListener;
import kd.epm.epdm.common.spread.domain.view.event.NotifyEvent;
import kd.epm.epdm.common.spread.domain.view.event.NotifyListener;
import kd.epm.epdm.common.spread.domain.view.event.SpreadEventChain;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;
import kd.epm.epdm.formplugin.EpdmAbstractBaseFormPlugin;
import kd.epm.epdm.formplugin.spread.model.AskExcuteInfo;
import kd.epm.epdm.formplugin.spread.model.SpreadDataModel;

public class SpreadBasePlugin extends EpdmAbstractBaseFormPlugin
    implements IRegisterEvent, ISpreadListener, IAfterEventHandle {
    /**
     * Holds the selection once set or restored from the page cache, so the cache is deserialized
     * at most once per plugin instance.
     */
    private SpreadSelector selector;
    /**
     * Per-instance listener registry, not kept in the page cache, so the defaults are registered
     * again on each initialize.
     */
    private SpreadEventChain eventChain = new SpreadEventChain();
    /**
     * Stays null until a merge method first adds to it; afterSpreadEventHandle sends nothing while
     * it is null.
     */
    protected List<Map<String, Object>> commands;

    @Override
    public void initialize() {
        super.initialize();
        // Uses the overridable factory, so a subclass can swap in its own ISpreadAction service.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initDefaultSpreadListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // 是否锁定视图并且上传文件
        SpreadClientInvoker
            .invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());

        // 是否缩放改变
        Map<String, Object> params = new HashMap<>();
        // Sends the isOpenZoomChange switch along with a callback name and a method name,
        // "zoomChange", which matches the overloads below.
        params.put("isOpen", isOpenZoomChange());
        params.put("callback", "invokeAction");
        params.put("invokemethod", "zoomChange");
        SpreadClientInvoker
            .invokeZoomChangeLicense(getClientViewProxy(), getSpreadKey(), params);

        // 是否删除请求上锁的单元格
        SpreadClientInvoker
            .invokeDeleteLockedSendRequest(getClientViewProxy(), getSpreadKey(),
                isDeleteLockedSendRequest());


        // 隐藏右键的菜单项
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        //      隐藏粘贴
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.insertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(),
            true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells,
            HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.colHeaderinsertCopiedCells,
            HideContextMenuItemsMethod.ISHIDE.k(), true));
        //      隐藏剪切
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.insertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.rowHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(),
            true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.colHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(),
            true));
        //      隐藏富文本
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        //      隐藏行列删除
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
            ContextMenuItemNamesEnum.deleteRowOrColumns, HideContextMenuItemsMethod.ISHIDE.k(),
            true));
        // Eight entries, each naming a paste, cut, rich text or row/column delete item with its
        // hide flag set to true, go to the client in a single call.
        SpreadClientInvoker
            .invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);

    }


    /**
     * False by default. Subclasses override it to turn on the locked-cell request on the client
     * and the matching hooks in doBeforeNotify and doAfterNotify.
     */
    public boolean isDeleteLockedSendRequest() {
        return false;
    }

    /**
     * 是否打开客户端缩放相关的功能
     */
    public boolean isOpenZoomChange() {
        return false;
    }

    public void zoomChange(BigDecimal zoomChange) {

    }

    public void zoomChange(Integer zoomChange) {
        // Converts the Integer to BigDecimal, so subclasses only need to override the BigDecimal
        // version.
        zoomChange(new BigDecimal(zoomChange));
    }

    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    public void registerBeforeEvent(ActionName name, NotifyListener ls) {
        eventChain.registerBeforeEvent(name, ls);
    }


    public NotifyListener unregisterBeforeEvent(ActionName name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    public void registerAfterEvent(ActionName name, NotifyListener ls) {
        eventChain.registerAfterEvent(name, ls);
    }


    public NotifyListener unregisterAfterEvent(ActionName name) {

        return eventChain.unregisterAfterEvent(name);
    }

    @Override
    public void doBeforeNotify(NotifyEvent event) {

        doBeforeDeleteLockedSendRequest(event);

        // The locked-cell hook runs first. The registered before-listener then runs only if the
        // event has not been cancelled.
        if (eventChain.containsBeforeActionName(event.getActionName()) && !event.isCancel()) {
            eventChain.getListener(true, event.getActionName()).doNotify(event);
        }
    }


    private void doBeforeDeleteLockedSendRequest(NotifyEvent event) {
        if (isDeleteLockedSendRequest()) {
        }
    }


    @Override
    public void doAfterNotify(NotifyEvent event) {
        // 触发后置事件

        if (eventChain.containsAfterActionName(event.getActionName()) && !event.isCancel()) {
            // The after-listener runs before the locked-cell hook, the reverse of the order in
            // doBeforeNotify.
            eventChain.getListener(false, event.getActionName()).doNotify(event);
        }

        // 删除锁单元格
        doAfterDeleteLockedSendRequest(event);

    }

    private void doAfterDeleteLockedSendRequest(NotifyEvent event) {

        if (isDeleteLockedSendRequest()) {
        }
    }


    public SpreadSelector getSpreadSelector() {
        return getSpreadSelector(true);
    }

    /**
     * Looks first in the field, then in the page cache under "spread_selector". If neither holds a
     * selection, it throws "select a cell first" when checkExit is true and returns null
     * otherwise.
     */
    public SpreadSelector getSpreadSelector(boolean checkExit) {
        if (selector != null) {
            return selector;
        } else {
            String selectorSerial = getPageCache().get("spread_selector");
            if (StringUtils.isNotEmpty(selectorSerial)) {
                this.selector = (SpreadSelector) deSerializedBytes(selectorSerial);
                return this.selector;
            }
        }
        if (checkExit) {
            throw new KDBizException(ResManager.loadKDString("请先选中单元格。", "SpreadBasePlugin_1", "epm-epml-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * Sets only the field, not the page cache, so a later request sees this value only if the
     * cache is written elsewhere.
     */
    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }

    /**
     * Uses the checking lookup, so this and the two getters below throw when no selection exists.
     */
    public int getSelectorStartRow() {
        return getSpreadSelector().getStartRow();
    }

    public int getSelectorStartCol() {
        return getSpreadSelector().getStartCol();
    }

    protected String getSelectorRect() {
        return getSpreadSelector().getRect();
    }

    /**
     * 单元格双击事件
     */
    public void doubleClickLockedCell(int row, int col) {

    }

    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.addAll(item);
    }

    protected void mergeInvokeUpdateValueCommands(Map<String, Object> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(item);
    }

    /**
     * 后置事件处理
     */
    @Override
    public void afterSpreadEventHandle(ActionName actionName) {

        // Only UPDATE_VALUE sends the commands. Nothing is sent while commands is null or the
        // spread key is null, and the list is sent as a whole.
        if (ActionName.UPDATE_VALUE == actionName) {
            if (commands == null) {
                return;
            }
            if (getSpreadKey() != null) {
                SpreadClientInvoker
                        .invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
            }
        }
    }


    public String getSpreadKey() {
        // Returns null here, which leaves afterSpreadEventHandle sending nothing; subclasses must
        // supply the control key for client calls to reach it.
        return null;
    }

    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), excuteinfo);
    }

    /**
     * Builds a payload of status, isUndo, data and an optional dir, and calls the client only when
     * data was filled.
     */
    public static void updateRowAndCol2View(IClientViewProxy view, String spreadKey,
                                            AskExcuteInfo excuteinfo) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("isUndo", excuteinfo.isUndo());

        if (excuteinfo.getOperationdata().size() > 0) {
            // A contiguous operation collapses to one range made of its first index and the list
            // size; for example, [3, 4, 5] becomes index 3, count 3.
            if (excuteinfo.isCon()) {
                List<Map<String, Object>> rangeList = new ArrayList<>();
                Map<String, Object> data = new HashMap<>();
                data.put("index", excuteinfo.getOperationdata().get(0));
                data.put("count", excuteinfo.getOperationdata().size());
                rangeList.add(data);
                map.put("data", rangeList);
            } else {
                map.put("data", excuteinfo.getOperationdata());
            }
        } else if (!excuteinfo.getBatchOperationData().isEmpty()) {
            List<Map<String, Object>> rangeList = new ArrayList<>();
            excuteinfo.getBatchOperationData().forEach(e -> {
                Map<String, Object> data = new HashMap<>();
                data.put("index", e.getOprtPosition());
                data.put("count", e.getSize());
                rangeList.add(data);
            });
            map.put("data", rangeList);
        }

        if (map.containsKey("data")) {
            // For reversed operations, operation code 0 sends dir "bottom" and any other code
            // sends "after".
            if (excuteinfo.isRev()) {
                if (excuteinfo.getOperation() == 0) {
                    map.put("dir", "bottom");
                } else {
                    map.put("dir", "after");
                }
            }

            view.invokeControlMethod(spreadKey, excuteinfo.getMethod().getMethod(),
                new Object[] {
                    map
                });
        }
    }

    private void initDefaultSpreadListener() {
        // Each event's source is cast to AskExcuteInfo, so these actions must be notified with
        // that type as the source.
        registerAfterEvent(ActionName.ADD_ROW, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));

        registerAfterEvent(ActionName.ADD_COL, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));

        registerAfterEvent(ActionName.REMOVE_COL,
            e -> updateRowAndCol((AskExcuteInfo) e.getSource()));

        registerAfterEvent(ActionName.REMOVE_ROW,
            e -> updateRowAndCol((AskExcuteInfo) e.getSource()));
    }

    public void insertRow() {
        // Throws when nothing is selected, because it reads the start row through the checking
        // selector lookup.
        updateRowAndCol2View("insertRow", getSpreadSelector().getStartRow());
    }

    public void insertCol() {
        updateRowAndCol2View("insertCol", getSpreadSelector().getStartCol());
    }

    public void deleteRow() {
        updateRowAndCol2View("deleteRow", getSpreadSelector().getStartRow());
    }

    public void deleteCol() {
        updateRowAndCol2View("deleteCol", getSpreadSelector().getStartCol());
    }

    /**
     * Wraps the method name and a one-item data list in a SpreadPostDataInfo, for example {method:
     * insertRow, data: [4]}, then sends it through the static payload builder.
     */
    public void updateRowAndCol2View(String method, Integer val) {
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
        List<Integer> vals = new ArrayList<>();
        vals.add(val);
        invokeParams.put("method", method);
        invokeParams.put("data", vals);

        data.setInvokeParams(invokeParams);
        AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
        updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), askExcuteInfo);
    }

    public void showFormulaPanel(int row, int col) {
        getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。", "SpreadBasePlugin_2", "epm-epml-formplugin", new Object[0]));
    }
    
    public void spreadF7Click(int row, int col) {
        // Stores the clicked cell as an Excel-style position under "f7select"; xy2Pos takes the
        // column first, then the row.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(col, row));
    }
    
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Same key as spreadF7Click, so whichever of the two runs last sets the stored position.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(args.getC(), args.getR()));
    }
}
