/*
 * Forwards server-side requests to a spreadsheet control on the client form. Each public method
 * picks a client method name from SpreadProperties and passes one parameter object to
 * invokeMethod, which calls invokeControlMethod on the view with that object as the only argument.
 * Some methods also build the payload themselves, such as the toolbar lock list, the spread-params
 * flag and the status bar areas. The class holds no state, so calls may come in any order, and
 * each sends exactly one invocation.
 */
package kd.epm.epdm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.common.spread.model.StatusBarModel;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 本类包含了spread在form中，通过invokeControlMethod调用spread对象的方法
 *
 */
public class SpreadClientInvoker {

    private static final String SYSTEM_TYPE = "epm-epml-common";




    /**
     * Sends the parameters as given; SpreadEasyInvoker passes a list of r/c/v cell maps here, one
     * per updated cell.
     */
    public static void invokeUpdataValueMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), spreadKey,parameters);
    }

    public static void invokeSetCellStyleMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), spreadKey,parameters);
    }


    public static void invokeSetF7TypeCellMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), spreadKey,parameters);
    }



    public static void invokeSetSpreadJsonMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), spreadKey,parameters);
    }



    public static void invokeGetSpreadJsonMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), spreadKey,parameters);
    }


    /**
     * The argument order differs from the underlying call: methodName comes before the control key
     * here, but invokeControlMethod takes the key first. The parameters are wrapped in a
     * one-element array so the client method receives them as its single argument.
     */
    public static void invokeMethod(final IClientViewProxy view, String methodName, String SpreadKey, Object parameters ){
        view.invokeControlMethod(SpreadKey, methodName, new Object[]{parameters});
    }



    public static void invokeSetColumsWidthMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), spreadKey,parameters);
    }



    /**
     * 锁住单元格
     * @param view
     * @param spreadKey
     * @param parameters
     */
    public static void invokeLockCellMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        // Receives a list of cell maps with r, c, rc and cc entries, the shape that
        // SpreadEasyInvoker.lockCell and startToInvoke send.
        invokeMethod(view,SpreadProperties.LockCellMethod.LOACKCELL.k(), spreadKey,parameters);
    }


    public static void invokeSetFrozenSheetMethod(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), spreadKey,parameters);
    }




    public static void invokeLockToolbarItems(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey,parameters);
    }


    public static void invokeHideContextMenuItems(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), spreadKey,parameters);
    }

    /**
     * 是否删除前台后台的是否锁单元格传输
     * @param view
     */
    public static void invokeDeleteLockedSendRequest(final IClientViewProxy view, String spreadKey,boolean isDeleteLockedSendRequest ){
        // The flag is nested under a "data" entry, giving a payload like {data:
        // {isDeleteLockedSendRequest: true}}. It goes to the client method named setSpreadParams
        // rather than to a SpreadProperties constant.
        Map<String, Object> map = new HashMap<>(1);
        map.put("data", MapInitHelper.ofMap("isDeleteLockedSendRequest",isDeleteLockedSendRequest));
        invokeMethod(view,"setSpreadParams", spreadKey,map);
    }

    public static void invokeZoomChangeLicense(final IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view, SpreadProperties.SetZoomChangeOptions.SetZoomChangeLicenseOptions.k(), spreadKey,parameters);
    }

    /**
     * 锁上切换视图和上传文件
     * @param view
     * @param spreadKey
     */
    public static void invokeLockSwitchViewAndUploadFile(final IClientViewProxy view, String spreadKey ){
        // Builds two toolbar entries, each pairing an item name from ToolbarItemNamesEnum with
        // isLock true. They are sent through the same lock-toolbar method that
        // invokeLockToolbarItems uses.
        List<Map<String, Object>>  toolbarItems = new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.SwitchView, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),SpreadProperties.ToolbarItemNamesEnum.UploadFile, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        invokeLockToolbarItems(view,spreadKey, toolbarItems);
    }


    /**
     * Defaults to the non-workbench layout.
     */
    public static void invokeSetDisplayContent(final IClientViewProxy view, String spreadKey, StatusBarModel content) {
        invokeSetDisplayContent(view,spreadKey,content,false);

    }
    /**
     * Only the area list is sent, so the order of the add calls below is the only ordering the
     * client receives for the status bar.
     */
    public static void invokeSetDisplayContent(final IClientViewProxy view, String spreadKey, StatusBarModel content,boolean isWorkBench) {
        // Both layouts share the cell message area, which always gets 60% width and black text.
        Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg",  content.getCellNameStr(),  "60%",  "#000000",  "flex-grow");
        List<Map<String, Object>> areaList = new ArrayList<>(16);
        // Workbench layout: check status first, with its colour taken from the model, then data
        // collection status, conversion status and the cell message; each status area is 8% wide.
        if(isWorkBench){
            Map<String, Object> dcStatusArea    = getStatusBarArea("dataCollectStatus",  content.getDataCollectStatus(),  "8%",   "#000000", "flex-grow" );
            Map<String, Object> chkStatusArea   = getStatusBarArea("chkStatus",  content.getChkStatus(),   "8%", content.getChkStatusColor(),  "flex-grow");
            Map<String, Object> convertStatusArea   = getStatusBarArea("convertStatus",  content.getConvertStatus(),   "8%", "#000000", "flex-grow");
            areaList.add(chkStatusArea);
            areaList.add(dcStatusArea);
            areaList.add(convertStatusArea);
            areaList.add(cellMsgArea);
        }else{
            // Default layout: status, an optional stage, conversion, cell formula and cell
            // message, with the source area last.
            Map<String, Object> statusArea    = getStatusBarArea("status",  content.getStatus(),  "12%",   "#000000", "flex-grow" );
            Map<String, Object> convertStatusArea   = getStatusBarArea("convertStatus",  content.getConvertStatus(),   "15%", "#000000", "flex-grow");
            boolean cellFormulaLock = content.isCellFormulaLock();
            // The formula status text is red (#ff0000) when the cell formula is locked and blue
            // (#0000ff) otherwise.
            Map<String, Object> cellFormulaStatusArea   = getStatusBarArea("cellFormulaStatus",  content.getCellFormulaStatus(),   "12%", cellFormulaLock ? "#ff0000" : "#0000ff", "flex-grow");
            Map<String, Object> sourceStatusArea  = getStatusBarArea("sourceStatus", content.getSource(), "12%", "#000000", "flex-grow");
            areaList.add(statusArea);
            // 有阶段信息时才显示阶段区域
            if(StringUtils.isNotEmpty(content.getStage())){
                Map<String, Object> stage = getStatusBarArea("stage", content.getStage(), "12%", "#000000", "flex-grow");
                areaList.add(stage);
            }
            areaList.add(convertStatusArea);
            areaList.add(cellFormulaStatusArea);
            areaList.add(cellMsgArea);
            areaList.add(sourceStatusArea);
        }

        invokeMethod(view,SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), spreadKey,areaList);
    }



    /**
     * Each area is a map holding the key, the text and a nested style map of width, font colour
     * and grow values, all under SetDisplayContentMethod keys. For example, ("status", text,
     * "12%", "#000000", "flex-grow") yields key "status", the text, and a style of w 12%, fc
     * #000000, gr flex-grow. LinkedHashMap keeps the entries in the order they are put.
     */
    private static Map<String, Object> getStatusBarArea(String key, String text, String w, String fc, String gr) {
        Map<String, Object> area = new LinkedHashMap<>();
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), text);
        Map<String,Object> areaStyle = new LinkedHashMap<>();
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), w);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), fc);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), gr);
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
        return area;
    }

    /**
     * Unlike invokeLockToolbarItems, the payload carries only the isLock flag and no item names.
     * It is a single map, not a list.
     */
    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy view, String spreadKey, boolean isLock) {
        Map<String,Object> toolbarItems = MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), isLock);
        invokeMethod(view,SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey,toolbarItems);
    }

    public static void invokeCloseToolBar(IClientViewProxy view, String spreadKey) {
        // The close call takes no options, so an empty map is sent as its parameter.
        invokeMethod(view,SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), spreadKey,new HashMap<>());
    }


    public static void invokeSetWorkbookOptions(IClientViewProxy view, String spreadKey, Object parameters){
        invokeMethod(view, SpreadProperties.SetWorkbookOptions.SetWorkbookOptions.k(), spreadKey,parameters);
    }


    /**
     * Receives a map whose range entry is a list of r/c/rc/cc maps, as SpreadEasyInvoker.setSpan
     * builds it.
     */
    public static void invokeSetSpanMethod(IClientViewProxy view, String spreadKey, Object parameters ){
        invokeMethod(view,SpreadProperties.SetSpanMethod.SETSPAN.k(), spreadKey,parameters);
    }
}
