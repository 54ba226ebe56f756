// Stand-in for the host platform's service registry (kd.bos): the services this host offers, by name.
package kd.bos.service;

import kd.bos.coderule.CodeRuleService;

public class ServiceFactory {

    public static Object getService(String name) {
        if ("ICodeRuleService".equals(name)) {
            return new CodeRuleService();
        }
        throw new IllegalArgumentException("no host service " + name);
    }
}
