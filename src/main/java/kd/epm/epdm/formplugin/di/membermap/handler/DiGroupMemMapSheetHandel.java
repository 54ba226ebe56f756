/*
 * Builds and validates the group member-mapping spreadsheet. buildSheet lays out a two-row header
 * with an execution-order column, then a code/name column pair for each target dimension, then
 * optional computation and weight columns, then a code/name pair for each source dimension.
 * checkBeforeSave scans the data rows and rejects rows with no target value, rows with no source
 * value, repeated source combinations and repeated orders. It also stores the largest order under
 * "grouplevel" in the shared map. fillData reads that entry to number rows left without an order,
 * so checkBeforeSave must run on the same map first.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;

/**
 * @Desc 分组成员映射表处理器
 */
public class DiGroupMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

    /**
     * Key under which checkBeforeSave leaves the largest execution order for fillData to continue
     * from.
     */
    private static final String GROUPLEVEL = "grouplevel";

    public DiGroupMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean showLevel() {
        return false;
    }

    @Override
    protected boolean showOrder() {
        return true;
    }

    @Override
    protected void buildSheet() {
        //按照指定列标题和顺序创建sheet表页。
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        // Column 0 is taken by the execution-order header, which spans both header rows, so
        // dimension columns start at 1.
        int col = 1;
        invoker.setSpan(0, 0, 2, 1);
        invoker.updataValue(0, 0, ResManager.loadKDString("执行顺序", "DiGroupMemMapSheetHandel_1", "epm-epml-formplugin", new Object[0]));
        // The tag goes on header row 1 so the column can later be found by entity name, as in
        // getOtherColByEntity("order").
        getSheet().getCell(1, 0).setUserObject("entitysign", "order");

        // The span is two columns per target dimension; for example, three target dimensions span
        // columns 1 to 6.
        invoker.setSpan(0, 1, 1, vo.getTargetPro().size() * 2);
        invoker.updataValue(0, 1, ResManager.loadKDString("目标系统", "DiGroupMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]));
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]), node.getName()));
            // Only the code column gets an entity tag, so only code columns are tied to a
            // dimension; the name column beside it carries none.
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }

        if (showComputeOprt()) {
            invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "DiGroupMemMapSheetHandel_5", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
            //下拉类型的F7
            invoker.setF7TypeCell(2, col, maxrow, 1, 0, 1);
            col++;
            invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiGroupMemMapSheetHandel_6", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "weight");
            col++;
        }

        // The first source column is recorded before the source loop advances col; for example,
        // two target dimensions plus the computation columns give 1 + 4 + 2 = 7.
        cacheFirstSrcCol(col);
        //源
        invoker.setSpan(0, col, 1, vo.getSourcePro().size() * 2);
        invoker.updataValue(0, col, ResManager.loadKDString("源系统", "DiGroupMemMapSheetHandel_7", "epm-epml-formplugin", new Object[0]));
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]), node.getName()));
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }

        //设置冻结列
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);

        // Style and lock cover only the two header rows, across every built column.
        invoker.setStyle(0, 0, 2, col, getStyleMap(true));
        invoker.lockCell(0, 0, 2, col);

        Map<String, Object> styleMap = new HashMap<String, Object>(); //文本样式
        // Text format "@" is applied to the whole grid so member codes keep their exact characters
        // instead of being read as numbers.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, maxrow, col, styleMap);

        // Batching was switched on above, so the queued layout calls are sent here together.
        invoker.startToInvoke();
        // The final column count is kept for the base handler as the sheet's real width.
        this.realcol = col;
    }

    @Override
    protected boolean isSpecialNumber(String value, String dimNumber) {
        // Only the literal IGNORE, in any letter case, counts as special, whatever the dimension.
        return "IGNORE".equalsIgnoreCase(value);
    }

    @Override
    protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
        Set<Integer> orders = new HashSet<>();
        int max = 0;
        Set<String> srcRowMember = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        // Rows 0 and 1 are headers, so data starts at row 2.
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;
            }
            //目标行，至少要有一个可以做关键字。
            boolean targetAllNull = true;
            // One non-empty target cell is enough, hence the early break.
            for (int col : targetSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    targetAllNull = false;
                    break;
                }
            }
            if (targetAllNull) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$d行目标成员。", "DiGroupMemMapSheetHandel_8", "epm-epml-formplugin", new Object[0]),row + 1));
            }
            //源行，至少要有一个值
            sb.setLength(0);
            boolean srcAllNull = true;
            // There is no break here because every source value, empty or not, goes into the row
            // key used for the duplicate check.
            for (int col : srcSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    srcAllNull = false;
                }
                sb.append(cell.getValue()).append("|");
            }
            if (srcAllNull) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$d行源成员。", "DiGroupMemMapSheetHandel_9", "epm-epml-formplugin", new Object[0]),row + 1));
            }
            //源行重复校验
            String temp = sb.toString();
            // The key joins the source values with "|"; for example, two rows both yielding "A|B|"
            // are duplicates.
            if (srcRowMember.contains(temp)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行源成员设置重复。", "DiGroupMemMapSheetHandel_10", "epm-epml-formplugin", new Object[0]), row + 1));
            }
            srcRowMember.add(temp);
            //执行顺序不能有重复的值。
            Cell cell = getSheet().getCell(row, getOtherColByEntity("order"));
            if (!cellIsNull(cell)) {
                // A non-numeric order makes parseInt throw NumberFormatException instead of the
                // business error.
                Integer order = Integer.parseInt(cell.getValue().toString());
                if (orders.contains(order)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行存在重复的执行顺序。", "DiGroupMemMapSheetHandel_11", "epm-epml-formplugin", new Object[0]), row + 1));
                }
                orders.add(order);
                max = Math.max(max, order);
            }
        }
        // With no orders filled in, 0 is stored, and fillData starts numbering from there.
        maxOrderMap.put(GROUPLEVEL, max);//最大执行顺序，为分组填充提供数据。
    }

    @Override
    protected void fillData(Map<String, Integer> maxOrderMap) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        // The entry must already be present; without checkBeforeSave the unboxing of a missing
        // value fails.
        int maxOrder = maxOrderMap.get(GROUPLEVEL);
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;
            }
            Cell cell = getSheet().getCell(row, getOtherColByEntity("order"));
            if (cellIsNull(cell)) { //执行顺序不存在，自动填充下一个执行顺序。
                // The result becomes the new running maximum, so each later blank row is numbered
                // from the value just assigned.
                maxOrder = getMaxOrder(maxOrder);
                //填充数据
                cell.setValue(maxOrder);
                // The sheet model was updated one line above, and this queues the same value for
                // the client view.
                invoker.updataValue(cell.getRow(), cell.getCol(), maxOrder);
            }
        }
        invoker.startToInvoke();
    }
}
