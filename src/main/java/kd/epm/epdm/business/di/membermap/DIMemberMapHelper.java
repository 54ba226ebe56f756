package kd.epm.epdm.business.di.membermap;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SaveDataBean;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

/**
 * Member maps (rows of epdm_dimembermap {number, name, description, category, type, version,
 * tarmodeltype, modelbasetype, tarmodel, bizmodel, tarfields, model, computeoprt, allowmulti, enable}) in their
 * categories (epdm_dimembermaptype {parent, type, ispreset}, the first level giving the type of mapping),
 * their versions (epdm_dimembermap_his {membermap, version}), their source ranges (rows of
 * epdm_disrcrange {membermap, version, parent, number, name, label, type, ispreset, isfolder,
 * versiongroup, srcmodeltype, srcmodel, srcfields, app, model, bizmodel}) and the mapping rows of each
 * range (epdm_digroupmap {srcrange, level, order, computeoprt, weight, dseq, versiongroup,
 * isgrouptargmapentry: [{tardimension, tarmembnumber, tarmembname, seq}], isgroupsrcmapentry:
 * [{srcdimension, srcmembnumber, srcmembname, scope, seq}]}); and what the apps of their targets offer.
 */
public class DIMemberMapHelper {

    /** The apps a member map may target. */
    public static final List<AppTypeEnum> appTypes = Collections.unmodifiableList(Arrays.asList(AppTypeEnum.CM, AppTypeEnum.EMR, AppTypeEnum.BGMD));

    private static final String MEMBERMAP = "epdm_dimembermap";

    private static final String CATEGORY = "epdm_dimembermaptype";

    private static final String HIS = "epdm_dimembermap_his";

    private static final String SRCRANGE = "epdm_disrcrange";

    private static final String GROUPMAP = "epdm_digroupmap";

    private static final DIMemberMapHelper INSTANCE = new DIMemberMapHelper();

    public static DIMemberMapHelper get() {
        return INSTANCE;
    }

    /** The source ranges of the member map passing the filter. */
    public DynamicObject[] querySrcRangesDyns(long memberMapId, String selectFields, QFilter filter) {
        QFilter mine = new QFilter("membermap", "=", memberMapId);
        return BusinessDataServiceHelper.load("epdm_disrcrange", selectFields == null ? "id,membermap,srcmodel" : selectFields,
                filter == null ? mine.toArray() : new QFilter[]{mine, filter});
    }

    /** The apps among those given that are known. */
    public List<AppTypeEnum> getAppTypesByValidate(List<AppTypeEnum> appTypes) {
        return appTypes.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The fields of the data model (epdm_dm.fields {id, field, name, type}), those with a field key; a
     * field's id is that of its row, else its place (from 1). Of another base type (a system, data set or
     * data subject), the dimensions of its system (epbs_dimension {model, number, name}).
     */
    public List<FieldInfo> getDataModelFieldsNotNull(String modeltype, long modelid, String modelbasetype, MDModel mdModel) {
        List<FieldInfo> fields = new ArrayList<>();
        if (modelbasetype != null && !"epdm_dm".equals(modelbasetype)) {
            long system = mdModel != null ? mdModel.getModelId() : modelid;
            for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "id,number,name", new QFilter("model", "=", system).toArray())) {
                fields.add(new FieldInfo(dim.getLong("id"), dim.getString("number"), dim.getString("name"), null));
            }
            return fields;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelid, "epdm_dm");
        if (model != null) {
            int place = 0;
            for (DynamicObject field : model.getDynamicObjectCollection("fields")) {
                place++;
                if (field.getString("field") != null) {
                    fields.add(new FieldInfo(field.getLong("id") == 0L ? place : field.getLong("id"), field.getString("field"), field.getString("name"),
                            field.getString("type")));
                }
            }
        }
        return fields;
    }

    /** Whether the app works on data sets. */
    public boolean isEb(String app) {
        return AppTypeEnum.BGMD.getAppNum().equals(app);
    }

    /**
     * What changing to the app offers: whether a data model can be picked (the report app's), whether the
     * fields come from the model itself (not from a data model or data set), and the basedata of its
     * business models (data sets of the budget app, data subjects of the consolidation app; empty: the model).
     */
    public Tuple<Boolean, Boolean, String> changeAppOper(String app) {
        boolean emr = AppTypeEnum.EMR.getAppNum().equals(app);
        return Tuple.create(emr, !emr && !isEb(app), AppTypeEnum.isCMApp(app) ? "bcm_extendsmodel" : isEb(app) ? "eb_dataset" : "");
    }

    /** Gives the entity type the basedata field of a data set. */
    public void setBizmodelBasedata(MainEntityType entityType, String key) {
        entityType.addProperty(new BasedataProp(key, "eb_dataset"));
    }

    /** Gives the entity type the basedata field of a data subject. */
    public void setExtmodelBasedata(MainEntityType entityType, String key) {
        entityType.addProperty(new BasedataProp(key, "bcm_extendsmodel"));
    }
    /** The member map's header, its target model and fields (its ranges are read apart). */
    public MemberMap queryMemberMap(Long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, MEMBERMAP);
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员映射%s不存在。", "DIMemberMapHelper_1", "epm-epml-business"), id));
        }
        MemberMap memberMap = new MemberMap();
        memberMap.setId(id);
        memberMap.setNumber(row.getString("number"));
        memberMap.setName(row.getLocaleString("name"));
        memberMap.setDescription(row.getLocaleString("description"));
        memberMap.setCategoryId(row.getLong("category"));
        memberMap.setMapType(row.getString("type"));
        memberMap.setVersion(row.getInt("version") == 0 ? 1 : row.getInt("version"));
        memberMap.setComputeOprt(row.getBoolean("computeoprt"));
        memberMap.setAllowMulti(row.getBoolean("allowmulti"));
        memberMap.setModel(row.getLong("model"));
        memberMap.setTarFields(row.getString("tarfields"));
        ModelInfo tarModel = new ModelInfo(row.getString("tarmodeltype"), row.getLong("tarmodel"), getFieldsByComboValue(row.getString("tarfields")));
        tarModel.setModelbasetype(row.getString("modelbasetype"));
        long bizmodel = row.getLong("bizmodel");
        tarModel.setMdModel(bizmodel != 0L ? new MDModel(null, row.getLong("model"), null, bizmodel, null)
                : DataModelServiceHelper.get().queryDataModelBizExt(row.getLong("tarmodel")));
        memberMap.setTarModel(tarModel);
        return memberMap;
    }

    /** The row of a member map with its category and the category's type. */
    public DynamicObject getMemberMap(long id) {
        return QueryServiceHelper.queryOne(MEMBERMAP, "id,number,category,category.id,category.type", new QFilter("id", "=", id).toArray());
    }

    /** The type of mapping of a category: that of the preset (first-level) category of its branch. */
    public String getMemberMapType(long categoryId) {
        DynamicObject category = QueryServiceHelper.queryOne(CATEGORY, "id,parent,type,ispreset", new QFilter("id", "=", categoryId).toArray());
        for (int depth = 0; category != null && !category.getBoolean("ispreset") && category.getLong("parent") != 0L && depth < 100; depth++) {
            category = QueryServiceHelper.queryOne(CATEGORY, "id,parent,type,ispreset", new QFilter("id", "=", category.getLong("parent")).toArray());
        }
        return category == null ? null : category.getString("type");
    }

    /** Whether the category is a preset one (a first level, one per type). */
    public boolean isTypePreset(long categoryId) {
        return QueryServiceHelper.exists(CATEGORY, new QFilter("id", "=", categoryId).and("ispreset", "=", true).toArray());
    }

    /** The category a member map goes to when its own was deleted: the preset one of its type. */
    public DynamicObject getNewCategoryByDelete(Long memberMapId, String mapType) {
        DynamicObject category = BusinessDataServiceHelper.loadSingle(CATEGORY, "id,number,name,type",
                new QFilter("type", "=", mapType).and("ispreset", "=", true).toArray());
        if (category == null) {
            throw new KDBizException(ResManager.loadKDString("成员映射的分类不存在。", "DIMemberMapHelper_2", "epm-epml-business"));
        }
        return category;
    }

    /** The member map and version a history row is of. */
    public Pair<Long, Integer> getMemberMapHisByHis(Long hisId) {
        DynamicObject his = QueryServiceHelper.queryOne(HIS, "membermap,version", new QFilter("id", "=", hisId).toArray());
        return his == null ? Pair.onePair(0L, 0) : Pair.onePair(his.getLong("membermap"), his.getInt("version"));
    }

    /**
     * A target model kept by the id of an earlier version of a data model takes the id of the model now
     * (its main model); the stored member map is updated with it.
     */
    public void updateHisMemberMapModelId(MemberMap memberMap) {
        long modelId = memberMap.getTarModel().getModelid();
        Long mainId = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(modelId)).get(modelId);
        if (mainId == null || mainId == modelId) {
            return;
        }
        ModelInfo tarModel = new ModelInfo(memberMap.getTarModel().getModeltype(), mainId, memberMap.getTarModel().getFields());
        tarModel.setModelbasetype(memberMap.getTarModel().getModelbasetype());
        tarModel.setMdModel(memberMap.getTarModel().getMdModel());
        memberMap.setTarModel(tarModel);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(memberMap.getId(), MEMBERMAP);
        row.set("tarmodel", mainId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Throws when the target model or a source model of the member map is no longer there. */
    public void checkMemberMapRefIdExist(MemberMap memberMap, List<SrcRange> srcRanges) {
        List<Long> modelIds = new ArrayList<>();
        if (memberMap.getTarModel() != null && memberMap.getTarModel().getModelid() != 0L) {
            modelIds.add(memberMap.getTarModel().getModelid());
        }
        srcRanges.stream().filter(range -> range.getSrcmodel() != null && range.getSrcmodel().getModelid() != 0L)
                .forEach(range -> modelIds.add(range.getSrcmodel().getModelid()));
        for (Long modelId : modelIds) {
            if (!QueryServiceHelper.exists("epdm_dm", modelId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("成员映射引用的数据模型%s已不存在。", "DIMemberMapHelper_3", "epm-epml-business"), modelId));
            }
        }
    }

    /** The fields of a combo value ("a,b"), in a list that may be added to. */
    public List<String> getFieldsByComboValue(String value) {
        List<String> fields = new ArrayList<>();
        for (String field : value == null ? new String[0] : value.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** The preset source ranges of a new member map: a folder of each kind of source model, and the public range. */
    public List<SrcRange> createPresetSrcRange(Long memberMapId, String mapType) {
        List<SrcRange> ranges = new ArrayList<>();
        for (DISrcrangePresetEnum preset : DISrcrangePresetEnum.values()) {
            SrcRange range = new SrcRange();
            range.setId(ID.genLongId());
            range.setVersionGroup(range.getId());
            range.setMembermap(memberMapId);
            range.setNumber(preset.getLabel());
            range.setName(preset.getName());
            range.setText(preset.getName());
            range.setLabel(preset.getLabel());
            range.setType(mapType);
            range.setIspreset(true);
            range.setIsfolder(preset.isFolder());
            ranges.add(range);
        }
        return ranges;
    }

    /** The source ranges of the member map's version now, or of the version given. */
    public List<SrcRange> querySrcRanges(Long memberMapId, Integer version) {
        return querySrcRanges(memberMapId, version, null);
    }

    /** The source ranges of a version of the member map (null: its version now) passing the filter. */
    public List<SrcRange> querySrcRanges(Long memberMapId, Integer version, QFilter filter) {
        List<SrcRange> ranges = new ArrayList<>();
        for (DynamicObject row : srcRangeRows(memberMapId, version, filter)) {
            ranges.add(toSrcRange(row));
        }
        return ranges;
    }

    /** The ids of the source ranges of a version of the member map passing the filter. */
    public List<Long> querySrcRangesIds(Long memberMapId, Integer version, QFilter filter) {
        return srcRangeRows(memberMapId, version, filter).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The filter of the ranges that are not folders. */
    public QFilter srcRangeFilterFolder() {
        return new QFilter("isfolder", "!=", true);
    }

    private List<DynamicObject> srcRangeRows(Long memberMapId, Integer version, QFilter filter) {
        int current = version != null ? version : currentVersion(memberMapId);
        QFilter mine = new QFilter("membermap", "=", memberMapId).and("version", "=", current);
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(SRCRANGE, filter == null ? mine.toArray() : new QFilter[]{mine, filter}).values());
    }

    private int currentVersion(Long memberMapId) {
        DynamicObject row = QueryServiceHelper.queryOne(MEMBERMAP, "version", new QFilter("id", "=", memberMapId).toArray());
        return row == null || row.getInt("version") == 0 ? 1 : row.getInt("version");
    }

    /** A source range of its row (stored, or the data of the range's form). */
    public SrcRange toSrcRange(DynamicObject row) {
        SrcRange range = new SrcRange();
        range.setId(row.getLong("id"));
        range.setParent(row.getLong("parent"));
        range.setMembermap(row.getLong("membermap"));
        range.setNumber(row.getString("number"));
        range.setName(row.getString("name"));
        range.setLabel(row.getString("label"));
        range.setType(row.getString("type"));
        range.setIspreset(row.getBoolean("ispreset"));
        range.setIsfolder(row.getBoolean("isfolder"));
        range.setVersionGroup(row.getLong("versiongroup"));
        range.setSrcFields(row.getString("srcfields") == null ? row.getString("srcfield") : row.getString("srcfields"));
        if (row.getLong("srcmodel") != 0L || !range.getIspreset()) {
            ModelInfo srcModel = new ModelInfo(row.getString("srcmodeltype"), row.getLong("srcmodel"), range.getSrcfield());
            DynamicObject model = row.getDynamicObject("model");
            if (model != null || row.getLong("model") != 0L) {
                srcModel.setMdModel(new MDModel(row.getString("app"), row.getLong("model"), model == null ? null : model.getString("number"),
                        row.getLong("bizmodel") == 0L ? null : row.getLong("bizmodel"), null));
            }
            range.setSrcmodel(srcModel);
        }
        range.setText(row.getString("text") != null ? row.getString("text") : range.getName());
        return range;
    }

    /** Gives the range the text of its node: its model's number and name, and its fields. */
    public void buildSrcRangeText(SrcRange range) {
        if (range.getSrcmodel() == null || range.getSrcmodel().getModelid() == 0L) {
            range.setText(range.getName());
            return;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number,name", new QFilter("id", "=", range.getSrcmodel().getModelid()).toArray());
        String modelText = model == null ? String.valueOf(range.getSrcmodel().getModelid()) : model.getString("number") + " " + model.getString("name");
        range.setName(model == null ? range.getName() : model.getString("name"));
        range.setText(modelText + " (" + range.getSrcFields() + ")");
    }

    /** The tree of the ranges: the folders and the public range under the root, each range under its folder. */
    public TreeNode createSrcRangeTree(List<SrcRange> srcRanges) {
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("来源范围", "DIMemberMapHelper_4", "epm-epml-business"));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (SrcRange range : srcRanges) {
            nodes.put(String.valueOf(range.getId()), new TreeNode(String.valueOf(range.getParent()), String.valueOf(range.getId()),
                    range.getText() == null ? range.getName() : range.getText()));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                node.setParentid(root.getId());
                root.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }

    /** The key two ranges of the same source are alike by: the source model and its fields. */
    public String getSrcRangeUniqueKey(SrcRange range) {
        return (range.getSrcmodel() == null ? 0L : range.getSrcmodel().getModelid()) + "|" + range.getSrcFields();
    }

    /** The keys of the ranges (those that are not folders). */
    public JSONArray getSrcRangeUniqueKey(List<SrcRange> ranges) {
        JSONArray keys = new JSONArray();
        ranges.stream().filter(range -> !range.getIsfolder()).forEach(range -> keys.add(getSrcRangeUniqueKey(range)));
        return keys;
    }

    /** Gives the model the names of its chosen fields, and of its dimensions their ids. */
    public void buildModelInfoFields(ModelInfo model) {
        if (model == null) {
            return;
        }
        Map<String, FieldInfo> all = new HashMap<>();
        for (FieldInfo field : getDataModelFieldsNotNull(model.getModeltype(), model.getModelid(), model.getModelbasetype(), model.getMdModel())) {
            all.put(field.getNumber(), field);
        }
        List<FieldInfo> infos = new ArrayList<>();
        for (String field : model.getFields()) {
            if (all.containsKey(field)) {
                infos.add(all.get(field));
            }
        }
        model.setFieldInfos(infos);
    }

    /** The text of the source fields of each range, "field name" each, by range. */
    public Map<Long, String> showSrcRangeFieldName(List<Long> srcRangeIds) {
        Map<Long, String> texts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(SRCRANGE, "id,srcmodel,srcfields", new QFilter("id", "in", srcRangeIds).toArray())) {
            SrcRange range = new SrcRange();
            range.setSrcFields(row.getString("srcfields"));
            ModelInfo model = new ModelInfo(null, row.getLong("srcmodel"), range.getSrcfield());
            buildModelInfoFields(model);
            texts.put(row.getLong("id"), model.getFieldInfos().stream().map(field -> field.getNumber() + " " + field.getName()).collect(Collectors.joining(";")));
        }
        return texts;
    }

    /** Opens the list of the member map's ranges (not folders) to pick some; they are returned to the action. */
    public void openSrcRangeF7(AbstractFormPlugin plugin, String actionId, MemberMap memberMap) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(SRCRANGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setMultiSelect(true);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", querySrcRangesIds(memberMap.getId(), memberMap.getVersion(), srcRangeFilterFolder())));
        parameter.setCustomParam("hideColumns", "[\"number\"]");
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /** Opens the page of the full text of an import's failures. */
    public void openImportDetal(IFormView view, String detail) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epdm_dimembmapimpdetail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("detail", detail);
        view.showForm(parameter);
    }

    /** A new mapping row. */
    public DynamicObject createGroupmapDyn() {
        return BusinessDataServiceHelper.newDynamicObject(GROUPMAP);
    }

    /** The mapping rows of the ranges, in order. */
    public List<DynamicObject> loadGroupmap(List<Long> srcRangeIds) {
        List<DynamicObject> rows = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(GROUPMAP, new QFilter("srcrange", "in", srcRangeIds).toArray()).values());
        rows.sort((a, b) -> a.getInt("dseq") != b.getInt("dseq") ? Integer.compare(a.getInt("dseq"), b.getInt("dseq")) : Long.compare(a.getLong("id"), b.getLong("id")));
        return rows;
    }

    /** The mapping rows of the ids, by id. */
    public Map<Object, DynamicObject> loadGroupmapByIds(Collection<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache(GROUPMAP, new QFilter("id", "in", ids).toArray());
    }

    public boolean hasGroupmap(Set<Long> srcRangeIds) {
        return QueryServiceHelper.exists(GROUPMAP, new QFilter("srcrange", "in", srcRangeIds).toArray());
    }

    public void deleteGroupmap(List<Long> srcRangeIds) {
        DeleteServiceHelper.delete(GROUPMAP, new QFilter("srcrange", "in", srcRangeIds).toArray());
    }

    /** Orders the range's mapping rows again as they stand, from 1, and clears their own execution orders. */
    public void resetGroupmapSeq(long srcRangeId) {
        List<DynamicObject> rows = loadGroupmap(Collections.singletonList(srcRangeId));
        rows.sort((a, b) -> {
            int byLevel = Integer.compare(a.getInt("level"), b.getInt("level"));
            return byLevel != 0 ? byLevel : Integer.compare(a.getInt("dseq"), b.getInt("dseq"));
        });
        int seq = 1;
        for (DynamicObject row : rows) {
            row.set("dseq", seq++);
            row.set("order", null);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The business extension of a data model (its app's model and business model), or null. */
    public MDModel queryDataModelBizExt(long dataModelId) {
        return DataModelServiceHelper.get().queryDataModelBizExt(dataModelId);
    }

    /**
     * The dimension of the system a table's field stands for: the dimension of the business model's model
     * (epbs_dimension {model, number, name}) of the field's number, or of it less its leading "f"; null
     * when the table has no system or none matches.
     */
    public FieldInfo getNormalDimFieldInfo(MDModel mdModel, String fieldNumber) {
        if (mdModel == null || fieldNumber == null) {
            return null;
        }
        String bare = fieldNumber.length() > 1 && fieldNumber.toLowerCase().startsWith("f") ? fieldNumber.substring(1) : fieldNumber;
        for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "id,number,name", new QFilter("model", "=", mdModel.getModelId()).toArray())) {
            if (dim.getString("number").equalsIgnoreCase(fieldNumber) || dim.getString("number").equalsIgnoreCase(bare)) {
                return new FieldInfo(dim.getLong("id"), dim.getString("number"), dim.getString("name"), null);
            }
        }
        return null;
    }

    /**
     * The number and name of the member of a dimension of the target's system (epbs_member {model,
     * dimension, number, name}), null when there is none; a target without a system cannot be checked, and
     * its value stands (no name).
     */
    public Pair<String, String> getDimMemberName(ModelInfo tarModel, String dimNumber, String value, MDModel mdModel) {
        MDModel system = mdModel != null ? mdModel : tarModel.getMdModel() != null ? tarModel.getMdModel() : queryDataModelBizExt(tarModel.getModelid());
        if (system == null) {
            return Pair.onePair(value, null);
        }
        DynamicObject member = QueryServiceHelper.queryOne("epbs_member", "number,name",
                new QFilter("model", "=", system.getModelId()).and("dimension", "=", dimNumber).and("number", "=", value).toArray());
        return member == null ? null : Pair.onePair(member.getString("number"), member.getString("name"));
    }

    /**
     * Saves what a range's sheet gave, with the member map: its header (a new one enabled), its ranges of
     * this version (those no longer there deleted with their rows), the range's mapping rows (those not
     * kept deleted) with their orders moved, and its version's history row when it has none.
     */
    public void saveData(SaveDataBean bean) {
        MemberMap memberMap = bean.getMemberMap();
        int version = memberMap.getVersion() == null || memberMap.getVersion() == 0 ? 1 : memberMap.getVersion();
        memberMap.setVersion(version);
        DynamicObject header = BusinessDataServiceHelper.loadSingle(memberMap.getId(), MEMBERMAP);
        if (header == null) {
            header = BusinessDataServiceHelper.newDynamicObject(MEMBERMAP);
            header.set("id", memberMap.getId());
            header.set("enable", "1");
            header.set("creator", RequestContext.get().getCurrUserId());
            header.set("createtime", TimeServiceHelper.now());
        }
        header.set("number", memberMap.getNumber());
        header.set("name", memberMap.getName() == null ? null : memberMap.getName().getLocaleValue());
        header.set("description", memberMap.getDescription() == null ? null : memberMap.getDescription().getLocaleValue());
        header.set("category", memberMap.getCategoryId());
        header.set("type", memberMap.getMapType());
        header.set("version", version);
        header.set("tarmodeltype", memberMap.getTarModel().getModeltype());
        header.set("modelbasetype", memberMap.getTarModel().getModelbasetype());
        header.set("tarmodel", memberMap.getTarModel().getModelid());
        header.set("tarfields", memberMap.getTarFields());
        MDModel system = memberMap.getTarModel().getMdModel();
        header.set("bizmodel", system == null ? null : system.getBusModelId());
        header.set("model", memberMap.getModel());
        header.set("computeoprt", memberMap.isComputeOprt());
        header.set("allowmulti", memberMap.isAllowMulti());
        SaveServiceHelper.save(new DynamicObject[]{header});
        saveSrcRanges(memberMap, version);
        Set<Object> kept = bean.getNotDeleteId().stream().collect(Collectors.toSet());
        List<Object> gone = loadGroupmap(Collections.singletonList(bean.getDimMapId())).stream().map(DynamicObject::getPkValue)
                .filter(id -> !kept.contains(id)).collect(Collectors.toList());
        if (!gone.isEmpty()) {
            DeleteServiceHelper.delete(GROUPMAP, new QFilter("id", "in", gone).toArray());
        }
        for (DynamicObject row : bean.getNeed2Save()) {
            row.set("srcrange", bean.getDimMapId());
        }
        SaveServiceHelper.save(bean.getNeed2Save().toArray(new DynamicObject[0]));
        bean.getUpdateRowSeq().forEach((shift, ids) -> {
            DynamicObject[] moved = BusinessDataServiceHelper.load(GROUPMAP, "id,dseq", new QFilter("id", "in", ids).toArray());
            for (DynamicObject row : moved) {
                row.set("dseq", row.getInt("dseq") + shift);
            }
            SaveServiceHelper.save(moved);
        });
        if (!QueryServiceHelper.exists(HIS, new QFilter("membermap", "=", memberMap.getId()).and("version", "=", version).toArray())) {
            saveHis(memberMap, version);
        }
    }

    private void saveSrcRanges(MemberMap memberMap, int version) {
        Set<Long> ids = memberMap.getAllSrcRanges().stream().map(SrcRange::getId).collect(Collectors.toSet());
        List<Long> gone = querySrcRangesIds(memberMap.getId(), version, null).stream().filter(id -> !ids.contains(id)).collect(Collectors.toList());
        if (!gone.isEmpty()) {
            deleteGroupmap(gone);
            DeleteServiceHelper.delete(SRCRANGE, new QFilter("id", "in", gone).toArray());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (SrcRange range : memberMap.getAllSrcRanges()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(range.getId(), SRCRANGE);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(SRCRANGE);
                row.set("id", range.getId());
            }
            fillSrcRangeRow(row, range, memberMap.getId(), version);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private void fillSrcRangeRow(DynamicObject row, SrcRange range, Long memberMapId, int version) {
        row.set("membermap", memberMapId);
        row.set("version", version);
        row.set("parent", range.getParent());
        row.set("number", range.getNumber());
        row.set("name", range.getName());
        row.set("text", range.getText());
        row.set("label", range.getLabel());
        row.set("type", range.getType());
        row.set("ispreset", range.getIspreset());
        row.set("isfolder", range.getIsfolder());
        row.set("versiongroup", range.getVersionGroup());
        ModelInfo srcModel = range.getSrcmodel();
        if (srcModel != null) {
            row.set("srcmodeltype", srcModel.getModeltype());
            row.set("srcmodel", srcModel.getModelid() == 0L ? null : srcModel.getModelid());
            row.set("srcfields", range.getSrcFields());
            if (srcModel.getMdModel() != null) {
                row.set("app", srcModel.getMdModel().getApp());
                row.set("model", srcModel.getMdModel().getModelId());
                row.set("bizmodel", srcModel.getMdModel().getBusModelId());
            }
        }
    }

    private void saveHis(MemberMap memberMap, int version) {
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(HIS);
        his.set("membermap", memberMap.getId());
        his.set("version", version);
        his.set("number", memberMap.getNumber());
        his.set("name", memberMap.getName() == null ? null : memberMap.getName().getLocaleValue());
        his.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{his});
    }

    /**
     * Makes the next version of the member map: its ranges copied under new ids (in their groups, folders
     * kept above their ranges) with their mapping rows, the map at that version with its history row. The
     * map is given the version, the copies and the new id of each range.
     */
    public void genNewVersionMemberMap(MemberMap memberMap) {
        int version = (memberMap.getVersion() == null ? 1 : memberMap.getVersion()) + 1;
        Map<Long, Long> idMap = memberMap.getNewSrcRangeIdMap();
        idMap.clear();
        memberMap.getAllSrcRanges().forEach(range -> idMap.put(range.getId(), ID.genLongId()));
        List<SrcRange> copies = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (SrcRange range : memberMap.getAllSrcRanges()) {
            List<DynamicObject> maps = loadGroupmap(Collections.singletonList(range.getId()));
            range.setId(idMap.get(range.getId()));
            range.setParent(idMap.getOrDefault(range.getParent(), range.getParent()));
            copies.add(range);
            for (DynamicObject map : maps) {
                DynamicObject copy = createGroupmapDyn();
                map.values().forEach((key, value) -> copy.set(key, copyOf(value)));
                copy.set("id", ID.genLongId());
                copy.set("srcrange", range.getId());
                rows.add(copy);
            }
        }
        memberMap.setAllSrcRanges(copies);
        memberMap.setVersion(version);
        DynamicObject header = BusinessDataServiceHelper.loadSingle(memberMap.getId(), MEMBERMAP);
        header.set("version", version);
        SaveServiceHelper.save(new DynamicObject[]{header});
        saveSrcRanges(memberMap, version);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        saveHis(memberMap, version);
    }

    /** A copy of an entry's rows (without their ids); other values as they are. */
    private static Object copyOf(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), null);
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject copy = rows.addNew();
            row.values().forEach((key, item) -> {
                if (!"id".equals(key)) {
                    copy.set(key, item);
                }
            });
        }
        return rows;
    }
}
