// Stand-in for the host platform's code rule service (kd.bos). Rules are stored rows of "bos_coderule":
// {bizobject: entity number, prefix, length, serial}; each number takes the next serial.
package kd.bos.coderule;

import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleService implements ICodeRuleService {

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        List<Map<String, Object>> rules = MemoryStore.select("bos_coderule", new QFilter("bizobject", "=", entityNumber).toArray(), null);
        if (rules.isEmpty()) {
            return null;
        }
        Map<String, Object> rule = rules.get(0);
        Object length = rule.get("length");
        return new CodeRuleInfo(rule.get("id"), (String) rule.get("prefix"), length == null ? 4 : ((Number) length).intValue());
    }

    @Override
    public String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        CodeRuleInfo rule = getCodeRule(entityNumber, dataObject, orgId);
        if (rule == null) {
            return null;
        }
        Object serial = MemoryStore.find("bos_coderule", rule.getId()).get("serial");
        long next = (serial == null ? 0L : ((Number) serial).longValue()) + 1;
        Map<String, Object> update = new java.util.HashMap<>();
        update.put("id", rule.getId());
        update.put("serial", next);
        MemoryStore.save("bos_coderule", update);
        String digits = String.valueOf(next);
        while (digits.length() < rule.getLength()) {
            digits = "0" + digits;
        }
        return (rule.getPrefix() == null ? "" : rule.getPrefix()) + digits;
    }
}
