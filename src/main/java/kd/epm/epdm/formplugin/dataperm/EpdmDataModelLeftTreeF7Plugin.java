/*
 * Supplies the left-hand tree of the data-model picker: the tree context comes from getCtx and the
 * nodes are built by EpdmDataModelTreeBuilder.
 */
package kd.epm.epdm.formplugin.dataperm;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * 数据模型
 */
public class EpdmDataModelLeftTreeF7Plugin extends AbstractLeftTreeF7Plugin<TreeListF7Context> {

    @Override
    protected TreeListF7Context getDynamicTreeContext() {
        return getCtx(getView());
    }


    @Override
    protected AbstractTreeBuilder getTreeBuilder(TreeListF7Context context) {
        return new EpdmDataModelTreeBuilder(context);
    }


    /**
     * Uses the context serialized in the "contextparams" parameter when present, otherwise a fresh
     * one over "iscx_catalog" and "epdm_datamodel". The right-side plugin reads its context
     * through this too.
     */
    public static TreeListF7Context getCtx(IFormView formView) {
        String ser = (String)formView.getFormShowParameter().getCustomParam("contextparams");
        if(StringUtils.isNotEmpty(ser)) {
            return ObjectSerialUtil.deSerializedBytes(ser);
        }
        TreeListF7Context _ctx = new TreeListF7Context("iscx_catalog", "epdm_datamodel");
        return _ctx;
    }
}
