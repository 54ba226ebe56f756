/*
 * Base plugin for the member-mapping spreadsheet. It keeps a SpreadManager model in a field backed
 * by the page cache under "KEY_SPREAD_MODEL", serialised so that later requests rebuild the same
 * model. It hides the client spread's toolbar and several context-menu items, and routes cell
 * updates and F7 lookups to the object getHandel returns. Removing rows that include the first two
 * rows is refused both in the before-event and in updateRowAndCol; other row and column updates
 * mark sheet 0 as changed. Saving asks the client for the spread JSON and names actionSave as the
 * callback.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.SpreadManager;
import kd.epm.epdm.common.spread.domain.view.event.EventConstant;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.common.spread.model.StatusBarModel;
import kd.epm.epdm.formplugin.di.membermap.handler.DiAbstractMemMapSheetHandel;
import kd.epm.epdm.formplugin.spread.SpreadBasePlugin;
import kd.epm.epdm.formplugin.spread.SpreadClientInvoker;
import kd.epm.epdm.formplugin.spread.model.AskExcuteInfo;
import kd.epm.epdm.formplugin.spread.model.ISpreadModelSupplier;

public class DIMemberMappingSpreadPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {
    /**
     * Control key of the spread, returned by getSpreadKey and used in every client call.
     */
    protected static final String COMMEM_SPREAD = "commemspread";
    /**
     * Page cache key read by getMemAndComVO for the serialised member/company data.
     */
    protected static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
    /**
     * In-memory copy of the model, filled lazily from the page cache or by createSpreadManager.
     */
    protected SpreadManager spreadManager;
    protected MemAndComVO memandcomvo;

    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }

    protected void registSpreadShortcutKey() {
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(),this.getSpreadKey());// 关闭顶部菜单栏

        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(),this.getSpreadKey(),true);// 锁定整个工具栏

        //屏蔽部分右键菜单项
        List<Map<String,Object>> MenuItems = new ArrayList<>(10);
        // Each entry pairs a context-menu item name with an is-hide flag of true; the five entries
        // are sent in one client call.
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),SpreadProperties.ContextMenuItemNamesEnum.sort,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),SpreadProperties.ContextMenuItemNamesEnum.insertComment,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),SpreadProperties.ContextMenuItemNamesEnum.cellsFormat,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        // 隐藏粘贴公式相关菜单项
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting,SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(),this.getSpreadKey(),MenuItems);
    }

    protected void initSpreadListener() {
        this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT,e -> {
            // The value is read from the server-side model of sheet 0 at the start cell of the
            // current selection, not from the client.
            Cell cell = this.getSpreadManager().getBook().getSheet(0).getCell(this.getSpreadSelector().getStartRow(),this.getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            // A null cell shows an empty string rather than the text "null".
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + ""); // 底部状态条位置名称
            } else {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(),this.getSpreadKey(),statusBarModel);
        });
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE,e -> this.getHandel().beforeUpdateMulValue(e));
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE,e -> this.getHandel().afterUpdataValue(e));
        // Cancelling here stops the removal before it runs when the rows include a preset row.
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW,e -> e.setCancel(this.checkIsPreInsert((AskExcuteInfo) e.getSource())));
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // Checked again here so the server model is not changed for preset rows; in that case
        // setChange is skipped as well.
        if (EventConstant.ActionName.REMOVE_ROW == excuteinfo.getActionname() && this.checkIsPreInsert(excuteinfo)) {
            return;
        }
        super.updateRowAndCol(excuteinfo);
        this.setChange();
    }



    /**
     * 检查删除的行列是否包含预置的行列
     * @param excuteinfo 执行参数
     * @return true为删除内容包含预置行内容，false为不包含预置行内容
     */
    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        //预置的行
        Integer[] preRow = {0,1};
        // Rows 0 and 1 are preset; for example, removing rows 1 and 2 is refused because 1 is
        // included, while removing rows 2 and 3 is allowed.
        if ((excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1]))) {
            this.getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。","DIMemberMappingSpreadPlugin_2","epm-epml-formplugin",new Object[] {}));
            return true;
        }
        return false;
    }

    protected void doSave() {
        Map<String,String> params = new HashMap<>();
        // The client sends the spread JSON back through "invokeAction", and the named method
        // "actionSave" receives it.
        params.put("callback","invokeAction");
        params.put("invokemethod","actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(),this.getSpreadKey(),params);
    }

    public void actionSave(String spreadJson) {

    }

    /**
     * 获取成员/公司数据
     */
    public MemAndComVO getMemAndComVO() {
        // Lookup order: the field first, then the page cache; a cache hit is kept in the field,
        // and when both are empty the result is null.
        if (memandcomvo != null)
            return memandcomvo;
        String serial = this.getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            memandcomvo = (MemAndComVO)this.deSerializedBytes(serial);
            return memandcomvo;
        }
        return null;
    }

    /**
     * 不同实现使用不同的handel
     */
    protected DiAbstractMemMapSheetHandel getHandel() {
        return null;
    }

    /**
     * 创建SpreadManager 由子类进行修改
     */
    public SpreadManager createSpreadManager() {
        String sheetName = ResManager.loadKDString("成员映射","DIMemberMappingSpreadPlugin_1","epm-epml-formplugin",new Object[0]);
        // A fresh model whose sheet is named with the localized "member mapping" text; subclasses
        // can override this to build a different one.
        SpreadManager sm = new SpreadManager(sheetName);
        return sm;
    }

    /**
     * 获取SpreadManager，优先取页面缓存，子类可重写
     */
    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // On a cache miss the new model is written back at once, so later requests deserialize
            // it instead of creating another.
            String serial = this.getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                //反序列化
                spreadManager = (SpreadManager)ObjectSerialUtil.deSerializedBytes(serial);
            } else {
                spreadManager = this.createSpreadManager();
                this.getPageCache().put("KEY_SPREAD_MODEL",this.getSpreadModelSerial(spreadManager));
            }
        }
        return spreadManager;
    }

    @Override
    public SpreadManager getSpreadModel() {
        return this.getSpreadManager();
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // Both the field and the cache are updated, so the next request does not read an older
        // serialised copy.
        this.spreadManager = spread;
        this.getPageCache().put("KEY_SPREAD_MODEL",this.getSpreadModelSerial(spread));
    }

    public String getSpreadModelSerial(SpreadManager spread) {
        return ObjectSerialUtil.toByteSerialized(spread);
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        this.getHandel().spreadF7LookUpData(args);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        this.getHandel().setSpreadF7Item(arg);
    }

    public void setChange(){
        // The flag is stored on the in-memory model only, so it reaches the page cache only when
        // the model is cached again.
        this.getSpreadManager().getBook().getSheet(0).putUserObject("change",true);
    }
}
