// Stand-in for the host platform's import start settings (kd.bos): how rows of an import meet rows there
// are (the value of the page's import type).
package kd.bos.form.plugin;

public class ImportStartData {

    public enum ImportStartTypeEnum {
        /** Rows there are updated, the others added. */
        OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
