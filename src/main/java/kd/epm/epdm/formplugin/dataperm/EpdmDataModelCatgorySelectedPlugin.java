/*
 * Checks a data-model-set authorization selection before it is turned into records, then hands the
 * rows to the interface's default formatting. Each chosen row is looked up in the cached tree of
 * the "treeviewap" control. The selection is rejected with a KDBizException when another chosen
 * set lies beneath it. It is also rejected when it and a set already recorded in the
 * "authsetvalues" parameter sit above or below one another.
 */
package kd.epm.epdm.formplugin.dataperm;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.permission.data.authset.IAuthSetF7Plugin;
import kd.epm.epbs.formplugin.treelist.CommonSelectedF7Plugin;

/**
 * 数据模型集授权
 */
public class EpdmDataModelCatgorySelectedPlugin extends CommonSelectedF7Plugin implements IAuthSetF7Plugin{

    /**
     * Runs the parent class setup first, then the interface's default setup, which this override
     * would otherwise hide.
     */
    @Override
    public void initialize() {
        super.initialize();
        IAuthSetF7Plugin.super.initialize();
    }

    /**
     * Left empty, so the list query gets no extra filter whether or not the set is the default
     * one.
     */
    public void setAuthSetQFilter(boolean isDefaultSet, SetFilterEvent e) {
        // 不过滤
    }


    @Override
    public Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache((TreeView) getView().getControl("treeviewap"));
        // Keys are turned into strings to match tree node ids; for example, key 1001 becomes
        // "1001".
        Set<String> ids = cols.stream().map(e -> e.getPrimaryKeyValue() + "").collect(Collectors.toSet());
        String s = (String)getView().getFormShowParameter().getCustomParam("authsetvalues");
        List<TreeNode> oldSets = Collections.emptyList();
        if(StringUtils.isNotEmpty(s)) {
            TabInfo<AuthBizBean> t = ObjectSerialUtil.deSerializedBytes(s);
            Map<Long, AuthSetRowBean> datas = t.getData().getDatas();
            // Saved ids with no node in the current tree are dropped. With no saved value, oldSets
            // stays empty and only the new selection is checked.
            oldSets = datas.keySet().stream().map(e -> root.getTreeNode(e+"")).filter(e -> e!= null).collect(Collectors.toList());
        }
        @SuppressWarnings("unused")
        StringJoiner joiner = new StringJoiner("，");
        for (ListSelectedRow e : cols) {
            TreeNode treeNode = root.getTreeNode(e.getPrimaryKeyValue() + "");
            if (treeNode == null ) {
                continue;
            }
            TreeNode child;
            // getTreeNode may return treeNode itself, which the identity test ignores, so only
            // another chosen id found under this node fails. For example, choosing set A and its
            // child B throws when A is visited, naming A then B.
            for(String id : ids) {
                child = treeNode.getTreeNode(id);
                if(child != null && child != treeNode) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模型集不允许同时选择上下级，“%1$s”和“%2$s”是上下级模型集，请重新设置。", "EpdmDataModelCatgorySelectedPlugin_1", "epm-epml-formplugin", new Object[0])
                            , treeNode.getText(), child.getText()));
                }
            }
            // Saved sets are searched both ways, since a new node may sit above a saved one or
            // below it.
            for(TreeNode oldSet : oldSets) {
                child = treeNode.getTreeNode(oldSet.getId());
                if(child != null && child != treeNode) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模型集不允许选择上下级，“%1$s”和“%2$s”是上下级模型集，请重新设置。", "EpdmDataModelCatgorySelectedPlugin_2", "epm-epml-formplugin", new Object[0])
                            , treeNode.getText(), child.getText()));
                }
                //反向在查找一次
                child = oldSet.getTreeNode(treeNode.getId());
                if(child != null && child != oldSet) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模型集不允许选择上下级，“%1$s”和“%2$s”是上下级模型集，请重新设置。", "EpdmDataModelCatgorySelectedPlugin_2", "epm-epml-formplugin", new Object[0])
                            , oldSet.getText(), child.getText()));
                }
            }
        }
        // Reached only when no pair of sets is related.
        return IAuthSetF7Plugin.super.formatAuthSetRecord(cols);
    }
}
