package kd.epm.epdm.business.quota.model;

/**
 * A column of an SQL quota's select list: its text as written, its alias, and whether it needs one (it is
 * not a plain column).
 */
public class FieldInfo {

    private final String rawExpression;

    private final String alias;

    private final boolean requiresAlias;

    public FieldInfo(String rawExpression, String alias, boolean requiresAlias) {
        this.rawExpression = rawExpression;
        this.alias = alias;
        this.requiresAlias = requiresAlias;
    }

    public String getRawExpression() {
        return rawExpression;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isRequiresAlias() {
        return requiresAlias;
    }
}
