package kd.epm.epdm.business.accountorg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * The account org tree: rows {id, number, name, parent, level, sequence, isleaf, basecurrency}, where
 * sequence orders the children of one parent and isleaf marks an org without children.
 */
public class AccountOrgHelper {

    private static final String ENTITY = "epml_accountorg";

    private static final AccountOrgHelper INSTANCE = new AccountOrgHelper();

    public static AccountOrgHelper get() {
        return INSTANCE;
    }

    /** Rows whose enable flag at the property path is on ("1"). */
    /** The enabled orgs. */
    public QFilter getEnableFilter() {
        return getEnableFilter("enable");
    }

    /** The numbers of the orgs of the ids, by id. */
    public Map<Long, String> queryAccountorgIdNumber(List<Long> ids) {
        return idNumbers(new QFilter("id", "in", ids));
    }

    /** The orgs of the numbers, by id, of those passing the filter too when one is given. */
    public Map<Long, String> queryAccountorgIdNumber(Set<String> numbers, QFilter filter) {
        QFilter byNumber = new QFilter("number", "in", numbers);
        return idNumbers(filter == null ? byNumber : byNumber.and(filter));
    }

    private Map<Long, String> idNumbers(QFilter filter) {
        Map<Long, String> numbers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number", filter.toArray(), "number")) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }

    public QFilter getEnableFilter(String property) {
        return new QFilter(property, "=", "1");
    }

    /** The ids of the direct children of the given orgs. */
    public Set<Long> queryChildrenIds(Set<Long> parentIds) {
        return queryChildrenIds(parentIds, false);
    }

    /** The ids of the direct children of the given orgs; only the enabled ones (those the tree shows) when asked. */
    public Set<Long> queryChildrenIds(Set<Long> parentIds, boolean enabledOnly) {
        QFilter children = new QFilter("parent", "in", parentIds);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", (enabledOnly ? children.and(getEnableFilter()) : children).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of all descendants of the given orgs, and the orgs themselves when asked. */
    public Set<Long> queryAllChildrenIds(List<Long> ids, boolean includeSelf) {
        return queryAllChildrenIds(ids, includeSelf, false);
    }

    /** The same, of only the enabled descendants below enabled ones (those the tree shows) when asked. */
    public Set<Long> queryAllChildrenIds(List<Long> ids, boolean includeSelf, boolean enabledOnly) {
        Set<Long> all = new LinkedHashSet<>();
        Set<Long> level = new HashSet<>(ids);
        while (!level.isEmpty()) {
            level = queryChildrenIds(level, enabledOnly);
            level.removeAll(all);
            all.addAll(level);
        }
        if (includeSelf) {
            all.addAll(ids);
        }
        return all;
    }

    /** The orgs' direct children (and the orgs themselves first, when asked) {id, number, name, level, isleaf}, by sequence. */
    public DynamicObjectCollection queryChildren(List<Long> ids, boolean containSelf) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (containSelf) {
            rows.addAll(QueryServiceHelper.query(ENTITY, "id,number,name,level,isleaf", new QFilter("id", "in", ids).toArray(), "level,sequence"));
        }
        rows.addAll(QueryServiceHelper.query(ENTITY, "id,number,name,level,isleaf", new QFilter("parent", "in", ids).and(getEnableFilter()).toArray(), "sequence"));
        return rows;
    }

    /** The orgs with their parent, the parent's number and their level. */
    public DynamicObjectCollection query(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,number,parent,parent.number,level", new QFilter("id", "in", ids).toArray());
    }

    /** The parent id of each given org. */
    public Map<Long, Long> getIdParentIds(String entity, List<Long> ids) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,parent", new QFilter("id", "in", ids).toArray())) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        return parents;
    }

    /** After a delete: each given parent left without children becomes a leaf. */
    public void updateParentIsLeafByDelete(String entity, Set<Long> parentIds) {
        List<Long> leaves = new ArrayList<>();
        for (Long parentId : parentIds) {
            if (!QueryServiceHelper.exists(entity, new QFilter("parent", "=", parentId).toArray())) {
                leaves.add(parentId);
            }
        }
        if (!leaves.isEmpty()) {
            updateParentIsLeaf(entity, leaves, true);
        }
    }

    public void updateParentIsLeaf(String entity, List<Long> ids, boolean isLeaf) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load(entity, "isleaf", new QFilter("id", "in", ids).toArray());
        for (DynamicObject org : orgs) {
            org.set("isleaf", isLeaf);
        }
        SaveServiceHelper.save(orgs);
    }

    /** The sequence a new child of the parent takes: one past the largest there. */
    public int getCurrentSequence(String entity, Long parentId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "sequence", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, row.getInt("sequence"));
        }
        return max + 1;
    }

    /** Swaps two siblings and renumbers the siblings 1, 2, ... in their new order. */
    public void swapSeq(String entity, Long selectId, Long swapId, List<TreeNode> brothers) {
        List<Long> order = new ArrayList<>();
        brothers.forEach(node -> order.add(IDUtils.toLong(node.getId())));
        int select = order.indexOf(selectId);
        int swap = order.indexOf(swapId);
        order.set(select, swapId);
        order.set(swap, selectId);
        DynamicObject[] orgs = BusinessDataServiceHelper.load(entity, "sequence", new QFilter("id", "in", order).toArray());
        for (DynamicObject org : orgs) {
            org.set("sequence", order.indexOf(org.getLong("id")) + 1);
        }
        SaveServiceHelper.save(orgs);
    }

    /**
     * After an org moved to a new parent: its descendants move the same number of levels, and the
     * old parent becomes a leaf if the org was its last child.
     */
    public void updateOrgParent(Long id, Long oldParentId, Long newParentId, int changeLevel) {
        Set<Long> descendants = queryAllChildrenIds(java.util.Collections.singletonList(id), false);
        if (changeLevel != 0 && !descendants.isEmpty()) {
            DynamicObject[] orgs = BusinessDataServiceHelper.load(ENTITY, "level", new QFilter("id", "in", descendants).toArray());
            for (DynamicObject org : orgs) {
                org.set("level", org.getInt("level") + changeLevel);
            }
            SaveServiceHelper.save(orgs);
        }
        if (!oldParentId.equals(newParentId)) {
            Set<Long> oldParent = new HashSet<>();
            oldParent.add(oldParentId);
            updateParentIsLeafByDelete(ENTITY, oldParent);
        }
    }

    /** The base currency preset of the account orgs' data model. */
    public EPDMDataModelPreset getCurrencyPreset(BasedataEntityType type) {
        return DataModelPresetHelper.queryPreset(DataModelPresetEnum.T_EPML_ACCOUNTORG.getId(), "basecurrency");
    }

    /** The display name of each value of a preset field of the account orgs' data model in the rows, by value. */
    public Map<String, String> getPresetShowInfo(BasedataEntityType type, DynamicObjectCollection rows, String field) {
        Map<String, String> names = new HashMap<>();
        EPDMDataModelPreset preset = DataModelPresetHelper.queryPreset(DataModelPresetEnum.T_EPML_ACCOUNTORG.getId(), field);
        if (preset == null) {
            return names;
        }
        for (DynamicObject row : rows) {
            String value = row.getString(field);
            if (value != null && !names.containsKey(value)) {
                names.put(value, DataModelPresetHelper.qryRefShowName(preset, value));
            }
        }
        return names;
    }
}
