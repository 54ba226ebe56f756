/*
 * Fills an entry grid with the mappings applied to one matched data row of one execution.
 * afterCreateNewData reads exeid and matchdataid from the show parameters. getMappingId parses the
 * trace records into group mapping ids and their dimension mapping ids. setCompositeMappingData
 * loads each group mapping and turns it into a triple of mapping type, source numbers and target
 * numbers, and fillMapping writes the triples into the entry rows. The mapping type text comes
 * from the linked dimension mapping and from the model, business model and app show parameters.
 */
package kd.epm.epdm.formplugin.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DIMappingDetailPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Custom parameter keys; both must hold numeric strings, because they are parsed with
     * Long.valueOf.
     */
    private static final String EXEID = "exeid";
    private static final String MATCHDATAID = "matchdataid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Tuple<String, String, String>> mappings = new ArrayList<>(8);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String exeid = (String) formShowParameter.getCustomParam(EXEID);
        String matchdataid = (String) formShowParameter.getCustomParam(MATCHDATAID);
        Pair<Set<Long>, Map<Long, Long>> mappingIds = getMappingId(Long.valueOf(exeid), Long.valueOf(matchdataid));

        mappings.addAll(setCompositeMappingData(mappingIds));

        fillMapping(mappings);
    }

    private void fillMapping(List<Tuple<String, String, String>> mappings) {

        // The new form's entry is taken to hold one row already, so only size-1 rows are added
        // before indices 0 to size-1 are written. With one mapping the values go to the current
        // row; with none, the mapping type cell shows a not-found message.
        if (mappings.size() > 1) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, mappings.size() - 1);
            for (int i = 0; i < mappings.size(); i++) {
                this.getModel().setValue("mappingtype", mappings.get(i).p1, i);
                this.getModel().setValue("srcnumber", mappings.get(i).p2, i);
                this.getModel().setValue("targnumber", mappings.get(i).p3, i);
            }
        } else if (mappings.size() == 1) {
            this.getModel().setValue("mappingtype", mappings.get(0).p1);
            this.getModel().setValue("srcnumber", mappings.get(0).p2);
            this.getModel().setValue("targnumber", mappings.get(0).p3);
        } else {
            this.getModel().setValue("mappingtype", ResManager.loadKDString("未查询到关联的映射数据。", "EPDMDIExecuteDetailPlugin_27", "epm-epml-formplugin"));
        }
    }


    /**
     * 设置维度映射、组合映射结果
     */
    private List<Tuple<String, String, String>> setCompositeMappingData(Pair<Set<Long>, Map<Long, Long>> mappingIds) {
        List<Tuple<String, String, String>> mappings = new ArrayList<>(8);
        // 组合具体信息
        String selectField = "srctype,dseq,computeoprt,templateid,templateid.number,isgrouptargmapentry,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber," +
                "isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber," +
                "isgroupsrcmapentry.scope,isgroupsrcexprentry.expressions,dimmapid";
        // Loads the group mapping records whose ids were collected by getMappingId.
        QFilter qf = new QFilter("id", "in", mappingIds.p1);
        DynamicObject[] loads = BusinessDataServiceHelper.load("epdm_digroupmap", selectField, qf.toArray());
        for (DynamicObject load : loads) {
            String srcNumber = getSrcCompositeNumber((DynamicObjectCollection) load.get("isgroupsrcmapentry"));
            String targNumber = getCompositeNumber((DynamicObjectCollection) load.get("isgrouptargmapentry"), "tarmembnumber");
            // The dimension mapping id comes from the pair's map, keyed by this group mapping's
            // id.
            Long dimid = mappingIds.p2.get(load.getLong("id"));// 获取对应的维度映射的ID
            String mappingType = getCompositeMappingType(dimid);
            mappings.add(new Tuple<>(mappingType, srcNumber, targNumber));
        }
        return mappings;
    }

    private DynamicObject getDimMapDyn(Long id) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};

        return BusinessDataServiceHelper.loadSingle("epdm_didimmap",
                "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,issys",
                filters);
    }

    /**
     * Builds the label "source dimensions->target dimensions" from the dimension mapping's source
     * and target entries, each side joined with commas by DIIntegrationUtil.getDimName.
     */
    private String getCompositeMappingType(Long dimMapId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("modelId");
        String busmodelId = (String) formShowParameter.getCustomParam("busmodelId");
        String app = (String) formShowParameter.getCustomParam("app");

        DynamicObject dyn = getDimMapDyn(dimMapId);
        DynamicObjectCollection srcDyn = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDyn = dyn.getDynamicObjectCollection("isdimmaptargentry");

        String src = DIIntegrationUtil.getDimName(srcDyn, "srcdimension", ",", app, modelId, busmodelId, DIDimMappingBO.TAGBYFROM_OTHER);
        String tag = DIIntegrationUtil.getDimName(tagDyn, "tagdimension", ",", app, modelId, busmodelId, DIDimMappingBO.TAGBYFROM_CQ);

        return src + "->" + tag;
    }

    /**
     * Joins the given field from every entry with commas and cuts the trailing comma, so values A
     * and B give "A,B". A null or empty collection gives an empty string.
     */
    private String getCompositeNumber(DynamicObjectCollection isgroupsrcmapentry, String type) {
        StringBuilder srcNumber = new StringBuilder();
        if (isgroupsrcmapentry != null && isgroupsrcmapentry.size() > 0) {
            for (DynamicObject scr : isgroupsrcmapentry) {
                srcNumber.append(scr.getString(type)).append(",");
            }
            return srcNumber.substring(0, srcNumber.length() - 1);
        }
        return "";
    }

    /**
     * Groups source entries by srcdimension in first-seen order, renders each group with
     * DIIntegrationUtil.getSrcNumber and joins the groups with commas; no entries gives an empty
     * string.
     */
    private String getSrcCompositeNumber(DynamicObjectCollection srcs) {
        Map<Long, List<DynamicObject>> srcMap = new LinkedHashMap<>(16);
        for (DynamicObject src : srcs) {
            long dimensionId = src.getLong("srcdimension");
            srcMap.computeIfAbsent(dimensionId, l -> new ArrayList<>());
            List<DynamicObject> members = srcMap.get(dimensionId);
            members.add(src);
        }

        StringBuilder srcNumber = new StringBuilder();
        srcMap.forEach((dimId, v) -> {
            if (v.isEmpty()) {
                return;
            }
            srcNumber.append(DIIntegrationUtil.getSrcNumber(v)).append(",");
        });

        if (srcNumber.length() == 0) {
            return "";
        }
        return srcNumber.substring(0, srcNumber.length() - 1);
    }

    /**
     * Parses each trace record's mappingid, a semicolon-separated list of groupId-dimMapId pairs.
     * Example: "12-34;-56" gives ids {12, 999} and the map {12->34, 999->56}, because an empty
     * group id becomes 999. A repeated group id keeps the last dimension mapping id seen.
     */
    private Pair<Set<Long>, Map<Long, Long>> getMappingId(Long exeId, Long matchDataId) {
        Set<Long> memberMappingIds = new HashSet<>(8);
        Map<Long, Long> mappingIds = new HashMap<>(8);
        String selectFilter = "mappingid";
        QFilter qfExeId = new QFilter("exeid", "=", exeId);
        QFilter qfMatchDataId = new QFilter("matchdataid", "=", matchDataId);

        DynamicObjectCollection dyn = QueryServiceHelper.query("epdm_dimappingtrace", selectFilter, new QFilter[]{qfExeId, qfMatchDataId});
        for (DynamicObject dynamicObject : dyn) {
            String mappingId = dynamicObject.getString("mappingid");
            if (StringUtils.isNotEmpty(mappingId)) {
                List<String> strList = Arrays.asList(mappingId.split(";"));
                for (String s : strList) {
                    String[] split = s.split("-");
                    Long aLong = StringUtils.isEmpty(split[0]) ? Long.valueOf(999L) : Long.valueOf(split[0]);
                    memberMappingIds.add(aLong);
                    mappingIds.put(aLong, Long.valueOf(split[1]));
                }
            }
        }
        return Pair.onePair(memberMappingIds, mappingIds);
    }
}
