package kd.epm.epdm.business.datamodel.imp;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;

/**
 * What an import of the fields of a data table model works on: the page of the model's settings (by page
 * id) whose field entry takes the rows, what the import does, and the fields the page has (field to row, from 1).
 */
public class DataModelFieldImpContext {

    private String settingPageId;

    private MemberOperEnum operationType;

    private final Map<String, Integer> oldFieldMap = new HashMap<>(16);

    public String getSettingPageId() {
        return settingPageId;
    }

    public void setSettingPageId(String settingPageId) {
        this.settingPageId = settingPageId;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    public Map<String, Integer> getOldFieldMap() {
        return oldFieldMap;
    }
}
