/*
 * Holds a member map's header, its target model and its source ranges as plain mutable state in
 * get/set pairs, with no checks or derived values. The export in DIMemberMapExportImp reads
 * allSrcRanges, tarModel and computeOprt from it, so tarModel must be set and the ranges filled
 * before exporting. The other fields ride along between whoever loads the map and whoever saves
 * it.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A member map (a row of epdm_dimembermap): its header, its target model and fields, and its source
 * ranges, the one being edited or all of them; after a new version, the new id of each range.
 */
public class MemberMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private ILocaleString name;

    private ILocaleString description;

    private Long categoryId;

    private String mapType;

    private Integer version;

    /**
     * When true, and some target field is an account, the export adds the compute-relation and
     * weight columns.
     */
    private boolean computeOprt;

    private boolean allowMulti;

    private long model;

    private ModelInfo tarModel;

    private String tarFields;

    private SrcRange srcRange;

    /**
     * Starts as an empty list, not null, so a map with no ranges exports an empty workbook. The
     * setter replaces the list itself, so passing null would make the export's loop fail.
     */
    private List<SrcRange> allSrcRanges = new ArrayList<>();

    /**
     * Has no setter: callers fill the map that the getter returns in place, so it always exists.
     */
    private Map<Long, Long> newSrcRangeIdMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isComputeOprt() {
        return computeOprt;
    }

    public void setComputeOprt(boolean computeOprt) {
        this.computeOprt = computeOprt;
    }

    public boolean isAllowMulti() {
        return allowMulti;
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    /** The model (system) of the target's app, 0 when none. */
    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public ModelInfo getTarModel() {
        return tarModel;
    }

    public void setTarModel(ModelInfo tarModel) {
        this.tarModel = tarModel;
    }

    public String getTarFields() {
        return tarFields;
    }

    public void setTarFields(String tarFields) {
        this.tarFields = tarFields;
    }

    public SrcRange getSrcRange() {
        return srcRange;
    }

    public void setSrcRange(SrcRange srcRange) {
        this.srcRange = srcRange;
    }

    /**
     * Returns the field itself, so changes to the list show up in this map.
     */
    public List<SrcRange> getAllSrcRanges() {
        return allSrcRanges;
    }

    public void setAllSrcRanges(List<SrcRange> allSrcRanges) {
        this.allSrcRanges = allSrcRanges;
    }

    /**
     * The live map, filled in place by whoever records the new range ids.
     */
    public Map<Long, Long> getNewSrcRangeIdMap() {
        return newSrcRangeIdMap;
    }
}
