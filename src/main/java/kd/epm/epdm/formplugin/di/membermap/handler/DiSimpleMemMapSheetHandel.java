/*
 * Builds and validates the simple member-mapping spreadsheet, which maps a single target
 * dimension. buildSheet lays out a locked priority column, an execution-order column, a code/name
 * pair for the first target dimension, optional computation and weight columns, and a code/name
 * pair for each source dimension. When the first source dimension's cell changes, updateOtherCol
 * recomputes the row's priority from analysisScope and clears the order if the priority changed.
 * checkBeforeSave enforces the row rules and records the highest order per priority in the shared
 * map. fillData then uses those maxima to number blank orders within each priority, so it must
 * follow checkBeforeSave.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;

/**
 * @Desc 映射表处理器
 */
public class DiSimpleMemMapSheetHandel extends DiAbstractMemMapSheetHandel {


    public DiSimpleMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean showLevel() {
        return true;
    }

    @Override
    protected boolean showOrder() {
        return true;
    }

    @Override
    protected void buildSheet() {
        SpreadEasyInvoker invoker = createSpreadEasyInvoker();
        //优先级
        int col = 0;
        invoker.setSpan(0, col, 2, 1);
        invoker.updataValue(0, col, ResManager.loadKDString("优先级", "DiSimpleMemMapSheetHandel_1", "epm-epml-formplugin", new Object[0]));
        getSheet().getCell(1, col).setUserObject("entitysign", "priority");
        col++;
        //执行顺序
        invoker.setSpan(0, col, 2, 1);
        invoker.updataValue(0, col, ResManager.loadKDString("执行顺序", "DiSimpleMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]));
        getSheet().getCell(1, col).setUserObject("entitysign", "order");
        col++;
        //目标-只取第一个目标维度。
        invoker.setSpan(0, col, 1, 2);
        invoker.updataValue(0, col, ResManager.loadKDString("目标系统", "DiSimpleMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]));
        // Only the first target dimension gets columns, so an empty target list makes get(0) throw
        // IndexOutOfBoundsException.
        MemAndComVO.Node targetDim = vo.getTargetPro().get(0);
        invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiSimpleMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]), targetDim.getName()));
        getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(targetDim));
        invoker.setColumnsWidth(col, 100);
        col++;
        invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiSimpleMemMapSheetHandel_5", "epm-epml-formplugin", new Object[0]), targetDim.getName()));
        invoker.setColumnsWidth(col, 150);
        col++;

        if(showComputeOprt()){
            invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "DiSimpleMemMapSheetHandel_6", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
            //下拉类型的F7
            invoker.setF7TypeCell(2, col, maxrow, 1, 0, 1);
            col++;
            invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiSimpleMemMapSheetHandel_7", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "weight");
            col++;
        }

        // Without the computation columns the first source column is 4; with them it is 6.
        cacheFirstSrcCol(col);

        //源
        invoker.setSpan(0, col, 1, vo.getSourcePro().size() * 2);
        invoker.updataValue(0, col, ResManager.loadKDString("源系统", "DiSimpleMemMapSheetHandel_8", "epm-epml-formplugin", new Object[0]));
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiSimpleMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]), node.getName()));
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiSimpleMemMapSheetHandel_5", "epm-epml-formplugin", new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }

        //设置冻结列
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);

        invoker.setStyle(0, 0, 2, col, getStyleMap(true));
        // The priority column is styled and locked over all maxrow rows because its value is
        // computed from the first source member, not typed.
        invoker.setStyle(0, 0, maxrow, 1, getStyleMap(false));
        invoker.lockCell(0, 0, 2, col); //前两行标题行，锁定
        invoker.lockCell(0, 0, maxrow, 1);//优先级列，锁定

        Map<String, Object> styleMap = new HashMap<String, Object>(); //文本样式
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, maxrow, col, styleMap);

        invoker.startToInvoke();
        this.realcol = col;
    }

    @Override
    protected void updateOtherCol(int row, String sign, String value, SpreadEasyInvoker invoker) {
        // The base handling runs first; the priority recalculation below only adds to it.
        super.updateOtherCol(row, sign, value, invoker);
        if(null == vo){
            return;
        }
        //首个源维度的值变化时，重新计算优先级。
        String firstSrc = vo.getSourcePro().get(0).getNumber();
        // Only an edit to the first source dimension's column triggers recalculation; edits to
        // other columns leave the priority unchanged.
        String srcDim = getDimNumberByKey(sign);
        if (firstSrc.equals(srcDim)) {
            //优先级由首个源成员的值决定
            Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
            // A null value is read as "" so that old and new priorities compare as plain strings.
            String oldPriority = cell.getValue() == null ? "" : cell.getValue().toString();

            Map<String, Object> analysisResult = analysisScope(value);//value值解析结果。
            // A non-null "items" entry means the value was parsed into a scope whose "level"
            // becomes the priority; otherwise the priority is cleared.
            if (analysisResult.get("items") != null) {//非排除的返回优先级
                int level = (Integer) analysisResult.get("level");
                cell.setValue(level);
                this.setCellChange(cell);
                invoker.updataValue(row, cell.getCol(), level);
            } else {
                cell.setValue("");
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
            }
            String newPriority = cell.getValue() == null ? "" : cell.getValue().toString();
            // For example, a priority moving from 1000 to 2000 blanks the order, so fillData later
            // renumbers the row within the new priority.
            if (!oldPriority.equals(newPriority)) {//优先级发生变化的，则执行顺序也要重新设定
                Cell order = getSheet().getCell(row, getOtherColByEntity("order"));
                order.setValue("");
                invoker.updataValue(order.getRow(), order.getCol(), null);
            }
        }
    }

    @Override
    protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
        if(null == vo){
            return;
        }
        Map<String, Set<String>> level_order = new HashMap<>(16);
        Map<String, Boolean> srcType = new HashMap<>(16);
        Set<String> rowMember = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        String targetDim = vo.getTargetPro().get(0).getNumber();
        //是否检查第一个源维度是排除还是非排除。
        boolean checkSrcType = DIIntegrationUtil.checkSrcType(vo.getMemberMap().getTarModel(), targetDim);
        String targetMember = null;
        // The cached "fatherrow" must be a number; rows 2 through fatherrow+1 are treated as group
        // rows and skipped, e.g. fatherrow 3 skips rows 2 to 4.
        int fatherrow = Integer.parseInt(this.getView().getPageCache().get("fatherrow"));
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;//空行跳过
            }
            if(row<fatherrow +2){
                //分组行
                continue;
            }

            //目标行，每行都要有值
            for (int col : targetSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (cellIsNull(cell)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$s行目标成员。", "DiSimpleMemMapSheetHandel_9", "epm-epml-formplugin", new Object[0]), row + 1));
                }
                // Holds the value of the last target column visited, which the source checks below
                // compare against.
                targetMember = cell.getValue().toString();
            }
            //源行，首个源成员必须有值。
            sb.setLength(0);
            int firstCol = getFirstSrcCol();
            for (int col : srcSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                // getFirstSrcCol matches the column cached by buildSheet, and only that column may
                // hold "*".
                if(col == firstCol){//校验第一个源维度
                    if (cellIsNull(cell)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行首个源成员。", "DiSimpleMemMapSheetHandel_10", "epm-epml-formplugin", new Object[0]), row + 1));
                    }
                    //目标成员为*时，首个源成员也必须为*
                    if("*".equals(targetMember) && !"*".equals(cell.getValue())){
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行。当源成员不为*时，目标成员不可为*。", "DiSimpleMemMapSheetHandel_11", "epm-epml-formplugin", new Object[0]), row + 1));
                    }
                    if (checkSrcType) {
                        // True for levels 1000, 2000, 3000, 4000 and 9000, or when the value does
                        // not parse into items; any other level gives false.
                        boolean type = getSrcMemberType(cell.getValue());//第一个维度的类型。排除或非排除
                        //第一个源维度的类型。同一个目标成员，不能同时有排除跟非排除
                        if (srcType.containsKey(targetMember)) {
                            boolean oldType = srcType.get(targetMember);
                            if (oldType != type) {
                                throw new KDBizException(String.format(ResManager.loadKDString("第%s行，相同目标的首个源成员不能同时出现在排除与非排除的范围内。", "DiSimpleMemMapSheetHandel_12", "epm-epml-formplugin", new Object[0]), row + 1));
                            }
                        } else {
                            srcType.put(targetMember, type);
                        }
                    }
                }else {
                    //后续的维度不能是*
                    if ("*".equals(cell.getValue())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行，只有首个源维度成员可以设置为*。", "DiSimpleMemMapSheetHandel_13", "epm-epml-formplugin", new Object[0]), row + 1));
                    }
                }
                // Every source value, including an empty one, is appended, so the key reflects the
                // full source combination.
                sb.append(cell.getValue()).append("|");
            }
            //源行重复校验
            String temp = null;
            // Without year and period dimensions the key holds the sources only, and a repeat
            // raises an error only when showComputeOprt(true) is true and the allowmulti check
            // does not pass; otherwise the target member is appended, e.g. "A|B|" with target T
            // gives "A|B|T".
            if(DIIntegrationUtil.checkNoYearPeriod(vo.getMemberMap().getTarModel(),targetDim)){//无年和期间维度的计算关系
                temp = sb.toString();
                if (showComputeOprt(true) && !D.x(getView().getModel().getValue("allowmulti")) && rowMember.contains(temp)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行源成员设置重复。", "DiSimpleMemMapSheetHandel_14", "epm-epml-formplugin", new Object[0]), row + 1));
                }
            }else{
                temp = sb.append(targetMember).toString();
                if (rowMember.contains(temp)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行成员设置重复。", "DiSimpleMemMapSheetHandel_15", "epm-epml-formplugin", new Object[0]), row + 1));
                }
            }
            // The key is recorded even when repeats are allowed, which does not affect rows
            // already checked.
            rowMember.add(temp);

            //执行顺序在同一优先级内不能重复
            Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
            // The priority comes from the first source member, so the error message asks for that
            // member.
            if (cellIsNull(cell)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行优先级不存在，请填写首个源成员。", "DiSimpleMemMapSheetHandel_16", "epm-epml-formplugin", new Object[0]), row + 1));
            }
            String level = cell.getValue().toString();
            // Orders and their maximum are tracked separately per priority string, each maximum
            // starting at 0.
            level_order.computeIfAbsent(level, s -> new HashSet<>());
            maxOrderMap.putIfAbsent(level, 0);
            Set<String> orders = level_order.get(level);
            int maxOrder = maxOrderMap.get(level);
            cell = getSheet().getCell(row, getOtherColByEntity("order"));
            if (!cellIsNull(cell)) { //执行顺序存在，校验重复，并记录最大值
                String order = cell.getValue().toString();
                // Orders are compared as text, so "1" and "01" are not flagged as duplicates even
                // though both parse to 1.
                if (orders.contains(order)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行存在重复的执行顺序与优先级。", "DiSimpleMemMapSheetHandel_17", "epm-epml-formplugin", new Object[0]), row + 1));
                }
                // A non-numeric order makes parseInt throw NumberFormatException.
                maxOrder = Math.max(maxOrder, Integer.parseInt(order));
                orders.add(order);
                maxOrderMap.put(level, maxOrder);
            }
        }
    }

    @Override
    protected void fillData(Map<String, Integer> maxOrderMap) {
        SpreadEasyInvoker invoker = createSpreadEasyInvoker(false);
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;
            }
            Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
            // Unlike checkBeforeSave, rows above fatherrow+2 are not skipped here.
            String level = cell.getValue().toString();//正常不会为空
            cell = getSheet().getCell(row, getOtherColByEntity("order"));
            if (cellIsNull(cell)) { //执行顺序不存在，按优先级自动填充下一个执行顺序。
                Integer maxOrder = maxOrderMap.get(level);
                int newMax = getMaxOrder(maxOrder);
                // Each priority keeps its own running maximum, so rows with priority 1000 and rows
                // with priority 2000 are numbered independently.
                maxOrderMap.put(level, newMax);
                //填充数据
                cell.setValue(newMax);
                invoker.updataValue(cell.getRow(), cell.getCol(), newMax);
            }
        }
        invoker.startToInvoke();
    }

    private boolean getSrcMemberType(Object value) {
        Map<String, Object> analysisResult = analysisScope(value);
        if (analysisResult.get("items") != null) {
            int level = (Integer) analysisResult.get("level");
            switch (level) {
                case 1000:
                case 2000:
                case 3000:
                case 4000:
                case 9000:
                    return true;
                default://非排除
                    return false;
            }
        }
       // A value that does not parse into items counts as the same type as the five listed levels.
       return true; //指定成员为排除的类型
    }
}
