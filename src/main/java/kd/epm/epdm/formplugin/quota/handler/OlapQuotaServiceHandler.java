/*
 * Holds the OLAP-specific quota editing logic on top of the base handler, working on the inherited
 * data model and its "entryentity" rows, where each row carries a dimension number, its name and
 * the include/exclude member text. initOlapDetailDim fills those rows from saved OlapDetailDim
 * objects and pushes the member lists into the F7 handler's cache. getOlapDetailDims later
 * rebuilds the objects from the rows plus member maps the caller supplies. The remaining methods
 * resolve the app to decide bizmodel handling, fill combos and the field tree from QuotaHelper,
 * validate filter dimensions and run a trial query through QuotaOlapQueryService.
 */
package kd.epm.epdm.formplugin.quota.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.helper.QuotaOlapQueryService;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.quota.model.OlapDetailDimMember;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.formplugin.quota.IDimMemberF7Handler;

public class OlapQuotaServiceHandler extends QuotaServiceHandler {

    /**
     * The same key is read from the page cache by getCacheApp and from the show parameter's custom
     * params by setBizmodelBasedata, so the app number can come from either source.
     */
    public static final String Cache_APP = "Cache_APP";

    public OlapQuotaServiceHandler(IDataModel dataModel) {
        super(dataModel);
    }

    public String getCacheApp(AbstractFormPlugin plugin){
        String app= plugin.getPageCache().get(Cache_APP);
        return app;
    }

    /**
     * Points the "bizmodel" basedata property at the app-specific form id built from srcAppNum,
     * but only when that entity exists; otherwise the property keeps its current target.
     */
    public void setBizmodelBasedata(String srcAppNum, MainEntityType entityType){
        String baseEntityId= QuotaHelper.get().buildAppFormId(srcAppNum,"epbs_bizmodel");
        if (IDataModelUtils.entryExists(baseEntityId)) {
            final BasedataProp datasetProp = (BasedataProp)entityType.getProperty("bizmodel");
            datasetProp.setBaseEntityId(baseEntityId);
            // The complex type is reloaded from the new base entity id, so the property's metadata
            // describes the app-specific entity rather than the previous one.
            datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
        }
    }

    public void setBizmodelBasedata(AbstractFormPlugin plugin,MainEntityType entityType) {
        // The show parameter's custom param takes priority, and the page cache is used only when
        // it is empty.
        String app = (String) plugin.getView().getFormShowParameter().getCustomParam(Cache_APP);
        if(StringUtils.isEmpty(app)){
            app= getCacheApp(plugin);
        }
        final AppTypeEnum appTypeEnum= AppTypeEnum.getEnumByAppnum(app);
        // Only EMR apps get the bizmodel property rebound; other app types leave the entity type
        // untouched.
        switch (appTypeEnum){
            case EMR:
                setBizmodelBasedata(app,entityType);break;
            default:
                break;
        }
    }

    /**
     * Returns true only for EMR apps, which matches the case where setBizmodelBasedata rebinds the
     * property.
     */
    public boolean showBizmodelBasedata(String app) {
        boolean isShow = false;
        final AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(app);
        switch (appTypeEnum) {
            case EMR:
                isShow = true;
                break;
            default:
                break;
        }
        return isShow;
    }

    public void openOlapFilterPage(AbstractFormPlugin plugin, OlapDetail olapDetail, List<OlapDetailDim> filterDims) {
        Map<String, Object> params = new HashMap<>(2);
        // With null filterDims the "filtersetting" key is left out instead of being sent as an
        // empty value, so the filter page opens with no preset filters.
        if (null != filterDims) {
            params.put("filtersetting", JSONUtils.toJson(filterDims));
        }
        params.put("app", olapDetail.getApp());
        params.put("modelId", olapDetail.getModelId());
        params.put("bizModelId", olapDetail.getBizModelId());
        params.put("modelNumber", olapDetail.getModelNumber());
        params.put("bizModelNumber", olapDetail.getBizModelNumber());

        String caption = ResManager.loadKDString("过滤设置", "QuotaServiceHandler_4", "epm-epml-formplugin", new Object[0]);
        FormOpener.showForm(plugin, "epdm_quotaedit_olapfilter", caption, params, "epdm_quotaedit_olapfilter");
    }

    public void buildOlapDimCombo(ComboEdit comboEdit, String app, String modelNumber, String bizModelNumber) {
        List<FieldInfo> dims = QuotaHelper.get().getDimsFieldInfo(app, modelNumber, bizModelNumber);

        // Only NORMAL dimensions are offered, and each item uses the dimension number as both its
        // caption and its value.
        comboEdit.setComboItems(dims.stream()
                .filter(e -> MDDimTypeEnum.NORMAL.getType().equals(e.getMdDimType()))
                .map(dim -> {
                    String dimNumber = dim.getNumber();
                    return new ComboItem(new LocaleString(dimNumber), dimNumber);
                })
                .collect(Collectors.toList()));
    }

    public void initOlapFieldTree(TreeView treeView, OlapDetail olapDetail) {
        // 主实体
        DynamicObject modelDyn = (DynamicObject) this.dataModel.getValue("model");
        // The root caption defaults to the model name; for EMR it is replaced by the bizmodel
        // name, and a missing object leaves it null, which initFieldTree turns into "root".
        String rootName = null != modelDyn ? modelDyn.getString("name") : null;

        // 业务模型或公共维度
        AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(olapDetail.getApp());
        boolean isCommon = true; // 是否获取公共维度
        switch (appTypeEnum) {
            case EMR:
                DynamicObject bizmodelDyn = (DynamicObject) this.dataModel.getValue("bizmodel");
                rootName = null != bizmodelDyn ? bizmodelDyn.getString("name") : null;
                // For EMR, common dimensions are requested only when isMultiAndNotExtModel says
                // so; every other app type keeps isCommon true.
                isCommon = QuotaHelper.get().isMultiAndNotExtModel(olapDetail);
                break;
            default:
                break;
        }
        initFieldTree(treeView, QuotaHelper.get().getDimsFieldInfo(olapDetail, isCommon), rootName);
    }

    public String getOlapCurrentDimNumber() {
        // Reads the value from the currently focused entry row, so the result depends on which row
        // has focus.
        String dimNumber = (String) this.dataModel.getValue("dimnumber", this.getCurrentRowIndex());
        return dimNumber;
    }

    public void setDimNameByNumber(String dimNumber, String app, String modelNumber, String bizModelNumber) {
        // The looked-up dimension map decides the name; an unknown number leaves the row's
        // existing dimname unchanged.
        Map<String, Object> dim = (Map<String, Object>) QuotaHelper.get().getDimsMap(app, modelNumber, bizModelNumber).get(dimNumber);
        if (MapUtils.isNotEmpty(dim)) {
            this.dataModel.setValue("dimname", dim.get("name"), this.getCurrentRowIndex());
        }
    }

    public void cleanOlapDetailDimsByNumber(IDimMemberF7Handler dimMemberF7Handler, String itemKey) {
        if (StringUtils.isNotEmpty(itemKey)) {
            // The member cache entry for the current row's dimension under itemKey is cleared with
            // null before the field text is blanked, so the cache and the displayed text stay
            // consistent.
            dimMemberF7Handler.cacheMembers(itemKey, this.getOlapCurrentDimNumber(), null);
            this.dataModel.setValue(itemKey, "", this.getCurrentRowIndex());
        }
    }

    /**
     * Produces one OlapDetailDim per entry row, in row order. Id, name and member model are filled
     * only when dimsMap knows the number. Member lists are looked up by dimension number and stay
     * null when absent. Returns null, not an empty list, when the table has no rows.
     */
    public List<OlapDetailDim> getOlapDetailDims(Map<String, Map<String, Object>> dimsMap, Map<String, List<OlapDetailDimMember>> includes, Map<String, List<OlapDetailDimMember>> excludes) {
        DynamicObjectCollection olapDims = this.dataModel.getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(olapDims)) {
            List<OlapDetailDim> detailDims = new ArrayList<>(olapDims.size());
            olapDims.forEach( e -> {
                String dimNumber = e.getString("dimnumber");

                OlapDetailDim detailDim = new OlapDetailDim();
                detailDim.setDimNumber(dimNumber);

                Map<String, Object> map = dimsMap.get(dimNumber);
                if (MapUtils.isNotEmpty(map)) {
                    // The "id" and "membermodel" values are cast directly, so dimsMap must hold a
                    // Long and a String under those keys or a ClassCastException is thrown.
                    detailDim.setDimId((Long) map.get("id"));
                    detailDim.setDimName((String) map.get("name"));
                    detailDim.setDimType((String) map.get("membermodel"));
                }
                if (MapUtils.isNotEmpty(includes)) {
                    detailDim.setIncludeMembers(includes.get(dimNumber));
                }
                if (MapUtils.isNotEmpty(excludes)) {
                    detailDim.setExcludeMembers(excludes.get(dimNumber));
                }

                detailDims.add(detailDim);
            });

            return detailDims;
        }
        return null;
    }

    public void initOlapDetailDim(IDimMemberF7Handler dimMemberF7Handler, List<OlapDetailDim> olapDetailDims, String keyInclude, String keyExclude) {
        // All rows are deleted first, so the table mirrors the list exactly; an empty or null list
        // leaves the table empty and the caches untouched.
        this.dataModel.deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(olapDetailDims)) {
            Map<String, List<OlapDetailDimMember>> includes = new HashMap<>(olapDetailDims.size());
            Map<String, List<OlapDetailDimMember>> excludes = new HashMap<>(olapDetailDims.size());
            // Creating all rows up front makes row index i line up with list index i in the loop.
            dataModel.batchCreateNewEntryRow("entryentity", olapDetailDims.size());
            OlapDetailDim dim;
            for (int i = 0; i < olapDetailDims.size(); ++i) {
                dim = olapDetailDims.get(i);
                this.dataModel.setValue("dimnumber", dim.getDimNumber(), i);
                this.dataModel.setValue("dimname", dim.getDimName(), i);
                if (CollectionUtils.isNotEmpty(dim.getIncludeMembers()) && StringUtils.isNotEmpty(keyInclude)) {
                    // Members are gathered per dimension number for the bulk cache below; if two
                    // dimensions share a number, the later one replaces the earlier in the map.
                    includes.put(dim.getDimNumber(), dim.getIncludeMembers());
                    this.dataModel.setValue(keyInclude, this.showOlapMemberF7Text(dim.getIncludeMembers()), i);
                }
                if (CollectionUtils.isNotEmpty(dim.getExcludeMembers()) && StringUtils.isNotEmpty(keyExclude)){
                    excludes.put(dim.getDimNumber(), dim.getExcludeMembers());
                    this.dataModel.setValue(keyExclude, this.showOlapMemberF7Text(dim.getExcludeMembers()), i);
                }
            }
            // Caching is skipped for an empty key, matching the per-row check that also skips
            // writing that column.
            if(StringUtils.isNotEmpty(keyInclude)){
                dimMemberF7Handler.cacheMembers(keyInclude, includes);
            }
            if(StringUtils.isNotEmpty(keyExclude)){
                dimMemberF7Handler.cacheMembers(keyExclude, excludes);
            }
        }
    }

    public String showOlapMemberF7Text(List<OlapDetailDimMember> members) {
        // Builds display text by wrapping each member's name and scope in a MultiF7Result with id
        // 0; a null or empty list gives a result with no members.
        MultiF7Result multiF7Result = new MultiF7Result(0L);
        if (CollectionUtils.isNotEmpty(members)) {
            multiF7Result.setSelectedMemberList(members.stream().map( e -> {
                        EpbsSelectedMember member = new EpbsSelectedMember();
                        member.setName(e.getName());
                        member.setScope(e.getScope());
                        return member;
                    }).collect(Collectors.toList()));
        }
        return multiF7Result.toString();
    }

    /**
     * 检查过滤条件
     * @param filterDims 过滤维度
     * @return 是否合法
     */
    public boolean checkFiltersNull(List<OlapDetailDim> filterDims) {
        // The method never returns false: a null or empty list throws KDBizException, and any
        // other input returns true.
        if (CollectionUtils.isEmpty(filterDims)) {
            throw new KDBizException(ResManager.loadKDString("过滤设置不允许为空。"
                    , "OlapQuotaServiceHandler_1", "epm-epml-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * 检查维度成员明细列表
     * @param olapDetailDim 维度成员明细
     * @param itemMsg 字段字符串
     * @return 是否合法
     */
    public boolean checkOlapDetailDim(List<OlapDetailDim> olapDetailDim, String itemMsg) {
        // An empty list throws with itemMsg in the message; otherwise every pair of rows is
        // compared for equal dimension numbers.
        if (CollectionUtils.isEmpty(olapDetailDim)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不允许为空。"
                    , "OlapQuotaServiceHandler_3", "epm-epml-formplugin", new Object[0]), itemMsg));
        }
        for (int i = 0; i < olapDetailDim.size(); ++i) {
            OlapDetailDim idim = olapDetailDim.get(i);
            for(int j = i + 1; j < olapDetailDim.size(); ++j) {
                if (idim.getDimNumber().equals(olapDetailDim.get(j).getDimNumber())) {
                    // Row numbers in the message are 1-based; for example, equal numbers at
                    // indexes 0 and 2 are reported as rows 1 and 3.
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：第 %2$s 行和第 %3$s 行存在重复的维度编码。"
                            , "OlapQuotaServiceHandler_2", "epm-epml-formplugin", new Object[0]), itemMsg, i + 1, j + 1));
                }
            }
        }
        return true;
    }

    @Override
    public String getGroupActionParamType(String fieldType) {
        //度量返回 number，其他用 varchar
        final String key= MDDimTypeEnum.MEASURE.getType().equals(fieldType) ? "number":"varchar";
        return key;
    }

    //试计算
    public List<Map<String, Object>> getTryCalcData(OlapDetail olapDetail){
        // Sets paging on the caller's olapDetail object, so the trial query returns at most the
        // first 1000 rows and the object keeps these paging values afterwards.
        olapDetail.setPage(1);
        olapDetail.setPageSize(1000);
        return QuotaOlapQueryService.get().queryData(olapDetail);
    }

}
