/*
 * Builds, from the epdm_didimmap rows of a scheme loaded through the cache, the middle-table
 * columns the mappings cover and the target dimension number for each column. Each column is "f"
 * plus the number of a source entry's base entry. Both numbers come from one queryOne per id.
 */
package kd.epm.epdm.business.di.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * The dimension mappings of a scheme (epdm_didimmap {scheme, isdimmapsrcentry: [{srcdimension}],
 * isdimmaptargentry: [{tagdimension}]}): the middle table's columns they map (a base entry's number after
 * "f"), and the target dimension's number each maps to.
 */
public class DIDataHandleService {

    public Pair<Set<String>, Map<String, String>> getMappingDim(Long schemeId, String app, Long modelId, Long busmodelId) {
        Set<String> fields = new LinkedHashSet<>();
        Map<String, String> targets = new LinkedHashMap<>();
        for (DynamicObject dimMap : BusinessDataServiceHelper.loadFromCache("epdm_didimmap", new QFilter("scheme", "=", schemeId).toArray()).values()) {
            // Only the first target entry is used. A mapping with no target entries gives null as
            // the target of its columns.
            String target = dimMap.getDynamicObjectCollection("isdimmaptargentry").stream().map(tag -> numberOf("epbs_dimension", tag.getLong("tagdimension")))
                    .findFirst().orElse(null);
            for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                String number = numberOf("epdm_dibaseentlist", src.getLong("srcdimension"));
                // A source id with no epdm_dibaseentlist row adds no column.
                if (number != null) {
                    fields.add("f" + number);
                    // A column named by two mappings keeps its first place in the set, but the map
                    // holds the target of the one loaded later. For example, f01 to X and then f01
                    // to Y gives [f01] and {f01: Y}.
                    targets.put("f" + number, target);
                }
            }
        }
        return Pair.onePair(fields, targets);
    }

    private static String numberOf(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray());
        return row == null ? null : row.getString("number");
    }
}
