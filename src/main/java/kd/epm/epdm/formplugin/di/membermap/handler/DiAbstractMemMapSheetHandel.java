/*
 * Drives a spreadsheet editor for member mapping rows: it sizes and fills an empty grid from
 * stored group-map records, checks or normalises typed cell values, and turns the edited rows back
 * into records for saving. Header row 1 holds an entitysign marker per column. initSignColMap and
 * getSignByCol use it to sort columns into target member columns, source member columns (from the
 * cached firstsrc column rightwards) and other columns such as order, priority, weight and the
 * compute operator. Column 0 of each data row, from row 2 down, carries the row's id, seq and
 * ischange flags, so edits mark that cell and actionSave reads it back. Subclasses supply the
 * header layout and the save-time checks and filling through the abstract hooks, which actionSave
 * calls in a fixed order before it collects the rows.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SaveDataBean;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.Sheet;
import kd.epm.epdm.common.spread.domain.view.SpreadManager;
import kd.epm.epdm.common.spread.domain.view.event.NotifyEvent;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.common.spread.util.ComputeOprtEnum;
import kd.epm.epdm.common.spread.util.RowColExcuteEnum;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;
import kd.epm.epdm.formplugin.spread.SpreadClientInvoker;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;
import kd.epm.epdm.formplugin.spread.model.AskExcuteInfo;
import kd.epm.epdm.formplugin.spread.model.SpreadDataModel;

/**
 * One handler works on the plugin's spread model sm and its sheet 0. The three sign maps below are
 * rebuilt by initSignColMap, while colSignIndex is filled lazily and kept for the handler's life.
 */
public abstract class DiAbstractMemMapSheetHandel {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(DiAbstractMemMapSheetHandel.class);
    protected static final String TREEVIEW = "treeviewap";
    /**
     * Base priority values for each source scope kind, spaced 1000 apart so buildLevel can add
     * PUBLIC_LEVEL on top. analysisScope picks one from the operator in the cell, e.g. BETWEEN
     * gives 3000 and a bare * gives STAR_LEVEL.
     */
    protected static final int EQUAL_LEVEL = 1000;
    protected static final int IN_LEVEL = 2000;
    protected static final int BETWEEN_LEVEL = 3000;
    protected static final int LIKE_LEVEL = 4000;
    protected static final int NOTEQUAL_LEVEL = 5000;
    protected static final int NOTIN_LEVEL = 6000;
    protected static final int NOTBETWEEN_LEVEL = 7000;
    protected static final int NOTLIKE_LEVEL = 8000;
    protected static final int STAR_LEVEL = 9000;
    /**
     * Offset added by buildLevel when the source range is the preset Public range, so a BETWEEN
     * row there gets 3000 + 100000 = 103000.
     */
    protected static final int PUBLIC_LEVEL = 100000;


    /**
     * Rounding step of getMaxOrder: orders move up to the next multiple of 100.
     */
    private static final int STEP = 100;
    /**
     * Sheet index passed with the row-insert request in insertRowFromInxdex.
     */
    protected static final int CHANGESIGN_INDEX = 0;
    protected static final String ALL = "*";
    public static final int OPRT_ROW = 0;
    /**
     * User object key that simpleModel strips from the cells of rows not flagged as changed.
     */
    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
    protected IDIMemberMappingPlugin plugin;
    protected IClientViewProxy clientViewProxy;
    protected IFormView formView;
    protected IPageCache pageCache;

    protected String spreadKey;
    protected SpreadManager sm;
    protected MemAndComVO vo;


    /**
     * Sign to column maps built from header row 1 by initSignColMap. Member signs have the form
     * entity!dimNumber and land in the source or target map by their position against firstsrc;
     * every other sign goes to otherSignColIndex.
     */
    protected Map<String, Integer> srcSignColIndex;
    protected Map<String, Integer> targetSignColIndex;
    protected Map<String, Integer> otherSignColIndex;
    /**
     * Lazy column-to-sign cache filled by getSignByCol, with null stored for columns that have no
     * header; initSignColMap does not reset it.
     */
    protected Map<Integer, String> colSignIndex;
    /**
     * Grid size sent to the client as empty JSON; maxrow starts at 2000. realcol is the column
     * span passed to the lock and grey style of loaded rows in rebuildData.
     */
    protected int maxrow;
    protected int maxcol;
    protected int realcol;

    /**
     * Subclass hooks: checkBeforeSave and then fillData run in actionSave with the same
     * maxOrderMap, before any row is collected. buildSheet draws the headers at the start of
     * rebuildData, and showLevel and showOrder decide whether the first data columns hold level
     * and order.
     */
    protected abstract void fillData(Map<String, Integer> maxOrderMap) ;

    protected abstract void checkBeforeSave(Map<String, Integer> maxOrderMap);

    protected abstract void buildSheet() ;

    protected abstract boolean showLevel();
    protected abstract boolean showOrder();


    public DiAbstractMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
        this.plugin = plugin;
        this.clientViewProxy = plugin.getClientViewProxy();
        this.formView = plugin.getView();
        this.pageCache = plugin.getPageCache();
        this.spreadKey = plugin.getSpreadKey();
        this.sm = plugin.getSpreadModel();
        this.vo = plugin.getMemAndComVO();
        // Two columns (number and name) per source and target dimension plus 10 spare. With 3
        // source and 2 target dimensions that is 5*2+10 = 20 columns; without a vo it falls back
        // to 2*2+10 = 14.
        int num = null != vo ? vo.getSourcePro().size() + vo.getTargetPro().size() : 2;
        this.maxcol = num * 2 + 10;
        initMaxRow();
    }

    private void initMaxRow() {
        this.maxrow = 2000;
    }

    /**
     * Resets the client grid to an empty maxrow by maxcol sheet, replaces sm with a fresh model
     * from the plugin and loads the stored rows into it. It then sets the paste and drag-fill
     * workbook options and caches the model, so later events see the same state.
     */
    public void buildSpread() {
        log.startWatch();
        log.warn("DiAbstractMemMapSheetHandel: queryDimmapping");
        SpreadClientInvoker.invokeSetSpreadJsonMethod(clientViewProxy, spreadKey, getEmptyJson(this.maxrow, this.maxcol));
        log.warn("DiAbstractMemMapSheetHandel: else");
        // The model must be recreated after the client reset and before rebuildData, because
        // getSheet and every cell write below go through sm.
        this.sm = plugin.createSpreadManager();
        rebuildData();
        //允许粘贴复制
        SpreadClientInvoker.invokeSetWorkbookOptions(clientViewProxy, spreadKey, MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(clientViewProxy, spreadKey, MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
        SpreadClientInvoker.invokeSetWorkbookOptions(clientViewProxy, spreadKey, MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(), 0));
        //缓存spreadModel
        plugin.cacheSpreadModel(sm);
        log.infoEnd("DiAbstractMemMapSheetHandel: end");
    }


    /**
     * Only the client view is reset here; sm and the cached model stay as they are.
     */
    public void clearSpread() {
        SpreadClientInvoker.invokeSetSpreadJsonMethod(clientViewProxy, spreadKey, getEmptyJson(this.maxrow, this.maxcol));
    }
    

    protected SpreadEasyInvoker createSpreadEasyInvoker() {
        return createSpreadEasyInvoker(true);
    }

    /**
     * Callers queue cell updates on the invoker and send them with startToInvoke; the no-argument
     * overload asks for batch mode.
     */
    protected SpreadEasyInvoker createSpreadEasyInvoker(boolean isBatch) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(clientViewProxy, spreadKey);
        invoker.setBatch(isBatch);
        return invoker;
    }

    /**
     * Handles a paste or multi-cell edit. The default update is cancelled, and each posted entry
     * (r, c, v) is written to the model according to its column kind, with client corrections
     * queued on one invoker that is flushed at the end. Values are trimmed, and null becomes an
     * empty string before any check.
     */
    public void beforeUpdateMulValue(NotifyEvent event) {
        event.setCancel(true);
        SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
        List<LinkedHashMap<String, Object>> value = data.getValues();
        SpreadEasyInvoker invoker = createSpreadEasyInvoker();
        for (LinkedHashMap<String, Object> map : value) {
            int col = (Integer) map.get("c");
            Cell cell = getSheet().getCell((Integer) map.get("r"), col);
            String sign = getSignByCol(col);
            String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
            // Marked before routing, so a value that validation later clears still flags the row
            // for collectDynamicObjects.
            setCellChange(cell);
            if (StringUtils.isNotEmpty(sign)) {
                int firstSrcCol = getFirstSrcCol();
                //源成员列从firstsrc列开始，直接录入不做校验
                if (isSrcSign(sign) && col >= firstSrcCol) {
                    cell.setValue(valueString);
                } else if (isTargetSign(sign)) {
                    targetValueChange(invoker, cell, sign, valueString);
                }else if(isEnum(sign)){
                    enumValueChange(invoker,cell,sign,valueString);
                } else {
                    commonValueChange(invoker, cell, sign, valueString);
                }
                // Runs after the cell is written, so srcTargetAllNone sees the new value when it
                // decides whether to clear or default order, operator and weight.
                updateOtherCol((Integer) map.get("r"), sign, valueString, invoker);
            } else {
                // Columns without a header sign are stored as typed, with no client update.
                cell.setValue(valueString);
            }
        }
        invoker.startToInvoke();
        // Cached after all cells are applied, so the next request reads the edited model.
        plugin.cacheSpreadModel(sm);
    }

    /**
     * Only cells under a headed column mark their row as changed; edits anywhere else are not
     * collected on save.
     */
    public void afterUpdataValue(EventObject e) {
        Cell cell = (Cell) e.getSource();
        Cell head = getHeader(cell.getCol());
        if (head != null) {
            setCellChange(cell);
        }
    }


    /**
     * Loads the group-map records of the current dimension map and writes one per row. When there
     * are more records than maxrow, rows are first inserted at maxrow - 1; for example, 2500
     * records add 2500 - 2000 + 10 = 510 rows.
     */
    private void rebuildData() {
        buildSheet();
        SpreadEasyInvoker invoker = createSpreadEasyInvoker();
        long srcRangeId = null != vo ? vo.getDimMapId() : 0L;
        List<DynamicObject> doc = DIMemberMapHelper.get().loadGroupmap(Lists.newArrayList(srcRangeId));
        if (doc != null && doc.size() > this.maxrow) {
            insertRowFromInxdex(this.maxrow - 1, doc.size() - maxrow + 10);
        }
        // Data rows start at 2, below the header rows.
        int row = 2;
        log.warn("AbstractMemMapSheetHandel: rebuilddata start");
        Map<Long, Integer> tarDimIndex = new HashMap<>(16);
        Map<Long, Integer> srcDimIndex = new HashMap<>(16);
        // Maps each dimension id to its number column. This also rebuilds the sign maps, which
        // need the headers that buildSheet drew above.
        buildIndexMapById(tarDimIndex, srcDimIndex);
        if (doc != null && doc.size() > 0) {
            for (DynamicObject obj : doc) {
                Cell cell = getSheet().getCell(row, 0);
                // id and dseq on column 0 are what collectDynamicObjects and dealSeq read back on
                // save.
                cell.setUserObject("id", obj.get("id"));
                cell.setUserObject("seq", obj.get("dseq"));
                rebuildData(row, obj, invoker, tarDimIndex, srcDimIndex);
                row++;
            }
        }
        log.warn("AbstractMemMapSheetHandel: rebuilddata end");
        if (doc != null && doc.size() > 0) {
            // The fatherrow page-cache entry is 0 in both branches; the same value is passed to
            // lockCell and setStyle together with realcol.
            int fatherrow = 0;
            getView().getPageCache().put("fatherrow", fatherrow + "");
            invoker.lockCell(2, 0, fatherrow, realcol);
            invoker.setStyle(2, 0, fatherrow, realcol, getStyleMap(false));
        } else {
            getView().getPageCache().put("fatherrow", "0");
        }
        invoker.startToInvoke();

    }


    /**
     * Writes one stored record into a row. Level and order fill the leading columns when shown,
     * each target member goes to the number and name columns found by its dimension id, and the
     * compute operator and weight follow the target block. Every value is written through
     * setValueUnChange and sent to the client, so a fresh load does not count as an edit.
     */
    protected  void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker, Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        int col = 0;
        if (showLevel()) {
            String value = rowData.getString("level");
            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            col++;
        }
        if (showOrder()) {
            String value =  rowData.getString("order");
            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            col++;
        }
        DynamicObjectCollection tars = rowData.getDynamicObjectCollection("isgrouptargmapentry");
        for (DynamicObject tar : tars) {
            long dimensionId = tar.getLong("tardimension");
            // The record's dimension id must be present in tarDimIndex, because the lookup is
            // unboxed into an int.
            int index = tarDimIndex.get(dimensionId);
            String number =  tar.getString("tarmembnumber");
            String name =  tar.getString("tarmembname");
            setValueUnChange(row, index, number);
            invoker.updataValue(row, index, number);
            setValueUnChange(row, index + 1, name);
            invoker.updataValue(row, index + 1, name);
        }
        // Skips the target columns, two per target dimension, to reach the operator column; e.g.
        // after level and order (col 2) with 2 targets the operator sits at col 6.
        col = col + vo.getTargetPro().size() * 2;
        if (showComputeOprt()) {
            String value =  rowData.getString("computeoprt");
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByid(value);
            if (c != null) {
                // The model keeps the enum index while the client shows its symbol. An unknown
                // stored id writes nothing but still moves on to the weight column.
                setValueUnChange(row, col, c.getIndex());
                invoker.updataValue(row, col, c.getSymbol());
            }
            col++;
            value =  rowData.getString("weight");
            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
        }
        DynamicObjectCollection srcs = rowData.getDynamicObjectCollection("isgroupsrcmapentry");
        // Source entries are grouped per dimension because one cell can stand for several stored
        // members, e.g. the two bounds of a BETWEEN range. getSrcNumber rebuilds the cell text
        // from the whole group, and the name comes from the first entry.
        Map<Long, List<DynamicObject>> srcMap = new HashMap<>(16);
        for (DynamicObject src : srcs) {
            long dimensionId = src.getLong("srcdimension");
            srcMap.computeIfAbsent(dimensionId, l -> new ArrayList<>());
            List<DynamicObject> members = srcMap.get(dimensionId);
            members.add(src);
        }
        srcMap.forEach((dimId, v) -> {
            if (v.isEmpty()) return;
            int index = srcDimIndex.get(dimId);
            String number = DIIntegrationUtil.getSrcNumber(v);
            setValueUnChange(row, index, number);
            invoker.updataValue(row, index, number);
            String name = v.get(0).getString("srcmembname");
            setValueUnChange(row, index + 1, name);
            invoker.updataValue(row, index + 1, name);


        });
    }

    /**
     * Matches each dimension node to a header column by comparing its number with the part after !
     * of each sign; e.g. the sign entity!ACC maps the node numbered ACC to that sign's column. If
     * two signs share a dimension number, the one visited last wins.
     */
    private void buildIndexMapById(Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        initSignColMap();
        vo.getTargetPro().forEach(node -> {
            long dimId = node.getId();
            String dimNum = node.getNumber();
            targetSignColIndex.forEach((k, v) -> {
                String num = getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    tarDimIndex.put(dimId, v);
                }
            });
        });
        vo.getSourcePro().forEach(node -> {
            long dimId = node.getId();
            String dimNum = node.getNumber();
            srcSignColIndex.forEach((k, v) -> {
                String num = getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    srcDimIndex.put(dimId, v);
                }
            });
        });
    }

    /**
     * Requests num row insertions, all at the same index row, on sheet 0. The model is adjusted
     * first, and the plugin then updates the client rows and columns from the same request.
     */
    public void insertRowFromInxdex(int row, int num) {
        List<Integer> insertdata = new ArrayList<>(num);
        for (int i = 0; i < num; i++) {
            insertdata.add(row);
        }
        AskExcuteInfo excuteinfo = new AskExcuteInfo(CHANGESIGN_INDEX, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCon(true);
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        plugin.updateRowAndCol(excuteinfo);
    }

    protected Sheet getSheet() {
        return sm.getBook().getSheet(0);
    }

    /**
     * True when every column that has a header sign is empty in this row; columns without a sign
     * are ignored.
     */
    protected boolean isAllNone(int row) {
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign != null) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like isAllNone, but only source and target member columns count, so a row holding just order
     * or weight is still empty here.
     */
    protected boolean srcTargetAllNone(int row) {
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign != null && (isSrcSign(sign) || isTargetSign(sign))) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Sorts data rows into records to insert and records to update. It also fills cells with the
     * column-0 cell of every row that takes part in sequencing: unchanged non-empty rows and each
     * changed row that is kept. Changed rows the user emptied are dropped: new ones lose their
     * change flag, and existing ones also lose their id, so collectNotDeleteids leaves them out.
     */
    public Pair<Map<Long, DynamicObject>, List<DynamicObject>> collectDynamicObjects(List<Cell> cells) {
        long srcRangeId = null != vo ? vo.getDimMapId() : 0L;
        List<DynamicObject> updateRow = new ArrayList<>();
        Map<Integer/*row*/, Object/*id*/> editids = new HashMap<>();
        //需要插入的行
        Map<Long, DynamicObject> insertRow = new HashMap<>(16);
        Map<Cell, Object> newIds = new LinkedHashMap<>();
        List<Cell> collected = new ArrayList<>();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, 0);
            boolean isAllNone = isAllNone(row);
            if (cell.getUserObject("ischange") == null) {
                if (!isAllNone) {
                    cells.add(cell);
                }
                continue;
            }
            Object id = cell.getUserObject("id");
            if (id == null) {
                if (isAllNone) {
                    cell.removeUserObject("ischange");
                    continue;
                }
                // A new record gets a fresh global id that also serves as its versiongroup, with
                // dimmapid 0 and srcrange set to the current map id.
                DynamicObject object = packDynamicObject(row);
                id = GlobalIdUtil.genGlobalLongId();
                object.set("dimmapid", 0L);
                object.set("id", id);
                object.set("srcrange", srcRangeId);
                object.set("versiongroup", id);
                setCreateTimeAndUser(object);
                setModifyTimeAndUser(object);
                insertRow.put((Long) id, object);
                newIds.put(cell, id);
            } else {
                if (isAllNone) {
                    cell.removeUserObject("id");
                    cell.removeUserObject("ischange");
                    continue;
                }
                editids.put(row, id);
            }
            collected.add(cell);
            cells.add(cell);
        }
        if (editids.size() > 0) {
            // Existing records are loaded in one query by id and then overwritten from their rows,
            // reusing their target entries where the dimension matches.
            Map<Object, DynamicObject> col = DIMemberMapHelper.get().loadGroupmapByIds(editids.values());
            for (Map.Entry<Integer, Object> v : editids.entrySet()) {
                DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
                setModifyTimeAndUser(object);
                updateRow.add(object);
            }
        }
        // Ids and the isnew flag are set only now, after every row is scanned, and dealSeq relies
        // on isnew. Change flags are cleared last, so an exception before this point leaves them
        // in place.
        for (Map.Entry<Cell, Object> e : newIds.entrySet()) {
            e.getKey().setUserObject("id", e.getValue());
            e.getKey().setUserObject("isnew", true);
        }
        for (Cell c : collected) {
            c.removeUserObject("ischange");
        }
        return Pair.onePair(insertRow, updateRow);
    }

    /**
     * Indexes records by their id field; a later record with the same id replaces the earlier one.
     */
    private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject ob : objects) {
            map.put(ob.get("id"), ob);
        }
        return map;
    }

    protected void setCreateTimeAndUser(DynamicObject object) {
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
    }

    protected void setModifyTimeAndUser(DynamicObject object) {
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Builds a minimal workbook JSON with one sheet named sheet1 and the counts written as
     * strings, e.g. rowCount 2000 and columnCount 20.
     */
    protected String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }


    /**
     * Grey background with both alignment keys set to 1; setFrame adds a thin black border entry
     * under the bl key.
     */
    protected Map<String, Object> getStyleMap(boolean setFrame) {
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        if (setFrame) {
            Map<String, Object> styleMap0 = new HashMap<>();
            styleMap0.put("bls", new String[]{"thin"});
            styleMap0.put("blc", new String[]{"#000000"});
            styleMap.put("bl", styleMap0);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        return styleMap;
    }

    /**
     * Used while loading, so the written value is not flagged as an edit.
     */
    protected void setValueUnChange(int row, int col, Object value) {
        Cell cell = getSheet().getCell(row, col);
        cell.setValue(value);
        cell.setChangeVal(false);
    }

    public final IFormView getView() {
        return formView;
    }

    /**
     * Enum columns are recognised by the _enum_ sign prefix; spreadF7LookUpData uses the same
     * prefix.
     */
    protected boolean isEnum(String sign){
        return sign.startsWith("_enum_");
    }

    /**
     * Typed text is matched against operator symbols. On a match the client shows the symbol and
     * the model stores the index; otherwise both are set to null, which clears the cell. Only the
     * _enum_computeoprt sign is handled here.
     */
    protected void enumValueChange(SpreadEasyInvoker invoker,Cell cell, String sign, String value){
        String index = null;
        String name = null;
        if("_enum_computeoprt".equals(sign)){
            ComputeOprtEnum c = ComputeOprtEnum.getEnumBySymbol(value);
            if(c!=null){
                index = c.getIndex();
                name=c.getSymbol();
            }
        }
        invoker.updataValue(cell.getRow(),cell.getCol(),name);
        cell.setValue(index);
    }

    //录入的成员存在时带出名称，不存在时清除；无法校验的维度直接录入。
    protected void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        String dimNumber = getDimNumberByKey(sign);
        // * and IGNORE are accepted for any dimension and written upper-cased to both the number
        // and the name column; e.g. ignore becomes IGNORE in both.
        if (isSpecialNumber(value, dimNumber)) {
            cell.setValue(value.toUpperCase(Locale.ENGLISH));
            getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol() + 1, value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol(), value.toUpperCase(Locale.ENGLISH).trim());
        } else {
            ModelInfo tarmodel = null != vo ? vo.getMemberMap().getTarModel() : null;
            // For an Olap target model the dimension number is looked up directly. Other models
            // first need the dimension's field in the data model, and a dimension without such a
            // field is stored without checks.
            if (null != tarmodel && DISrcrangePresetEnum.Olap.getForm().equals(tarmodel.getModeltype())) {
                Pair<String, String> node = DIMemberMapHelper.get().getDimMemberName(tarmodel, dimNumber, value, null);
                setValueByValidate(invoker, cell, value, node);
            } else {
                MDModel mdModel = null != tarmodel ? DIMemberMapHelper.get().queryDataModelBizExt(tarmodel.getModelid()) : null;
                FieldInfo fieldInfo = DIMemberMapHelper.get().getNormalDimFieldInfo(mdModel, dimNumber);
                if (null != fieldInfo) {
                    Pair<String, String> node = DIMemberMapHelper.get().getDimMemberName(tarmodel, fieldInfo.getNumber(), value, mdModel);
                    setValueByValidate(invoker, cell, value, node);
                } else {
                    cell.setValue(value);
                    invoker.updataValue(cell.getRow(), cell.getCol(), value);
                }
            }
        }

    }

    /**
     * A lookup result whose first part is non-empty counts as found: the typed value is kept, and
     * a non-empty name fills the column to the right. Otherwise the number is cleared in the model
     * and on the client and the name only on the client, with a tip only when something was typed.
     */
    protected void setValueByValidate(SpreadEasyInvoker invoker, Cell cell, String value, Pair<String, String> node) {
        if (null != node && StringUtils.isNotEmpty(node.p1)) {
            String name = node.p2;
            cell.setValue(value);
            invoker.updataValue(cell.getRow(), cell.getCol(), value);
            if (StringUtils.isNotEmpty(name)) {
                getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(name);
                invoker.updataValue(cell.getRow(), cell.getCol() + 1, name);
            }
        } else {
            cell.setValue(null);
            invoker.updataValue(cell.getRow(), cell.getCol(), null);
            invoker.updataValue(cell.getRow(), cell.getCol() + 1, null);
            if (StringUtils.isNotEmpty(value)) {
                getView().showTipNotification(ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。",
                        "DiAbstractMemMapSheetHandel_1", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    /**
     * dimNumber is not read by this rule; only * and IGNORE in any letter case count as special.
     */
    protected boolean isSpecialNumber(String value, String dimNumber) {
        return ALL.equals(value) || "IGNORE".equalsIgnoreCase(value);
    }

    /**
     * Handles the order and weight columns. An empty value clears the cell, while a non-empty
     * value under any other sign leaves the model untouched.
     */
    private void commonValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        if(StringUtils.isEmpty(value)){
            cell.setValue(null);
            invoker.updataValue(cell.getRow(), cell.getCol(), null);
            return;
        }
        if ("order".equals(sign)) {
            try {
                // Order must be a positive int: 0, negatives and text such as 1.5 or abc all clear
                // the cell with the same tip. A valid value is stored as an Integer, and the
                // client keeps showing what was typed.
                int order = Integer.parseInt(value);
                if (order > 0) {
                    cell.setValue(order);
                } else {
                    cell.setValue(null);
                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                    getView().showTipNotification(ResManager.loadKDString("执行顺序只能录入正整数。", "DiAbstractMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                getView().showTipNotification(ResManager.loadKDString("执行顺序只能录入正整数。", "DiAbstractMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]));
            }
            return;
        }
        if ("weight".equals(sign)) {
            try {
                // Weight is normalised before storing. Trailing zeros are removed, a value with
                // more than 23 significant digits is replaced by the first 23 characters of its
                // plain string, and more than 10 decimals are cut toward zero, e.g.
                // 1.123456789012345 becomes 1.1234567890. The model keeps a double and the client
                // gets the plain string.
                BigDecimal weight = new BigDecimal(value);
                weight = weight.stripTrailingZeros();
                if (weight.precision() > 23) {
                    weight = new BigDecimal(weight.toPlainString().substring(0, 23));
                }
                if (weight.scale() > 10) {
                    weight = weight.setScale(10, BigDecimal.ROUND_DOWN);
                }
                cell.setValue(weight.doubleValue());
                invoker.updataValue(cell.getRow(), cell.getCol(), weight.toPlainString());
            } catch (Exception e) {
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                getView().showTipNotification(ResManager.loadKDString("权重只能录入数值。", "DiAbstractMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Keeps the extra columns in step with a member edit. Once the row has no source or target
     * member left, order, operator and weight are cleared; while members remain, a blank operator
     * defaults to PLUS and a blank weight to 1.
     */
    protected void updateOtherCol(int row, String sign, String value, SpreadEasyInvoker invoker) {
        if (isSrcSign(sign) || isTargetSign(sign)) {
            if (showOrder() && srcTargetAllNone(row)) {
                Cell order = getSheet().getCell(row, getOtherColByEntity("order"));
                order.setValue(null);
                invoker.updataValue(order.getRow(), order.getCol(), null);
            }
            if (showComputeOprt()) {
                Cell opp = getSheet().getCell(row, getOtherColByEntity("_enum_computeoprt"));
                Cell weight = getSheet().getCell(row, this.getOtherColByEntity("weight"));
                if (srcTargetAllNone(row)) {
                    opp.setValue(null);
                    invoker.updataValue(opp.getRow(), opp.getCol(), null);
                    weight.setValue(null);
                    invoker.updataValue(weight.getRow(), weight.getCol(), null);
                } else {
                    if (opp.getValue() == null || StringUtils.isEmpty(opp.getValue().toString().trim())) {
                        opp.setValue(ComputeOprtEnum.PLUS.getIndex());
                        invoker.updataValue(opp.getRow(), opp.getCol(), ComputeOprtEnum.PLUS.getSymbol());
                    }
                    if (weight.getValue() == null || StringUtils.isEmpty(weight.getValue().toString().trim())) {
                        weight.setValue(1);
                        invoker.updataValue(weight.getRow(), weight.getCol(), 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the second !-separated part, e.g. acct!ACC gives ACC; a key without ! is returned
     * whole.
     */
    protected String getDimNumberByKey(String key) {
        if (key.contains("!")) {
            return key.split("!")[1];
        }
        return key;
    }

    /**
     * Finds a column's header as the first cell from row 1 downwards that carries an entitysign;
     * null when none does.
     */
    protected Cell getHeader(int col) {
        int maxrow = getSheet().getMaxRowCount();
        for (int i = 1; i < maxrow; i++) {
            Cell cell = getSheet().getCell(i, col);
            if (cell.getUserObject("entitysign") != null) {
                return cell;
            }
        }
        return null;
    }


    /**
     * Flags the row on column 0 as ischange so collectDynamicObjects picks it up, and sets a
     * sheet-wide change flag.
     */
    protected void setCellChange(Cell cell) {
        cell.setChangeVal(true);
        // 被修改的行标记为ischange用于保存
        Cell seqCell = getSheet().getCell(cell.getRow(), 0);
        seqCell.setUserObject("ischange", true);
        getSheet().putUserObject("change", true);
    }

    /**
     * Saves in a fixed order. Column maps are rebuilt, the subclass checks and fills, rows are
     * collected into insert and update records, kept ids are gathered, change marks are reset and
     * sequence numbers are assigned. Updates and inserts then go to the consumer as one list,
     * together with the kept ids and the seq shifts. A KDBizException, such as a bad LIKE pattern,
     * shows its message as a tip; any other exception shows a save-failed error, and the model is
     * cached only on success.
     */
    public void actionSave(Consumer<SaveDataBean> saveData) {
        try {
            long dimMapId = null != vo ? vo.getDimMapId() : 0L;
            log.startWatch();
            Map<String, Integer> maxOrderMap = new HashMap<>(16);
            //初始化列标
            initSignColMap();
            //校验数据
            checkBeforeSave(maxOrderMap);
            //处理数据
            fillData(maxOrderMap);
            log.info("DiAbstractMemMapSheetHandel checkData " + dimMapId);
            List<Cell> cells = new ArrayList<>();
            Pair<Map<Long, DynamicObject>, List<DynamicObject>> datas = collectDynamicObjects(cells);
            // Must follow collectDynamicObjects, because new rows only get their id there and
            // emptied rows lose theirs, so the list matches the rows that remain.
            List<Object> notDeleteId = collectNotDeleteids();
            simpleModel();
            // Needs cells and the isnew flags from collectDynamicObjects. It sets dseq on the
            // insert records before they join the save list below.
            Map<Integer, List<Object>> updateRowSeq = dealSeq(cells, datas.p1);
            log.info("DiAbstractMemMapSheetHandel collectData " + dimMapId);
            List<DynamicObject> need2Save = datas.p2;
            need2Save.addAll(datas.p1.values());
            saveData.accept(new SaveDataBean(dimMapId, need2Save, notDeleteId, updateRowSeq));
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DiAbstractMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]));
            plugin.cacheSpreadModel(sm);
            log.infoEnd("DiAbstractMemMapSheetHandel saveData " + dimMapId);
        } catch (KDBizException e) {
            log.error("actionSave error", e);
            getView().showTipNotification(e.getMessage());
        } catch (Exception ex) {
            log.error("actionSave error", ex);
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "DiAbstractMemMapSheetHandel_7", "epm-epml-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Ids of all data rows that still carry one; the consumer receives them as notDeleteId.
     */
    private List<Object> collectNotDeleteids() {
        List<Object> nodeleteid = new ArrayList<>();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            //行id记录在每行第一列
            Cell cell = getSheet().getCell(row, 0);
            Object id = cell.getUserObject("id");
            if (id != null) {
                nodeleteid.add(id);
            }
        }
        return nodeleteid;
    }

    /**
     * Runs after collectDynamicObjects has cleared ischange on the rows it handled. Every row
     * whose first cell has neither ischange nor an entitysign loses KEY_DIM_FLAG and the change
     * marks of its cells.
     */
    protected void simpleModel() {
        for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
            Cell seqCell = getSheet().getCell(row, 0);
            if (seqCell.getUserObject("ischange") == null && seqCell.getUserObject("entitysign") == null) {
                for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
                    Cell cell = getSheet().getCell(row, col);
                    cell.removeUserObject(KEY_DIM_FLAG);
                    cell.setChangeVal(false);
                }
            }
        }
    }

    /**
     * Walks the kept rows in sheet order. A new row takes the previous row's seq plus 1, and an
     * existing row keeps its stored seq plus the number of new rows above it. Example: stored seqs
     * 1 and 2, then a new row, then stored seq 3 give 1, 2, 3 and 4, and the last row's id is
     * returned under key 1. Each row's seq user object is updated for the next save.
     */
    protected Map<Integer, List<Object>> dealSeq(List<Cell> cells, Map<Long, DynamicObject> insertRow) {
        int insertRowNum = 0;
        int preSeq = 0;
        Map<Integer/*row*/, List<Object>/*ids*/> updateRowSeq = new HashMap<>(16);
        for (Cell cell : cells) {
            Long id = (Long) cell.getUserObject("id");
            int seq;
            // isnew is read with the default false, so rows not created in this save count as
            // existing.
            if ((Boolean) cell.getUserObject("isnew", false)) {
                seq = preSeq + 1;
                DynamicObject row = insertRow.get(id);
                if (row != null) {
                    row.set("dseq", seq);
                }
                insertRowNum++;
                preSeq = seq;

            } else {
                //新增行保存后剩余的行都是更新的，这里重新计算。
                if (insertRowNum != 0) {
                    updateRowSeq.computeIfAbsent(insertRowNum, l -> new ArrayList<>());
                    List<Object> ids = updateRowSeq.get(insertRowNum);
                    ids.add(id);
                }
                seq = (int) cell.getUserObject("seq") + insertRowNum;
                preSeq = seq;
            }
            cell.removeUserObject("isnew");
            cell.setUserObject("seq", seq);
        }
        return updateRowSeq;

    }

    /**
     * Member column signs have the form entity!dimNumber, which getDimNumberByKey splits again.
     */
    protected String buildColEntityKey(String entity, String dimNum) {
        return entity + "!" + dimNum;
    }

    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        return buildColEntityKey(node.getEntityName(), node.getNumber());
    }

    /**
     * Resolves a column's header sign once and caches it, null results included, so repeated edits
     * skip the header scan.
     */
    protected String getSignByCol(int col) {
        if (colSignIndex == null) {
            colSignIndex = new HashMap<>();
        }
        if (!colSignIndex.containsKey(col)) {
            Cell head = getHeader(col);
            if (head != null) {
                colSignIndex.put(col, head.getUserObject("entitysign").toString());
            } else {
                colSignIndex.put(col, null);
            }
        }
        return colSignIndex.get(col);
    }

    /**
     * The first source member column is kept in the page cache under firstsrc. -1 means nothing is
     * cached, and initSignColMap then treats every member column as a target.
     */
    protected int getFirstSrcCol(){
        String firstSrc = pageCache.get("firstsrc");
        if(firstSrc == null){
            return -1;
        }
        return Integer.parseInt(firstSrc);
    }

    protected void cacheFirstSrcCol(int col){
        pageCache.put("firstsrc",""+col);
    }

    /**
     * Rebuilds the three sign maps from header row 1. A sign containing ! marks a member column,
     * which counts as source at or right of firstsrc and as target otherwise; any other sign is an
     * extra column such as order or weight. Called at save time and lazily by the lookups below.
     */
    public void initSignColMap() {
        this.srcSignColIndex = new HashMap<>();
        this.targetSignColIndex = new HashMap<>();
        this.otherSignColIndex = new HashMap<>();
        int maxcol = getSheet().getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = getSheet().getCell(1, col);
            if (cell.getUserObject("entitysign") != null) {
                String sign = cell.getUserObject("entitysign").toString();
                if (sign.contains("!")) {
                    int firstSrcCol = getFirstSrcCol();
                    //firstsrc列及其右侧为源成员列，左侧为目标成员列
                    if (firstSrcCol != -1 && col >= firstSrcCol) {
                        srcSignColIndex.put(sign, col);
                    } else {
                        targetSignColIndex.put(sign, col);
                    }
                } else {
                    otherSignColIndex.put(sign, col);
                }
            }
        }
    }

    /**
     * Column of a member or extra sign, or -1 when the sign has no column. With a null dimNum the
     * entity text is used as the whole sign.
     */
    protected int getSrcColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        Integer col = srcSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }

    protected int getTargetColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        Integer col = targetSignColIndex.get(entitySign);
        return col == null ? -1 : col;
    }


    private boolean isTargetSign(String sign) {
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        return targetSignColIndex.containsKey(sign);
    }

    private boolean isSrcSign(String sign) {
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        return srcSignColIndex.containsKey(sign);
    }

    protected int getOtherColByEntity(String entity) {
        String entitySign = getEntitySign(entity, null);
        if (otherSignColIndex == null) {
            initSignColMap();
        }
        Integer col = otherSignColIndex.get(entitySign);
        return col == null ? -1 : col;

    }

    private String getEntitySign(String entity, String dimNum) {
        if (dimNum != null) {
            entity = buildColEntityKey(entity, dimNum);
        }
        return entity;
    }

    public boolean showComputeOprt(){
        return showComputeOprt(false);
    }
    /**
     * True when some target dimension is an account dimension. With isOnlyAccount that alone
     * decides; otherwise the answer is the form's computeoprt value passed through D.x for the
     * first account dimension found. Without a vo the result is false.
     */
    public boolean showComputeOprt(boolean isOnlyAccount){
        if(vo == null){
            return false;
        }
        for(MemAndComVO.Node node : vo.getTargetPro()){
            if(DIIntegrationUtil.isAccount(vo.getMemberMap().getTarModel(), node.getNumber())){
                if(isOnlyAccount){
                    return true;
                }else {
                    return D.x(getView().getModel().getValue("computeoprt"));
                }
            }
        }
        return false;
    }

    /**
     * Both null and an empty string count as no value; whitespace alone counts as a value.
     */
    protected boolean cellIsNull(Cell cell) {
        return cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
    }

    /**
     * Only _enum_ columns get lookup data; for other columns no data is sent.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        String sign = getSignByCol(args.getC());
        //只处理预制枚举
        if (StringUtils.isNotEmpty(sign) && sign.startsWith("_enum_")) {
            setEnumValues(args,sign);
        }
    }

    /**
     * Sends the dropdown rows as [index, number, symbol] for each operator, together with the
     * requested row and column. Any other enum sign sends an empty list.
     */
    protected void setEnumValues(LookUpDataArgs args,String sign){
        Map<String, Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        if("_enum_computeoprt".equals(sign)){
            for(ComputeOprtEnum co : ComputeOprtEnum.values()){
                List<Object> arr = new ArrayList<>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getSymbol());
                arrs.add(arr);
            }
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * Applies a dropdown choice: the client shows the name, the model stores the id, and the row
     * is flagged as changed. The invoker is not batched here.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        SpreadEasyInvoker invoker = createSpreadEasyInvoker(false);
        Cell cell = getSheet().getCell(arg.getR(), arg.getC());
        invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
        cell.setValue(arg.getId());
        setCellChange(cell);
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    protected DynamicObject packDynamicObject(int row){
        return getDynamicObject(row, null);
    }

    protected DynamicObject updateDynamicObject(int row,DynamicObject oldValue){
        return getDynamicObject(row, oldValue);
    }


    /**
     * A null record means a new row, so a fresh group-map record is created and entries are added
     * for every dimension. For an existing record, target entries are reused by dimension and
     * source entries are rebuilt.
     */
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = DIMemberMapHelper.get().createGroupmapDyn();
        }
        //优先级、执行顺序、运算符、权重
        handleCommon(row, object);
        //目标成员
        handleTarMem(row, object, isNew);
        //源成员
        handleSrcMem(row, object, isNew);
        return object;
    }

    /**
     * Missing columns fall back to defaults: level EQUAL_LEVEL (1000), order 1 and operator 1.
     * Weight is read only when the operator column exists.
     */
    private void handleCommon(int row, DynamicObject object) {
        int priorityCol = getOtherColByEntity("priority");
        if (priorityCol == -1) {
            object.set("level", EQUAL_LEVEL);
        } else {
            Cell priorityCell = getSheet().getCell(row, priorityCol);
            object.set("level", priorityCell.getValue());
        }
        int orderCol = getOtherColByEntity("order");
        if (orderCol == -1) {
            object.set("order", 1);
        } else {
            Cell orderCell = getSheet().getCell(row, orderCol);
            object.set("order", orderCell.getValue());
        }
        int oprtCol = getOtherColByEntity("_enum_computeoprt");
        if (oprtCol == -1) {
            object.set("computeoprt", 1);
        } else {
            Cell oprtCell = getSheet().getCell(row, oprtCol);
            object.set("computeoprt", oprtCell.getValue());
            int weightCol = getOtherColByEntity("weight");
            Cell weightCell = getSheet().getCell(row, weightCol);
            object.set("weight", weightCell.getValue());
        }
    }

    /**
     * Adds one target entry per target dimension, in vo order, with seq 0, 1 and so on. The name
     * comes from the next column only when a number is present; otherwise it is an empty string.
     * tarmember is set to null each time.
     */
    private void handleTarMem(int row, DynamicObject object,boolean isNew) {
        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
        int i = 0;
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            DynamicObject entry;
            if(isNew){
                entry = isgrouptargmapentry.addNew();
            }else{
                entry= getOldEntry(isgrouptargmapentry,"tardimension",node.getId());
            }
            entry.set("tardimension", node.getId());
            entry.set("tarmembnumber", cell.getValue());
            entry.set("tarmembname", !Objects.isNull(cell.getValue()) ? getSheet().getCell(row, col + 1).getValue() : "");
            entry.set("tarmember", null);
            entry.set("seq", i);
            i++;
        }
    }

    /**
     * Returns the entry whose key field equals id, or adds and returns a new one when none
     * matches.
     */
    protected DynamicObject getOldEntry(DynamicObjectCollection col,String key,long id){
        for(DynamicObject object : col){
            if(object.getLong(key) == id){
                return object;
            }
        }
        return col.addNew();
    }

    /**
     * For each source dimension, old entries are removed and one entry is added per item parsed
     * from the cell. All of them share the cell's scope and the name in the next column, and seq
     * counts across all source dimensions. An empty cell still gets one entry with an empty number
     * and scope "1".
     */
    private void handleSrcMem(int row, DynamicObject object,boolean isNew) {
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        int seq = 0;
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            int col = getSrcColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            if(!isNew){
                deleteAllOldEntry(isgroupsrcmapentry,"srcdimension",node.getId());
            }
            Map<String, Object> analysisResult = analysisScope(cell.getValue());
            if (analysisResult.get("items") != null) {
                List<String> items =(List<String>) analysisResult.get("items");
                String scope = String.valueOf(analysisResult.get("scope"));
                for (String num : items) {
                    String value =num.trim();
                    // LIKE patterns are checked before the entry is added; a bad one aborts the
                    // whole save through KDBizException.
                    checkScopeValue(row,value,scope);
                    DynamicObject entry = isgroupsrcmapentry.addNew();
                    entry.set("srcdimension", node.getId());
                    entry.set("srcmembnumber", value);
                    entry.set("seq", seq++);
                    entry.set("scope", scope);
                    entry.set("srcmembname", getSheet().getCell(row, col + 1).getValue());
                }
            } else {
                DynamicObject entry = isgroupsrcmapentry.addNew();
                entry.set("srcdimension", node.getId());
                entry.set("srcmembnumber",  "");
                entry.set("seq", seq++);
                entry.set("scope","1");
                entry.set("srcmembname", getSheet().getCell(row, col + 1).getValue());
            }
        }
    }

    protected void deleteAllOldEntry(DynamicObjectCollection col,String key,long id){
        List<DynamicObject> objects = new ArrayList<>();
        for(DynamicObject object : col){
            if(object.getLong(key) == id){
                objects.add(object);
            }
        }
        col.removeAll(objects);
    }

    /**
     * Parses a source cell into scope, level and items. Operators are found on the upper-cased
     * text, while items come from the last bracketed text of the original value; e.g.
     * notIn(a01,a02) gives NOT_INCLUDE, level 6000 plus any public offset, and items a01 and a02.
     * A plain value becomes one EQUALS item with level 1000, or 9000 for *. Empty input gives an
     * empty map, which handleSrcMem treats as no items; handleSrcMem reads only scope and items.
     */
    protected Map<String, Object> analysisScope(Object value) {
        Map<String, Object> result = new HashMap<>();
        // value must be a String or null because of the cast.
        if(value == null || StringUtils.isEmpty((String)value)){
            return result;
        }
        String str = ((String)value).toUpperCase(Locale.ENGLISH).trim();
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+"); // 取括号内的内容
        Matcher matcher = pattern.matcher((String)value); // 匹配的字符串
        String content="";
        // The loop keeps only the last match, so with several bracket groups only the last one is
        // used.
        while (matcher.find()) {
            content = matcher.group();
        }
        // NOT forms are told apart inside each branch, since NOTBETWEEN( also contains BETWEEN(
        // and NOTIN( contains IN(.
        if (str.contains("BETWEEN(")) {
            result.put("scope",str.contains("NOTBETWEEN(")?  MapScopeEnum.NOT_RANGE.getIndex():MapScopeEnum.RANGE.getIndex());
            result.put("level", buildLevel(str.contains("NOTBETWEEN(")?NOTBETWEEN_LEVEL:BETWEEN_LEVEL));
            // Items are split on commas without trimming; handleSrcMem trims each one.
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.contains("LIKE(")) {
            result.put("scope",str.contains("NOTLIKE(")?  MapScopeEnum.NOT_LIKE.getIndex():MapScopeEnum.LIKE.getIndex());
            result.put("level", buildLevel(str.contains("NOTLIKE(") ? NOTLIKE_LEVEL:LIKE_LEVEL));
            result.put("items", Collections.singletonList(content));
            return result;
        }
        if (str.contains("IN(")) {
            result.put("scope",str.contains("NOTIN(")?  MapScopeEnum.NOT_INCLUDE.getIndex():MapScopeEnum.INCLUDE.getIndex());
            result.put("level", buildLevel(str.contains("NOTIN(")?NOTIN_LEVEL:IN_LEVEL));
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.contains("NOTEQUAL(")) {
            result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
            result.put("level",  buildLevel(NOTEQUAL_LEVEL));
            result.put("items", Collections.singletonList(content));
            return result;
        }
        result.put("scope",  MapScopeEnum.EQUALS.getIndex());
        // The default keeps the untrimmed original text as its only item, so * with surrounding
        // spaces gets EQUAL_LEVEL.
        result.put("level", buildLevel(value.equals(ALL) ? STAR_LEVEL : EQUAL_LEVEL));
        result.put("items", Collections.singletonList(value));
        return result;
    }

    /**
     * Only LIKE and NOT_LIKE items are checked: the item must hold exactly one %, placed first or
     * last, so %01 and 01% pass while A%B and %A% fail. An item without % also fails, because
     * indexOf gives -1, unless the item is empty. row is the sheet row index, with data starting
     * at 2.
     */
    private void checkScopeValue(int row,String number,String scope) {
        if (!scope.equals(MapScopeEnum.LIKE.getIndex()) && !scope.equals(MapScopeEnum.NOT_LIKE.getIndex())) {
            return;
        }
        int first = number.indexOf("%");
        int last = number.lastIndexOf("%");
        if (first != last) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行Like/notLike只能有一个通配符。", "DiAbstractMemMapSheetHandel_5", "epm-epml-formplugin", new Object[0]),row));
        }
        if (first != 0 && first != number.length() - 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行Like/notLike中%2$s通配符须在首位或末位。", "DiAbstractMemMapSheetHandel_6", "epm-epml-formplugin", new Object[0]),row,"\\"));
        }
    }

    /**
     * Next multiple of STEP above max: null gives 100, 250 gives 300 and 300 gives 400.
     */
    protected int getMaxOrder(Integer max) {
        if (max == null) {
            return STEP;
        }
        return (max / STEP + 1) * STEP;
    }

    /**
     * Adds PUBLIC_LEVEL only for a preset source range whose number maps to the Public preset,
     * e.g. LIKE_LEVEL becomes 104000. Non-preset ranges and a missing vo add nothing.
     */
    protected int buildLevel(int levelValue) {
        DISrcrangePresetEnum presetEnum = null != vo && vo.getMemberMap().getSrcRange().getIspreset() ? DISrcrangePresetEnum.get(vo.getMemberMap().getSrcRange().getNumber()) : null;
        int publicLevelValue = DISrcrangePresetEnum.Public == presetEnum ? PUBLIC_LEVEL : 0;
        return levelValue + publicLevelValue;
    }

}
