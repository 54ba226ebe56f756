/*
 * Compares two historical versions of one member mapping side by side. On data creation it loads
 * the mapping by the "id" custom parameter and fills the shared target app, model and field
 * controls. For each side it then reads that side's version parameter, lists that version's source
 * ranges as a tree and focuses the first node. Clicking a node on either tree reloads that side's
 * entry grid with the node's group mappings. Every side-specific control key is a base key plus
 * "_left" or "_right".
 */
package kd.epm.epdm.formplugin.di.membermap;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

/**
 * @desc 成员映射版本比较
 */
public class DIMemberMapComparePlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener,IDIMemberMappingCommon {

    /**
     * Custom parameter keys holding the two version numbers; the history list plugin sets them
     * when opening this form.
     */
    public static final String LEFT_HIS_VERSION = "LEFT_HIS_VERSION";
    public static final String RIGHT_HIS_VERSION = "RIGHT_HIS_VERSION";

    protected static final String key_tarfield = "tarfield";
    protected static final String key_tarfield_multi = "tarfield_multi";
    protected static final String key_tarmodeltype = "tarmodeltype";
    protected static final String key_tarmodel = "tarmodel";

    /**
     * Entity type resolution is delegated to the shared member mapping logic.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        this.getEntityTypeCommon(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both trees share this listener; treeNodeClick tells the sides apart by the source
        // control's key.
        this.getTreeView(true).addTreeNodeClickListener(this);
        this.getTreeView(false).addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 成员映射ID
        Long memberMapId = (Long) this.getFormCustomParam("id");
        this.setValue("membermap", memberMapId);
        // 成员映射详情
        MemberMap memberMap = DIMemberMapHelper.get().queryMemberMap(memberMapId);
        // 映射类型
        String tarfieldkey = DimMappTypeEnum.getByCode(memberMap.getMapType()) == DimMappTypeEnum.SIMPLE ? key_tarfield : key_tarfield_multi;
        this.getView().setVisible(key_tarfield.equals(tarfieldkey), key_tarfield);
        this.getView().setVisible(key_tarfield_multi.equals(tarfieldkey), key_tarfield_multi);
        this.setValue(DIMemberMapComparePlugin.key_tarmodeltype, memberMap.getTarModel().getModeltype());
        this.setValue("modelbasetype", memberMap.getTarModel().getModelbasetype());
        // 目标
        this.initAppCombo(DIMemberMappingEditPlugin.appTypes);
        this.initAppAndModelValue(memberMap.getModel());
        // 模型
        this.initModel(memberMap.getTarModel().getModeltype(), false);
        this.initDataModel(key_tarmodel, memberMap.getTarModel());
        // Field options come from the data model just set in "tarmodel", so this must follow
        // initDataModel.
        this.initFields(this.getDataModelToInitFields(key_tarmodel), tarfieldkey, key_tarmodeltype);
        this.initFieldsValue(tarfieldkey, memberMap.getTarModel().getFields());
        // 初始化左侧和右侧
        this.initInfo(memberMapId, true);
        this.initInfo(memberMapId, false);
    }

    /**
     * Overridden empty without calling super, so the parent's before-bind handling is skipped.
     */
    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click counts as left only when the source tree's key equals the left tree's key; any
        // other source is treated as right.
        boolean isLeft = getTreeView(true).getKey().equals(((TreeView) evt.getSource()).getKey());
        this.initEntryentity(IDUtils.toLong(evt.getNodeId()), isLeft);
    }

    /**
     * 组装key
     *
     * @param pkey
     * @param isLeft
     * @return
     */
    private String getKey(String pkey, boolean isLeft) {
        // For example, getKey("version", true) gives "version_left" and getKey("version", false)
        // gives "version_right".
        return pkey + (isLeft ? "_left" : "_right");
    }

    /**
     * 获取树
     *
     * @param isLeft
     * @return
     */
    private TreeView getTreeView(boolean isLeft) {
        TreeView tree = (TreeView) this.getControl(getKey("treeviewap", isLeft));
        return tree;
    }

    /**
     * 初始化基础信息
     *
     * @param memberMapId
     * @param isLeft
     */
    private void initInfo(Long memberMapId, boolean isLeft) {

        Integer his_version = (Integer) getFormCustomParam(isLeft ? LEFT_HIS_VERSION : RIGHT_HIS_VERSION);
        // 历史版本
        Label label = (Label) this.getControl(getKey("version", isLeft));
        label.setText(his_version + "");
        // A null filter is passed, so every source range of that version is listed.
        List<SrcRange> srcRanges = DIMemberMapHelper.get().querySrcRanges(memberMapId, his_version, null);
        this.initTree(srcRanges, isLeft);
    }

    /**
     * 初始化源范围树
     *
     * @param srcRanges
     * @param isLeft
     */
    private void initTree(List<SrcRange> srcRanges, boolean isLeft) {

        TreeNode root = DIMemberMapHelper.get().createSrcRangeTree(srcRanges);
        TreeView tree = getTreeView(isLeft);
        // Clearing first keeps a repeated initialization from stacking a second root into the
        // tree.
        tree.deleteAllNodes();
        tree.addNode(root);
        // The first child of the root is focused, and treeNodeClick is called directly so the grid
        // is filled for it. With no children, the grid for that side is not touched.
        TreeNode focusNode = CollectionUtils.isNotEmpty(root.getChildren()) ? root.getChildren().get(0) : null;
        if (null != focusNode) {
            tree.focusNode(focusNode);
            this.treeNodeClick(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
        }

    }

    /**
     * 初始化分录
     *
     * @param srcRangeId
     * @param isLeft
     */
    private void initEntryentity(Long srcRangeId, boolean isLeft) {
        IDataModel dataModel = this.getModel();
        String entryKey = getKey("entryentity", isLeft);
        // Rows are cleared first, so a null id or a range without group mappings leaves an empty
        // grid.
        dataModel.deleteEntryData(entryKey);
        if (IDUtils.isNotNull(srcRangeId)) {
            List<DynamicObject> groupMappings = DIMemberMapHelper.get().loadGroupmap(Lists.newArrayList(srcRangeId));
            if (CollectionUtils.isNotEmpty(groupMappings)) {
                // All rows are created up front, then row i is filled from group mapping i in the
                // loaded order.
                dataModel.batchCreateNewEntryRow(entryKey, groupMappings.size());
                for (int i = 0; i < groupMappings.size(); i++) {
                    DynamicObject groupMapping = groupMappings.get(i);
                    dataModel.setValue(getKey("level", isLeft), groupMapping.get("level"), i);
                    dataModel.setValue(getKey("order", isLeft), groupMapping.get("order"), i);
                    dataModel.setValue(getKey("computeoprt", isLeft), groupMapping.get("computeoprt"), i);
                    dataModel.setValue(getKey("weight", isLeft), groupMapping.get("weight"), i);
                    // Target members come from the target entry with "tar"-prefixed fields; source
                    // members come from the source entry with "src"-prefixed fields.
                    dataModel.setValue(getKey("tar", isLeft), this.getGroupEntryString(groupMapping.getDynamicObjectCollection("isgrouptargmapentry"), true), i);
                    dataModel.setValue(getKey("src", isLeft), this.getGroupEntryString(groupMapping.getDynamicObjectCollection("isgroupsrcmapentry"), false), i);
                }
            }
        }
        // Refreshes the grid on the client after its rows were replaced.
        this.getView().updateView(entryKey);
    }

    /**
     * Joins members as "number,name" pairs separated by "|". For example, (A1, Alpha) and (B2,
     * Beta) give "A1,Alpha|B2,Beta", and an empty or null collection gives "".
     */
    private String getGroupEntryString(DynamicObjectCollection items, boolean isTar) {
        StringJoiner s = new StringJoiner("|");
        if (CollectionUtils.isNotEmpty(items)) {
            for (DynamicObject item : items) {
                s.add(item.getString(getGroupKey("membnumber", isTar)) + "," + item.getString(getGroupKey("membname", isTar)));
            }
        }
        return s.toString();
    }

    private String getGroupKey(String pkey, boolean isTar) {
        // For example, getGroupKey("membnumber", true) gives "tarmembnumber".
        return (isTar ? "tar" : "src") + pkey;
    }
}
