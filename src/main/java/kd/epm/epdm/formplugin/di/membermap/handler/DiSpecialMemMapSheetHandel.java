/*
 * Lays out the mapping sheet for the cross-mapping type. The sheet has a target block, optional
 * compute-relation and weight columns, and then a source block. Row 0 holds the merged "target
 * system" and "source system" captions. Row 1 holds one code column and one name column for each
 * property node. buildSheet queues every layout call on one batched invoker and sends them
 * together at the end, then records the first source column and the total column count.
 * checkBeforeSave checks each non-blank data row for at least one target member and at least one
 * source member.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;

/**
 * 成员交叉映射表处理
 */
public class DiSpecialMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

    public DiSpecialMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
        super(plugin);
    }

    /**
     * 表构建
     */
    @Override
    protected void buildSheet() {
        // The VO supplies the target and source property nodes, and each node takes two adjacent
        // columns: its code, then its name.
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        // Batch mode is switched on here, and the calls queued below are only sent by
        // startToInvoke at the end of this method.
        invoker.setBatch(true);
        //目标系统那块
        int col = 0;
        // The caption spans two columns per target node; for example, 2 target nodes give a span
        // of 4 columns starting at column 0.
        invoker.setSpan(0, 0, 1, 2 * vo.getTargetPro().size());
        invoker.updataValue(0, 0, ResManager.loadKDString("目标系统", "DiSpecialMemMapSheetHandel_1", "epm-epml-formplugin", new Object[0]));
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiSpecialMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]), node.getName()));
            // Only the code column gets an "entitysign" user object, built from the node; the name
            // column next to it is left untagged.
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiSpecialMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }
        // When shown, these two columns sit between the target and source blocks. The
        // compute-relation column gets F7-type cells from row 2 down to maxrow.
        if (showComputeOprt()) {
            invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "DiSpecialMemMapSheetHandel_4", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
            invoker.setF7TypeCell(2, col, this.maxrow, 1, 0, 1);
            col++;
            invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiSpecialMemMapSheetHandel_5", "epm-epml-formplugin", new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "weight");
            col++;
        }
        // col is now the first source column. For example, 2 target nodes give 4, or 6 when the
        // compute and weight columns are added.
        cacheFirstSrcCol(col);
        //源系统
        invoker.setSpan(0, col, 1, 2 * vo.getSourcePro().size());
        invoker.updataValue(0, col, ResManager.loadKDString("源系统", "DiSpecialMemMapSheetHandel_6", "epm-epml-formplugin", new Object[0]));
        
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiSpecialMemMapSheetHandel_2", "epm-epml-formplugin", new Object[0]), node.getName()));
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));

            invoker.setColumnsWidth(col, 100);
            col++;

            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiSpecialMemMapSheetHandel_3", "epm-epml-formplugin", new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }
        //固定表头
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
        invoker.setStyle(0, 0, 2, col, getStyleMap(true));
        invoker.lockCell(0, 0, 2, col);

        // 默认设置为文本格式
        Map<String, Object> styleMap = new HashMap<>();
        // "@" is the spreadsheet text format. It is applied to all rows up to maxrow so that
        // entered codes are kept as typed.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, this.maxrow, col, styleMap);

        invoker.startToInvoke();
        // realcol keeps the final column count, which is the first column past the source block.
        realcol = col;
    }

    /**
     * 保存前的检查
     */
    @Override
    protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
        // Data starts at row 2, below the two header rows, and rows for which isAllNone is true
        // are skipped.
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            if (isAllNone(row)) {
                continue;
            }
            boolean targetAllNull = true;
            // 目标成员
            for (Integer col : this.targetSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    targetAllNull = false;
                    break;
                }
            }
            if (targetAllNull) {
                // row + 1 turns the 0-based index into the displayed row number; for example,
                // index 2 is reported as row 3.
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSpecialMemMapSheetHandel_7", "epm-epml-formplugin", new Object[0]), row + 1));
            }
            boolean srcAllNull = true;
            // 源成员
            for (Integer col : this.srcSignColIndex.values()) {
                Cell cell = getSheet().getCell(row, col);
                if (!cellIsNull(cell)) {
                    srcAllNull = false;
                }
            }
            if (srcAllNull) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$d行源成员。", "DiSpecialMemMapSheetHandel_8", "epm-epml-formplugin", new Object[0]), row + 1));
            }
        }
    }

    /**
     * 填充数据
     */
    @Override
    protected void fillData(Map<String, Integer> maxOrderMap) {

    }

    /**
     * 显示序号列
     */
    @Override
    protected boolean showOrder() {
        // This layout has no sequence column.
        return false;
    }

    /**
     * 显示层级
     */
    @Override
    protected boolean showLevel() {
        // This layout has no level column.
        return false;
    }

}
