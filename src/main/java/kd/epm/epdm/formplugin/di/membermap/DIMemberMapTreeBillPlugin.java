/*
 * Configures the category tree bill for member mappings. Tree nodes and the bill list share the
 * "sequence,id" ordering. The catalog edit page receives the focused category's first-level type
 * as the "type" custom parameter. Adding and deleting are guarded by throwing KDBizException
 * instead of returning false: adding under the root is refused, and so is deleting a category the
 * helper reports as preset.
 */
package kd.epm.epdm.formplugin.di.membermap;

import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.formplugin.AbstractTreeBillPlugin;

public class DIMemberMapTreeBillPlugin extends AbstractTreeBillPlugin {

    /**
     * Shared by setTreeContext and setBillListOrderBy so tree nodes and list rows sort the same
     * way, by sequence and then by id.
     */
    private static final String OrderBy = "sequence,id";

    @Override
    public Set<Long> queryDirectsub(String tableName, String treeNodeId) {

        return super.queryDirectsub(tableName, treeNodeId);
    }
    
    @Override
    public void setTreeContext(DynamicTreeContext tc) {
        super.setTreeContext(tc);
        tc.setOrderby(OrderBy);
    }
    
    @Override
    public void setBillListOrderBy() {
        getBillList().setOrderBy(OrderBy);
    }

    @Override
    public void openCatalogPage(OperationStatus status) {
        openCatalogPage(status,false);
    }

    @Override
    public void openCatalogPageCustomParam(BillShowParameter showParameter) {
        String categoryId = getTreeView().getTreeState().getFocusNodeId();
        // The focus node id arrives as a string and is converted to long before the type lookup.
        showParameter.setCustomParam("type",DIMemberMapHelper.get().getMemberMapType(IDUtils.toLong(categoryId)));// 当前这个节点的顶层分类类别
    }
    
    @Override
    public boolean isAdd() {
        // The base result is ignored; only the root check decides, and a refusal surfaces as an
        // exception carrying the message.
        super.isAdd();
        boolean isRootCatalog = isRootCatalog();
        if (isRootCatalog) {
            // 不允许创建根的子分类
            throw new KDBizException(ResManager.loadKDString("根节点不允许创建子分类。",
                "DIMemberMapTreeBillPlugin_1", "epm-epml-formplugin",
                new Object[] {}));
        } else {
            return true;
        }
    }
    
    @Override
    public boolean isDelete() {
        super.isDelete();
        String categoryId = getTreeView().getTreeState().getFocusNodeId();
        // The preset test uses the focused node's id, so the check applies to whichever category
        // is selected when delete is pressed.
        boolean isPreset = DIMemberMapHelper.get().isTypePreset(IDUtils.toLong(categoryId));
        if (isPreset) {
            // 预置一级分类不可删除    
            throw new KDBizException(ResManager.loadKDString("一级分类不能删除。",
                "DIMemberMapTreeBillPlugin_2", "epm-epml-formplugin",
                new Object[] {}));
        } else {
            return true;
        }
    }

}
