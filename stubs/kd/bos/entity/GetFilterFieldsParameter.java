// Stand-in for the host platform's parameter of the fields a filter grid offers (kd.bos).
package kd.bos.entity;

public class GetFilterFieldsParameter {

    /** Whether only the fields of the main entity are offered: the fields here are all of it. */
    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
    }
}
