// Stand-in for the base module's request of a data model's rows (kd.epm.epbs): here only the fields it
// selects, each by its column and the name it is read by.
package kd.epm.epbs.business.mservice;

public class BizDataModelRequest {

    /** A selected field: its column and its alias. */
    public static class SelectField {

        private final String field;

        private final String alias;

        public SelectField(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        public String getField() {
            return field;
        }

        public String getAlias() {
            return alias;
        }
    }
}
