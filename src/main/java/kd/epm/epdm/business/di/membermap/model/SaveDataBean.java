package kd.epm.epdm.business.di.membermap.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What saving a source range's sheet gives: the range, its mapping rows to save (new and changed), the
 * ids of the rows kept (the others are deleted), the ids of rows whose order moves by each count (new rows
 * above them), and the member map they are saved with.
 */
public class SaveDataBean {

    private final long dimMapId;

    private final List<DynamicObject> need2Save;

    private final List<Object> notDeleteId;

    private final Map<Integer, List<Object>> updateRowSeq;

    private MemberMap memberMap;

    public SaveDataBean(long dimMapId, List<DynamicObject> need2Save, List<Object> notDeleteId, Map<Integer, List<Object>> updateRowSeq) {
        this.dimMapId = dimMapId;
        this.need2Save = need2Save;
        this.notDeleteId = notDeleteId;
        this.updateRowSeq = updateRowSeq;
    }

    public long getDimMapId() {
        return dimMapId;
    }

    public List<DynamicObject> getNeed2Save() {
        return need2Save;
    }

    public List<Object> getNotDeleteId() {
        return notDeleteId;
    }

    public Map<Integer, List<Object>> getUpdateRowSeq() {
        return updateRowSeq;
    }

    public MemberMap getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(MemberMap memberMap) {
        this.memberMap = memberMap;
    }
}
