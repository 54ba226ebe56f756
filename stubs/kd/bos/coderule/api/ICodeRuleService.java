// Stand-in for the host platform's code rule service contract (kd.bos).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId);

    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
