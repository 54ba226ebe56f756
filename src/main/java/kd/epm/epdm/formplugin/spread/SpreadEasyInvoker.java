/*
 * Wraps one spread control (a view and a control key) so callers can set values, styles, spans,
 * locks, F7 cells and column widths by row and column numbers instead of building payloads by
 * hand. With batch mode off, each call builds its payload and sends it at once through
 * SpreadClientInvoker. With batch mode on, calls accumulate in orderlist, keyed by client method
 * name, and startToInvoke later sends one invocation per entry. Calls of one kind share an entry,
 * except that F7 cells and column widths get their key suffixed with their settings, so only calls
 * with equal settings are merged. setBatch(true) must come before the calls to be queued, and
 * startToInvoke after them.
 */
package kd.epm.epdm.formplugin.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.AddContextMenuItemsMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.ResetCellMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetColumnsWidthMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetF7TypeCellMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetFormulaMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetFrozenSheetMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.SetSpanMethod;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties.UpdataValueMethod;
import kd.epm.epdm.common.spread.util.CellColorRange;
import kd.epm.epdm.common.spread.util.CellColorRangeUtils;

/**
 *
 * 本类用于对spread对象的api进行简单调用，减少代码量
 *
 */
public class SpreadEasyInvoker {

    /**
     * 通过该字段进行注册回调函数，在调用完之后触发
     */
    public static final String SYNCSAVE = "syncSpreadJsData2SpreadModel";

    /**
     * 通过该字段进行注册回调函数，在调用完之后触发
     */
    public static final String SYNCMULTISAVE = "syncSpreadJsData2SpreadModel";

    /**
     * Fixed at construction; every invocation in this class targets this one control.
     */
    private IClientViewProxy view;
    private String spreadKey ;

    /**
     * 是否为批量处理标识，
     * 如果为true，则该类中的方法通过参数解析，保存为isBatch标识的列表中
     * 如果不为true，则直接调用
     */
    private boolean isBatch ;

    /**
     * 按照哪个api进行区分, 同一个函数的不同参数会新增Key值,保证key不冲突
     */
    private LinkedHashMap<String,Object> orderlist ;

    /**
     * isBatch starts false, so calls go straight to the client until setBatch(true) is called.
     */
    public SpreadEasyInvoker(IClientViewProxy view,String spreadKey){
        this.spreadKey = spreadKey;
        this.view = view;
        orderlist = new LinkedHashMap<>();
    }
    /**
     * Turning batching off neither sends nor drops what is already queued; those entries wait for
     * startToInvoke.
     */
    public void setBatch(boolean isBatch){
        this.isBatch = isBatch;
    }

    /**
     * Walks orderlist in insertion order. A key put again after its first insertion keeps its
     * original place, so each method runs in the order its first call was queued. The map is not
     * cleared afterwards, so calling this twice sends every entry again.
     */
    public void startToInvoke(){
        Set<Map.Entry<String, Object>> set = orderlist.entrySet();
        for(Map.Entry<String, Object> s : set){
            String key = s.getKey();
            // Suffixed keys, such as the F7 key with selectType and dst appended, still contain
            // the base method name, so contains() maps them back to that name before calling the
            // client.
            if(key.contains(SetF7TypeCellMethod.SETF7TYPECELL.k())){
                view.invokeControlMethod(spreadKey, SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[]{s.getValue()});
            }else if (key.contains(SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k())) {
                view.invokeControlMethod(spreadKey, SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(), new Object[]{s.getValue()});
            }else if (key.contains(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k())) {
                view.invokeControlMethod(spreadKey, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[]{s.getValue()});
            } else if(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k().equalsIgnoreCase(key)){
                view.invokeControlMethod(spreadKey, SpreadProperties.AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), new Object[]{MapInitHelper.ofMap(SpreadProperties.AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction", SpreadProperties.AddContextMenuItemsMethod.ITEMS.k(),s.getValue())});
            } else if(key.contains(ResetCellMethod.RESETCELL.k())){
                view.invokeControlMethod(spreadKey, key,new Object[]{MapInitHelper.ofMap(ResetCellMethod.RANGE.k(),s.getValue())});
            }else if (key.equals(LockCellMethod.LOACKCELL.k())){
                // 多行数据进行锁定

                List<String> sameCellList = new ArrayList<>(16);
                List<Map<String,Object>> cells_retain = new ArrayList<>(16);
                // Cells are split in two. Cells spanning more than one row or column (rc or cc
                // other than 0 and 1) are kept whole in cells_retain. Single cells are reduced to
                // unique "r,c" strings for CellColorRangeUtils.mergeCell. For example, queued
                // (1,3), (2,1), (1,3) again and (4,4) with rc 2 sort to (1,3),(1,3),(2,1),(4,4);
                // (4,4) is retained, and the strings become "1,3" and "2,1".
                if(s.getValue() instanceof List){
                    // 根据行列排序
                    Comparator<Map<String, Object>> keyComparator = (m1, m2) -> {
                        // Every queued cell must carry Integer r and c values; a missing one makes
                        // compareTo throw a NullPointerException.
                        Integer r1 = (Integer)m1.get("r");
                        Integer r2 = (Integer)m2.get("r");
                        Integer c1 = (Integer)m1.get("c");
                        Integer c2 = (Integer)m2.get("c");
                        int rowCompareResult = r1.compareTo(r2);
                        if (rowCompareResult == 0) {
                            return c1.compareTo(c2);
                        }
                        return rowCompareResult;
                    };
                    List<Map<String,Object>> cells = (List)s.getValue();
                    // Sorting reorders the queued list itself, so mergeCell receives the strings
                    // by row and then by column.
                    cells.sort(keyComparator);
                    Set<String> cellSet = new HashSet<>(cells.size());
                    for(Map<String,Object> cell:cells){
                        // 跨多行或多列的单元格不参与合并，单独发送
                        if((cell.containsKey("rc") && (Integer)cell.get("rc") != 1 && (Integer)cell.get("rc")!=0) ||
                                (cell.containsKey("cc") && (Integer)cell.get("cc") != 1 && (Integer)cell.get("cc")!=0)){
                            cells_retain.add(cell);
                            continue;
                        }
                        String commandkey = cell.get("r")+","+cell.get("c");
                        // The HashSet drops duplicates, while sameCellList keeps the sorted order.
                        if(cellSet.add(commandkey)){
                            sameCellList.add(commandkey);
                        }
                    }
                }
                // 合并行列
                List<CellColorRange> cellLockList = CellColorRangeUtils.mergeCell(sameCellList);
                // Two calls go out: the merged ranges first, then the spanning cells as they were
                // queued. If the value is not a List, both lists are empty.
                view.invokeControlMethod(spreadKey, key, new Object[]{CellColorRange.transToCellMaps(cellLockList)});
                view.invokeControlMethod(spreadKey, key, new Object[]{cells_retain});
            }else {
                view.invokeControlMethod(spreadKey, key, new Object[]{s.getValue()});
            }
        }
    }

    /**
     * In batch mode the first call stores the whole features map. Later calls only append their
     * range map to its range list, so a single setSpan invocation carries every span.
     */
    public void setSpan(int r,int c, int rc, int cc){

        Map<String,Object> features = new HashMap<>();
        List<Map<String,Object>> rangeList = new ArrayList<>();
        Map<String,Object> rangeMap = new HashMap<>();
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetSpanMethod.RANGE.k(), rangeList);

        if(isBatch){
            Map<String,Object> oldparam = (Map<String,Object>)orderlist.get(SetSpanMethod.SETSPAN.k());
            if(oldparam==null){
                oldparam = features;
            }else{
                List<Map<String,Object>> rm = (List<Map<String,Object>>)oldparam.get(SetSpanMethod.RANGE.k());
                rm.add(rangeMap);
            }
            orderlist.put(SetSpanMethod.SETSPAN.k(),oldparam);
        }else{
            SpreadClientInvoker.invokeSetSpanMethod(view,spreadKey,features);
        }
    }

    /**
     * Batched values gather in one list under the update method key, and a direct call sends a
     * one-element list, so the client always receives a list of r/c/v maps.
     */
    public void updataValue(int r, int c, Object value ){
        Map<String,Object> valMap = packedUpdateCellMap(r,c,value);
        if(isBatch){
            List<Map<String,Object>> oldparam = (List<Map<String,Object>>)orderlist.get(UpdataValueMethod.UPDATAVALUE.k());
            if(oldparam==null){
                oldparam = new ArrayList<>();
            }
            oldparam.add(valMap);
            orderlist.put(UpdataValueMethod.UPDATAVALUE.k(),oldparam);
        }else{
            List<Map<String,Object>> cellValues = new ArrayList<>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        }
    }

    /**
     * In batch mode the key is the method name followed by selectType and dst; for example,
     * selectType 2 and dst 1 append "21". Calls with the same pair share one entry whose range
     * list grows, and selectType and dst are rewritten with the same values each time.
     */
    public void setF7TypeCell(int r, int c,int rc, int cc,int selectType, int dst){
        Map<String,Object> feature = new HashMap<>();
        feature.put(SetF7TypeCellMethod.R.k(),r);
        feature.put(SetF7TypeCellMethod.C.k(),c);
        feature.put(SetF7TypeCellMethod.RC.k(),rc);
        feature.put(SetF7TypeCellMethod.CC.k(),cc);

        if(isBatch){
            String key = SetF7TypeCellMethod.SETF7TYPECELL.k()+selectType+dst;
            Map<String,Object> features = (Map<String,Object>)orderlist.get(key);
            // items starts empty for a new entry and is replaced by the stored range list when the
            // key already exists.
            List<Map<String,Object>> items = new ArrayList<>();
            if(features!=null){
                items = (List<Map<String,Object>>)features.get(SetF7TypeCellMethod.RANGE.k());
            }else{
                features = new HashMap<>();
            }

            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(),items);
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(),selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(),dst);

            orderlist.put(key,features);
        }else{
            Map<String,Object> features = new HashMap<>();
            List<Map<String,Object>> items = new ArrayList<>();
            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(),items);
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(),selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(),dst);

            SpreadClientInvoker.invokeSetF7TypeCellMethod(view, spreadKey, features);

        }
    }

    /**
     * Queued cells go through the sort-and-merge step in startToInvoke; a direct call sends a
     * one-element list without merging.
     */
    public void lockCell(int r, int c, int rc, int cc){
        Map<String,Object> cell = new HashMap<>();
        cell.put(LockCellMethod.R.k(),r);
        cell.put(LockCellMethod.C.k(),c);
        cell.put(LockCellMethod.RC.k(),rc);
        cell.put(LockCellMethod.CC.k(),cc);

        if(isBatch){
            List<Map<String,Object>> cells = (List<Map<String,Object>>)orderlist.get(LockCellMethod.LOACKCELL.k());
            if(cells==null){
                cells = new ArrayList<>();
            }
            cells.add(cell);
            orderlist.put(LockCellMethod.LOACKCELL.k(), cells);
        }else{
            List<Map<String,Object>> cells = new ArrayList<>();
            cells.add(cell);
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        }
    }

    /**
     * The batch key is the method name plus the width, so columns of equal width share an entry:
     * setColumnsWidth(0, 100) then setColumnsWidth(3, 100) queue index [0, 3] with num 100. A
     * direct call sends the index as a one-element int array instead of a list.
     */
    public void setColumnsWidth(int col, int num){
        if(isBatch){
            String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k()+num;
            Map<String,Object> map = (Map<String,Object>)orderlist.get(key);
            List<Integer> colindex = new ArrayList<>();
            if(map!=null){
                colindex = (List<Integer>)map.get(SetColumnsWidthMethod.INDEX.k());
            }else{
                map = new HashMap<>();
            }
            colindex.add(col);
            map.put(SetColumnsWidthMethod.INDEX.k(),colindex);
            map.put(SetColumnsWidthMethod.NUM.k(),num);
            orderlist.put(key,map);
        }else{
            Map<String,Object> map = new HashMap<>();
            int[] colindex = new int[]{col};
            map.put(SetColumnsWidthMethod.INDEX.k(),colindex);
            map.put(SetColumnsWidthMethod.NUM.k(),num);
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }

    /**
     * Ignores isBatch and always sends immediately, so in batch mode the freeze reaches the client
     * before any queued call.
     */
    public void setFrozenSheet(int r ,int c,int tr,int tc,String flc,int si){
        Map<String, Object> features = new HashMap<>();
        features.put(SetFrozenSheetMethod.R.k(), r);
        features.put(SetFrozenSheetMethod.C.k(), c);
        features.put(SetFrozenSheetMethod.TR.k(), tr);
        features.put(SetFrozenSheetMethod.TC.k(), tc);
        features.put(SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SetFrozenSheetMethod.SI.k(), si);

        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, features);

    }


    /**
     * Each call builds a full range-plus-style map. Batched calls append these maps to one list
     * under the style key without merging ranges, and the client receives that whole list in one
     * call.
     */
    public void setStyle(int r,int c, int rc, int cc, Map<String,Object> styleMap){
        Map<String,Object> features = new HashMap<>();
        List<Map<String,Object>> rangeList = new ArrayList<>();
        Map<String,Object> rangeMap = new HashMap<>();
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);

        if(isBatch){

            List<Map<String,Object>> list = (List<Map<String,Object>>)orderlist.get(SetCellStyleMethod.SETCELLSTYLE.k());
            if(list== null){
                list = new ArrayList<>(16);
                // The list is stored in orderlist when it is created and then changed in place, so
                // no second put is needed after add.
                orderlist.put(SetCellStyleMethod.SETCELLSTYLE.k(),list);
            }
            list.add(features);
        }else{
            //不批量处理
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
        }


    }


    /**
     * Builds one cell entry in the shape that updataValue queues and sends; it is public and
     * static so callers can build update lists themselves.
     */
    public static Map<String,Object> packedUpdateCellMap(int r, int c, Object value){
        Map<String,Object> valMap = new HashMap<>();
        valMap.put(UpdataValueMethod.R.k(), r);
        valMap.put(UpdataValueMethod.C.k(), c);
        valMap.put(UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Same shape as packedUpdateCellMap, but the value goes under the formula key F instead of V.
     */
    public static Map<String,Object> packedFormulaCellMap(int r, int c, Object value){
        Map<String,Object> valMap = new HashMap<>();
        valMap.put(SetFormulaMethod.R.k(), r);
        valMap.put(SetFormulaMethod.C.k(), c);
        valMap.put(SetFormulaMethod.F.k(), value);
        return valMap;
    }


}
