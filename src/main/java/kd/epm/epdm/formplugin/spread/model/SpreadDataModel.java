/*
 * Routes each action a spreadsheet page posts to the work it needs. doAction resolves the action
 * name and takes the plug-in's server copy of the sheet when the plug-in supplies one. It then
 * records the selection, updates cells, resizes the sheet through adjustSheet, forwards a lookup,
 * or calls a plug-in method by reflection. Cell and row work runs inside notify, so listeners hear
 * of it before and after and can cancel it. On each normal return the copy is cached back first,
 * and afterSpreadEventHandle is called last, even when a listener cancelled.
 */
package kd.epm.epdm.formplugin.spread.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.Sheet;
import kd.epm.epdm.common.spread.domain.view.SpreadManager;
import kd.epm.epdm.common.spread.domain.view.SpreadSelector;
import kd.epm.epdm.common.spread.domain.view.event.EventConstant.ActionName;
import kd.epm.epdm.common.spread.domain.view.event.NotifyEvent;
import kd.epm.epdm.formplugin.spread.SpreadBasePlugin;

/**
 * The page's service for the actions its sheet posts: each is told to the plug-in's listeners before
 * and after it is done on the server's copy of the sheet (when the plug-in keeps one), unless a
 * listener before cancels it; a method the browser calls back ("invokeAction") is the plug-in's public
 * method of the name.
 */
public class SpreadDataModel implements ISpreadAction {

    private final SpreadBasePlugin plugin;

    public SpreadDataModel(SpreadBasePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void doAction(String action, SpreadPostDataInfo data) {
        // An unknown name fails here, before the selection, cache or sheet is touched.
        ActionName name = ActionName.of(action);
        if (name == null) {
            throw new IllegalArgumentException("unknown spreadsheet action " + action);
        }
        // Null when the plug-in keeps no server copy; the cell and row branches then only notify
        // listeners and change nothing.
        SpreadManager model = plugin instanceof ISpreadModelSupplier ? ((ISpreadModelSupplier) plugin).getSpreadModel() : null;
        switch (name) {
            case CELL_SELECT:
                Map<String, Object> rect = data.getValues().get(0);
                // A missing "r" or "c" reads as 0 and a missing "rc" or "cc" as 1, so {r:2, c:3}
                // gives SpreadSelector(2, 3, 1, 1).
                SpreadSelector selector = new SpreadSelector(intOf(rect, "r", 0), intOf(rect, "c", 0), intOf(rect, "rc", 1), intOf(rect, "cc", 1));
                plugin.setSelector(selector);
                // The selector is kept both on the plug-in and, serialized to bytes, in the page
                // cache under "spread_selector".
                plugin.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
                // Selecting changes no cell, so listeners are told with no work to run.
                notify(new NotifyEvent(selector, name, data), null);
                break;
            case UPDATE_VALUE:
                for (LinkedHashMap<String, Object> value : data.getValues()) {
                    // Each posted value is its own event; listeners get the sheet's Cell when
                    // there is a copy, otherwise the raw posted map.
                    Cell cell = model == null ? null : sheet(model).getCell(intOf(value, "r", 0), intOf(value, "c", 0));
                    notify(new NotifyEvent(cell == null ? value : cell, name, data), () -> {
                        if (cell != null) {
                            cell.setValue(value.get("v"));
                        }
                    });
                }
                break;
            case UPDATE_MULVALUE:
                // The whole batch is one event carrying the posted data, so one cancel drops every
                // value in it.
                notify(new NotifyEvent(data, name, data), () -> {
                    if (model != null) {
                        data.getValues().forEach(value -> sheet(model).getCell(intOf(value, "r", 0), intOf(value, "c", 0)).setValue(value.get("v")));
                    }
                });
                break;
            case ADD_ROW:
            case ADD_COL:
            case REMOVE_ROW:
            case REMOVE_COL:
                // Parsed before listeners see it, so a listener gets the same AskExcuteInfo that
                // adjustSheet later applies.
                AskExcuteInfo info = new AskExcuteInfo(data);
                notify(new NotifyEvent(info, name, data), () -> {
                    if (model != null) {
                        adjustSheet(info, model);
                    }
                });
                break;
            case LOOKUP_DATA:
                // A lookup goes straight to the plug-in, without notify, so no listener can cancel
                // it.
                Map<String, Object> cell = data.getValues().get(0);
                plugin.spreadF7LookUpData(new LookUpDataArgs(intOf(cell, "r", 0), intOf(cell, "c", 0)));
                break;
            default:
                // Every other action is taken as a call-back; the method name and its optional
                // argument come from the invoke parameters.
                invoke((String) data.getInvokeParams().get("invokemethod"), data.getInvokeParams().get("data"));
        }
        // Written back after every action, whether or not anything changed.
        if (model != null) {
            ((ISpreadModelSupplier) plugin).cacheSpreadModel(model);
        }
        plugin.afterSpreadEventHandle(name);
    }

    /** Tells the listeners before, does the work unless one cancelled, then tells those after. */
    private void notify(NotifyEvent event, Runnable work) {
        plugin.doBeforeNotify(event);
        // A cancel skips both the work and the listeners after.
        if (event.isCancel()) {
            return;
        }
        if (work != null) {
            work.run();
        }
        plugin.doAfterNotify(event);
    }

    /** Calls the plug-in's public method of the name, with the data as its argument when given. */
    private void invoke(String methodName, Object arg) {
        for (Method method : plugin.getClass().getMethods()) {
            // A method matches by name, by arity (0 when there is no argument, else 1) and by the
            // argument's type; the first match in getMethods order is called.
            if (method.getName().equals(methodName) && method.getParameterCount() == (arg == null ? 0 : 1)
                    && (arg == null || method.getParameterTypes()[0].isInstance(arg))) {
                try {
                    if (arg == null) {
                        method.invoke(plugin);
                    } else {
                        method.invoke(plugin, arg);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // Runtime exceptions of the called method pass through unchanged; any other
                    // cause is wrapped in a KDBizException carrying its text.
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                }
                return;
            }
        }
        // Reached only when no public method matches the name and argument.
        throw new IllegalArgumentException("the page has no method " + methodName);
    }

    /**
     * Does a row or column operation on the first sheet: each run, or the indexes as one run when they
     * are (an insert of n rows at i gives n indexes i), or each index by itself (deletions from the
     * last, so that the others stay where they are).
     */
    public static void adjustSheet(AskExcuteInfo info, SpreadManager sm) {
        Sheet sheet = sheet(sm);
        List<int[]> runs = new ArrayList<>();
        // Runs from the batch data come first, before the indexes.
        info.getBatchOperationData().forEach(run -> runs.add(new int[]{run.getOprtPosition(), run.getSize()}));
        // With "isCon" the indexes [4, 4, 4] give one run {4, 3}; without it they give {4, 1}
        // three times.
        if (info.isCon() && !info.getOperationdata().isEmpty()) {
            runs.add(new int[]{info.getOperationdata().get(0), info.getOperationdata().size()});
        } else {
            info.getOperationdata().forEach(index -> runs.add(new int[]{index, 1}));
        }
        boolean delete = info.getActionname() == ActionName.REMOVE_ROW || info.getActionname() == ActionName.REMOVE_COL;
        if (delete) {
            // Runs sort by start, highest first: {2, 1} and {5, 2} become {5, 2}, {2, 1}, so
            // removing rows 5 and 6 leaves row 2 where it was.
            runs.sort((a, b) -> Integer.compare(b[0], a[0]));
        }
        for (int[] run : runs) {
            switch (info.getActionname()) {
                case ADD_ROW:
                    sheet.insertRows(run[0], run[1]);
                    break;
                case ADD_COL:
                    sheet.insertCols(run[0], run[1]);
                    break;
                case REMOVE_ROW:
                    sheet.removeRows(run[0], run[1]);
                    break;
                // The action name comes from RowColExcuteEnum, whose four entries map to the four
                // cases, so this branch is REMOVE_COL.
                default:
                    sheet.removeCols(run[0], run[1]);
            }
        }
    }

    private static Sheet sheet(SpreadManager sm) {
        // Every sheet change in this class goes to the book's first sheet.
        return sm.getBook().getSheet(0);
    }

    private static int intOf(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        // Anything but a Number, a numeric string included, gives the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
}
