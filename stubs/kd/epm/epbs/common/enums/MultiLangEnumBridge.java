// Stand-in for the base module's multi-language text (kd.epm.epbs): a text and its format parameters.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    private final Object[] params;

    /** A text that is the same in every language. */
    public MultiLangEnumBridge(String description) {
        this(description, null, null);
    }

    public MultiLangEnumBridge(String description, String resourceId, String systemType, Object... params) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
        this.params = params;
    }

    /** The text in the user's language. */
    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    /** The text, with its parameters put in. */
    public String loadKDString() {
        String text = ResManager.loadKDString(description, resourceId, systemType);
        return params == null || params.length == 0 ? text : String.format(text, params);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceId;
    }

    public String getSystemType() {
        return systemType;
    }
}
